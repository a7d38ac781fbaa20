/*
 * Writes a settings file, a shared fragment and a job into a temporary directory, starts one
 * server through LspTestClient with the trusted option, opens the job and waits for its single
 * diagnostic before any test runs. Each test sends editor requests at positions found by searching
 * JOB for a marker string, and compares the JSON answers with ranges built from the same text. The
 * helpers at, offset, position and range turn a marker plus a shift into LSP line and character
 * values by counting newlines in JOB, so expected values follow the buffer exactly as opened. All
 * tests share the one server, the open document and the stored diagnostic, and stop sends exit
 * after the last test.
 */
package ch.so.agi.gretl.lsp;

import static ch.so.agi.gretl.lsp.LspTestClient.JSON;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Each editor request once, over JSON-RPC, against a small project with settings and a fragment. */
class LanguageFeaturesServerTest {
    private static final String JOB = """
            apply(from: '../lib/common.groovy')

            def copy = task('copy', CopyFile) {
                source = file('data/in.csv')
                target = workPath('out.csv')
            }

            /* logs
               the copy */
            task('log', WriteLog) {
                message = result('copy').copied
                level = 'INFO'
            }

            task('report', WriteLog, dependsOn: 'copy') {
                message = 'done'
            }
            """;
    /** The 'copy' reference in report's dependsOn. */
    private static final String LINK = "copy') {\n    message = 'done'";

    /**
     * Static, so the directory is created once and shared by the BeforeAll setup and every test in
     * the class.
     */
    @TempDir
    static Path dir;
    static LspTestClient client;
    static String uri;
    /**
     * Kept from setup for the code action test, which sends it back as the request context.
     */
    static JsonNode diagnostic;

    @BeforeAll
    static void openJob() throws IOException {
        // The ':app:copy' reference in this file is what references and rename are expected to
        // find outside the job.
        Files.writeString(dir.resolve("settings.gretl"), "include 'app'\ndefaults ':app:copy'\n");
        Files.createDirectories(dir.resolve("lib"));
        Files.writeString(dir.resolve("lib/common.groovy"), "task('shared', WriteLog) {\n    message = 'x'\n}\n");
        Files.createDirectories(dir.resolve("app"));
        Files.writeString(dir.resolve("app/job.groovy"), JOB);
        client = LspTestClient.started(dir, Map.of("trusted", true), false);
        uri = client.open(dir.resolve("app/job.groovy"), JOB);
        // Blocks until the server publishes diagnostics for the job containing exactly one entry,
        // up to the client's timeout.
        diagnostic = client.awaitDiagnostics(uri, list -> list.size() == 1).path("diagnostics").get(0);
    }

    @AfterAll
    static void stop() {
        client.close();
    }

    @Test
    void completionOffersKeywordsOperationsFieldsLinkedTasksAndIncludePaths() {
        assertEquals(List.of("action", "cleanup", "defaults", "parameter", "task"), labels(at("\n\ndef", 1)));
        // Shift 2 falls inside the operation name of the log task, where operation names are
        // expected.
        assertEquals(List.of("CopyFile", "ListFiles", "WriteLog"), labels(at("WriteLog)", 2)));
        assertEquals(List.of("copies", "labels", "level", "message"), labels(at("level", 0)));
        assertEquals(List.of("common.groovy"), labels(at("common.groovy", 2)));

        // Task names reach into the applied fragment and replace the whole quoted literal.
        JsonNode tasks = client.request("textDocument/completion", at(LINK, 1));
        // The fragment's 'shared' task is offered too, so the task list reaches into files pulled
        // in by apply.
        assertEquals(List.of("copy", "log", "report", "shared"), labels(tasks));
        assertEquals("'shared'", tasks.get(3).path("textEdit").path("newText").asText());
        // A shift of -1 starts at the opening quote and length 6 covers "'copy'" with both quotes,
        // the span the completion replaces.
        assertEquals(range(LINK, -1, 6), tasks.get(3).path("textEdit").path("range"));
    }

    @Test
    void hoverAndSignatureHelpDescribeOperationAndHelper() {
        JsonNode hover = client.request("textDocument/hover", at("CopyFile", 3));
        assertEquals("markdown", hover.path("contents").path("kind").asText());
        assertTrue(hover.path("contents").path("value").asText()
                .startsWith("**CopyFile (core.copyFile)**\n\nCopies one job resource"), hover.toString());
        assertEquals(range("CopyFile", 0, 8), hover.path("range"));

        // Shift 1 inside the string argument of file(...), so the first and only parameter is
        // active.
        JsonNode help = client.request("textDocument/signatureHelp", at("data/in", 1));
        assertEquals("file(jobRelativePath: String)", help.path("signatures").get(0).path("label").asText());
        assertEquals(0, help.path("activeSignature").asInt());
        assertEquals(0, help.path("activeParameter").asInt());
    }

