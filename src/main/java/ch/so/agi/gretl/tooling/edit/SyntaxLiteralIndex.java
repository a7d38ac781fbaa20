/*
 * Indexes the string literals found across the project's documents, keyed by document id and the
 * literal's content span, so at can map a span back to its literal. The constructor visits each
 * declaration's name, operation, option keys and values, targets, field values, references,
 * properties and nested invocations, then the settings includes and defaults. Cancellation is
 * checked per document and per visited value, so a cancelled token aborts construction.
 */
package ch.so.agi.gretl.tooling.edit;

import ch.so.agi.gretl.tooling.CancellationToken;
import ch.so.agi.gretl.tooling.semantic.AnalysisSnapshot;
import ch.so.agi.gretl.tooling.source.TextSpan;
import ch.so.agi.gretl.tooling.syntax.SettingsDocumentParser;
import ch.so.agi.gretl.tooling.syntax.SyntaxModel;

import java.net.URI;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

final class SyntaxLiteralIndex {
    /**
     * A literal at an already indexed content span replaces the earlier one.
     */
    private final Map<URI, Map<TextSpan, SyntaxModel.StringLiteralSpan>> literals = new HashMap<>();
    private final CancellationToken cancellation;

    SyntaxLiteralIndex(AnalysisSnapshot snapshot, CancellationToken cancellation) {
        this.cancellation = cancellation;
        snapshot.analysis().capture().project().documents().forEach((id, document) -> { cancellation.check(); for (SyntaxModel.Declaration d : document.declarations()) {
            add(id, d.nameLiteral()); walk(id, d.operation()); d.options().forEach(e -> { walk(id, e.key()); walk(id, e.value()); }); d.targets().forEach(v -> walk(id, v));
            d.fields().forEach(f -> walk(id, f.value())); d.references().forEach(v -> walk(id, v)); d.properties().forEach(v -> walk(id, v));
            d.invocations().forEach(inner -> { walk(id, inner.operation()); inner.fields().forEach(f -> walk(id, f.value())); });
        }});
        SettingsDocumentParser.SettingsDocument settings = snapshot.analysis().capture().project().settings();
        // Settings literals are filed under the settings source's own document id; without a
        // settings document this step is skipped.
        if (settings != null) { URI id = settings.source().stamp().documentId(); settings.includes().forEach(n -> add(id, n.literal())); settings.defaults().forEach(n -> add(id, n.literal())); }
    }

    /**
     * An unknown document or span gives an empty result rather than an error.
     */
    Optional<SyntaxModel.StringLiteralSpan> at(URI id, TextSpan content) { return Optional.ofNullable(literals.getOrDefault(id, Map.of()).get(content)); }
    private void add(URI id, SyntaxModel.StringLiteralSpan literal) { if (literal != null) literals.computeIfAbsent(id, key -> new HashMap<>()).put(literal.content(), literal); }
    private void walk(URI id, SyntaxModel.ValueExpression value) {
        // The check runs before the null test, so an absent value still counts as a step.
        cancellation.check();
        if (value == null) return;
        switch (value) {
            case SyntaxModel.LiteralValue literal -> add(id, literal.literal());
            case SyntaxModel.ListValue list -> list.items().forEach(v -> walk(id, v));
            case SyntaxModel.MapValue map -> map.entries().forEach(e -> { walk(id, e.key()); walk(id, e.value()); });
            case SyntaxModel.CallValue call -> call.arguments().forEach(v -> walk(id, v));
            case SyntaxModel.PropertyValue property -> walk(id, property.receiver());
            // Any other expression kind is not searched.
            default -> { }
        }
    }
}
