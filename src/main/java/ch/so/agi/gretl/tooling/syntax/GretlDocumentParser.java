/*
 * Parses a Groovy source into a syntax model of tokens, declarations, opaque statements, problems
 * and coverage, falling back step by step when budgets or errors stop the normal path. It checks
 * the UTF-16 size, lexes, then reads a module. If a module results, it guards the module's depth,
 * extracts declarations and inspects static includes. Without a module it recovers declarations,
 * reparses each as a standalone island and merges the results. Every limit and fallback path
 * reports partial coverage, and cancellation is checked at entry and for each island.
 */
package ch.so.agi.gretl.tooling.syntax;

import ch.so.agi.gretl.syntax.ApplyAstInspector;
import ch.so.agi.gretl.tooling.CancellationToken;
import ch.so.agi.gretl.tooling.source.ParserCoordinateMapper;
import ch.so.agi.gretl.tooling.source.SourceText;
import ch.so.agi.gretl.tooling.source.TextSpan;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.apache.groovy.parser.antlr4.GroovyLexer;
import org.codehaus.groovy.ast.ASTNode;

public final class GretlDocumentParser {
  /**
   * Caps how many recovered declarations are visited; the first one past the cap stops the loop
   * and adds a PARSE_LIMIT problem.
   */
  public static final int MAX_RECOVERY_ISLANDS = 256;
  /**
   * Parses as a job with default options and no cancellation.
   */
  public SyntaxModel.ParsedDocument parse(SourceText source){return parse(source,SyntaxModel.DocumentKind.JOB,ParseOptions.DEFAULT,CancellationToken.NONE);}  
  /**
   * Oversized input is never lexed: one OPAQUE token and a SOURCE_LIMIT statement cover the whole
   * text.
   */
  public SyntaxModel.ParsedDocument parse(SourceText source,SyntaxModel.DocumentKind kind,ParseOptions options,CancellationToken cancellation){Objects.requireNonNull(source);Objects.requireNonNull(kind);Objects.requireNonNull(options);Objects.requireNonNull(cancellation);cancellation.check();if(source.text().length()>options.maxUtf16Length()){SyntaxModel.SyntaxProblem problem=new SyntaxModel.SyntaxProblem("PARSE_LIMIT",new TextSpan(0,source.text().length()),"Source exceeds syntax analysis budget");TokenIndex index=new TokenIndex(List.of(new TokenIndex.LexToken(0,"OPAQUE",source.text(),problem.span(),TokenIndex.Channel.OPAQUE)),List.of(problem),true);return new SyntaxModel.ParsedDocument(source,kind,index,List.of(),List.of(new SyntaxModel.OpaqueStatement(problem.span(),"SOURCE_LIMIT",true)),List.of(problem),SyntaxModel.Coverage.partial());}
    // When the lexer's budget is exceeded, the whole text becomes one TOKEN_OR_NESTING_LIMIT
    // statement and only token problems are kept.
    TokenIndex tokens=new GroovyTokenReader().lex(source,options,cancellation);ParseResultMerger merger=new ParseResultMerger();if(tokens.budgetExceeded())return new SyntaxModel.ParsedDocument(source,kind,tokens,List.of(),List.of(new SyntaxModel.OpaqueStatement(new TextSpan(0,source.text().length()),"TOKEN_OR_NESTING_LIMIT",true)),tokens.problems(),SyntaxModel.Coverage.partial());
    // A reader PARSE_LIMIT or a depth guard failure yields an AST_DEPTH_LIMIT document, and for a
    // depth failure the failing node's parser coordinates become the problem span. Include
    // problems get empty spans at their mapped offsets, and any problem, inherited or new, makes
    // coverage partial. Opaque statements whose span matches an include directive exactly are
    // relabelled UNRESOLVED_INCLUDE.
    SafeGroovySyntaxReader reader=new SafeGroovySyntaxReader();SafeGroovySyntaxReader.SyntaxReadResult parsed=reader.readModule(source,cancellation);List<SyntaxModel.SyntaxProblem>problems=merger.problems(tokens.problems(),parsed.problems());if(parsed.problems().stream().anyMatch(p->p.code().equals("PARSE_LIMIT")))return limited(source,kind,tokens,problems);if(parsed.module()!=null){try{new SyntaxDepthGuard(options.maxNesting(),cancellation).check(parsed.module());}catch(SyntaxDepthGuard.Limit exceeded){ParserCoordinateMapper mapper=new ParserCoordinateMapper(source);ASTNode node=exceeded.node;TextSpan span=mapper.parserSpan(node.getLineNumber(),node.getColumnNumber(),node.getLastLineNumber(),node.getLastColumnNumber());ArrayList<SyntaxModel.SyntaxProblem>bounded=new ArrayList<>(problems);bounded.add(new SyntaxModel.SyntaxProblem("PARSE_LIMIT",span,"Converted syntax exceeds depth budget"));return limited(source,kind,tokens,bounded);}GretlAstExtractor.Extraction extracted=new GretlAstExtractor(source,tokens,cancellation).extract(parsed.module());List<ApplyAstInspector.LiteralToken>includeTokens=tokens.all().stream().map(t->new ApplyAstInspector.LiteralToken(t.span().startUtf16(),t.span().endUtf16(),t.text(),t.type()==GroovyLexer.StringLiteral)).toList();ApplyAstInspector.Result includes=new ApplyAstInspector().inspect(source.stamp().documentId().toString(),source.text(),parsed.module(),includeTokens,false,cancellation::check);ArrayList<SyntaxModel.SyntaxProblem>includeProblems=new ArrayList<>(problems);ParserCoordinateMapper mapper=new ParserCoordinateMapper(source);for(ApplyAstInspector.Problem problem:includes.problems()){int at=mapper.parserOffset(problem.line(),problem.column());includeProblems.add(new SyntaxModel.SyntaxProblem(problem.code(),new TextSpan(at,at),"Invalid static include"));}SyntaxModel.Coverage coverage=includeProblems.isEmpty()?extracted.coverage():SyntaxModel.Coverage.partial();List<SyntaxModel.OpaqueStatement>opaque=extracted.opaque().stream().map(o->includes.directives().stream().anyMatch(d->o.span().startUtf16()==d.start()&&o.span().endUtf16()==d.end())?new SyntaxModel.OpaqueStatement(o.span(),"UNRESOLVED_INCLUDE",true):o).toList();return new SyntaxModel.ParsedDocument(source,kind,tokens,extracted.declarations(),opaque,includeProblems,coverage,includes);}    
    // Attempts count skipped declarations too. A declaration is reparsed only if its span is
    // non-empty and its body, when present, ends with a brace. The island is a separate
    // non-editable text, and its start offset is passed to the extractor along with the full
    // source. Islands with any problem or excess depth are dropped.
    GretlAstExtractor.Extraction recovery=new RecoveringDslParser(source,tokens,cancellation).recover();ArrayList<SyntaxModel.Declaration>islands=new ArrayList<>();int attempts=0;for(SyntaxModel.Declaration declaration:recovery.declarations()){cancellation.check();if(++attempts>MAX_RECOVERY_ISLANDS)break;if(declaration.body()!=null&&!source.slice(declaration.body()).endsWith("}"))continue;if(declaration.span().length()==0)continue;SourceText island=new SourceText(source.stamp().documentId(),source.slice(declaration.statementSpan()),source.stamp().bufferVersion(),"RECOVERY_ISLAND",false);SafeGroovySyntaxReader.SyntaxReadResult syntax=reader.readModule(island,cancellation);if(syntax.module()==null||!syntax.problems().isEmpty())continue;try{new SyntaxDepthGuard(options.maxNesting(),cancellation).check(syntax.module());}catch(SyntaxDepthGuard.Limit ignored){continue;}GretlAstExtractor.Extraction extracted=new GretlAstExtractor(source,tokens,cancellation,island,declaration.statementSpan().startUtf16()).extract(syntax.module());for(SyntaxModel.Declaration d:extracted.declarations())islands.add(merger.recoveredIsland(d));}if(attempts>MAX_RECOVERY_ISLANDS){ArrayList<SyntaxModel.SyntaxProblem>bounded=new ArrayList<>(problems);bounded.add(new SyntaxModel.SyntaxProblem("PARSE_LIMIT",new TextSpan(0,source.text().length()),"Recovery island budget exceeded; remaining islands are partial"));problems=List.copyOf(bounded);}
    // The merger combines recovered islands with the raw recovery declarations, and coverage stays
    // partial.
    List<SyntaxModel.Declaration>combined=merger.declarations(islands,recovery.declarations());return new SyntaxModel.ParsedDocument(source,kind,tokens,combined,recovery.opaque(),problems,SyntaxModel.Coverage.partial());}
  /**
   * Reports a single AST_DEPTH_LIMIT statement over the whole source and no declarations.
   */
  private SyntaxModel.ParsedDocument limited(SourceText source,SyntaxModel.DocumentKind kind,TokenIndex tokens,List<SyntaxModel.SyntaxProblem>problems){return new SyntaxModel.ParsedDocument(source,kind,tokens,List.of(),List.of(new SyntaxModel.OpaqueStatement(new TextSpan(0,source.text().length()),"AST_DEPTH_LIMIT",true)),problems,SyntaxModel.Coverage.partial());}
}
