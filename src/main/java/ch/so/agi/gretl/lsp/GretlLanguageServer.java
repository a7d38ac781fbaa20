/*
 * Implements an LSP server: it negotiates client capabilities at initialize, moves through the
 * lifecycle NEW, INITIALIZED, SHUTTING_DOWN and CLOSED, and answers standard and gretlRuntime
 * requests by delegating to ServerWorkspace. Initialize and state-changing notifications run one
 * at a time on a single-thread control executor, and each enqueue bumps a sequence counter under
 * the order lock. Queries pass through deferred, which waits for the control tail seen at
 * admission and fails with ContentModified if another control action was enqueued in the meantime.
 * Analysis results come back through publish, which sends diagnostics, membership changes and an
 * analysisReady notification to the connected client.
 */
package ch.so.agi.gretl.lsp;

import ch.so.agi.gretl.tooling.catalog.CatalogJsonCodec;
import ch.so.agi.gretl.tooling.catalog.CatalogRepository;
import ch.so.agi.gretl.tooling.edit.EditPlanningResult;
import ch.so.agi.gretl.tooling.edit.EditStyle;
import ch.so.agi.gretl.tooling.edit.PlannedEdit;
import ch.so.agi.gretl.tooling.edit.SemanticEditPlanner;
import ch.so.agi.gretl.tooling.graph.GraphFormProjector;
import ch.so.agi.gretl.tooling.graph.JobGraph;
import ch.so.agi.gretl.tooling.graph.JobGraphProjector;
import ch.so.agi.gretl.tooling.graph.TargetPreviewProjector;
import ch.so.agi.gretl.tooling.semantic.AnalysisSnapshot;
import ch.so.agi.gretl.tooling.workspace.IncludeModel;
import ch.so.agi.gretl.tooling.workspace.SourceContextService;

import java.io.IOException;
import java.net.URI;
import java.util.Locale;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Stream;

import org.eclipse.lsp4j.ClientCapabilities;
import org.eclipse.lsp4j.CodeActionOptions;
import org.eclipse.lsp4j.CompletionOptions;
import org.eclipse.lsp4j.DocumentLinkOptions;
import org.eclipse.lsp4j.GeneralClientCapabilities;
import org.eclipse.lsp4j.InitializeParams;
import org.eclipse.lsp4j.InitializeResult;
import org.eclipse.lsp4j.InitializedParams;
import org.eclipse.lsp4j.MessageParams;
import org.eclipse.lsp4j.MessageType;
import org.eclipse.lsp4j.RenameOptions;
import org.eclipse.lsp4j.SaveOptions;
import org.eclipse.lsp4j.ServerCapabilities;
import org.eclipse.lsp4j.ServerInfo;
import org.eclipse.lsp4j.SignatureHelpOptions;
import org.eclipse.lsp4j.TextDocumentSyncKind;
import org.eclipse.lsp4j.TextDocumentSyncOptions;
import org.eclipse.lsp4j.WorkspaceFolder;
import org.eclipse.lsp4j.WorkspaceFoldersOptions;
import org.eclipse.lsp4j.WorkspaceServerCapabilities;
import org.eclipse.lsp4j.jsonrpc.ResponseErrorException;
import org.eclipse.lsp4j.jsonrpc.messages.ResponseErrorCode;
import org.eclipse.lsp4j.services.TextDocumentService;
import org.eclipse.lsp4j.services.WorkspaceService;

/// Owner of LSP lifecycle, exclusive control ordering, request admission and client notification delivery.
public final class GretlLanguageServer implements GretlLanguageServerApi, AutoCloseable {
  /**
   * Lifecycle states; only INITIALIZED lets requireActive pass, and exit uses SHUTTING_DOWN to
   * choose exit code 0.
   */
  enum State { NEW, INITIALIZED, SHUTTING_DOWN, CLOSED }

  private volatile State state = State.NEW;
  /**
   * Set by the initialized notification; until then publish and emitDiagnostics drop everything,
   * so nothing reaches the client before it has confirmed initialization.
   */
  private volatile boolean ready;
  /**
   * Set by connect; while null, log, publish and emitDiagnostics send nothing.
   */
  private volatile GretlLanguageClient client;

  private final ServerWorkspace workspace;
  private final DiagnosticPublicationState diagnosticState = new DiagnosticPublicationState(64);
  private final GretlTextDocumentService textDocumentService;
  private final GretlWorkspaceService workspaceService;
  private final CompletableFuture<Integer> exit = new CompletableFuture<>();
  /**
   * Single worker thread with a bounded queue of 64 and AbortPolicy, so a 65th pending control
   * action throws RejectedExecutionException instead of blocking the caller; enqueue turns that
   * into the overloaded state.
   */
  private final ThreadPoolExecutor control = new ThreadPoolExecutor(1, 1, 0L,
      TimeUnit.SECONDS, new ArrayBlockingQueue<>(64), runnable -> {
        Thread thread = new Thread(runnable, "gretl-lsp-control");
        thread.setDaemon(true);
        return thread;
      }, new ThreadPoolExecutor.AbortPolicy());
  /**
   * Guards initialize at request arrival, so a second initialize is refused at once rather than
   * queued behind the first.
   */
  private final AtomicBoolean initializeRequested = new AtomicBoolean();
  /**
   * Lock for controlTail and controlSequence, which must be read and written together so a query's
   * barrier and its sequence number match.
   */
  private final Object order = new Object();
  /**
   * Future completed when the most recently accepted control action finishes; shutdown and
   * deferred wait on it.
   */
  private CompletableFuture<Void> controlTail = CompletableFuture.completedFuture(null);
  /**
   * Incremented once per enqueue attempt, including rejected ones; deferred compares it before and
   * after running a query to detect control actions that arrived in between.
   */
  private long controlSequence;
  /**
   * Once set, never cleared here, so every later request fails with
   * CONTROL_QUEUE_LIMIT_RESTART_REQUIRED until the process is restarted.
   */
  private volatile boolean controlOverloaded;

