/*
 * Exercises the bookkeeping that turns each project's latest diagnostics into publishDiagnostics
 * changes. replace stores one project's publications under a generation and returns only the
 * documents whose merged list or version changed. invalidate drops the projects a predicate
 * rejects for the given documents. A limit on stored projects evicts the one replaced least
 * recently, and a document covered by several projects publishes their diagnostics concatenated.
 */
package ch.so.agi.gretl.lsp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ch.so.agi.gretl.tooling.workspace.ProjectResolver.ProjectId;

import java.net.URI;
import java.util.List;
import java.util.Set;

import org.eclipse.lsp4j.Diagnostic;
import org.eclipse.lsp4j.Position;
import org.eclipse.lsp4j.PublishDiagnosticsParams;
import org.eclipse.lsp4j.Range;
import org.junit.jupiter.api.Test;

class DiagnosticPublicationStateTest {

    private static final String SETTINGS = "file:///w/settings.gretl";

    /**
     * Ids built here differ only in their second URI, the job file, so equal job names give equal
     * ids.
     */
    private static ProjectId project(String job) {
        return new ProjectId(URI.create("file:///w/"), URI.create("file:///w/" + job + "/job.groovy"), false);
    }

    private static Diagnostic diagnostic(String message) {
        return new Diagnostic(new Range(new Position(0, 0), new Position(0, 1)), message);
    }

    private static PublishDiagnosticsParams params(String uri, Integer version, Diagnostic... diagnostics) {
        var params = new PublishDiagnosticsParams(uri, List.of(diagnostics));
        params.setVersion(version);
        return params;
    }

    private static List<String> messages(PublishDiagnosticsParams params) {
        // A diagnostic message is an Either; its left side holds the plain string these tests set.
        return params.getDiagnostics().stream().map(diagnostic -> diagnostic.getMessage().getLeft()).toList();
    }

    /** Two projects covering one document publish it merged; a project that drops its problem leaves the other's. */
    @Test
    void projectsSharingADocumentAreMerged() {
        // The constructor argument is the project limit, far above the two projects used here, so
        // nothing is evicted.
        var state = new DiagnosticPublicationState(64);
        state.replace(project("a"), 1, List.of(params(SETTINGS, 3, diagnostic("from a"))));

        // b's publication for the same document is appended after a's, and the shared version 3 is
        // kept.
        var second = state.replace(project("b"), 1, List.of(params(SETTINGS, 3, diagnostic("from b"))));
        assertEquals(List.of("from a", "from b"), messages(second.changes().getFirst()));
        assertEquals(3, second.changes().getFirst().getVersion());

        // a now publishes SETTINGS with no diagnostics, which removes only its share of the merged
        // list.
        var fixed = state.replace(project("a"), 2, List.of(params(SETTINGS, 4)));
        assertEquals(List.of("from b"), messages(fixed.changes().getFirst()));
    }

    /**
     * A document is cleared once when fixed (empty list, version left for the server to add), not
     * republished while nothing changes, and republished when only its version moves on.
     */
    @Test
    void clearsAndRepublishesOnlyChanges() {
        var state = new DiagnosticPublicationState(64);
        String job = "file:///w/a/job.groovy";
        // A first, empty publication has nothing to clear, so no change is emitted.
        assertEquals(List.of(), state.replace(project("a"), 1, List.of(params(job, 1))).changes());

        state.replace(project("a"), 2, List.of(params(job, 2, diagnostic("bad"))));
        // The same diagnostics at the same version as before give nothing to republish.
        assertEquals(List.of(), state.replace(project("a"), 3, List.of(params(job, 2, diagnostic("bad")))).changes());
        assertEquals(3, state.replace(project("a"), 4, List.of(params(job, 3, diagnostic("bad"))))
                .changes().getFirst().getVersion());

        // The document goes from one diagnostic to none, which emits a clearing change.
        var cleared = state.replace(project("a"), 5, List.of(params(job, 4)));
        assertEquals(job, cleared.changes().getFirst().getUri());
        assertTrue(cleared.changes().getFirst().getDiagnostics().isEmpty());
        assertNull(cleared.changes().getFirst().getVersion());
        // Still clean at a new version: an empty list was already published, so no second clear
        // follows.
        assertEquals(List.of(), state.replace(project("a"), 6, List.of(params(job, 5))).changes());
    }

    /** Stale projects are dropped on invalidation, the eldest beyond the limit on replace. */
    @Test
    void invalidationAndLimitDropProjects() {
        var state = new DiagnosticPublicationState(2);
        state.replace(project("a"), 1, List.of(params(SETTINGS, null, diagnostic("from a"))));
        state.replace(project("b"), 1, List.of(params(SETTINGS, null, diagnostic("from b"))));

        // The predicate returns false only for a, so a is dropped and SETTINGS is republished with
        // b's diagnostic alone; dropping by invalidation does not set limited.
        var invalidated = state.invalidate(Set.of(URI.create(SETTINGS)),
                (project, generation) -> !project.equals(project("a")));
        assertFalse(invalidated.limited());
        assertEquals(List.of("from b"), messages(invalidated.changes().getFirst()));

        state.replace(project("c"), 1, List.of(params("file:///w/c/job.groovy", null, diagnostic("from c"))));
        // Trace: after the invalidation only b is stored; c makes two and d makes three, above the
        // limit of 2, so b, the eldest, is evicted and its SETTINGS share is cleared.
        var limited = state.replace(project("d"), 1, List.of(params("file:///w/d/job.groovy", null)));
        assertTrue(limited.limited());
        // b was replaced least recently, so its settings diagnostics are cleared.
        assertEquals(SETTINGS, limited.changes().getFirst().getUri());
        assertTrue(limited.changes().getFirst().getDiagnostics().isEmpty());
    }
}
