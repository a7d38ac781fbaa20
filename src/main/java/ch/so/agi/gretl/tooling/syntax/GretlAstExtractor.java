/*
 * Turns a parsed Groovy script module into a syntax model: top-level calls to the words in DSL
 * become Declaration records, and every other statement becomes an OpaqueStatement. A coverage
 * summary says how far the declarations, references and field assignments could be read
 * statically. extract first fills the shared sets shadowed and taskBindings, so later calls to
 * extractDeclaration, body, references and value all judge a name against what the script itself
 * binds. For each declaration, body reads assignments in the closure and references walks the code
 * with a visitor. That walk collects helper calls, result property chains, nested run invocations
 * and regions that may not execute. value maps single expressions, and span shifts parser
 * positions by sourceOffset into the coordinates of source.
 */
package ch.so.agi.gretl.tooling.syntax;

import ch.so.agi.gretl.tooling.CancellationToken;
import ch.so.agi.gretl.tooling.source.ParserCoordinateMapper;
import ch.so.agi.gretl.tooling.source.SourceText;
import ch.so.agi.gretl.tooling.source.TextSpan;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Deque;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.codehaus.groovy.ast.ASTNode;
import org.codehaus.groovy.ast.AnnotationNode;
import org.codehaus.groovy.ast.ClassNode;
import org.codehaus.groovy.ast.CodeVisitorSupport;
import org.codehaus.groovy.ast.ModuleNode;
import org.codehaus.groovy.ast.Parameter;
import org.codehaus.groovy.ast.expr.BinaryExpression;
import org.codehaus.groovy.ast.expr.ClassExpression;
import org.codehaus.groovy.ast.expr.ClosureExpression;
import org.codehaus.groovy.ast.expr.ConstantExpression;
import org.codehaus.groovy.ast.expr.ConstructorCallExpression;
import org.codehaus.groovy.ast.expr.DeclarationExpression;
import org.codehaus.groovy.ast.expr.Expression;
import org.codehaus.groovy.ast.expr.GStringExpression;
import org.codehaus.groovy.ast.expr.ListExpression;
import org.codehaus.groovy.ast.expr.MapEntryExpression;
import org.codehaus.groovy.ast.expr.MapExpression;
import org.codehaus.groovy.ast.expr.MethodCallExpression;
import org.codehaus.groovy.ast.expr.PropertyExpression;
import org.codehaus.groovy.ast.expr.TernaryExpression;
import org.codehaus.groovy.ast.expr.TupleExpression;
import org.codehaus.groovy.ast.expr.UnaryMinusExpression;
import org.codehaus.groovy.ast.expr.UnaryPlusExpression;
import org.codehaus.groovy.ast.expr.VariableExpression;
import org.codehaus.groovy.ast.stmt.AssertStatement;
import org.codehaus.groovy.ast.stmt.BlockStatement;
import org.codehaus.groovy.ast.stmt.BreakStatement;
import org.codehaus.groovy.ast.stmt.CaseStatement;
import org.codehaus.groovy.ast.stmt.CatchStatement;
import org.codehaus.groovy.ast.stmt.ContinueStatement;
import org.codehaus.groovy.ast.stmt.DoWhileStatement;
import org.codehaus.groovy.ast.stmt.EmptyStatement;
import org.codehaus.groovy.ast.stmt.ExpressionStatement;
import org.codehaus.groovy.ast.stmt.ForStatement;
import org.codehaus.groovy.ast.stmt.IfStatement;
import org.codehaus.groovy.ast.stmt.ReturnStatement;
import org.codehaus.groovy.ast.stmt.Statement;
import org.codehaus.groovy.ast.stmt.SwitchStatement;
import org.codehaus.groovy.ast.stmt.SynchronizedStatement;
import org.codehaus.groovy.ast.stmt.ThrowStatement;
import org.codehaus.groovy.ast.stmt.TryCatchStatement;
import org.codehaus.groovy.ast.stmt.WhileStatement;
import org.codehaus.groovy.syntax.Types;

final class GretlAstExtractor {
    /**
     * Result of one extract call; the compact constructor turns both lists into unmodifiable
     * copies, so later changes to the builder lists do not show through, while coverage is stored
     * as given.
     */
    record Extraction(List<SyntaxModel.Declaration> declarations, List<SyntaxModel.OpaqueStatement> opaque, SyntaxModel.Coverage coverage) {
        Extraction {
            declarations = List.copyOf(declarations);
            opaque = List.copyOf(opaque);
        }
    }

    /**
     * Each name here must have a DeclarationKind constant with the same name in upper case,
     * because extractDeclaration resolves the kind with valueOf; "parameter" is also in HELPERS,
     * so inside bodies it is read as a helper call.
     */
    private static final Set<String> DSL = Set.of("task", "action", "parameter", "defaults", "cleanup", "include");
    /**
     * Calls with these names are recorded as CallValue references inside declaration bodies and
     * arguments, and value turns them into CallValue instead of an opaque expression when they are
     * trusted.
     */
    private static final Set<String> HELPERS = Set.of("parameter", "result", "resultOptional", "file", "path", "workPath", "config", "secret", "sensitive");
    private final SourceText source;
    private final TokenIndex tokens;
    private final ParserCoordinateMapper coordinates;
    private final CancellationToken cancellation;
    /**
     * Added to every span so positions in parserSource land at the right place in source; it is 0
     * when both texts are the same.
     */
    private final int sourceOffset;
    /**
     * Names the script binds itself (static imports, matching import aliases, script methods,
     * top-level variables); a call with such a name is not read as DSL or as a helper. extract
     * fills it and body passes it on as the inherited hidden names.
     */
    private final Set<String> shadowed = new HashSet<>();
    /**
     * Variables assigned from an implicit task or action call, such as t in def t = task 'a';
     * result(t) or resultOptional(t) then does not mark references as unknown.
     */
    private final Set<String> taskBindings = new HashSet<>();

