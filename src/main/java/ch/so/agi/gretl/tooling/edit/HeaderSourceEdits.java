/*
 * Plans the edit of one task-header option on an EditTransaction. set validates the option and
 * value, then either returns without editing, replaces the value of the single existing entry, or
 * inserts a new "name: value" entry. The new entry goes into the header's option map, or becomes a
 * named call argument, or is appended after the header's tokens. optionMap, matchingSquare and
 * callClose find the insertion point by counting brackets over the header's significant tokens and
 * throw EDIT_UNSAFE_HEADER on layouts they cannot place. An edit registers an expectation that
 * re-analysis yields an equal effective option value, compared with FieldSourceEdits.same.
 */
package ch.so.agi.gretl.tooling.edit;

import ch.so.agi.gretl.language.DslVocabulary;
import ch.so.agi.gretl.tooling.semantic.SemanticModel;
import ch.so.agi.gretl.tooling.source.TextSpan;
import ch.so.agi.gretl.tooling.syntax.EffectiveOptions;
import ch.so.agi.gretl.tooling.syntax.SyntaxModel;
import ch.so.agi.gretl.tooling.syntax.TokenIndex;

import java.time.Duration;
import java.time.format.DateTimeParseException;
import java.util.ArrayDeque;
import java.util.List;
import java.util.Objects;

