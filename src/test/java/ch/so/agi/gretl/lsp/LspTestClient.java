/*
 * Connects to a server started by GretlServerLauncher.launchStdio through two in-memory pipes and
 * exchanges Content-Length framed JSON-RPC messages. send gives each request a new id and parks a
 * future in pending; a daemon reader thread parses each incoming message, and dispatch completes
 * the matching future, stores a notification, or answers a server request with a null result.
 * Notifications collect in a list guarded by its own monitor, which the await methods scan and
 * consume. All outgoing bytes pass through writeRaw, serialized on toServer. Callers use started
 * (initialize, then initialized), open and requests, and finish with shutdownAndExit or close.
 */
package ch.so.agi.gretl.lsp;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.channels.Channels;
import java.nio.channels.Pipe;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Predicate;

/**
 * Drives the server the way an editor does: GretlServerLauncher.launchStdio over in-memory pipes,
 * with Content-Length framed JSON-RPC messages.
 */
final class LspTestClient implements AutoCloseable {
    /**
     * Shared with the tests for building expected JSON trees.
     */
    static final ObjectMapper JSON = new ObjectMapper();
    /**
     * Bounds every wait for a response, a failure or a notification.
     */
    static final long TIMEOUT_SECONDS = 20;

    /**
     * Completes with the server's exit code once launchStdio's server stops.
     */
    final CompletableFuture<Integer> exit;
    private final OutputStream toServer;
    private final InputStream fromServer;
    /**
     * incrementAndGet makes the first id 1, so the 0 that asInt gives for a missing id never
     * matches a pending request.
     */
    private final AtomicInteger ids = new AtomicInteger();
    /**
     * Entries are removed when their response arrives; any left are failed together when the
     * reader stops.
     */
    private final Map<Integer, CompletableFuture<JsonNode>> pending = new ConcurrentHashMap<>();
    /**
     * Appended by the reader thread and consumed by the await methods, both only while holding
     * this list's monitor.
     */
    private final List<JsonNode> notifications = new ArrayList<>();

    LspTestClient() throws IOException {
        Pipe input = Pipe.open();
        Pipe output = Pipe.open();
        // Bytes written here come out of the input pipe's source, which the server reads as its
        // stdin.
        toServer = Channels.newOutputStream(input.sink());
        // The server writes its stdout into the output pipe's sink, and the reader thread reads
        // them here.
        fromServer = Channels.newInputStream(output.source());
        exit = GretlServerLauncher.launchStdio(Channels.newInputStream(input.source()),
                Channels.newOutputStream(output.sink()));
        Thread reader = new Thread(this::readLoop, "lsp-test-reader");
        // Daemon, since the thread blocks on reads and must not keep the JVM alive after the
        // tests.
        reader.setDaemon(true);
        reader.start();
    }

    /** Starts a server, initializes it on the folder with the given options and sends initialized. */
    static LspTestClient started(Path root, Map<String, Object> options, boolean includeTooling) throws IOException {
        LspTestClient client = new LspTestClient();
        client.initialize(root, options, includeTooling);
        // The initialized notification has to follow the initialize response, which request has
        // already awaited.
        client.notify("initialized", Map.of());
        return client;
    }

    JsonNode initialize(Path root, Map<String, Object> options, boolean includeTooling) {
        ObjectNode params = JSON.createObjectNode();
        // The cast selects the Integer overload so processId is written as an explicit JSON null.
        params.put("processId", (Integer) null);
        params.putArray("workspaceFolders").addObject().put("uri", uri(root)).put("name", "root");
        params.set("initializationOptions", JSON.valueToTree(options));
        ObjectNode capabilities = params.putObject("capabilities");
        // Declares a small client capability set: versioned document changes, markdown hover,
        // hierarchical symbols and quickfix code action literals.
        capabilities.putObject("workspace").putObject("workspaceEdit").put("documentChanges", true);
        ObjectNode text = capabilities.putObject("textDocument");
        text.putObject("hover").putArray("contentFormat").add("markdown");
        text.putObject("documentSymbol").put("hierarchicalDocumentSymbolSupport", true);
        text.putObject("codeAction").putObject("codeActionLiteralSupport").putObject("codeActionKind")
                .putArray("valueSet").add("quickfix");
        if (includeTooling) {
            // The experimental gretlRuntime capability is sent only when a caller asks for it.
            capabilities.putObject("experimental").putObject("gretlRuntime").put("includeToolingVersion", 1);
        }
        return request("initialize", params);
    }

