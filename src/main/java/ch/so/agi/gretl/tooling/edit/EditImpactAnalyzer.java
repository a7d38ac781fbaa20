/*
 * Decides whether an edit may touch a set of documents by asking the snapshot's ownership index
 * whether each one is exclusively owned. assess keeps only the URIs that have at least one
 * replacement and passes them to assessSources. assessSources normalises each URI through
 * DocumentStore.identity, removes duplicates, sorts them, and reports every non-exclusive document
 * as an anchor. The edit is allowed only when that list is empty.
 */
package ch.so.agi.gretl.tooling.edit;

import ch.so.agi.gretl.tooling.semantic.AnalysisSnapshot;
import ch.so.agi.gretl.tooling.semantic.SemanticModel;
import ch.so.agi.gretl.tooling.workspace.DocumentStore;
import ch.so.agi.gretl.tooling.workspace.SourceOwnershipIndex;

import java.net.URI;
import java.util.Collection;
import java.util.List;
import java.util.Map;

/** Computes which changed documents are not exclusively owned and therefore block an edit. */
public final class EditImpactAnalyzer {

    public record EditImpact(boolean allowed, List<SemanticModel.Anchor> sources) {
        public EditImpact {
            sources = List.copyOf(sources);
        }
    }

    public EditImpact assess(AnalysisSnapshot snapshot, SemanticEditIntent intent,
            Map<URI, List<SourceReplacement>> changes) {
        return assessSources(snapshot, changes.entrySet().stream()
                .filter(entry -> !entry.getValue().isEmpty()).map(Map.Entry::getKey).toList());
    }

    public EditImpact assessSources(AnalysisSnapshot snapshot, Collection<URI> documents) {
        SourceOwnershipIndex.OwnershipSnapshot ownership = snapshot.analysis().capture().ownership();
        // Sorting makes the list of reported anchors deterministic for the same input set.
        List<SemanticModel.Anchor> denied = documents.stream().map(DocumentStore::identity)
                .distinct().filter(id -> !ownership.exclusive(id)).sorted()
                .map(id -> new SemanticModel.Anchor(id, null)).toList();
        return new EditImpact(denied.isEmpty(), denied);
    }
}
