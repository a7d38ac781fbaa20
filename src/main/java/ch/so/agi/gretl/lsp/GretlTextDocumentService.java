/*
 * Connects LSP text-document traffic to the GRETL tooling queries. Open, change, close and save
 * notifications run through server.notification, update the workspace's document store or source
 * set, and then signal a change. Requests run through server.query or server.physicalQuery, which
 * pass a lambda an analysis snapshot and a cancel check. Each request turns the LSP URI and
 * position into a QueryContext, asks LanguageQueries, and converts the answer back with
 * LspQueryMapper, dropping any anchor the mapper cannot place. Rename and code actions also
 * require edit support and ready workspace membership, and they check writable targets before
 * returning edits.
 */
package ch.so.agi.gretl.lsp;

import ch.so.agi.gretl.tooling.edit.EditCapability;
import ch.so.agi.gretl.tooling.edit.EditStyle;
import ch.so.agi.gretl.tooling.edit.SemanticEditIntent;
import ch.so.agi.gretl.tooling.edit.SemanticEditPlanner;
import ch.so.agi.gretl.tooling.query.LanguageQueries;
import ch.so.agi.gretl.tooling.query.QueryContext;
import ch.so.agi.gretl.tooling.query.QueryResults;
import ch.so.agi.gretl.tooling.semantic.AnalysisSnapshot;
import ch.so.agi.gretl.tooling.source.TextPosition;
import ch.so.agi.gretl.tooling.workspace.DocumentStore;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CompletableFuture;

import org.eclipse.lsp4j.CodeAction;
import org.eclipse.lsp4j.CodeActionParams;
import org.eclipse.lsp4j.Command;
import org.eclipse.lsp4j.CompletionItem;
import org.eclipse.lsp4j.CompletionList;
import org.eclipse.lsp4j.CompletionParams;
import org.eclipse.lsp4j.DefinitionParams;
import org.eclipse.lsp4j.DidChangeTextDocumentParams;
import org.eclipse.lsp4j.DidCloseTextDocumentParams;
import org.eclipse.lsp4j.DidOpenTextDocumentParams;
import org.eclipse.lsp4j.DidSaveTextDocumentParams;
import org.eclipse.lsp4j.DocumentLink;
import org.eclipse.lsp4j.DocumentLinkParams;
import org.eclipse.lsp4j.DocumentSymbol;
import org.eclipse.lsp4j.DocumentSymbolParams;
import org.eclipse.lsp4j.FoldingRange;
import org.eclipse.lsp4j.FoldingRangeRequestParams;
import org.eclipse.lsp4j.Hover;
import org.eclipse.lsp4j.HoverParams;
import org.eclipse.lsp4j.Location;
import org.eclipse.lsp4j.LocationLink;
import org.eclipse.lsp4j.ParameterInformation;
import org.eclipse.lsp4j.Position;
import org.eclipse.lsp4j.PrepareRenameDefaultBehavior;
import org.eclipse.lsp4j.PrepareRenameParams;
import org.eclipse.lsp4j.PrepareRenameResult;
import org.eclipse.lsp4j.Range;
import org.eclipse.lsp4j.ReferenceParams;
import org.eclipse.lsp4j.RenameParams;
import org.eclipse.lsp4j.SignatureHelp;
import org.eclipse.lsp4j.SignatureHelpParams;
import org.eclipse.lsp4j.SignatureInformation;
import org.eclipse.lsp4j.SymbolInformation;
import org.eclipse.lsp4j.WorkspaceEdit;
import org.eclipse.lsp4j.jsonrpc.messages.Either;
import org.eclipse.lsp4j.jsonrpc.messages.Either3;
import org.eclipse.lsp4j.services.TextDocumentService;