final class HeaderSourceEdits {
    /**
     * The early returns record no edit and register no expectation. They cover null on an absent
     * option, empty links on absent, empty or null links, and an already equal value.
     */
    void set(EditTransaction transaction, SemanticModel.SymbolId target, String option, EditableValue value) {
        validate(option, value);
        var symbol = transaction.symbol(target);
        var declaration = symbol.declaration();
        var effective = EffectiveOptions.of(declaration);
        // The expectation later reads the option back from EffectiveOptions, so editing requires
        // its coverage to be complete.
        if (!effective.complete()) {
            throw new IllegalArgumentException("EDIT_OPTION_COVERAGE");
        }
        var matches = declaration.options().stream()
                .filter(entry -> entry.key() instanceof SyntaxModel.LiteralValue key
                        && option.equals(key.value()))
                .toList();
        if (matches.size() > 1) {
            throw new IllegalArgumentException("EDIT_MULTIPLE_OPTIONS");
        }
        var fieldWriter = new FieldSourceEdits();
        if (matches.isEmpty() && value instanceof EditableValue.Literal literal && literal.value() == null) {
            return;
        }
        // For the three link options, null and an empty list count as the same thing. Example:
        // requesting [] while the header has dependsOn: [] or no dependsOn returns here unchanged.
        if ((option.equals("dependsOn") || option.equals("after") || option.equals("finalizedBy"))
                && emptyLinks(value) && (matches.isEmpty()
                || matches.getFirst().value() instanceof SyntaxModel.ListValue list && list.items().isEmpty()
                || matches.getFirst().value() instanceof SyntaxModel.LiteralValue literal && literal.value() == null)) {
            return;
        }
        if (!matches.isEmpty() && fieldWriter.same(matches.getFirst().value(), value, transaction, symbol.scope())) {
            return;
        }
        var replacement = transaction.writer(symbol).write(value);
        var source = transaction.source(symbol.anchor().documentId());
        var document = transaction.before.document(symbol.anchor().documentId())
                .orElseThrow();
        if (!matches.isEmpty()) {
            var old = matches.getFirst().value();
            // Opaque expressions are refused first, as EDIT_UNSAFE_REGION. Values containing
            // comments, which the replacement would overwrite, are refused as
            // EDIT_COMMENT_OWNERSHIP.
            if (old instanceof SyntaxModel.OpaqueExpression || document.tokens().within(old.span()).stream()
                    .anyMatch(token -> token.channel() == TokenIndex.Channel.COMMENT)) {
                throw new IllegalArgumentException(old instanceof SyntaxModel.OpaqueExpression
                        ? "EDIT_UNSAFE_REGION" : "EDIT_COMMENT_OWNERSHIP");
            }
            if (old instanceof SyntaxModel.LiteralValue literal && literal.literal() != null
                    && value instanceof EditableValue.Literal requested
                    && requested.value() instanceof String text) {
                replacement = SourceValueWriter.string(text, literal.literal().quotes());
            }
            transaction.replace(symbol.anchor().documentId(), old.span(), replacement);
        } else {
            var tokens = document.tokens().significant().stream()
                    .filter(token -> declaration.header().contains(token.span()))
                    .toList();
            var map = optionMap(declaration, tokens);
            if (map != null) {
                var inside = tokens.stream().filter(token -> map.contains(token.span())).toList();
                var close = inside.getLast();
                var empty = declaration.options().isEmpty();
                // An empty map "[:]" holds only its colon, so replacing that colon yields
                // "[option: V]", where V is the written value.
                if (empty) {
                    var colon = inside.stream().filter(token -> token.text().equals(":")).findFirst()
                            .orElseThrow(() -> new IllegalArgumentException("EDIT_UNSAFE_HEADER"));
                    transaction.replace(symbol.anchor().documentId(), colon.span(),
                            option + ": " + replacement);
                } else {
                    // A comma just before the closing "]" already separates the new entry, so no
                    // ", " is added.
                    var trailingComma = inside.size() > 1
                            && inside.get(inside.size() - 2).text().equals(",");
                    var separator = empty || trailingComma ? "" : ", ";
                    var openLine = source.lines().positionAt(map.startUtf16()).line();
                    var closeLine = source.lines().positionAt(close.span().startUtf16()).line();
                    // In a multi-line map, the new entry gets its own line before the closing
                    // bracket's line, which must start with only spaces and tabs. A comma is first
                    // appended after the last entry when none trails.
                    if (openLine != closeLine) {
                        var closeStart = source.lines().contentSpan(closeLine).startUtf16();
                        var closeIndentation = source.text().substring(closeStart, close.span().startUtf16());
                        if (!closeIndentation.chars().allMatch(character -> character == ' '
                                || character == '\t')) {
                            throw new IllegalArgumentException("EDIT_UNSAFE_HEADER");
                        }
                        if (!empty && !trailingComma) {
                            transaction.edits(symbol.anchor().documentId())
                                    .insert(inside.get(inside.size() - 2).span().endUtf16(), ",");
                        }
                        // The default is the bracket's indentation plus one style step. The loop
                        // replaces it with the indentation of the first existing key that starts
                        // its line after only whitespace.
                        var entryIndentation = closeIndentation + transaction.style.indentation();
                        for (var existingOption : declaration.options()) {
                            var entryLine = source.lines().positionAt(existingOption.key().span().startUtf16()).line();
                            var start = source.lines().contentSpan(entryLine).startUtf16();
                            var text = source.text().substring(start, existingOption.key().span().startUtf16());
                            if (!text.isEmpty() && text.chars().allMatch(character -> character == ' '
                                    || character == '\t')) {
                                entryIndentation = text;
                                break;
                            }
                        }
                        transaction.edits(symbol.anchor().documentId())
                                .insert(closeStart, entryIndentation + option + ": " + replacement
                                        + source.preferredEol());
                    } else {
                        // On one line the entry goes right before "]". Example: "[a: 1]" becomes
                        // "[a: 1, description: V]".
                        transaction.edits(symbol.anchor().documentId())
                                .insert(close.span().startUtf16(), separator + option + ": " + replacement);
                    }
                }
            } else {
                // Without a map, the option is appended as a named argument before the call's
                // closing parenthesis, or before its trailing comma, or else after the last
                // header token.
                var close = callClose(tokens);
                if (close >= 0) {
                    // The last code token ending at or before ")" decides placement. A trailing
                    // comma stays last, so "task(x,)" becomes "task(x, o: V,)". Otherwise the text
                    // goes directly before ")".
                    var previous = tokens.stream().filter(token -> token.channel() == TokenIndex.Channel.CODE
                            && token.span().endUtf16() <= close).reduce((first, last) -> last).orElseThrow();
                    transaction.edits(symbol.anchor().documentId())
                            .insert(previous.text().equals(",") ? previous.span().startUtf16() : close,
                                    ", " + option + ": " + replacement);
                } else {
                    // An empty header has nothing to attach to. A final comma gets the new text in
                    // front of it, as in the call case.
                    if (tokens.isEmpty()) {
                        throw new IllegalArgumentException("EDIT_UNSAFE_HEADER");
                    }
                    var last = tokens.getLast();
                    var after = last.text().equals(",")
                            ? last.span().startUtf16() : last.span().endUtf16();
                    transaction.edits(symbol.anchor().documentId())
                            .insert(after, ", " + option + ": " + replacement);
                }
            }
        }
        // Reading back through EffectiveOptions makes the check independent of where the entry was
        // written, whether in a map, a call argument or an appended entry.
        transaction.expect(after -> after.analysis().unique(target).map(current -> {
            var entry = EffectiveOptions.of(current.declaration()).entries().get(option);
            return entry != null && fieldWriter.same(entry.value(), value, transaction, symbol.scope());
        }).orElse(false));
    }