    @Test
    void definitionAndReferencesMeetAtTheDeclaration() {
        // The definition range covers the four letters of copy inside the declaration literal,
        // without the quotes.
        assertEquals(JSON.valueToTree(List.of(Map.of("uri", uri, "range", range("copy', CopyFile", 0, 4)))),
                client.request("textDocument/definition", at(LINK, 1)));

        var params = at("copy', CopyFile", 1);
        params.put("context", Map.of("includeDeclaration", true));
        JsonNode all = client.request("textDocument/references", params);
        // Order is the declaration, result('copy'), the dependsOn reference, then the settings
        // file.
        assertEquals(List.of(uri, uri, uri, settings()), all.findValuesAsText("uri"));
        assertEquals(List.of(range("copy', CopyFile", 0, 4), range("copy').copied", 0, 4), range(LINK, 0, 4),
                JSON.valueToTree(Map.of("start", Map.of("line", 1, "character", 10),
                        "end", Map.of("line", 1, "character", 19)))), all.findValues("range"));
        params.put("context", Map.of("includeDeclaration", false));
        // The same four references minus the declaration.
        assertEquals(3, client.request("textDocument/references", params).size());
    }

    @Test
    void outlineLinksAndFoldingFollowTheDeclarations() {
        var document = Map.of("textDocument", Map.of("uri", uri));
        JsonNode symbols = client.request("textDocument/documentSymbol", document);
        // Only this document's tasks appear; the fragment's 'shared' task does not.
        assertEquals(List.of("copy", "log", "report"), names(symbols));
        assertEquals(List.of("source", "target"), names(symbols.get(0).path("children")));
        // Six characters from the opening quote, so the selection range includes both quotes of
        // 'copy'.
        assertEquals(range("'copy', CopyFile", 0, 6), symbols.get(0).path("selectionRange"));

        JsonNode links = client.request("textDocument/documentLink", document);
        // The apply path and file('data/in.csv') both resolve against the job's directory app, so
        // the second target is app/data/in.csv.
        assertEquals(List.of(LspTestClient.uri(dir.resolve("lib/common.groovy")),
                LspTestClient.uri(dir.resolve("app/data/in.csv"))), links.findValuesAsText("target"));
        // The quoted path '../lib/common.groovy' is 20 characters plus two quotes, giving 22.
        assertEquals(range("'../lib", 0, 22), links.get(0).path("range"));

        var settings = Map.of("textDocument", Map.of("uri", settings()));
        assertEquals(List.of("include", "defaults"), names(client.request("textDocument/documentSymbol", settings)));
        assertEquals(List.of(uri), client.request("textDocument/documentLink", settings).findValuesAsText("target"));

        JsonNode folds = client.request("textDocument/foldingRange", document);
        // Three regions for the three task blocks, then the comment block last.
        assertEquals(List.of("region", "region", "region", "comment"), folds.findValuesAsText("kind"));
        assertEquals(List.of(7, 8), List.of(folds.get(3).path("startLine").asInt(), folds.get(3).path("endLine").asInt()));
    }

    @Test
    void renameIsPreparedOnAReferenceAndEditsEveryFile() {
        JsonNode preparation = client.request("textDocument/prepareRename", at(LINK, 1));
        assertEquals("copy", preparation.path("placeholder").asText());
        assertEquals(range(LINK, 0, 4), preparation.path("range"));
        // An operation name cannot be renamed, and the failure arrives as a JSON-RPC error with
        // this message.
        assertEquals("EDIT_RENAME_POSITION", client.requestError("textDocument/prepareRename", at("WriteLog)", 2)));

        var params = at(LINK, 1);
        params.put("newName", "load");
        var changes = new HashMap<String, JsonNode>();
        client.request("textDocument/rename", params).path("documentChanges")
                .forEach(change -> changes.put(change.path("textDocument").path("uri").asText(), change));
        assertEquals(Set.of(uri, settings()), changes.keySet());
        // Version 1 is the version the client's open sent, so the edit is tied to the buffer as
        // opened.
        assertEquals(1, changes.get(uri).path("textDocument").path("version").asInt());
        // JOB holds three "'copy'" literals, the declaration, result('copy') and the dependsOn,
        // and all three must change.
        assertEquals(JOB.replace("'copy'", "'load'"), LspTestClient.applyEdits(JOB, changes.get(uri).path("edits")));
        assertEquals("include 'app'\ndefaults ':app:load'\n",
                LspTestClient.applyEdits("include 'app'\ndefaults ':app:copy'\n", changes.get(settings()).path("edits")));
    }