    /**
     * Used when the parser saw exactly the source text, so no offset shift is needed.
     */
    GretlAstExtractor(SourceText source, TokenIndex tokens, CancellationToken cancellation) {
        this(source, tokens, cancellation, source, 0);
    }

    /**
     * Parser line and column numbers are mapped against parserSource and then moved by
     * sourceOffset; LiteralDecoder later reads source at those shifted spans, so the two texts
     * must line up after the shift.
     */
    GretlAstExtractor(SourceText source, TokenIndex tokens, CancellationToken cancellation, SourceText parserSource, int sourceOffset) {
        this.source = source;
        this.tokens = tokens;
        this.cancellation = cancellation;
        this.coordinates = new ParserCoordinateMapper(parserSource);
        this.sourceOffset = sourceOffset;
    }

    /**
     * Runs three passes over the module: collect shadowing names and task bindings, report classes
     * and annotations, then classify each top-level statement; shadowed keeps growing, so each
     * instance is meant for one module.
     */
    Extraction extract(ModuleNode module) {
        var declarations = new ArrayList<SyntaxModel.Declaration>();
        var opaque = new ArrayList<SyntaxModel.OpaqueStatement>();
        shadowed.addAll(module.getStaticImports().keySet());
        // A static star import could bring in any name, so every DSL and helper name is treated as
        // shadowed.
        if (!module.getStaticStarImports().isEmpty()) { shadowed.addAll(DSL); shadowed.addAll(HELPERS); }
        // Only aliases that collide with a DSL or helper name matter; other aliases are ignored.
        module.getImports().forEach(i -> { if (i.getAlias() != null && (dsl(i.getAlias()) || helper(i.getAlias()))) shadowed.add(i.getAlias()); });
        // A script-level method hides a DSL word of the same name and may itself register
        // declarations when run, so it is reported with mayRegisterDeclarations set.
        module.getMethods().forEach(m -> { shadowed.add(m.getName()); opaque.add(new SyntaxModel.OpaqueStatement(span(m), "METHOD_DECLARATION", true)); });
        // This pass runs before classification, so a variable declared anywhere at top level, even
        // after the call, shadows the call: with def task = 1 on the last line, an earlier task
        // 'a' becomes SHADOWED_DSL.
        for (Statement statement : module.getStatementBlock().getStatements()) {
            if (statement instanceof ExpressionStatement es && es.getExpression() instanceof DeclarationExpression d) {
                collectNames(d.getLeftExpression(), shadowed);
                // Only a simple variable bound directly to an implicit task or action call is
                // remembered; tuple declarations and calls through a receiver are not.
                if (d.getLeftExpression() instanceof VariableExpression v && d.getRightExpression() instanceof MethodCallExpression c
                        && (c.getMethodAsString() != null && Set.of("task", "action").contains(c.getMethodAsString()) && implicit(c))) {
                    taskBindings.add(v.getName());
                }
            }
        }
        // Classes other than the script class may register declarations, so they are reported as
        // opaque; annotations on every class, the script class included, are reported the same
        // way.
        for (ClassNode type : module.getClasses()) {
            if (!type.isScript()) {
                opaque.add(new SyntaxModel.OpaqueStatement(span(type), "CLASS_DECLARATION", true));
            }
            for (AnnotationNode annotation : type.getAnnotations()) {
                opaque.add(new SyntaxModel.OpaqueStatement(span(annotation), "ANNOTATION", true));
            }
        }

        // Main pass; each top-level statement yields exactly one declaration or one opaque entry,
        // except the skipped ones below.
        for (Statement statement : module.getStatementBlock().getStatements()) {
            cancellation.check();
            // The shared return-null statement and empty statements carry no user code, so they
            // produce no entry.
            if (statement == ReturnStatement.RETURN_NULL_OR_VOID || statement instanceof EmptyStatement) continue;
            // Structured statements such as if or loops have no expression; pureContainer(null) is
            // false, so they become OPAQUE_CODE that may register declarations.
            Expression expression = statement instanceof ExpressionStatement es ? es.getExpression() : null;
            String binding = null; TextSpan bindingSpan = null;
            // For def x = task 'a' { }, the binding x and its span are kept and the call on the
            // right is classified instead of the declaration.
            if (expression instanceof DeclarationExpression d && d.getLeftExpression() instanceof VariableExpression v) {
                binding = v.getName(); bindingSpan = span(v); expression = d.getRightExpression();
            }
            // A call counts as a declaration only with an implicit receiver, no safe or spread
            // operator, and a name the script does not shadow.
            if (expression instanceof MethodCallExpression call && dsl(call.getMethodAsString()) && implicit(call) && !shadowed.contains(call.getMethodAsString())) {
                declarations.add(extractDeclaration(call, binding, bindingSpan, span(statement)));
            } else {
                // A statement built only from constants, variables, lists and maps is a
                // LOCAL_VALUE that cannot register anything; for example def x = [a: 1] gets
                // mayRegisterDeclarations false, while foo() gets OPAQUE_CODE and true.
                boolean pure = pureContainer(expression);
                opaque.add(new SyntaxModel.OpaqueStatement(span(statement), shadowedCall(expression) ? "SHADOWED_DSL" : pure ? "LOCAL_VALUE" : "OPAQUE_CODE", !pure));
            }
        }

        // Declaration names are partial when any opaque statement may register declarations, or
        // when a task, action, parameter or cleanup has no string-literal name; defaults and
        // include never carry a name, so they do not count.
        boolean partial = opaque.stream().anyMatch(SyntaxModel.OpaqueStatement::mayRegisterDeclarations)
                || declarations.stream().anyMatch(decl -> decl.name() == null && decl.kind() != SyntaxModel.DeclarationKind.DEFAULTS
                        && decl.kind() != SyntaxModel.DeclarationKind.INCLUDE);
        // References can only be complete when names are complete and every declaration read its
        // own references completely.
        boolean refsPartial = partial || declarations.stream().anyMatch(decl -> decl.coverage().references() != SyntaxModel.Completeness.COMPLETE);
        // The fourth coverage component is always COMPLETE here.
        return new Extraction(declarations, opaque, new SyntaxModel.Coverage(
                partial ? SyntaxModel.Completeness.PARTIAL : SyntaxModel.Completeness.COMPLETE,
                refsPartial ? SyntaxModel.Completeness.PARTIAL : SyntaxModel.Completeness.COMPLETE,
                declarations.stream().anyMatch(decl -> decl.coverage().fieldAssignments() != SyntaxModel.Completeness.COMPLETE)
                        ? SyntaxModel.Completeness.PARTIAL : SyntaxModel.Completeness.COMPLETE,
                SyntaxModel.Completeness.COMPLETE));
    }

