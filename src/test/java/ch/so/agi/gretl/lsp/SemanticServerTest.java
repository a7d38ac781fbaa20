/*
 * Checks the server's semantic diagnostics and its planEdit/validateEdit requests as an editor
 * client sees them, over LspTestClient against jobs written into a temporary root. Each analysis
 * is tracked through gretlRuntime/analysisReady notifications, which carry the snapshot id and the
 * document versions they cover. awaitReady, published and snapshotId read those notifications.
 * Edits are applied locally, sent back as didChange with a rising version, and the next
 * analysisReady confirms the result. The order matters: a plan is made against the latest snapshot
 * id, and any text change produces a new one.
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
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Semantic diagnostics and semantic edits (planEdit, validateEdit) as the editor sees them. */
class SemanticServerTest {
    /**
     * Declares a parameter, a copy task and a log task that depends on copy through its variable,
     * then sets log as the default. The tests expect no diagnostics for it. Its log task's level
     * is the field that the ConfigureTask edit later removes.
     */
    private static final String CLEAN = """
            parameter('greeting', description: 'Greeting', type: 'text', required: false, defaultValue: 'Hi')
            def copy = task('copy', CopyFile) {
                source = file('data/in.csv')
                target = workPath('out.csv')
            }
            task('log', WriteLog, dependsOn: copy) {
                message = parameter('greeting')
                level = 'WARN'
            }
            defaults 'log'
            """;

    @TempDir
    Path root;

    /**
     * One diagnostic per issue at its token, with the texts of DiagnosticMessages in the configured
     * language; a clean job beside it gets none before its analysisReady.
     */
    @Test
    void issuesArePublishedOnceEachAtTheirTokenInTheConfiguredLanguage() throws Exception {
        // Task a names an unknown operation, and b lacks WriteLog's message input. Task c refers
        // to a missing task and gives copies a text where another type is expected. Tasks d and e
        // depend on each other, forming a cycle.
        String job = """
                task('a', NoSuchOp) { x = 1 }
                task('b', WriteLog) { level = 'INFO' }
                task('c', WriteLog, dependsOn: 'ghost') {
                    message = 'hi'
                    copies = 'three'
                }
                task('d', WriteLog, dependsOn: 'e') { message = 'd' }
                task('e', WriteLog, dependsOn: ['d']) { message = 'e' }
                """;
        List<String> expected = List.of("UNKNOWN_OPERATION@" + at(job, "NoSuchOp", 0, 8),
                "REQUIRED_INPUT@" + at(job, "'b'", 1, 1), "UNKNOWN_TASK_REFERENCE@" + at(job, "ghost", 0, 5),
                "INPUT_TYPE@" + at(job, "'three'", 0, 7), "DEPENDENCY_CYCLE@" + at(job, "'d']", 1, 1));
        // Each language's texts line up by position with the codes in expected.
        Map<String, List<String>> messages = Map.of(
                "en", List.of("Operation is not present in the complete catalog.", "Required operation input is missing.",
                        "Unknown task or action.", "Literal input has an incompatible type.",
                        "Cycle in the data dependency graph."),
                "de", List.of("Operation fehlt im vollstaendigen Katalog.", "Erforderliches Operationseingabefeld fehlt.",
                        "Unbekannter Task oder Action.", "Literale Eingabe hat einen unpassenden Typ.",
                        "Zyklus im Datenabhaengigkeitsgraph."));
        // Both jobs are on disk before any server starts.
        write("faulty/job.groovy", job);
        write("clean/job.groovy", CLEAN);
        // A new server for each language, so the language comes only from the initialization
        // options.
        for (String language : List.of("en", "de")) {
            try (LspTestClient client = LspTestClient.started(root, Map.of("trusted", true, "language", language), false)) {
                String uri = client.open(root.resolve("faulty/job.groovy"), job);
                // Waits for the first non-empty publication; the assertions below then require it
                // to hold every issue at once.
                JsonNode diagnostics = client.awaitDiagnostics(uri, list -> !list.isEmpty()).path("diagnostics");
                List<String> found = new ArrayList<>();
                List<String> texts = new ArrayList<>();
                diagnostics.forEach(d -> {
                    found.add(d.path("code").asText() + "@" + span(d.path("range")));
                    texts.add(d.path("message").asText());
                });
                assertEquals(expected, found, language);
                assertEquals(messages.get(language), texts, language);

                String clean = client.open(root.resolve("clean/job.groovy"), CLEAN);
                // No notification seen up to the clean job's analysisReady at version 1 may carry
                // a diagnostic for it.
                assertEquals(List.of(), published(awaitReady(client, clean, 1), clean), language);
            }
        }
    }

