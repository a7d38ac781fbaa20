/*
 * Plans the source edits that set or remove one field assignment in a declaration's body. It works
 * through an EditTransaction, which supplies the pre-edit analysis, the source text and the edit
 * buffers. set checks the value against the operation's input schema. It then replaces the value
 * span of the single existing assignment, or inserts a new "name = value" line before the body's
 * closing brace. remove deletes the single assignment's owned region. Both register an expectation
 * on the re-analysed result, and the structural comparison in same decides both whether an edit is
 * needed and whether that expectation holds.
 */
package ch.so.agi.gretl.tooling.edit;

import ch.so.agi.gretl.language.ProjectNameRules;
import ch.so.agi.gretl.tooling.semantic.AnalysisSnapshot;
import ch.so.agi.gretl.tooling.semantic.SemanticModel;
import ch.so.agi.gretl.tooling.source.TextSpan;
import ch.so.agi.gretl.tooling.syntax.SyntaxModel;
import ch.so.agi.gretl.tooling.syntax.TokenIndex;

import java.net.URI;
import java.util.List;
import java.util.Objects;
import java.util.stream.IntStream;

final class FieldSourceEdits {
    /**
     * Every refusal throws IllegalArgumentException with an EDIT_ code, and each check runs before
     * the replace or insert it guards is recorded.
     */
    void set(EditTransaction transaction, SemanticModel.SymbolId target, String field, EditableValue value) {
        var symbol = transaction.symbol(target);
        var declaration = symbol.declaration();
        if (symbol.operation() == null) {
            throw new IllegalArgumentException("EDIT_UNKNOWN_SCHEMA");
        }
        var input = symbol.operation().inputs().stream()
                .filter(candidate -> candidate.name().equals(field))
                .findFirst()
                .orElseThrow(() -> new IllegalArgumentException("EDIT_UNKNOWN_FIELD"));
        // The value is checked against the input's shape using the pre-edit analysis, before any
        // text is written for it.
        new PortCompatibility().dependencies(transaction.before, value, input.shape());
        var matches = declaration.fields().stream()
                .filter(assignment -> assignment.name().equals(field))
                .toList();
        // With several assignments of one name, no single value span can be chosen, so the edit is
        // refused.
        if (matches.size() > 1) {
            throw new IllegalArgumentException("EDIT_MULTIPLE_ASSIGNMENTS");
        }
        // When the only assignment already holds an equal value, nothing is written. The
        // expectation is still registered so that re-analysis confirms the field.
        if (matches.size() == 1 && same(matches.getFirst().value(), value, transaction, symbol.scope())) {
            transaction.expect(after -> matching(after, target, field, value, transaction, symbol.scope()));
            return;
        }
        var replacementText = transaction.writer(symbol).write(value);
        if (matches.size() == 1) {
            var old = matches.getFirst().value();
            // A string that replaces a quoted string reuses the old literal's quotes, so a
            // single-quoted value stays single-quoted instead of following the writer's default.
            if (old instanceof SyntaxModel.LiteralValue literal && literal.literal() != null
                    && value instanceof EditableValue.Literal requested
                    && requested.value() instanceof String text) {
                replacementText = SourceValueWriter.string(text, literal.literal().quotes());
            }
            // Comments inside the old value would be overwritten by the replacement, so such a
            // value is refused.
            rejectComments(transaction, symbol.anchor().documentId(), old.span());
            transaction.replace(symbol.anchor().documentId(), old.span(), replacementText);
        } else {
            // The name is written bare on the left of "name = value", so it must be a plain
            // identifier.
            if (!field.matches("[A-Za-z_][A-Za-z0-9_]*")) {
                throw new IllegalArgumentException("EDIT_FIELD_SYNTAX");
            }
            if (declaration.locals().stream().anyMatch(local -> local.name().equals(field))) {
                throw new IllegalArgumentException("EDIT_SHADOWED_FIELD");
            }
            var source = transaction.source(symbol.anchor().documentId());
            // The new line goes right before the body's last character, which must be its closing
            // brace.
            var close = declaration.body().endUtf16() - 1;
            if (source.text().charAt(close) != '}') {
                throw new IllegalArgumentException("EDIT_UNSAFE_REGION");
            }
            var eol = source.preferredEol();
            var closePosition = source.lines().positionAt(close);
            var closeLine = source.lines().contentSpan(closePosition.line());
            var closeIndent = source.text().substring(closeLine.startUtf16(), close);
            // If only spaces and tabs precede the brace, the new line is inserted at the start of
            // the brace's line. Otherwise it begins with a line break at the brace. Example: in
            // "task t { a = 1 }", the text eol + indent + "f = v" + eol + declaration indent goes
            // before "}", which then sits on its own line.
            var closeOwnsLine = closeIndent.chars().allMatch(character -> character == ' '
                    || character == '\t');
            var insertAt = closeOwnsLine ? closeLine.startUtf16() : close;
            var before = closeOwnsLine ? "" : eol;
            var declarationText = source.lines().lineText(source.lines()
                    .positionAt(declaration.span().startUtf16()).line());
            // A byte order mark at the start of the declaration's line is skipped so it is not
            // copied into the indentation.
            var bom = declarationText.startsWith("\uFEFF") ? 1 : 0;
            var declarationIndent = bom;
            while (declarationIndent < declarationText.length()
                    && (declarationText.charAt(declarationIndent) == ' '
                    || declarationText.charAt(declarationIndent) == '\t')) {
                declarationIndent++;
            }
            var declarationIndentText = declarationText.substring(bom, declarationIndent);
            var fieldIndent = declarationIndentText + transaction.style.indentation();
            // When the first existing assignment starts its line after only spaces and tabs, that
            // prefix replaces the default indentation. A body whose fields use two spaces
            // therefore gets two spaces for the new one too.
            if (!declaration.fields().isEmpty()) {
                var first = declaration.fields().getFirst();
                var firstLine = source.lines().positionAt(first.span().startUtf16()).line();
                var line = source.lines().contentSpan(firstLine);
                var detected = source.text().substring(line.startUtf16(), first.span().startUtf16());
                if (!detected.isEmpty() && detected.chars().allMatch(character -> character == ' '
                        || character == '\t')) {
                    fieldIndent = detected;
                }
            }
            var insertion = before + fieldIndent + field + " = " + replacementText + eol
                    + (closeOwnsLine ? "" : declarationIndentText);
            transaction.edits(symbol.anchor().documentId()).insert(insertAt, insertion);
        }
        // After either path, the re-analysed target must have exactly one assignment of the field
        // that equals the requested value.
        transaction.expect(after -> matching(after, target, field, value, transaction, symbol.scope()));
    }

