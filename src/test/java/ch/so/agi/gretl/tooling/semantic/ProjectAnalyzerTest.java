/*
 * Feeds DSL text through MemoryWorkspace into a SemanticModel.Analysis and checks the diagnostics,
 * symbols, references, capability flags, dependency graph and default targets it holds. Each
 * diagnostic is compared as a code@text string, where the text is cut from the analysed source by
 * the anchor's UTF-16 span, so one value pins both the code and its place. The capability flags
 * report which parts of the analysis are complete when a job has dynamic, duplicate or broken
 * parts. In project mode a settings file is added, task names are then qualified by project path,
 * and fragments applied from a job join that job's scope.
 */
package ch.so.agi.gretl.tooling.semantic;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ch.so.agi.gretl.language.PlanSemantics;
import ch.so.agi.gretl.tooling.MemoryWorkspace;
import ch.so.agi.gretl.tooling.semantic.SemanticModel.Namespace;
import ch.so.agi.gretl.tooling.semantic.SemanticModel.SymbolId;
import ch.so.agi.gretl.tooling.workspace.IncludeModel;

import java.io.IOException;
import java.net.URI;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

/** From DSL text through the real resolver, parser and bundled catalog to the analysis. */
class ProjectAnalyzerTest {
    private static final URI ROOT = URI.create("file:///w/");
    private static final URI JOB = URI.create("file:///w/job.groovy");

    /**
     * A job that should produce no diagnostics: one parameter, three tasks that refer to copy by
     * alias, by string literal and by result call, and one default target.
     */
    private static final String CLEAN = """
            parameter('greeting', description: 'Greeting', type: 'text', required: false, defaultValue: 'Hi')
            def copy = task('copy', CopyFile) {
                source = file('data/in.csv')
                target = workPath('out.csv')
            }
            task('log', WriteLog, dependsOn: copy) {
                message = parameter('greeting')
                level = 'WARN'
            }
            task('list', ListFiles, dependsOn: 'copy') {
                directory = result('copy').copied
            }
            defaults 'log'
            """;

    @Test
    void unknownLinksAreErrorsThatStayOutOfTheGraph() throws IOException {
        String job = """
                task('a', WriteLog) { message = 'a' }
                task('b', WriteLog, dependsOn: ['a', 'ghost']) { message = 'b' }
                """;
        // Codes, places and messages are checked through the server (SemanticServerTest).
        SemanticModel.Analysis analysis = analyze(Map.of(JOB, job), JOB, "en");
        // Only the unknown name is reported, and the known a in the same list still links.
        assertEquals(List.of("UNKNOWN_TASK_REFERENCE@ghost"), diagnostics(analysis, job));
        assertEquals(SemanticModel.Severity.ERROR, analysis.diagnostics().getFirst().severity());
        // The unknown link stays out of the graph, so the graph is safe but incomplete.
        assertFalse(analysis.capabilities().graphComplete());
        // The only edge left is a to b.
        assertEquals(List.of(new PlanSemantics.Edge("a", "b", PlanSemantics.EdgeKind.DEPENDS_ON)),
                analysis.graph().edges());
    }

