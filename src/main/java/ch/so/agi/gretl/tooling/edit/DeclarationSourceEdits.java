/*
 * Builds the source text for new task, action and parameter declarations and inserts it into one
 * job document inside an EditTransaction. Each add method resolves the document's owner scope,
 * derives a symbol id that must not already exist, checks the intent, renders the text and hands
 * it to the shared insert helper. It then registers an expectation that the re-analysed result
 * holds a unique symbol of the right kind under that id. All checks read tx.before, the analysis
 * taken before any edit. The insert helper rejects offsets that fall inside declarations, opaque
 * regions, tokens or CRLF pairs, or that sit before a same-line comment, and it pads the text with
 * line breaks.
 */
package ch.so.agi.gretl.tooling.edit;

import ch.so.agi.gretl.language.DslVocabulary;
import ch.so.agi.gretl.tooling.catalog.OperationCatalog.InputDescriptor;
import ch.so.agi.gretl.tooling.catalog.OperationCatalog.OperationDescriptor;
import ch.so.agi.gretl.tooling.semantic.SemanticModel.Namespace;
import ch.so.agi.gretl.tooling.semantic.SemanticModel.SymbolId;
import ch.so.agi.gretl.tooling.source.SourceText;
import ch.so.agi.gretl.tooling.syntax.SyntaxModel.DeclarationKind;
import ch.so.agi.gretl.tooling.syntax.SyntaxModel.ParsedDocument;
import ch.so.agi.gretl.tooling.syntax.SyntaxModel.QuoteKind;
import ch.so.agi.gretl.tooling.syntax.TokenIndex.Channel;
import ch.so.agi.gretl.tooling.syntax.TokenIndex.LexToken;
import ch.so.agi.gretl.tooling.workspace.DocumentStore;
import ch.so.agi.gretl.tooling.workspace.IncludeModel.SourceApplication;

import java.net.URI;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

final class DeclarationSourceEdits {
    void addTask(EditTransaction tx, SemanticEditIntent.AddTask intent) {
        URI document = DocumentStore.identity(intent.document());
        String scope = scope(tx, document);
        SymbolId id = newId(tx, scope, intent.localName(), Namespace.TASK);
        // The operation id must match exactly one catalog entry. A missing catalog, no match and a
        // duplicate match all fail with the same EDIT_UNKNOWN_SCHEMA code.
        List<OperationDescriptor> matches = tx.before.analysis().capture().catalog().result().catalog()
                .orElseThrow(() -> new IllegalArgumentException("EDIT_UNKNOWN_SCHEMA")).operations().stream()
                .filter(o -> o.operationId().equals(intent.operationId())).toList();
        if (matches.size() != 1) {
            throw new IllegalArgumentException("EDIT_UNKNOWN_SCHEMA");
        }
        OperationDescriptor operation = matches.getFirst();
        // The operation symbol is written into the source verbatim, so it must pass the same
        // identifier pattern as field names.
        identifier(operation.symbol());
        for (String field : intent.initialFields().keySet()) {
            identifier(field);
            // Each supplied field must be a declared input of the operation and must not be a
            // reserved configuration field.
            if (DslVocabulary.reservedConfigurationFields().contains(field)
                    || operation.inputs().stream().noneMatch(i -> i.name().equals(field))) {
                throw new IllegalArgumentException("EDIT_UNKNOWN_FIELD");
            }
        }
        // Inputs that are required and have no default must be present in the intent. Optional or
        // defaulted inputs may be left out.
        if (operation.inputs().stream().anyMatch(i -> i.required() && !i.hasDefault()
                && !intent.initialFields().containsKey(i.name()))) {
            throw new IllegalArgumentException("EDIT_REQUIRED_VALUES");
        }
        SourceText source = tx.source(document);
        String eol = source.preferredEol();
        SourceValueWriter writer = new SourceValueWriter(ref -> tx.spelling(scope, ref));
        Map<String, String> renderedInputs = new LinkedHashMap<>();
        Set<SymbolId> dependencies = new LinkedHashSet<>();
        // Running estimate of the body size, checked after each input. For example, input "path"
        // rendered as "'a.txt'" (7 chars) with a 4-space indent and "\n" adds 7 + 4 + 4 + 1 + 5 =
        // 21. The limit is 1_048_576 chars.
        int inputLength = 0;
        for (InputDescriptor input : operation.inputs()) {
            // Iterating catalog inputs rather than the intent map makes the body follow catalog
            // order, whatever order the caller supplied.
            if (!intent.initialFields().containsKey(input.name())) {
                continue;
            }
            EditableValue value = intent.initialFields().get(input.name());
            String rendered = writer.write(value);
            inputLength += rendered.length() + input.name().length() + tx.style.indentation().length()
                    + eol.length() + 5;
            if (inputLength > 1_048_576) {
                throw new IllegalArgumentException("EDIT_SIZE_LIMIT");
            }
            renderedInputs.put(input.name(), rendered);
            // Task references found in the values become dependsOn entries. The LinkedHashSet
            // drops repeats and keeps first-seen order.
            dependencies.addAll(new PortCompatibility().dependencies(tx.before, value, input.shape()));
        }
        StringBuilder text = new StringBuilder("task(")
                .append(SourceValueWriter.string(intent.localName(), QuoteKind.SINGLE)).append(", ")
                .append(operation.symbol());
        // With no dependencies the dependsOn option is omitted. One dependency is written as a
        // single literal, several as a sequence.
        if (!dependencies.isEmpty()) {
            List<EditableValue> dependencyValues = dependencies.stream()
                    .map(dependency -> (EditableValue) new EditableValue.Literal(tx.spelling(scope, dependency)))
                    .toList();
            text.append(", dependsOn: ").append(writer.write(dependencyValues.size() == 1
                    ? dependencyValues.getFirst() : new EditableValue.Sequence(dependencyValues)));
        }
        text.append(") {").append(eol);
        for (InputDescriptor input : operation.inputs()) {
            if (renderedInputs.containsKey(input.name())) {
                String rendered = renderedInputs.get(input.name());
                // The second size check covers the whole text, header included, and uses long
                // arithmetic so the sum cannot overflow int.
                if ((long) text.length() + input.name().length() + rendered.length()
                        + tx.style.indentation().length() + eol.length() + 5L > 1_048_576L) {
                    throw new IllegalArgumentException("EDIT_SIZE_LIMIT");
                }
                text.append(tx.style.indentation()).append(input.name()).append(" = ").append(rendered)
                        .append(eol);
            }
        }
        text.append('}');
        // insert adds the leading and trailing line breaks, so the text ends at the closing brace.
        insert(tx, document, intent.insertionOffset(), text.toString());
        // The edit only succeeds if re-analysis yields exactly one symbol with this id that is a
        // TASK declaration bound to the same operation id.
        tx.expect(after -> after.analysis().unique(id)
                .filter(symbol -> symbol.operation() != null
                        && symbol.operation().operationId().equals(operation.operationId())
                        && symbol.declaration().kind() == DeclarationKind.TASK)
                .isPresent());
    }