    /**
     * True only for trees of constants, variables, lists and maps, checked recursively through
     * list items and map keys and values; null and anything else give false.
     */
    private boolean pureContainer(Expression expression) {
        if (expression instanceof ConstantExpression || expression instanceof VariableExpression) return true;
        if (expression instanceof ListExpression list) return list.getExpressions().stream().allMatch(this::pureContainer);
        if (expression instanceof MapExpression map) return map.getMapEntryExpressions().stream().allMatch(e -> pureContainer(e.getKeyExpression()) && pureContainer(e.getValueExpression()));
        return false;
    }

    /**
     * Only DSL names that are shadowed; an unshadowed DSL call made through a receiver or ?. is
     * not reported as SHADOWED_DSL but falls through to the other labels.
     */
    private boolean shadowedCall(Expression e) {
        return e instanceof MethodCallExpression c && dsl(c.getMethodAsString()) && shadowed.contains(c.getMethodAsString());
    }

    /**
     * Builds one Declaration. Map arguments become options, a closure argument becomes the body,
     * and the rest stay positional. References from the body, option values and positional
     * arguments are merged and then sorted by start offset.
     */
    private SyntaxModel.Declaration extractDeclaration(MethodCallExpression call, String binding, TextSpan bindingSpan, TextSpan statementSpan) {
        // Locale.ROOT keeps the upper-casing independent of the default locale, so "include" maps
        // to INCLUDE on any system.
        SyntaxModel.DeclarationKind kind = SyntaxModel.DeclarationKind.valueOf(call.getMethodAsString().toUpperCase(Locale.ROOT));
        List<Expression> args = arguments(call);
        var options = new ArrayList<SyntaxModel.MapEntry>();
        var positional = new ArrayList<Expression>();
        ClosureExpression closure = null;
        // Entries from several map arguments are merged into one option list; if more than one
        // closure is passed, the last one becomes the body.
        for (Expression arg : args) {
            if (arg instanceof MapExpression map) for (MapEntryExpression entry : map.getMapEntryExpressions()) options.add(mapEntry(entry));
            else if (arg instanceof ClosureExpression c) closure = c;
            else positional.add(arg);
        }
        // Only a plain string literal gives a name: task 'load' yields "load", while a GString or
        // variable yields a null name and PARTIAL name coverage.
        SyntaxModel.ValueExpression nameValue = positional.isEmpty() ? null : value(positional.getFirst());
        String name = nameValue instanceof SyntaxModel.LiteralValue l && l.value() instanceof String s ? s : null;
        // The literal span comes from value, which sets it only for string constants whose source
        // text decodes back to the same value.
        SyntaxModel.StringLiteralSpan literal = nameValue instanceof SyntaxModel.LiteralValue valueLiteral ? valueLiteral.literal() : null;
        var targets = new ArrayList<SyntaxModel.ValueExpression>();
        // For defaults and include, every positional argument is a target rather than a name, so
        // name and literal are cleared.
        if (kind == SyntaxModel.DeclarationKind.DEFAULTS || kind == SyntaxModel.DeclarationKind.INCLUDE) { positional.forEach(p -> targets.add(value(p))); name = null; literal = null; }
        // For task 'a', Copy { } the second positional argument is the operation; a bare name the
        // script shadows becomes an opaque SHADOWED_OPERATION.
        SyntaxModel.ValueExpression operation = kind == SyntaxModel.DeclarationKind.TASK && positional.size() > 1
                ? operationValue(positional.get(1), Set.of()) : null;
        TextSpan body = closure == null ? null : span(closure);
        TextSpan full = span(call);
        // The header runs from the start of the call to the start of the closure: a call at 10..60
        // with a closure starting at 35 gets header 10..35; without a closure it is the whole
        // call.
        TextSpan header = new TextSpan(full.startUtf16(), body == null ? full.endUtf16() : body.startUtf16());
        // Only task bodies are read as configuration, where a bare name = value is a field
        // assignment.
        BodyInfo info = closure == null ? BodyInfo.empty() : body(closure, kind == SyntaxModel.DeclarationKind.TASK);
        var refs = new ArrayList<SyntaxModel.CallValue>(info.references()); var properties = new ArrayList<SyntaxModel.PropertyValue>(info.properties());
        var guards = new ArrayList<TextSpan>(info.guardedExecution());
        var invocations = new ArrayList<SyntaxModel.InnerInvocation>(info.invocations());
        var locals = new ArrayList<SyntaxModel.LocalVariable>(info.locals());
        boolean unknownReferences = info.unknownReferences();
        // A closure option value is parsed like a body without field assignments; any other option
        // value is walked with no local names and no receiver aliases.
        for (Expression arg : args) if (arg instanceof MapExpression map) for (MapEntryExpression entry : map.getMapEntryExpressions()) {
            Expression v = entry.getValueExpression();
            if (v instanceof ClosureExpression c) {
                BodyInfo parsedOption = body(c, false);
                refs.addAll(parsedOption.references()); properties.addAll(parsedOption.properties()); invocations.addAll(parsedOption.invocations());
                locals.addAll(parsedOption.locals()); unknownReferences |= parsedOption.unknownReferences();
                guards.addAll(parsedOption.guardedExecution());
            } else { var parsedOption = references(new ExpressionStatement(v), Set.of(), Set.of()); refs.addAll(parsedOption.references()); properties.addAll(parsedOption.properties()); invocations.addAll(parsedOption.invocations()); unknownReferences |= parsedOption.unknownReferences(); guards.addAll(parsedOption.guardedExecution()); }
        }
        // Positional arguments, including the name and operation, are walked too, so a helper call
        // such as parameter('x') used as an argument is recorded as a reference.
        for (Expression argument : positional) { var parsedArgument = references(new ExpressionStatement(argument), Set.of(), Set.of()); refs.addAll(parsedArgument.references()); properties.addAll(parsedArgument.properties()); invocations.addAll(parsedArgument.invocations()); unknownReferences |= parsedArgument.unknownReferences(); guards.addAll(parsedArgument.guardedExecution()); }
        // Entries arrive grouped by origin (body, then options, then positional), so sorting by
        // start offset puts them back in source order.
        invocations.sort(Comparator.comparingInt(i -> i.span().startUtf16())); locals.sort(Comparator.comparingInt(l -> l.span().startUtf16()));
        refs.sort(Comparator.comparingInt(r -> r.span().startUtf16()));
        properties.sort(Comparator.comparingInt(p -> p.span().startUtf16()));
        boolean staticName = name != null || kind == SyntaxModel.DeclarationKind.DEFAULTS || kind == SyntaxModel.DeclarationKind.INCLUDE;
        // Coverage order is names, references, field assignments, then a component that is always
        // COMPLETE here.
        SyntaxModel.Coverage coverage = new SyntaxModel.Coverage(staticName ? SyntaxModel.Completeness.COMPLETE : SyntaxModel.Completeness.PARTIAL,
                unknownReferences ? SyntaxModel.Completeness.PARTIAL : SyntaxModel.Completeness.COMPLETE, info.dynamicFields() ? SyntaxModel.Completeness.PARTIAL : SyntaxModel.Completeness.COMPLETE, SyntaxModel.Completeness.COMPLETE);
        return new SyntaxModel.Declaration(kind, name, literal, binding, bindingSpan, operation, options, targets, statementSpan, full, header, body,
                info.fields(), locals, invocations, refs, properties, coverage, false).withGuardedExecution(guards);
    }

