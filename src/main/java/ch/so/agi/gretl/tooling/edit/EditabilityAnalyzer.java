/*
 * Decides whether a semantic edit intent can be applied structurally, and returns the first reason
 * it cannot. assess runs a fixed sequence of gates: analysis bounds, checks on the target symbol
 * and its declaration, field and option checks, reference and graph coverage, intent-specific
 * checks, source ownership, and then document editability. Along the way it collects the documents
 * the edit touches into one ordered set. That set is passed to EditImpactAnalyzer and finally
 * checked against each document's SourceText stamp. Every result carries the sorted source
 * dependencies, and reason texts are German or English depending on the captured configuration
 * language.
 */
package ch.so.agi.gretl.tooling.edit;

import ch.so.agi.gretl.language.DslVocabulary;
import ch.so.agi.gretl.language.PlanSemantics;
import ch.so.agi.gretl.tooling.semantic.AnalysisSnapshot;
import ch.so.agi.gretl.tooling.semantic.SemanticModel;
import ch.so.agi.gretl.tooling.source.SourceText;
import ch.so.agi.gretl.tooling.syntax.ExecutionRegions;
import ch.so.agi.gretl.tooling.syntax.SyntaxModel;

import java.net.URI;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;

/** Computes structural edit capability from source provenance and complete semantic models. */
public final class EditabilityAnalyzer {
    /**
     * Each gate returns at once with a single reason, so the order of the checks decides which
     * code the caller sees when several conditions fail. Reaching the end yields ALLOWED or
     * NEEDS_OPEN_DOCUMENTS.
     */
    public EditCapability assess(
            AnalysisSnapshot snapshot,
            SemanticEditIntent intent,
            EditStyle style
    ) {
        var analysis = snapshot.analysis();
        // Sorting makes the dependency list independent of the map's iteration order. It is
        // attached to every outcome, including rejections, so callers see it in both cases.
        var sourceDependencies = analysis.capture().project().sources().versions().keySet()
                .stream().sorted().toList();
        // This gate runs before any symbol lookup, so an unbounded analysis or a limited source
        // set always reports EDIT_ANALYSIS_LIMIT whatever the intent.
        if (!analysis.capabilities().bounded()
                || analysis.capture().project().sources().limited()) {
            return rejected(snapshot, sourceDependencies, "EDIT_ANALYSIS_LIMIT", null);
        }
        // The insertion-ordered set drops duplicates. If a rename's uses sit in the target's own
        // document, that document is checked once and keeps its first position.
        LinkedHashSet<URI> impactedDocuments = new LinkedHashSet<>();
        // Null for intents without a single target symbol, such as AddTask, AddAction,
        // AddParameter and SetDefaults; those skip the whole target block below.
        var targetSymbol = target(intent);
        if (targetSymbol != null) {
            // Only a rename may target a symbol outside the TASK namespace; every other targeted
            // intent must name a task.
            if (!(intent instanceof SemanticEditIntent.RenameSymbol)
                    && targetSymbol.namespace() != SemanticModel.Namespace.TASK) {
                return rejected(snapshot, sourceDependencies, "EDIT_TARGET_KIND", null);
            }
            // An empty result from unique covers both a missing symbol and several candidates, so
            // both report EDIT_AMBIGUOUS_TARGET.
            var symbol = analysis.unique(targetSymbol).orElse(null);
            if (symbol == null) {
                return rejected(snapshot, sourceDependencies, "EDIT_AMBIGUOUS_TARGET", null);
            }
            impactedDocuments.add(symbol.anchor().documentId());
            // This checks only the declaring document. The same analyzer runs again after the
            // intent branches, over every impacted document collected by then.
            var impact = new EditImpactAnalyzer()
                    .assessSources(snapshot, impactedDocuments);
            if (!impact.allowed()) {
                return impactRejected(snapshot, sourceDependencies, impact);
            }
            var declaration = symbol.declaration();
            // The declaration must have a literal name, must not come from parser recovery, and
            // must have complete syntax coverage before any structural change is attempted.
            if (declaration.nameLiteral() == null
                    || declaration.recovered()
                    || declaration.coverage().syntax()
                    != SyntaxModel.Completeness.COMPLETE) {
                return rejected(snapshot, sourceDependencies,
                        "EDIT_UNSAFE_REGION", symbol.anchor());
            }
            // The field comes from SetField, RemoveField, or the input field of BindResult. Every
            // other intent yields null and skips the field checks.
            String fieldName = intent instanceof SemanticEditIntent.SetField set
                    ? set.field()
                    : intent instanceof SemanticEditIntent.RemoveField remove
                    ? remove.field()
                    : intent instanceof SemanticEditIntent.BindResult result
                    ? result.inputField() : null;
            if (fieldName != null) {
                // The field can only be validated against the inputs of a resolved operation on a
                // TASK declaration.
                if (declaration.kind() != SyntaxModel.DeclarationKind.TASK
                        || symbol.operation() == null) {
                    return rejected(snapshot, sourceDependencies,
                            "EDIT_UNKNOWN_SCHEMA", symbol.anchor());
                }
                if (declaration.body() == null) {
                    return rejected(snapshot, sourceDependencies,
                            "EDIT_UNSAFE_REGION", symbol.anchor());
                }
                // A reserved configuration field is rejected even if the operation lists it among
                // its inputs.
                if (DslVocabulary.reservedConfigurationFields().contains(fieldName)
                        || symbol.operation().inputs().stream()
                        .noneMatch(input -> input.name().equals(fieldName))) {
                    return rejected(snapshot, sourceDependencies,
                            "EDIT_UNKNOWN_FIELD", symbol.anchor());
                }
                var assignments = declaration.fields().stream()
                        .filter(field -> field.name().equals(fieldName)).toList();
                // Two or more existing assignments make it unclear which one to edit, so the edit
                // is refused rather than picking one.
                if (assignments.size() > 1) {
                    return rejected(snapshot, sourceDependencies,
                            "EDIT_MULTIPLE_ASSIGNMENTS", symbol.anchor());
                }
                // Finding no assignment only proves the field is unset when field-assignment
                // coverage is complete; otherwise an assignment may exist that the analysis did
                // not see.
                if (assignments.isEmpty()
                        && declaration.coverage().fieldAssignments()
                        != SyntaxModel.Completeness.COMPLETE) {
                    return rejected(snapshot, sourceDependencies,
                            "EDIT_FIELD_COVERAGE", symbol.anchor());
                }
                // With exactly one assignment, its value must be structured and must lie outside
                // guarded execution regions. The anchor points at the assignment span rather than
                // at the declaration.
                if (!assignments.isEmpty()
                        && (!structured(assignments.getFirst().value())
                        || ExecutionRegions.contains(
                        declaration.guardedExecution(),
                        assignments.getFirst().span()))) {
                    return rejected(snapshot, sourceDependencies,
                            "EDIT_UNSAFE_REGION", new SemanticModel.Anchor(
                            symbol.anchor().documentId(),
                            assignments.getFirst().span()));
                }
            }
            if (intent instanceof SemanticEditIntent.SetTaskOption option) {
                // A single option key that is not a string literal makes the whole option set
                // statically unknown, so the edit is rejected whichever option it names.
                if (declaration.options().stream().anyMatch(
                        entry -> !(entry.key() instanceof SyntaxModel.LiteralValue literal
                                && literal.value() instanceof String))) {
                    return rejected(snapshot, sourceDependencies,
                            "EDIT_OPTION_COVERAGE", symbol.anchor());
                }
                var entries = declaration.options().stream()
                        .filter(entry -> entry.key() instanceof SyntaxModel.LiteralValue literal
                                && option.option().equals(literal.value())).toList();
                if (entries.size() > 1) {
                    return rejected(snapshot, sourceDependencies,
                            "EDIT_MULTIPLE_OPTIONS", symbol.anchor());
                }
                // As with fields, an existing value is only replaced when it passes structured.
                if (!entries.isEmpty() && !structured(entries.getFirst().value())) {
                    return rejected(snapshot, sourceDependencies,
                            "EDIT_UNSAFE_REGION", symbol.anchor());
                }
            }
        }
        // Because && binds tighter than ||, a SetTaskOption counts only for dependsOn, after or
        // finalizedBy, and a SetField counts only when its new value contains a reference at some
        // depth.
        boolean graphChange = intent instanceof SemanticEditIntent.AddDependency
                || intent instanceof SemanticEditIntent.RemoveDependency
                || intent instanceof SemanticEditIntent.BindResult
                || intent instanceof SemanticEditIntent.SetDefaults
                || intent instanceof SemanticEditIntent.SetTaskOption option
                && List.of("dependsOn", "after", "finalizedBy").contains(option.option())
                || intent instanceof SemanticEditIntent.SetField field
                && references(field.value(), 0);
        // Renames and deletes are not graph changes, but they still need complete declarations and
        // references, since every use must be known.
        boolean closedReferences = graphChange
                || intent instanceof SemanticEditIntent.RenameSymbol
                || intent instanceof SemanticEditIntent.DeleteTask;
        if (closedReferences
                && (!analysis.capabilities().declarationsComplete()
                || !analysis.capabilities().referencesComplete())) {
            return rejected(snapshot, sourceDependencies,
                    "EDIT_REFERENCE_COVERAGE", null);
        }
        // A graph change also requires a complete graph; it reuses the same reason code as the
        // check above.
        if (graphChange && !analysis.capabilities().graphComplete()) {
            return rejected(snapshot, sourceDependencies,
                    "EDIT_REFERENCE_COVERAGE", null);
        }
        // Beyond the global flags, a rename also needs the reference set for this particular
        // target to be complete.
        if (intent instanceof SemanticEditIntent.RenameSymbol rename) {
            if (!snapshot.references().referencesTo(rename.target()).complete()) {
                return rejected(snapshot, sourceDependencies,
                        "EDIT_REFERENCE_COVERAGE", null);
            }
            try {
                // The final argument is false here and true in the delete branch. Any
                // IllegalArgumentException from the guard is reported as EDIT_ALIAS_ESCAPE.
                new AliasUseGuard().check(
                        snapshot,
                        analysis.unique(rename.target()).orElseThrow(),
                        false);
            } catch (IllegalArgumentException escaped) {
                return rejected(snapshot, sourceDependencies,
                        "EDIT_ALIAS_ESCAPE",
                        analysis.unique(rename.target()).orElseThrow().anchor());
            }
            // Each document holding a use is added to the set, so ownership and editability are
            // checked for every file the rename rewrites, not only the declaring one.
            snapshot.references().referencesTo(rename.target()).uses()
                    .forEach(reference ->
                            impactedDocuments.add(reference.anchor().documentId()));
        } else if (intent instanceof SemanticEditIntent.DeleteTask delete) {
            if (!snapshot.references().referencesTo(delete.target()).complete()) {
                return rejected(snapshot, sourceDependencies,
                        "EDIT_REFERENCE_COVERAGE", null);
            }
            var referencing = snapshot.references()
                    .referencesTo(delete.target()).uses();
            // Deletion never removes uses itself. Any remaining use rejects the edit, anchored at
            // the first use.
            if (!referencing.isEmpty()) {
                return rejected(snapshot, sourceDependencies,
                        "EDIT_REFERENCED_TARGET", referencing.getFirst().anchor());
            }
            try {
                new AliasUseGuard().check(
                        snapshot,
                        analysis.unique(delete.target()).orElseThrow(),
                        true);
            } catch (IllegalArgumentException escaped) {
                return rejected(snapshot, sourceDependencies,
                        "EDIT_ALIAS_ESCAPE",
                        analysis.unique(delete.target()).orElseThrow().anchor());
            }
        } else if (intent instanceof SemanticEditIntent.AddTask add) {
            // New declarations go into the named document and need complete declarations, but not
            // complete references.
            impactedDocuments.add(add.document());
            if (!analysis.capabilities().declarationsComplete()) {
                return rejected(snapshot, sourceDependencies,
                        "EDIT_REFERENCE_COVERAGE", null);
            }
        } else if (intent instanceof SemanticEditIntent.AddAction add) {
            impactedDocuments.add(add.document());
            if (!analysis.capabilities().declarationsComplete()) {
                return rejected(snapshot, sourceDependencies,
                        "EDIT_REFERENCE_COVERAGE", null);
            }
        } else if (intent instanceof SemanticEditIntent.AddParameter add) {
            impactedDocuments.add(add.document());
            if (!analysis.capabilities().declarationsComplete()) {
                return rejected(snapshot, sourceDependencies,
                        "EDIT_REFERENCE_COVERAGE", null);
            }
        } else if (intent instanceof SemanticEditIntent.SetDefaults defaults) {
            // SetDefaults has no target symbol. It is already a graph change, so the coverage
            // gates above have been applied, and here it only contributes its scope document.
            impactedDocuments.add(defaults.scopeDocument());
        }
        // The second ownership check spans every impacted document, including reference documents
        // added by a rename and the target documents of additions.
        var impact = new EditImpactAnalyzer().assessSources(snapshot, impactedDocuments);
        if (!impact.allowed()) {
            return impactRejected(snapshot, sourceDependencies, impact);
        }
        var openRequired = new ArrayList<URI>();
        for (var documentId : impactedDocuments) {
            SourceText source = snapshot.source(documentId).orElse(null);
            // A missing source or a non-editable stamp rejects at once, anchored at the document
            // with no span. Because this runs before the openness check, a read-only document is
            // never reported as needing to be opened.
            if (source == null || !source.stamp().editable()) {
                return rejected(snapshot, sourceDependencies, "EDIT_READONLY",
                        new SemanticModel.Anchor(documentId, null));
            }
            // A document without a buffer version counts as not open; the scan continues, so all
            // such documents are listed together.
            if (style.requireOpenDocuments() && source.stamp().bufferVersion() == null) {
                openRequired.add(documentId);
            }
        }
        // Both successful states share the dependency list. Only NEEDS_OPEN_DOCUMENTS carries a
        // reason, and it names the documents in impact-set order.
        var state = openRequired.isEmpty() ? EditCapability.State.ALLOWED
                : EditCapability.State.NEEDS_OPEN_DOCUMENTS;
        return new EditCapability(state,
                openRequired.isEmpty() ? List.of() : List.of(
                        reason(snapshot, "EDIT_OPEN_DOCUMENTS", null)),
                sourceDependencies, openRequired);
    }

