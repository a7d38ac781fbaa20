/*
 * Works out signature help for the cursor offset. signatureHelp collects candidate calls from
 * every parsed declaration: the declaration itself, its helper references, its inner invocations,
 * plus the settings directives of the same document. It keeps the candidates whose span encloses
 * the cursor and returns the first one, smallest span first, for which signature knows a parameter
 * list. signature fixes that list and moves the options entry to the front when options come
 * before the declaration name. It then picks the active parameter from the count of top-level
 * commas before the cursor, or from the declaration part or helper argument under the cursor.
 * opaqueAt drops candidates whose expression at the cursor is opaque.
 */
package ch.so.agi.gretl.tooling.query;

import ch.so.agi.gretl.tooling.catalog.OperationCatalog;
import ch.so.agi.gretl.tooling.semantic.SemanticModel;
import ch.so.agi.gretl.tooling.source.TextSpan;
import ch.so.agi.gretl.tooling.syntax.SettingsDocumentParser;
import ch.so.agi.gretl.tooling.syntax.SyntaxModel;
import ch.so.agi.gretl.tooling.syntax.TokenIndex;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;

final class SignatureQueries {
    /**
     * A candidate sets declaration for declaration headers and helper for reference calls, and
     * sets neither for inner invocations and settings directives, which then rely only on the
     * comma count in signature.
     */
    private record Candidate(
            String name,
            TextSpan span,
            SyntaxModel.Declaration declaration,
            SyntaxModel.CallValue helper) {
        /**
         * Used for inner invocations and settings directives, which carry no declaration or helper
         * call.
         */
        Candidate(String name, TextSpan span) {
            this(name, span, null, null);
        }
    }

    /**
     * Span bounds are inclusive at both ends, so a cursor just after a closing token still
     * matches. If the smallest enclosing candidate has an unknown name, signature returns empty
     * and the next larger one is tried. For example, with the cursor inside file("x") inside a
     * task header, the file span is shorter and wins.
     */
    Optional<QueryResults.SignatureInfo> signatureHelp(QueryContext context) {
        Optional<TokenIndex.LexToken> token = context.tokens()
                .flatMap(value -> value.at(context.offsetUtf16()));
        // A cursor inside a comment or opaque token never gets help, even when it lies within a
        // call span.
        if (token.isPresent()
                && (token.get().channel() == TokenIndex.Channel.COMMENT
                || token.get().channel() == TokenIndex.Channel.OPAQUE)) {
            return Optional.empty();
        }
        ArrayList<Candidate> calls = new ArrayList<>();
        context.document().ifPresent(document -> {
            for (SyntaxModel.Declaration declaration : document.declarations()) {
                // Only the declaration header is skipped when its operation or an option value is
                // opaque at the cursor; its references and invocations are still collected.
                if (!opaqueAt(declaration.operation(), context.offsetUtf16())
                        && declaration.options().stream().noneMatch(
                        entry -> opaqueAt(entry.value(), context.offsetUtf16()))) {
                    // These keys must match the cases in signature. PARAMETER uses
                    // "parameterDeclaration" so it does not clash with the parameter(...) helper,
                    // and the label is turned back into "parameter" later.
                    String name = switch (declaration.kind()) {
                        case TASK -> "task";
                        case ACTION -> "action";
                        case PARAMETER -> "parameterDeclaration";
                        case DEFAULTS -> "defaults";
                        case CLEANUP -> "cleanup";
                        case INCLUDE -> "include";
                    };
                    calls.add(new Candidate(name, declaration.header(), declaration, null));
                }
                for (SyntaxModel.CallValue call : declaration.references()) {
                    if (call.arguments().stream().noneMatch(
                            argument -> opaqueAt(argument, context.offsetUtf16()))) {
                        calls.add(new Candidate(call.name(), call.span(), null, call));
                    }
                }
                for (SyntaxModel.InnerInvocation inner : declaration.invocations()) {
                    // The signature of an inner invocation ends where its closure body begins.
                    int end = inner.body() == null
                            ? inner.span().endUtf16()
                            : inner.body().startUtf16();
                    calls.add(new Candidate(
                            "ctx.run",
                            new TextSpan(inner.span().startUtf16(), end)));
                }
            }
        });
        // settings may be null, and its directives only count when the settings source is the
        // document being queried.
        SettingsDocumentParser.SettingsDocument settings = context.snapshot().analysis().capture()
                .project().settings();
        if (settings != null
                && settings.source().stamp().documentId().equals(context.documentId())) {
            settings.directives().forEach(
                    (name, span) -> calls.add(new Candidate(name, span)));
        }
        // The innermost enclosing call wins.
        return calls.stream()
                .filter(call -> call.span() != null
                        && call.span().startUtf16() <= context.offsetUtf16()
                        && context.offsetUtf16() <= call.span().endUtf16())
                .sorted(Comparator.comparingInt(call -> call.span().length()))
                .map(call -> signature(context, call))
                .flatMap(Optional::stream)
                .findFirst();
    }

    /**
     * Returns true only when position lies in an OpaqueExpression reached through nested lists,
     * map keys or values, or call arguments, each of which contains position. It returns false for
     * null, for a span that does not contain position, and for every other expression kind.
     */
    private boolean opaqueAt(SyntaxModel.ValueExpression value, int position) {
        if (value == null || !value.span().contains(position)) return false;
        return switch (value) {
            case SyntaxModel.OpaqueExpression ignored -> true;
            case SyntaxModel.ListValue list -> list.items().stream().anyMatch(
                    item -> opaqueAt(item, position));
            case SyntaxModel.MapValue map -> map.entries().stream().anyMatch(
                    entry -> opaqueAt(entry.value(), position)
                            || opaqueAt(entry.key(), position));
            case SyntaxModel.CallValue call -> call.arguments().stream().anyMatch(
                    argument -> opaqueAt(argument, position));
            default -> false;
        };
    }

