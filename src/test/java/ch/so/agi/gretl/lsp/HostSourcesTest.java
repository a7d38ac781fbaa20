/*
 * Builds a WorkspaceManager over a DocumentStore and an LspHostSourceRepository rooted at a
 * temporary directory that holds settings.gretl, two jobs and one fragment that both jobs apply. A
 * capture resolves the project of a document, reads open buffers in preference to disk, and
 * records which project contexts own each document under an ownership generation. isCurrent
 * reports whether a capture still matches the buffers and files. SourceContextService picks one
 * context when a shared fragment has several. The repository and ServerWorkspace refuse sources
 * outside the root or the read policy, and HostFileWatcher reports changes to captured files.
 */
package ch.so.agi.gretl.lsp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ch.so.agi.gretl.tooling.CancellationToken;
import ch.so.agi.gretl.tooling.catalog.CatalogRepository;
import ch.so.agi.gretl.tooling.workspace.DocumentStore;
import ch.so.agi.gretl.tooling.workspace.IncludeModel;
import ch.so.agi.gretl.tooling.workspace.ProjectResolver;
import ch.so.agi.gretl.tooling.workspace.SourceContextService;
import ch.so.agi.gretl.tooling.workspace.SourceRepository;
import ch.so.agi.gretl.tooling.workspace.SourceUris;
import ch.so.agi.gretl.tooling.workspace.WorkspaceManager;

import java.io.IOException;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.eclipse.lsp4j.jsonrpc.ResponseErrorException;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The workspace layer over real files: resolution, change detection, policy, ownership and contexts. */
class HostSourcesTest {

    /**
     * The path is relative to each job's directory, so both jobs reach common/frag.groovy.
     */
    private static final String APPLY = "apply(from: '../common/frag.groovy')\n";

    @TempDir
    Path dir;
    URI root;
    DocumentStore documents;
    WorkspaceManager manager;

    @BeforeEach
    void setUp() throws IOException {
        // settings.gretl includes a and b, which makes both jobs one project anchored at the
        // settings file.
        write("settings.gretl", "include 'a'\ninclude 'b'\n");
        write("a/job.groovy", APPLY + "task('first', type: 'Noop') {\n}\n");
        write("b/job.groovy", APPLY + "task('second', type: 'Noop') {\n}\n");
        write("common/frag.groovy", "task('shared', type: 'Noop') {\n}\n");
        root = SourceUris.directoryIdentity(dir.toUri());
        documents = new DocumentStore();
        manager = new WorkspaceManager(documents, new CatalogRepository());
        manager.addRoot(root, new LspHostSourceRepository(root));
    }

    @Test
    void resolvesProjectModeFromDiskWithSharedFragment() {
        var capture = capture("a/job.groovy");
        var project = capture.project();
        assertTrue(project.projectMode());
        assertEquals(id("settings.gretl"), project.id().anchor());
        assertEquals(List.of(id("a/job.groovy"), id("b/job.groovy")),
                project.jobs().stream().map(ProjectResolver.Job::documentId).toList());
        assertEquals(Set.of(id("a/job.groovy"), id("b/job.groovy"), id("common/frag.groovy")),
                project.documents().keySet());
        // The fragment appears once per including scope, once for :a and once for :b, each after
        // its entry.
        assertEquals(List.of("ENTRY :a a/job.groovy", "FRAGMENT :a common/frag.groovy",
                        "ENTRY :b b/job.groovy", "FRAGMENT :b common/frag.groovy"),
                project.includeClosure().applications().stream().map(this::describe).toList());
        // No buffer is open, so every text comes from disk.
        assertEquals("DISK", project.sources().texts().get(id("a/job.groovy")).stamp().origin());

        var ownership = capture.ownership();
        // Two contexts own the fragment, so it is not exclusive, while a job and the settings file
        // are each exclusive.
        assertEquals(2, ownership.contexts(id("common/frag.groovy")).size());
        assertFalse(ownership.exclusive(id("common/frag.groovy")));
        assertTrue(ownership.exclusive(id("a/job.groovy")));
        assertTrue(ownership.exclusive(id("settings.gretl")));
        assertTrue(manager.isCurrent(capture, CancellationToken.NONE));
    }