    /**
     * When no assignment exists, no text changes but the expectation that the field is absent is
     * still registered. Removing an absent field is therefore a no-op plan.
     */
    void remove(EditTransaction transaction, SemanticModel.SymbolId target, String field) {
        var symbol = transaction.symbol(target);
        var matches = symbol.declaration().fields().stream()
                .filter(assignment -> assignment.name().equals(field))
                .toList();
        if (matches.size() > 1) {
            throw new IllegalArgumentException("EDIT_MULTIPLE_ASSIGNMENTS");
        }
        if (!matches.isEmpty()) {
            if (symbol.operation() == null) {
                throw new IllegalArgumentException("EDIT_UNKNOWN_SCHEMA");
            }
            // Only inputs that are required and have no default block removal.
            if (symbol.operation().inputs().stream()
                    .anyMatch(input -> input.name().equals(field) && input.required() && !input.hasDefault())) {
                throw new IllegalArgumentException("EDIT_REQUIRED_FIELD");
            }
            rejectComments(transaction, symbol.anchor().documentId(), matches.getFirst().span());
            transaction.edits(symbol.anchor().documentId()).deleteOwnedRegion(matches.getFirst().span());
        }
        transaction.expect(after -> after.analysis().unique(target)
                .map(current -> current.declaration().fields().stream()
                        .noneMatch(assignment -> assignment.name().equals(field)))
                .orElse(false));
    }

    /**
     * Gives false when the target no longer resolves to a unique symbol after re-analysis, or when
     * it has zero or several assignments of the field.
     */
    private boolean matching(AnalysisSnapshot after, SemanticModel.SymbolId target, String field,
            EditableValue desired, EditTransaction transaction, String scope) {
        return after.analysis().unique(target).map(symbol -> {
            var matches = symbol.declaration().fields().stream()
                    .filter(assignment -> assignment.name().equals(field))
                    .toList();
            return matches.size() == 1 && same(matches.getFirst().value(), desired, transaction, scope);
        }).orElse(false);
    }

