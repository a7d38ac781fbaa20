/*
 * Runs the server's gretlRuntime/graph and gretlRuntime/navigate requests against one job that is
 * written to a temporary directory and opened in the editor. graph returns nodes, edges,
 * parameters, cleanup blocks and per-node forms, plus an execution preview when targets are given.
 * Its response context carries a snapshot id that navigate requests echo back. navigate maps an
 * element id to the location of its declaration, or a UTF-16 offset to the elements enclosing it.
 * The id and label helpers translate between node ids and labels.
 */
package ch.so.agi.gretl.lsp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.fasterxml.jackson.databind.JsonNode;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** gretlRuntime/graph and gretlRuntime/navigate over JSON-RPC, on one job open in the editor. */
class GraphServerTest {
    /**
     * One job holding every node kind the tests check: a parameter, three tasks linked by
     * dependsOn, finalizedBy and after, an action whose body runs WriteLog, a cleanup block, and
     * the default targets list and copy.
     */
    private static final String TEXT = """
            parameter('greeting', description: 'Greeting', type: 'text', required: false, defaultValue: 'Hi')
            task('prepare', WriteLog) { message = 'prepare' }
            task('copy', CopyFile, dependsOn: 'prepare', finalizedBy: 'report') {
                source = file('data/in.csv')
                target = workPath('out.csv')
            }
            task('list', ListFiles, dependsOn: 'prepare', after: 'copy') { directory = workPath('in') }
            action('report') { ctx.run(WriteLog) { message = parameter('greeting') } }
            cleanup('tidy') { println 'done' }
            defaults 'list', 'copy'
            """;

    @TempDir
    Path dir;
    /**
     * Set by open, which each test must call first because stop closes this client.
     */
    LspTestClient client;
    String uri;

    @AfterEach
    void stop() {
        client.close();
    }

    @Test
    void graphHasEveryNodeAndEdgeInExecutionDirectionAndPreviewFollowsThePlan() throws IOException {
        open(TEXT);
        // Inner invocations are included and the target list is empty, which falls back to the
        // defaults.
        JsonNode graph = graph(true, List.of()).path("payload");
        assertEquals("COMPLETE", graph.path("status").asText());
        assertEquals(List.of("TASK prepare", "TASK copy", "TASK list", "ACTION report", "INVOCATION WriteLog"),
                describe(graph.path("nodes")));
        // The fifth node is the WriteLog call inside report, and it names that action as its
        // parent.
        assertEquals(id(graph, "report"), graph.path("nodes").get(4).path("parent").asText());
        assertEquals(List.of("PARAMETER greeting"), describe(graph.path("parameters")));
        assertEquals(List.of("CLEANUP tidy"), describe(graph.path("cleanup")));
        // The target declares each link, so finalizedBy points from the finalizer to the finalized task.
        var edges = new ArrayList<String>();
        graph.path("edges").forEach(edge -> edges.add(label(graph, edge.path("source").asText()) + " "
                + edge.path("kind").asText() + " " + label(graph, edge.path("target").asText())));
        // Read as source, kind, target: prepare comes before both copy and list, and list's after
        // option yields copy AFTER list with copy as the source.
        assertEquals(List.of("prepare DEPENDS_ON copy", "report FINALIZED_BY copy", "prepare DEPENDS_ON list",
                "copy AFTER list"), edges);
        // Forms are keyed by the same node ids, one field per catalog input in catalog order, and
        // the options in source order.
        JsonNode forms = graph.path("forms").path("nodes");
        // WriteLog's form lists all four catalog inputs even though the source sets only message.
        assertEquals(List.of("message", "level", "copies", "labels"),
                names(forms.path(id(graph, "prepare")).path("fields")));
        assertEquals(List.of("source", "target", "overwrite"), names(forms.path(id(graph, "copy")).path("fields")));
        assertEquals(List.of("dependsOn", "finalizedBy"), names(forms.path(id(graph, "copy")).path("options")));

        // No targets fall back to the defaults; report runs only as copy's finalizer.
        JsonNode preview = graph.path("preview");
        assertEquals(List.of("list", "copy"), texts(preview.path("requestedTargets")));
        assertEquals(List.of("prepare", "copy", "list", "report"), texts(preview.path("orderedIds")));
        assertEquals(List.of(id(graph, "prepare"), id(graph, "copy"), id(graph, "list"), id(graph, "report")),
                texts(preview.path("nodeIds")));
        // Demand starts at list and copy and reaches prepare through their dependsOn links; report
        // is absent here, yet it ends the plan.
        assertEquals(List.of("list", "copy", "prepare"), texts(preview.path("normalDemand")));
        // Targeting list alone runs prepare and list only: after orders list behind copy but does
        // not pull copy in.
        assertEquals(List.of("prepare", "list"),
                texts(graph(false, List.of("list")).path("payload").path("preview").path("orderedIds")));
        // An unknown target is reported in the preview instead of failing the request.
        assertEquals("UNKNOWN_TARGET",
                graph(false, List.of("nope")).path("payload").path("preview").path("problemCode").asText());

        // Without inner invocations and preview targets the graph has neither.
        JsonNode plain = graph(false, null).path("payload");
        var nodes = new ArrayList<JsonNode>();
        graph.path("nodes").forEach(nodes::add);
        assertEquals(LspTestClient.JSON.valueToTree(nodes.subList(0, 4)), plain.path("nodes"));
        assertFalse(plain.has("preview"), plain.toString());
    }

