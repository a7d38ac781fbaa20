/*
 * Starts a fresh language server for each test through LspTestClient, rooted at a temporary
 * directory and given its initialization options as a map. It then exchanges JSON-RPC messages
 * with it over stdio. The tests check the custom catalog request, the refusal of hover until the
 * workspace is trusted, the switching of diagnostic texts by language, and the transport's
 * message-size bound. The catalog test ends with an orderly shutdown that must exit with 0, and
 * the size test waits for the server to exit with 1.
 */
package ch.so.agi.gretl.lsp;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.fasterxml.jackson.databind.JsonNode;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.stream.StreamSupport;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The custom catalog request, client settings (trust, language) and the transport bound, over stdio. */
class ProtocolServerTest {
    private static final String JOB = "task('log', WriteLog, dependsOn: 'ghost') {\n    message = 'hi'\n}\n";

    /**
     * A new directory for each test; it is the workspace root of every server the test starts.
     */
    @TempDir
    Path root;

    @Test
    void catalogAnswersWithTheBundledOperations() throws Exception {
        // The trusted flag in the initialization options makes the workspace trusted from the
        // first message on.
        try (LspTestClient client = LspTestClient.started(root, Map.of("trusted", true), false)) {
            // Both protocolVersion and catalogSchemaVersion are sent as 1.
            JsonNode catalog = client.request("gretlRuntime/catalog",
                    Map.of("protocolVersion", 1, "catalogSchemaVersion", 1));

            assertEquals("AVAILABLE", catalog.path("state").asText());
            // The symbols are sorted before comparing, so the order in which the server lists the
            // operations does not matter.
            assertEquals(List.of("CopyFile", "ListFiles", "WriteLog"),
                    StreamSupport.stream(catalog.path("catalog").path("operations").spliterator(), false)
                            .map(operation -> operation.path("symbol").asText()).sorted().toList());
            assertEquals(0, client.shutdownAndExit());
        }
    }

    /** Nothing is analysed while untrusted; trusting through didChangeConfiguration starts the analysis. */
    @Test
    void untrustedWorkspaceIsRefusedUntilTrustedByConfiguration() throws Exception {
        Path job = write("job.groovy", JOB);
        // Empty initialization options leave the workspace untrusted.
        try (LspTestClient client = LspTestClient.started(root, Map.of(), false)) {
            String uri = client.open(job, JOB);

            // The hover is answered with an error whose text is the refusal code, not with a
            // result.
            assertEquals("WORKSPACE_UNTRUSTED", client.requestError("textDocument/hover", at(uri, 0, 6)));

            client.notify("workspace/didChangeConfiguration", Map.of("settings", Map.of("trusted", true)));
            // Waiting for the analysisReady whose projectId contains the document URI keeps the
            // hover from being sent before the analysis has run.
            client.awaitNotification("gretlRuntime/analysisReady",
                    params -> params.path("context").path("projectId").asText().contains(uri));
            JsonNode hover = client.request("textDocument/hover", at(uri, 0, 6));
            assertEquals("markdown", hover.path("contents").path("kind").asText());
        }
    }

    /** The language of initializationOptions applies at once; a later configuration change republishes. */
    @Test
    void languageFromInitializationOptionsThenChangedByConfiguration() throws Exception {
        Path job = write("job.groovy", JOB);
        try (LspTestClient client = LspTestClient.started(root, Map.of("trusted", true, "language", "de"), false)) {
            String uri = client.open(job, JOB);
            // message() yields "" for an empty or multi-element list, so this keeps waiting until
            // exactly one diagnostic with the German text arrives.
            client.awaitDiagnostics(uri, diagnostics -> message(diagnostics).equals("Unbekannter Task oder Action."));

            // Only the language is sent; trust stays as it was, since absent members keep their
            // previous values.
            client.notify("workspace/didChangeConfiguration", Map.of("settings", Map.of("language", "en")));
            client.awaitDiagnostics(uri, diagnostics -> message(diagnostics).equals("Unknown task or action."));
        }
    }

    /** A header announcing a body over BoundedRpcInput's bound ends the transport with exit code 1. */
    @Test
    void oversizedMessageEndsTheServerWithOne() throws Exception {
        try (LspTestClient client = LspTestClient.started(root, Map.of("trusted", true), false)) {
            // Only the header is written, with no body, announcing one byte more than the bound,
            // so the server has to decide from the header alone.
            client.writeRaw(("Content-Length: " + (BoundedRpcInput.MESSAGE_LIMIT + 1) + "\r\n\r\n")
                    .getBytes(StandardCharsets.US_ASCII));

            // The exit future completes with the server's exit code.
            assertEquals(1, client.exit.get(LspTestClient.TIMEOUT_SECONDS, TimeUnit.SECONDS));
        }
    }

    private static String message(JsonNode diagnostics) {
        return diagnostics.size() == 1 ? diagnostics.get(0).path("message").asText() : "";
    }

    /**
     * Builds the params of a position request; line and character are zero-based.
     */
    private static Map<String, Object> at(String uri, int line, int character) {
        return Map.of("textDocument", Map.of("uri", uri), "position", Map.of("line", line, "character", character));
    }

    /**
     * Creates missing parent directories first and returns the path so the caller can open it as a
     * document.
     */
    private Path write(String relative, String text) throws Exception {
        Path file = root.resolve(relative);
        Files.createDirectories(file.getParent());
        Files.writeString(file, text);
        return file;
    }
}