    /**
     * Everything read from one closure; dynamicFields means some statement in a configuration body
     * could not be read as a field assignment or local.
     */
    private record BodyInfo(List<SyntaxModel.FieldAssignment> fields, List<SyntaxModel.LocalVariable> locals, List<SyntaxModel.InnerInvocation> invocations, List<SyntaxModel.CallValue> references, List<SyntaxModel.PropertyValue> properties, boolean dynamicFields, boolean unknownReferences, List<TextSpan> guardedExecution) {
        static BodyInfo empty() { return new BodyInfo(List.of(), List.of(), List.of(), List.of(), List.of(), false, false, List.of()); }
    }

    /**
     * Top-level bodies inherit the script's shadowed names as names that are already hidden.
     */
    private BodyInfo body(ClosureExpression closure, boolean configuration) { return body(closure, configuration, shadowed); }

    /**
     * inherited holds names already bound outside this closure; the result is independent of the
     * caller's sets, which are copied before use.
     */
    private BodyInfo body(ClosureExpression closure, boolean configuration, Set<String> inherited) {
        var fields = new ArrayList<SyntaxModel.FieldAssignment>(); var locals = new ArrayList<SyntaxModel.LocalVariable>();
        var localNames = new HashSet<>(inherited);
        boolean dynamicFields = false;
        // A closure whose code is not a block is treated as a single statement.
        var statements = closure.getCode() instanceof BlockStatement block ? block.getStatements() : List.of(closure.getCode());
        // Receivers through which helper calls are trusted: always ctx, it when the closure
        // declares no parameters, and the single parameter name, so { c -> c.parameter('x') }
        // allows ctx and c.
        Set<String> aliases = new HashSet<>(Set.of("ctx"));
        if (!closure.isParameterSpecified()) aliases.add("it");
        if (closure.getParameters() != null && closure.getParameters().length == 1) aliases.add(closure.getParameters()[0].getName());
        // Collects every name declared in the body's top-level statements before reading them, so
        // a declaration anywhere in the body already hides an alias of the same name.
        for (Statement statement : statements) if (statement instanceof ExpressionStatement es && es.getExpression() instanceof DeclarationExpression d) collectNames(d.getLeftExpression(), localNames);
        var declaredNames = new HashSet<>(localNames);
        declaredNames.removeAll(inherited);
        var rootParams = new HashSet<String>();
        if (closure.getParameters() != null) for (Parameter parameter : closure.getParameters()) rootParams.add(parameter.getName());
        if (!closure.isParameterSpecified()) rootParams.add("it");
        // A closure parameter re-binds an inherited name: with ctx inherited as hidden, { ctx -> }
        // keeps ctx as a receiver, while a closure without parameters loses ctx and keeps it.
        var receiverHidden = new HashSet<>(inherited);
        receiverHidden.removeAll(rootParams);
        receiverHidden.addAll(declaredNames);
        // Parameters join the local names so that assigning to one is not taken for a field.
        localNames.addAll(rootParams);
        var allowedAliases = new HashSet<>(aliases);
        allowedAliases.removeAll(receiverHidden);
        for (Statement statement : statements) {
            cancellation.check();
            Expression e = statement instanceof ExpressionStatement es ? es.getExpression() : null;
            if (e instanceof DeclarationExpression d && d.getLeftExpression() instanceof VariableExpression v) { locals.add(new SyntaxModel.LocalVariable(v.getName(), span(d))); localNames.add(v.getName()); }
            else if (configuration && e instanceof BinaryExpression b && b.getOperation().getType() == Types.ASSIGN && b.getLeftExpression() instanceof VariableExpression target && !localNames.contains(target.getName())) fields.add(new SyntaxModel.FieldAssignment(target.getName(), span(target), value(b.getRightExpression(), allowedAliases, localNames), span(b)));
            else if (configuration && !(statement instanceof EmptyStatement)) dynamicFields = true;
        }
        // The reference walk covers the whole closure code, declarations included, starting from
        // the local names and allowed aliases worked out above.
        ReferenceInfo references = references(closure.getCode(), localNames, allowedAliases);
        // Unknown references in a configuration body also make fields dynamic, since such code
        // might set fields at run time.
        return new BodyInfo(List.copyOf(fields), List.copyOf(locals), references.invocations(), references.references(), references.properties(), dynamicFields || (configuration && references.unknownReferences()), references.unknownReferences(), references.guardedExecution());
    }

