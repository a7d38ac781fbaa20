/*
 * Wraps one analysis result with a UUID identity and an optional context selection, and builds a
 * ReferenceIndex from the analysis when constructed. inContext keeps the id and analysis but swaps
 * the selection. postimage keeps the selection but takes a new analysis and a fresh random id.
 * source and document look up per-document data in the captured project, keyed by
 * DocumentStore.identity of the URI.
 */
package ch.so.agi.gretl.tooling.semantic;

import ch.so.agi.gretl.tooling.source.SourceText;
import ch.so.agi.gretl.tooling.syntax.SyntaxModel;
import ch.so.agi.gretl.tooling.workspace.DocumentStore;
import ch.so.agi.gretl.tooling.workspace.IncludeModel;
import ch.so.agi.gretl.tooling.workspace.SourceRepository;

import java.net.URI;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

public final class AnalysisSnapshot {
    /**
     * Leaves the context selection null, so contextSelection() can return null.
     */
    public AnalysisSnapshot(UUID id, SemanticModel.Analysis analysis) {
        this(id, analysis, null);
    }

    /**
     * application and token must be non-null; generation is not checked.
     */
    public record ContextSelection(IncludeModel.ApplicationId application, long generation, String token) {
        public ContextSelection { Objects.requireNonNull(application); Objects.requireNonNull(token); }
    }

    private final UUID id;
    private final SemanticModel.Analysis analysis;
    private final ReferenceIndex references;
    private final ContextSelection contextSelection;

    public AnalysisSnapshot(UUID id, SemanticModel.Analysis analysis, ContextSelection contextSelection) {
        this.contextSelection = contextSelection;
        this.id=Objects.requireNonNull(id);
        this.analysis=Objects.requireNonNull(analysis);
        // Built eagerly on every construction, including inContext, which rebuilds it from the
        // same analysis.
        this.references=new ReferenceIndex(analysis);
    }

    public UUID id() { return id; }
    public ContextSelection contextSelection() { return contextSelection; }
    public AnalysisSnapshot inContext(ContextSelection context) { return new AnalysisSnapshot(id, analysis, context); }
    public AnalysisSnapshot postimage(SemanticModel.Analysis analysis) { return new AnalysisSnapshot(UUID.randomUUID(), analysis, contextSelection); }
    public SemanticModel.Analysis analysis() { return analysis; }
    public ReferenceIndex references() { return references; }

    public static AnalysisSnapshot of(SemanticModel.Analysis analysis) { return new AnalysisSnapshot(UUID.randomUUID(), analysis); }

    public Optional<SourceText> source(URI id) {
        SourceRepository.SourceRead read = analysis.capture().project().sources().reads().get(DocumentStore.identity(id));
        // A URI with no recorded read yields empty, and otherwise the read's own optional source
        // is returned.
        return read == null ? Optional.empty() : read.source();
    }

    public Optional<SyntaxModel.ParsedDocument> document(URI id) {
        return Optional.ofNullable(
                analysis.capture().project().documents().get(DocumentStore.identity(id)));
    }

    public Map<URI, SourceText> sources() {
        return analysis.capture().project().sources().texts();
    }
}
