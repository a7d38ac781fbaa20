/*
 * Scans a parsed Groovy module for unlabeled top-level `apply(from: '...')` calls, turning each
 * well-formed one into a Directive with source offsets and reporting malformed, misplaced or
 * shadowed uses as Problems. `inspect` first collects the top-level call nodes and any
 * script-level `apply` method or variable. It then runs one visitor over the script statements and
 * script methods, then over each helper class, switching `scriptContext` and `helperType` between
 * the passes. `ownsHelperApply`, `matchesParameters` and `genericBounds` decide whether an `apply`
 * call inside a helper class resolves to a user-declared member rather than the directive.
 * `offset` turns the parser's line/column positions into string indices.
 */
package ch.so.agi.gretl.syntax;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Deque;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import org.codehaus.groovy.ast.ASTNode;
import org.codehaus.groovy.ast.ClassHelper;
import org.codehaus.groovy.ast.ClassNode;
import org.codehaus.groovy.ast.CodeVisitorSupport;
import org.codehaus.groovy.ast.ConstructorNode;
import org.codehaus.groovy.ast.FieldNode;
import org.codehaus.groovy.ast.GenericsType;
import org.codehaus.groovy.ast.ImportNode;
import org.codehaus.groovy.ast.MethodNode;
import org.codehaus.groovy.ast.ModuleNode;
import org.codehaus.groovy.ast.Parameter;
import org.codehaus.groovy.ast.expr.BinaryExpression;
import org.codehaus.groovy.ast.expr.CastExpression;
import org.codehaus.groovy.ast.expr.ClosureExpression;
import org.codehaus.groovy.ast.expr.ConstantExpression;
import org.codehaus.groovy.ast.expr.DeclarationExpression;
import org.codehaus.groovy.ast.expr.Expression;
import org.codehaus.groovy.ast.expr.MapEntryExpression;
import org.codehaus.groovy.ast.expr.MapExpression;
import org.codehaus.groovy.ast.expr.MethodCallExpression;
import org.codehaus.groovy.ast.expr.TupleExpression;
import org.codehaus.groovy.ast.expr.VariableExpression;
import org.codehaus.groovy.ast.stmt.EmptyStatement;
import org.codehaus.groovy.ast.stmt.ExpressionStatement;
import org.codehaus.groovy.ast.stmt.Statement;

/// AST inspector for top-level `apply(from: ...)` calls.
public final class ApplyAstInspector {
    /**
     * Qualified and simple names of LinkedHashMap and all its supertypes; a first parameter
     * declared with one of these names can receive Groovy named arguments.
     */
    private static final Set<String> NAMED_MAP_SUPERTYPES = namedMapSupertypes();

    /**
     * Breadth-first walk over superclasses and interfaces starting at LinkedHashMap, adding both
     * name forms of each type, so that "java.util.Map" and "Map" are both present.
     */
    private static Set<String> namedMapSupertypes() {
        var types = new HashSet<Class<?>>();
        var names = new HashSet<String>();
        var pending = new ArrayDeque<Class<?>>();
        for (pending.add(LinkedHashMap.class); !pending.isEmpty(); ) {
            var type = pending.removeFirst();
            // Interfaces such as Map are reached along several paths (LinkedHashMap, HashMap,
            // AbstractMap), so repeated types are skipped.
            if (!types.add(type)) {
                continue;
            }
            names.add(type.getName());
            names.add(type.getSimpleName());
            if (type.getSuperclass() != null) {
                pending.add(type.getSuperclass());
            }
            pending.addAll(Arrays.asList(type.getInterfaces()));
        }
        return Set.copyOf(names);
    }

    /// Half-open source offsets and 1-based line/column coordinates.
    public record Directive(
            String sourceId,
            String from,
            int start,
            int end,
            int literalStart,
            int literalEnd,
            int line,
            int column
    ) {
        /**
         * Identifies the call by its source and its start offset, e.g. "build.gretl@120".
         */
        public String siteId() {
            return sourceId + "@" + start;
        }
    }

    public record Problem(String code, String sourceId, int line, int column) {
    }

    /// Inspection result; all lists are immutable snapshots.
    public record Result(
            List<Directive> directives,
            List<Problem> problems,
            boolean applySeen,
            List<Problem> fragmentProblems,
            boolean topLevelControlFlowUncertain
    ) {
        /**
         * No fragment problems and top-level control flow treated as certain.
         */
        public Result(List<Directive> directives, List<Problem> problems, boolean applySeen) {
            this(directives, problems, applySeen, List.of(), false);
        }

        /**
         * Here `applySeen` is inferred from whether any directive was found.
         */
        public Result(List<Directive> directives, List<Problem> problems) {
            this(directives, problems, !directives.isEmpty());
        }

        /**
         * List.copyOf throws on null lists or null elements, so callers must pass non-null lists
         * with non-null entries.
         */
        public Result {
            directives = List.copyOf(directives);
            problems = List.copyOf(problems);
            fragmentProblems = List.copyOf(fragmentProblems);
        }
    }