    private record ReferenceInfo(List<SyntaxModel.InnerInvocation> invocations, List<SyntaxModel.CallValue> references,
                                 List<SyntaxModel.PropertyValue> properties, boolean unknownReferences,
                                 List<TextSpan> guardedExecution) {
    }

    /**
     * Walks code with a visitor, starting from copies of names and aliases that the visitor then
     * changes. It collects trusted helper calls, result property chains and nested run
     * invocations, marks unknown code, and records regions that may not run.
     */
    private ReferenceInfo references(Statement code, Set<String> names, Set<String> aliases) {
        var localNames = new HashSet<>(names); var allowedAliases = new HashSet<>(aliases);
        var invocations = new ArrayList<SyntaxModel.InnerInvocation>(); var refs = new ArrayList<SyntaxModel.CallValue>(); var properties = new ArrayList<SyntaxModel.PropertyValue>(); var guards = new ArrayList<TextSpan>();
        // A one-element array lets the anonymous visitor set the flag.
        boolean[] unknown = new boolean[] { false };
        code.visit(new CodeVisitorSupport() {
            // Stack of names bound by enclosing for-loop variables, catch variables and nested
            // closure parameters; it is pushed and popped around the visit of each scope.
            final Deque<Set<String>> hidden = new ArrayDeque<>();
            final Set<String> declaredHere = new HashSet<>();
            // Caches mayExit results by node identity, because each block asks again about nested
            // statements.
            final Map<Statement, Boolean> exits = new IdentityHashMap<>();

            // Answers whether control may leave early. Any return, throw, break, continue or
            // assert reached through blocks, branches, loops, try, switch or synchronized counts,
            // on any path; expressions are not inspected.
            private boolean mayExit(Statement node) {
                Boolean cached = exits.get(node); if (cached != null) return cached;
                boolean result;
                if (node instanceof ReturnStatement || node instanceof ThrowStatement || node instanceof BreakStatement || node instanceof ContinueStatement || node instanceof AssertStatement) result = true;
                else if (node instanceof BlockStatement block) result = block.getStatements().stream().anyMatch(this::mayExit);
                else if (node instanceof IfStatement branch) result = mayExit(branch.getIfBlock()) || mayExit(branch.getElseBlock());
                else if (node instanceof ForStatement loop) result = mayExit(loop.getLoopBlock());
                else if (node instanceof WhileStatement whileLoop) result = mayExit(whileLoop.getLoopBlock());
                else if (node instanceof DoWhileStatement doWhileLoop) result = mayExit(doWhileLoop.getLoopBlock());
                else if (node instanceof TryCatchStatement attempt) result = mayExit(attempt.getTryStatement()) || mayExit(attempt.getFinallyStatement()) || attempt.getCatchStatements().stream().anyMatch(c -> mayExit(c.getCode()));
                else if (node instanceof SwitchStatement choice) result = mayExit(choice.getDefaultStatement()) || choice.getCaseStatements().stream().anyMatch(c -> mayExit(c.getCode()));
                else if (node instanceof SynchronizedStatement monitor) result = mayExit(monitor.getCode());
                else result = false;
                exits.put(node, result); return result;
            }

            // Nodes without a source position, such as a synthetic empty else, are skipped so no
            // empty span is recorded.
            private void guard(ASTNode node) { if (node != null && node.getLineNumber() > 0) guards.add(span(node)); }

            // A variable bound inside this walk, whether declared here, a current receiver alias
            // or a stacked binding, becomes an opaque SCOPED_REFERENCE because its value exists
            // only at run time; other arguments are parsed normally.
            private SyntaxModel.ValueExpression argument(Expression expression) {
                if (expression instanceof VariableExpression variable && (declaredHere.contains(variable.getName())
                        || receiversNow().contains(variable.getName())
                        || hidden.stream().anyMatch(scope -> scope.contains(variable.getName())))) {
                    return new SyntaxModel.OpaqueExpression(span(expression), "SCOPED_REFERENCE");
                }
                return value(expression, receiversNow(), hiddenNow());
            }

            @Override public void visitIfElse(IfStatement node) { guard(node.getIfBlock()); guard(node.getElseBlock()); super.visitIfElse(node); }

            @Override public void visitWhileLoop(WhileStatement node) { guard(node.getLoopBlock()); super.visitWhileLoop(node); }

            @Override public void visitDoWhileLoop(DoWhileStatement node) { guard(node.getLoopBlock()); super.visitDoWhileLoop(node); }

            // Does not call super, so that the loop variable is pushed only around the body. For a
            // classic for(;;) loop the variable is the dummy parameter and the header expressions
            // sit in the collection expression, so they are guarded as well.
            @Override public void visitForLoop(ForStatement node) {
                guard(node.getLoopBlock());
                if (node.getVariable() == ForStatement.FOR_LOOP_DUMMY) guard(node.getCollectionExpression());
                node.getCollectionExpression().visit(this);
                hidden.push(Set.of(node.getVariable().getName()));
                node.getLoopBlock().visit(this);
                hidden.pop();
            }

            @Override public void visitCaseStatement(CaseStatement node) { guard(node.getExpression()); guard(node.getCode()); super.visitCaseStatement(node); }

            @Override public void visitSwitch(SwitchStatement node) { guard(node.getDefaultStatement()); super.visitSwitch(node); }

            // The catch variable is hidden only while its block is visited.
            @Override public void visitCatchStatement(CatchStatement node) { guard(node.getCode()); hidden.push(Set.of(node.getVariable().getName())); super.visitCatchStatement(node); hidden.pop(); }

            @Override public void visitTernaryExpression(TernaryExpression node) { guard(node.getTrueExpression()); guard(node.getFalseExpression()); super.visitTernaryExpression(node); }

            // The right operand of && or || may be skipped, so it is guarded.
            @Override public void visitBinaryExpression(BinaryExpression node) {
                if (node.getOperation().getType() == Types.LOGICAL_AND || node.getOperation().getType() == Types.LOGICAL_OR) guard(node.getRightExpression());
                super.visitBinaryExpression(node);
            }

            // Every statement after one that may exit is guarded separately: in if (x) return;
            // parameter('a') the second statement is a guarded region.
            @Override public void visitBlockStatement(BlockStatement node) {
                boolean exited = false;
                for (Statement statement : node.getStatements()) {
                    if (exited) guard(statement);
                    statement.visit(this);
                    if (mayExit(statement)) exited = true;
                }
            }

            // Names that must not be taken as script-level: locals plus every stacked binding.
            private Set<String> hiddenNow() {
                var result = new HashSet<>(localNames);
                hidden.forEach(result::addAll);
                return result;
            }

            // Aliases still usable as receivers: a nested closure without parameters pushes it, so
            // it.parameter('x') inside that closure is no longer trusted.
            private Set<String> receiversNow() {
                var result = new HashSet<>(allowedAliases);
                hidden.forEach(result::removeAll);
                return result;
            }

            // After def ctx = ..., ctx stops being a trusted receiver for the rest of the walk,
            // including code outside the nested scope where it was declared.
            @Override public void visitDeclarationExpression(DeclarationExpression expression) { if (expression.getLeftExpression() instanceof VariableExpression v) { localNames.add(v.getName()); declaredHere.add(v.getName()); allowedAliases.remove(v.getName()); } super.visitDeclarationExpression(expression); }

            // A nested closure may run zero or more times, so its whole span is guarded and its
            // parameters are hidden while its body is visited.
            @Override public void visitClosureExpression(ClosureExpression nested) {
                guard(nested);
                var names = new HashSet<String>(); if (nested.getParameters() != null) for (Parameter p : nested.getParameters()) names.add(p.getName()); if (!nested.isParameterSpecified()) names.add("it");
                hidden.push(names); super.visitClosureExpression(nested); hidden.pop();
            }
            // Constructor calls run unknown code, so references become partial.
            @Override public void visitConstructorCallExpression(ConstructorCallExpression expression) { unknown[0] = true; super.visitConstructorCallExpression(expression); }

            // Records chains rooted at result or resultOptional: for result('a').x.y both the full
            // chain and result('a').x are added, because super descends into the receiver.
            @Override public void visitPropertyExpression(PropertyExpression property) {
                SyntaxModel.ValueExpression parsed = value(property, receiversNow(), hiddenNow());
                if (parsed instanceof SyntaxModel.PropertyValue p && resultReceiver(p.receiver())) properties.add(p);
                super.visitPropertyExpression(property);
            }

            @Override public void visitMethodCallExpression(MethodCallExpression call) {
                cancellation.check();
                Set<String> hiddenNames = hiddenNow();
                String method = call.getMethodAsString(); String receiver = receiver(call);
                // && binds tighter than ||: the call is trusted if it is implicit and its name is
                // neither shadowed nor hidden, or if it goes through a current receiver alias.
                boolean trusted = implicit(call) && !shadowed.contains(method) && !hiddenNames.contains(method)
                        || receiver != null && receiversNow().contains(receiver);
                if (helper(method) && trusted) {
                    refs.add(new SyntaxModel.CallValue(method, receiver,
                            arguments(call).stream().map(this::argument).toList(), span(call)));
                    // parameter, result and resultOptional need a constant first argument to be
                    // resolved; the only other accepted case is result(t) or resultOptional(t)
                    // where t is in taskBindings. result(name) with any other variable marks
                    // references unknown.
                    if (Set.of("parameter", "result", "resultOptional").contains(method) && (arguments(call).isEmpty() || !(arguments(call).getFirst() instanceof ConstantExpression)
                            && (!Set.of("result", "resultOptional").contains(method) || !(arguments(call).getFirst() instanceof VariableExpression v) || !taskBindings.contains(v.getName())))) unknown[0] = true;
                }
                // ctx.run(op) { ... } is a nested invocation: its closure is parsed as a
                // configuration body that inherits the currently hidden names, and the first
                // argument is taken as the operation.
                if ("run".equals(method) && receiver != null && receiversNow().contains(receiver)) {
                    var args = arguments(call); ClosureExpression inner = args.stream().filter(ClosureExpression.class::isInstance).map(ClosureExpression.class::cast).findFirst().orElse(null);
                    if (inner != null && !args.isEmpty()) {
                        BodyInfo parsed = body(inner, true, hiddenNames);
                        invocations.add(new SyntaxModel.InnerInvocation(operationValue(args.getFirst(), hiddenNames), span(call), span(inner), parsed.fields(), new SyntaxModel.Coverage(SyntaxModel.Completeness.COMPLETE, parsed.unknownReferences() ? SyntaxModel.Completeness.PARTIAL : SyntaxModel.Completeness.COMPLETE, parsed.dynamicFields() ? SyntaxModel.Completeness.PARTIAL : SyntaxModel.Completeness.COMPLETE, SyntaxModel.Completeness.COMPLETE)));
                        refs.addAll(parsed.references()); properties.addAll(parsed.properties()); invocations.addAll(parsed.invocations());
                        if (parsed.unknownReferences()) unknown[0] = true;
                        guards.addAll(parsed.guardedExecution());
                        // Only the non-closure arguments are visited, and the return skips super,
                        // so the closure is not walked twice and the unknown checks below do not
                        // apply.
                        for (Expression argument : args) if (!(argument instanceof ClosureExpression)) argument.visit(this);
                        return;
                    }
                }
                // A DSL or helper name that is not trusted may mean anything, so references become
                // unknown.
                if ((dsl(method) || helper(method)) && !trusted) unknown[0] = true;
                // Any call that is not a helper, not a trusted run, and not in this fixed list,
                // such as foo() or an untrusted run, marks references unknown.
                if (!helper(method) && !("run".equals(method) && trusted) && (method == null || !Set.of("println", "print", "finishJob", "log", "report", "progress", "cancellation", "budget", "resources").contains(method))) unknown[0] = true;
                super.visitMethodCallExpression(call);
            }
        });
        // Guarded spans are passed through ExecutionRegions.normalize before they are returned.
        return new ReferenceInfo(List.copyOf(invocations), List.copyOf(refs), List.copyOf(properties), unknown[0],
                ExecutionRegions.normalize(guards));
    }

