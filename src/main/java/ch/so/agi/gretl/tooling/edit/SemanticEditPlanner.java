/*
 * Turns an edit intent into either a verified PlannedEdit or a capability explaining why it was
 * refused. plan assesses editability, runs the intent's source-edit handler on a fresh
 * EditTransaction, and finishes the transaction. Any IllegalArgumentException whose message is an
 * EDIT_ code becomes a REJECTED capability instead of propagating. planConfiguration splits a
 * batch of field and option changes into single-intent steps and plans each step against the
 * previous step's postimage. It then merges the per-document changes through EditComposition and
 * verifies the merged edit against the original snapshot. validate reports whether a planned edit
 * still matches a given snapshot.
 */
package ch.so.agi.gretl.tooling.edit;

import ch.so.agi.gretl.tooling.CancellationToken;
import ch.so.agi.gretl.tooling.semantic.AnalysisSnapshot;
import ch.so.agi.gretl.tooling.semantic.SemanticModel;

import java.net.URI;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

/** Plans all semantic edits through a shared transaction, validation, and verification model. */
public final class SemanticEditPlanner {
    public EditPlanningResult planConfiguration(
            AnalysisSnapshot snapshot,
            SemanticModel.SymbolId target,
            Map<String, EditableValue> fields,
            Set<String> removedFields,
            Map<String, EditableValue> options,
            EditStyle style,
            CancellationToken cancellation) {
        cancellation.check();
        int size = fields.size() + removedFields.size() + options.size();
        // At most 128 entries in total are accepted, and a field may not be both set and removed
        // in one batch.
        if (size > 128 || fields.keySet().stream().anyMatch(removedFields::contains)) {
            throw new IllegalArgumentException("EDIT_CONFIGURATION_LIMIT");
        }
        var steps = new ArrayList<SemanticEditIntent>();
        // Steps are ordered as sets, then removals, then options, each sorted by key, so the
        // result does not depend on map iteration order.
        fields.entrySet().stream().sorted(Map.Entry.comparingByKey())
                .forEach(entry -> steps.add(new SemanticEditIntent.SetField(target, entry.getKey(), entry.getValue())));
        removedFields.stream().sorted().forEach(field ->
                steps.add(new SemanticEditIntent.RemoveField(target, field)));
        options.entrySet().stream().sorted(Map.Entry.comparingByKey())
                .forEach(entry -> steps.add(new SemanticEditIntent.SetTaskOption(target, entry.getKey(), entry.getValue())));
        // Only the first step is assessed for the aggregate capability; an empty batch is gated by
        // a placeholder option that sets "description" to a null literal. Later steps are assessed
        // by their own plan calls.
        var aggregate = new EditabilityAnalyzer().assess(snapshot, steps.isEmpty()
                ? new SemanticEditIntent.SetTaskOption(target, "description", new EditableValue.Literal(null))
                : steps.getFirst(), style);
        if (aggregate.state() != EditCapability.State.ALLOWED) {
            return new EditPlanningResult(aggregate, Optional.empty());
        }
        var builders = new LinkedHashMap<URI, EditComposition>();
        var before = snapshot;
        for (var step : steps) {
            cancellation.check();
            var result = plan(before, step, style, cancellation, true);
            // A failed step's state and reasons are returned, but with the aggregate's
            // dependencies.
            if (result.plan().isEmpty()) {
                return new EditPlanningResult(new EditCapability(
                        result.capability().state(), result.capability().reasons(),
                        aggregate.dependencies(), result.capability().requiredOpenDocuments()), Optional.empty());
            }
            var planned = result.plan().orElseThrow();
            for (var entry : planned.changes().entrySet()) {
                // Each document gets one composition, seeded from the original snapshot's source.
                // Each step's changes for that document are appended together with that step's
                // postimage of it.
                builders.computeIfAbsent(entry.getKey(), ignored -> new EditComposition(
                        snapshot.source(entry.getKey()).orElseThrow()))
                        .append(entry.getValue(), planned.postimages().get(entry.getKey()), cancellation);
            }
            // The next step is planned against this postimage, so it sees all earlier edits.
            before = planned.postimage();
        }
        var changes = new LinkedHashMap<URI, List<SourceReplacement>>();
        builders.forEach((document, composition) -> changes.put(document, composition.build(cancellation)));
        // The merged edit, applied to the original snapshot, must reproduce exactly the symbols,
        // references and diagnostics of the last step's result; with no steps this is the original
        // analysis.
        var expected = before.analysis();
        try {
            var verified = new EditVerifier().verify(snapshot, changes, "Configure task", after ->
                    after.analysis().symbols().equals(expected.symbols())
                    && after.analysis().references().equals(expected.references())
                    && after.analysis().diagnostics().equals(expected.diagnostics()),
                    List.of(), cancellation);
            return new EditPlanningResult(aggregate, Optional.of(verified));
        } catch (IllegalArgumentException refusal) {
            // Same EDIT_ code mapping as in plan; any other exception propagates.
            if (refusal.getMessage() != null
                    && refusal.getMessage().matches("EDIT_[A-Z0-9_]+")) {
                return new EditPlanningResult(new EditCapability(
                        EditCapability.State.REJECTED,
                        List.of(EditabilityAnalyzer.reason(snapshot, refusal.getMessage(), null)),
                        aggregate.dependencies(), List.of()), Optional.empty());
            }
            throw refusal;
        }
    }