    static String uri(Path path) {
        String uri = path.toUri().toString();
        // Strips the trailing slash of a directory URI, so file:/tmp/x/ becomes file:/tmp/x; files
        // and paths that do not exist yet keep their form.
        return Files.isDirectory(path) && uri.endsWith("/") ? uri.substring(0, uri.length() - 1) : uri;
    }

    /** Opens the file with the given text (version 1) and returns its URI. */
    String open(Path file, String text) {
        String uri = uri(file);
        notify("textDocument/didOpen", Map.of("textDocument",
                Map.of("uri", uri, "languageId", "groovy", "version", 1, "text", text)));
        return uri;
    }

    void change(String uri, int version, String text) {
        // One content change without a range replaces the whole document text.
        notify("textDocument/didChange", Map.of("textDocument", Map.of("uri", uri, "version", version),
                "contentChanges", List.of(Map.of("text", text))));
    }

    JsonNode request(String method, Object params) {
        try {
            return send(method, params).get(TIMEOUT_SECONDS, TimeUnit.SECONDS);
        } catch (Exception failed) {
            // Timeouts, server errors and a stopped reader all surface as an AssertionError that
            // names the method.
            throw new AssertionError(method + " failed: " + failed.getMessage(), failed);
        }
    }

    /** Sends a request that must fail and returns its error message. */
    String requestError(String method, Object params) {
        try {
            send(method, params).get(TIMEOUT_SECONDS, TimeUnit.SECONDS);
        } catch (java.util.concurrent.ExecutionException failed) {
            // The cause is the IllegalStateException that dispatch built from the error's message
            // field.
            return failed.getCause().getMessage();
        } catch (Exception failed) {
            throw new AssertionError(failed);
        }
        // Reached only when the request returned a result.
        throw new AssertionError(method + " did not fail");
    }

    CompletableFuture<JsonNode> send(String method, Object params) {
        int id = ids.incrementAndGet();
        CompletableFuture<JsonNode> result = new CompletableFuture<>();
        // Registered before writing, so a response arriving at once still finds its future.
        pending.put(id, result);
        ObjectNode message = JSON.createObjectNode().put("jsonrpc", "2.0").put("id", id).put("method", method);
        message.set("params", JSON.valueToTree(params));
        write(message);
        return result;
    }

    void notify(String method, Object params) {
        // No id, so the server sends no reply and nothing is parked in pending.
        ObjectNode message = JSON.createObjectNode().put("jsonrpc", "2.0").put("method", method);
        message.set("params", JSON.valueToTree(params));
        write(message);
    }

    /** Writes raw bytes to the server's input, as a misbehaving client would. */
    void writeRaw(byte[] bytes) throws IOException {
        // The reader thread's replies and test threads' messages write here, so locking keeps each
        // frame's bytes together.
        synchronized (toServer) {
            toServer.write(bytes);
            toServer.flush();
        }
    }

    /** Waits for the first notification of the method whose params match, consuming it and all before it. */
    JsonNode awaitNotification(String method, Predicate<JsonNode> params) {
        long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(TIMEOUT_SECONDS);
        synchronized (notifications) {
            while (true) {
                for (int i = 0; i < notifications.size(); i++) {
                    JsonNode message = notifications.get(i);
                    if (method.equals(message.path("method").asText()) && params.test(message.path("params"))) {
                        // Drops the match and every earlier notification, so a later wait only
                        // sees what arrived after it.
                        notifications.subList(0, i + 1).clear();
                        return message.path("params");
                    }
                }
                long left = deadline - System.nanoTime();
                if (left <= 0) {
                    throw new AssertionError("no " + method + " notification; received " + notifications);
                }
                try {
                    // Adding 1 ms keeps the timeout above zero, because wait(0) would wait with no
                    // limit; wait releases the monitor so the reader can add messages.
                    notifications.wait(TimeUnit.NANOSECONDS.toMillis(left) + 1);
                } catch (InterruptedException interrupted) {
                    throw new AssertionError(interrupted);
                }
            }
        }
    }

    /** Waits for diagnostics of the document whose list matches. */
    JsonNode awaitDiagnostics(String uri, Predicate<JsonNode> diagnostics) {
        return awaitNotification("textDocument/publishDiagnostics",
                params -> uri.equals(params.path("uri").asText()) && diagnostics.test(params.path("diagnostics")));
    }