    /**
     * A plan stays current until any text changes; re-planned on the new text, an added task and a
     * configured task apply as returned and leave the job without diagnostics.
     */
    @Test
    void plannedEditsApplyCleanlyAndGoStaleOnAnyChange() throws Exception {
        write("job.groovy", CLEAN);
        try (LspTestClient client = LspTestClient.started(root, Map.of("trusted", true), false)) {
            String uri = client.open(root.resolve("job.groovy"), CLEAN);
            List<JsonNode> seen = awaitReady(client, uri, 1);
            assertEquals(List.of(), published(seen, uri));
            // The last notification returned by awaitReady is the matching analysisReady, whose
            // context holds the snapshot id.
            String snapshot = snapshotId(seen);

            // The offset CLEAN.length() places the new task at the end of the text.
            JsonNode plan = planEdit(client, uri, snapshot, addReport(CLEAN.length()));
            assertTrue(validate(client, plan).path("current").asBoolean());
            String text = CLEAN + "// unrelated\n";
            // Version 2 only appends a comment and touches no task, yet the plan must go stale.
            client.change(uri, 2, text);
            snapshot = snapshotId(awaitReady(client, uri, 2));
            JsonNode stale = validate(client, plan);
            assertFalse(stale.path("current").asBoolean());
            // The reasons are a JSON array of codes, compared here in their serialized form.
            assertEquals("[\"EDIT_STALE_SNAPSHOT\"]", stale.path("reasons").toString());

            // Planned again against the version-2 snapshot; apply() requires the edit to target
            // version 2. The offset places the task after the appended comment.
            text = apply(text, planEdit(client, uri, snapshot, addReport(text.length())), uri, 2);
            assertTrue(text.endsWith("// unrelated\n" + """
                    task('report', WriteLog) {
                        message = 'done'
                    }
                    """), text);
            client.change(uri, 3, text);
            seen = awaitReady(client, uri, 3);
            assertEquals(List.of(), published(seen, uri));

            // Names the log task by namespace and name, sets copies to the integer 3, drops level
            // and adds a description option. Every value is given as a kind with a scalar string.
            Map<String, Object> configure = Map.of("kind", "ConfigureTask",
                    "target", Map.of("namespace", "TASK", "qualifiedName", "log"),
                    "fields", Map.of("copies", Map.of("kind", "Integer", "scalar", "3")),
                    "removedFields", List.of("level"),
                    "options", Map.of("description", Map.of("kind", "Text", "scalar", "Logs")));
            text = apply(text, planEdit(client, uri, snapshotId(seen), configure), uri, 3);
            // The description option is written into the task call after dependsOn.
            assertTrue(text.contains("task('log', WriteLog, dependsOn: copy, description: 'Logs') {"), text);
            // level occurs only in the log task of CLEAN, so its absence anywhere shows the field
            // was removed.
            assertTrue(text.contains("copies = 3") && !text.contains("level"), text);
            client.change(uri, 4, text);
            assertEquals(List.of(), published(awaitReady(client, uri, 4), uri));
        }
    }