    /// Literal token span from the parser.
    public record LiteralToken(int start, int end, String text, boolean stringLiteral) {
    }

    /// Read-only AST traversal with a cancellation point per method call.
    public Result inspect(
            String sourceId,
            String text,
            ModuleNode module,
            List<LiteralToken> tokens,
            boolean fragment,
            Runnable checkCancellation
    ) {
        Objects.requireNonNull(sourceId);
        Objects.requireNonNull(text);
        Objects.requireNonNull(module);
        Objects.requireNonNull(tokens);
        Objects.requireNonNull(checkCancellation);
        // Checked before any work, so an already cancelled run does no traversal.
        checkCancellation.run();
        var directives = new ArrayList<Directive>();
        var problems = new ArrayList<Problem>();
        var fragmentProblems = new ArrayList<Problem>();
        // One-element arrays let the anonymous visitor below update these values, since captured
        // locals must be effectively final.
        var applySeen = new boolean[] {false};
        // Identity-based so that only these exact nodes count; a call nested in a closure, an
        // assignment or a labelled statement is not top-level.
        var topLevel = Collections.newSetFromMap(new IdentityHashMap<MethodCallExpression, Boolean>());
        for (var statement : module.getStatementBlock().getStatements()) {
            if (statement instanceof ExpressionStatement expressionStatement
                    && expressionStatement.getExpression() instanceof MethodCallExpression call
                    && (statement.getStatementLabels() == null || statement.getStatementLabels().isEmpty())) {
                topLevel.add(call);
            }
        }

        // True if the script declares an `apply` method or assigns or declares an `apply` variable
        // at top level; script calls without named arguments then resolve to that member and are
        // not treated as directives.
        var scriptOwnApply = module.getMethods().stream().anyMatch(m -> m.getName().equals("apply"))
                || module.getStatementBlock().getStatements().stream()
                .anyMatch(statement -> statement instanceof ExpressionStatement expressionStatement
                        && shadowsApply(expressionStatement.getExpression()));
        // Shadowing nodes kept so the final APPLY_CONTEXT problem can point at the first one.
        var shadow = new ArrayList<ASTNode>();
        var scriptContext = new boolean[] {true};
        var helperType = new ClassNode[] {null};
        for (var method : module.getMethods()) {
            if (method.getName().equals("apply")) {
                shadow.add(method);
            }
        }
        for (var statement : module.getStatementBlock().getStatements()) {
            if (statement instanceof ExpressionStatement expressionStatement
                    && shadowsApply(expressionStatement.getExpression())) {
                shadow.add(expressionStatement.getExpression());
            }
        }

        var visitor = new CodeVisitorSupport() {
            // Unknown positions, which Groovy records as negative, are reported as 0.
            void problem(String code, org.codehaus.groovy.ast.ASTNode node) {
                problems.add(new Problem(
                        code,
                        sourceId,
                        Math.max(0, node.getLineNumber()),
                        Math.max(0, node.getColumnNumber())));
            }

            @Override
            public void visitMethodCallExpression(MethodCallExpression call) {
                // One cancellation point per visited method call.
                checkCancellation.run();
                // A call counts as self-directed when it has no receiver or an explicit `this.`
                // receiver.
                var self = call.isImplicitThis() || call.getObjectExpression() instanceof VariableExpression v
                        && v.isThisExpression();
                var named = namedOptions(call);
                // In script context, only calls without named arguments go to the script's own
                // `apply`, so `apply(from: 'x')` is still handled as a directive even when the
                // script declares `apply`. In helper classes the class hierarchy decides.
                var ordinaryOwnedCall = scriptContext[0]
                        ? scriptOwnApply && !named
                        : ownsHelperApply(helperType[0], call, module, named);
                // `defaults(...)` in script code is always recorded as a fragment problem, but
                // counts as a regular problem only when inspecting a fragment.
                if (self && scriptContext[0] && "defaults".equals(call.getMethodAsString())) {
                    var problem = new Problem(
                            "APPLY_DEFAULTS_NOT_ALLOWED",
                            sourceId,
                            Math.max(0, call.getLineNumber()),
                            Math.max(0, call.getColumnNumber()));
                    fragmentProblems.add(problem);
                    if (fragment) {
                        problems.add(problem);
                    }
                }
                if (self && !ordinaryOwnedCall && "apply".equals(call.getMethodAsString())) {
                    applySeen[0] = true;
                    // Directive form needs a top-level call without receiver, `?.`, `*.` or
                    // explicit generics; anything else, including `this.apply(...)` or an `apply`
                    // nested in another call, is APPLY_CONTEXT.
                    if (topLevel.contains(call) && call.isImplicitThis() && !call.isSafe()
                            && !call.isSpreadSafe() && !call.isUsingGenerics()) {
                        var args = call.getArguments();
                        // A single non-tuple argument is wrapped so both shapes are checked the
                        // same way.
                        var list = args instanceof TupleExpression tuple ? tuple.getExpressions() : List.of(args);
                        // Exactly one map argument with exactly one entry, so `apply(from: 'a',
                        // to: 'b')` or `apply('a')` gives APPLY_SYNTAX.
                        if (list.size() != 1 || !(list.getFirst() instanceof MapExpression map)
                                || map.getMapEntryExpressions().size() != 1) {
                            problem("APPLY_SYNTAX", call);
                            // Children are still visited, and the early return avoids visiting
                            // them twice through the call at the end.
                            super.visitMethodCallExpression(call);
                            return;
                        }
                        var entry = map.getMapEntryExpressions().getFirst();
                        var value = entry.getValueExpression();
                        // Finds the lexer token whose start offset equals the value's position;
                        // without a match the value is treated as unquoted.
                        var token = tokens.stream()
                                .filter(t -> t.start() == offset(
                                        text,
                                        value.getLineNumber(),
                                        value.getColumnNumber()))
                                .findFirst()
                                .orElse(null);
                        // Only single-line literals in single or double quotes qualify;
                        // triple-quoted strings and tokens with any other opening are rejected.
                        var quoted = token != null
                                && token.stringLiteral()
                                && (token.text().startsWith("'") || token.text().startsWith("\""))
                                && !token.text().startsWith("'''")
                                && !token.text().startsWith("\"\"\"");
                        // The key must be the constant `from` and the value a non-empty constant
                        // string; an interpolated string is not a ConstantExpression and fails
                        // here.
                        if (entry.getKeyExpression() instanceof ConstantExpression key
                                && "from".equals(key.getValue())
                                && value instanceof ConstantExpression constant
                                && constant.getValue() instanceof String from
                                && !from.isEmpty()
                                && quoted) {
                            // The call span covers the call's first through last position, while
                            // the literal span comes from the lexer token, including its quotes.
                            directives.add(new Directive(
                                    sourceId,
                                    from,
                                    offset(
                                            text,
                                            call.getLineNumber(),
                                            call.getColumnNumber()),
                                    offset(
                                            text,
                                            call.getLastLineNumber(),
                                            call.getLastColumnNumber()),
                                    token.start(),
                                    token.end(),
                                    call.getLineNumber(),
                                    call.getColumnNumber()));
                        } else {
                            problem("APPLY_SYNTAX", call);
                        }
                    } else {
                        problem("APPLY_CONTEXT", call);
                    }
                }
                // Recursing into arguments and closures lets nested calls be inspected as well;
                // those are never in `topLevel`.
                super.visitMethodCallExpression(call);
            }
        };
        checkCancellation.run();
        // The script body and script-level methods are both visited in script context.
        module.getStatementBlock().visit(visitor);
        for (var method : module.getMethods()) {
            if (method.getCode() != null) {
                method.getCode().visit(visitor);
            }
        }
        // Everything visited from here on belongs to helper classes, where `ownsHelperApply`
        // decides ownership.
        scriptContext[0] = false;
        for (var type : module.getClasses()) {
            // The script class is skipped because its body was already visited through the
            // statement block and module methods.
            if (type.isScript()) {
                continue;
            }
            helperType[0] = type;
            for (var field : type.getFields()) {
                if (field.getInitialExpression() != null) {
                    field.getInitialExpression().visit(visitor);
                }
            }
            for (var initializer : type.getObjectInitializerStatements()) {
                initializer.visit(visitor);
            }
            for (var method : type.getMethods()) {
                // Inherited methods are skipped here; each type's own methods are visited when
                // that type comes up in the loop.
                if (method.getDeclaringClass() == type && method.getCode() != null) {
                    method.getCode().visit(visitor);
                }
            }
            for (var constructor : type.getDeclaredConstructors()) {
                if (constructor.getCode() != null) {
                    constructor.getCode().visit(visitor);
                }
            }
        }
        // Any directive together with any shadowing declaration yields a single APPLY_CONTEXT
        // problem at the first shadowing node.
        if (!directives.isEmpty() && !shadow.isEmpty()) {
            visitor.problem("APPLY_CONTEXT", shadow.getFirst());
        }
        checkCancellation.run();
        // Control flow is uncertain when a top-level statement is neither an expression nor empty,
        // such as `if`, `for` or `try`.
        return new Result(
                directives,
                problems,
                applySeen[0],
                fragmentProblems,
                module.getStatementBlock().getStatements().stream().anyMatch(
                        statement -> !(statement instanceof ExpressionStatement)
                                && !(statement instanceof EmptyStatement)));
    }

