/*
 * Builds the source edits for renaming a symbol and for deleting a task inside an EditTransaction.
 * Both operations refuse unless declarations are complete and the reference set for the target is
 * complete. Both also run AliasUseGuard and refuse recovered declarations before touching any
 * text. Each registers an expectation on the transaction, checked against the post-edit snapshot,
 * that the target is gone and BindingPreservation holds. Rename rewrites the declaration's name
 * literal and every reference string literal located through SyntaxLiteralIndex. Delete removes
 * the whole declaration statement, and only when nothing references the task.
 */
package ch.so.agi.gretl.tooling.edit;

import ch.so.agi.gretl.language.ProjectNameRules;
import ch.so.agi.gretl.tooling.CancellationToken;
import ch.so.agi.gretl.tooling.semantic.SemanticModel;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

final class ReferenceSourceEdits {
    void rename(EditTransaction transaction, SemanticEditIntent.RenameSymbol intent,
            CancellationToken cancellation) {
        // The new id is built from the original scope, the new local name and the same namespace;
        // if it equals the target, the rename is a no-op and returns before any check or edit.
        var original = transaction.symbol(intent.target());
        var replacement = SymbolNames.local(transaction.before, original.scope(),
                intent.newLocalName(), intent.target().namespace());
        if (replacement.equals(intent.target())) {
            return;
        }
        transaction.literalRename = true;
        if (transaction.before.analysis().symbols().containsKey(replacement)) {
            throw new IllegalArgumentException("EDIT_NAME_COLLISION");
        }
        var references = transaction.before.references().referencesTo(intent.target());
        if (!transaction.before.analysis().capabilities().declarationsComplete() || !references.complete()) {
            throw new IllegalArgumentException("EDIT_REFERENCE_COVERAGE");
        }
        new AliasUseGuard().check(transaction.before, original, false);
        if (original.declaration().nameLiteral() == null || original.declaration().recovered()) {
            throw new IllegalArgumentException("EDIT_UNSAFE_REGION");
        }
        var syntax = new SyntaxLiteralIndex(transaction.before, cancellation);
        // Maps each rewritten literal to its new text, so a literal reached by several uses is
        // replaced once, and two different texts for one spot are refused.
        var written = new LinkedHashMap<Location, String>();
        var nameLiteral = original.declaration().nameLiteral();
        transaction.replace(original.anchor().documentId(), nameLiteral.token(),
                SourceValueWriter.string(intent.newLocalName(), nameLiteral.quotes()));
        // The declaration's token is recorded too, so a use resolving to that same literal must
        // agree with it.
        written.put(new Location(original.anchor().documentId(), nameLiteral.token()),
                SourceValueWriter.string(intent.newLocalName(), nameLiteral.quotes()));
        for (var use : references.uses()) {
            cancellation.check();
            var literal = syntax.at(use.anchor().documentId(), use.anchor().span());
            // Uses with no string literal at their span are skipped and left unchanged.
            if (literal.isEmpty()) continue;
            var reference = replacement.qualifiedName();
            // In project mode a spelling not starting with ":" is re-rendered relative to the
            // using scope. That scope comes from the application's owner scope, otherwise from the
            // owner symbol's scope, or is ":" when there is no owner. Spellings starting with ":"
            // keep the fully qualified name.
            if (transaction.before.analysis().capture().project().projectMode()
                    && !use.spelling().startsWith(":")) {
                var sourceScope = use.application() != null
                        ? use.application().ownerScope()
                        : use.owner() == null ? ":" : transaction.symbol(use.owner()).scope();
                reference = ProjectNameRules.parseQualified(sourceScope)
                        .renderReference(replacement.qualifiedName());
            }
            var envelope = literal.orElseThrow();
            var replacementText = SourceValueWriter.string(reference, envelope.quotes());
            var key = new Location(use.anchor().documentId(), envelope.token());
            var previous = written.putIfAbsent(key, replacementText);
            if (previous != null && !previous.equals(replacementText)) {
                throw new IllegalArgumentException("EDIT_CONFLICTING_REPLACEMENTS");
            }
            // Only the first use of a location issues a replace; later identical ones are already
            // covered.
            if (previous == null) transaction.replace(key.document(), key.span(), replacementText);
        }
        // Changes are captured now, so the expectation compares against exactly the edits
        // registered so far.
        var changes = transaction.changes();
        // The post-edit check requires the new id to resolve to one symbol, the old id to be gone,
        // and every other binding preserved with the target mapped to its replacement.
        transaction.expect(after -> after.analysis().unique(replacement).isPresent()
                && !after.analysis().symbols().containsKey(intent.target())
                && new BindingPreservation().verify(transaction.before, after, changes,
                Map.of(intent.target(), replacement), Set.of(), cancellation));
        // Parameter renames add a notice, in German when the configured language starts with "de",
        // that external CLI callers are not updated.
        if (intent.target().namespace() == SemanticModel.Namespace.PARAMETER) {
            transaction.notice(transaction.before.analysis().capture().configuration()
                    .language().startsWith("de")
                    ? "Externe CLI-Aufrufer dieses Parameters werden nicht automatisch aktualisiert."
                    : "External CLI callers of this parameter are not updated automatically.");
        }
    }

    void delete(EditTransaction transaction, SemanticEditIntent.DeleteTask intent,
            CancellationToken cancellation) {
        // Only task symbols can be deleted; any use of the task refuses the edit with
        // EDIT_REFERENCED_TARGET.
        if (intent.target().namespace() != SemanticModel.Namespace.TASK) {
            throw new IllegalArgumentException("EDIT_TARGET_KIND");
        }
        var symbol = transaction.symbol(intent.target());
        var references = transaction.before.references().referencesTo(intent.target());
        if (!transaction.before.analysis().capabilities().declarationsComplete() || !references.complete()) {
            throw new IllegalArgumentException("EDIT_REFERENCE_COVERAGE");
        }
        if (!references.uses().isEmpty()) throw new IllegalArgumentException("EDIT_REFERENCED_TARGET");
        new AliasUseGuard().check(transaction.before, symbol, true);
        if (symbol.declaration().recovered()) throw new IllegalArgumentException("EDIT_UNSAFE_REGION");
        // Removes the declaration's entire statement span.
        transaction.edits(symbol.anchor().documentId()).deleteOwnedRegion(symbol.declaration().statementSpan());
        var changes = transaction.changes();
        // The post-edit check requires the task id to be gone and all other bindings preserved,
        // with the target listed as removed.
        transaction.expect(after -> !after.analysis().symbols().containsKey(intent.target())
                && new BindingPreservation().verify(transaction.before, after, changes,
                Map.of(), Set.of(intent.target()), cancellation));
    }
}
