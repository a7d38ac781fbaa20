/*
 * Starts the server through LspTestClient and checks the initialize result and the exit code: 0
 * after shutdown then exit, and 1 for exit without shutdown.
 */
package ch.so.agi.gretl.lsp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;

import java.nio.file.Path;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class GretlServerLauncherTest {
    @TempDir
    Path root;

    @Test
    void initializeAnswersCapabilitiesAndShutdownThenExitEndsWithZero() throws Exception {
        try (LspTestClient client = new LspTestClient()) {
            JsonNode result = client.initialize(root, Map.of("trusted", true), false);
            JsonNode capabilities = result.path("capabilities");
            assertEquals("utf-16", capabilities.path("positionEncoding").asText());
            assertTrue(capabilities.path("hoverProvider").asBoolean());
            // The experimental capabilities carry the gretlRuntime protocol version, 1, which is
            // the protocolVersion the graph requests send.
            assertEquals(1, capabilities.path("experimental").path("gretlRuntime").path("protocolVersion").asInt());
            assertEquals("6.0.0-SNAPSHOT", result.path("serverInfo").path("version").asText());
            client.notify("initialized", Map.of());
            // shutdownAndExit returns the exit code after the shutdown request and the exit
            // notification.
            assertEquals(0, client.shutdownAndExit());
        }
    }

    @Test
    void exitWithoutShutdownEndsWithOne() throws Exception {
        try (LspTestClient client = new LspTestClient()) {
            client.initialize(root, Map.of(), false);
            client.notify("exit", null);
            // exit is a future completed with the server's exit code; the wait is bounded by the
            // client's timeout.
            assertEquals(1, client.exit.get(LspTestClient.TIMEOUT_SECONDS, TimeUnit.SECONDS));
        }
    }
}
