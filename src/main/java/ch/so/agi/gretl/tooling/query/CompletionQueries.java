/*
 * Builds the completion proposals for a cursor offset in a GRETL DSL document or a project
 * settings file, using the token index, syntax model and semantic analysis reached through a
 * QueryContext. complete tries include-path completion first, then rules out comments, opaque code
 * and over-budget token indexes, then checks in turn: semantic references, declaration parts
 * (result properties, reference calls, operation names, fields, body gaps, header options) and
 * finally top-level keywords. The first branch that touches the cursor decides the answer and
 * later branches are not tried. Every branch fills one shared list through the helper methods and
 * returns it via finish, which removes duplicates and sorts by label.
 */
package ch.so.agi.gretl.tooling.query;

import ch.so.agi.gretl.language.DslVocabulary;
import ch.so.agi.gretl.language.ProjectNameRules;
import ch.so.agi.gretl.tooling.catalog.OperationCatalog;
import ch.so.agi.gretl.tooling.edit.SourceValueWriter;
import ch.so.agi.gretl.tooling.query.QueryResults.CompletionProposal;
import ch.so.agi.gretl.tooling.semantic.SemanticModel;
import ch.so.agi.gretl.tooling.source.TextSpan;
import ch.so.agi.gretl.tooling.syntax.SyntaxModel;
import ch.so.agi.gretl.tooling.syntax.TokenIndex.Channel;
import ch.so.agi.gretl.tooling.syntax.TokenIndex.LexToken;

import java.util.ArrayList;
import java.util.List;