    @Test
    void missingResultDependencyIsFixedWithDependsOn() {
        // The log task reads result('copy') without a dependsOn on copy.
        assertEquals("RESULT_DEPENDENCY_REQUIRED", diagnostic.path("code").asText());
        var params = new HashMap<String, Object>();
        params.put("textDocument", Map.of("uri", uri));
        params.put("range", diagnostic.path("range"));
        params.put("context", Map.of("diagnostics", List.of(diagnostic)));
        JsonNode actions = client.request("textDocument/codeAction", params);
        assertEquals(1, actions.size(), actions.toString());
        assertEquals("Add dependsOn 'copy'", actions.get(0).path("title").asText());
        assertEquals("quickfix", actions.get(0).path("kind").asText());
        JsonNode edit = actions.get(0).path("edit").path("documentChanges").get(0);
        assertEquals(uri, edit.path("textDocument").path("uri").asText());
        // The fix extends the log task's header rather than adding a separate statement.
        assertTrue(LspTestClient.applyEdits(JOB, edit.path("edits")).contains("task('log', WriteLog, dependsOn: 'copy') {"));

        // Only diagnostics touching the requested range are fixed.
        params.put("range", range("apply", 0, 5));
        assertEquals(0, client.request("textDocument/codeAction", params).size());
    }

    @Test
    void whitespaceAndCommentsAnswerEmpty() {
        for (var position : List.of(at("\n\ndef", 1), at("the copy", 2), at("    source", 2))) {
            assertTrue(client.request("textDocument/hover", position).isNull());
            assertTrue(client.request("textDocument/signatureHelp", position).isNull());
            assertEquals(0, client.request("textDocument/definition", position).size());
            // This puts context into the shared params map, so the following prepareRename request
            // also carries it.
            position.put("context", Map.of("includeDeclaration", true));
            assertEquals(0, client.request("textDocument/references", position).size());
            assertEquals("EDIT_RENAME_POSITION", client.requestError("textDocument/prepareRename", position));
        }
        // A comment gets no completion, and the empty answer is complete (a plain list).
        assertEquals(List.of(), labels(at("the copy", 2)));
    }

    private static String settings() {
        return LspTestClient.uri(dir.resolve("settings.gretl"));
    }

    /** Request params at the first occurrence of marker in the job, moved by shift. */
    private static HashMap<String, Object> at(String marker, int shift) {
        var params = new HashMap<String, Object>();
        params.put("textDocument", Map.of("uri", uri));
        params.put("position", position(offset(marker, shift)));
        return params;
    }

    /**
     * Fails the test when the marker is absent; shift may be negative to step back onto a quote.
     */
    private static int offset(String marker, int shift) {
        int index = JOB.indexOf(marker);
        assertTrue(index >= 0, marker);
        return index + shift;
    }

    private static Map<String, Integer> position(int offset) {
        int line = (int) JOB.substring(0, offset).chars().filter(c -> c == '\n').count();
        return Map.of("line", line, "character", offset - JOB.lastIndexOf('\n', offset - 1) - 1);
    }

    private static JsonNode range(String marker, int shift, int length) {
        int start = offset(marker, shift);
        // The end is computed independently of the start, so a length crossing a newline yields an
        // end on a later line.
        return JSON.valueToTree(Map.of("start", position(start), "end", position(start + length)));
    }

    private static List<String> labels(HashMap<String, Object> params) {
        return labels(client.request("textDocument/completion", params));
    }

    private static List<String> labels(JsonNode items) {
        // Rejects a null result, which plain Jackson path lookups would otherwise turn into an
        // empty list.
        assertTrue(items.isArray(), items.toString());
        return items.findValuesAsText("label");
    }

    /** Names of the top-level symbols only. */
    private static List<String> names(JsonNode symbols) {
        var names = new ArrayList<String>();
        // Reads only the array's own elements; nested symbols are reached by passing their
        // children node.
        symbols.forEach(symbol -> names.add(symbol.path("name").asText()));
        return names;
    }
}