    private boolean emptyLinks(EditableValue value) {
        return value instanceof EditableValue.Literal literal && literal.value() == null
                || value instanceof EditableValue.Sequence sequence && sequence.items().isEmpty();
    }

    /**
     * The name must appear in the DSL vocabulary, and a null literal then passes for any such
     * name. Otherwise, description needs a non-blank string and timeout a positive ISO-8601
     * duration string. when is never editable, and the link options take a string or a list of
     * strings. Vocabulary options without a case here are rejected as unknown.
     */
    private void validate(String option, EditableValue value) {
        if (!DslVocabulary.taskOptions().contains(option)) {
            throw new IllegalArgumentException("EDIT_UNKNOWN_OPTION");
        }
        if (value instanceof EditableValue.Literal literal && literal.value() == null) {
            return;
        }
        switch (option) {
            case "description" -> {
                if (!(value instanceof EditableValue.Literal literal)
                        || !(literal.value() instanceof String text) || text.isBlank()) {
                    throw new IllegalArgumentException("EDIT_OPTION_TYPE");
                }
            }
            case "timeout" -> {
                if (!(value instanceof EditableValue.Literal literal)
                        || !(literal.value() instanceof String text)) {
                    throw new IllegalArgumentException("EDIT_OPTION_TYPE");
                }
                try {
                    // "PT30M" passes. "PT0S" and "-PT1S" parse but are zero or negative, and "30m"
                    // fails to parse; all three give EDIT_TIMEOUT.
                    if (Duration.parse(text).isNegative()
                            || Duration.parse(text).isZero()) {
                        throw new IllegalArgumentException("EDIT_TIMEOUT");
                    }
                } catch (DateTimeParseException invalid) {
                    throw new IllegalArgumentException("EDIT_TIMEOUT");
                }
            }
            case "when" -> throw new IllegalArgumentException("EDIT_OPAQUE_CONDITION");
            case "dependsOn", "after", "finalizedBy" -> {
                // A single value is checked as a one-item list, so "build" and ["build", "test"]
                // pass, while a number or a nested list does not.
                var values = value instanceof EditableValue.Sequence sequence
                        ? sequence.items() : List.of(value);
                if (values.stream().anyMatch(item -> !(item instanceof EditableValue.Literal literal)
                        || !(literal.value() instanceof String))) {
                    throw new IllegalArgumentException("EDIT_OPTION_TYPE");
                }
            }
            default -> throw new IllegalArgumentException("EDIT_UNKNOWN_OPTION");
        }
    }

