/*
 * Rewrites a task's dependsOn, after and finalizedBy header options so that the declared plan
 * graph gains or loses one edge between two task symbols, and binds a consumer input field to a
 * producer result field. add and remove both start with checkTasks and then consult the before
 * analysis graph, returning early when the edge is already present or absent. Every text change
 * goes through the shared EditTransaction, and each mutation ends by registering an expect check
 * against the after graph. bind reuses add to create a missing DEPENDS_ON edge before it writes
 * the field reference.
 */
package ch.so.agi.gretl.tooling.edit;

import ch.so.agi.gretl.language.PlanSemantics;
import ch.so.agi.gretl.tooling.catalog.OperationCatalog;
import ch.so.agi.gretl.tooling.semantic.SemanticModel;
import ch.so.agi.gretl.tooling.source.SourceText;
import ch.so.agi.gretl.tooling.syntax.EffectiveOptions;
import ch.so.agi.gretl.tooling.syntax.SyntaxModel;
import ch.so.agi.gretl.tooling.syntax.TokenIndex;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

final class DependencySourceEdits {

    /**
     * Adds the edge producer→consumer of the given kind unless the before graph already has it.
     * The edit depends on what the option holds. An existing list gets the quoted name appended. A
     * present scalar that is not a null literal is wrapped into a two-element list. A missing
     * entry or a null literal is set to the name through HeaderSourceEdits.
     */
    void add(EditTransaction transaction,
            SemanticModel.SymbolId producer,
            SemanticModel.SymbolId consumer,
            PlanSemantics.EdgeKind kind) {
        checkTasks(transaction, producer, consumer);
        // A finalizedBy option is written on the producer and names the consumer. dependsOn and
        // after are written on the consumer and name the producer, so the declaring and referenced
        // symbols swap with the kind.
        SemanticModel.SymbolId declaring = kind == PlanSemantics.EdgeKind.FINALIZED_BY
                ? producer
                : consumer;
        SemanticModel.SymbolId referenced = kind == PlanSemantics.EdgeKind.FINALIZED_BY
                ? consumer
                : producer;
        // Adding an edge that already exists is a no-op and registers no expectation.
        if (has(transaction.before.analysis().graph(), producer, consumer, kind)) {
            return;
        }
        SemanticModel.Symbol symbol = transaction.symbol(declaring);
        String option = option(kind);
        SyntaxModel.MapEntry entry = entry(transaction, declaring, option);
        // The name is spelled as seen from the declaring symbol's scope, so it resolves from where
        // it is written.
        String name = transaction.spelling(symbol.scope(), referenced);
        if (entry != null && entry.value() instanceof SyntaxModel.ListValue list) {
            append(transaction, symbol, list,
                    SourceValueWriter.string(name, SyntaxModel.QuoteKind.SINGLE));
        } else if (entry != null && (!(entry.value() instanceof SyntaxModel.LiteralValue literal)
                || literal.value() != null)) {
            List<SemanticModel.Reference> previous = transaction.before.analysis()
                    .references()
                    .stream()
                    .filter(reference -> declaring.equals(reference.owner())
                            && reference.kind() == referenceKind(kind))
                    .toList();
            // The scalar is only wrapped when the declaring task owns exactly one resolved
            // reference of this kind, so the old text is known to be that reference. With zero
            // matches, two matches or an unresolved target, the method throws
            // EDIT_REFERENCE_COVERAGE.
            if (previous.size() != 1 || previous.getFirst().target().isEmpty()) {
                throw new IllegalArgumentException("EDIT_REFERENCE_COVERAGE");
            }
            // The old value text is kept verbatim as the first list element, followed by the new
            // single-quoted name.
            String old = transaction.source(symbol.anchor().documentId())
                    .slice(entry.value().span());
            transaction.replace(symbol.anchor().documentId(), entry.value().span(),
                    "["
                            + old
                            + ", "
                            + SourceValueWriter.string(name, SyntaxModel.QuoteKind.SINGLE)
                            + "]");
        } else {
            new HeaderSourceEdits().set(transaction, declaring, option,
                    new EditableValue.Literal(name));
        }
        // The after analysis must show the edge, otherwise the transaction's expectation fails.
        transaction.expect(after -> has(after.analysis().graph(), producer, consumer, kind));
    }