    @Test
    void openBufferWinsOverDiskAndClosingItIsNoticed() {
        // The buffer drops the apply line, so job a no longer reaches the fragment and b remains
        // its single owner.
        documents.open(id("a/job.groovy"), "gretl", 3, "task('first', type: 'Noop') {\n}\n", true);
        var capture = capture("common/frag.groovy");
        assertEquals("BUFFER", capture.project().sources().texts().get(id("a/job.groovy")).stamp().origin());
        assertEquals(1, capture.ownership().contexts(id("common/frag.groovy")).size());
        assertTrue(capture.ownership().exclusive(id("common/frag.groovy")));

        documents.close(id("a/job.groovy"));
        // Closing the buffer makes a's text fall back to disk, which still applies the fragment,
        // so the capture is stale and the next one sees two owners under a new generation.
        assertFalse(manager.isCurrent(capture, CancellationToken.NONE));
        var next = capture("common/frag.groovy");
        assertEquals(2, next.ownership().contexts(id("common/frag.groovy")).size());
        assertNotEquals(capture.ownership().generation(), next.ownership().generation());
    }

    @Test
    void closedFileChangedOnDiskIsSeenByTheNextCapture() throws IOException {
        var capture = capture("a/job.groovy");
        // On disk, b loses its apply line while no buffer is open, which isCurrent detects; the
        // next capture counts a as the fragment's only owner.
        write("b/job.groovy", "task('second', type: 'Noop') {\n}\n");
        assertFalse(manager.isCurrent(capture, CancellationToken.NONE));
        assertEquals(1, capture("a/job.groovy").ownership().contexts(id("common/frag.groovy")).size());

        // Without settings.gretl each job is a project of its own.
        Files.delete(dir.resolve("settings.gretl"));
        // Restores b's apply line so that both standalone jobs cover the fragment again.
        write("b/job.groovy", APPLY);
        var standalone = capture("a/job.groovy");
        assertFalse(standalone.project().projectMode());
        assertEquals(id("a/job.groovy"), standalone.project().id().anchor());
        var owners = standalone.ownership().contexts(id("common/frag.groovy"));
        // Each owner's project is anchored at its own job, listed a then b.
        assertEquals(List.of(id("a/job.groovy"), id("b/job.groovy")),
                owners.stream().map(owner -> owner.id().project().anchor()).toList());
    }

    @Test
    void contextsOfASharedFragmentAreSelectedAndNarrowTheCapture() throws IOException {
        Files.delete(dir.resolve("settings.gretl"));
        var capture = manager.captureSource(request("common/frag.groovy"), CancellationToken.NONE);
        var service = new SourceContextService();
        // Both standalone jobs own the fragment, so a context must be chosen before queries can
        // resolve.
        var contexts = service.contextsFor(capture, id("common/frag.groovy"));
        assertEquals(2, contexts.contexts().size());
        assertTrue(contexts.selectionRequired());
        var error = assertThrows(IllegalArgumentException.class,
                () -> service.resolveForQuery(capture, id("common/frag.groovy"), null));
        assertEquals("SOURCE_CONTEXT_SELECTION_REQUIRED", error.getMessage());
        // A selection naming a generation other than the one contextsFor reported is refused.
        assertThrows(IllegalArgumentException.class, () -> service.select(capture, id("common/frag.groovy"),
                contexts.contexts().get(1).token(), null, contexts.ownerGeneration() + 1));

        // Choosing the second context, owned by b's entry, makes later queries on the fragment
        // resolve to it.
        var selected = service.select(capture, id("common/frag.groovy"), contexts.contexts().get(1).token(), null,
                contexts.ownerGeneration());
        assertFalse(selected.selectionRequired());
        var context = service.resolveForQuery(capture, id("common/frag.groovy"), null);
        assertEquals(id("b/job.groovy"), context.application().id().entryDocument());
        // inContext narrows the capture to b's project, which still contains the fragment, and
        // leaves the ownership equal.
        var narrowed = manager.inContext(capture, context.application().id().project());
        assertEquals(id("b/job.groovy"), narrowed.project().id().anchor());
        assertTrue(narrowed.project().documents().containsKey(id("common/frag.groovy")));
        assertEquals(capture.ownership(), narrowed.ownership());
    }

    @Test
    void unownedDocumentIsSyntaxOnlyUntilRegisteredAsEntry() throws IOException {
        write("lib/other.groovy", "task('alone', type: 'Noop') {\n}\n");
        var capture = manager.captureSource(request("lib/other.groovy"), CancellationToken.NONE);
        // No job applies lib/other.groovy, so it has no owning context.
        assertTrue(capture.ownership().contexts(id("lib/other.groovy")).isEmpty());
        // Without an owner, the document is analysed alone: a project with no jobs and only this
        // document.
        var syntaxOnly = manager.syntaxOnly(capture, id("lib/other.groovy"), CancellationToken.NONE);
        assertTrue(syntaxOnly.project().jobs().isEmpty());
        assertEquals(Set.of(id("lib/other.groovy")), syntaxOnly.project().documents().keySet());

        // Registering it as an entry changes the generation, so the old capture is outdated, and a
        // new capture finds one owner whose project has a single job.
        manager.registerEntry(root, id("lib/other.groovy"), true);
        assertFalse(manager.sameGeneration(capture));
        assertTrue(manager.isRegisteredEntry(id("lib/other.groovy")));
        var owner = manager.captureSource(request("lib/other.groovy"), CancellationToken.NONE)
                .ownership().contexts(id("lib/other.groovy"));
        assertEquals(1, owner.size());
        assertTrue(owner.getFirst().id().project().singleJob());
    }

