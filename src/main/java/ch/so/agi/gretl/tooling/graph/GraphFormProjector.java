/*
 * Builds form data for a job graph from an analysis snapshot, after checking that the graph was
 * built from that same snapshot. For every regular, parameter and cleanup node with a uniquely
 * resolved symbol, it projects operation input fields and declaration options into Value trees, or
 * into a reason code when a value is repeated or cannot be represented. It then asks
 * EditabilityAnalyzer whether a task, action or parameter may be added at the end of each
 * exclusively owned source document. Finally it reports the defaults document and the default
 * targets.
 */
package ch.so.agi.gretl.tooling.graph;

import ch.so.agi.gretl.tooling.CancellationToken;
import ch.so.agi.gretl.tooling.catalog.OperationCatalog;
import ch.so.agi.gretl.tooling.edit.EditCapability;
import ch.so.agi.gretl.tooling.edit.EditStyle;
import ch.so.agi.gretl.tooling.edit.EditabilityAnalyzer;
import ch.so.agi.gretl.tooling.edit.SemanticEditIntent;
import ch.so.agi.gretl.tooling.semantic.AnalysisSnapshot;
import ch.so.agi.gretl.tooling.semantic.SemanticModel;
import ch.so.agi.gretl.tooling.source.SourceText;
import ch.so.agi.gretl.tooling.syntax.SyntaxModel;
import ch.so.agi.gretl.tooling.workspace.IncludeModel;
import ch.so.agi.gretl.tooling.workspace.ProjectResolver;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

/**
 * Projects declaration field and option values and reuses semantic editability for insertion surfaces.
 */
public final class GraphFormProjector {
    /**
     * kind names the shape; scalar carries literal or path text, items a List, entries a Map,
     * symbol the target of a ParameterRef or ResultFieldRef, and field the output name of a
     * ResultFieldRef, with unused slots null.
     */
    public record Value(String kind, String scalar, List<Value> items, Map<String, Value> entries,
            SemanticModel.SymbolId symbol, String field) {}
    /**
     * present is false when nothing is assigned; when present, either value is set or value is
     * null and reason holds an error code.
     */
    public record Field(boolean present, Value value, String reason) {}
    public record NodeValues(Map<String, Field> fields, Map<String, Field> options) {
        /**
         * Both maps are copied in the projector's insertion order and exposed read-only.
         */
        public NodeValues { fields = Collections.unmodifiableMap(new LinkedHashMap<>(fields)); options = Collections.unmodifiableMap(new LinkedHashMap<>(options)); }
    }
    public record Insertion(URI documentId, int insertionOffset, EditCapability addTask,
            EditCapability addAction, EditCapability addParameter) {}
    public record Projection(Map<String, NodeValues> nodes, List<Insertion> insertions,
            URI defaultsDocument, List<SemanticModel.SymbolId> defaults) {
        public Projection { nodes = Collections.unmodifiableMap(new LinkedHashMap<>(nodes)); insertions = List.copyOf(insertions); defaults = List.copyOf(defaults); }
    }

