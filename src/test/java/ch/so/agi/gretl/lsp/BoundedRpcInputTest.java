/*
 * Checks the input stream that lsp4j's StreamMessageProducer reads JSON-RPC frames through. The
 * stream passes frame bytes unchanged and limits bulk reads to the current body. When a header
 * section or a declared body length is too large, it fails with an IOException whose message names
 * the bound that was exceeded. The helpers build Content-Length frames the way an LSP client sends
 * them.
 */
package ch.so.agi.gretl.lsp;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.eclipse.lsp4j.jsonrpc.JsonRpcException;
import org.eclipse.lsp4j.jsonrpc.json.MessageJsonHandler;
import org.eclipse.lsp4j.jsonrpc.json.StreamMessageProducer;
import org.eclipse.lsp4j.jsonrpc.messages.Message;
import org.eclipse.lsp4j.jsonrpc.messages.NotificationMessage;
import org.junit.jupiter.api.Test;

class BoundedRpcInputTest {

    /**
     * Prefixes the UTF-8 body with a Content-Length header that counts bytes, not characters,
     * followed by the blank line that ends the header section.
     */
    private static byte[] framed(String body) {
        byte[] content = body.getBytes(StandardCharsets.UTF_8);
        return concat(("Content-Length: " + content.length + "\r\n\r\n").getBytes(StandardCharsets.US_ASCII), content);
    }

    private static byte[] concat(byte[]... parts) {
        var out = new java.io.ByteArrayOutputStream();
        for (byte[] part : parts) {
            out.writeBytes(part);
        }
        return out.toByteArray();
    }

    /** lsp4j reads the messages before an oversized one, then the transport ends with the bound's error. */
    @Test
    void oversizedMessageEndsTheTransport() {
        // The second frame declares one byte beyond MESSAGE_LIMIT but carries only one body byte,
        // so the expected error can only come from the declared length.
        byte[] stream = concat(framed("{\"jsonrpc\":\"2.0\",\"method\":\"exit\"}"),
                ("Content-Length: " + (BoundedRpcInput.MESSAGE_LIMIT + 1) + "\r\n\r\n{").getBytes(StandardCharsets.US_ASCII));
        List<Message> received = new ArrayList<>();
        var producer = new StreamMessageProducer(new BoundedRpcInput(new ByteArrayInputStream(stream)),
                new MessageJsonHandler(Map.of()));

        var failure = assertThrows(JsonRpcException.class, () -> producer.listen(received::add));

        // lsp4j wraps the stream's IOException in a JsonRpcException, so the bound's message is
        // checked on the cause.
        assertEquals("RPC_MESSAGE_LIMIT", assertInstanceOf(IOException.class, failure.getCause()).getMessage());
        assertEquals("exit", ((NotificationMessage) received.getFirst()).getMethod());
    }

    @Test
    void headerSectionIsBounded() {
        // One header line longer than HEADER_LIMIT with no blank line after it, so the header
        // section never ends and the bound must trip during byte-by-byte reads.
        byte[] header = ("X-Padding: " + "a".repeat(BoundedRpcInput.HEADER_LIMIT) + "\r\n").getBytes(StandardCharsets.US_ASCII);
        var input = new BoundedRpcInput(new ByteArrayInputStream(header));

        var failure = assertThrows(IOException.class, () -> {
            while (input.read() >= 0) {
                // consume
            }
        });
        assertEquals("RPC_HEADER_LIMIT", failure.getMessage());
    }

    /** Bytes pass unchanged; a bulk read never runs past the current body into the next header. */
    @Test
    void bulkReadsStopAtTheBodyEnd() throws IOException {
        byte[] first = framed("{\"a\":1}");
        byte[] stream = concat(first, framed("{}"));
        var input = new BoundedRpcInput(new ByteArrayInputStream(stream));
        // The body {"a":1} is 7 bytes, so everything before it is the header "Content-Length: 7"
        // with its two line ends.
        int headerLength = first.length - 7;
        for (int i = 0; i < headerLength; i++) {
            assertEquals(stream[i], (byte) input.read());
        }

        byte[] body = new byte[64];
        assertEquals(7, input.read(body, 0, body.length));
        assertArrayEquals("{\"a\":1}".getBytes(StandardCharsets.UTF_8), java.util.Arrays.copyOf(body, 7));
        // A 64-byte request got only the 7 body bytes; 'C' starts the next frame's Content-Length
        // header, still unread.
        assertEquals('C', input.read());
    }
}