    /**
     * Inserts an action whose body prints its own name. There is no catalog lookup, so only the
     * name collision and the insertion position are checked.
     */
    void addAction(EditTransaction tx, SemanticEditIntent.AddAction intent) {
        URI document = DocumentStore.identity(intent.document());
        SymbolId id = newId(tx, scope(tx, document), intent.localName(), Namespace.TASK);
        String eol = tx.source(document).preferredEol();
        String text = "action(" + SourceValueWriter.string(intent.localName(), QuoteKind.SINGLE) + ") {" + eol
                + tx.style.indentation() + "println "
                + SourceValueWriter.string(intent.localName(), QuoteKind.SINGLE) + eol + "}";
        insert(tx, document, intent.insertionOffset(), text);
        tx.expect(after -> after.analysis().unique(id)
                .filter(symbol -> symbol.declaration().kind() == DeclarationKind.ACTION).isPresent());
    }

    void addParameter(EditTransaction tx, SemanticEditIntent.AddParameter intent) {
        URI document = DocumentStore.identity(intent.document());
        SemanticEditIntent.ParameterDeclaration parameter = intent.declaration();
        SymbolId id = newId(tx, scope(tx, document), parameter.localName(), Namespace.PARAMETER);
        // The description must be non-blank and the type one of the DSL's parameter types. The
        // type is then written as a quoted string.
        if (parameter.description() == null || parameter.description().isBlank() || parameter.type() == null
                || !DslVocabulary.parameterTypes().contains(parameter.type())) {
            throw new IllegalArgumentException("EDIT_PARAMETER_DECLARATION");
        }
        // A default may only be a literal. Sequences or references are rejected before any text is
        // built.
        if (parameter.defaultValue() != null && !(parameter.defaultValue() instanceof EditableValue.Literal)) {
            throw new IllegalArgumentException("EDIT_PARAMETER_DEFAULT");
        }
        // A required parameter must not carry a non-null default value
        if (parameter.required() && parameter.defaultValue() instanceof EditableValue.Literal literal
                && literal.value() != null) {
            throw new IllegalArgumentException("EDIT_PARAMETER_DEFAULT");
        }
        SourceValueWriter writer = new SourceValueWriter(ref -> tx.spelling(scope(tx, document), ref));
        // required is appended through string concatenation, so it appears as a bare true or
        // false.
        String text = "parameter(" + SourceValueWriter.string(parameter.localName(), QuoteKind.SINGLE)
                + ", description: " + SourceValueWriter.string(parameter.description(), QuoteKind.SINGLE)
                + ", type: " + SourceValueWriter.string(parameter.type(), QuoteKind.SINGLE)
                + ", required: " + parameter.required()
                + (parameter.defaultValue() == null ? "" : ", defaultValue: "
                        + writer.write(parameter.defaultValue()))
                + ")";
        insert(tx, document, intent.insertionOffset(), text);
        tx.expect(after -> after.analysis().unique(id)
                .filter(symbol -> symbol.declaration().kind() == DeclarationKind.PARAMETER)
                .isPresent());
    }