    /**
     * Returns the span of the map literal holding the header's options, or null when they sit
     * outside any map. For each option, "[" indexes are pushed and popped at "]" over the tokens
     * before its key, and the innermost still-open bracket gives its enclosing map. All options
     * must share one map or all have none, and the map may not start after the name literal. With
     * no options, only an empty map before the name literal qualifies.
     */
    private TextSpan optionMap(SyntaxModel.Declaration declaration, List<TokenIndex.LexToken> tokens) {
        TextSpan shared = null;
        var discovered = false;
        for (var entry : declaration.options()) {
            var stack = new ArrayDeque<Integer>();
            for (var index = 0; index < tokens.size()
                    && tokens.get(index).span().startUtf16()
                    < entry.key().span().startUtf16(); index++) {
                if (tokens.get(index).channel() != TokenIndex.Channel.CODE) {
                    continue;
                }
                if (tokens.get(index).text().equals("[")) {
                    stack.push(index);
                } else if (tokens.get(index).text().equals("]") && !stack.isEmpty()) {
                    stack.pop();
                }
            }
            var map = stack.isEmpty() ? null : matchingSquare(tokens, stack.peek());
            if (map != null && declaration.nameLiteral() != null
                    && map.startUtf16() > declaration.nameLiteral().token().startUtf16()) {
                throw new IllegalArgumentException("EDIT_UNSAFE_HEADER");
            }
            // Options spread over two maps, or mixed between a map and no map, leave no single
            // place to insert.
            if (discovered && !Objects.equals(shared, map)) {
                throw new IllegalArgumentException("EDIT_UNSAFE_HEADER");
            }
            discovered = true;
            shared = map;
        }
        if (!declaration.options().isEmpty()) {
            return shared;
        }
        for (var index = 0; index < tokens.size(); index++) {
            var token = tokens.get(index);
            if (declaration.nameLiteral() != null
                    && token.span().startUtf16() >= declaration.nameLiteral().token().startUtf16()) {
                break;
            }
            if (token.channel() == TokenIndex.Channel.CODE && token.text().equals("[")) {
                var map = matchingSquare(tokens, index);
                // Only an empty map literal "[:]" can take the first option.
                var inside = tokens.stream()
                        .filter(candidate -> map.contains(candidate.span())
                                && !candidate.text().equals("[") && !candidate.text().equals("]"))
                        .toList();
                // The first "[" before the name literal decides: any other content, such as "[a]",
                // throws instead of searching further.
                if (inside.size() == 1 && inside.getFirst().text().equals(":")) {
                    return map;
                }
                throw new IllegalArgumentException("EDIT_UNSAFE_HEADER");
            }
        }
        // A null result sends set to the call-argument or append path.
        return shared;
    }

    /**
     * Counts nesting over code tokens from the "[" at index open, skipping other channels, and
     * returns the span up to the matching "]". An unclosed bracket throws.
     */
    private TextSpan matchingSquare(List<TokenIndex.LexToken> tokens, int open) {
        var depth = 0;
        for (var index = open; index < tokens.size(); index++) {
            var token = tokens.get(index);
            if (token.channel() != TokenIndex.Channel.CODE) {
                continue;
            }
            if (token.text().equals("[")) {
                depth++;
            } else if (token.text().equals("]") && --depth == 0) {
                return new TextSpan(tokens.get(open).span().startUtf16(), token.span().endUtf16());
            }
        }
        throw new IllegalArgumentException("EDIT_UNSAFE_HEADER");
    }

    /**
     * Returns the start offset of the ")" that closes a call opened by the header's second token.
     * Example: for tokens t ( 'x' ( ) ), depth goes 1, 2, 1, 0, and the last ")" is returned. The
     * result is -1 when the second token is not "(", or when the parentheses never close but the
     * last token is a comma. Otherwise an unclosed call throws.
     */
    private int callClose(List<TokenIndex.LexToken> tokens) {
        if (tokens.size() < 2 || !tokens.get(1).text().equals("(")) {
            return -1;
        }
        var depth = 0;
        for (var index = 1; index < tokens.size(); index++) {
            var token = tokens.get(index);
            if (token.channel() != TokenIndex.Channel.CODE) {
                continue;
            }
            if (token.text().equals("(")) {
                depth++;
            } else if (token.text().equals(")") && --depth == 0) {
                return token.span().startUtf16();
            }
        }
        if (!tokens.isEmpty() && tokens.getLast().text().equals(",")) {
            return -1;
        }
        throw new IllegalArgumentException("EDIT_UNSAFE_HEADER");
    }
}