    @Test
    void readsStayInsideTheRootAndOutsideDocumentsAreRefused(@TempDir Path outside) throws Exception {
        Files.writeString(outside.resolve("secret.groovy"), "task('x') {\n}\n");
        // The link lies inside the root but resolves to the file outside it.
        Files.createSymbolicLink(dir.resolve("common/link.groovy"), outside.resolve("secret.groovy"));
        var repository = new LspHostSourceRepository(root);
        var policy = new SourceRepository.ReadPolicy(root, List.of(SourceUris.child(root, "b/")));
        // Under this policy the link and b/job.groovy are refused, while a missing file under a/
        // is reported as not found.
        assertEquals("SOURCE_OUTSIDE_POLICY",
                repository.read(id("common/link.groovy"), policy, CancellationToken.NONE).unavailableCode());
        assertEquals("SOURCE_OUTSIDE_POLICY",
                repository.read(id("b/job.groovy"), policy, CancellationToken.NONE).unavailableCode());
        assertEquals("SOURCE_NOT_FOUND",
                repository.read(id("a/missing.groovy"), policy, CancellationToken.NONE).unavailableCode());
        assertFalse(repository.checkIncludeTraversal(new SourceRepository.IncludeTraversal(id("a/job.groovy"),
                id("common/link.groovy")), policy, CancellationToken.NONE).isEmpty());
        // The link is not writable even though it sits under the root; a regular job file is
        // writable.
        assertFalse(LspHostSourceRepository.writable(id("common/link.groovy"), root));
        assertTrue(LspHostSourceRepository.writable(id("a/job.groovy"), root));
        // A root that names a file rather than a directory is rejected when the repository is
        // built.
        assertEquals("WORKSPACE_ROOT_UNSAFE", assertThrows(IOException.class,
                () -> new LspHostSourceRepository(SourceUris.child(root, "a/job.groovy"))).getMessage());

        try (var workspace = new ServerWorkspace(new CatalogRepository(), (snapshot, token) -> {})) {
            workspace.addRoot(root);
            // The dot segment is normalised away, which gives the same id as a/job.groovy.
            assertEquals(id("a/job.groovy"), workspace.document(dir.resolve("a/./job.groovy").toUri().toString()));
            // A file outside every root is refused with a JSON-RPC error.
            var refused = assertThrows(ResponseErrorException.class,
                    () -> workspace.document(outside.resolve("secret.groovy").toUri().toString()));
            assertEquals("SOURCE_OUTSIDE_WORKSPACE", refused.getResponseError().getMessage());
        }
    }

    @Test
    void watcherReportsChangesOfCapturedFiles() throws Exception {
        var reported = new LinkedBlockingQueue<Set<URI>>();
        try (var watcher = new HostFileWatcher(reported::add)) {
            // The missing file is captured too, without failing the capture.
            watcher.capture(List.of(id("a/job.groovy"), SourceUris.child(root, "x/missing.groovy")));
            write("a/unrelated.txt", "ignored");
            write("a/job.groovy", "task('changed') {\n}\n");
            // Waits up to ten seconds; only the captured file is reported, not the unrelated file
            // written in the same directory just before it.
            Set<URI> ids = reported.poll(10, TimeUnit.SECONDS);
            assertEquals(Set.of(id("a/job.groovy")), ids);
        }
    }

    private WorkspaceManager.WorkspaceCapture capture(String document) {
        return manager.capture(request(document), CancellationToken.NONE);
    }

    private ProjectResolver.ProjectRequest request(String document) {
        return new ProjectResolver.ProjectRequest(root, id(document), false, List.of());
    }

    private URI id(String relative) {
        return SourceUris.child(root, relative);
    }

    /**
     * Gives, for example, "FRAGMENT :a common/frag.groovy": the role, the owner scope and the
     * source path relative to the root.
     */
    private String describe(IncludeModel.SourceApplication application) {
        return application.role() + " " + application.id().ownerScope() + " "
                + root.relativize(application.id().sourceDocument());
    }

    private void write(String relative, String text) throws IOException {
        Path file = dir.resolve(relative);
        Files.createDirectories(file.getParent());
        Files.writeString(file, text);
    }
}
