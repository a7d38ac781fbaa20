package ch.so.agi.gretl.tooling.syntax;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ch.so.agi.gretl.tooling.CancellationToken;
import ch.so.agi.gretl.tooling.source.SourceText;
import ch.so.agi.gretl.tooling.source.TextSpan;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class LiteralAndSettingsTest {

    private static LiteralDecoder.Decoded decode(String literal) {
        return LiteralDecoder.decode(SourceText.job("x = " + literal), new TextSpan(4, 4 + literal.length()));
    }

    @Test
    void decodesEveryQuoteKindLikeGroovy() {
        assertEquals("a'b\n\t\u0041 $", decode("'a\\'b\\n\\t\\u0041\\s\\$'").value());
        assertEquals("a\nb", decode("'''a\r\nb'''").value());
        assertEquals(SyntaxModel.QuoteKind.TRIPLE_SINGLE, decode("'''a\r\nb'''").span().quotes());
        assertEquals("ab", decode("\"\"\"a\\\nb\"\"\"").value());
        assertEquals("a/b\\d", decode("/a\\/b\\d/").value());
        assertEquals("$x/y", decode("$/$$x$/y/$").value());
        assertEquals("\u0000\n\u00ff 0", decode("'\\0\\12\\377\\400'").value());
        assertThrows(IllegalArgumentException.class, () -> decode("\"a${b}\""));
        assertThrows(IllegalArgumentException.class, () -> decode("\"a$b\""));
        assertThrows(IllegalArgumentException.class, () -> decode("'open"));
        assertThrows(IllegalArgumentException.class, () -> decode("'\\q'"));
    }

    @Test
    void decodedCharsMapBackToTheirSourceOffsets() {
        SyntaxModel.StringLiteralSpan span = decode("'a\\u0042😀c'").span();
        // x = 'a\u0042😀c'  -> content starts at 5; the escape is six chars, the emoji two.
        assertEquals(new TextSpan(5, 15), span.content());
        assertEquals(List.of(5, 6, 12, 13, 14, 15), span.decodedToSource());
    }

    @Test
    void settingsYieldIncludesDefaultsAndDirectiveSpans() {
        String text = "// projects\ninclude 'a', 'b:c',\n    'd'\ninclude('e')\ndefaults ':a:build'\n";
        var settings = new SettingsDocumentParser().parse(SourceText.job(text), CancellationToken.NONE);
        assertEquals(List.of("a", "b:c", "d", "e"), settings.includes().stream().map(SyntaxModel.LiteralValue::value).toList());
        assertEquals(List.of(":a:build"), settings.defaults().stream().map(SyntaxModel.LiteralValue::value).toList());
        assertEquals("'b:c'", text.substring(settings.includes().get(1).literal().token().startUtf16(),
                settings.includes().get(1).literal().token().endUtf16()));
        TextSpan include = settings.directives().get("include");
        assertEquals("include 'a', 'b:c',\n    'd'", text.substring(include.startUtf16(), include.endUtf16()));
        TextSpan defaults = settings.directives().get("defaults");
        assertEquals("defaults ':a:build'", text.substring(defaults.startUtf16(), defaults.endUtf16()));
        assertTrue(settings.complete());
    }

    @Test
    void settingsAreIncompleteWhenADirectiveCannotBeRewrittenSafely() {
        Map<String, Boolean> cases = Map.of(
                "include 'a'\ndefaults 'x'\ndefaults 'y'\n", false,
                "include 'a'\nprintln 'x'\n", false,
                "defaults dynamicName()\n", false,
                "include 'a',\n", false,
                "defaults \"t${1}\"\n", false,
                "include 'a'\ninclude 'b'\ndefaults\n", true);
        cases.forEach((text, complete) -> assertEquals(complete,
                new SettingsDocumentParser().parse(SourceText.job(text), CancellationToken.NONE).complete(), text));
        // A half-typed directive still has its span, so completion can find it.
        var typing = new SettingsDocumentParser().parse(SourceText.job("include 'a', "), CancellationToken.NONE);
        assertEquals(new TextSpan(0, 12), typing.directives().get("include"));
    }

    @Test
    void includeSitesCoverDirectivesEmptyAndUnclosedLiterals() {
        var parser = new GretlDocumentParser();
        String text = "apply(from: 'lib/\\u0063ommon.groovy')\napply(from: '')\n";
        List<IncludeCompletionSite> sites = IncludeCompletionSite.in(parser.parse(SourceText.job(text)));
        assertEquals(2, sites.size());
        IncludeCompletionSite first = sites.getFirst();
        assertTrue(first.closed());
        int afterEscape = text.indexOf("ommon");
        assertEquals("lib/c", first.prefix(afterEscape));
        assertEquals(text.indexOf("\\u0063"), first.literal().decodedToSource().get(4));
        assertEquals(new TextSpan(text.lastIndexOf("''") + 1, text.lastIndexOf("''") + 1), sites.get(1).literal().content());

        String typing = "task('a') { x = 1 }\napply(from: \"lib/co";
        List<IncludeCompletionSite> open = IncludeCompletionSite.in(parser.parse(SourceText.job(typing)));
        assertEquals(1, open.size());
        assertFalse(open.getFirst().closed());
        assertEquals(SyntaxModel.QuoteKind.DOUBLE, open.getFirst().literal().quotes());
        assertEquals("lib/co", open.getFirst().prefix(typing.length()));
        // A static include elsewhere in a statement is not a site.
        assertEquals(List.of(), IncludeCompletionSite.in(parser.parse(SourceText.job("task('a') { apply(from: 'x') }\n"))));
    }
}
