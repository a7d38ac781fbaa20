/*
 * Builds an analysis snapshot the same way the server does, from a host repository, an open buffer
 * at version 7 and a workspace capture, then checks that LspQueryMapper and LspDiagnosticMapper
 * count columns in UTF-16 units. TEXT puts emoji, each two UTF-16 units, before the log task, its
 * message and the faulty NoSuchOp task, so a count by code points would shift the expected
 * columns. The at helper derives expected positions from Java string indices, which are already
 * UTF-16 units. The static snapshot is created once and read by all three tests.
 */
package ch.so.agi.gretl.lsp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ch.so.agi.gretl.tooling.CancellationToken;
import ch.so.agi.gretl.tooling.edit.EditStyle;
import ch.so.agi.gretl.tooling.edit.SemanticEditIntent;
import ch.so.agi.gretl.tooling.edit.SemanticEditPlanner;
import ch.so.agi.gretl.tooling.query.LanguageQueries;
import ch.so.agi.gretl.tooling.query.QueryContext;
import ch.so.agi.gretl.tooling.semantic.AnalysisSnapshot;
import ch.so.agi.gretl.tooling.semantic.ProjectAnalyzer;
import ch.so.agi.gretl.tooling.semantic.SemanticModel;
import ch.so.agi.gretl.tooling.source.TextSpan;
import ch.so.agi.gretl.tooling.workspace.DocumentStore;
import ch.so.agi.gretl.tooling.workspace.ProjectResolver;
import ch.so.agi.gretl.tooling.workspace.SourceUris;
import ch.so.agi.gretl.tooling.workspace.WorkspaceManager;

import java.io.IOException;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.eclipse.lsp4j.Position;
import org.eclipse.lsp4j.Range;
import org.eclipse.lsp4j.TextEdit;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * UTF-16 coordinates on lines with characters outside the BMP, against a job analysed as the
 * server does it (host repository, open buffer, workspace capture, ProjectAnalyzer).
 */
class LspQueryMapperTest {
    /** Each emoji is two UTF-16 code units. */
    private static final String TEXT = """
            task('copy', CopyFile) {
                source = file('data/in.csv')
                target = workPath('out.csv')
            }
            /* 😀😀 */ task('log', WriteLog, dependsOn: 'copy') { message = '😀' }
            /* 😀 */ task('bad', NoSuchOp) {
            }
            """;

    @TempDir
    static Path directory;

    private static URI job;
    private static AnalysisSnapshot snapshot;

    @BeforeAll
    static void analyse() throws IOException {
        Files.writeString(directory.resolve("job.groovy"), TEXT);
        // The job URI is formed as a child of the directory identity, the same form the workspace
        // manager was given as its root.
        URI root = SourceUris.directoryIdentity(DocumentStore.identity(directory.toUri()));
        job = SourceUris.child(root, "job.groovy");
        var documents = new DocumentStore();
        var manager = new WorkspaceManager(documents, BundledCatalog.load());
        manager.addRoot(root, new LspHostSourceRepository(root));
        // Version 7 is later expected in diagnostics and edits, showing both take their version
        // from this open buffer.
        documents.open(job, "gretl", 7, TEXT, true);
        var capture = manager.capture(new ProjectResolver.ProjectRequest(root, job, false, List.of()),
                CancellationToken.NONE);
        snapshot = AnalysisSnapshot.of(new ProjectAnalyzer().analyze(capture, CancellationToken.NONE));
    }

    /** Position of the first occurrence of marker in UTF-16 units of its line. */
    private static Position at(String marker) {
        int offset = TEXT.indexOf(marker);
        int lineStart = TEXT.lastIndexOf('\n', offset) + 1;
        return new Position((int) TEXT.substring(0, offset).chars().filter(c -> c == '\n').count(), offset - lineStart);
    }

    @Test
    void offsetsAndRangesCountUtf16Units() {
        var mapper = new LspQueryMapper(snapshot);
        // The expected value is the plain string index, so the mapper must read column 16 back as
        // two units per emoji.
        assertEquals(TEXT.indexOf("'log'"), mapper.offset(job, at("'log'")));
        // A character past the line end means the line end.
        assertEquals(TEXT.indexOf(" }\n/* 😀 */") + 2, mapper.offset(job, new Position(4, 500)));

        int start = TEXT.indexOf("😀' }");
        // A span of two chars covers the single emoji in the message literal.
        var range = mapper.range(new SemanticModel.Anchor(job, new TextSpan(start, start + 2))).orElseThrow();
        assertEquals(new Range(at("😀' }"), at("' }")), range);
        // Two columns for one emoji confirms UTF-16 units rather than code points.
        assertEquals(2, range.getEnd().getCharacter() - range.getStart().getCharacter());
        // A span ending one past the text length cannot be mapped, so no range is returned.
        assertTrue(mapper.range(new SemanticModel.Anchor(job, new TextSpan(0, TEXT.length() + 1))).isEmpty());
        assertTrue(mapper.location(new SemanticModel.Anchor(job, null)).isEmpty());
    }

    @Test
    void diagnosticsBehindSurrogatePairsKeepTheirColumns() {
        // map yields one params object per document; the one for the job is picked by its ASCII
        // URI.
        var diagnostics = LspDiagnosticMapper.map(snapshot, false).stream()
                .filter(params -> params.getUri().equals(job.toASCIIString())).findFirst().orElseThrow();

        assertEquals(7, diagnostics.getVersion());
        assertEquals(new Range(at("NoSuchOp"), at(") {\n}")), diagnostics.getDiagnostics().getFirst().getRange());
    }

    /** Rename as textDocument/rename plans it: one versioned document edit with UTF-16 ranges. */
    @Test
    void renameBecomesAVersionedDocumentEdit() {
        var preparation = new LanguageQueries()
                .prepareRename(new QueryContext(snapshot, job, TEXT.indexOf("copy') {"))).orElseThrow();
        var plan = new SemanticEditPlanner().plan(snapshot,
                new SemanticEditIntent.RenameSymbol(preparation.target(), "load"), EditStyle.defaults(),
                CancellationToken.NONE).plan().orElseThrow();

        var edit = new LspQueryMapper(snapshot).edit(plan);

        // Only the job file references copy, so the plan touches a single document.
        assertEquals(1, edit.getDocumentChanges().size());
        var document = edit.getDocumentChanges().getFirst().getLeft();
        assertEquals(job.toASCIIString(), document.getTextDocument().getUri());
        assertEquals(7, document.getTextDocument().getVersion());
        // Edits are Either values; the left side holds the plain TextEdit.
        List<Range> ranges = document.getEdits().stream().map(e -> e.getLeft()).map(TextEdit::getRange).toList();
        // The quoted literals are replaced: the declaration and the reference behind two emoji.
        assertTrue(ranges.contains(new Range(at("'copy', Copy"), at(", Copy"))), ranges.toString());
        assertTrue(ranges.contains(new Range(at("'copy') {"), at(") { message"))), ranges.toString());
    }
}
