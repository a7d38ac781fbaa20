/*
 * Checks that a task output wired into an input has exactly the same value shape, and collects the
 * tasks that produce such outputs. dependencies walks an EditableValue tree through visit, which
 * descends into sequence items and mapping values. At each level it passes down the element shape
 * of the expected ListOf or MapOf input, and it calls require for every result-field reference it
 * meets. require resolves the producer to one symbol and finds the named output on its operation.
 * It refuses with an EDIT_ code when the output is unknown, nullable, not fully known in shape, or
 * not equal to the expected input.
 */
package ch.so.agi.gretl.tooling.edit;

import ch.so.agi.gretl.tooling.catalog.OperationCatalog;
import ch.so.agi.gretl.tooling.semantic.AnalysisSnapshot;
import ch.so.agi.gretl.tooling.semantic.SemanticModel;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/** Exact compatibility validation for ordinary outputs; no supported coercion exists. */
final class PortCompatibility {
    /**
     * Fallback element shape used when the expected input is not a well-formed ListOf or MapOf;
     * known rejects its "Opaque" kind and no known output equals it, so require refuses any
     * reference nested under it with EDIT_PORT_COMPATIBILITY.
     */
    private static final OperationCatalog.ValueShape UNKNOWN =
            new OperationCatalog.ValueShape("Opaque", "unknown", List.of());

    void require(
            AnalysisSnapshot snapshot,
            SemanticModel.SymbolId producer,
            String outputField,
            OperationCatalog.ValueShape input) {
        var symbol = snapshot.analysis().unique(producer).orElseThrow(() ->
                new IllegalArgumentException("EDIT_AMBIGUOUS_TARGET"));
        // "class" and "metaClass" are refused as output names even if the operation lists them.
        if (symbol.operation() == null || List.of("class", "metaClass").contains(outputField)) {
            throw new IllegalArgumentException("EDIT_UNKNOWN_SCHEMA");
        }
        var output = symbol.operation().outputs().stream()
                .filter(field -> field.name().equals(outputField)).findFirst().orElseThrow(() ->
                        new IllegalArgumentException("EDIT_UNKNOWN_OUTPUT"));
        // Only exact equality counts, with no coercion: an Integer output bound to a Decimal input
        // is refused, as is any output declared nullable.
        if (output.nullable() || !known(output.shape(), 0) || !output.shape().equals(input)) {
            throw new IllegalArgumentException("EDIT_PORT_COMPATIBILITY");
        }
    }

    Set<SemanticModel.SymbolId> dependencies(
            AnalysisSnapshot snapshot,
            EditableValue value,
            OperationCatalog.ValueShape input) {
        var result = new LinkedHashSet<SemanticModel.SymbolId>();
        // visited is a one-element array so a single node count is shared across every recursive
        // branch, whereas depth is tracked per path.
        visit(snapshot, value, input, result, new int[]{0}, 0);
        return Collections.unmodifiableSet(result);
    }

    private void visit(
            AnalysisSnapshot snapshot,
            EditableValue value,
            OperationCatalog.ValueShape input,
            Set<SemanticModel.SymbolId> result,
            int[] visited,
            int depth) {
        // Refuses once more than 65,536 nodes have been visited in total or a path is nested more
        // than 16 levels below the root value (depth 0).
        if (++visited[0] > 65_536 || depth > 16) throw new IllegalArgumentException("EDIT_VALUE_LIMIT");
        switch (value) {
            case EditableValue.ResultFieldRef reference -> {
                require(snapshot, reference.producer(), reference.outputField(), input);
                result.add(reference.producer());
            }
            case EditableValue.Sequence sequence -> {
                // A sequence's items are checked against the list's single child shape.
                var element = input.kind().equals("ListOf") && input.children().size() == 1
                        ? input.children().getFirst() : UNKNOWN;
                sequence.items().forEach(item -> visit(snapshot, item, element, result, visited, depth + 1));
            }
            case EditableValue.Mapping mapping -> {
                // For MapOf, the second child is the value shape; only entry values are visited,
                // so map keys are never checked here.
                var element = input.kind().equals("MapOf") && input.children().size() == 2
                        ? input.children().get(1) : UNKNOWN;
                mapping.entries().values().forEach(item ->
                        visit(snapshot, item, element, result, visited, depth + 1));
            }
            // Other values hold no result reference and add no dependency.
            default -> {
            }
        }
    }

    /**
     * A shape is known when it is a scalar kind with no children, or a ListOf with one child or a
     * MapOf with two children that are all known themselves, to at most 16 levels. For example
     * ListOf(Text) is known, while ListOf(Opaque) and a Text with children are not.
     */
    private boolean known(OperationCatalog.ValueShape shape, int depth) {
        if (depth > 16) return false;
        if (List.of("Text", "Integer", "Decimal", "Boolean", "Path").contains(shape.kind())) {
            return shape.children().isEmpty();
        }
        return (shape.kind().equals("ListOf") && shape.children().size() == 1
                || shape.kind().equals("MapOf") && shape.children().size() == 2)
                && shape.children().stream().allMatch(child -> known(child, depth + 1));
    }
}
