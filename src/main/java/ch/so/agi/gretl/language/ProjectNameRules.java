/*
 * Represents an immutable colon-separated project path. Each segment starts with a letter followed
 * by letters, digits, underscores or hyphens, and the canonical form is ":" plus the segments
 * joined by ":", so the root is ":" with no segments. Parsers build instances, and qualifyLocal,
 * resolveReference and renderReference convert between names local to this path and fully
 * qualified ones. Equality and hashing use the canonical string.
 */
package ch.so.agi.gretl.language;

import java.util.List;
import java.util.regex.Pattern;

public final class ProjectNameRules {
  private static final Pattern SEGMENT = Pattern.compile("[A-Za-z][A-Za-z0-9_-]*");
  private static final ProjectNameRules ROOT = new ProjectNameRules(List.of());
  private final List<String> segments;
  private final String canonical;

  private ProjectNameRules(List<String> segments) {
    this.segments = List.copyOf(segments);
    this.canonical = ":" + String.join(":", segments);
  }

  public static ProjectNameRules root() {
    return ROOT;
  }

  public static ProjectNameRules parseInclude(String text) {
    var value = parse(text, false);
    if (value.isRoot()) throw invalid(text);
    return value;
  }

  public static ProjectNameRules parseQualified(String text) {
    return parse(text, true);
  }

  /**
   * Qualified input must start with ":", and ":" alone is the root. Splitting with limit -1 keeps
   * empty parts, so "a::b" or "a:" fails requireLocal instead of losing segments. "a:b" gives [a,
   * b].
   */
  private static ProjectNameRules parse(String text, boolean qualified) {
    if (text == null || text.isEmpty() || qualified && !text.startsWith(":"))
      throw invalid(text);
    if (text.equals(":")) return root();
    var body = text.startsWith(":") ? text.substring(1) : text;
    var parts = List.of(body.split(":", -1));
    for (var part : parts) requireLocal(part);
    return new ProjectNameRules(parts);
  }

  public List<String> segments() {
    return segments;
  }

  /**
   * Shortens a qualified name to a single local segment when it lies directly under this path.
   * From :a, ":a:b" becomes "b", while ":a:b:c" and ":x" stay qualified. From the root, ":b"
   * becomes "b", and the root target ":" is rejected.
   */
  public String renderReference(String qualified) {
    var target = parseQualified(qualified).canonical();
    if (target.equals(":")) throw invalid(target);
    var prefix = isRoot() ? ":" : canonical + ":";
    var local = target.startsWith(prefix) ? target.substring(prefix.length()) : "";
    return local.isEmpty() || local.contains(":") ? target : local;
  }

  public String canonical() {
    return canonical;
  }

  public String qualifyLocal(String name) {
    requireLocal(name);
    return (isRoot() ? ":" : canonical + ":") + name;
  }

  /**
   * A leading ":" means qualified, and the root is rejected. Any other name, null included, goes
   * to qualifyLocal, which throws unless it is one valid segment; from :a, "b" resolves to ":a:b".
   */
  public String resolveReference(String name) {
    if (name != null && name.startsWith(":")) {
      var value = parseQualified(name);
      if (value.isRoot()) throw invalid(name);
      return value.canonical();
    }
    return qualifyLocal(name);
  }

  public boolean isRoot() {
    return segments.isEmpty();
  }

  private static void requireLocal(String value) {
    if (value == null || !SEGMENT.matcher(value).matches()) throw invalid(value);
  }

  private static IllegalArgumentException invalid(String value) {
    return new IllegalArgumentException("Invalid project/name path: " + value);
  }

  @Override
  public boolean equals(Object other) {
    return other instanceof ProjectNameRules path && canonical.equals(path.canonical);
  }

  @Override
  public int hashCode() {
    return canonical.hashCode();
  }

  @Override
  public String toString() {
    return canonical;
  }
}
