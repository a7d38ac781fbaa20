/*
 * Tests how workspace documents get one canonical identity and how open buffers change and are
 * read. DocumentStore normalises URIs, applies ordered edits to open buffers and exposes each
 * buffer as a numbered capture. SourceView reads through a capture under a ReadPolicy and records
 * every read, so that freeze() yields a snapshot that later answers the same questions without the
 * live store.
 */
package ch.so.agi.gretl.tooling.workspace;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ch.so.agi.gretl.tooling.CancellationToken;
import ch.so.agi.gretl.tooling.source.TextPosition;

import java.net.URI;
import java.util.List;

import org.junit.jupiter.api.Test;

class DocumentStoreTest {

    private static final URI JOB = URI.create("file:///w/a/job.groovy");

    @Test
    void spellingsOfOneDocumentShareAnIdentity() {
        // Every spelling here must normalise to the same identity: the localhost authority, the
        // upper-case scheme, the dot segments and the encoded unreserved letter are all dropped,
        // and so is the fragment.
        for (String spelling : List.of("file:/w/a/job.groovy", "file://localhost/w/a/job.groovy",
                "FILE:///w/b/../a/./job.groovy", "file:///w/a/%6Aob.groovy#top")) {
            assertEquals(JOB, DocumentStore.identity(URI.create(spelling)), spelling);
        }
        // Non-ASCII characters are percent-encoded, while an encoded space stays encoded.
        assertEquals(URI.create("file:///w/%C3%BC%20x.groovy"), DocumentStore.identity(URI.create("file:///w/ü%20x.groovy")));
        assertEquals(URI.create("untitled:Untitled-1"), DocumentStore.identity(URI.create("untitled:Untitled-1")));
        // A relative URI has no scheme, so it has no identity and is rejected with a stable code.
        assertEquals("SOURCE_URI_INVALID",
                assertThrows(IllegalArgumentException.class, () -> DocumentStore.identity(URI.create("a/job.groovy")))
                        .getMessage());

        // Directory identities end in a slash, which is why child() and contains() can resolve and
        // compare against them.
        URI root = SourceUris.directoryIdentity(URI.create("file:/w"));
        assertEquals(URI.create("file:///w/"), root);
        assertEquals(URI.create("file:///w/common/frag.groovy"),
                SourceUris.child(SourceUris.parent(JOB), "../common/frag.groovy"));
        assertEquals(URI.create("file:///w/a/"), SourceUris.child(SourceUris.parent(JOB), ""));
        assertTrue(SourceUris.contains(root, JOB));
        assertFalse(SourceUris.contains(root, URI.create("file:///w2/a/job.groovy")));
        assertFalse(SourceUris.contains(root, URI.create("untitled:Untitled-1")));
        // An absolute path must not escape the directory it is resolved against.
        assertThrows(IllegalArgumentException.class, () -> SourceUris.child(root, "/etc/passwd"));
    }

    @Test
    void changesApplyInOrderAndKeepTheIncarnation() {
        DocumentStore store = new DocumentStore();
        store.open(URI.create("file:/w/a/job.groovy"), "gretl", 1, "ab\r\ncd\n", true);
        var opened = store.get(JOB).orElseThrow();
        long revision = store.capture().revision();

        store.applyChanges(JOB, 2, List.of(
                new DocumentStore.TextChange(new TextPosition(1, 0), new TextPosition(1, 2), "XY"),
                new DocumentStore.TextChange(new TextPosition(0, 1), new TextPosition(1, 1), "-"),
                new DocumentStore.TextChange(new TextPosition(1, 0), new TextPosition(1, 0), "end")));
        var changed = store.get(JOB).orElseThrow();
        assertEquals("a-Y\nend", changed.source().text());
        assertEquals(2, changed.source().stamp().bufferVersion());
        assertEquals("BUFFER", changed.source().stamp().origin());
        // Edits keep the incarnation; only reopening replaces it.
        assertEquals(opened.incarnation(), changed.incarnation());
        // One batch of changes advances the store revision by exactly one.
        assertEquals(revision + 1, store.capture().revision());

        // A failing change leaves the buffer as it was.
        assertThrows(IllegalArgumentException.class, () -> store.applyChanges(JOB, 3, List.of(
                DocumentStore.TextChange.full("new"),
                new DocumentStore.TextChange(new TextPosition(0, 9), new TextPosition(0, 9), "x"))));
        assertEquals("a-Y\nend", store.get(JOB).orElseThrow().source().text());
        assertThrows(IllegalArgumentException.class,
                () -> store.applyChanges(URI.create("file:///w/other.groovy"), 1, List.of()));

        store.close(JOB);
        assertTrue(store.get(JOB).isEmpty());
        store.open(JOB, "gretl", 1, "", false);
        // A close followed by an open counts as a new incarnation, so older results can be told
        // apart from the new buffer.
        assertTrue(store.get(JOB).orElseThrow().incarnation() > opened.incarnation());
        assertFalse(store.get(JOB).orElseThrow().source().stamp().editable());
    }

    @Test
    void viewServesBuffersRecordsReadsAndReplaysThemFrozen() {
        DocumentStore store = new DocumentStore();
        store.open(URI.create("untitled:Untitled-1"), "gretl", 4, "task('t') {\n}\n", true);
        store.open(URI.create("file:///w/nested/job.groovy"), "gretl", 1, "", true);
        var policy = new SourceRepository.ReadPolicy(URI.create("file:///w/"), List.of(URI.create("file:///w/nested/")));
        // The base view is empty and frozen, so any URI missing from the buffer capture cannot be
        // read.
        var empty = new SourceView(null, policy, new DocumentStore.BufferCapture(0, java.util.Map.of())).freeze();
        SourceView view = new SourceView(empty, policy, store.capture());

        var untitled = view.read(URI.create("untitled:Untitled-1"), CancellationToken.NONE);
        assertEquals(4, untitled.source().orElseThrow().stamp().bufferVersion());
        // The nested document is open in the store, yet the policy refuses it, so the policy is
        // checked before the buffers.
        assertEquals("SOURCE_OUTSIDE_POLICY",
                view.read(URI.create("file:///w/nested/job.groovy"), CancellationToken.NONE).unavailableCode());
        assertEquals("SOURCE_NOT_CAPTURED", view.read(JOB, CancellationToken.NONE).unavailableCode());

        var frozen = view.freeze();
        var version = frozen.versions().get(URI.create("untitled:Untitled-1"));
        assertEquals(store.get(URI.create("untitled:Untitled-1")).orElseThrow().incarnation(), version.bufferIncarnation());
        // A read that found nothing is still recorded, with a null stamp, so a replay fails the
        // same way.
        assertNull(frozen.versions().get(JOB).stamp());
        // Only reads that succeeded keep their text in the snapshot.
        assertEquals(List.of(URI.create("untitled:Untitled-1")), List.copyOf(frozen.texts().keySet()));
        assertEquals("SOURCE_NOT_CAPTURED",
                frozen.read(URI.create("file:///w/b/job.groovy"), policy, CancellationToken.NONE).unavailableCode());
        // A frozen view cannot list paths it never saw, so the listing reports itself as
        // incomplete.
        assertFalse(frozen.listIncludePaths(URI.create("file:///w/b"), policy, CancellationToken.NONE).complete());
    }
}
