/*
 * Checks ServerConfiguration.decode, which merges a JSON settings tree onto a previous
 * configuration of language and trust. It keeps previous values for absent or null members and
 * returns the previous instance for JSON null. Malformed input is refused with an
 * IllegalArgumentException whose message is CONFIGURATION_INVALID.
 */
package ch.so.agi.gretl.lsp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.google.gson.Gson;
import com.google.gson.JsonNull;
import com.google.gson.JsonParser;

import java.util.Map;

import org.junit.jupiter.api.Test;

class ServerConfigurationTest {

    private static ServerConfiguration decode(String json, ServerConfiguration previous) {
        // Turns JSON text into the Gson tree that decode takes.
        return ServerConfiguration.decode(JsonParser.parseString(json), previous);
    }

    @Test
    void presentMembersOverrideAbsentOnesKeepPreviousValues() {
        // The constructor takes the language, then the trusted flag.
        var german = new ServerConfiguration("de", false);

        assertEquals(new ServerConfiguration("de", true), decode("{\"trusted\":true}", german));
        // The unknown member "other" is ignored, not refused.
        assertEquals(new ServerConfiguration("en", false), decode("{\"language\":\"en\",\"other\":1}", german));
        // A null member counts as absent, so the language stays "de".
        assertEquals(new ServerConfiguration("de", false), decode("{\"language\":null}", german));
        assertSame(german, ServerConfiguration.decode(JsonNull.INSTANCE, german));
        // The callers pass lsp4j's Object through Gson.toJsonTree; an absent value becomes JsonNull.
        assertSame(german, ServerConfiguration.decode(new Gson().toJsonTree(null), german));
        // Only trusted is set, so the language "en" in the result comes from defaults().
        assertEquals(new ServerConfiguration("en", true), ServerConfiguration.decode(
                new Gson().toJsonTree(Map.of("trusted", true)), ServerConfiguration.defaults()));
    }

    @Test
    void badValuesAreRefused() {
        // Refused are non-object roots, an unsupported language, and members of the wrong JSON
        // type.
        for (String json : new String[] {"[]", "\"trusted\"", "{\"language\":\"fr\"}", "{\"language\":1}",
                "{\"trusted\":\"true\"}", "{\"trusted\":{}}"}) {
            var failure = assertThrows(IllegalArgumentException.class,
                    () -> decode(json, ServerConfiguration.defaults()), json);
            assertEquals("CONFIGURATION_INVALID", failure.getMessage());
        }
    }
}
