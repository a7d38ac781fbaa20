/*
 * Rewrites the defaults directive, which lists the default task targets, either in the settings
 * document in project mode or in a job document otherwise. set checks reference coverage, unique
 * TASK targets and the scope document. It returns early when the existing default references
 * already match in order. Otherwise it appends a new directive, replaces the arguments of the
 * existing one, or deletes its code tokens. It finally expects the re-analysed default targets to
 * equal the requested qualified names in the same order.
 */
package ch.so.agi.gretl.tooling.edit;

import ch.so.agi.gretl.tooling.semantic.SemanticModel.Analysis;
import ch.so.agi.gretl.tooling.semantic.SemanticModel.Namespace;
import ch.so.agi.gretl.tooling.semantic.SemanticModel.Reference;
import ch.so.agi.gretl.tooling.semantic.SemanticModel.ReferenceKind;
import ch.so.agi.gretl.tooling.semantic.SemanticModel.SymbolId;
import ch.so.agi.gretl.tooling.source.SourceText;
import ch.so.agi.gretl.tooling.source.TextSpan;
import ch.so.agi.gretl.tooling.syntax.SettingsDocumentParser.SettingsDocument;
import ch.so.agi.gretl.tooling.syntax.SyntaxModel.Declaration;
import ch.so.agi.gretl.tooling.syntax.SyntaxModel.DeclarationKind;
import ch.so.agi.gretl.tooling.syntax.SyntaxModel.ParsedDocument;
import ch.so.agi.gretl.tooling.syntax.SyntaxModel.QuoteKind;
import ch.so.agi.gretl.tooling.syntax.TokenIndex;
import ch.so.agi.gretl.tooling.syntax.TokenIndex.Channel;
import ch.so.agi.gretl.tooling.syntax.TokenIndex.LexToken;
import ch.so.agi.gretl.tooling.workspace.DocumentStore;
import ch.so.agi.gretl.tooling.workspace.ProjectResolver.ResolvedProject;

import java.net.URI;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

final class DefaultsSourceEdits {
    void set(EditTransaction tx, SemanticEditIntent.SetDefaults intent) {
        Analysis analysis = tx.before.analysis();
        ResolvedProject project = analysis.capture().project();
        if (!analysis.capabilities().graphComplete() || !analysis.capabilities().referencesComplete()) {
            throw new IllegalArgumentException("EDIT_REFERENCE_COVERAGE");
        }
        // Duplicates are found by comparing the distinct count with the list size, so [a, a] gives
        // 1 against 2 and is rejected.
        if (intent.targets().stream().distinct().count() != intent.targets().size()) {
            throw new IllegalArgumentException("EDIT_DUPLICATE_TARGET");
        }
        for (SymbolId target : intent.targets()) {
            if (target.namespace() != Namespace.TASK) {
                throw new IllegalArgumentException("EDIT_TARGET_KIND");
            }
            tx.symbol(target);
        }
        URI document = DocumentStore.identity(intent.scopeDocument());
        // In project mode only the settings document may hold defaults. Without a project the
        // document must be one of the resolved jobs.
        if (project.projectMode() && !document.equals(project.settingsId())
                || !project.projectMode()
                        && project.jobs().stream().noneMatch(job -> job.documentId().equals(document))) {
            throw new IllegalArgumentException("EDIT_DEFAULTS_SCOPE");
        }
        // Nothing to do when the current default references already match the requested targets
        List<Reference> current = analysis.references().stream()
                .filter(reference -> reference.kind() == ReferenceKind.DEFAULT).toList();
        // The comparison is order-sensitive: current [b, a] against requested [a, b] still leads
        // to a rewrite. An empty request with no DEFAULT references returns at once.
        if (current.size() == intent.targets().size()
                && IntStream.range(0, current.size()).allMatch(index -> current.get(index).target()
                        .filter(intent.targets().get(index)::equals).isPresent())) {
            return;
        }
        // Produces the argument text, for example 'x', 'y' for two targets, each quoted with
        // single quotes.
        String targets = intent.targets().stream()
                .map(target -> SourceValueWriter.string(target.qualifiedName(), QuoteKind.SINGLE))
                .collect(Collectors.joining(", "));
        if (project.projectMode()) {
            SettingsDocument settings = project.settings();
            if (settings == null || !settings.complete()) {
                throw new IllegalArgumentException("EDIT_UNSAFE_REGION");
            }
            TextSpan existing = settings.directives().get("defaults");
            // With no existing directive and an empty request nothing is written. Removing an
            // absent directive is a no-op.
            if (existing == null) {
                if (!intent.targets().isEmpty()) {
                    append(tx, document, "defaults " + targets);
                }
            } else if (intent.targets().isEmpty()) {
                removeCode(tx, document, existing, settings.tokens());
            } else {
                replaceArguments(tx, document, existing,
                        settings.defaults().stream().map(node -> node.literal().token()).toList(),
                        settings.tokens(), targets);
            }
        } else {
            ParsedDocument parsed = tx.before.document(document).orElseThrow();
            List<Declaration> declarations = parsed.declarations().stream()
                    .filter(declaration -> declaration.kind() == DeclarationKind.DEFAULTS).toList();
            // Only plain defaults statements are edited. A body, options or a binding name makes
            // the region unsafe to rewrite.
            if (declarations.stream().anyMatch(declaration -> declaration.body() != null
                    || !declaration.options().isEmpty() || declaration.bindingName() != null)) {
                throw new IllegalArgumentException("EDIT_UNSAFE_REGION");
            }
            if (declarations.isEmpty()) {
                if (!intent.targets().isEmpty()) {
                    append(tx, document, "defaults " + targets);
                }
            } else {
                // The first declaration is rewritten, any further ones are removed
                for (int index = 0; index < declarations.size(); index++) {
                    Declaration declaration = declarations.get(index);
                    // With an empty request, index 0 also takes the else branch, so every defaults
                    // statement is removed.
                    if (index == 0 && !intent.targets().isEmpty()) {
                        replaceArguments(tx, document, declaration.span(), declaration.targets().stream()
                                .map(target -> target.span()).toList(), parsed.tokens(), targets);
                    } else {
                        removeCode(tx, document, declaration.statementSpan(), parsed.tokens());
                    }
                }
            }
        }
        List<String> expected = intent.targets().stream().map(SymbolId::qualifiedName).toList();
        tx.expect(after -> after.analysis().defaultTargets().equals(expected));
    }