    /**
     * Removes the producer→consumer edge of the given kind from the declaring task's option. A
     * DEPENDS_ON removal is first checked so that no task loses a data predecessor that one of its
     * result references still relies on.
     */
    @SuppressWarnings("java:S3776")
    void remove(EditTransaction transaction,
            SemanticModel.SymbolId producer,
            SemanticModel.SymbolId consumer,
            PlanSemantics.EdgeKind kind) {
        checkTasks(transaction, producer, consumer);
        SemanticModel.SymbolId declaring = kind == PlanSemantics.EdgeKind.FINALIZED_BY
                ? producer
                : consumer;
        SemanticModel.SymbolId referenced = kind == PlanSemantics.EdgeKind.FINALIZED_BY
                ? consumer
                : producer;
        PlanSemantics.DeclaredGraph graph = transaction.before.analysis().graph();
        if (!has(graph, producer, consumer, kind)) {
            return;
        }
        // Builds a hypothetical graph with every edge that matches producer, consumer and kind
        // dropped, to test the effect of the removal before touching source.
        List<PlanSemantics.Edge> remaining = graph.edges()
                .stream()
                .filter(edge -> !edge.fromId().equals(producer.qualifiedName())
                        || !edge.toId().equals(consumer.qualifiedName())
                        || edge.kind() != kind)
                .toList();
        PlanSemantics.DeclaredGraph afterGraph =
                new PlanSemantics.DeclaredGraph(graph.nodes(), remaining);
        // Only DEPENDS_ON removals run this check. Resolved RESULT and RESULT_OPTIONAL references
        // are grouped by their owning task, and each owner's data predecessors in the hypothetical
        // graph are compared with the targets of its references.
        if (kind == PlanSemantics.EdgeKind.DEPENDS_ON) {
            Map<SemanticModel.SymbolId, List<SemanticModel.Reference>> owners =
                    transaction.before.analysis()
                            .references()
                            .stream()
                            .filter(reference -> reference.owner() != null
                                    && reference.owner().namespace()
                                            == SemanticModel.Namespace.TASK
                                    && (reference.kind()
                                                    == SemanticModel.ReferenceKind.RESULT
                                            || reference.kind()
                                                    == SemanticModel.ReferenceKind
                                                            .RESULT_OPTIONAL)
                                    && reference.target().isPresent())
                            .collect(Collectors.groupingBy(SemanticModel.Reference::owner));
            for (Map.Entry<SemanticModel.SymbolId, List<SemanticModel.Reference>> owner
                    : owners.entrySet()) {
                Set<String> afterPredecessors = new PlanSemantics()
                        .dataPredecessors(afterGraph, owner.getKey().qualifiedName());
                List<SemanticModel.Reference> lost = owner.getValue()
                        .stream()
                        .filter(reference -> !afterPredecessors.contains(
                                reference.target().orElseThrow().qualifiedName()))
                        .toList();
                if (lost.isEmpty()) {
                    continue;
                }
                // A lost target only counts when it was a data predecessor before the removal.
                // Targets that were already unreachable in the original graph do not block the
                // edit.
                Set<String> beforePredecessors = new PlanSemantics()
                        .dataPredecessors(graph, owner.getKey().qualifiedName());
                if (lost.stream().anyMatch(reference -> beforePredecessors.contains(
                        reference.target().orElseThrow().qualifiedName()))) {
                    throw new IllegalArgumentException("EDIT_RESULT_DEPENDENCY");
                }
            }
        }

        SemanticModel.Symbol symbol = transaction.symbol(declaring);
        SyntaxModel.MapEntry entry = entry(transaction, declaring, option(kind));
        // The edge is in the graph but the declaring task has no matching option entry, so there
        // is no source text to delete.
        if (entry == null) {
            throw new IllegalArgumentException("EDIT_REFERENCE_COVERAGE");
        }
        List<SemanticModel.Reference> references = transaction.before.analysis()
                .references()
                .stream()
                .filter(reference -> declaring.equals(reference.owner())
                        && reference.kind() == referenceKind(kind)
                        && reference.target().filter(referenced::equals).isPresent())
                .toList();
        // Exactly one reference from the declaring task to the referenced task must exist. Both
        // none and duplicates are rejected with EDIT_MULTIPLE_LINKS.
        if (references.size() != 1) {
            throw new IllegalArgumentException("EDIT_MULTIPLE_LINKS");
        }
        if (entry.value() instanceof SyntaxModel.ListValue list) {
            // The list item to delete is the one whose span contains the anchor of that single
            // reference.
            List<SyntaxModel.ValueExpression> values =
                    list.items()
                            .stream()
                            .filter(item -> item.span()
                                    .contains(references.getFirst().anchor().span()))
                            .toList();
            if (values.size() != 1) {
                throw new IllegalArgumentException("EDIT_REFERENCE_COVERAGE");
            }
            SyntaxModel.ValueExpression value = values.getFirst();
            SyntaxModel.ParsedDocument document =
                    transaction.before.document(symbol.anchor().documentId()).orElseThrow();
            // An item that contains a comment is refused rather than deleting the comment along
            // with it.
            if (document.tokens()
                    .within(value.span())
                    .stream()
                    .anyMatch(token -> token.channel() == TokenIndex.Channel.COMMENT)) {
                throw new IllegalArgumentException("EDIT_COMMENT_OWNERSHIP");
            }
            // Separator commas are CODE-channel "," tokens inside the list span but outside every
            // item, so commas nested inside an item value are not counted.
            List<TokenIndex.LexToken> commas = document.tokens()
                    .within(list.span())
                    .stream()
                    .filter(token -> token.channel() == TokenIndex.Channel.CODE
                            && token.text().equals(",")
                            && list.items()
                                    .stream()
                                    .noneMatch(item -> item.span().contains(token.span())))
                    .toList();
            // Prefers the first separator after the item, otherwise the last one before it. For
            // ['a', 'b', 'c'], removing 'b' deletes 'b' and the comma after it, while removing 'c'
            // deletes the comma before it. A one-item list has no separator, so only the item is
            // deleted.
            Optional<TokenIndex.LexToken> comma = commas.stream()
                    .filter(token -> token.span().startUtf16() >= value.span().endUtf16())
                    .findFirst()
                    .or(() -> commas.stream()
                            .filter(token -> token.span().endUtf16()
                                    <= value.span().startUtf16())
                            .reduce((first, last) -> last));
            transaction.edits(symbol.anchor().documentId()).deleteOwnedRegion(value.span());
            comma.ifPresent(token -> transaction.edits(symbol.anchor().documentId())
                    .deleteOwnedRegion(token.span()));
        } else {
            // A non-list value holds just this one reference, so the whole option is set to a null
            // literal through HeaderSourceEdits.
            new HeaderSourceEdits().set(transaction, declaring, option(kind),
                    new EditableValue.Literal(null));
        }
        transaction.expect(after -> !has(after.analysis().graph(), producer, consumer, kind));
    }

