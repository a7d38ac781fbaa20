/*
 * Defines the closed set of edit requests that SemanticEditPlanner.plan dispatches through a
 * switch with no default branch. Each record carries only what its handler needs. Additions carry
 * a document and insertion offset, changes to existing symbols carry a target SymbolId, and
 * dependency edits carry a producer, a consumer and an edge kind. Adding a permitted record means
 * adding a matching case to the planner's switch.
 */
package ch.so.agi.gretl.tooling.edit;

import ch.so.agi.gretl.language.PlanSemantics;
import ch.so.agi.gretl.tooling.semantic.SemanticModel;

import java.net.URI;
import java.util.List;
import java.util.Map;

/** Semantic edit intents understood by the edit planner. */
public sealed interface SemanticEditIntent
        permits SemanticEditIntent.AddTask,
                SemanticEditIntent.AddAction,
                SemanticEditIntent.AddParameter,
                SemanticEditIntent.SetField,
                SemanticEditIntent.RemoveField,
                SemanticEditIntent.SetTaskOption,
                SemanticEditIntent.AddDependency,
                SemanticEditIntent.RemoveDependency,
                SemanticEditIntent.BindResult,
                SemanticEditIntent.RenameSymbol,
                SemanticEditIntent.DeleteTask,
                SemanticEditIntent.SetDefaults {
    record AddTask(
            URI document,
            int insertionOffset,
            String localName,
            String operationId,
            Map<String, EditableValue> initialFields) implements SemanticEditIntent {
        /**
         * Map.copyOf takes an unmodifiable snapshot, so later changes to the caller's map have no
         * effect, and it throws on null keys or values.
         */
        public AddTask { initialFields = Map.copyOf(initialFields); }
    }

    record AddAction(URI document, int insertionOffset, String localName)
            implements SemanticEditIntent {}

    /**
     * Not an intent itself; it is the payload of AddParameter.
     */
    record ParameterDeclaration(
            String localName,
            String description,
            String type,
            boolean required,
            EditableValue defaultValue) {}

    record AddParameter(
            URI document,
            int insertionOffset,
            ParameterDeclaration declaration) implements SemanticEditIntent {}

    record SetField(SemanticModel.SymbolId target, String field, EditableValue value)
            implements SemanticEditIntent {}

    record RemoveField(SemanticModel.SymbolId target, String field) implements SemanticEditIntent {}

    record SetTaskOption(SemanticModel.SymbolId target, String option, EditableValue value)
            implements SemanticEditIntent {}

    /**
     * Producer, consumer and edge kind together identify the dependency edge to add.
     */
    record AddDependency(
            SemanticModel.SymbolId producer,
            SemanticModel.SymbolId consumer,
            PlanSemantics.EdgeKind kind)
            implements SemanticEditIntent {}

    record RemoveDependency(
            SemanticModel.SymbolId producer,
            SemanticModel.SymbolId consumer,
            PlanSemantics.EdgeKind kind)
            implements SemanticEditIntent {}

    /**
     * Connects the producer's named output to the consumer's named input field.
     */
    record BindResult(
            SemanticModel.SymbolId producer,
            String outputField,
            SemanticModel.SymbolId consumer,
            String inputField) implements SemanticEditIntent {}

    record RenameSymbol(SemanticModel.SymbolId target, String newLocalName)
            implements SemanticEditIntent {}

    record DeleteTask(SemanticModel.SymbolId target) implements SemanticEditIntent {}

    /**
     * Carries the document whose scope defaults apply to, plus the symbols affected.
     */
    record SetDefaults(URI scopeDocument, List<SemanticModel.SymbolId> targets)
            implements SemanticEditIntent {
        /**
         * List.copyOf likewise fixes the target list and rejects null elements.
         */
        public SetDefaults { targets = List.copyOf(targets); }
    }
}