    private void replaceArguments(EditTransaction tx, URI document, TextSpan call, List<TextSpan> arguments,
            TokenIndex tokens, String targets) {
        // A call without arguments is rewritten whole. Its first code token becomes the complete
        // directive, and every later token in the span is deleted.
        if (arguments.isEmpty()) {
            List<LexToken> callCode = tokens.significant().stream()
                    .filter(token -> call.contains(token.span())).toList();
            if (callCode.isEmpty()) {
                throw new IllegalArgumentException("EDIT_UNSAFE_REGION");
            }
            tx.replace(document, callCode.getFirst().span(), "defaults " + targets);
            for (LexToken token : callCode.subList(1, callCode.size())) {
                tx.edits(document).deleteOwnedRegion(token.span());
            }
            return;
        }
        for (TextSpan argument : arguments) {
            // A comment inside an argument would be lost or misplaced when the arguments are
            // replaced, so the edit is refused.
            if (tokens.within(argument).stream().anyMatch(token -> token.channel() == Channel.COMMENT)) {
                throw new IllegalArgumentException("EDIT_COMMENT_OWNERSHIP");
            }
        }
        tx.replace(document, arguments.getFirst(), targets);
        for (TextSpan argument : arguments.subList(1, arguments.size())) {
            tx.edits(document).deleteOwnedRegion(argument);
        }
        // Commas outside the arguments are deleted because the joined targets string brings its
        // own separators. For example, "defaults 'a', 'b'" becomes the new list in place of 'a',
        // with 'b' and the comma between them deleted.
        for (LexToken token : tokens.within(call)) {
            if (token.channel() == Channel.CODE && token.text().equals(",")
                    && arguments.stream().noneMatch(argument -> argument.contains(token.span()))) {
                tx.edits(document).deleteOwnedRegion(token.span());
            }
        }
    }

    private void removeCode(EditTransaction tx, URI document, TextSpan span, TokenIndex tokens) {
        // Only tokens returned as significant are deleted. Other tokens inside the span are left
        // in place.
        for (LexToken token : tokens.significant()) {
            if (span.contains(token.span())) {
                tx.edits(document).deleteOwnedRegion(token.span());
            }
        }
    }

    private void append(EditTransaction tx, URI document, String text) {
        SourceText source = tx.source(document);
        String eol = source.preferredEol();
        // A BOM-only text counts as empty, so nothing is prefixed. Otherwise an EOL is prefixed
        // unless the text already ends with a line break.
        boolean lineStart = source.text().isEmpty() || source.hasBom() && source.text().length() == 1
                || source.text().endsWith("\n") || source.text().endsWith("\r");
        tx.edits(document).insert(source.text().length(), (lineStart ? "" : eol) + text + eol);
    }
}
