/*
 * Decides whether an edit kept every binding intact by comparing the references and symbols of
 * analysis snapshots taken before and after it. Each before-reference has its span shifted through
 * the per-document replacements and its owner and candidate ids translated through the rename map.
 * It must then consume exactly one after-reference with the same key, resolution and candidates. A
 * failed span mapping, leftover after-references or changed symbol counts make verify return
 * false.
 */
package ch.so.agi.gretl.tooling.edit;

import ch.so.agi.gretl.tooling.CancellationToken;
import ch.so.agi.gretl.tooling.semantic.AnalysisSnapshot;
import ch.so.agi.gretl.tooling.semantic.SemanticModel;
import ch.so.agi.gretl.tooling.source.TextSpan;
import ch.so.agi.gretl.tooling.workspace.IncludeModel;

import java.net.URI;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class BindingPreservation {
  /**
   * Key used to pair references; resolution and candidates are compared separately once a key
   * matches.
   */
  private record Key(
      SemanticModel.ReferenceKind kind,
      SemanticModel.SymbolId owner,
      URI document,
      TextSpan span,
      IncludeModel.ApplicationId application) {}

  /** Checks that every reference before the edit maps one-to-one onto an equivalent reference after it. */
  boolean verify(
      AnalysisSnapshot before,
      AnalysisSnapshot after,
      Map<URI, List<SourceReplacement>> changes,
      Map<SemanticModel.SymbolId, SemanticModel.SymbolId> renamed,
      Set<SemanticModel.SymbolId> removed,
      CancellationToken cancellation) {
    // Lists are consumed as before-references match, so each after-reference can pair with only
    // one of them.
    var available = new LinkedHashMap<Key, List<SemanticModel.Reference>>();
    for (var reference : after.analysis().references())
      available.computeIfAbsent(key(reference), ignored -> new ArrayList<>()).add(reference);
    for (var reference : before.analysis().references()) {
      cancellation.check();
      // References owned by removed symbols are expected to vanish, so they are not matched.
      if (reference.owner() != null && removed.contains(reference.owner())) continue;
      var mapped = map(reference.anchor().span(), changes.getOrDefault(reference.anchor().documentId(), List.of()));
      if (mapped == null) return false;
      SemanticModel.SymbolId owner = reference.owner() == null ? null : renamed.getOrDefault(reference.owner(), reference.owner());
      var candidates = reference.candidates().stream().map(id -> renamed.getOrDefault(id, id)).toList();
      var key =
          new Key(reference.kind(), owner, reference.anchor().documentId(), mapped, reference.application());
      var found = available.getOrDefault(key, List.of());
      SemanticModel.Reference matching = null;
      for (var candidate : found) {
        // candidates are compared as lists, so the order of candidate ids must also survive.
        if (candidate.resolution() == reference.resolution()
            && candidate.candidates().equals(candidates)) {
          matching = candidate;
          break;
        }
      }
      if (matching == null) return false;
      // found is the live list in available whenever a match exists, because the empty default
      // never yields one. Removing the match keeps the pairing one-to-one.
      found.remove(matching);
    }
    // A leftover means the edit introduced a reference with no counterpart before it.
    if (available.values().stream().anyMatch(list -> !list.isEmpty())) return false;
    for (var entry : before.analysis().symbols().entrySet()) {
      cancellation.check();
      if (removed.contains(entry.getKey())) continue;
      var target = renamed.getOrDefault(entry.getKey(), entry.getKey());
      // Each surviving symbol id, after renaming, must keep the same number of entries.
      if (after.analysis().symbols().getOrDefault(target, List.of()).size()
          != entry.getValue().size()) return false;
    }
    // The total number of ids must drop by exactly the size of removed.
    return after.analysis().symbols().size()
        == before.analysis().symbols().size() - removed.size();
  }

  private Key key(SemanticModel.Reference reference) {
    return new Key(
        reference.kind(),
        reference.owner(),
        reference.anchor().documentId(),
        reference.anchor().span(),
        reference.application());
  }

  /** Maps a span through the edits; null when an edit overlaps it in a way that cannot be followed. */
  private TextSpan map(TextSpan original, List<SourceReplacement> edits) {
    // A reference without a span cannot be mapped, so verify fails.
    if (original == null) return null;
    for (var edit : edits)
      if (edit.span().contains(original) && edit.span().length() > 0) {
        String value = edit.replacement();
        // A quoted replacement keeps the reference on the text between the quotes.
        if (value.length() >= 2 && (value.charAt(0) == '\'' || value.charAt(0) == '"')) {
          // Example: edit 10–20 replaced by 'abc' with no earlier edits gives start 10 and the
          // span 11–14 around abc.
          int start = offset(edit.span().startUtf16(), edits);
          return new TextSpan(start + 1, start + value.length() - 1);
        }
        return null;
      }
    if (edits.stream().anyMatch(e -> e.span().intersects(original))) return null;
    // No edit intersects the span, so it keeps its length; an insertion at its end stays after it.
    int start = offset(original.startUtf16(), edits);
    return new TextSpan(start, start + original.length());
  }

  /**
   * Adds the length change of every edit ending at or before the position, in any list order. For
   * example, an edit 2–5 replaced by seven characters adds 4, moving 10 to 14.
   */
  private int offset(int original, List<SourceReplacement> edits) {
    int result = original;
    for (var edit : edits)
      if (edit.span().endUtf16() <= original) result += edit.replacement().length() - edit.span().length();
    return result;
  }
}