  /**
   * Capability flags read from the client at initialize; documentChanges gates rename, code
   * actions, editPlanning and ensureEdits.
   */
  private volatile boolean documentChanges;
  private volatile boolean markdown;
  private volatile boolean related;
  private volatile boolean hierarchicalSymbols;
  private volatile boolean lineFoldingOnly;
  private volatile boolean codeActionLiterals;

  /**
   * The workspace is created first with publish as its analysis callback, then the services that
   * take this server, then the invalidation hook.
   */
  public GretlLanguageServer(CatalogRepository catalog) throws IOException {
    workspace = new ServerWorkspace(catalog, this::publish);
    textDocumentService = new GretlTextDocumentService(this);
    workspaceService = new GretlWorkspaceService(this);
    // Invalidation runs under the workspace.manager lock so that the project-generation check
    // passed to invalidate and the resulting diagnostic batch see one consistent manager state.
    workspace.manager.onInvalidation(ids -> {
      synchronized (workspace.manager) {
        emitDiagnostics(diagnosticState.invalidate(ids, workspace.manager::isProjectGenerationCurrent));
      }
    });
  }

  public void connect(GretlLanguageClient client) {
    this.client = Objects.requireNonNull(client);
  }

  public CompletableFuture<Integer> exitSignal() {
    return exit;
  }

  ServerWorkspace workspace() {
    return workspace;
  }

  boolean markdown() {
    return markdown;
  }

  boolean hierarchicalSymbols() {
    return hierarchicalSymbols;
  }

  boolean lineFoldingOnly() {
    return lineFoldingOnly;
  }

  boolean codeActionLiterals() {
    return codeActionLiterals;
  }

  @Override
  public CompletableFuture<InitializeResult> initialize(InitializeParams params) {
    // Only the first initialize passes; any later call fails with InvalidRequest even while the
    // first is still queued.
    if (!initializeRequested.compareAndSet(false, true)) {
      return CompletableFuture.failedFuture(ServerWorkspace.error(ResponseErrorCode.InvalidRequest,
          "ALREADY_INITIALIZED"));
    }
    CompletableFuture<InitializeResult> response = new CompletableFuture<>();
    // initializeNow runs on the control thread; its result or failure is copied into response, and
    // a RuntimeException thrown by the action itself reaches response through enqueue's
    // failureTarget.
    enqueue(() -> initializeNow(params).whenComplete((value, failure) -> {
      if (failure == null) {
        response.complete(value);
      } else {
        response.completeExceptionally(failure);
      }
    }), response);
    return response;
  }