    /** Waits like awaitNotification, but returns every notification it consumed (whole messages, the match last). */
    List<JsonNode> awaitNotificationsUntil(String method, Predicate<JsonNode> params) {
        List<JsonNode> consumed = new ArrayList<>();
        // The predicate runs while awaitNotification holds the notifications monitor, so the
        // reader cannot add messages during this scan.
        awaitNotification(method, candidate -> {
            if (!params.test(candidate)) {
                return false;
            }
            for (JsonNode message : notifications) {
                consumed.add(message);
                // Identity comparison, because candidate is the params node taken from the very
                // message being scanned.
                if (message.path("params") == candidate) {
                    break;
                }
            }
            return true;
        });
        return consumed;
    }

    /** Applies LSP text edits to text, last edit first. */
    static String applyEdits(String text, JsonNode edits) {
        List<JsonNode> list = new ArrayList<>();
        edits.forEach(list::add);
        // Sorted by start offset, highest first, so replacing text later in the string leaves
        // earlier offsets, measured on the original text, still valid; with edits at 5 and 20, the
        // one at 20 is applied first.
        list.sort(Comparator.comparingInt((JsonNode edit) -> offset(text, edit.path("range").path("start"))).reversed());
        StringBuilder result = new StringBuilder(text);
        for (JsonNode edit : list) {
            result.replace(offset(text, edit.path("range").path("start")), offset(text, edit.path("range").path("end")),
                    edit.path("newText").asText());
        }
        return result.toString();
    }

    /** The offset of an LSP position in text with "\n" line breaks. */
    static int offset(String text, JsonNode position) {
        // Skips one newline per line; Java strings are UTF-16, so the character is added directly
        // as a char index.
        int start = 0;
        for (int line = 0; line < position.path("line").asInt(); line++) {
            start = text.indexOf('\n', start) + 1;
        }
        return start + position.path("character").asInt();
    }

    private void write(JsonNode message) {
        try {
            byte[] body = JSON.writeValueAsBytes(message);
            ByteArrayOutputStream framed = new ByteArrayOutputStream();
            // The header counts the body's bytes, not its chars, as Content-Length framing
            // requires.
            framed.write(("Content-Length: " + body.length + "\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
            framed.write(body);
            writeRaw(framed.toByteArray());
        } catch (IOException failed) {
            throw new AssertionError(failed);
        }
    }

    private void readLoop() {
        try {
            while (true) {
                // Header lines are read up to the empty line that separates them from the body.
                int length = -1;
                String line;
                while (!(line = readLine()).isEmpty()) {
                    if (line.toLowerCase().startsWith("content-length:")) {
                        // 15 is the length of "content-length:", matched here in any letter case.
                        length = Integer.parseInt(line.substring(15).trim());
                    }
                }
                JsonNode message = JSON.readTree(fromServer.readNBytes(length));
                dispatch(message);
            }
        } catch (IOException | RuntimeException ended) {
            // When the stream ends or a message fails to parse, the loop stops and waiting
            // requests fail at once instead of timing out.
            pending.values().forEach(future -> future.completeExceptionally(ended));
        }
    }

    private void dispatch(JsonNode message) {
        // A message with both method and id is a server request, one with only a method a
        // notification, anything else a response.
        if (message.has("method") && message.has("id")) {
            // A request from the server: answer with a null result.
            ObjectNode reply = JSON.createObjectNode().put("jsonrpc", "2.0");
            reply.set("id", message.get("id"));
            reply.putNull("result");
            write(reply);
        } else if (message.has("method")) {
            synchronized (notifications) {
                notifications.add(message);
                notifications.notifyAll();
            }
        } else {
            // A response with no pending id is ignored.
            CompletableFuture<JsonNode> future = pending.remove(message.path("id").asInt());
            if (future == null) {
                return;
            }
            if (message.has("error")) {
                future.completeExceptionally(new IllegalStateException(message.path("error").path("message").asText()));
            } else {
                future.complete(message.path("result"));
            }
        }
    }

    private String readLine() throws IOException {
        StringBuilder line = new StringBuilder();
        int c;
        // Reads single bytes as chars, which fits the ASCII headers; dropping \r makes CRLF lines
        // end cleanly at \n.
        while ((c = fromServer.read()) != '\n') {
            if (c < 0) {
                throw new IOException("end of server output");
            }
            if (c != '\r') {
                line.append((char) c);
            }
        }
        return line.toString();
    }

    /** Completes the lifecycle with shutdown and exit and returns the exit code. */
    int shutdownAndExit() throws Exception {
        // shutdown is awaited first, so exit follows only after the server has answered it.
        request("shutdown", null);
        notify("exit", null);
        return exit.get(TIMEOUT_SECONDS, TimeUnit.SECONDS);
    }

    @Override
    public void close() {
        // Sends exit only while the server is still running, and does not wait for it to stop.
        if (!exit.isDone()) {
            notify("exit", null);
        }
    }
}