    @Test
    void cleanJobHasNoDiagnosticsAndResolvesNamesAliasesAndDefaults() throws IOException {
        SemanticModel.Analysis analysis = analyze(Map.of(JOB, CLEAN), JOB, "en");
        assertEquals(List.of(), analysis.diagnostics());
        // All four capability flags are true for a job without problems.
        assertEquals(new SemanticModel.Capabilities(true, true, true, true), analysis.capabilities());
        SymbolId copy = new SymbolId(Namespace.TASK, "copy");
        // Symbol keys keep declaration order, with the parameter first because it is written
        // first.
        assertEquals(List.of(new SymbolId(Namespace.PARAMETER, "greeting"), copy, new SymbolId(Namespace.TASK, "log"),
                new SymbolId(Namespace.TASK, "list")), List.copyOf(analysis.symbols().keySet()));
        // The operation name CopyFile resolves to the catalog operation id core.copyFile.
        assertEquals("core.copyFile", analysis.unique(copy).orElseThrow().operation().operationId());
        // The bare alias, the string literal and the result call all resolve to copy.
        ReferenceIndex.Uses uses = new ReferenceIndex(analysis).referencesTo(copy);
        assertTrue(uses.complete());
        // Uses come in source order: the alias in log's dependsOn, the literal in list's
        // dependsOn, then result('copy'). Each anchor slices to copy without quotes, so a
        // literal's anchor covers only its content.
        assertEquals(List.of("DEPENDS_ON copy", "DEPENDS_ON copy", "RESULT copy"), uses.uses().stream()
                .map(r -> r.kind() + " " + CLEAN.substring(r.anchor().span().startUtf16(), r.anchor().span().endUtf16()))
                .toList());
        // Each edge runs from the task depended on to the dependent task, so copy comes first in
        // both.
        assertEquals(List.of(new PlanSemantics.Edge("copy", "log", PlanSemantics.EdgeKind.DEPENDS_ON),
                new PlanSemantics.Edge("copy", "list", PlanSemantics.EdgeKind.DEPENDS_ON)), analysis.graph().edges());
        assertEquals(List.of("log"), analysis.defaultTargets());
    }

    @Test
    void declarationOptionInputAndScopeRules() throws IOException {
        // Nearly every line breaks one rule. p1 has no options and counts as a top-level read, w3
        // names itself as finalizer, after lists w twice, and the file path leaves the workspace.
        String job = """
                parameter('p1')
                parameter('p2', type: 'text')
                parameter('p3', description: 'three', type: 'float')
                parameter('p4', description: 'four', type: 'integer', required: true, defaultValue: 'x')
                parameter('p5', description: 'five', type: 5, defaultValue: 'x')
                parameter('n', description: 'n', type: 'integer')
                task('w', WriteLog, color: 'red') {
                    message = parameter('n', String)
                    level = 'LOUD'
                    owner = 'me'
                    bogus = 1
                    copies = 2
                }
                task('w2', WriteLog) { message = result('w').nope + parameter('missing') }
                task('w3', WriteLog, finalizedBy: 'w3', after: ['w', 'w']) { message = 5 }
                task('w4', CopyFile) {
                    source = file('../outside.csv')
                    target = null
                }
                cleanup('c') { println result('w') }
                cleanup('c') { println 'x' }
                def name = 'w'
                action('w5', dependsOn: name) { println 'x' }
                task('w6', ListFiles) { directory = workPath("${name}") }
                defaults 'w', 'w'
                """;
        SemanticModel.Analysis analysis = analyze(Map.of(JOB, job), JOB, "en");
        // The comparison uses a set because the order of these diagnostics is not under test, only
        // that each is reported exactly where its text sits.
        assertEquals(Set.of("TOPLEVEL_PARAMETER_READ@p1", "PARAMETER_DESCRIPTION@p2", "PARAMETER_TYPE@'float'", "PARAMETER_TYPE@5",
                "PARAMETER_REQUIRED_DEFAULT@'x'", "PARAMETER_DEFAULT@'x'", "UNKNOWN_OPTION@color",
                "PARAMETER_READ_TYPE@String", "INPUT_ENUM@'LOUD'", "RESERVED_CONFIGURATION_FIELD@owner",
                "UNKNOWN_INPUT@bogus", "UNKNOWN_OUTPUT@nope", "UNKNOWN_PARAMETER@missing",
                "INPUT_CONVERSION@5", "DUPLICATE_TASK_LINK@w", "SELF_FINALIZER@w3", "PATH_INVALID@'../outside.csv'",
                "REQUIRED_INPUT_NULL@null", "PATH_DYNAMIC@\"${name}\"",
                "RESULT_SCOPE@result('w')", "DUPLICATE_CLEANUP_NAME@c",
                "DYNAMIC_REFERENCE@name", "DUPLICATE_DEFAULT_TARGET@w"), Set.copyOf(diagnostics(analysis, job)));
        // The dynamic link leaves references and graph incomplete; the duplicate default is kept once.
        assertFalse(analysis.capabilities().referencesComplete());
        assertFalse(analysis.capabilities().graphComplete());
        assertEquals(List.of("w"), analysis.defaultTargets());
        // p1 is a read, not a declaration.
        assertFalse(analysis.symbols().containsKey(new SymbolId(Namespace.PARAMETER, "p1")));
    }