    private Optional<QueryResults.SignatureInfo> signature(
            QueryContext context,
            Candidate call) {
        // Names with no case here yield an empty list, and so an empty result.
        List<String> parameters = switch (call.name()) {
            case "task" -> List.of(
                    "name: String",
                    "operation: OperationType",
                    "options: [dependsOn, after, finalizedBy, description, when: Closure, timeout: positive ISO-8601 Duration]",
                    "configuration: Closure");
            case "action" -> List.of(
                    "name: String",
                    "options: [dependsOn, after, finalizedBy, description, when: Closure, timeout: positive ISO-8601 Duration]",
                    "body: Closure");
            case "parameterDeclaration" -> List.of(
                    "name: String",
                    "options: [type: text|boolean|integer|path, required: boolean, description: String, defaultValue]");
            case "parameter" -> List.of(
                    "name: String",
                    "type: Class (optional; integer resolves to Long)");
            case "result" -> List.of("task: String (ResultView) | TaskRef (raw result)");
            case "resultOptional" -> List.of("task: String | TaskRef (Optional)");
            case "file" -> List.of("jobRelativePath: String");
            case "workPath" -> List.of("workRelativePath: String");
            case "secret" -> List.of("alias: String");
            case "defaults" -> List.of("targets: String...");
            case "include" -> List.of("projectPaths: String...");
            case "cleanup" -> List.of("name: String (optional)", "body: Closure");
            case "ctx.run" -> List.of("operation: OperationType", "configuration: Closure");
            default -> List.of();
        };
        if (parameters.isEmpty()) return Optional.empty();
        // Named options written before the declaration name move the options parameter to the front.
        boolean leadingOptions = call.declaration() != null
                && call.declaration().nameLiteral() != null
                && call.declaration().options().stream().anyMatch(entry ->
                entry.key().span().startUtf16()
                        < call.declaration().nameLiteral().token().startUtf16());
        // Only task, action and parameterDeclaration are reordered. For task, [name, operation,
        // options, configuration] becomes [options, name, operation, configuration]. For the other
        // two, options moves from index 1 to 0.
        if (leadingOptions
                && List.of("task", "action", "parameterDeclaration")
                .contains(call.name())) {
            ArrayList<String> reordered = new ArrayList<>(parameters);
            int optionIndex = call.name().equals("task") ? 2 : 1;
            String options = reordered.remove(optionIndex);
            reordered.addFirst(options);
            parameters = List.copyOf(reordered);
        }
        // Only CODE tokens that start before the cursor are counted. If the first depth-0 bracket
        // is "(", commas at depth 1 count, which are the call's own argument separators. Otherwise
        // commas at depth 0 count, for call syntax without parentheses. For example, for task("a",
        // Op, | there are two commas, so the active parameter is 2 (options), while commas inside
        // [x, y] are ignored.
        int depth = 0;
        int commas = 0;
        boolean rootParen = false;
        for (TokenIndex.LexToken token : context.tokens().orElseThrow()
                .within(call.span())) {
            if (token.span().startUtf16() >= context.offsetUtf16()) break;
            if (token.channel() != TokenIndex.Channel.CODE) continue;
            String text = token.text();
            if (text.equals("(") || text.equals("[") || text.equals("{")) {
                if (depth == 0 && text.equals("(")) rootParen = true;
                depth++;
            } else if (text.equals(")") || text.equals("]") || text.equals("}")) {
                depth--;
            } else if (text.equals(",") && depth == (rootParen ? 1 : 0)) {
                commas++;
            }
        }
        // Clamped so that extra commas keep the last parameter active.
        int active = Math.min(commas, parameters.size() - 1);
        SyntaxModel.Declaration declaration = call.declaration();
        // Where the cursor sits inside an option entry, the name literal or the operation
        // expression, that overrides the comma count. The indices follow the possibly reordered
        // list: with leading options, name is 1 and operation is 2.
        if (declaration != null) {
            int optionIndex = leadingOptions ? 0
                    : (call.name().equals("task") ? 2 : 1);
            if (declaration.options().stream().anyMatch(entry ->
                    entry.span().contains(context.offsetUtf16()))) {
                active = Math.min(optionIndex, parameters.size() - 1);
            } else if (declaration.nameLiteral() != null
                    && declaration.nameLiteral().token().contains(context.offsetUtf16())) {
                active = leadingOptions ? 1 : 0;
            } else if (declaration.operation() != null
                    && declaration.operation().span().contains(context.offsetUtf16())) {
                active = leadingOptions ? 2 : 1;
            }
        } else if (call.helper() != null) {
            // The last argument whose span contains the cursor sets the active index, clamped to
            // the parameter count.
            for (int index = 0; index < call.helper().arguments().size(); index++) {
                if (call.helper().arguments().get(index).span()
                        .contains(context.offsetUtf16())) {
                    active = Math.min(index, parameters.size() - 1);
                }
            }
        }
        String name = call.name().equals("parameterDeclaration")
                ? "parameter"
                : call.name();
        // The label looks like file(jobRelativePath: String). The final field is "GRETL " followed
        // by the catalog's DSL version, or "GRETL DSL" when no catalog is available.
        return Optional.of(new QueryResults.SignatureInfo(
                new SemanticModel.Anchor(context.documentId(), call.span()),
                name + "(" + String.join(", ", parameters) + ")",
                parameters,
                active,
                "GRETL " + context.snapshot().analysis().capture().catalog().result()
                        .catalog().map(OperationCatalog::dslVersion).orElse("DSL")));
    }
}
