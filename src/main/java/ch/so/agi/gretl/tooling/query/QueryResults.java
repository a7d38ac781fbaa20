/*
 * Groups the immutable result records that the query features return: completions, hover text,
 * signatures, reference lists, outline trees, file links, folding regions, rename preparation,
 * diagnostic ids and code fixes. Records holding lists copy them with List.copyOf in their compact
 * constructors, so later changes to the caller's list do not show through.
 */
package ch.so.agi.gretl.tooling.query;

import ch.so.agi.gretl.tooling.edit.EditCapability;
import ch.so.agi.gretl.tooling.edit.SemanticEditIntent;
import ch.so.agi.gretl.tooling.semantic.SemanticModel;
import ch.so.agi.gretl.tooling.source.TextSpan;

import java.net.URI;
import java.util.List;

public final class QueryResults {
    private QueryResults() {}

    /**
     * replacement is the span that newText replaces; label is what is shown, and CompletionQueries
     * sorts by it.
     */
    public record CompletionProposal(String label, String kind, String detail,
                                     TextSpan replacement, String newText) {
    }

    public record HoverInfo(SemanticModel.Anchor anchor, String title, String documentation) {
    }

    public record SignatureInfo(SemanticModel.Anchor anchor, String label,
                                List<String> parameters, int activeParameter, String documentation) {
        public SignatureInfo {
            // List.copyOf throws on a null list or null element, so such input fails here when the
            // record is built.
            parameters = List.copyOf(parameters);
        }
    }

    public record ReferenceResult(List<SemanticModel.Anchor> locations, boolean complete) {
        public ReferenceResult {
            locations = List.copyOf(locations);
        }
    }

    public record OutlineNode(String name, String kind, SemanticModel.Anchor range,
                              SemanticModel.Anchor selection, List<OutlineNode> children) {
        public OutlineNode {
            children = List.copyOf(children);
        }
    }

    public record FileLink(SemanticModel.Anchor anchor, URI target) {
    }

    public record FoldingRegion(SemanticModel.Anchor anchor, String kind) {
    }

    public record RenamePreparation(SemanticModel.Anchor anchor, String placeholder,
                                    SemanticModel.SymbolId target, EditCapability capability) {
    }

    public record DiagnosticId(String code, SemanticModel.Anchor anchor) {
    }

    public record CodeFixProposal(String title, DiagnosticId diagnostic,
                                  SemanticEditIntent intent) {
    }
}