    public Projection project(AnalysisSnapshot snapshot, JobGraph graph, CancellationToken cancellation) {
        // Node ids and symbols come from the graph, so a graph from another snapshot is refused
        // rather than mixed with this snapshot's analysis.
        if (!graph.snapshotId().equals(snapshot.id())) throw new IllegalArgumentException("GRAPH_STALE_SNAPSHOT");
        LinkedHashMap<String, NodeValues> values = new LinkedHashMap<>();
        // Visits regular nodes, then parameters, then cleanup; if an id repeats, the later node's
        // values replace the earlier ones while the first position is kept.
        ArrayList<JobGraph.Node> all = new ArrayList<>(graph.nodes()); all.addAll(graph.parameters()); all.addAll(graph.cleanup());
        for (JobGraph.Node node : all) {
            cancellation.check();
            if (node.symbol() == null) continue;
            // Nodes without a symbol, or whose symbol does not resolve uniquely, get no entry at
            // all.
            SemanticModel.Symbol symbol = snapshot.analysis().unique(node.symbol()).orElse(null);
            if (symbol == null) continue;
            LinkedHashMap<String, Field> fields = new LinkedHashMap<>();
            // Fields follow the catalog's input order and include unassigned inputs; assignments
            // to names the catalog does not declare are not projected.
            if (symbol.operation() != null) for (OperationCatalog.InputDescriptor input : symbol.operation().inputs()) {
                List<SyntaxModel.FieldAssignment> assignments = symbol.declaration().fields().stream().filter(f -> f.name().equals(input.name())).toList();
                fields.put(input.name(), assignments.isEmpty() ? new Field(false, null, null)
                        : assignments.size() > 1 ? new Field(true, null, "EDIT_MULTIPLE_ASSIGNMENTS")
                        : field(snapshot, symbol, assignments.getFirst().value(), cancellation));
            }
            LinkedHashMap<String, Field> options = new LinkedHashMap<>();
            // Only string-literal keys of at most 1024 characters count; once 128 distinct names
            // are held, new keys are dropped, but a repeat of a known name is still seen so its
            // duplicate marking is not lost.
            for (SyntaxModel.MapEntry option : symbol.declaration().options()) if (option.key() instanceof SyntaxModel.LiteralValue literal && literal.value() instanceof String name && name.length() <= 1024 && (options.containsKey(name) || options.size() < 128)) {
                // Every second or later occurrence sets the option to EDIT_MULTIPLE_OPTIONS,
                // discarding the projected value.
                if (options.containsKey(name)) { options.put(name, new Field(true, null, "EDIT_MULTIPLE_OPTIONS")); continue; }
                // dependsOn, after and finalizedBy are resolved through the snapshot's references;
                // all other options go through the general value projection.
                options.put(name, linkOption(name) ? linkField(snapshot, symbol, option.value(), cancellation) : field(snapshot, symbol, option.value(), cancellation)); }
            values.put(node.id(), new NodeValues(fields, options));
        }
        // Each candidate is assessed with the placeholder name draft and empty details, so the
        // capabilities say whether such an insertion is allowed, not what a concrete edit would
        // contain.
        ArrayList<Insertion> insertions = new ArrayList<>(); EditabilityAnalyzer analyzer = new EditabilityAnalyzer(); EditStyle style = EditStyle.openDocuments();
        ProjectResolver.ResolvedProject project = snapshot.analysis().capture().project();
        // Only applications whose source document the capture owns exclusively are offered
        // insertion points.
        for (IncludeModel.SourceApplication application : project.includeClosure().applications().stream().filter(a -> snapshot.analysis().capture()
                .ownership().exclusive(a.id().sourceDocument())).toList()) {
            cancellation.check();
            // A document with no source text in the snapshot is skipped.
            SourceText source = snapshot.source(application.id().sourceDocument()).orElse(null); if (source == null) continue;
            // The offset is the text length, right after the last character, for example 120 for a
            // 120-character document.
            int end = source.text().length(); URI uri = application.id().sourceDocument();
            insertions.add(new Insertion(uri, end,
                    analyzer.assess(snapshot, new SemanticEditIntent.AddTask(uri, end, "draft", "", Map.of()), style),
                    analyzer.assess(snapshot, new SemanticEditIntent.AddAction(uri, end, "draft"), style),
                    analyzer.assess(snapshot, new SemanticEditIntent.AddParameter(uri, end, new SemanticEditIntent.ParameterDeclaration("draft", "", "text", false, null)), style)));
        }
        // In project mode the defaults belong to the settings document; otherwise they belong to
        // the project anchor document.
        URI defaultsDocument = project.projectMode() ? project.settingsId() : project.id().anchor();
        // Default target names become TASK-namespace ids in the analysis's order.
        return new Projection(values, insertions, defaultsDocument, snapshot.analysis().defaultTargets().stream()
                .map(name -> new SemanticModel.SymbolId(SemanticModel.Namespace.TASK, name)).toList());
    }