    private static Map<String, Object> addReport(int offset) {
        // Each field value is given as a kind plus a scalar string, and the task is named by its
        // operationId, not by its symbol.
        return Map.of("kind", "AddTask", "name", "report", "operationId", "core.writeLog", "insertionOffset", offset,
                "fields", Map.of("message", Map.of("kind", "Text", "scalar", "done")));
    }

    private static JsonNode planEdit(LspTestClient client, String uri, String snapshot, Map<String, Object> intent) {
        return client.request("gretlRuntime/planEdit", Map.of("protocolVersion", 1, "documentId", uri,
                "expectedSnapshotId", snapshot, "intent", intent));
    }

    /** validateEdit of the plan against the snapshot it was made on. */
    private static JsonNode validate(LspTestClient client, JsonNode plan) {
        // The snapshot id sent is the plan's own, read from its context. A plan that has gone
        // stale is therefore still sent with the id it was made on, and the server itself reports
        // EDIT_STALE_SNAPSHOT.
        return client.request("gretlRuntime/validateEdit", Map.of("protocolVersion", 1,
                "planId", plan.path("planId").asText(), "expectedSnapshotId", plan.path("context").path("snapshotId").asText()));
    }

    /** Applies the plan's text edits (all for uri at version) to text, last first. */
    private static String apply(String text, JsonNode plan, String uri, int version) {
        JsonNode changes = plan.path("edit").path("documentChanges");
        // Exactly one versioned document change is expected, addressed to the edited URI at the
        // version the plan was made on.
        assertEquals(1, changes.size(), plan.toString());
        assertEquals(uri, changes.get(0).path("textDocument").path("uri").asText());
        assertEquals(version, changes.get(0).path("textDocument").path("version").asInt());
        return LspTestClient.applyEdits(text, changes.get(0).path("edits"));
    }

    /** The notifications up to the analysisReady whose context stamps uri at version. */
    private static List<JsonNode> awaitReady(LspTestClient client, String uri, int version) {
        // A notification's sourceStamps may list several documents; one stamp with the URI and
        // version is enough. The matching notification ends the returned list.
        return client.awaitNotificationsUntil("gretlRuntime/analysisReady", ready -> {
            for (JsonNode stamp : ready.path("context").path("sourceStamps")) {
                if (uri.equals(stamp.path("documentId").asText()) && stamp.path("version").asInt() == version) {
                    return true;
                }
            }
            return false;
        });
    }

    private static String snapshotId(List<JsonNode> seen) {
        // The entries are whole JSON-RPC messages, hence the step through params.
        return seen.getLast().path("params").path("context").path("snapshotId").asText();
    }

    /** Every diagnostic published for uri among the notifications. */
    private static List<JsonNode> published(List<JsonNode> seen, String uri) {
        List<JsonNode> diagnostics = new ArrayList<>();
        // Keeps only publishDiagnostics messages for the URI; empty lists add nothing.
        seen.stream().filter(message -> message.path("method").asText().equals("textDocument/publishDiagnostics")
                        && uri.equals(message.path("params").path("uri").asText()))
                .forEach(message -> message.path("params").path("diagnostics").forEach(diagnostics::add));
        return diagnostics;
    }

    /** "line:character-line:character" of length units starting shift units into the first occurrence of marker. */
    private static String at(String text, String marker, int shift, int length) {
        int start = text.indexOf(marker) + shift;
        int line = (int) text.substring(0, start).chars().filter(c -> c == '\n').count();
        int character = start - text.lastIndexOf('\n', start - 1) - 1;
        return line + ":" + character + "-" + line + ":" + (character + length);
    }

    private static String span(JsonNode range) {
        // Numeric JsonNodes print as plain digits, so the result has the same form as at() and the
        // two can be compared as strings.
        return range.path("start").path("line") + ":" + range.path("start").path("character") + "-"
                + range.path("end").path("line") + ":" + range.path("end").path("character");
    }

    private void write(String relative, String text) throws IOException {
        Path file = root.resolve(relative);
        Files.createDirectories(file.getParent());
        Files.writeString(file, text);
    }
}