    /**
     * Breadth-first search over the owner and its ancestors declared in this module; returns true
     * once a field or method named `apply` can accept the call. Otherwise returns true only when
     * an ancestor could not be found locally and is not Object, Script or GretlScript, since its
     * members cannot be checked. A null owner gives false.
     */
    private static boolean ownsHelperApply(
            ClassNode owner,
            MethodCallExpression call,
            ModuleNode module,
            boolean mapOptions
    ) {
        // Any argument expression that is not a tuple counts as one argument.
        var count = call.getArguments() instanceof TupleExpression tuple
                ? tuple.getExpressions().size()
                : 1;
        var seen = new HashSet<String>();
        var unknownParent = false;
        var pending = new ArrayDeque<ClassNode>();
        if (owner != null) {
            pending.add(owner);
        }
        while (!pending.isEmpty()) {
            owner = pending.removeFirst();
            // Deduplicating by name stops cycles and interfaces reached more than once.
            if (!seen.add(owner.getName())) {
                continue;
            }
            // Type variables declared by the class, mapped to their bounds for the parameter
            // checks.
            var classBounds = genericBounds(owner.getGenericsTypes());
            for (var field : owner.getFields()) {
                if (!field.getName().equals("apply")) {
                    continue;
                }
                Expression initializer = field.getInitialExpression();
                // Casts to Closure or Object, including through import aliases, are unwrapped to
                // reach a closure literal.
                while (initializer instanceof CastExpression cast
                        && Set.of("Closure", "groovy.lang.Closure", "Object", "java.lang.Object")
                        .contains(typeName(cast.getType(), module))) {
                    initializer = cast.getExpression();
                }
                if (initializer instanceof ClosureExpression closure) {
                    var parameters = closure.getParameters();
                    // A closure with an empty parameter array accepts zero or one argument
                    // whatever the argument shape.
                    if (parameters != null && parameters.length == 0 && count <= 1) {
                        return true;
                    }
                    if (matchesParameters(
                            parameters == null ? Parameter.EMPTY_ARRAY : parameters,
                            count,
                            mapOptions,
                            module,
                            classBounds)) {
                        return true;
                    }
                } else if (Set.of("groovy.lang.Closure", "Closure").contains(typeName(field.getType(), module))) {
                    return true;
                }
            }
            for (var method : owner.getMethods()) {
                if (!method.getName().equals("apply") || method.getDeclaringClass() != owner) {
                    continue;
                }
                // Method type variables are added after the class ones, so a method's `T` hides
                // the class's `T`.
                var bounds = new LinkedHashMap<>(classBounds);
                bounds.putAll(genericBounds(method.getGenericsTypes()));
                if (matchesParameters(method.getParameters(), count, mapOptions, module, bounds)) {
                    return true;
                }
            }

            // The superclass is taken as written rather than resolved, so its name can be matched
            // against classes in this module.
            var parents = new ArrayList<ClassNode>(Arrays.asList(owner.getInterfaces()));
            if (owner.getUnresolvedSuperClass() != null) {
                parents.add(owner.getUnresolvedSuperClass());
            }
            for (var parent : parents) {
                var name = typeName(parent, module);
                // A parent named without a package is also tried as a class in the owner's
                // package.
                var qualified = owner.getPackageName() == null ? name : owner.getPackageName() + "." + name;
                var local = module.getClasses().stream()
                        .filter(t -> t.getName().equals(name) || t.getName().equals(qualified))
                        .findFirst();
                if (local.isPresent()) {
                    pending.addLast(local.get());
                } else if (!Set.of(
                        "java.lang.Object",
                        "Object",
                        "groovy.lang.Script",
                        "Script",
                        "ch.so.agi.gretl.runtime.groovy.GretlScript",
                        "GretlScript").contains(name)) {
                    unknownParent = true;
                }
            }
        }
        // No matching member was found; unresolvable ancestors make the answer true.
        return unknownParent;
    }