final class GretlTextDocumentService implements TextDocumentService{
    private final GretlLanguageServer server;
    /**
     * A single query facade shared by every request this service handles.
     */
    private final LanguageQueries queries=new LanguageQueries();
    GretlTextDocumentService(GretlLanguageServer server){this.server=server;}
    /**
     * Builds a query context at an LSP position. The position becomes an offset through the
     * snapshot's mapper. When tooling is enabled and the document has any source contexts, the
     * application comes from the resolved context; otherwise it comes from a plain context at
     * offset 0.
     */
    private QueryContext context(AnalysisSnapshot snapshot,String uri,Position position){
        var document=URI.create(uri);
        var offset=new LspQueryMapper(snapshot).offset(document,position);
        // prefer the application of the resolved source context when tooling contexts exist for the document
        var application=server.workspace().includeTooling&&!server.workspace().sourceContexts.contextsFor(snapshot.analysis().capture(),document).contexts().isEmpty()
            ? server.workspace().sourceContexts.resolveForQuery(snapshot.analysis().capture(),document,null).application().id()
            : new QueryContext(snapshot,document,0).application();
        return new QueryContext(snapshot,document,offset,application);
    }
    /**
     * Same idea as context, but always at offset 0, and the resolved application is used only when
     * the document's contexts have a selected token, not merely when some contexts exist.
     */
    private QueryContext physicalContext(AnalysisSnapshot snapshot,String uri){
        var document=URI.create(uri);
        var capture=snapshot.analysis().capture();
        if(server.workspace().includeTooling&&server.workspace().sourceContexts.contextsFor(capture,document).selectedToken()!=null)
            return new QueryContext(snapshot,document,0,server.workspace().sourceContexts.resolveForQuery(capture,document,null).application().id());
        return new QueryContext(snapshot,document,0);
    }
    @Override public void didOpen(DidOpenTextDocumentParams params){server.notification(()->{
        var document=params.getTextDocument();
        var id=server.workspace().document(document.getUri());
        // Opening is refused unless the document is already a workspace member, has one of the
        // three listed language ids, or is a settings.gretl or job.groovy file. For example, a
        // non-member /x/build.groovy opened with id "groovy" throws DOCUMENT_NOT_SELECTED.
        if(!server.workspace().knownMember(id)&&!Set.of("gretl-runtime","gretl","sql").contains(document.getLanguageId())&&!id.getPath().endsWith("/settings.gretl")&&!id.getPath().endsWith("/job.groovy"))throw new IllegalArgumentException("DOCUMENT_NOT_SELECTED");
        server.workspace().documents.open(id,document.getLanguageId(),document.getVersion(),document.getText(),LspHostSourceRepository.writable(id,server.workspace().rootFor(id)));
        // Signalled after the store holds the new text, so the next analysis sees it.
        server.workspace().changed();
    });}
    @Override public void didChange(DidChangeTextDocumentParams params){server.notification(()->{
        // A batch of more than 256 edits is rejected before any of them is applied.
        if(params.getContentChanges().size()>256)throw new IllegalArgumentException("CHANGE_LIMIT");
        // A change without a range replaces the whole text. Ranged changes keep the LSP line and
        // character as a TextPosition, and list order is kept for sequential application.
        var changes=params.getContentChanges().stream().map(change->change.getRange()==null?DocumentStore.TextChange.full(change.getText()):new DocumentStore.TextChange(new TextPosition(change.getRange().getStart().getLine(),change.getRange().getStart().getCharacter()),new TextPosition(change.getRange().getEnd().getLine(),change.getRange().getEnd().getCharacter()),change.getText())).toList();
        server.workspace().documents.applyChanges(server.workspace().document(params.getTextDocument().getUri()),params.getTextDocument().getVersion(),changes);
        server.workspace().changed();
    });}
    @Override public void didClose(DidCloseTextDocumentParams params){server.notification(()->{
        var id=server.workspace().document(params.getTextDocument().getUri());
        server.workspace().documents.close(id);
        server.workspace().changed();
    });}
    /**
     * Saving does not touch the document store; it reports the one saved document as a changed
     * source.
     */
    @Override public void didSave(DidSaveTextDocumentParams params){server.notification(()->server.workspace().sourcesChanged(Set.of(server.workspace().document(params.getTextDocument().getUri()))));}
    @Override public CompletableFuture<Either<List<CompletionItem>,CompletionList>> completion(CompletionParams params){return server.query(params.getTextDocument().getUri(),(snapshot,cancel)->{
        var context=context(snapshot,params.getTextDocument().getUri(),params.getPosition());
        var mapper=new LspQueryMapper(snapshot);
        var items=queries.complete(context).stream().map(p->mapper.completion(context.documentId(),p)).toList();
        // When the query says the result is incomplete, it is wrapped in a CompletionList flagged
        // incomplete so the client asks again as typing continues; otherwise the plain item list
        // is returned.
        return queries.completionIncomplete(context)?Either.forRight(new CompletionList(true,items)):Either.forLeft(items);
    });}
    /**
     * An empty hover query yields null, which LSP treats as no hover.
     */
    @Override public CompletableFuture<Hover> hover(HoverParams params){return server.query(params.getTextDocument().getUri(),(snapshot,cancel)->queries.hover(context(snapshot,params.getTextDocument().getUri(),params.getPosition())).map(info->new LspQueryMapper(snapshot).hover(info,server.markdown())).orElse(null));}
    @Override public CompletableFuture<SignatureHelp> signatureHelp(SignatureHelpParams params){return server.query(params.getTextDocument().getUri(),(snapshot,cancel)->{
        var info=queries.signatureHelp(context(snapshot,params.getTextDocument().getUri(),params.getPosition()));
        if(info.isEmpty())return null;
        var value=info.orElseThrow();
        var signature=new SignatureInformation();signature.setLabel(value.label());signature.setDocumentation(value.documentation());
        signature.setParameters(value.parameters().stream().map(p->{var parameter=new ParameterInformation();parameter.setLabel(p);return parameter;}).toList());
        // Exactly one signature is ever sent, so the active signature index is fixed at 0.
        var result=new SignatureHelp();result.setSignatures(List.of(signature));result.setActiveSignature(0);result.setActiveParameter(value.activeParameter());return result;
    });}
    @Override public CompletableFuture<Either<List<? extends Location>,List<? extends LocationLink>>> definition(DefinitionParams params){return server.query(params.getTextDocument().getUri(),(snapshot,cancel)->{
        var mapper=new LspQueryMapper(snapshot);
        // Definitions the mapper cannot turn into a location are dropped through Optional::stream
        // rather than failing the request.
        return Either.forLeft(queries.definitions(context(snapshot,params.getTextDocument().getUri(),params.getPosition())).stream().map(mapper::location).flatMap(Optional::stream).toList());
    });}
    @Override public CompletableFuture<List<? extends Location>> references(ReferenceParams params){return server.query(params.getTextDocument().getUri(),(snapshot,cancel)->{
        var mapper=new LspQueryMapper(snapshot);
        // A missing reference context counts as excluding the declaration.
        return queries.references(context(snapshot,params.getTextDocument().getUri(),params.getPosition()),params.getContext()!=null&&params.getContext().isIncludeDeclaration()).locations().stream().map(mapper::location).flatMap(Optional::stream).toList();
    });}
    @Override public CompletableFuture<List<Either<SymbolInformation,DocumentSymbol>>> documentSymbol(DocumentSymbolParams params){return server.physicalQuery(params.getTextDocument().getUri(),(snapshot,cancel)->{
        var mapper=new LspQueryMapper(snapshot);var result=new ArrayList<Either<SymbolInformation,DocumentSymbol>>();
        // Symbols use a plain offset-0 context, not physicalContext, so no tooling application is
        // resolved here.
        for(var node:queries.documentSymbols(new QueryContext(snapshot,URI.create(params.getTextDocument().getUri()),0))){
            // Cancellation is checked once per top-level node. A node whose full range or
            // selection range cannot be mapped is skipped together with its children.
            cancel.check();if(mapper.range(node.range()).isEmpty()||mapper.range(node.selection()).isEmpty())continue;
            // Whether symbols are nested or flat follows the server's hierarchicalSymbols setting.
            if(server.hierarchicalSymbols())result.add(Either.forRight(mapper.symbol(node)));else flatSymbol(node,null,mapper,result);
        }
        return List.copyOf(result);
    });}
    /**
     * Flattens an outline tree depth-first, parents before children. The container name is the
     * parent's name, or null at top level. A node whose range or selection location cannot be
     * mapped is dropped along with its whole subtree.
     */
    private void flatSymbol(QueryResults.OutlineNode node,String container,LspQueryMapper mapper,List<Either<SymbolInformation,DocumentSymbol>> result){
        if(mapper.range(node.range()).isEmpty()||mapper.location(node.selection()).isEmpty())return;
        var symbol=new SymbolInformation();symbol.setName(node.name());symbol.setKind(mapper.symbol(node).getKind());symbol.setLocation(mapper.location(node.selection()).orElseThrow());symbol.setContainerName(container);
        result.add(Either.forLeft(symbol));for(var child:node.children())flatSymbol(child,node.name(),mapper,result);
    }
    @Override public CompletableFuture<List<DocumentLink>> documentLink(DocumentLinkParams params){return server.physicalQuery(params.getTextDocument().getUri(),(snapshot,cancel)->{
        // Links use physicalContext, so the resolved tooling application applies when the document
        // has a selected token. Anchors that cannot be mapped are filtered out before the
        // orElseThrow.
        var mapper=new LspQueryMapper(snapshot);return queries.documentLinks(physicalContext(snapshot,params.getTextDocument().getUri())).stream().filter(link->mapper.range(link.anchor()).isPresent()).map(link->{var result=new DocumentLink();result.setRange(mapper.range(link.anchor()).orElseThrow());result.setTarget(link.target().toString());return result;}).toList();
    });}
    @Override public CompletableFuture<List<FoldingRange>> foldingRange(FoldingRangeRequestParams params){return server.physicalQuery(params.getTextDocument().getUri(),(snapshot,cancel)->{
        var mapper=new LspQueryMapper(snapshot);
        // Character columns are set only when the server's lineFoldingOnly setting is off;
        // otherwise only whole lines are sent.
        return queries.foldingRanges(new QueryContext(snapshot,URI.create(params.getTextDocument().getUri()),0)).stream()
            .filter(f->mapper.range(f.anchor()).isPresent()).map(f->{var range=mapper.range(f.anchor()).orElseThrow();var result=new FoldingRange();result.setStartLine(range.getStart().getLine());result.setEndLine(range.getEnd().getLine());if(!server.lineFoldingOnly()){result.setStartCharacter(range.getStart().getCharacter());result.setEndCharacter(range.getEnd().getCharacter());}result.setKind(f.kind());return result;}).toList();
    });}
    @Override public CompletableFuture<Either3<Range,PrepareRenameResult,PrepareRenameDefaultBehavior>> prepareRename(PrepareRenameParams params){return server.query(params.getTextDocument().getUri(),(snapshot,cancel)->{
        // Edit support and workspace membership are checked before any query runs.
        server.ensureEdits();server.workspace().requireMembershipReady(snapshot);
        var preparation=queries.prepareRename(context(snapshot,params.getTextDocument().getUri(),params.getPosition())).orElseThrow(()->new IllegalArgumentException("EDIT_RENAME_POSITION"));
        // A capability other than ALLOWED fails the request, using the first reason's code as the
        // message.
        if(preparation.capability().state()!=EditCapability.State.ALLOWED)throw new IllegalArgumentException(preparation.capability().reasons().getFirst().code());
        // Answers with the range-and-placeholder variant of the three-way result.
        var result=new PrepareRenameResult();result.setRange(new LspQueryMapper(snapshot).range(preparation.anchor()).orElseThrow());result.setPlaceholder(preparation.placeholder());return Either3.forSecond(result);
    });}
    @Override public CompletableFuture<WorkspaceEdit> rename(RenameParams params){return server.query(params.getTextDocument().getUri(),(snapshot,cancel)->{
        server.ensureEdits();server.workspace().requireMembershipReady(snapshot);
        // The rename position is prepared again from the current snapshot rather than reusing an
        // earlier prepareRename result.
        var preparation=queries.prepareRename(context(snapshot,params.getTextDocument().getUri(),params.getPosition())).orElseThrow(()->new IllegalArgumentException("EDIT_RENAME_POSITION"));
        var result=new SemanticEditPlanner().plan(snapshot,new SemanticEditIntent.RenameSymbol(preparation.target(),params.getNewName()),EditStyle.defaults(),cancel);
        // When the planner produces no plan, the first capability reason's code becomes the error.
        // Writable targets are checked before the plan is turned into a WorkspaceEdit.
        var plan=result.plan().orElseThrow(()->new IllegalArgumentException(result.capability().reasons().getFirst().code()));server.workspace().requireWritableTargets(plan);return new LspQueryMapper(snapshot).edit(plan);
    });}
    @Override public CompletableFuture<List<Either<Command,CodeAction>>> codeAction(CodeActionParams params){return server.query(params.getTextDocument().getUri(),(snapshot,cancel)->{
        // The workspace checks still run before the empty answer given when the server's
        // codeActionLiterals setting is off.
        server.ensureEdits();server.workspace().requireMembershipReady(snapshot);if(!server.codeActionLiterals())return List.of();
        // The query context is taken at the start of the requested range.
        var mapper=new LspQueryMapper(snapshot);var context=context(snapshot,params.getTextDocument().getUri(),params.getRange().getStart());
        // Only diagnostics anchored in this document whose mapped range overlaps the requested
        // range are passed on as fix inputs.
        var diagnostics=snapshot.analysis().diagnostics().stream().filter(d->d.anchor().documentId().equals(context.documentId())&&mapper.range(d.anchor()).filter(range->intersects(params.getRange(),range)).isPresent()).map(d->new QueryResults.DiagnosticId(d.code(),d.anchor())).toList();
        // Each proposal is planned right away so the action carries a full edit. A proposal
        // without a plan throws, and so does one with a non-writable target, which fails the whole
        // request.
        return queries.codeActions(context,diagnostics,cancel).stream().map(proposal->{cancel.check();var planned=queries.applyQuickFix(context,proposal,cancel).plan().orElseThrow();server.workspace().requireWritableTargets(planned);var action=new CodeAction();action.setTitle(proposal.title());action.setKind("quickfix");action.setEdit(mapper.edit(planned));return Either.<Command,CodeAction>forRight(action);}).toList();
    });}
    /**
     * Closed-range overlap, so touching ends count. For left 2:0–2:5 and right 2:5–2:9: 2:0 ≤ 2:9
     * and 2:5 ≤ 2:5, so this is true.
     */
    private boolean intersects(Range left,Range right){return compare(left.getStart(),right.getEnd())<=0&&compare(right.getStart(),left.getEnd())<=0;}
    /**
     * Orders positions by line first, then by character within the same line.
     */
    private int compare(Position left,Position right){var line=Integer.compare(left.getLine(),right.getLine());return line==0?Integer.compare(left.getCharacter(),right.getCharacter()):line;}
}
