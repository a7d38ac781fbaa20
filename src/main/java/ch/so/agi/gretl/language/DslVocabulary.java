/*
 * Provides fixed name sets for a build-script language: reserved configuration fields, task and
 * parameter option keys, parameter type names, and what each scope may use. scopeCapabilities maps
 * each ScopeKind to a set of helper names plus three flags, and each call builds fresh immutable
 * sets.
 */
package ch.so.agi.gretl.language;

import java.util.Set;

public final class DslVocabulary {
  private DslVocabulary() {}

  public static Set<String> reservedConfigurationFields() {
    return Set.of("ctx", "delegate", "owner", "thisObject", "metaClass", "class");
  }

  public static Set<String> taskOptions() {
    return Set.of("dependsOn", "after", "finalizedBy", "description", "when", "timeout");
  }

  public static Set<String> parameterOptions() {
    return Set.of("type", "required", "description", "defaultValue");
  }

  public static Set<String> parameterTypes() {
    return Set.of("text", "boolean", "integer", "path");
  }

  public enum ScopeKind {
    TOPLEVEL,
    CONFIGURATION,
    ACTION,
    WHEN,
    INNER_CONFIGURATION,
    CLEANUP
  }

  public record ScopeCapabilities(
      Set<String> helpers,
      boolean fieldAssignments,
      boolean resultAccess,
      boolean innerInvocation) {
    /**
     * Set.copyOf makes helpers immutable and rejects a null set or null elements, so the record
     * cannot be changed later through the caller's set.
     */
    public ScopeCapabilities {
      helpers = Set.copyOf(helpers);
    }
  }

  /**
   * TOPLEVEL and CLEANUP get fixed helper lists with all three flags false. Every other kind
   * (ACTION, WHEN, CONFIGURATION, INNER_CONFIGURATION) shares one list that includes result and
   * finishJob, with result access and inner invocation on. Field assignments are on only for the
   * two configuration kinds, so WHEN yields fieldAssignments false and resultAccess true.
   */
  public static ScopeCapabilities scopeCapabilities(ScopeKind scope) {
    if (scope == ScopeKind.TOPLEVEL) {
      return new ScopeCapabilities(
          Set.of("task", "action", "parameter", "defaults", "cleanup", "println"),
          false,
          false,
          false);
    }
    if (scope == ScopeKind.CLEANUP) {
      return new ScopeCapabilities(
          Set.of(
              "parameter",
              "file",
              "path",
              "workPath",
              "config",
              "log",
              "report",
              "resources",
              "budget",
              "println"),
          false,
          false,
          false);
    }
    return new ScopeCapabilities(
        Set.of(
            "parameter",
            "file",
            "path",
            "workPath",
            "config",
            "secret",
            "sensitive",
            "log",
            "report",
            "progress",
            "cancellation",
            "budget",
            "resources",
            "println",
            "result",
            "resultOptional",
            "finishJob"),
        scope == ScopeKind.CONFIGURATION || scope == ScopeKind.INNER_CONFIGURATION,
        true,
        true);
  }
}