final class CompletionQueries {
    /**
     * Checks run from the most specific site to the least; a branch that matches the cursor
     * returns even when it found nothing, so an empty list there does not fall through to the
     * keyword proposals.
     */
    List<CompletionProposal> complete(QueryContext context) {
        var includePaths = new IncludePathQueries().complete(context);
        // An applicable include site wins even when its item list is empty, so paths are never
        // mixed with other proposals.
        if (includePaths.applicable()) return includePaths.items();
        // Every later step calls orElseThrow on the token index, so a missing index or one whose
        // budget ran out yields no proposals instead of an exception.
        if (context.tokens().isEmpty() || context.tokens().orElseThrow().budgetExceeded()) return List.of();
        var token = context.tokens().orElseThrow().at(context.offsetUtf16());
        if (token.isPresent() && (token.get().channel() == Channel.COMMENT || token.get().channel() == Channel.OPAQUE)) return List.of();
        // At the very end of a comment the lookup at the offset itself can find nothing, so the
        // character just before the cursor is checked as well.
        if (token.isEmpty() && context.offsetUtf16() > 0
                && context.tokens().orElseThrow().at(context.offsetUtf16() - 1)
                .filter(value -> value.channel() == Channel.COMMENT).isPresent()) return List.of();
        var result = new ArrayList<CompletionProposal>();
        var analysis = context.snapshot().analysis();
        // Only references of an accepted application, anchored in this document and touching the
        // cursor, are considered; the first such reference decides the result.
        for (var reference : analysis.references()) {
            if (!context.accepts(reference.application())
                    || !reference.anchor().documentId().equals(context.documentId())
                    || !touch(reference.anchor().span(), context.offsetUtf16())) continue;
            // The anchor must sit in a plain string token (not a GString) or be exactly one
            // identifier token; in any other case, for example inside an interpolated string, no
            // proposals are given.
            var owned = context.tokens().orElseThrow().all().stream()
                    .filter(value -> value.span().contains(reference.anchor().span())
                            && (value.channel() == Channel.STRING && !value.kind().equals("GString")
                            || value.channel() == Channel.CODE && value.span().equals(reference.anchor().span())
                            && value.text().matches("[\\p{L}_$][\\p{L}\\p{N}_$]*")))
                    .findFirst();
            if (owned.isEmpty()) return List.of();
            // Parameter references complete parameter names; every other reference kind completes
            // task names.
            var namespace = reference.kind() == SemanticModel.ReferenceKind.PARAMETER
                    ? SemanticModel.Namespace.PARAMETER : SemanticModel.Namespace.TASK;
            // The replacement covers the whole quoted literal, because names are inserted with
            // their own quotes.
            var range = literalRange(context, reference.anchor().span());
            names(context, result, namespace, range, scope(context));
            return finish(result);
        }
        var document = context.document().orElse(null);
        if (document == null) return settings(context, result);
        for (var declaration : document.declarations()) {
            if (!touch(declaration.span(), context.offsetUtf16())) continue;
            // The symbol declared by this declaration supplies the operation whose inputs are
            // offered as field names further down.
            var symbol = analysis.symbols().values().stream().flatMap(java.util.Collection::stream)
                    .filter(value -> context.accepts(value)
                            && value.anchor().documentId().equals(context.documentId())
                            && value.declaration().equals(declaration))
                    .findFirst()
                    .orElse(null);
            for (var property : declaration.properties()) {
                // Matches a property read on result('name'), such as result('build').out with the
                // cursor on out, and offers the outputs of the operation that produced the named
                // task.
                if (touch(property.propertySpan(), context.offsetUtf16())
                        && property.receiver() instanceof SyntaxModel.CallValue call
                        && call.name().equals("result") && call.arguments().size() == 1
                        && call.arguments().getFirst() instanceof SyntaxModel.LiteralValue literal
                        && literal.value() instanceof String) {
                    // The producer is found through the first resolved RESULT reference inside
                    // that call, its target symbol and analysis.unique; a producer without an
                    // operation gives no items.
                    analysis.references().stream()
                            .filter(value -> context.accepts(value.application())
                                    && value.kind() == SemanticModel.ReferenceKind.RESULT
                                    && value.anchor().documentId().equals(context.documentId())
                                    && call.span().contains(value.anchor().span())
                                    && value.resolution() == SemanticModel.Resolution.RESOLVED)
                            .findFirst()
                            .flatMap(SemanticModel.Reference::target)
                            .flatMap(analysis::unique)
                            .filter(value -> value.operation() != null)
                            .ifPresent(producer -> {
                                for (var output : producer.operation().outputs()) {
                                    add(result, output.name(), "FIELD", output.description(),
                                            property.propertySpan(), propertyName(output.name()));
                                }
                            });
                    // Returns even when no producer was found, so the cursor on such a property
                    // never reaches the field or keyword branches.
                    return finish(result);
                }
            }
            // Handles reference calls; only the first argument is completed, and a call touching
            // the cursor elsewhere ends the query with an empty list.
            for (var call : declaration.references()) {
                if (!touch(call.span(), context.offsetUtf16())) continue;
                if (!call.arguments().isEmpty()
                        && touch(call.arguments().getFirst().span(), context.offsetUtf16())) {
                    var range = call.arguments().getFirst().span();
                    if (call.name().equals("parameter")) {
                        names(context, result, SemanticModel.Namespace.PARAMETER, range, scope(context));
                    }
                    if (call.name().equals("result") || call.name().equals("resultOptional")) {
                        names(context, result, SemanticModel.Namespace.TASK, range, scope(context));
                    }
                    // file arguments list captured sources as plain relative paths, not as include
                    // names.
                    if (call.name().equals("file")) paths(context, result, range, false);
                }
                return finish(result);
            }
            // The cursor on the operation name of the declaration or of one of its invocations
            // offers every catalog operation.
            if (declaration.operation() != null
                    && touch(declaration.operation().span(), context.offsetUtf16())) {
                operations(context, result, declaration.operation().span());
                return finish(result);
            }
            for (var invocation : declaration.invocations()) {
                if (touch(invocation.operation().span(), context.offsetUtf16())) {
                    operations(context, result, invocation.operation().span());
                    return finish(result);
                }
            }
            // Starts from the declaration's own fields and symbol operation; each invocation whose
            // body touches the cursor replaces them, so the last such invocation wins.
            var fields = declaration.fields();
            var operation = symbol == null ? null : symbol.operation();
            var body = declaration.body();
            for (var invocation : declaration.invocations()) {
                if (invocation.body() == null || !touch(invocation.body(), context.offsetUtf16())) continue;
                fields = invocation.fields();
                body = invocation.body();
                // The invocation's operation is looked up by symbol in the catalog; an operation
                // written as anything other than a plain name leaves operation null and skips
                // field completion.
                operation = invocation.operation() instanceof SyntaxModel.NameValue name
                        ? operations(context).stream()
                        .filter(value -> value.symbol().equals(name.name()))
                        .findFirst()
                        .orElse(null)
                        : null;
            }
            if (operation != null) {
                for (var field : fields) {
                    if (!touch(field.span(), context.offsetUtf16())) continue;
                    // On the field name all inputs are offered; on the value, the allowed values
                    // of the input with the same name, unless that value is opaque code.
                    if (touch(field.nameSpan(), context.offsetUtf16())) {
                        for (var input : operation.inputs()) {
                            add(result, input.name(), "FIELD", input.description(),
                                    field.nameSpan(), input.name());
                        }
                    } else if (touch(field.value().span(), context.offsetUtf16())) {
                        var input = operation.inputs().stream()
                                .filter(value -> value.name().equals(field.name()))
                                .findFirst().orElse(null);
                        if (input != null && !(field.value() instanceof SyntaxModel.OpaqueExpression)) {
                            values(result, input, field.value().span());
                        }
                    }
                    return finish(result);
                }
                // Inside the body at a statement start, inputs not yet assigned are offered with "
                // = " appended, so picking one leaves the cursor ready for the value.
                if (body != null && body.contains(context.offsetUtf16())
                        && directGap(context, body)) {
                    var range = word(context);
                    for (var input : operation.inputs()) {
                        if (fields.stream().noneMatch(value -> value.name().equals(input.name()))) {
                            add(result, input.name(), "FIELD", input.description(),
                                    range, input.name() + " = ");
                        }
                    }
                    return finish(result);
                }
            }
            // In the header, the option key or value under the cursor picks what to offer.
            if (touch(declaration.header(), context.offsetUtf16())) {
                for (var option : declaration.options()) {
                    if (touch(option.key().span(), context.offsetUtf16())) {
                        options(result, declaration, option.key().span(), false);
                        return finish(result);
                    }
                    if (touch(option.value().span(), context.offsetUtf16())) {
                        // An opaque option value is arbitrary code, so nothing is proposed for it.
                        if (option.value() instanceof SyntaxModel.OpaqueExpression) return List.of();
                        if (option.key() instanceof SyntaxModel.LiteralValue key
                                && key.value() instanceof String name) {
                            // These options take task names; the replacement is the string literal
                            // at the cursor or else the word there.
                            if (name.equals("dependsOn") || name.equals("after")
                                    || name.equals("finalizedBy")) {
                                names(context, result, SemanticModel.Namespace.TASK,
                                        wordOrLiteral(context), scope(context));
                            }
                            if (name.equals("required")) booleans(result, option.value().span());
                            if (name.equals("type")) {
                                for (var type : DslVocabulary.parameterTypes()) {
                                    quoted(result, type, "VALUE", "Parameter type",
                                            option.value().span());
                                }
                            }
                        }
                        return finish(result);
                    }
                }
                // A task header without an operation offers operation names; otherwise option keys
                // with ": " are offered only right after a comma.
                if (declaration.kind() == SyntaxModel.DeclarationKind.TASK
                        && declaration.operation() == null) {
                    operations(context, result, word(context));
                } else if (headerGap(context, declaration)) {
                    options(result, declaration, word(context), true);
                }
                return finish(result);
            }
            // A declaration touched the cursor but no part matched, so the top-level keywords are
            // not offered either.
            return List.of();
        }
        if (document.opaque().stream().anyMatch(value -> touch(value.span(), context.offsetUtf16()))) {
            return List.of();
        }
        // Outside declarations, a string at the cursor gets no keyword proposals.
        if (token.isPresent() && token.get().channel() == Channel.STRING) return List.of();
        for (var helper : List.of("task", "action", "parameter", "defaults", "cleanup")) {
            add(result, helper, "KEYWORD", "GRETL DSL", word(context), helper);
        }
        return finish(result);
    }