    @Test
    void dependencyCycleMakesTheGraphPartialAndThePreviewNamesIt() throws IOException {
        open("""
                task('a', WriteLog, dependsOn: 'b') { message = 'a' }
                task('b', WriteLog, dependsOn: 'a') { message = 'b' }
                """);
        JsonNode graph = graph(false, List.of("a")).path("payload");
        assertEquals("PARTIAL", graph.path("status").asText());
        assertEquals(List.of("DEPENDENCY_CYCLE"), graph.path("diagnostics").findValuesAsText("code"));
        assertEquals("DEPENDENCY_CYCLE", graph.path("preview").path("problemCode").asText());
        // No order can be produced, so the plan is empty, and the cycle is reported both as a
        // graph diagnostic and as the preview's problem.
        assertEquals(0, graph.path("preview").path("orderedIds").size());
    }

    @Test
    void navigationMapsIdsToDeclarationsAndOffsetsToElements() throws IOException {
        open(TEXT);
        JsonNode response = graph(true, null);
        JsonNode graph = response.path("payload");
        // Each navigate call below passes this id as expectedSnapshotId; a request without it is
        // refused at the end.
        String snapshot = response.path("context").path("snapshotId").asText();
        // The AFTER edge's own id, used to navigate to its link literal.
        String after = graph.path("edges").findParents("kind").stream()
                .filter(edge -> edge.path("kind").asText().equals("AFTER")).findFirst().orElseThrow().path("id").asText();

        JsonNode copy = navigate(snapshot, id(graph, "copy"), null).path("location");
        assertEquals(uri, copy.path("uri").asText());
        // The first "copy" in TEXT is the declared task name, so the location spans its four
        // characters.
        assertEquals(range("copy", 0, 4), copy.path("range"));
        assertEquals(range("tidy", 0, 4), navigate(snapshot, graph.path("cleanup").get(0).path("id").asText(), null)
                .path("location").path("range"));
        // The AFTER edge resolves to the 'copy' literal in list's after option, which is found by
        // searching from that option.
        assertEquals(range("copy') {", TEXT.indexOf("after:"), 4), navigate(snapshot, after, null)
                .path("location").path("range"));
        assertFalse(navigate(snapshot, "nothing", null).has("location"));

        // Innermost first: a link literal before its task, an invocation before its action.
        assertEquals(List.of(id(graph, "copy")), elementsAt(snapshot, "data/in.csv"));
        // The offset lies in the after literal, so the AFTER edge comes before its task, list.
        assertEquals(List.of(after, id(graph, "list")), elementsAt(snapshot, "opy') { directory"));
        assertEquals(List.of(graph.path("nodes").get(4).path("id").asText(), id(graph, "report")),
                elementsAt(snapshot, "message = parameter"));
        assertEquals(List.of(), elementsAt(snapshot, "defaults"));

        // A null expected snapshot is refused with an error instead of a result.
        assertEquals("SNAPSHOT_MISMATCH", client.requestError("gretlRuntime/navigate",
                request(null, id(graph, "copy"), null)));
    }

