/*
 * Collects the replacements, post-edit expectations and notices for one edit against a fixed
 * pre-edit snapshot, and passes them to EditVerifier in finish. Callers get per-document builders
 * through edits or replace and register checks through expect. All expectations must then hold on
 * the reanalyzed result. Documents are keyed by DocumentStore.identity, so differently spelled
 * URIs for the same document share one builder.
 */
package ch.so.agi.gretl.tooling.edit;

import ch.so.agi.gretl.language.ProjectNameRules;
import ch.so.agi.gretl.tooling.CancellationToken;
import ch.so.agi.gretl.tooling.semantic.AnalysisSnapshot;
import ch.so.agi.gretl.tooling.semantic.SemanticModel;
import ch.so.agi.gretl.tooling.source.SourceText;
import ch.so.agi.gretl.tooling.source.TextSpan;
import ch.so.agi.gretl.tooling.workspace.DocumentStore;

import java.net.URI;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

/** Stable handler context for deriving edits and displaying stable spellings. */
final class EditTransaction {
    final AnalysisSnapshot before;
    final EditStyle style;
    /**
     * Keyed by normalized document identity, with one builder per document that is created on
     * first use.
     */
    private final Map<URI, SourceEditBuilder> builders = new LinkedHashMap<>();
    private final List<Predicate<AnalysisSnapshot>> expectations = new ArrayList<>();
    private final List<String> notices = new ArrayList<>();
    /**
     * Forwarded to the verifier, where it lets pre-edit errors inside a renamed span be remapped
     * onto the replacement instead of dropped.
     */
    boolean literalRename;

    EditTransaction(AnalysisSnapshot before, EditStyle style) {
        this.before = before;
        this.style = style;
    }

    SourceText source(URI id) {
        return before.source(id)
                .orElseThrow(() -> new IllegalArgumentException("EDIT_SOURCE_NOT_CAPTURED"));
    }

    SemanticModel.Symbol symbol(SemanticModel.SymbolId id) {
        return before.analysis().unique(id)
                .orElseThrow(() -> new IllegalArgumentException("EDIT_AMBIGUOUS_TARGET"));
    }

    SourceEditBuilder edits(URI id) {
        // The builder captures the pre-edit source, so an uncaptured document fails here with
        // EDIT_SOURCE_NOT_CAPTURED.
        return builders.computeIfAbsent(DocumentStore.identity(id), key -> new SourceEditBuilder(source(key)));
    }

    void replace(URI id, TextSpan span, String text) {
        // Supplies the span's current text as the expected text, so the builder can check the edit
        // against the captured preimage.
        edits(id).replace(span, source(id).slice(span), text);
    }

    void expect(Predicate<AnalysisSnapshot> expectation) {
        expectations.add(expectation);
    }

    void notice(String notice) {
        notices.add(notice);
    }

    SourceValueWriter writer(SemanticModel.Symbol scope) {
        return new SourceValueWriter(target -> spelling(scope.scope(), target));
    }

    String spelling(String scope, SemanticModel.SymbolId target) {
        // Called only for its check: it throws EDIT_AMBIGUOUS_TARGET unless the target resolves to
        // exactly one symbol.
        symbol(target);
        // In project mode the reference is rendered relative to the scope's parsed qualified name;
        // otherwise the full qualified name is used.
        return before.analysis().capture().project().projectMode()
                ? ProjectNameRules.parseQualified(scope).renderReference(target.qualifiedName())
                : target.qualifiedName();
    }

    PlannedEdit finish(String summary, CancellationToken cancellation) {
        return finish(summary, cancellation, false);
    }

    PlannedEdit finish(String summary, CancellationToken cancellation, boolean intermediateConfiguration) {
        // All expectations are folded into one predicate with allMatch, which is true when none
        // were registered.
        return new EditVerifier().verify(before, changes(), summary,
                after -> expectations.stream().allMatch(expected -> expected.test(after)), notices, cancellation,
                literalRename, intermediateConfiguration);
    }

    Map<URI, List<SourceReplacement>> changes() {
        LinkedHashMap<URI, List<SourceReplacement>> changes = new LinkedHashMap<>();
        builders.forEach((id, builder) -> changes.put(id, builder.build()));
        return Map.copyOf(changes);
    }
}