    /**
     * Completes the project settings file, and only when that file is the queried document.
     */
    private List<CompletionProposal> settings(QueryContext context,
                                              ArrayList<CompletionProposal> result) {
        var settings = context.snapshot().analysis().capture().project().settings();
        if (settings == null
                || !settings.source().stamp().documentId().equals(context.documentId())) return List.of();
        for (var directive : settings.directives().entrySet()) {
            if (touch(directive.getValue(), context.offsetUtf16())) {
                if (directive.getKey().equals("defaults")) {
                    // Names after defaults are rendered relative to the root scope ":".
                    names(context, result, SemanticModel.Namespace.TASK, wordOrLiteral(context), ":");
                } else if (directive.getKey().equals("include")) {
                    paths(context, result, wordOrLiteral(context), true);
                }
                return finish(result);
            }
        }
        // Outside every directive, keywords are offered only where no token lies at the cursor.
        if (context.tokens().orElseThrow().at(context.offsetUtf16()).isPresent()) return List.of();
        for (var keyword : List.of("include", "defaults")) {
            add(result, keyword, "KEYWORD", "Project settings", word(context), keyword);
        }
        return finish(result);
    }

    /**
     * Offers captured source files readable under the read policy, as paths relative to the entry
     * document's directory, or to the queried document when there is no application.
     */
    private void paths(QueryContext context, List<CompletionProposal> result,
                       TextSpan range, boolean include) {
        if (context.ambiguous()) return;
        var base = (context.application() == null ? context.documentId()
                : context.application().entryDocument()).resolve(".");
        for (var id : context.snapshot().sources().keySet()) {
            if (!context.snapshot().analysis().capture().readPolicy().permits(id)) continue;
            var relative = base.relativize(id);
            // relativize returns the id unchanged when it is not beneath the base, so those files
            // and those with an empty path are skipped.
            if (relative.isAbsolute() || relative.equals(id) || relative.getPath() == null
                    || relative.getPath().isEmpty()) continue;
            var path = relative.getPath();
            if (include) {
                if (!path.endsWith("/job.groovy")) continue;
                // In include mode only job.groovy files count and their directory becomes a
                // project path, for example sub/a/job.groovy gives sub:a before canonicalisation;
                // names the parser rejects are skipped.
                path = path.substring(0, path.length() - "/job.groovy".length()).replace('/', ':');
                try {
                    path = ProjectNameRules.parseInclude(path).canonical();
                } catch (IllegalArgumentException invalid) {
                    continue;
                }
            }
            quoted(result, path, "FILE", "Captured project source", range);
        }
    }