    private void open(String text) throws IOException {
        Files.writeString(dir.resolve("job.groovy"), text);
        client = LspTestClient.started(dir, Map.of("trusted", true), false);
        uri = client.open(dir.resolve("job.groovy"), text);
    }

    private JsonNode graph(boolean invocations, List<String> previewTargets) {
        // A HashMap is used because Map.of rejects null values, and the tests pass null to leave
        // optional parameters out.
        var params = new HashMap<String, Object>();
        params.put("protocolVersion", 1);
        params.put("documentId", uri);
        params.put("includeInnerInvocations", invocations);
        params.put("previewTargets", previewTargets);
        return client.request("gretlRuntime/graph", params);
    }

    private JsonNode navigate(String snapshot, String element, Integer offset) {
        return client.request("gretlRuntime/navigate", request(snapshot, element, offset));
    }

    private Map<String, Object> request(String snapshot, String element, Integer offset) {
        var params = new HashMap<String, Object>();
        params.put("protocolVersion", 1);
        params.put("documentId", uri);
        params.put("expectedSnapshotId", snapshot);
        params.put("elementId", element);
        params.put("offsetUtf16", offset);
        return params;
    }

    private List<String> elementsAt(String snapshot, String marker) {
        // Adding one moves the offset from the marker's first character to its second, so it lies
        // inside the marked text; TEXT indices are UTF-16 offsets.
        return texts(navigate(snapshot, null, TEXT.indexOf(marker) + 1).path("elements"));
    }

    /** The LSP range of length characters at the first occurrence of marker from index from. */
    private static JsonNode range(String marker, int from, int length) {
        int start = TEXT.indexOf(marker, from);
        return LspTestClient.JSON.valueToTree(Map.of("start", position(start), "end", position(start + length)));
    }

    private static Map<String, Integer> position(int offset) {
        int line = (int) TEXT.substring(0, offset).chars().filter(c -> c == '\n').count();
        // Searching for the newline from offset - 1 keeps an offset that sits on a newline on its
        // own line; at offset 0, lastIndexOf returns -1 and the column is 0.
        return Map.of("line", line, "character", offset - TEXT.lastIndexOf('\n', offset - 1) - 1);
    }

    private static List<String> describe(JsonNode nodes) {
        var described = new ArrayList<String>();
        nodes.forEach(node -> described.add(node.path("kind").asText() + " " + node.path("label").asText()));
        return described;
    }

    /**
     * Labels are unique in TEXT, so the first match is the node; an unknown label fails the test.
     */
    private static String id(JsonNode graph, String label) {
        for (JsonNode node : graph.path("nodes")) {
            if (node.path("label").asText().equals(label)) return node.path("id").asText();
        }
        throw new AssertionError("no node " + label);
    }

    private static String label(JsonNode graph, String id) {
        for (JsonNode node : graph.path("nodes")) {
            if (node.path("id").asText().equals(id)) return node.path("label").asText();
        }
        throw new AssertionError("no node " + id);
    }

    private static List<String> texts(JsonNode array) {
        var texts = new ArrayList<String>();
        array.forEach(item -> texts.add(item.asText()));
        return texts;
    }

    /**
     * Field names come out in the object's order, so the order of form fields and options can be
     * asserted.
     */
    private static List<String> names(JsonNode object) {
        var names = new ArrayList<String>();
        object.fieldNames().forEachRemaining(names::add);
        return names;
    }
}
