/*
 * Writes a settings file, two jobs and a shared fragment into a temporary root before each test,
 * then drives the server through LspTestClient. Only one job is opened at a time, so the other job
 * is read from disk. The tests check that a watched-file change reaches the next analysis, that a
 * document outside the root is refused, and the include tooling flow. That flow covers the
 * membership announcement, its confirmation, listing the fragment's contexts and selecting one,
 * after which definition answers within the selected job.
 */
package ch.so.agi.gretl.lsp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A settings project with two jobs and a fragment both apply, on disk in a temporary root: resolution
 * from an open buffer, disk changes, the workspace boundary and the include tooling requests.
 */
class WorkspaceServerTest {
    /**
     * The relative path resolves to common/frag.groovy from both a/ and b/.
     */
    private static final String APPLY = "apply(from: '../common/frag.groovy')\n";
    /**
     * Links to two tasks of job b; b on disk defines only second at first, so only :b:third is
     * unknown.
     */
    private static final String JOB_A = APPLY
            + "task('first', WriteLog, dependsOn: [':b:second', ':b:third']) {\n    message = 'a'\n}\n";
    /**
     * The unqualified 'second' resolves only in a job that defines it, which job b does.
     */
    private static final String FRAGMENT = "task('shared', WriteLog, dependsOn: 'second') {\n    message = 'f'\n}\n";

    @TempDir
    Path root;

    @BeforeEach
    void project() throws IOException {
        // Declares a and b as the projects of the settings project.
        write("settings.gretl", "include 'a'\ninclude 'b'\n");
        write("a/job.groovy", JOB_A);
        write("b/job.groovy", APPLY + "task('second', WriteLog) {\n    message = 'b'\n}\n");
        write("common/frag.groovy", FRAGMENT);
    }

    /**
     * The open job links into the closed job b, read from disk: only the link to the missing task is
     * reported. A change of b on disk, announced as a watched file, is seen by the next analysis.
     */
    @Test
    void closedJobsAreReadFromDiskAndTheirChangesAreSeen() throws Exception {
        try (LspTestClient client = LspTestClient.started(root, Map.of("trusted", true), false)) {
            String a = client.open(root.resolve("a/job.groovy"), JOB_A);
            // unknownLinks cuts the link texts out by their ranges; equality with :b:third shows
            // the range excludes the quotes.
            client.awaitDiagnostics(a, diagnostics -> unknownLinks(diagnostics).equals(List.of(":b:third")));

            // Now b defines third but not second, so the unknown link flips.
            write("b/job.groovy", APPLY + "task('third', WriteLog) {\n    message = 'b'\n}\n");
            // Change type 2 is the LSP code for a changed file.
            client.notify("workspace/didChangeWatchedFiles", Map.of("changes",
                    List.of(Map.of("uri", LspTestClient.uri(root.resolve("b/job.groovy")), "type", 2))));
            client.awaitDiagnostics(a, diagnostics -> unknownLinks(diagnostics).equals(List.of(":b:second")));
        }
    }

    @Test
    void documentOutsideEveryRootIsRefused(@TempDir Path outside) throws Exception {
        // Never written to disk; the document exists only as the opened buffer, outside the root.
        Path job = outside.resolve("job.groovy");
        try (LspTestClient client = LspTestClient.started(root, Map.of("trusted", true), false)) {
            String uri = client.open(job, JOB_A);
            // The refusal is also logged as a window/logMessage carrying the code.
            client.awaitNotification("window/logMessage",
                    params -> params.path("message").asText().equals("SOURCE_OUTSIDE_WORKSPACE"));

            assertEquals("SOURCE_OUTSIDE_WORKSPACE", client.requestError("textDocument/definition",
                    Map.of("textDocument", Map.of("uri", uri), "position", Map.of("line", 0, "character", 0))));
        }
    }