    /**
     * Reports whether a value holds a ParameterRef or ResultFieldRef at any depth, searching
     * sequence items and mapping values (mapping keys are plain strings). For example,
     * Sequence[Literal, Mapping{a: ParameterRef}] reaches the reference at depth 2 and returns
     * true. A true result marks a SetField as a graph change and brings in the stricter coverage
     * gates.
     */
    private boolean references(EditableValue value, int depth) {
        // Beyond this nesting depth a reference is assumed to be present.
        if (depth > 16) {
            return true;
        }
        return switch (value) {
            case EditableValue.ResultFieldRef ignored -> true;
            case EditableValue.ParameterRef ignored -> true;
            case EditableValue.Sequence sequence ->
                    sequence.items().stream().anyMatch(item -> references(item, depth + 1));
            case EditableValue.Mapping mapping ->
                    mapping.entries().values().stream().anyMatch(item -> references(item, depth + 1));
            default -> false;
        };
    }

    /**
     * Builds one EDIT_SHARED_SOURCE reason that carries the impact's sources and the distinct
     * ownership context ids of those sources, in encounter order. reason() is used only for the
     * localized message.
     */
    private EditCapability impactRejected(
            AnalysisSnapshot snapshot,
            List<URI> sourceDependencies,
            EditImpactAnalyzer.EditImpact impact
    ) {
        return new EditCapability(
                EditCapability.State.REJECTED,
                List.of(new EditCapability.Reason(
                        "EDIT_SHARED_SOURCE",
                        reason(snapshot, "EDIT_SHARED_SOURCE", null).message(),
                        impact.sources(),
                        impact.sources().stream()
                                .flatMap(source -> snapshot.analysis().capture()
                                        .ownership().contexts(source.documentId()).stream())
                                .map(context -> context.id())
                                .distinct()
                                .toList())),
                sourceDependencies,
                List.of());
    }