    /**
     * Offers names from the given namespace that have exactly one symbol, so duplicate
     * declarations are never proposed; nothing is offered while the context is ambiguous.
     */
    private void names(QueryContext context, List<CompletionProposal> result,
                       SemanticModel.Namespace namespace, TextSpan range, String scope) {
        var analysis = context.snapshot().analysis();
        if (context.ambiguous()) return;
        for (var entry : analysis.symbols().entrySet()) {
            if (entry.getKey().namespace() != namespace || entry.getValue().size() != 1) continue;
            var name = entry.getKey().qualifiedName();
            if (analysis.capture().project().projectMode()) {
                // In project mode each name is rendered as a reference relative to the scope of
                // the owning project.
                name = ProjectNameRules.parseQualified(scope).renderReference(name);
            }
            quoted(result, name, "REFERENCE", entry.getValue().getFirst().declaration().kind().name(), range);
        }
    }

    /**
     * Falls back to the root scope ":" when the query has no application.
     */
    private String scope(QueryContext context) {
        return context.application() == null ? ":" : context.application().ownerScope();
    }

    private void operations(QueryContext context,
                            List<CompletionProposal> result, TextSpan range) {
        for (var operation : operations(context)) {
            add(result, operation.symbol(), "CLASS", operation.description(), range, operation.symbol());
        }
    }

    private List<OperationCatalog.OperationDescriptor> operations(QueryContext context) {
        // An absent catalog gives an empty list, so operation and field completion then offer
        // nothing.
        return context.snapshot().analysis().capture().catalog().result().catalog()
                .map(value -> value.operations()).orElse(List.of());
    }

    private void options(List<CompletionProposal> result,
                         SyntaxModel.Declaration declaration, TextSpan range, boolean insertColon) {
        // Parameter declarations get parameter options; every other declaration kind gets task
        // options.
        var names = declaration.kind() == SyntaxModel.DeclarationKind.PARAMETER
                ? DslVocabulary.parameterOptions() : DslVocabulary.taskOptions();
        for (var name : names) {
            add(result, name, "PROPERTY", "GRETL option", range, name + (insertColon ? ": " : ""));
        }
    }

    /**
     * Text inputs offer their allowed values quoted, Boolean inputs offer unquoted true and false;
     * other shapes offer nothing.
     */
    private void values(List<CompletionProposal> result,
                        OperationCatalog.InputDescriptor input, TextSpan range) {
        if (input.shape().kind().equals("Text")) {
            for (var value : input.allowedValues()) {
                quoted(result, value, "ENUM", input.description(), range);
            }
        }
        if (input.shape().kind().equals("Boolean")) booleans(result, range);
    }

    private void booleans(List<CompletionProposal> result, TextSpan range) {
        for (var value : List.of("true", "false")) add(result, value, "VALUE", "Boolean", range, value);
    }

