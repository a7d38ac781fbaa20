/*
 * Analyses a map of in-memory files without a server: it loads the bundled catalog from the
 * classpath, registers the root with an in-memory repository and sets the language. It then opens
 * the document as a buffer at version 1, captures the project and hands the capture to
 * ProjectAnalyzer. The catalog exists before the manager is built, and the document is opened
 * before the capture, so the capture sees it as a buffer. The result is wrapped as an
 * AnalysisSnapshot.
 */
package ch.so.agi.gretl.tooling;

import ch.so.agi.gretl.tooling.catalog.CatalogRepository;
import ch.so.agi.gretl.tooling.semantic.AnalysisSnapshot;
import ch.so.agi.gretl.tooling.semantic.ProjectAnalyzer;
import ch.so.agi.gretl.tooling.source.SourceText;
import ch.so.agi.gretl.tooling.workspace.DocumentStore;
import ch.so.agi.gretl.tooling.workspace.ProjectResolver;
import ch.so.agi.gretl.tooling.workspace.SourceRepository;
import ch.so.agi.gretl.tooling.workspace.SourceUris;
import ch.so.agi.gretl.tooling.workspace.WorkspaceManager;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Analyses in-memory files the way the server joins the layers: bundled catalog, WorkspaceManager
 * capture with the document open as a buffer, ProjectAnalyzer.
 */
public final class MemoryWorkspace {
    private MemoryWorkspace() {}

    /**
     * The document's buffer text is taken from files, so document has to be a key there.
     * requestedSources is passed unchanged into the project request.
     */
    public static AnalysisSnapshot analyse(URI root, Map<URI, String> files, URI document, String language,
            List<URI> requestedSources) throws IOException {
        // The manifest is read only for its catalogId.
        var manifest = new ObjectMapper().readTree(resource("catalog-manifest.json"));
        var catalog = new CatalogRepository();
        catalog.loadBundled(resource("operations.json"), manifest.path("catalogId").asText());
        var documents = new DocumentStore();
        var manager = new WorkspaceManager(documents, catalog);
        manager.addRoot(root, new MemoryRepository(files));
        manager.updateConfiguration(root, new WorkspaceManager.Configuration(language, Map.of()));
        // The buffer is opened at version 1 under the language id "gretl".
        documents.open(document, "gretl", 1, files.get(document), true);
        // CancellationToken.NONE is used for both the capture and the analysis.
        var capture = manager.capture(new ProjectResolver.ProjectRequest(root, document, false, List.of(),
                requestedSources), CancellationToken.NONE);
        return AnalysisSnapshot.of(new ProjectAnalyzer().analyze(capture, CancellationToken.NONE));
    }

    private static byte[] resource(String name) throws IOException {
        // Resources are looked up from the classpath root; try-with-resources closes the stream.
        try (InputStream stream = MemoryWorkspace.class.getResourceAsStream("/" + name)) {
            return stream.readAllBytes();
        }
    }

    /** Read-only sources held in memory, all editable. */
    private record MemoryRepository(Map<URI, String> files) implements SourceRepository {
        @Override
        public SourceRead read(URI id, ReadPolicy policy, CancellationToken token) {
            // A URI not in the map is reported as unavailable with SOURCE_NOT_FOUND, and a present
            // one is found with origin "DISK".
            var text = files.get(id);
            return text == null ? SourceRead.unavailable("SOURCE_NOT_FOUND", id)
                    : SourceRead.found(new SourceText(id, text, null, "DISK", true));
        }

        @Override
        public List<SourceIssue> checkIncludeTraversal(IncludeTraversal traversal, ReadPolicy policy,
                CancellationToken token) {
            // The traversal is never checked, so no include issue is ever reported.
            return List.of();
        }

        @Override
        public PathListing listIncludePaths(URI directory, ReadPolicy policy, CancellationToken token) {
            // Lists only the direct children of the directory, each as a PathEntry flagged false;
            // the listing is marked true.
            return new PathListing(directory, files.keySet().stream()
                    .filter(id -> SourceUris.parent(id).equals(directory))
                    .map(id -> new PathEntry(id, false)).toList(), true);
        }

        @Override
        public SourceListing listProjectEntries(URI root, ScanBudget budget, CancellationToken token) {
            // Entries are the files whose last path segment is job.groovy or settings.gretl,
            // sorted by URI for a fixed order. The scan budget is not consulted.
            return new SourceListing(root, files.keySet().stream()
                    .filter(id -> Set.of("job.groovy", "settings.gretl")
                            .contains(id.getPath().substring(id.getPath().lastIndexOf('/') + 1)))
                    .sorted().toList(), true);
        }
    }
}