    private static boolean matchesParameters(
            Parameter[] parameters,
            int count,
            boolean mapOptions,
            ModuleNode module,
            Map<String, ClassNode> bounds
    ) {
        var required = parameters.length;
        // Trailing parameters with defaults and a final array parameter are optional; for `(Map m,
        // String s = 'x', Object[] rest)`, `required` becomes 1.
        while (required > 0 && (parameters[required - 1].hasInitialExpression()
                || required == parameters.length
                && parameters[required - 1].getType().isArray())) {
            required--;
        }
        var varargs = parameters.length > 0 && parameters[parameters.length - 1].getType().isArray();
        // A final array parameter acts as varargs and lifts the upper limit on the argument count.
        if (count < required || count > parameters.length && !varargs) {
            return false;
        }
        if (!mapOptions) {
            return true;
        }
        // Named arguments need a first parameter to receive the map.
        if (parameters.length == 0) {
            return false;
        }
        // For an array parameter, the component type is what the map must fit.
        var type = parameters[0].getType();
        if (type.isArray()) {
            type = type.getComponentType();
        }
        var seen = new HashSet<String>();
        // Resolves type variables through their bounds; the seen set stops cycles such as `T
        // extends U`, `U extends T`.
        while (bounds.containsKey(type.getName()) && seen.add(type.getName())) {
            type = bounds.get(type.getName());
        }
        var first = typeName(type, module);
        // A typed first parameter whose type names a class in this module is rejected, even if
        // that class is called Map.
        if (!parameters[0].isDynamicTyped() && module.getClasses().stream()
                .anyMatch(t -> t.getName().equals(first) || t.getNameWithoutPackage().equals(first))) {
            return false;
        }
        // Untyped parameters accept the map, as do types named in NAMED_MAP_SUPERTYPES such as
        // Map, AbstractMap or Object.
        return parameters[0].isDynamicTyped() || NAMED_MAP_SUPERTYPES.contains(first);
    }