    /**
     * For dependency edits, a FINALIZED_BY edge targets the producer and every other edge kind
     * targets the consumer. Intents not listed return null and skip the target checks.
     */
    private SemanticModel.SymbolId target(SemanticEditIntent intent) {
        return switch (intent) {
            case SemanticEditIntent.SetField edit -> edit.target();
            case SemanticEditIntent.RemoveField edit -> edit.target();
            case SemanticEditIntent.SetTaskOption edit -> edit.target();
            case SemanticEditIntent.AddDependency edit -> edit.kind() == PlanSemantics.EdgeKind.FINALIZED_BY
                    ? edit.producer()
                    : edit.consumer();
            case SemanticEditIntent.RemoveDependency edit -> edit.kind() == PlanSemantics.EdgeKind.FINALIZED_BY
                    ? edit.producer()
                    : edit.consumer();
            case SemanticEditIntent.BindResult edit -> edit.consumer();
            case SemanticEditIntent.RenameSymbol edit -> edit.target();
            case SemanticEditIntent.DeleteTask edit -> edit.target();
            default -> null;
        };
    }

    /**
     * Accepts only literals; lists of structured items; maps whose keys are all distinct string
     * literals and whose values are structured; calls to the five named functions with literal
     * arguments only; and a property read on such a result call. For example, map keys "a", "a"
     * give a distinct count of 1 against a size of 2, so the map is rejected. The cast to
     * LiteralValue is reached only after allMatch has confirmed every key, because &&
     * short-circuits.
     */
    private boolean structured(SyntaxModel.ValueExpression value) {
        return switch (value) {
            case SyntaxModel.LiteralValue ignored -> true;
            case SyntaxModel.ListValue list -> list.items().stream().allMatch(this::structured);
            case SyntaxModel.MapValue map -> map.entries().stream()
                    .allMatch(entry -> entry.key() instanceof SyntaxModel.LiteralValue literal
                            && literal.value() instanceof String
                            && structured(entry.value()))
                    && map.entries().stream()
                    .map(entry -> ((SyntaxModel.LiteralValue) entry.key()).value())
                    .distinct()
                    .count() == map.entries().size();
            case SyntaxModel.CallValue call -> List.of("file", "workPath",
                            "parameter", "result", "secret").contains(call.name())
                    && call.arguments().stream().allMatch(argument -> argument
                    instanceof SyntaxModel.LiteralValue);
            case SyntaxModel.PropertyValue property -> property.receiver()
                    instanceof SyntaxModel.CallValue receiver
                    && receiver.name().equals("result") && structured(receiver);
            default -> false;
        };
    }