  private synchronized CompletableFuture<InitializeResult> initializeNow(InitializeParams params) {
    // Second guard against re-initialization, checked under this object's lock on the control
    // thread.
    if (state != State.NEW) {
      return CompletableFuture.failedFuture(ServerWorkspace.error(ResponseErrorCode.InvalidRequest,
          "ALREADY_INITIALIZED"));
    }
    try {
      if (params.getCapabilities() != null) {
        ClientCapabilities capabilities = params.getCapabilities();
        // Gson turns the untyped experimental object into a JSON tree; a null value becomes JSON
        // null, which fails isJsonObject and leaves includeTooling false.
        var experimental = new com.google.gson.Gson().toJsonTree(capabilities.getExperimental());
        // Include tooling is on only when the JSON text of includeToolingVersion is exactly 1: the
        // number 1 gives "1" and passes, while 1.0 gives "1.0" and the string "1" gives a quoted
        // text, and both fail.
        workspace.includeTooling = experimental.isJsonObject()
            && experimental.getAsJsonObject().has("gretlRuntime")
            && experimental.getAsJsonObject().get("gretlRuntime").isJsonObject()
            && experimental.getAsJsonObject().getAsJsonObject("gretlRuntime").has("includeToolingVersion")
            && experimental.getAsJsonObject().getAsJsonObject("gretlRuntime")
                .get("includeToolingVersion").toString().equals("1");
        GeneralClientCapabilities general = capabilities.getGeneral();
        // A missing or empty positionEncodings list is accepted; a non-empty list without utf-16,
        // for example only utf-8, aborts initialization with InvalidParams UTF16_REQUIRED via the
        // catch below.
        if (general != null && general.getPositionEncodings() != null && !general.getPositionEncodings().isEmpty()
            && !general.getPositionEncodings().contains("utf-16")) {
          throw new IllegalArgumentException("UTF16_REQUIRED");
        }
        var ws = capabilities.getWorkspace();
        documentChanges = ws != null && ws.getWorkspaceEdit() != null
            && Boolean.TRUE.equals(ws.getWorkspaceEdit().getDocumentChanges());
        var td = capabilities.getTextDocument();
        markdown = td != null && td.getHover() != null && td.getHover().getContentFormat() != null
            && td.getHover().getContentFormat().contains("markdown");
        related = td != null && td.getPublishDiagnostics() != null
            && Boolean.TRUE.equals(td.getPublishDiagnostics().getRelatedInformation());
        hierarchicalSymbols = td != null && td.getDocumentSymbol() != null
            && Boolean.TRUE.equals(td.getDocumentSymbol().getHierarchicalDocumentSymbolSupport());
        lineFoldingOnly = td != null && td.getFoldingRange() != null
            && Boolean.TRUE.equals(td.getFoldingRange().getLineFoldingOnly());
        codeActionLiterals = td != null && td.getCodeAction() != null
            && td.getCodeAction().getCodeActionLiteralSupport() != null;
      }
      // Locale is matched by prefix, case-insensitively: "de-CH" or "DE" give "de", while "fr" or
      // a null locale give "en".
      String language = params.getLocale() != null
          && params.getLocale().toLowerCase(Locale.ROOT).startsWith("de") ? "de" : "en";
      // Initialization options are decoded with the locale-derived language and false as
      // fallbacks.
      ServerConfiguration configuration = ServerConfiguration.decode(
          new com.google.gson.Gson().toJsonTree(params.getInitializationOptions()),
          new ServerConfiguration(language, false));
      workspace.configure(configuration);
      // A non-null workspaceFolders list wins over rootUri, even when empty; a malformed URI makes
      // URI.create throw IllegalArgumentException, reported as InvalidParams.
      if (params.getWorkspaceFolders() != null) {
        for (WorkspaceFolder folder : params.getWorkspaceFolders()) {
          workspace.addRoot(URI.create(folder.getUri()));
        }
      } else if (params.getRootUri() != null) {
        workspace.addRoot(URI.create(params.getRootUri()));
      }
      ServerCapabilities capabilities = new ServerCapabilities();
      capabilities.setPositionEncoding("utf-16");
      TextDocumentSyncOptions sync = new TextDocumentSyncOptions();
      sync.setOpenClose(true);
      sync.setChange(TextDocumentSyncKind.Incremental);
      sync.setSave(new SaveOptions(false));
      capabilities.setTextDocumentSync(sync);
      // Completion is triggered by dot, quotes, colon and comma; signature help by opening
      // parenthesis and comma.
      capabilities.setCompletionProvider(new CompletionOptions(false, java.util.List.of(".", "'", "\"", ":", ",")));
      capabilities.setHoverProvider(true);
      capabilities.setSignatureHelpProvider(new SignatureHelpOptions(java.util.List.of("(", ",")));
      capabilities.setDefinitionProvider(true);
      capabilities.setReferencesProvider(true);
      capabilities.setDocumentSymbolProvider(true);
      capabilities.setDocumentLinkProvider(new DocumentLinkOptions(false));
      capabilities.setFoldingRangeProvider(true);
      // Rename with prepare support is advertised only if the client accepts documentChanges
      // edits; code actions additionally require code action literal support.
      if (documentChanges) {
        RenameOptions rename = new RenameOptions();
        rename.setPrepareProvider(true);
        capabilities.setRenameProvider(rename);
        if (codeActionLiterals) {
          capabilities.setCodeActionProvider(new CodeActionOptions(java.util.List.of("quickfix")));
        }
      }
      WorkspaceServerCapabilities workspaceCapabilities = new WorkspaceServerCapabilities();
      WorkspaceFoldersOptions options = new WorkspaceFoldersOptions();
      options.setSupported(true);
      options.setChangeNotifications(true);
      workspaceCapabilities.setWorkspaceFolders(options);
      capabilities.setWorkspace(workspaceCapabilities);
      // Custom capabilities announce the protocol and schema versions and features; editPlanning
      // mirrors documentChanges, since planEdit refuses without it.
      capabilities.setExperimental(java.util.Map.of("gretlRuntime", java.util.Map.of(
          "protocolVersion", GretlProtocol.VERSION,
          "catalogSchemaVersion", 1,
          "graphSchemaVersion", 2,
          "graph", true,
          "editPlanning", documentChanges,
          "navigation", true,
          "analysisNotifications", true,
          "includeToolingVersion", 1,
          "taskFinalizersVersion", 1)));
      // The state becomes INITIALIZED only after all steps above succeed; on any exception the
      // method returns a failed future and the state stays NEW.
      state = State.INITIALIZED;
      InitializeResult result = new InitializeResult();
      result.setCapabilities(capabilities);
      result.setServerInfo(new ServerInfo("gretl-runtime-lsp", "6.0.0-SNAPSHOT"));
      return CompletableFuture.completedFuture(result);
    } catch (IOException | IllegalArgumentException invalid) {
      return CompletableFuture.failedFuture(ServerWorkspace.error(ResponseErrorCode.InvalidParams,
          Objects.requireNonNullElse(invalid.getMessage(), "INITIALIZATION_FAILED")));
    }
  }

  @Override
  public void initialized(InitializedParams params) {
    // Throws through requireActive when not INITIALIZED; otherwise enables publishing and starts
    // analysis scheduling.
    requireActive();
    ready = true;
    workspace.schedule();
  }