    /**
     * Binds a consumer input to a producer output after checking operations, the input field and
     * port compatibility. A DEPENDS_ON edge is added first, but only when the producer is not
     * already among the consumer's data predecessors. The field is then set to a ResultFieldRef.
     */
    void bind(EditTransaction transaction, SemanticEditIntent.BindResult intent) {
        checkTasks(transaction, intent.producer(), intent.consumer());
        SemanticModel.Symbol producer = transaction.symbol(intent.producer());
        SemanticModel.Symbol consumer = transaction.symbol(intent.consumer());
        // Both tasks need a known operation, and the output names "class" and "metaClass" are
        // refused before any lookup.
        if (producer.operation() == null
                || consumer.operation() == null
                || List.of("class", "metaClass").contains(intent.outputField())) {
            throw new IllegalArgumentException("EDIT_UNKNOWN_SCHEMA");
        }
        OperationCatalog.InputDescriptor input = consumer.operation()
                .inputs()
                .stream()
                .filter(field -> field.name().equals(intent.inputField()))
                .findFirst()
                .orElseThrow(() -> new IllegalArgumentException("EDIT_UNKNOWN_FIELD"));
        new PortCompatibility().require(transaction.before, intent.producer(),
                intent.outputField(), input.shape());
        if (!new PlanSemantics()
                .dataPredecessors(transaction.before.analysis().graph(),
                        intent.consumer().qualifiedName())
                .contains(intent.producer().qualifiedName())) {
            add(transaction, intent.producer(), intent.consumer(), PlanSemantics.EdgeKind.DEPENDS_ON);
        }
        new FieldSourceEdits().set(transaction, intent.consumer(), intent.inputField(),
                new EditableValue.ResultFieldRef(intent.producer(), intent.outputField()));
    }