    private boolean linkOption(String name) { return Set.of("dependsOn", "after", "finalizedBy").contains(name); }
    /**
     * A bare name resolves through references owned by this symbol in the same document whose
     * anchor lies inside the expression; exactly one distinct target gives a Text value holding
     * its qualified name, while zero or several give EDIT_UNRESOLVED_VALUE.
     */
    private Field linkField(AnalysisSnapshot snapshot, SemanticModel.Symbol owner, SyntaxModel.ValueExpression expression, CancellationToken cancellation) {
        if (expression instanceof SyntaxModel.NameValue) {
            List<SemanticModel.SymbolId> targets = snapshot.analysis().references().stream().filter(r -> owner.id().equals(r.owner()) && owner.anchor().documentId().equals(r.anchor().documentId()) && expression.span().contains(r.anchor().span())).map(SemanticModel.Reference::target).flatMap(Optional::stream).distinct().toList();
            return targets.size() == 1 ? new Field(true, scalar("Text", targets.getFirst().qualifiedName()), null) : new Field(true, null, "EDIT_UNRESOLVED_VALUE");
        }
        if (expression instanceof SyntaxModel.ListValue list) {
            // Each list item is resolved the same way; if any item fails, its own reason is
            // dropped and the whole list reports EDIT_UNRESOLVED_VALUE, so [build, missing] fails
            // when missing has no single target.
            List<Field> items = list.items().stream().map(item -> linkField(snapshot, owner, item, cancellation)).toList();
            return items.stream().anyMatch(f -> f.value() == null) ? new Field(true, null, "EDIT_UNRESOLVED_VALUE") : new Field(true, new Value("List", null, items.stream().map(Field::value).toList(), null, null, null), null);
        }
        // Any other expression, such as a literal, is projected like an ordinary option.
        return field(snapshot, owner, expression, cancellation);
    }

    private Field field(AnalysisSnapshot snapshot, SemanticModel.Symbol owner, SyntaxModel.ValueExpression expression, CancellationToken cancellation) {
        // A fresh budget starts for each top-level field, and any limit or opaque failure from the
        // recursion becomes the field's reason instead of propagating.
        try { return new Field(true, value(snapshot, owner, expression, 0, new int[]{0}, cancellation), null); }
        catch (IllegalArgumentException failure) { return new Field(true, null, failure.getMessage()); }
    }