  @Override
  public CompletableFuture<Object> shutdown() {
    // The state check and transition are atomic under this object's lock, so only one shutdown
    // succeeds; after it, requireActive rejects new requests with SERVER_SHUTTING_DOWN.
    synchronized (this) {
      if (state != State.INITIALIZED) {
        return CompletableFuture.failedFuture(ServerWorkspace.error(ResponseErrorCode.InvalidRequest,
            "SHUTDOWN_STATE"));
      }
      state = State.SHUTTING_DOWN;
    }
    CompletableFuture<Void> previous;
    // Reads the control tail under the order lock so that the workspace closes only after every
    // control action accepted before shutdown has finished.
    synchronized (order) {
      previous = controlTail;
    }
    // thenApplyAsync without an executor runs the close on the common pool, not on the control
    // thread, and the response value is null.
    return previous.thenApplyAsync(ignored -> {
      workspace.close();
      return null;
    });
  }

  @Override
  public void exit() {
    // Exit code 0 only after an accepted shutdown; an exit from NEW, INITIALIZED or CLOSED gives
    // 1.
    int code = state == State.SHUTTING_DOWN ? 0 : 1;
    state = State.CLOSED;
    exit.complete(code);
  }

  @Override
  public TextDocumentService getTextDocumentService() {
    return textDocumentService;
  }

  @Override
  public WorkspaceService getWorkspaceService() {
    return workspaceService;
  }

  void requireActive() {
    // Checks run in order: uninitialized gives ServerNotInitialized, any other non-INITIALIZED
    // state gives InvalidRequest, and control overload gives RequestFailed.
    if (state == State.NEW) {
      throw ServerWorkspace.error(ResponseErrorCode.ServerNotInitialized, "SERVER_NOT_INITIALIZED");
    }
    if (state != State.INITIALIZED) {
      throw ServerWorkspace.error(ResponseErrorCode.InvalidRequest, "SERVER_SHUTTING_DOWN");
    }
    if (controlOverloaded) {
      throw ServerWorkspace.error(ResponseErrorCode.RequestFailed, "CONTROL_QUEUE_LIMIT_RESTART_REQUIRED");
    }
  }

  <T> CompletableFuture<T> query(String document,
      java.util.function.BiFunction<AnalysisSnapshot, ch.so.agi.gretl.tooling.CancellationToken, T> operation) {
    // Runs the operation against the analysis snapshot for the given document, with no extra
    // documents, after the deferred admission checks.
    return deferred(() -> workspace.request(workspace.document(document), java.util.List.of(), operation));
  }

  <T> CompletableFuture<T> physicalQuery(String document,
      java.util.function.BiFunction<AnalysisSnapshot, ch.so.agi.gretl.tooling.CancellationToken, T> operation) {
    // Same as query but calls the five-argument request with a null context token and true for the
    // boolean flag.
    return deferred(() -> workspace.request(workspace.document(document), java.util.List.of(),
        null, true, operation));
  }
  private void enqueue(Runnable action, CompletableFuture<?> failureTarget) {
    // Everything runs under the order lock so the sequence bump and the new tail are seen together
    // by deferred; a rejected action still bumps the sequence but leaves the previous tail in
    // place.
    synchronized (order) {
      CompletableFuture<Void> done = new CompletableFuture<>();
      controlSequence++;
      try {
        control.execute(() -> {
          try {
            action.run();
          } catch (RuntimeException failure) {
            // With a failureTarget the failure goes to that caller's future; notifications pass
            // null, so their failures become log warnings.
            if (failureTarget != null) {
              failureTarget.completeExceptionally(failure);
            } else {
              log(ServerWorkspace.code(failure));
            }
          } finally {
            // done completes even when the action throws, so later waiters on the tail are never
            // blocked by a failed action.
            done.complete(null);
          }
        });
        controlTail = done;
      } catch (RejectedExecutionException full) {
        controlOverloaded = true;
        if (failureTarget != null) {
          failureTarget.completeExceptionally(ServerWorkspace.error(ResponseErrorCode.RequestFailed,
              "CONTROL_QUEUE_LIMIT_RESTART_REQUIRED"));
        } else {
          log("CONTROL_QUEUE_LIMIT_RESTART_REQUIRED");
        }
        // Completing done keeps the unassigned future resolved, though controlTail still points to
        // the last accepted action.
        done.complete(null);
      }
    }
  }