    /**
     * Inserts text as a new last item of an existing bracketed list. A list whose closing bracket
     * is on the same line as its opening bracket is edited inline. Otherwise the item goes on its
     * own line just above the closing bracket.
     */
    private void append(EditTransaction transaction,
            SemanticModel.Symbol symbol,
            SyntaxModel.ListValue list,
            String text) {
        SourceText source = transaction.source(symbol.anchor().documentId());
        List<TokenIndex.LexToken> tokens =
                transaction.before.document(symbol.anchor().documentId())
                        .orElseThrow()
                        .tokens()
                        .significant()
                        .stream()
                        .filter(token -> list.span().contains(token.span()))
                        .toList();
        // The significant tokens in the list span must start with "[" and end with "]", otherwise
        // the list shape is not understood and the method throws.
        if (tokens.isEmpty()
                || !tokens.getFirst().text().equals("[")
                || !tokens.getLast().text().equals("]")) {
            throw new IllegalArgumentException("EDIT_UNSAFE_HEADER");
        }
        TokenIndex.LexToken close = tokens.getLast();
        // A trailing comma directly before "]" means no separator needs to be inserted.
        boolean comma = tokens.size() > 1
                && tokens.get(tokens.size() - 2).text().equals(",");
        int line = source.lines().positionAt(close.span().startUtf16()).line();
        if (line != source.lines().positionAt(list.span().startUtf16()).line()) {
            // The text from the start of the closing bracket's line up to "]" becomes the base
            // indent. Anything other than spaces or tabs there means "]" shares its line with
            // other code, so the method refuses.
            int start = source.lines().contentSpan(line).startUtf16();
            String indent = source.text().substring(start, close.span().startUtf16());
            if (!indent.chars().allMatch(character -> character == ' ' || character == '\t')) {
                throw new IllegalArgumentException("EDIT_UNSAFE_HEADER");
            }
            // The token just before "]" is the end of the last item, so the missing separator is
            // inserted right after it.
            if (!list.items().isEmpty() && !comma) {
                transaction.edits(symbol.anchor().documentId()).insert(
                        tokens.get(tokens.size() - 2).span().endUtf16(), ",");
            }
            // The default item indent is the bracket indent plus one style indentation unit. It is
            // replaced by the leading whitespace of the first item that starts its own line.
            String itemIndent = indent + transaction.style.indentation();
            for (SyntaxModel.ValueExpression item : list.items()) {
                int itemLine = source.lines().positionAt(item.span().startUtf16()).line();
                String leading = source.text().substring(
                        source.lines().contentSpan(itemLine).startUtf16(), item.span().startUtf16());
                // An empty prefix (the item sits at column 0) or a prefix that is not whitespace
                // (the item shares its line with "[" or another item) gives no usable indent.
                if (!leading.isEmpty()
                        && leading.chars().allMatch(character -> character == ' ' || character == '\t')) {
                    itemIndent = leading;
                    break;
                }
            }
            // Inserting at the start of the bracket's line puts the new item on a line of its own
            // above "]". For "[\n    'a'\n]", a comma goes after 'a' and "    'b'" plus the
            // end-of-line sequence is inserted before "]".
            transaction.edits(symbol.anchor().documentId()).insert(start,
                    itemIndent + text + source.preferredEol());
            return;
        }
        // Single-line case: ['a'] becomes ['a', 'b'], [] becomes ['b'], and ['a',] becomes
        // ['a','b'].
        transaction.edits(symbol.anchor().documentId()).insert(close.span().startUtf16(), (list.items().isEmpty() || comma
                ? ""
                : ", ") + text);
    }