    @Test
    void guardedFieldsInnerInvocationsAndCapturedSqlTemplates() throws IOException {
        URI sql = URI.create("file:///w/q.sql");
        // x sets message only after a conditional return; s and t read different SQL files, of
        // which only q.sql is captured.
        String job = """
                task('x', WriteLog) {
                    if (parameter('p')) return
                    message = 'a'
                }
                cleanup { ctx.run(WriteLog) { message = 'x' } }
                task('s', CopyFile) {
                    source = file('q.sql')
                    target = workPath('o')
                }
                task('t', CopyFile) {
                    source = file('other.sql')
                    target = workPath('o')
                }
                parameter('p', description: 'p', type: 'boolean')
                """;
        // The SQL file is captured only because it is requested, as a graph request may do.
        SemanticModel.Analysis analysis = analyze(Map.of(JOB, job, sql, "select ${a}"), JOB, "en", List.of(sql));
        // The template in q.sql is inspected and yields SQL_PARAMETER_MISSING, while other.sql,
        // never captured, yields SQL_SOURCE_NOT_INSPECTED. The anchor of the inner invocation ends
        // with the space before its closure.
        assertEquals(List.of("REQUIRED_INPUT_CONDITIONAL@message", "INNER_INVOCATION_SCOPE@ctx.run(WriteLog) ",
                "SQL_PARAMETER_MISSING@file('q.sql')", "SQL_SOURCE_NOT_INSPECTED@file('other.sql')"),
                diagnostics(analysis, job));
    }

    @Test
    void syntaxProblemsArePublishedAndLeaveTheAnalysisPartial() throws IOException {
        // The second task lacks the parenthesis before its brace and any closing brace.
        String job = "task('a', WriteLog) { message = 'x' }\ntask('b', WriteLog {\n";
        SemanticModel.Analysis analysis = analyze(Map.of(JOB, job), JOB, "en");
        // The error is anchored at the "(" that opens the unfinished call.
        assertEquals(List.of("SYNTAX_ERROR@("), diagnostics(analysis, job));
        assertFalse(analysis.capabilities().declarationsComplete());
        // The intact first task still declares a, although declarations are marked incomplete.
        assertTrue(analysis.unique(new SymbolId(Namespace.TASK, "a")).isPresent());
    }

    @Test
    void duplicatesMakeReferencesAmbiguousAndTheIndexIncomplete() throws IOException {
        String job = """
                task('x', WriteLog) { message = 'a' }
                task('x', WriteLog) { message = 'b' }
                task('y', WriteLog, dependsOn: 'x') { message = 'c' }
                """;
        SemanticModel.Analysis analysis = analyze(Map.of(JOB, job), JOB, "en");
        // The second declaration gets DUPLICATE_TASK_ID, and y's link to x is ambiguous because
        // two candidates exist.
        assertEquals(List.of("DUPLICATE_TASK_ID@x", "AMBIGUOUS_REFERENCE@x"), diagnostics(analysis, job));
        SymbolId x = new SymbolId(Namespace.TASK, "x");
        // Both declarations sit under one symbol id, and unique() is empty whenever that id has
        // more than one.
        assertEquals(2, analysis.symbols().get(x).size());
        assertTrue(analysis.unique(x).isEmpty());
        assertFalse(new ReferenceIndex(analysis).referencesTo(x).complete());
        // Node ids stay distinct, so the graph can still be handed to PlanSemantics.
        assertEquals(List.of("x", "y"), analysis.graph().nodes().stream().map(PlanSemantics.Node::id).toList());
        assertFalse(analysis.capabilities().graphComplete());
    }