  /**
   * Admission wrapper for queries: checks state, waits for the control actions pending at
   * admission, then runs the operation and forwards its result unless control state changed
   * meanwhile.
   */
  private <T> CompletableFuture<T> deferred(java.util.function.Supplier<CompletableFuture<T>> operation) {
    try {
      requireActive();
    } catch (RuntimeException stateError) {
      return CompletableFuture.failedFuture(stateError);
    }
    CompletableFuture<T> response = new CompletableFuture<>();
    AtomicReference<CompletableFuture<T>> active = new AtomicReference<>();
    // Cancelling response is forwarded to the running workspace future if one has been started;
    // the isCancelled check after active.set covers a cancel that arrives before the future
    // exists.
    response.whenComplete((value, failure) -> {
      if (response.isCancelled() && active.get() != null) {
        active.get().cancel(false);
      }
    });
    CompletableFuture<Void> barrier;
    long sequence;
    // Example: a query admitted at sequence 5 waits for the action that made sequence 5; if a
    // notification is enqueued before it runs, the sequence becomes 6 and the query fails with
    // ContentModified CONTROL_STATE_CHANGED.
    synchronized (order) {
      barrier = controlTail;
      sequence = controlSequence;
    }
    // thenRun is not async, so the body runs on the control thread when the barrier is still
    // pending, or on the caller's thread when it is already complete.
    barrier.thenRun(() -> {
      // Skips work for a response that was already cancelled or failed before the barrier
      // released.
      if (response.isDone()) {
        return;
      }
      synchronized (order) {
        if (sequence != controlSequence) {
          response.completeExceptionally(ServerWorkspace.error(ResponseErrorCode.ContentModified,
              "CONTROL_STATE_CHANGED"));
          return;
        }
      }
      try {
        // State is checked again because shutdown or overload may have happened while waiting on
        // the barrier.
        requireActive();
        CompletableFuture<T> future = operation.get();
        active.set(future);
        if (response.isCancelled()) {
          future.cancel(false);
        }
        future.whenComplete((value, failure) -> {
          // The sequence is checked again on completion, so a control action enqueued while the
          // operation ran also invalidates its result.
          synchronized (order) {
            if (sequence != controlSequence) {
              response.completeExceptionally(ServerWorkspace.error(ResponseErrorCode.ContentModified,
                  "CONTROL_STATE_CHANGED"));
              return;
            }
          }
          // Overload wins over a successful result, so no answer is delivered once a restart is
          // required.
          if (controlOverloaded) {
            response.completeExceptionally(ServerWorkspace.error(ResponseErrorCode.RequestFailed,
                "CONTROL_QUEUE_LIMIT_RESTART_REQUIRED"));
          } else if (failure == null) {
            response.complete(value);
          } else {
            response.completeExceptionally(failure);
          }
        });
      } catch (RuntimeException invalid) {
        // Protocol errors keep their own code; any other RuntimeException, such as an invalid URI
        // or a version mismatch, becomes InvalidParams with a code derived from the exception.
        response.completeExceptionally(invalid instanceof ResponseErrorException ? invalid
            : ServerWorkspace.error(ResponseErrorCode.InvalidParams, ServerWorkspace.code(invalid)));
      }
    });
    return response;
  }

  /**
   * Notifications have no response, so state errors are logged as warnings instead of being thrown
   * to the caller.
   */
  void notification(Runnable action) {
    try {
      requireActive();
      enqueue(action, null);
    } catch (RuntimeException invalid) {
      log(ServerWorkspace.code(invalid));
    }
  }

  void log(String code) {
    if (client != null) {
      // All codes are sent at Warning level.
      client.logMessage(new MessageParams(MessageType.Warning, code));
    }
  }

  /**
   * Planning edits needs the client's documentChanges support negotiated at initialize.
   */
  void ensureEdits() {
    if (!documentChanges) {
      throw ServerWorkspace.error(ResponseErrorCode.RequestFailed, "CLIENT_DOCUMENT_CHANGES_REQUIRED");
    }
  }
  /**
   * Callback handed to ServerWorkspace at construction; it sends nothing before the initialized
   * notification or after shutdown begins.
   */
  private void publish(AnalysisSnapshot snapshot, ch.so.agi.gretl.tooling.CancellationToken cancellation) {
    if (!ready || client == null || state != State.INITIALIZED) {
      return;
    }
    // Checks cancellation before anything is sent, so a superseded snapshot produces no
    // notifications.
    cancellation.check();
    // Replaces the project's diagnostics with those of this snapshot's generation; related
    // information is included only if the client declared support.
    emitDiagnostics(diagnosticState.replace(snapshot.analysis().capture().project().id(),
        snapshot.analysis().capture().generation(), LspDiagnosticMapper.map(snapshot, related)));
    // Sends diagnostics first, then a membership change if there is one, then analysisReady, so
    // the client sees diagnostics before being told analysis is ready.
    var membership = workspace.membershipUpdate(snapshot);
    if (membership != null) {
      client.sourceMembershipChanged(membership);
    }
    client.analysisReady(new GretlProtocol.AnalysisReady(responseContext(snapshot)));
  }

  private void emitDiagnostics(DiagnosticPublicationState.Batch batch) {
    if (!ready || client == null || state != State.INITIALIZED) {
      return;
    }
    for (org.eclipse.lsp4j.PublishDiagnosticsParams diagnostics : batch.changes()) {
      // An empty list clears a document's diagnostics; if the document is tracked, the clear is
      // tagged with its current buffer version, and untracked documents are sent without one.
      if (diagnostics.getDiagnostics().isEmpty()) {
        workspace.documents.get(URI.create(diagnostics.getUri()))
            .ifPresent(document -> diagnostics.setVersion(document.source().stamp().bufferVersion()));
      }
      client.publishDiagnostics(diagnostics);
    }
    // A limited batch means DiagnosticPublicationState did not keep everything, which is reported
    // to the client as a warning.
    if (batch.limited()) {
      log("DIAGNOSTIC_PROJECT_LIMIT");
    }
  }

  private void includeFeature(int protocol, int feature) {
    GretlProtocol.version(protocol);
    // Include requests need include tooling version 1 in the request and the client's
    // includeToolingVersion 1 from initialize; otherwise the IllegalArgumentException becomes
    // InvalidParams via deferred.
    if (feature != 1 || !workspace.includeTooling) {
      throw new IllegalArgumentException("SOURCE_CONTEXT_CAPABILITY_REQUIRED");
    }
  }