    /**
     * With include tooling the shared fragment is announced with its two contexts and confirmed; after
     * one job's context is selected, a link in the fragment resolves in that job.
     */
    @Test
    void sharedFragmentIsAnnouncedConfirmedAndQueriedInTheSelectedContext() throws Exception {
        try (LspTestClient client = LspTestClient.started(root, Map.of("trusted", true), true)) {
            String a = client.open(root.resolve("a/job.groovy"), JOB_A);
            String fragment = LspTestClient.uri(root.resolve("common/frag.groovy"));
            // Waits for the first announcement that lists at least one member.
            JsonNode membership = client.awaitNotification("gretlRuntime/sourceMembershipChanged",
                    params -> params.path("members").size() > 0);
            assertEquals(fragment, membership.path("members").get(0).path("documentId").asText());
            // Two contexts, because both a and b apply the fragment.
            assertEquals(2, membership.path("members").get(0).path("contextCount").asInt());

            Map<String, Object> buffer = new HashMap<>();
            buffer.put("documentId", fragment);
            // Echoes the announcement's ownerGeneration and syncToken, for entry document a, with
            // the fragment as the only buffer.
            JsonNode confirmed = client.request("gretlRuntime/confirmSourceMembership", Map.of(
                    "protocolVersion", 1, "includeToolingVersion", 1, "documentId", a,
                    "ownerGeneration", membership.path("ownerGeneration").asText(),
                    "syncToken", membership.path("syncToken").asText(), "buffers", List.of(buffer)));
            assertTrue(confirmed.path("current").asBoolean(), confirmed.toString());

            // The announced member may now be opened under a plain groovy language id.
            client.open(root.resolve("common/frag.groovy"), FRAGMENT);
            Map<String, Object> definition = Map.of("textDocument", Map.of("uri", fragment),
                    "position", Map.of("line", 0, "character", FRAGMENT.indexOf("second")));
            // Two contexts exist and none is selected, so the definition in the fragment is
            // refused.
            assertEquals("SOURCE_CONTEXT_SELECTION_REQUIRED", client.requestError("textDocument/definition", definition));

            JsonNode contexts = client.request("gretlRuntime/sourceContexts", Map.of("protocolVersion", 1,
                    "includeToolingVersion", 1, "documentId", fragment, "registerAsEntry", false));
            assertTrue(contexts.path("selectionRequired").asBoolean());
            // The contexts are listed with a first, then b.
            assertEquals(List.of(a, LspTestClient.uri(root.resolve("b/job.groovy"))), entries(contexts));

            // A mutable map is needed because Map.of refuses null values, and textValue gives null
            // when incarnation is not a text node.
            Map<String, Object> select = new HashMap<>(Map.of("protocolVersion", 1, "includeToolingVersion", 1,
                    "documentId", fragment, "contextToken", contexts.path("contexts").get(1).path("contextToken").asText(),
                    "ownerGeneration", contexts.path("ownerGeneration").asText()));
            select.put("incarnation", contexts.path("incarnation").textValue());
            JsonNode selected = client.request("gretlRuntime/selectSourceContext", select);
            assertFalse(selected.path("selectionRequired").asBoolean());
            assertEquals(contexts.path("contexts").get(1).path("contextToken").asText(), selected.path("selectedToken").asText());

            JsonNode locations = client.request("textDocument/definition", definition);
            assertEquals(1, locations.size(), locations.toString());
            assertEquals(LspTestClient.uri(root.resolve("b/job.groovy")), locations.get(0).path("uri").asText());
            assertEquals(1, locations.get(0).path("range").path("start").path("line").asInt());
        }
    }

    /**
     * The entry document of each context, in the listed order.
     */
    private static List<String> entries(JsonNode contexts) {
        List<String> entries = new ArrayList<>();
        contexts.path("contexts").forEach(context -> entries.add(context.path("entryDocument").asText()));
        return entries;
    }

    /** The link texts of the UNKNOWN_TASK_REFERENCE diagnostics, cut from job a's text by their ranges. */
    private static List<String> unknownLinks(JsonNode diagnostics) {
        List<String> links = new ArrayList<>();
        // The ranges are cut from JOB_A split into lines, which assumes each link lies on one line
        // of job a's buffer.
        String[] lines = JOB_A.split("\n");
        for (JsonNode diagnostic : diagnostics) {
            if (diagnostic.path("code").asText().equals("UNKNOWN_TASK_REFERENCE")) {
                JsonNode range = diagnostic.path("range");
                links.add(lines[range.path("start").path("line").asInt()].substring(
                        range.path("start").path("character").asInt(), range.path("end").path("character").asInt()));
            }
        }
        return links;
    }

    private void write(String relative, String text) throws IOException {
        Path file = root.resolve(relative);
        Files.createDirectories(file.getParent());
        Files.writeString(file, text);
    }
}
