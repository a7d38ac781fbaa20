/*
 * Runs GretlDocumentParser on job text and checks the declarations, spans, token index, recovery,
 * problems and limits of the parsed document. Spans count UTF-16 units, so the sample job holds an
 * emoji that would shift every later span if code points were counted instead. A parsed document
 * bundles declarations, tokens, problems, coverage, include directives and opaque regions, and
 * damaged input is expected to keep as many declarations as it can. ParseOptions budgets cap
 * nesting and tree depth, and going over them yields a problem or an opaque region instead of an
 * exception.
 */
package ch.so.agi.gretl.tooling.syntax;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ch.so.agi.gretl.tooling.CancellationToken;
import ch.so.agi.gretl.tooling.source.SourceText;
import ch.so.agi.gretl.tooling.source.TextSpan;

import java.util.List;

import org.apache.groovy.parser.antlr4.GroovyLexer;
import org.junit.jupiter.api.Test;

class GretlDocumentParserTest {
    /**
     * One statement of each declaration kind, along with an apply, an interpolated string and a
     * comment.
     */
    private static final String JOB = """
            // nightly import
            parameter 'region', type: 'text', required: true, description: 'Region'
            defaults 'publish'
            include 'shared'
            apply(from: 'lib/common.groovy')
            def copy = task('copy', CopyFiles) {
                source = file('in/😀.csv')
                target = "out/${parameter('region')}.csv"
            }
            task('publish', Publish, dependsOn: ['copy']) {
                input = result('copy').path
            }
            action('notify') { ctx -> println 'done' }
            cleanup('tmp') {
                println 'cleanup'
            }
            """;

    private static SyntaxModel.ParsedDocument parse(String text) {
        return new GretlDocumentParser().parse(SourceText.job(text));
    }

    private static List<String> names(SyntaxModel.ParsedDocument document) {
        // Renders each declaration as kind:name, so declarations without a name print null.
        return document.declarations().stream().map(d -> d.kind() + ":" + d.name()).toList();
    }

    @Test
    void jobParsesToDeclarationsWithUtf16Spans() {
        SyntaxModel.ParsedDocument document = parse(JOB);
        SourceText source = document.source();
        assertEquals(List.of(), document.problems());
        // DEFAULTS and INCLUDE carry no name, and the apply line is not a declaration at all but
        // shows up as an include directive.
        assertEquals(List.of("PARAMETER:region", "DEFAULTS:null", "INCLUDE:null", "TASK:copy", "TASK:publish",
                "ACTION:notify", "CLEANUP:tmp"), names(document));
        // The emoji before them is two UTF-16 chars, so later spans are off if code points leak through.
        SyntaxModel.Declaration publish = document.declarations().get(4);
        assertTrue(source.slice(publish.statementSpan()).startsWith("task('publish'"));
        // nameLiteral().content() covers the name without its quotes.
        assertEquals("publish", source.slice(publish.nameLiteral().content()));
        assertEquals("Publish", ((SyntaxModel.NameValue) publish.operation()).name());
        // The body runs from the opening brace to the closing brace inclusive.
        assertEquals("{\n    input = result('copy').path\n}", source.slice(publish.body()));
        SyntaxModel.Declaration copy = document.declarations().get(3);
        // bindingName comes from "def copy =" in front of the call.
        assertEquals("copy", copy.bindingName());
        assertEquals(List.of("source", "target"), copy.fields().stream().map(SyntaxModel.FieldAssignment::name).toList());
        // Unlike a name literal's content, a defaults target span includes the quotes.
        assertEquals("'publish'", source.slice(document.declarations().get(1).targets().getFirst().span()));
        assertEquals("lib/common.groovy", document.includes().directives().getFirst().from());
        assertEquals(SyntaxModel.Completeness.COMPLETE, document.coverage().syntax());
        assertFalse(publish.recovered());
    }

    @Test
    void tokensCoverStringsCommentsAndLineBreaks() {
        SyntaxModel.ParsedDocument document = parse(JOB);
        TokenIndex tokens = document.tokens();
        int emoji = JOB.indexOf("'in/");
        // "'in/" starts at the quote, so +5 passes quote, i, n and slash to reach the second
        // UTF-16 unit of the emoji, which is still inside the literal token.
        TokenIndex.LexToken literal = tokens.at(emoji + 5).orElseThrow();
        assertEquals("'in/😀.csv'", literal.text());
        assertEquals(GroovyLexer.StringLiteral, literal.type());
        int gstring = JOB.indexOf("\"out/");
        // At the opening double quote, the whole interpolated string comes back as one GString
        // token, including the nested call.
        TokenIndex.LexToken interpolated = tokens.at(gstring).orElseThrow();
        assertEquals("GString", interpolated.kind());
        assertEquals("\"out/${parameter('region')}.csv\"", interpolated.text());
        // The leading // comment is the first token, on the COMMENT channel.
        assertEquals(TokenIndex.Channel.COMMENT, tokens.all().getFirst().channel());
        // all() does hold a whitespace token at the first line break, even though at() treats that
        // position as outside every token.
        assertTrue(tokens.all().stream().anyMatch(t -> t.channel() == TokenIndex.Channel.WHITESPACE
                && t.span().startUtf16() == JOB.indexOf('\n')));
        // Line breaks and spaces count as outside every token, and so does the end of the text.
        assertTrue(tokens.at(JOB.indexOf('\n')).isEmpty());
        assertTrue(tokens.at(JOB.indexOf("    source")).isEmpty());
        assertTrue(tokens.at(JOB.length()).isEmpty());
        // significant() leaves comments out.
        assertTrue(tokens.significant().stream().noneMatch(t -> t.channel() == TokenIndex.Channel.COMMENT));
        TextSpan header = document.declarations().get(4).header();
        // The header covers the call from task to its closing parenthesis and stops before the
        // body.
        assertEquals(List.of("task", "(", "'publish'", ",", "Publish", ",", "dependsOn", ":", "[", "'copy'", "]", ")"),
                tokens.within(header).stream().map(TokenIndex.LexToken::text).toList());
    }