    /**
     * Only a bare name can be shadowed; if the script or the caller binds it, the operation is
     * reported as opaque instead of as a name.
     */
    private SyntaxModel.ValueExpression operationValue(Expression expression, Set<String> hidden) {
        SyntaxModel.ValueExpression parsed = value(expression);
        return parsed instanceof SyntaxModel.NameValue n && (shadowed.contains(n.name()) || hidden.contains(n.name()))
                ? new SyntaxModel.OpaqueExpression(parsed.span(), "SHADOWED_OPERATION") : parsed;
    }

    /**
     * With no aliases and shadowed as the hidden set, a helper call becomes a CallValue here only
     * when it is implicit and unshadowed.
     */
    SyntaxModel.ValueExpression value(Expression expression) { return value(expression, Set.of(), shadowed); }

    private SyntaxModel.ValueExpression value(Expression expression, Set<String> aliases, Set<String> hidden) {
        cancellation.check();
        TextSpan span = span(expression);
        // A string constant gets a literal span only when decoding the source text at its span
        // gives the same value; a decoding failure just leaves the span null. Constants of other
        // types fall through to the opaque case.
        if (expression instanceof ConstantExpression c) {
            Object v = c.getValue(); SyntaxModel.StringLiteralSpan literal = null;
            if (v instanceof String) {
                try {
                    LiteralDecoder.Decoded decoded = LiteralDecoder.decode(source, span); if (decoded.value().equals(v)) literal = decoded.span();
                } catch (IllegalArgumentException ignored) {}
            }
            if (v == null || v instanceof String || v instanceof Number || v instanceof Boolean || v instanceof Character) return new SyntaxModel.LiteralValue(v, span, literal);
        }
        // Folds a negated numeric literal, so -5 becomes LiteralValue -5 with no literal span.
        // Integer, Short and Byte values all come back as an Integer.
        if (expression instanceof UnaryMinusExpression negative) {
            var inner = value(negative.getExpression(), aliases, hidden);
            if (inner instanceof SyntaxModel.LiteralValue l && l.value() instanceof Number n) {
                Object result;
                if (n instanceof BigDecimal d) result = d.negate();
                else if (n instanceof BigInteger i) result = i.negate();
                else if (n instanceof Double) result = -n.doubleValue();
                else if (n instanceof Float) result = -n.floatValue();
                else if (n instanceof Long) result = -n.longValue();
                else result = -n.intValue();
                return new SyntaxModel.LiteralValue(result, span, null);
            }
        }
        if (expression instanceof UnaryPlusExpression positive) {
            var inner = value(positive.getExpression(), aliases, hidden);
            if (inner instanceof SyntaxModel.LiteralValue l && l.value() instanceof Number) return new SyntaxModel.LiteralValue(l.value(), span, null);
        }
        if (expression instanceof VariableExpression v) return new SyntaxModel.NameValue(v.getName(), span);
        // A class reference keeps the type's name as given by the class node.
        if (expression instanceof ClassExpression typeExpression) return new SyntaxModel.NameValue(typeExpression.getType().getName(), span);
        if (expression instanceof ListExpression list) return new SyntaxModel.ListValue(list.getExpressions().stream().map(item -> value(item, aliases, hidden)).toList(), span);
        if (expression instanceof MapExpression map) return new SyntaxModel.MapValue(map.getMapEntryExpressions().stream().map(entry -> new SyntaxModel.MapEntry(value(entry.getKeyExpression(), aliases, hidden), value(entry.getValueExpression(), aliases, hidden), span(entry))).toList(), span);
        // Only properties with a static name are modelled; a dynamic name such as a."$x" falls
        // through to the opaque case.
        if (expression instanceof PropertyExpression p && p.getPropertyAsString() != null) return new SyntaxModel.PropertyValue(value(p.getObjectExpression(), aliases, hidden), p.getPropertyAsString(), span(p.getProperty()), span);
        // Uses the same trust rule as the visitor: an implicit call whose name is neither hidden
        // nor shadowed, or a call on an allowed alias.
        if (expression instanceof MethodCallExpression call && helper(call.getMethodAsString())
                && (implicit(call) && !hidden.contains(call.getMethodAsString()) && !shadowed.contains(call.getMethodAsString()) || receiver(call) != null && aliases.contains(receiver(call)))) return new SyntaxModel.CallValue(call.getMethodAsString(), receiver(call), arguments(call).stream().map(a -> value(a, aliases, hidden)).toList(), span);
        return new SyntaxModel.OpaqueExpression(span, expression instanceof ClosureExpression ? "CLOSURE" : expression instanceof GStringExpression ? "INTERPOLATED_STRING" : "GROOVY_EXPRESSION");
    }

