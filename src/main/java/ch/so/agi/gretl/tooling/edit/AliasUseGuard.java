/*
 * Guards task renames and deletions by scanning every token of the task's document for uses of the
 * alias that the semantic analysis did not record as references. Resolved reference spans are
 * indexed by start offset, and property spans of symbols in the same document and application are
 * collected, so both can be excluded before a token is judged. check throws EDIT_ALIAS_ESCAPE in
 * three cases: a code token equal to the alias, any code token holding a Unicode escape, or a
 * GString whose remaining text mentions the alias.
 */
package ch.so.agi.gretl.tooling.edit;

import ch.so.agi.gretl.tooling.semantic.AnalysisSnapshot;
import ch.so.agi.gretl.tooling.semantic.SemanticModel;
import ch.so.agi.gretl.tooling.source.TextSpan;
import ch.so.agi.gretl.tooling.syntax.SyntaxModel;
import ch.so.agi.gretl.tooling.syntax.TokenIndex;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

final class AliasUseGuard {
  /** Rejects the edit when the task alias is used somewhere the analysis did not resolve as a reference. */
  void check(AnalysisSnapshot snapshot, SemanticModel.Symbol symbol, boolean deleting) {
    // Only TASK symbols with a binding name are guarded; all others return without checks.
    if (symbol.id().namespace() != SemanticModel.Namespace.TASK) return;
    String alias = symbol.declaration().bindingName();
    if (alias == null) return;
    // orElseThrow means the symbol's document must be present in the snapshot.
    SyntaxModel.ParsedDocument document =
        snapshot.document(symbol.anchor().documentId()).orElseThrow();
    // When the symbol has no application, references from every application in the document count.
    List<SemanticModel.Reference> references =
        snapshot.analysis().references().stream()
            .filter(
                r ->
                    r.anchor().documentId().equals(symbol.anchor().documentId())
                        && (symbol.application() == null
                            || symbol.application().id().equals(r.application())))
            .toList();
    // Keyed by start offset so floorEntry and subMap can find spans near a token without scanning
    // all references.
    var spans = new TreeMap<Integer, List<TextSpan>>();
    for (var reference : references)
      if (reference.anchor().span() != null)
        spans
            .computeIfAbsent(reference.anchor().span().startUtf16(), ignored -> new ArrayList<>())
            .add(reference.anchor().span());
    Set<TextSpan> exact =
        references.stream().map(r -> r.anchor().span()).filter(Objects::nonNull)
            .collect(Collectors.toSet());
    List<SyntaxModel.PropertyValue> properties =
        snapshot.analysis().symbols().values().stream()
            .flatMap(Collection::stream)
            .filter(
                s ->
                    s.anchor().documentId().equals(symbol.anchor().documentId())
                        && (symbol.application() == null
                            || (s.application() != null
                                && symbol.application().id().equals(s.application().id()))))
            .flatMap(s -> s.declaration().properties().stream())
            .toList();
    // Example for alias "copy": "${copy}" and "$copy" match because $ may precede it, while
    // "copyData", "my_copy" and "copy$" do not.
    Pattern mention =
        Pattern.compile(
            "(?<![\\p{L}\\p{N}_])" + Pattern.quote(alias) + "(?![\\p{L}\\p{N}_$])");
    for (TokenIndex.LexToken token : document.tokens().all()) {
      // The binding itself is never treated as a use, and neither is the removed statement when
      // deleting.
      if ((deleting && symbol.declaration().statementSpan().contains(token.span()))
          || (symbol.declaration().bindingSpan() != null
              && symbol.declaration().bindingSpan().contains(token.span()))) continue;
      // Unicode escapes could spell the alias, so they count as a possible use.
      boolean identifier =
          token.channel() == TokenIndex.Channel.CODE
              && (token.text().equals(alias) || token.text().contains("\\u"));
      if ((identifier || token.kind().equals("GString")) && !exact.contains(token.span())) {
        // Only the spans starting at the closest offset at or before the token are tested. One
        // that contains the token marks it as a resolved use.
        Map.Entry<Integer, List<TextSpan>> enclosing = spans.floorEntry(token.span().startUtf16());
        if (enclosing != null
            && enclosing.getValue().stream().anyMatch(span -> span.contains(token.span())))
          continue;
        String opaque = token.text();
        if (token.kind().equals("GString")) {
          // Blank out resolved references and property spans before searching for the alias.
          char[] remaining = opaque.toCharArray();
          // Offsets are relative to the token start: a token at 100–120 with a reference at
          // 105–110 blanks characters 5 to 10.
          for (var group :
              spans
                  .subMap(
                      token.span().startUtf16(),
                      true,
                      token.span().endUtf16(),
                      false)
                  .values())
            for (var span : group)
              if (token.span().contains(span))
                Arrays.fill(
                    remaining,
                    span.startUtf16() - token.span().startUtf16(),
                    span.endUtf16() - token.span().startUtf16(),
                    ' ');
          for (var property : properties)
            if (token.span().contains(property.propertySpan()))
              Arrays.fill(
                  remaining,
                  property.propertySpan().startUtf16() - token.span().startUtf16(),
                  property.propertySpan().endUtf16() - token.span().startUtf16(),
                  ' ');
          opaque = new String(remaining);
        }
        // Without the blanking, a GString holding only resolved references or properties named
        // like the alias would still match.
        boolean interpolated =
            token.kind().equals("GString")
                && (mention.matcher(opaque).find() || opaque.contains("\\u"));
        if (identifier || interpolated)
          throw new IllegalArgumentException("EDIT_ALIAS_ESCAPE");
      }
    }
  }
}