  private GretlProtocol.SourceContextsResponse sourceContextsResponse(
      SourceContextService.SourceContexts contexts) {
    // Generations and incarnation are sent as strings; a null incarnation and a null resource base
    // stay null.
    return new GretlProtocol.SourceContextsResponse(GretlProtocol.VERSION, 1, workspace.manager.serverInstance().toString(),
        contexts.source().toString(), Long.toString(contexts.ownerGeneration()),
        Long.toString(contexts.contextGeneration()), contexts.incarnation() == null ? null : contexts.incarnation().toString(),
        contexts.ownersComplete(), contexts.selectionRequired(), contexts.selectedToken(),
        contexts.contexts().stream().map(context -> {
          var application = context.application();
          return new GretlProtocol.SourceContextInfo(context.token(), application.id().project().toString(),
              application.id().entryDocument().toString(), application.id().ownerScope(),
              application.resourceBase() == null ? null : application.resourceBase().toString(),
              application.role().name());
        }).toList());
  }

  @Override
  public CompletableFuture<GretlProtocol.SourceContextsResponse> sourceContexts(
      GretlProtocol.SourceContextsRequest request) {
    return deferred(() -> {
      includeFeature(request.protocolVersion(), request.includeToolingVersion());
      URI document = workspace.document(request.documentId());
      // Registering the document as an entry happens before the analysis request, and
      // contextChanged signals the workspace that contexts must be recomputed.
      if (request.registerAsEntry()) {
        workspace.manager.registerEntry(workspace.rootFor(document), document, true);
        workspace.contextChanged();
      }
      return workspace.request(document, java.util.List.of(), null, true, (snapshot, cancel) -> {
        var capture = snapshot.analysis().capture();
        var contexts = workspace.sourceContexts.contextsFor(capture, document);
        if (request.registerAsEntry()) {
          // After registration, a context is auto-selected only when exactly one context is a
          // single-job project whose entry document is this document; with zero or two matches the
          // list is returned unselected.
          var standalone = contexts.contexts().stream().filter(context ->
                  context.application().id().project().singleJob()
                      && context.application().id().entryDocument().equals(document))
              .toList();
          if (standalone.size() == 1) {
            contexts = workspace.sourceContexts.select(capture, document, standalone.getFirst().token(),
                contexts.incarnation(), contexts.ownerGeneration());
          }
        }
        return sourceContextsResponse(contexts);
      });
    });
  }

  @Override
  public CompletableFuture<GretlProtocol.SourceContextsResponse> selectSourceContext(
      GretlProtocol.SelectSourceContextRequest request) {
    return deferred(() -> {
      includeFeature(request.protocolVersion(), request.includeToolingVersion());
      URI document = workspace.document(request.documentId());
      // The selection uses the client's token, optional incarnation and owner generation;
      // contextChanged runs only after a successful selection, as thenApply is skipped on failure.
      return workspace.request(document, java.util.List.of(), null, true, (snapshot, cancel) ->
              sourceContextsResponse(workspace.sourceContexts.select(snapshot.analysis().capture(), document,
                  GretlProtocol.required(request.contextToken(), 64),
                  request.incarnation() == null ? null
                      : Long.valueOf(GretlProtocol.required(request.incarnation(), 20)),
                  Long.parseLong(GretlProtocol.required(request.ownerGeneration(), 20)))))
          .thenApply(response -> {
            workspace.contextChanged();
            return response;
          });
    });
  }

  @Override
  public CompletableFuture<GretlProtocol.ConfirmSourceMembershipResponse> confirmSourceMembership(
      GretlProtocol.ConfirmSourceMembershipRequest request) {
    return deferred(() -> {
      includeFeature(request.protocolVersion(), request.includeToolingVersion());
      URI document = workspace.document(request.documentId());
      // Membership confirmation runs against the document's current snapshot and is delegated to
      // the workspace.
      return workspace.request(document, java.util.List.of(), null, true, (snapshot, cancel) ->
          workspace.confirmMembership(snapshot, request));
    });
  }

  private GretlProtocol.Context responseContext(AnalysisSnapshot snapshot) {
    var context = GretlProtocol.context(snapshot);
    // While include tooling is on and membership is not ready, the context is copied with a single
    // INCLUDE_MEMBERSHIP_PENDING entry in place of that list; otherwise it is returned unchanged.
    return workspace.includeTooling && !workspace.membershipReady(snapshot)
        ? new GretlProtocol.Context(context.protocolVersion(), context.schemaVersion(),
            context.serverInstanceId(), context.projectId(), context.workspaceGeneration(),
            context.snapshotId(), context.catalogId(), context.sourceStamps(), context.completeness(),
            java.util.List.of("INCLUDE_MEMBERSHIP_PENDING"), context.ownerGeneration(),
            context.contextGeneration(), context.contextDocumentId(), context.contextToken())
        : context;
  }

  @Override
  public CompletableFuture<GretlProtocol.CatalogResponse> catalog(GretlProtocol.CatalogRequest request) {
    // Not routed through deferred: the catalog is answered immediately from the current catalog
    // snapshot, without waiting for pending control actions.
    try {
      requireActive();
      GretlProtocol.version(request.protocolVersion());
      // Only catalog schema 1 is served; any other value gives InvalidParams
      // CATALOG_SCHEMA_MISMATCH.
      if (request.catalogSchemaVersion() != 1) {
        throw new IllegalArgumentException("CATALOG_SCHEMA_MISMATCH");
      }
      CatalogJsonCodec.CatalogLoadResult loaded = workspace.catalog.snapshot().result();
      return CompletableFuture.completedFuture(new GretlProtocol.CatalogResponse(
          GretlProtocol.VERSION, 1, workspace.manager.serverInstance().toString(), loaded.state().name(),
          loaded.catalog().orElse(null), loaded.problems()));
    } catch (RuntimeException invalid) {
      return CompletableFuture.failedFuture(invalid instanceof ResponseErrorException ? invalid
          : ServerWorkspace.error(ResponseErrorCode.InvalidParams, ServerWorkspace.code(invalid)));
    }
  }

