package ch.so.agi.gretl.tooling.edit;

import ch.so.agi.gretl.tooling.semantic.AnalysisSnapshot;

import java.net.URI;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

/**
 * Immutable transactional preview.
 *
 * @param id transaction identifier
 * @param preconditions conditions the current analysis must match
 * @param summary operation summary
 * @param changes replacement edits keyed by document
 * @param postimages generated source text for every changed document
 * @param postimage required post-edit analysis
 */
public record PlannedEdit(UUID id, EditPreconditions preconditions, String summary,
        Map<URI, List<SourceReplacement>> changes, Map<URI, String> postimages,
        AnalysisSnapshot postimage, List<String> notices) {
    /**
     * Per-document lists, postimages and notices are copied, and change order follows the given
     * map's iteration. Every changed document needs exactly one postimage.
     */
    public PlannedEdit {
        Objects.requireNonNull(id);
        Objects.requireNonNull(preconditions);
        Objects.requireNonNull(summary);
        Objects.requireNonNull(postimage);
        var orderedChanges = new LinkedHashMap<URI, List<SourceReplacement>>();
        changes.forEach((document, replacements) -> orderedChanges.put(document, List.copyOf(replacements)));
        changes = Collections.unmodifiableMap(orderedChanges);
        postimages = Map.copyOf(postimages);
        notices = List.copyOf(notices);
        if (!changes.keySet().equals(postimages.keySet())) {
            throw new IllegalArgumentException("EDIT_POSTIMAGE_SET");
        }
    }

    /**
     * True when no document has a change.
     */
    public boolean noOp() {
        return changes.isEmpty();
    }

    public boolean isCurrent(AnalysisSnapshot current) {
        return preconditions.matches(current);
    }
}
