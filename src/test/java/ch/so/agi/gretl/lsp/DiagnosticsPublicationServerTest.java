/*
 * Drives the full language server through LspTestClient and checks what arrives as
 * textDocument/publishDiagnostics and as a rename edit. The checks cover ranges in UTF-16 units,
 * the version of the buffer that produced them, an empty list once a fault is fixed, and the
 * merged list of a fragment shared by two jobs. Each test writes its files under a temporary root
 * before starting the client, because the server also diagnoses files that are not open, such as
 * the fragment.
 */
package ch.so.agi.gretl.lsp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** textDocument/publishDiagnostics as the editor sees it: UTF-16 ranges, versions, clears and merges. */
class DiagnosticsPublicationServerTest {
    /**
     * The path is relative to the job's own directory, so a/job.groovy and b/job.groovy both reach
     * the same fragment.
     */
    private static final String APPLY = "apply(from: '../common/frag.groovy')\n";

    @TempDir
    Path root;

    /** Each emoji is two UTF-16 code units, so the faulty token's columns move by two per emoji. */
    @Test
    void diagnosticsFollowTheBufferWithUtf16RangesAndAreClearedWhenFixed() throws Exception {
        String first = "task('log', WriteLog) {\n    message = '😀'\n}\n/* 😀😀 */ task('bad', NoSuchOp) {\n}\n";
        // Adding a third emoji before the faulty task moves NoSuchOp two UTF-16 columns to the
        // right, to 25.
        String second = first.replace("😀😀", "😀😀😀");
        // Replacing the unknown operation with a valid WriteLog task removes the only diagnostic.
        String fixed = second.replace("NoSuchOp) {\n}", "WriteLog) { message = 'x' }");
        write("job.groovy", first);
        try (LspTestClient client = LspTestClient.started(root, Map.of("trusted", true), false)) {
            String uri = client.open(root.resolve("job.groovy"), first);
            JsonNode published = client.awaitDiagnostics(uri, diagnostics -> diagnostics.size() == 1);
            assertEquals(1, published.path("version").asInt());
            assertEquals("UNKNOWN_OPERATION", published.path("diagnostics").get(0).path("code").asText());
            assertEquals(range(first, "NoSuchOp"), published.path("diagnostics").get(0).path("range"));
            // 23 UTF-16 units; code points would give 21.
            assertEquals(23, published.path("diagnostics").get(0).path("range").path("start").path("character").asInt());

            client.change(uri, 2, second);
            // Waiting on the moved range rather than on the count skips a publication still made
            // from version 1.
            published = client.awaitDiagnostics(uri, diagnostics -> diagnostics.size() == 1
                    && diagnostics.get(0).path("range").equals(range(second, "NoSuchOp")));
            assertEquals(2, published.path("version").asInt());

            client.change(uri, 3, fixed);
            // A fixed buffer is still published, with an empty list and the fixing version 3.
            published = client.awaitDiagnostics(uri, diagnostics -> diagnostics.isEmpty());
            assertEquals(3, published.path("version").asInt());
        }
    }

    /**
     * Without settings.gretl each job is a project of its own, so a fragment both apply is covered by
     * two projects: its list is the merge of both, and dropping one project's share leaves the other's.
     */
    @Test
    void fragmentCoveredByTwoProjectsGetsTheirMergedDiagnostics() throws Exception {
        String b = APPLY + "task('second', WriteLog) {\n    message = 'b'\n}\n";
        write("a/job.groovy", APPLY + "task('first', WriteLog) {\n    message = 'a'\n}\n");
        write("b/job.groovy", b);
        write("common/frag.groovy", "task('shared', WriteLog, dependsOn: 'ghost') {\n    message = 'f'\n}\n");
        String fragment = LspTestClient.uri(root.resolve("common/frag.groovy"));
        // owners returns the text after the last space of each message, which ends with the entry
        // URI and the closing bracket, so the expected values carry the bracket too.
        String entryA = LspTestClient.uri(root.resolve("a/job.groovy")) + "]";
        String entryB = LspTestClient.uri(root.resolve("b/job.groovy")) + "]";
        try (LspTestClient client = LspTestClient.started(root, Map.of("trusted", true), false)) {
            client.open(root.resolve("a/job.groovy"), Files.readString(root.resolve("a/job.groovy")));
            // Only a is open at first, so the fragment's ghost dependency is reported once,
            // attributed to a's entry.
            client.awaitDiagnostics(fragment, diagnostics -> owners(diagnostics).equals(List.of(entryA)));

            String uriB = client.open(root.resolve("b/job.groovy"), b);
            JsonNode merged = client.awaitDiagnostics(fragment, diagnostics -> diagnostics.size() == 2);
            // Sorted, so the check does not depend on the order in which the two shares are
            // merged.
            assertEquals(List.of(entryA, entryB), owners(merged.path("diagnostics")).stream().sorted().toList());
            // Both entries report the same faulty dependsOn in the fragment, so the two
            // diagnostics share one range.
            assertEquals(merged.path("diagnostics").get(0).path("range"), merged.path("diagnostics").get(1).path("range"));

            // Removing the apply line from b's buffer ends b's coverage of the fragment, leaving
            // only a's diagnostic.
            client.change(uriB, 2, b.replace(APPLY, ""));
            client.awaitDiagnostics(fragment, diagnostics -> owners(diagnostics).equals(List.of(entryA)));
        }
    }