    /**
     * Compares a parsed expression with a requested value by structure rather than text, recursing
     * through lists and maps. Quoting, layout and map entry order do not matter. List items must
     * match in order. References match only in call form, for example a call named "file" whose
     * one literal argument equals the path.
     */
    boolean same(SyntaxModel.ValueExpression existing, EditableValue expected,
            EditTransaction transaction, String scope) {
        return switch (expected) {
            case EditableValue.Literal literal ->
                    existing instanceof SyntaxModel.LiteralValue actual
                            && Objects.equals(actual.value(), literal.value());
            case EditableValue.Sequence sequence ->
                    existing instanceof SyntaxModel.ListValue list
                            && list.items().size() == sequence.items().size()
                            && IntStream.range(0, list.items().size())
                            .allMatch(index -> same(list.items().get(index),
                                    sequence.items().get(index), transaction, scope));
            // Non-literal keys all map to null, so two such keys, or a repeated literal key, lower
            // the distinct count and make the maps unequal. Together with equal sizes and every
            // key being present, this pairs the entries one to one.
            case EditableValue.Mapping mapping ->
                    existing instanceof SyntaxModel.MapValue map
                            && map.entries().size() == mapping.entries().size()
                            && map.entries().stream()
                            .map(entry -> entry.key() instanceof SyntaxModel.LiteralValue key
                                    ? key.value() : null)
                            .distinct().count() == map.entries().size()
                            && map.entries().stream().allMatch(entry ->
                                    entry.key() instanceof SyntaxModel.LiteralValue key
                                            && key.value() instanceof String name
                                            && mapping.entries().containsKey(name)
                                            && same(entry.value(), mapping.entries().get(name),
                                            transaction, scope));
            case EditableValue.ParameterRef parameter ->
                    symbolCall(existing, "parameter", parameter.parameter(), transaction, scope);
            case EditableValue.JobFileRef file ->
                    call(existing, "file", file.path());
            case EditableValue.WorkPathRef workPath ->
                    call(existing, "workPath", workPath.path());
            case EditableValue.SecretAliasRef secret ->
                    call(existing, "secret", secret.alias());
            // A result reference must be a property read whose receiver is a "result" call naming
            // the producer, with the property equal to the output field.
            case EditableValue.ResultFieldRef result ->
                    existing instanceof SyntaxModel.PropertyValue property
                            && property.property().equals(result.outputField())
                            && symbolCall(property.receiver(), "result", result.producer(),
                            transaction, scope);
        };
    }

    /**
     * In project mode the string argument is resolved relative to the scope's qualified name via
     * ProjectNameRules before being compared with the target's qualified name. Otherwise the
     * string itself must equal that name. An IllegalArgumentException from parsing or resolving
     * yields false rather than failing the edit.
     */
    private boolean symbolCall(SyntaxModel.ValueExpression value, String function,
            SemanticModel.SymbolId target, EditTransaction transaction, String scope) {
        if (!(value instanceof SyntaxModel.CallValue call)
                || !call.name().equals(function) || call.arguments().size() != 1
                || !(call.arguments().getFirst() instanceof SyntaxModel.LiteralValue literal)
                || !(literal.value() instanceof String reference)) {
            return false;
        }
        try {
            var actual = transaction.before.analysis().capture().project().projectMode()
                    ? ProjectNameRules.parseQualified(scope).resolveReference(reference)
                    : reference;
            return actual.equals(target.qualifiedName());
        } catch (IllegalArgumentException ignored) {
            return false;
        }
    }

    private boolean call(SyntaxModel.ValueExpression value, String function, String expected) {
        return value instanceof SyntaxModel.CallValue call
                && call.name().equals(function) && call.arguments().size() == 1
                && call.arguments().getFirst() instanceof SyntaxModel.LiteralValue literal
                && expected.equals(literal.value());
    }

    /**
     * Reads tokens from the document as it was before the transaction, so the span's original
     * offsets line up with the comment tokens found.
     */
    private void rejectComments(EditTransaction transaction, URI id, TextSpan span) {
        var document = transaction.before.document(id).orElseThrow();
        if (document.tokens().within(span).stream()
                .anyMatch(token -> token.channel() == TokenIndex.Channel.COMMENT)) {
            throw new IllegalArgumentException("EDIT_COMMENT_OWNERSHIP");
        }
    }
}