    /**
     * True for a result or resultOptional call, or for any property chain whose innermost receiver
     * is one.
     */
    private static boolean resultReceiver(SyntaxModel.ValueExpression value) {
        return value instanceof SyntaxModel.CallValue c && (c.name().equals("result") || c.name().equals("resultOptional"))
                || value instanceof SyntaxModel.PropertyValue p && resultReceiver(p.receiver());
    }

    /**
     * Handles multiple assignment: def (a, b) = ... adds both a and b.
     */
    private static void collectNames(Expression expression, Set<String> names) {
        if (expression instanceof VariableExpression v) names.add(v.getName());
        else if (expression instanceof TupleExpression tuple) tuple.getExpressions().forEach(e -> collectNames(e, names));
    }

    private SyntaxModel.MapEntry mapEntry(MapEntryExpression entry) { return new SyntaxModel.MapEntry(value(entry.getKeyExpression()), value(entry.getValueExpression()), span(entry)); }

    /**
     * A single argument that is not a tuple is wrapped into a one-element list.
     */
    private static List<Expression> arguments(MethodCallExpression call) { return call.getArguments() instanceof TupleExpression tuple ? tuple.getExpressions() : List.of(call.getArguments()); }

    private static boolean dsl(String name) { return name != null && DSL.contains(name); }