    private Value value(AnalysisSnapshot snapshot, SemanticModel.Symbol owner, SyntaxModel.ValueExpression expression,
            int depth, int[] budget, CancellationToken cancellation) {
        cancellation.check();
        // The budget array is shared by the whole recursion, so it counts every visited
        // expression: a list of 1024 lists of four items reaches 1 + 1024 + 4096 visits and fails,
        // while nesting may go 16 levels below the root.
        if (depth > 16 || ++budget[0] > 4096) throw new IllegalArgumentException("EDIT_VALUE_LIMIT");
        if (expression instanceof SyntaxModel.LiteralValue literal) {
            Object v = literal.value(); if (v == null) return scalar("Null", null);
            String text = v.toString(); if (text.length() > 65536) throw new IllegalArgumentException("EDIT_VALUE_LIMIT");
            // Integer, Short and Byte all report Integer; any other literal type, for instance a
            // Double, is opaque.
            String kind = v instanceof String ? "Text" : v instanceof Boolean ? "Boolean" : v instanceof Integer || v instanceof Short || v instanceof Byte ? "Integer"
                    : v instanceof Long ? "Long" : v instanceof BigInteger ? "BigInteger" : v instanceof BigDecimal ? "Decimal" : null;
            if (kind == null) throw new IllegalArgumentException("EDIT_OPAQUE_VALUE"); return scalar(kind, text);
        }
        if (expression instanceof SyntaxModel.ListValue list) { if (list.items().size() > 1024) throw new IllegalArgumentException("EDIT_VALUE_LIMIT");
            return new Value("List", null, list.items().stream().map(item -> value(snapshot, owner, item, depth + 1, budget, cancellation)).toList(), null, null, null); }
        if (expression instanceof SyntaxModel.MapValue map) { if (map.entries().size() > 1024) throw new IllegalArgumentException("EDIT_VALUE_LIMIT"); LinkedHashMap<String, Value> entries = new LinkedHashMap<>();
            // Keys must be unique string literals of at most 65536 characters; a computed or
            // repeated key makes the whole map opaque.
            for (SyntaxModel.MapEntry entry : map.entries()) if (!(entry.key() instanceof SyntaxModel.LiteralValue literal) || !(literal.value() instanceof String key) || key.length() > 65536 || entries.containsKey(key)) throw new IllegalArgumentException("EDIT_OPAQUE_VALUE"); else entries.put(key, value(snapshot, owner, entry.value(), depth + 1, budget, cancellation));
            return new Value("Map", null, null, Collections.unmodifiableMap(entries), null, null); }
        // Only one-argument calls are recognised; file, workPath and secret need a string literal
        // argument, and a secret alias may be 1024 characters while a path may be 4096.
        if (expression instanceof SyntaxModel.CallValue call && call.arguments().size() == 1) {
            if (Set.of("file", "workPath", "secret").contains(call.name()) && call.arguments().getFirst() instanceof SyntaxModel.LiteralValue literal && literal.value() instanceof String text) {
                if (text.length() > (call.name().equals("secret") ? 1024 : 4096)) throw new IllegalArgumentException("EDIT_VALUE_LIMIT");
                return scalar(switch (call.name()) { case "file" -> "JobFileRef"; case "workPath" -> "WorkPathRef"; default -> "SecretAliasRef";}, text); }
            // parameter(...) keeps only the resolved symbol, so the text of its argument is not
            // checked here.
            if (call.name().equals("parameter")) return new Value("ParameterRef", null, null, null, resolved(snapshot, owner, call, SemanticModel.ReferenceKind.PARAMETER), null);
        }
        // result(...).name keeps the producer symbol plus the property as the output field; a
        // result call without a property access ends up opaque.
        if (expression instanceof SyntaxModel.PropertyValue property && property.receiver() instanceof SyntaxModel.CallValue call && call.name().equals("result") && call.arguments().size() == 1) return new Value("ResultFieldRef", null, null, null, resolved(snapshot, owner, call, SemanticModel.ReferenceKind.RESULT), property.property());
        throw new IllegalArgumentException("EDIT_OPAQUE_VALUE");
    }
    /**
     * Matches references of the requested kind owned by this symbol whose anchor lies inside the
     * call's span in the same document; they must name exactly one distinct symbol, otherwise
     * EDIT_UNRESOLVED_VALUE is thrown.
     */
    private SemanticModel.SymbolId resolved(AnalysisSnapshot snapshot, SemanticModel.Symbol owner, SyntaxModel.CallValue call, SemanticModel.ReferenceKind kind) {
        List<SemanticModel.SymbolId> targets = snapshot.analysis().references().stream().filter(r -> r.kind() == kind && owner.id().equals(r.owner()) && owner.anchor().documentId().equals(r.anchor().documentId()) && call.span().contains(r.anchor().span())).map(SemanticModel.Reference::target).flatMap(Optional::stream).distinct().toList();
        if (targets.size() != 1) throw new IllegalArgumentException("EDIT_UNRESOLVED_VALUE"); return targets.getFirst();
    }
    private Value scalar(String kind, String scalar) { return new Value(kind, scalar, null, null, null, null); }
}