    /**
     * Maps each type variable to its first upper bound, or Object when it has none, e.g. `<T
     * extends Map>` gives T→Map.
     */
    private static Map<String, ClassNode> genericBounds(GenericsType[] parameters) {
        var bounds = new LinkedHashMap<String, ClassNode>();
        if (parameters != null) {
            for (var parameter : parameters) {
                var upper = parameter.getUpperBounds();
                bounds.put(
                        parameter.getName(),
                        upper != null && upper.length != 0 ? upper[0] : ClassHelper.OBJECT_TYPE);
            }
        }
        return bounds;
    }

    /**
     * Resolves import aliases, so with `import java.util.Map as M` a type named M becomes
     * java.util.Map; any other name is returned unchanged.
     */
    private static String typeName(ClassNode type, ModuleNode module) {
        var name = type.getName();
        for (var imported : module.getImports()) {
            if (Objects.equals(imported.getAlias(), name)) {
                return imported.getType().getName();
            }
        }
        return name;
    }

    /**
     * Named arguments are detected by a map argument, either alone or anywhere in an argument
     * tuple.
     */
    private static boolean namedOptions(MethodCallExpression call) {
        var arguments = call.getArguments();
        return arguments instanceof MapExpression || arguments instanceof TupleExpression tuple
                && tuple.getExpressions().stream().anyMatch(e -> e instanceof MapExpression);
    }

    /**
     * Matches `def (apply, x) = ...` and any `apply = ...`, including `def apply = ...`, since a
     * single declaration is also a binary `=` expression.
     */
    private static boolean shadowsApply(Expression expression) {
        if (expression instanceof DeclarationExpression declaration && declaration.isMultipleAssignmentDeclaration()) {
            return declaration.getTupleExpression().getExpressions().stream()
                    .anyMatch(e -> e instanceof VariableExpression v && v.getName().equals("apply"));
        }
        return expression instanceof BinaryExpression binary
                && binary.getOperation().getText().equals("=")
                && binary.getLeftExpression() instanceof VariableExpression v
                && v.getName().equals("apply");
    }

    private static int offset(String text, int line, int column) {
        var start = 0;
        for (var n = 1; n < line; n++) {
            var end = text.indexOf('\n', start);
            if (end < 0) {
                return text.length();
            }
            start = end + 1;
        }
        var end = text.indexOf('\n', start);
        if (end < 0) {
            end = text.length();
        }
        return text.offsetByCodePoints(
                start,
                Math.min(Math.max(0, column - 1), text.codePointCount(start, end)));
    }
}