  @Override
  public CompletableFuture<GretlProtocol.GraphResponse> graph(GretlProtocol.GraphRequest request) {
    return deferred(() -> {
      requireActive();
      GretlProtocol.version(request.protocolVersion());
      URI document = workspace.document(request.documentId());
      // A null list means no extra sources; more than 32 is refused before any URI is resolved.
      java.util.List<String> sources = request.requestedSources() == null
          ? java.util.List.of() : request.requestedSources();
      if (sources.size() > 32) {
        throw new IllegalArgumentException("SOURCE_REQUEST_LIMIT");
      }
      var extra = sources.stream().map(workspace::document).toList();
      return workspace.request(document, extra, request.contextToken(), false, (snapshot, cancel) -> {
        GretlProtocol.version(request.protocolVersion());
        // The expected snapshot id is optional here: null skips the check, while a wrong id gives
        // ContentModified.
        expected(snapshot, request.expectedSnapshotId(), false);
        JobGraph graph = new JobGraphProjector().project(snapshot,
            new JobGraphProjector.GraphOptions(request.includeInnerInvocations(), true), cancel);
        TargetPreviewProjector.Preview preview = request.previewTargets() == null
            ? null : new TargetPreviewProjector().project(snapshot, request.previewTargets(), cancel);
        GraphFormProjector.Projection forms = new GraphFormProjector().project(snapshot, graph, cancel);
        // A COMPLETE graph is reported as PARTIAL while include membership is still pending; other
        // statuses pass through.
        return new GretlProtocol.GraphResponse(responseContext(snapshot),
            new GretlProtocol.GraphPayload(workspace.includeTooling && !workspace.membershipReady(snapshot)
                    && graph.status() == JobGraph.Status.COMPLETE ? JobGraph.Status.PARTIAL : graph.status(),
                graph.nodes(), graph.edges(), graph.parameters(),
                graph.cleanup(), graph.diagnostics(), preview, forms));
      });
    });
  }

  @Override
  public CompletableFuture<GretlProtocol.EditResponse> planEdit(GretlProtocol.EditRequest request) {
    return deferred(() -> {
      requireActive();
      ensureEdits();
      GretlProtocol.version(request.protocolVersion());
      URI document = workspace.document(request.documentId());
      // A null intent throws NullPointerException, which deferred reports as InvalidParams.
      GretlProtocol.Intent intent = Objects.requireNonNull(request.intent());
      return workspace.request(document, java.util.List.of(), request.contextToken(), false, (snapshot, cancel) -> {
        // Edits need ready membership and an explicit snapshot id that matches the analysed
        // snapshot.
        workspace.requireMembershipReady(snapshot);
        expected(snapshot, request.expectedSnapshotId(), true);
        SemanticEditPlanner planner = new SemanticEditPlanner();
        EditStyle style = new EditStyle("    ", request.requireOpenDocuments());
        // SetDefaults edits go to the settings document in project mode and otherwise to the
        // project's anchor document; every other intent targets the requested document.
        URI destination = "SetDefaults".equals(intent.kind())
            ? (snapshot.analysis().capture().project().projectMode()
                ? snapshot.analysis().capture().project().settingsId()
                : snapshot.analysis().capture().project().id().anchor())
            : document;
        EditPlanningResult result;
        // ConfigureTask needs a target and uses planConfiguration with fields, removed fields (an
        // empty set when null) and options; other intents use the general plan call with
        // four-space indentation.
        if ("ConfigureTask".equals(intent.kind())) {
          result = planner.planConfiguration(snapshot, Objects.requireNonNull(intent.target()).core(),
              GretlProtocol.values(intent.fields()),
              intent.removedFields() == null ? Set.of() : intent.removedFields(),
              GretlProtocol.values(intent.options()), style, cancel);
        } else {
          result = planner.plan(snapshot, intent.core(destination), style, cancel);
        }
        PlannedEdit plan = result.plan().orElse(null);
        // A produced plan must have writable targets and is retained with its snapshot so
        // validateEdit can later look it up by id.
        if (plan != null) {
          workspace.requireWritableTargets(plan);
          workspace.retain(snapshot, plan);
        }
        return new GretlProtocol.EditResponse(GretlProtocol.context(snapshot), result.capability(),
            plan == null ? null : plan.id().toString(),
            plan == null ? null : new LspQueryMapper(snapshot).edit(plan),
            plan == null ? java.util.List.of() : plan.notices());
      });
    });
  }