    /**
     * Every rejection has exactly one reason and an empty open-document list.
     */
    private EditCapability rejected(
            AnalysisSnapshot snapshot,
            List<URI> sourceDependencies,
            String code,
            SemanticModel.Anchor anchor
    ) {
        return new EditCapability(EditCapability.State.REJECTED,
                List.of(reason(snapshot, code, anchor)), sourceDependencies, List.of());
    }

    /**
     * Shared within the package. Any language starting with "de" in any case, such as "de-CH",
     * selects German. Unknown codes fall back to a generic message, and a null anchor gives an
     * empty anchor list.
     */
    static EditCapability.Reason reason(
            AnalysisSnapshot snapshot,
            String code,
            SemanticModel.Anchor anchor
    ) {
        boolean german = snapshot.analysis().capture().configuration()
                .language().toLowerCase(Locale.ROOT).startsWith("de");
        String message = switch (code) {
            case "EDIT_ANALYSIS_LIMIT" -> german
                    ? "Die Analysegrenze ist erreicht. Bitte im Quelltext bearbeiten."
                    : "Analysis limit reached. Edit in source.";
            case "EDIT_AMBIGUOUS_TARGET" -> german
                    ? "Das Ziel fehlt oder ist mehrdeutig."
                    : "The target is missing or ambiguous.";
            case "EDIT_UNSAFE_REGION" -> german
                    ? "Dieser Codebereich ist nicht sicher strukturiert bearbeitbar."
                    : "This code region cannot be edited structurally with confidence.";
            case "EDIT_UNKNOWN_SCHEMA" -> german
                    ? "Die Operation hat kein eindeutiges Konfigurationsschema."
                    : "The operation has no unambiguous configuration schema.";
            case "EDIT_TARGET_KIND" -> german
                    ? "Diese Aktion ist für diesen Symboltyp nicht vorgesehen."
                    : "This action does not apply to this symbol kind.";
            case "EDIT_UNKNOWN_FIELD" -> german
                    ? "Das Feld fehlt im Schema oder ist reserviert."
                    : "The field is absent from the schema or reserved.";
            case "EDIT_MULTIPLE_ASSIGNMENTS" -> german
                    ? "Das Feld wird mehrfach zugewiesen. Bitte im Quelltext bearbeiten."
                    : "The field is assigned more than once. Edit in source.";
            case "EDIT_FIELD_COVERAGE" -> german
                    ? "Weitere Feldzuweisungen sind statisch nicht ausgeschlossen."
                    : "Additional field assignments cannot be ruled out statically.";
            case "EDIT_OPTION_COVERAGE" -> german
                    ? "Weitere Optionen sind statisch nicht ausgeschlossen."
                    : "Additional options cannot be ruled out statically.";
            case "EDIT_MULTIPLE_OPTIONS" -> german
                    ? "Diese Option wird mehrfach angegeben. Bitte im Quelltext bearbeiten."
                    : "This option occurs more than once. Edit in source.";
            case "EDIT_INCLUDE_PHASE_GUARD" -> german
                    ? "Strukturelle Include-Edits sind bis zur Footprintprüfung gesperrt."
                    : "Structural include edits are locked pending footprint verification.";
            case "EDIT_SHARED_SOURCE" -> german
                    ? "Die Quelle hat mehrere oder nicht vollständig bekannte Besitzer."
                    : "Source ownership is shared or incomplete.";
            case "EDIT_REFERENCE_COVERAGE" -> german
                    ? "Nicht alle relevanten Deklarationen und Referenzen sind bekannt."
                    : "Some relevant declarations or references are not known.";
            case "EDIT_REFERENCED_TARGET" -> german
                    ? "Das Ziel wird noch referenziert. Es gibt keine automatische Kaskadenlöschung."
                    : "The target is still referenced. Deletion does not cascade automatically.";
            case "EDIT_ALIAS_ESCAPE" -> german
                    ? "Die TaskRef-Variable wird ausserhalb der belegten GRETL-Referenzen verwendet. Bitte im Quelltext bearbeiten."
                    : "The TaskRef variable is used outside proven GRETL references. Edit in source.";
            case "EDIT_OPEN_DOCUMENTS" -> german
                    ? "Die Zieldateien müssen zuerst geöffnet und synchronisiert werden."
                    : "Open and synchronize the target documents first.";
            case "EDIT_READONLY" -> german
                    ? "Die Zieldatei ist nicht als bearbeitbare Quelle erfasst."
                    : "The target is not captured as an editable source.";
            default -> german
                    ? "Die Änderung ist unter diesen Voraussetzungen nicht sicher möglich."
                    : "The change is not safe under these preconditions.";
        };
        return new EditCapability.Reason(
                code,
                message,
                anchor == null ? List.of() : List.of(anchor));
    }
}