    /** The rename edit names the buffer's current version and counts columns in UTF-16 units. */
    @Test
    void renameAfterAChangeEditsTheCurrentVersion() throws Exception {
        String text = "task('copy', WriteLog) {\n    message = 'c'\n}\n"
                + "/* 😀 */ task('log', WriteLog, dependsOn: 'copy') {\n    message = 'l'\n}\n";
        write("job.groovy", "");
        try (LspTestClient client = LspTestClient.started(root, Map.of("trusted", true), false)) {
            // The document is opened empty and then changed straight to version 5, so the edit
            // must carry the version of the latest change, not of the open.
            String uri = client.open(root.resolve("job.groovy"), "");
            client.change(uri, 5, text);
            // The first "copy')" is the dependsOn reference on the line after the emoji; its start
            // is the rename position.
            JsonNode reference = range(text, "copy')");
            JsonNode edit = client.request("textDocument/rename", Map.of("textDocument", Map.of("uri", uri),
                    "position", reference.path("start"), "newName", "load"));

            JsonNode changes = edit.path("documentChanges");
            assertEquals(1, changes.size(), edit.toString());
            assertEquals(uri, changes.get(0).path("textDocument").path("uri").asText());
            assertEquals(5, changes.get(0).path("textDocument").path("version").asInt());
            List<JsonNode> ranges = new ArrayList<>();
            changes.get(0).path("edits").forEach(change -> ranges.add(change.path("range")));
            // Two edits, because "copy" occurs twice in the text: once as the declared name and
            // once as its reference.
            assertEquals(2, ranges.size(), ranges.toString());
            // This edit starts at the literal's opening quote, one UTF-16 unit before the rename
            // position; its column already counts the emoji as two units.
            assertTrue(ranges.stream().anyMatch(range -> range.path("start").equals(range(text, "'copy')").path("start"))),
                    ranges.toString());
        }
    }

    /** The entry documents named by the diagnostics' suffixes ("... [scope · entry]"), in published order. */
    private static List<String> owners(JsonNode diagnostics) {
        List<String> owners = new ArrayList<>();
        diagnostics.forEach(diagnostic -> {
            String message = diagnostic.path("message").asText();
            owners.add(message.substring(message.lastIndexOf(' ') + 1));
        });
        return owners;
    }

    /** The LSP range of the first occurrence of marker, in UTF-16 units as Java strings count them. */
    private static JsonNode range(String text, String marker) {
        int offset = text.indexOf(marker);
        int line = (int) text.substring(0, offset).chars().filter(c -> c == '\n').count();
        // lastIndexOf returns -1 on the first line, so the column there is the offset itself; Java
        // string indices are UTF-16 units, matching the server's encoding.
        int character = offset - text.lastIndexOf('\n', offset) - 1;
        return LspTestClient.JSON.valueToTree(Map.of(
                "start", Map.of("line", line, "character", character),
                "end", Map.of("line", line, "character", character + marker.length())));
    }

    private void write(String relative, String text) throws IOException {
        Path file = root.resolve(relative);
        Files.createDirectories(file.getParent());
        Files.writeString(file, text);
    }
}
