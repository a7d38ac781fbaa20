/*
 * Builds the transport's Gson through lsp4j's MessageJsonHandler, with the two tooling adapter
 * factories registered. It then checks the JSON forms that tooling values take on the wire.
 * Tooling enums are written by name while lsp4j enums stay numeric. Nested project ids and URIs
 * are written as strings and read back equal.
 */
package ch.so.agi.gretl.lsp;

import static org.junit.jupiter.api.Assertions.assertEquals;

import ch.so.agi.gretl.tooling.graph.JobGraph;
import ch.so.agi.gretl.tooling.semantic.SemanticModel;
import ch.so.agi.gretl.tooling.workspace.IncludeModel;
import ch.so.agi.gretl.tooling.workspace.ProjectResolver;

import com.google.gson.Gson;
import com.google.gson.JsonParser;

import java.net.URI;
import java.util.List;
import java.util.Map;

import org.eclipse.lsp4j.DiagnosticSeverity;
import org.eclipse.lsp4j.jsonrpc.json.MessageJsonHandler;
import org.junit.jupiter.api.Test;

/** The Gson of the transport, configured as GretlServerLauncher does. */
class ToolingWireTest {

    /**
     * The handler is built with no method map; only its configured Gson is used.
     */
    private final Gson gson = new MessageJsonHandler(Map.of(), builder -> builder
            .registerTypeAdapterFactory(new ToolingEnumAdapter())
            .registerTypeAdapterFactory(new ToolingWireAdapter())).getGson();

    /** Tooling enums travel by name and read back by valueOf; lsp4j's own enums stay numeric. */
    @Test
    void toolingEnumsTravelByName() {
        var symbol = new SemanticModel.SymbolId(SemanticModel.Namespace.PARAMETER, "p");
        String json = gson.toJson(symbol);

        // The record is written as an object keyed by its component names, with the enum as its
        // name.
        assertEquals("{\"namespace\":\"PARAMETER\",\"qualifiedName\":\"p\"}", json);
        assertEquals(symbol, gson.fromJson(json, SemanticModel.SymbolId.class));
        // The enum becomes a JSON string; the quotes are removed before comparing.
        assertEquals("PARTIAL", gson.toJson(JobGraph.Status.PARTIAL).replace("\"", ""));
        // DiagnosticSeverity.Error is still written as its number.
        assertEquals("1", gson.toJson(DiagnosticSeverity.Error));
    }

    /** Nested project ids and URIs use the protocol's string forms (ProjectId.toString, URI.toString). */
    @Test
    void nestedIdsUseProtocolStrings() {
        var project = new ProjectResolver.ProjectId(URI.create("file:///w/"), URI.create("file:///w/job.groovy"), false);
        // A percent-encoded URI must come back equal after a round trip through the Gson.
        URI fragment = URI.create("file:///w/gemeinsam/%C3%A4nderung.gretl");
        // Wrapping the ApplicationId in a list checks that the adapters also apply to elements
        // nested in collections.
        var json = JsonParser.parseString(gson.toJson(List.of(new IncludeModel.ApplicationId(
                project, URI.create("file:///w/job.groovy"), ":", URI.create("file:///w/gemeinsame/ä.gretl")))))
                .getAsJsonArray().get(0).getAsJsonObject();

        assertEquals(project.toString(), json.get("project").getAsString());
        // The non-ASCII path is written unescaped, as URI.toString gives it.
        assertEquals("file:///w/gemeinsame/ä.gretl", json.get("sourceDocument").getAsString());
        assertEquals(fragment, gson.fromJson(gson.toJson(fragment), URI.class));
    }
}