    @Test
    void brokenTaskKeepsTheOtherDeclarationsAndReportsTheBreak() {
        // Removing the value leaves "input =" with nothing after it inside publish.
        String broken = JOB.replace("input = result('copy').path", "input =");
        SyntaxModel.ParsedDocument document = parse(broken);
        // The same seven declarations survive the damage.
        assertEquals(names(parse(JOB)), names(document));
        // Once any part is broken, every declaration is marked recovered, not only publish.
        assertTrue(document.declarations().stream().allMatch(SyntaxModel.Declaration::recovered));
        // Islands are parsed in full; the broken task stays a coarse candidate.
        assertEquals(2, document.declarations().get(3).fields().size());
        SyntaxModel.Declaration publish = document.declarations().get(4);
        assertEquals(List.of(), publish.fields());
        assertEquals("Publish", ((SyntaxModel.NameValue) publish.operation()).name());
        // Coverage drops to partial, and includes() becomes null even though the apply line itself
        // is intact.
        assertEquals(SyntaxModel.Coverage.partial(), document.coverage());
        assertNull(document.includes());
        SyntaxModel.SyntaxProblem problem = document.problems().getFirst();
        assertEquals("SYNTAX_ERROR", problem.code());
        // The reported break lies inside publish's statement.
        assertTrue(publish.statementSpan().contains(problem.span()));
    }

    @Test
    void missingBraceAndUnterminatedLiteralDoNotSwallowLaterTasks() {
        // Task a is missing its closing brace, and b holds the unterminated literal 'it.
        String text = "task('a') {\n    x = 1\n\ntask('b', Op) {\n    name = 'it\n}\ntask('c', Op) {\n    y = 2\n}\n";
        SyntaxModel.ParsedDocument document = parse(text);
        assertEquals(List.of("TASK:a", "TASK:b", "TASK:c"), names(document));
        // a's body stops after "x = 1", before the blank line, instead of running on into task b.
        assertEquals("{\n    x = 1", text.substring(document.declarations().getFirst().body().startUtf16(),
                document.declarations().getFirst().body().endUtf16()));
        // Task c after both breaks is still parsed in full, with its single field y.
        assertEquals(List.of("y"), document.declarations().get(2).fields().stream().map(SyntaxModel.FieldAssignment::name).toList());
        // The lexer keeps going after the unterminated literal; its problem is reported once.
        TokenIndex.LexToken unterminated = document.tokens().at(text.indexOf("'it")).orElseThrow();
        assertEquals("'it", unterminated.text());
        assertEquals(TokenIndex.Channel.STRING, unterminated.channel());
        assertEquals(1, document.problems().stream().filter(p -> p.span().startUtf16() == text.indexOf("'it")).count());
        // Input no lexer rule accepts ("$:" in a GString) is damage too, not a crash.
        assertEquals(List.of("TASK:d"), names(parse("x = \"a$:b\"\ntask('d', Op) {}\n")));
    }

    @Test
    void budgetsStopLexingOrDiscardTheTree() {
        var parser = new GretlDocumentParser();
        // Per the comment further down, the last value, 8, is the depth limit; the first two are
        // not exercised here.
        var tight = new ParseOptions(10_000, 1_000, 8);
        // Nine nested brackets go past the limit of 8, so lexing stops and the rest of the text
        // ends up as an OPAQUE token at the end.
        SyntaxModel.ParsedDocument nested = parser.parse(SourceText.job("x = " + "[".repeat(9) + "]".repeat(9)),
                SyntaxModel.DocumentKind.JOB, tight, CancellationToken.NONE);
        assertTrue(nested.tokens().budgetExceeded());
        assertEquals("PARSE_LIMIT", nested.problems().getFirst().code());
        assertEquals(TokenIndex.Channel.OPAQUE, nested.tokens().all().getLast().channel());
        // No brackets, but the converted sum is deeper than eight nodes.
        SyntaxModel.ParsedDocument deep = parser.parse(SourceText.job("task('a') { x = " + "1 + ".repeat(10) + "1 }"),
                SyntaxModel.DocumentKind.JOB, tight, CancellationToken.NONE);
        // The tokens stay within budget, but the tree is thrown away, so no declarations come out.
        assertFalse(deep.tokens().budgetExceeded());
        assertEquals(List.of(), deep.declarations());
        assertEquals("AST_DEPTH_LIMIT", deep.opaque().getFirst().reason());
        // Groovy's own parser runs out of stack long before this; that is a limit, not a crash.
        SyntaxModel.ParsedDocument exhausted = parse("x = " + "1 + ".repeat(20_000) + "1");
        // The default options apply here, and the overflow yields both a PARSE_LIMIT problem and
        // an opaque region with AST_DEPTH_LIMIT.
        assertEquals("PARSE_LIMIT", exhausted.problems().getFirst().code());
        assertEquals("AST_DEPTH_LIMIT", exhausted.opaque().getFirst().reason());
    }
}