    /**
     * Returns the effective entry for the option, or null when the declaration does not set it.
     * Declarations whose options are not fully known are refused, as are declarations that repeat
     * the option key.
     */
    private SyntaxModel.MapEntry entry(EditTransaction transaction,
            SemanticModel.SymbolId declaring,
            String option) {
        SyntaxModel.Declaration declaration = transaction.symbol(declaring).declaration();
        EffectiveOptions options = EffectiveOptions.of(declaration);
        if (!options.complete()) {
            throw new IllegalArgumentException("EDIT_OPTION_COVERAGE");
        }
        if (declaration.options()
                        .stream()
                        .filter(entry -> entry.key() instanceof SyntaxModel.LiteralValue
                                literal
                                && option.equals(literal.value()))
                        .count()
                > 1) {
            throw new IllegalArgumentException("EDIT_MULTIPLE_OPTIONS");
        }
        return options.entries().get(option);
    }

    /**
     * Matches an edge exactly on the qualified names of producer and consumer and on the kind.
     */
    private boolean has(PlanSemantics.DeclaredGraph graph,
            SemanticModel.SymbolId producer,
            SemanticModel.SymbolId consumer,
            PlanSemantics.EdgeKind kind) {
        return graph.edges()
                .stream()
                .anyMatch(edge -> edge.fromId().equals(producer.qualifiedName())
                        && edge.toId().equals(consumer.qualifiedName())
                        && edge.kind() == kind);
    }

    private String option(PlanSemantics.EdgeKind kind) {
        return switch (kind) {
            case DEPENDS_ON -> "dependsOn";
            case AFTER -> "after";
            case FINALIZED_BY -> "finalizedBy";
        };
    }

    private SemanticModel.ReferenceKind referenceKind(PlanSemantics.EdgeKind kind) {
        return switch (kind) {
            case DEPENDS_ON -> SemanticModel.ReferenceKind.DEPENDS_ON;
            case AFTER -> SemanticModel.ReferenceKind.AFTER;
            case FINALIZED_BY -> SemanticModel.ReferenceKind.FINALIZED_BY;
        };
    }

    /**
     * Both ends must be task symbols, and the analysis must have a complete graph and complete
     * references. The edits depend on the full edge and reference lists, so partial results are
     * rejected.
     */
    private void checkTasks(EditTransaction transaction,
            SemanticModel.SymbolId producer,
            SemanticModel.SymbolId consumer) {
        if (producer.namespace() != SemanticModel.Namespace.TASK
                || consumer.namespace() != SemanticModel.Namespace.TASK) {
            throw new IllegalArgumentException("EDIT_TARGET_KIND");
        }
        transaction.symbol(producer);
        transaction.symbol(consumer);
        if (!transaction.before.analysis().capabilities().graphComplete()
                || !transaction.before.analysis().capabilities().referencesComplete()) {
            throw new IllegalArgumentException("EDIT_REFERENCE_COVERAGE");
        }
    }
}