  @Override
  public CompletableFuture<GretlProtocol.ValidationResponse> validateEdit(GretlProtocol.ValidationRequest request) {
    return deferred(() -> {
      requireActive();
      GretlProtocol.version(request.protocolVersion());
      // The plan's stored snapshot decides which document and context token to re-analyse: the
      // selected context's source document, or the project anchor when no context was selected.
      AnalysisSnapshot original = workspace.planSnapshot(GretlProtocol.required(request.planId(), 64));
      var selection = original.contextSelection();
      URI document = selection == null ? original.analysis().capture().project().id().anchor()
          : selection.application().sourceDocument();
      return workspace.request(document, java.util.List.of(), selection == null ? null : selection.token(), false,
              (current, cancel) -> {
                PlannedEdit plan = workspace.plan(request.planId());
                workspace.requireWritableTargets(plan);
                // Valid only when the current snapshot id equals the plan's, the client's expected
                // id names that same snapshot, and the plan reports itself current.
                boolean valid = current.id().equals(original.id())
                    && java.util.Objects.equals(request.expectedSnapshotId(), original.id().toString())
                    && plan.isCurrent(current);
                return new GretlProtocol.ValidationResponse(GretlProtocol.VERSION, valid,
                    valid ? java.util.List.of() : java.util.List.of("EDIT_STALE_SNAPSHOT"));
              })
          .exceptionally(failure -> new GretlProtocol.ValidationResponse(GretlProtocol.VERSION, false,
              java.util.List.of("EDIT_STALE_SNAPSHOT")));
    });
  }

  @Override
  public CompletableFuture<GretlProtocol.NavigationResponse> navigate(GretlProtocol.NavigationRequest request) {
    return deferred(() -> workspace.request(workspace.document(request.documentId()), java.util.List.of(),
        request.contextToken(), false, (snapshot, cancel) -> {
      GretlProtocol.version(request.protocolVersion());
      // Navigation always requires an expected snapshot id that matches.
      expected(snapshot, request.expectedSnapshotId(), true);
      JobGraphProjector projector = new JobGraphProjector();
      JobGraph graph = projector.project(snapshot,
          new JobGraphProjector.GraphOptions(true, true), cancel);
      LspQueryMapper mapper = new LspQueryMapper(snapshot);
      if (request.elementId() != null) {
        // Element mode: locate the element's source; when the id names an edge, its target node is
        // treated as the owner used for context lookup.
        String element = GretlProtocol.required(request.elementId(), 128);
        var location = projector.sourceFor(graph, element, snapshot.id()).flatMap(mapper::location).orElse(null);
        String owner = graph.edges().stream().filter(edge -> edge.id().equals(element))
            .map(edge -> edge.target()).findFirst().orElse(element);
        // Searches nodes, parameters and cleanup entries for the owner with a symbol, and takes
        // the source application of the first uniquely resolved symbol.
        IncludeModel.SourceApplication application = Stream.of(graph.nodes(), graph.parameters(), graph.cleanup())
            .flatMap(java.util.List::stream).filter(node -> node.id().equals(owner) && node.symbol() != null)
            .map(node -> snapshot.analysis().unique(node.symbol())).flatMap(Optional::stream)
            .map(symbol -> symbol.application()).findFirst().orElse(null);
        GretlProtocol.SourceContextInfo selected = null;
        // A context token is offered only with include tooling and when both the application and a
        // location were found; the token is the context at the location's document with the same
        // application id.
        if (workspace.includeTooling && application != null && location != null) {
          var choices = workspace.sourceContexts.contextsFor(snapshot.analysis().capture(),
              URI.create(location.getUri()));
          IncludeModel.ApplicationId wanted = application.id();
          var choice = choices.contexts().stream().filter(context -> context.application().id().equals(wanted))
              .findFirst();
          if (choice.isPresent()) {
            selected = new GretlProtocol.SourceContextInfo(choice.get().token(),
                wanted.project().toString(), wanted.entryDocument().toString(), wanted.ownerScope(),
                application.resourceBase() == null ? null : application.resourceBase().toString(),
                application.role().name());
          }
        }
        return new GretlProtocol.NavigationResponse(GretlProtocol.context(snapshot), location, java.util.List.of(),
            selected);
      }
      // Offset mode: a null offsetUtf16 throws; with include tooling, elements are filtered by the
      // application of the context resolved from the request's token.
      return new GretlProtocol.NavigationResponse(GretlProtocol.context(snapshot), null,
          projector.elementsAt(snapshot, graph, workspace.document(request.documentId()),
              Objects.requireNonNull(request.offsetUtf16()), snapshot.id(),
              workspace.includeTooling ? workspace.sourceContexts.resolveForQuery(
                  snapshot.analysis().capture(), workspace.document(request.documentId()),
                  request.contextToken()).application().id() : null));
    }));
  }

  private void expected(AnalysisSnapshot snapshot, String expected, boolean required) {
    // A null expected id fails only when required; a non-null id must equal the snapshot's id text
    // exactly.
    if ((required && expected == null) || (expected != null && !snapshot.id().toString().equals(expected))) {
      throw ServerWorkspace.error(ResponseErrorCode.ContentModified, "SNAPSHOT_MISMATCH");
    }
  }

  @Override
  public void close() {
    // Marks the server closed, interrupts the control thread and drops queued actions, closes the
    // workspace, then waits up to five seconds for the control thread to stop.
    state = State.CLOSED;
    control.shutdownNow();
    workspace.close();
    try {
      control.awaitTermination(5, TimeUnit.SECONDS);
    } catch (InterruptedException interrupted) {
      // Restores the interrupt flag so callers can still see the interruption.
      Thread.currentThread().interrupt();
    }
  }
}
