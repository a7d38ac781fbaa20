/*
 * Runs the LanguageQueries hover, document-link, rename-preparation, code-action and quick-fix
 * queries against projects analysed in memory from a settings file and job files. A QueryContext
 * couples an AnalysisSnapshot with a document and an offset, and every query reads its input from
 * that context. One shared snapshot is built before all tests, and tests that need other files
 * analyse a project of their own. A fragment applied from two projects shows how a context stays
 * ambiguous until a ContextSelection picks one application.
 */
package ch.so.agi.gretl.tooling.query;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ch.so.agi.gretl.tooling.CancellationToken;
import ch.so.agi.gretl.tooling.MemoryWorkspace;
import ch.so.agi.gretl.tooling.semantic.AnalysisSnapshot;
import ch.so.agi.gretl.tooling.semantic.SemanticModel;

import java.io.IOException;
import java.net.URI;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Each editor query once against a small project analysed as the server does it: bundled
 * catalog, workspace capture (resolver and parser) and ProjectAnalyzer.
 */
class LanguageQueriesTest {
    private static final URI ROOT = URI.create("file:///work/project/");
    private static final URI SETTINGS = ROOT.resolve("settings.gretl");
    private static final URI JOB = ROOT.resolve("app/job.groovy");
    private static final String SETTINGS_TEXT = "include 'app'\ndefaults ':app:copy'\n";
    private static final String JOB_TEXT = """
            def copy = task('copy', CopyFile) {
                source = file('data/in.csv')
                target = workPath('out.csv')
            }

            /* reports
               the copy */
            task('log', WriteLog) {
                message = result('copy').copied
                level = 'INFO'
            }

            task('report', WriteLog, dependsOn: 'copy') {
                message = 'done'
            }
            """;

    private static AnalysisSnapshot snapshot;
    private final LanguageQueries queries = new LanguageQueries();

    @BeforeAll
    static void analyse() throws IOException {
        snapshot = analyse(Map.of(SETTINGS, SETTINGS_TEXT, JOB, JOB_TEXT), JOB);
    }

    private static AnalysisSnapshot analyse(Map<URI, String> files, URI document) throws IOException {
        return MemoryWorkspace.analyse(ROOT, files, document, "en", List.of());
    }

    @Test
    void hoverDescribesReferencedTasksOperationsAndInputs() {
        // "'copy').copied" starts at the quote, so shift 2 lands on the o inside the copy argument
        // of the result call, and hover resolves that to the declaring task.
        var task = queries.hover(at("'copy').copied", 2)).orElseThrow();
        assertEquals("task('copy', CopyFile)", task.title());
        // The anchor spans only the task name, not the whole declaration.
        assertEquals("copy", slice(task.anchor()));
        // Shift 3 lands inside the CopyFile operation name, and its title begins with the name
        // followed by " (".
        assertTrue(queries.hover(at("CopyFile", 3)).orElseThrow().title().startsWith("CopyFile ("));
        // Shift 1 lands inside level, and the hover title pairs the input with its type while the
        // documentation lists the allowed values.
        var input = queries.hover(at("level =", 1)).orElseThrow();
        assertEquals("level: Text", input.title());
        assertTrue(input.documentation().contains("INFO, WARN, ERROR"), input.documentation());
        // copied is an output of CopyFile, read here through result('copy'), and its hover shows
        // the type Path.
        assertEquals("copied: Path", queries.hover(at("copied", 1)).orElseThrow().title());
    }

    @Test
    void aFragmentAppliedTwiceIsAmbiguousUntilAContextIsSelected() throws IOException {
        var fragment = ROOT.resolve("lib/common.groovy");
        var apply = "apply(from: '../lib/common.groovy')\n";
        var project = analyse(Map.of(SETTINGS, "include 'a', 'b'\n", ROOT.resolve("a/job.groovy"), apply,
                ROOT.resolve("b/job.groovy"), apply, fragment, "task('shared', WriteLog) {\n    message = 'x'\n}\n"),
                ROOT.resolve("a/job.groovy"));
        // Offset 7 falls inside the fragment's task statement, and since projects a and b both
        // apply the fragment, no single application is chosen and application() is null.
        var open = new QueryContext(project, fragment, 7);
        assertTrue(open.ambiguous());
        assertEquals(null, open.application());
        var entry = ROOT.resolve("a/job.groovy");
        // An entry document is its own single application, so its context resolves directly.
        assertEquals(entry, new QueryContext(project, entry, 0).application().sourceDocument());
        // The apply path is resolved relative to a/job.groovy, which yields the fragment URI as
        // the only link.
        assertEquals(List.of(fragment), queries.documentLinks(new QueryContext(project, entry, 0)).stream()
                .map(QueryResults.FileLink::target).toList());

        // This keeps the last application of the fragment in the include closure, which is the one
        // from project b, as the rename target below confirms.
        var second = project.analysis().capture().project().includeClosure().applications().stream()
                .filter(application -> application.id().sourceDocument().equals(fragment))
                .reduce((first, last) -> last).orElseThrow().id();
        // inContext returns a snapshot with that application selected, and a context built on it
        // is no longer ambiguous.
        var chosen = new QueryContext(project.inContext(new AnalysisSnapshot.ContextSelection(second, 1, "t")),
                fragment, 7);
        assertEquals(second, chosen.application());
        assertEquals(false, chosen.ambiguous());
        // With b's application selected, the fragment's task is qualified with b's project path.
        assertEquals(":b:shared", queries.prepareRename(chosen).orElseThrow().target().qualifiedName());
    }

    @Test
    void duplicateDefaultsAreFixedOnce() throws IOException {
        // Listing :app:copy twice yields duplicate-default diagnostics.
        var project = analyse(Map.of(SETTINGS, "include 'app'\ndefaults ':app:copy', ':app:copy', ':app:log'\n",
                JOB, JOB_TEXT), JOB);
        var duplicates = project.analysis().diagnostics().stream()
                .filter(diagnostic -> diagnostic.code().equals("DUPLICATE_DEFAULT_TARGET"))
                .map(diagnostic -> new QueryResults.DiagnosticId(diagnostic.code(), diagnostic.anchor())).toList();
        var context = new QueryContext(project, SETTINGS, 0);
        // Asking for the same diagnostic twice still yields one fix, so repeated requests collapse
        // into one.
        var fixes = queries.codeActions(context, List.of(duplicates.getFirst(), duplicates.getFirst()),
                CancellationToken.NONE);
        assertEquals(1, fixes.size());
        var plan = queries.applyQuickFix(context, fixes.getFirst(), CancellationToken.NONE).plan().orElseThrow();
        // The postimage of the applied plan keeps the first :app:copy, drops the repeat and leaves
        // :app:log in place.
        assertEquals(List.of(":app:copy", ":app:log"), plan.postimage().analysis().defaultTargets());
    }

    /** A context in the job at the first occurrence of marker, moved by shift. */
    private QueryContext at(String marker, int shift) {
        // indexOf finds the first occurrence; the assertion stops a missing marker from turning
        // into offset -1 plus shift.
        int index = JOB_TEXT.indexOf(marker);
        assertTrue(index >= 0, marker);
        return new QueryContext(snapshot, JOB, index + shift);
    }

    private String slice(SemanticModel.Anchor anchor) {
        // Cuts the anchor's span out of the source of the document it names.
        return snapshot.source(anchor.documentId()).orElseThrow().slice(anchor.span());
    }
}