    @Test
    void resultAccessNeedsADataDependencyAndDefaultsArePlanned() throws IOException {
        // b reads a's result while only ordering after it, and c and d each order after the other;
        // defaults plans all three.
        String job = """
                task('a', CopyFile) {
                    source = file('a.csv')
                    target = workPath('a.csv')
                }
                task('b', ListFiles, after: 'a') { directory = result('a').copied }
                task('c', WriteLog, after: 'd') { message = 'c' }
                task('d', WriteLog, after: 'c') { message = 'd' }
                defaults 'b', 'c', 'd'
                """;
        SemanticModel.Analysis analysis = analyze(Map.of(JOB, job), JOB, "en");
        // An after link orders but grants no data access; the after cycle only shows in the plan.
        assertEquals(List.of("RESULT_DEPENDENCY_REQUIRED@a", "PLAN_CYCLE@c"), diagnostics(analysis, job));
    }

    @Test
    void projectModeQualifiesNamesFollowsIncludesAndReportsMissingEntries() throws IOException {
        URI settings = URI.create("file:///w/settings.gretl");
        URI a = URI.create("file:///w/a/job.groovy");
        URI fragment = URI.create("file:///w/a/common.groovy");
        // '1bad' is not a valid project name, and no job file exists for 'gone'.
        String settingsText = "include 'a', 'gone', '1bad'\ndefaults ':a:t'\n";
        Map<URI, String> files = Map.of(settings, settingsText,
                a, "apply(from: 'common.groovy')\ntask('t', WriteLog, dependsOn: 'f') { message = 't' }\n",
                fragment, "task('f', WriteLog) { message = 'f' }\n");
        SemanticModel.Analysis analysis = analyze(files, a, "en");
        // Settings diagnostics are shown with quotes added around the sliced text, so their
        // anchors cover the names without quotes.
        assertEquals(List.of("PROJECT_ENTRY_MISSING@'gone'", "INVALID_NAME@'1bad'"), analysis.diagnostics().stream()
                .map(d -> d.code() + "@'" + settingsText.substring(d.anchor().span().startUtf16(), d.anchor().span().endUtf16()) + "'")
                .toList());
        SymbolId t = new SymbolId(Namespace.TASK, ":a:t");
        SymbolId f = new SymbolId(Namespace.TASK, ":a:f");
        // The job's own task t is listed before f from the applied fragment, even though apply is
        // the job's first line.
        assertEquals(List.of(t, f), List.copyOf(analysis.symbols().keySet()));
        assertEquals(IncludeModel.SourceRole.FRAGMENT, analysis.unique(f).orElseThrow().application().role());
        // f comes from the fragment yet is scoped to project :a, which is why its name is :a:f.
        assertEquals(":a", analysis.unique(f).orElseThrow().scope());
        assertEquals(List.of(":a:t"), analysis.defaultTargets());
        // The resolved apply statement registers nothing unknown.
        assertTrue(analysis.capabilities().declarationsComplete());
        // The fragment's task feeds the job's task across the two files.
        assertEquals(List.of(new PlanSemantics.Edge(":a:f", ":a:t", PlanSemantics.EdgeKind.DEPENDS_ON)),
                analysis.graph().edges());
    }

    // ---- helpers ----

    private static List<String> diagnostics(SemanticModel.Analysis analysis, String text) {
        // Joins each diagnostic code with the text its anchor covers; the anchors must lie in
        // text, or substring throws.
        return analysis.diagnostics().stream()
                .map(d -> d.code() + "@" + text.substring(d.anchor().span().startUtf16(), d.anchor().span().endUtf16()))
                .toList();
    }

    /** Resolves the project of document over in-memory files and analyses it with the bundled catalog. */
    private static SemanticModel.Analysis analyze(Map<URI, String> files, URI document, String language)
            throws IOException {
        // Requests no extra files, so files such as SQL sources are captured only when another
        // overload asks for them.
        return analyze(files, document, language, List.of());
    }

    private static SemanticModel.Analysis analyze(Map<URI, String> files, URI document, String language,
            List<URI> requested) throws IOException {
        // Only the analysis part of the snapshot is kept.
        return MemoryWorkspace.analyse(ROOT, files, document, language, requested).analysis();
    }
}
