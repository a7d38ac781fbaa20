/*
 * Records the versions an edit plan was computed against, so that applying the plan can check
 * nothing has changed since. These are the snapshot and server identity, the project, the
 * workspace and root-configuration generations, the configuration digest, the catalog generation
 * and id, the per-document source versions, the ownership generation and the context selection.
 * capture reads them from a snapshot's workspace capture. matches re-captures the current snapshot
 * and compares the two with record equality over every component.
 */
package ch.so.agi.gretl.tooling.edit;

import ch.so.agi.gretl.tooling.semantic.AnalysisSnapshot;
import ch.so.agi.gretl.tooling.workspace.ProjectResolver;
import ch.so.agi.gretl.tooling.workspace.SourceView;
import ch.so.agi.gretl.tooling.workspace.WorkspaceManager;

import java.net.URI;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

/** Source and index versions which must still be logically current at application. */
public record EditPreconditions(UUID snapshotId, UUID serverInstance, ProjectResolver.ProjectId project,
        long generation, long rootConfigurationGeneration, String configurationDigest,
        long catalogGeneration, String catalogId,
        Map<URI, SourceView.SourceVersion> sources, long ownerGeneration,
        AnalysisSnapshot.ContextSelection context) {

    /**
     * Sets ownerGeneration to -1 and context to null. Because matches compares every component,
     * these values take part in the comparison too.
     */
    public EditPreconditions(UUID snapshotId, UUID serverInstance, ProjectResolver.ProjectId project,
            long generation, long rootConfigurationGeneration, String configurationDigest,
            long catalogGeneration, String catalogId,
            Map<URI, SourceView.SourceVersion> sources) {
        this(snapshotId, serverInstance, project, generation, rootConfigurationGeneration,
                configurationDigest, catalogGeneration, catalogId, sources, -1L, null);
    }

    public EditPreconditions {
        Objects.requireNonNull(snapshotId);
        Objects.requireNonNull(serverInstance);
        Objects.requireNonNull(project);
        Objects.requireNonNull(configurationDigest);
        Objects.requireNonNull(catalogId);
        // The copy keeps equality stable against later changes to the caller's map and refuses
        // null keys or values.
        sources = Map.copyOf(sources);
    }

    public static EditPreconditions capture(AnalysisSnapshot snapshot) {
        WorkspaceManager.WorkspaceCapture capture = snapshot.analysis().capture();
        // When the catalog result holds no catalog, the catalog id is recorded as an empty string.
        return new EditPreconditions(snapshot.id(), capture.serverInstance(), capture.project().id(),
                capture.generation(), capture.rootConfigurationGeneration(), capture.configurationDigest(),
                capture.catalog().generation(),
                capture.catalog().result().catalog().map(c -> c.catalogId()).orElse(""),
                capture.project().sources().versions(), capture.ownership().generation(),
                snapshot.contextSelection());
    }

    /**
     * snapshotId is one of the compared components, so a current snapshot with a different id
     * never matches, even when every version is equal.
     */
    public boolean matches(AnalysisSnapshot current) { return equals(capture(current)); }
}