    public record EditValidation(boolean current, List<String> reasons) {
        public EditValidation { reasons = List.copyOf(reasons); }
    }

    public EditValidation validate(PlannedEdit edit, AnalysisSnapshot current) {
        // Both arguments must be non-null; a stale edit yields the single reason
        // EDIT_STALE_SNAPSHOT.
        boolean fresh = Objects.requireNonNull(edit).isCurrent(Objects.requireNonNull(current));
        return new EditValidation(fresh, fresh ? List.of() : List.of("EDIT_STALE_SNAPSHOT"));
    }

    public EditPlanningResult plan(
            AnalysisSnapshot snapshot,
            SemanticEditIntent intent,
            EditStyle style,
            CancellationToken cancellation) {
        // Public calls always plan a standalone edit; the intermediate flag is true only for
        // planConfiguration's steps.
        return plan(snapshot, intent, style, cancellation, false);
    }

    private EditPlanningResult plan(
            AnalysisSnapshot snapshot,
            SemanticEditIntent intent,
            EditStyle style,
            CancellationToken cancellation,
            boolean intermediateConfiguration) {
        Objects.requireNonNull(snapshot);
        Objects.requireNonNull(intent);
        Objects.requireNonNull(style);
        Objects.requireNonNull(cancellation).check();
        var capability = new EditabilityAnalyzer().assess(snapshot, intent, style);
        if (capability.state() != EditCapability.State.ALLOWED) {
            return new EditPlanningResult(capability, Optional.empty());
        }
        try {
            var transaction = new EditTransaction(snapshot, style);
            // Exhaustive switch over the sealed intent type; each case delegates to the handler
            // that writes the source edits into the transaction.
            switch (intent) {
                case SemanticEditIntent.AddTask value -> new DeclarationSourceEdits()
                        .addTask(transaction, value);
                case SemanticEditIntent.AddAction value -> new DeclarationSourceEdits()
                        .addAction(transaction, value);
                case SemanticEditIntent.AddParameter value -> new DeclarationSourceEdits()
                        .addParameter(transaction, value);
                case SemanticEditIntent.SetField value -> new FieldSourceEdits()
                        .set(transaction, value.target(), value.field(), value.value());
                case SemanticEditIntent.RemoveField value -> new FieldSourceEdits()
                        .remove(transaction, value.target(), value.field());
                case SemanticEditIntent.SetTaskOption value -> new HeaderSourceEdits()
                        .set(transaction, value.target(), value.option(), value.value());
                case SemanticEditIntent.AddDependency value -> new DependencySourceEdits()
                        .add(transaction, value.producer(), value.consumer(), value.kind());
                case SemanticEditIntent.RemoveDependency value -> new DependencySourceEdits()
                        .remove(transaction, value.producer(), value.consumer(), value.kind());
                case SemanticEditIntent.BindResult value -> new DependencySourceEdits()
                        .bind(transaction, value);
                case SemanticEditIntent.RenameSymbol value -> new ReferenceSourceEdits()
                        .rename(transaction, value, cancellation);
                case SemanticEditIntent.DeleteTask value -> new ReferenceSourceEdits()
                        .delete(transaction, value, cancellation);
                case SemanticEditIntent.SetDefaults value -> new DefaultsSourceEdits()
                        .set(transaction, value);
            }
            cancellation.check();
            // The intent's simple class name, such as "RenameSymbol", is passed to finish, along
            // with the intermediate flag.
            return new EditPlanningResult(capability, Optional.of(transaction.finish(
                    intent.getClass().getSimpleName(), cancellation, intermediateConfiguration)));
        } catch (IllegalArgumentException refusal) {
            var code = refusal.getMessage();
            // The code must be "EDIT_" followed by uppercase letters, digits or underscores:
            // "EDIT_NAME_COLLISION" becomes a rejection, while a null or free-text message is
            // rethrown.
            if (code != null && code.matches("EDIT_[A-Z0-9_]+")) {
                return new EditPlanningResult(new EditCapability(
                        EditCapability.State.REJECTED,
                        List.of(EditabilityAnalyzer.reason(snapshot, code, null)),
                        capability.dependencies(), List.of()), Optional.empty());
            }
            throw refusal;
        }
    }
}