    private static boolean helper(String name) { return name != null && HELPERS.contains(name); }

    /**
     * this.task 'a' counts as implicit just like task 'a', while obj.task 'a', this?.task and
     * this*.task do not.
     */
    private static boolean implicit(MethodCallExpression call) {
        return !call.isSafe() && !call.isSpreadSafe() && (call.isImplicitThis() || call.getObjectExpression() instanceof VariableExpression v && v.isThisExpression());
    }

    /**
     * Only a plain variable receiver has a name; implicit-this calls and complex receivers give
     * null.
     */
    private static String receiver(MethodCallExpression call) { return call.isImplicitThis() ? null : call.getObjectExpression() instanceof VariableExpression v ? v.getName() : null; }

    /**
     * Nodes without a position get an empty span at sourceOffset; otherwise a parser span of 3..8
     * with offset 100 becomes 103..108.
     */
    private TextSpan span(ASTNode node) {
        if (node.getLineNumber() < 1) return new TextSpan(sourceOffset, sourceOffset);
        TextSpan span = coordinates.parserSpan(node.getLineNumber(), node.getColumnNumber(), node.getLastLineNumber(), node.getLastColumnNumber());
        return new TextSpan(span.startUtf16() + sourceOffset, span.endUtf16() + sourceOffset);
    }
}
