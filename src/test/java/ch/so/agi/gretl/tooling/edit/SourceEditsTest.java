/*
 * Exercises two edit components on analyses that MemoryWorkspace builds from a single in-memory
 * job. BindingPreservation.verify takes a snapshot from before an edit, one from after it, and the
 * replacements that turned the first text into the second. FieldSourceEdits.remove works inside an
 * EditTransaction opened on one snapshot and refuses by throwing.
 */
package ch.so.agi.gretl.tooling.edit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ch.so.agi.gretl.tooling.CancellationToken;
import ch.so.agi.gretl.tooling.MemoryWorkspace;
import ch.so.agi.gretl.tooling.semantic.AnalysisSnapshot;
import ch.so.agi.gretl.tooling.semantic.SemanticModel.Namespace;
import ch.so.agi.gretl.tooling.semantic.SemanticModel.SymbolId;
import ch.so.agi.gretl.tooling.source.TextSpan;

import java.io.IOException;
import java.net.URI;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

/** The edit steps and their verification on snapshots of the real resolver, parser and catalog. */
class SourceEditsTest {
    private static final URI ROOT = URI.create("file:///w/");
    private static final URI JOB = URI.create("file:///w/job.groovy");

    @Test
    void insertionRightAfterAReferenceKeepsItsBinding() throws IOException {
        String text = """
                def copy = task('copy', CopyFile) {
                    source = file('data/in.csv')
                    target = workPath('out.csv')
                }
                task('log', WriteLog, dependsOn: copy) { message = 'x' }
                """;
        // end is the offset just past the alias copy in "dependsOn: copy)", so the inserted space
        // lands directly after the reference.
        int end = text.indexOf("copy)") + "copy".length();
        String edited = text.substring(0, end) + " " + text.substring(end);
        // The replacement records the zero-width span at end and the single inserted space, which
        // is exactly how edited was built from text.
        var changes = Map.of(JOB, List.of(new SourceReplacement(new TextSpan(end, end), "", " ")));
        assertTrue(new BindingPreservation().verify(analyse(text), analyse(edited), changes, Map.of(), Set.of(),
                CancellationToken.NONE));
    }

    @Test
    void removingAFieldOfATaskWithAnUnknownOperationIsASchemaError() throws IOException {
        // NoSuchOp is not an operation in the catalog, so the task has no input schema to check
        // field x against.
        var transaction = new EditTransaction(analyse("task('a', NoSuchOp) { x = 1 }\n"), EditStyle.defaults());
        var refusal = assertThrows(IllegalArgumentException.class,
                () -> new FieldSourceEdits().remove(transaction, new SymbolId(Namespace.TASK, "a"), "x"));
        // The refusal reaches the caller as an IllegalArgumentException whose message is the code
        // itself.
        assertEquals("EDIT_UNKNOWN_SCHEMA", refusal.getMessage());
    }

    private static AnalysisSnapshot analyse(String text) throws IOException {
        return MemoryWorkspace.analyse(ROOT, Map.of(JOB, text), JOB, "en", List.of());
    }
}