    /**
     * Widens a span to the first string token containing it, quotes included; without such a token
     * the span is used as it is.
     */
    private TextSpan literalRange(QueryContext context, TextSpan content) {
        return context.tokens().orElseThrow().all().stream()
                .filter(value -> value.channel() == Channel.STRING && value.span().contains(content))
                .map(LexToken::span).findFirst().orElse(content);
    }

    private TextSpan wordOrLiteral(QueryContext context) {
        return context.tokens().orElseThrow().at(context.offsetUtf16())
                .filter(value -> value.channel() == Channel.STRING)
                .map(LexToken::span).orElseGet(() -> word(context));
    }

    /**
     * Expands from the cursor over Java identifier characters in both directions; for "ab|cd" with
     * the cursor at 2 it returns 0 to 4, and between two spaces it returns an empty span at the
     * cursor.
     */
    private TextSpan word(QueryContext context) {
        int start = context.offsetUtf16(), end = start;
        String text = context.source().text();
        for (; start > 0 && Character.isJavaIdentifierPart(text.charAt(start - 1)); start--) ;
        for (; end < text.length() && Character.isJavaIdentifierPart(text.charAt(end)); end++) ;
        return new TextSpan(start, end);
    }

    // True when the cursor starts a new statement directly inside the body (nesting depth one).
    private boolean directGap(QueryContext context, TextSpan body) {
        // depth counts brackets opened before the cursor; the body span includes its own braces,
        // so depth one means directly inside it.
        int depth = 0;
        String previous = "";
        for (var token : context.tokens().orElseThrow().within(body)) {
            if (token.span().startUtf16() >= context.offsetUtf16()) break;
            if (token.channel() == Channel.WHITESPACE) {
                // A line break counts as a statement end, just like a semicolon.
                if (token.text().contains("\n") || token.text().contains("\r")) previous = ";";
                continue;
            }
            if (token.channel() == Channel.COMMENT) continue;
            if (List.of("(", "[", "{").contains(token.text())) depth++;
            if (List.of(")", "]", "}").contains(token.text())) depth--;
            // previous keeps only tokens ending before the word under the cursor, so a half-typed
            // name is ignored; for example "{ a = 1\n ti|" ends with previous ";" and depth 1,
            // giving true.
            if (token.span().endUtf16() <= word(context).startUtf16()) previous = token.text();
        }
        return depth == 1 && List.of("{", ";", "}").contains(previous);
    }

    // True when the last code or string token in the header before the cursor word is a comma.
    private boolean headerGap(QueryContext context, SyntaxModel.Declaration declaration) {
        // For example task(name: 'x', |) ends with previous "," and gives true; whitespace and
        // comments are ignored.
        var tokens = context.tokens().orElseThrow().within(declaration.header());
        String previous = "";
        int start = word(context).startUtf16();
        for (var token : tokens) {
            if (token.span().endUtf16() <= start
                    && (token.channel() == Channel.CODE || token.channel() == Channel.STRING)) {
                previous = token.text();
            }
        }
        return previous.equals(",");
    }

    /**
     * Both ends are inclusive, so a cursor right after the last character still touches the span;
     * a null span never does.
     */
    private boolean touch(TextSpan span, int offset) {
        return span != null && offset >= span.startUtf16() && offset <= span.endUtf16();
    }

    /**
     * Plain identifiers such as out are inserted bare; any other name, such as my-file, is written
     * as a single-quoted string.
     */
    private String propertyName(String name) {
        return name.matches("[A-Za-z_$][A-Za-z0-9_$]*")
                ? name : SourceValueWriter.string(name, SyntaxModel.QuoteKind.SINGLE);
    }

    private void quoted(List<CompletionProposal> result, String label, String kind,
                        String detail, TextSpan range) {
        add(result, label, kind, detail, range,
                SourceValueWriter.string(label, SyntaxModel.QuoteKind.SINGLE));
    }

    private void add(List<CompletionProposal> result, String label, String kind,
                     String detail, TextSpan range, String text) {
        result.add(new CompletionProposal(label, kind, detail, range, text));
    }

    /**
     * distinct compares all five record fields, so the same label with another range or text
     * stays; the sort keeps the insertion order of equal labels and the returned list is
     * unmodifiable.
     */
    private List<CompletionProposal> finish(List<CompletionProposal> result) {
        return result.stream().distinct()
                .sorted(java.util.Comparator.comparing(CompletionProposal::label)).toList();
    }
}