    /**
     * The document must be the source of exactly one application in the include closure and
     * exclusively owned. That application's owner scope qualifies new names and spells references.
     */
    private String scope(EditTransaction tx, URI document) {
        List<SourceApplication> applications = tx.before.analysis().capture().project().includeClosure()
                .applications().stream().filter(a -> a.id().sourceDocument().equals(document)).toList();
        if (applications.size() != 1
                || !tx.before.analysis().capture().ownership().exclusive(document)) {
            throw new IllegalArgumentException("EDIT_JOB_DOCUMENT_REQUIRED");
        }
        return applications.getFirst().id().ownerScope();
    }

    /**
     * Collisions are checked only against symbols of the pre-edit analysis in the given namespace.
     */
    private SymbolId newId(EditTransaction tx, String scope, String name, Namespace namespace) {
        SymbolId id = SymbolNames.local(tx.before, scope, name, namespace);
        if (tx.before.analysis().symbols().containsKey(id)) {
            throw new IllegalArgumentException("EDIT_NAME_COLLISION");
        }
        return id;
    }

    private void identifier(String value) {
        // For example, "my_Task1" passes, while "1task" or "a-b" throw EDIT_IDENTIFIER_SYNTAX.
        if (!value.matches("[A-Za-z_][A-Za-z0-9_]*")) {
            throw new IllegalArgumentException("EDIT_IDENTIFIER_SYNTAX");
        }
    }

    private void insert(EditTransaction tx, URI id, int offset, String text) {
        SourceText source = tx.source(id);
        // When a BOM is present, offset 0 lies before it, so the lowest allowed offset is 1.
        int minimum = source.hasBom() ? 1 : 0;
        // Offsets outside the text or between CR and LF are rejected
        if (offset < minimum || offset > source.text().length()
                || (offset > 0 && offset < source.text().length()
                        && source.text().charAt(offset - 1) == '\r'
                        && source.text().charAt(offset) == '\n')) {
            throw new IllegalArgumentException("EDIT_INSERTION_BOUNDARY");
        }
        ParsedDocument parsed = tx.before.document(id)
                .orElseThrow(() -> new IllegalArgumentException("EDIT_JOB_DOCUMENT_REQUIRED"));
        // The comparisons are strict, so offsets exactly at a declaration's or opaque region's
        // start or end are allowed.
        if (parsed.declarations().stream().anyMatch(declaration -> declaration.statementSpan()
                .startUtf16() < offset && offset < declaration.statementSpan().endUtf16())
                || parsed.opaque().stream().anyMatch(region -> region.span().startUtf16() < offset
                        && offset < region.span().endUtf16())) {
            throw new IllegalArgumentException("EDIT_INSERTION_BOUNDARY");
        }
        // Inside a whitespace token any offset works. Inside any other token the offset must be
        // that token's start.
        Optional<LexToken> token = parsed.tokens().at(offset);
        if (token.isPresent() && token.get().channel() != Channel.WHITESPACE
                && token.get().span().startUtf16() != offset) {
            throw new IllegalArgumentException("EDIT_INSERTION_BOUNDARY");
        }
        // A comment following the offset on the same line would be detached from its code
        int line = source.lines().positionAt(offset).line();
        int end = source.lines().contentSpan(line).endUtf16();
        if (parsed.tokens().all().stream().anyMatch(candidate -> candidate.channel() == Channel.COMMENT
                && candidate.span().startUtf16() >= offset && candidate.span().startUtf16() < end)) {
            throw new IllegalArgumentException("EDIT_INSERTION_BOUNDARY");
        }
        String eol = source.preferredEol();
        // At a line start no leading break is needed. Otherwise, for example offset 3 at the end
        // of "a\nb", an EOL is prefixed so the declaration begins on its own line.
        boolean lineStart = offset == 0 || source.hasBom() && offset == 1
                || source.text().charAt(offset - 1) == '\n' || source.text().charAt(offset - 1) == '\r';
        String prefix = lineStart ? "" : eol;
        // A trailing EOL is always added, so code after the offset moves to the next line.
        tx.edits(id).insert(offset, prefix + text + eol);
    }
}
