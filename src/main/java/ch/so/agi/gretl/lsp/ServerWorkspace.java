/*
 * Runs the language server's workspace state. It tracks local workspace roots, caches at most
 * eight analysis snapshots by project, keeps planned edits for a minute, and tracks
 * include-membership handshakes with the client. Queries go through request(), which queues work
 * on two daemon threads. It either reuses a cached snapshot that is still current or captures and
 * analyzes a fresh one, then runs the caller's operation and completes only if the capture is
 * still current. Each change to roots, configuration, sources or contexts bumps a shared epoch,
 * which makes earlier requests' cancellation tokens fire, and calls schedule() to debounce
 * re-analysis of open documents. The object monitor guards roots, snapshots, plans, memberships
 * and epoch, while the acquisition lock serializes root replacement with capture and analysis.
 */
package ch.so.agi.gretl.lsp;

import ch.so.agi.gretl.tooling.CancellationToken;
import ch.so.agi.gretl.tooling.catalog.CatalogRepository;
import ch.so.agi.gretl.tooling.edit.PlannedEdit;
import ch.so.agi.gretl.tooling.semantic.AnalysisSnapshot;
import ch.so.agi.gretl.tooling.semantic.ProjectAnalyzer;
import ch.so.agi.gretl.tooling.workspace.AnalysisScheduler;
import ch.so.agi.gretl.tooling.workspace.DocumentStore;
import ch.so.agi.gretl.tooling.workspace.IncludeModel;
import ch.so.agi.gretl.tooling.workspace.ProjectResolver;
import ch.so.agi.gretl.tooling.workspace.SourceContextService;
import ch.so.agi.gretl.tooling.workspace.SourceUris;
import ch.so.agi.gretl.tooling.workspace.WorkspaceManager;

import java.io.IOException;
import java.net.URI;
import java.time.Instant;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BiConsumer;
import java.util.function.BiFunction;
import java.util.stream.Collectors;

import org.eclipse.lsp4j.jsonrpc.ResponseErrorException;
import org.eclipse.lsp4j.jsonrpc.messages.ResponseError;
import org.eclipse.lsp4j.jsonrpc.messages.ResponseErrorCode;

/** Bounded, cancellation-aware server workspace runtime. */
final class ServerWorkspace implements AutoCloseable {
  final DocumentStore documents = new DocumentStore();
  final CatalogRepository catalog;
  final WorkspaceManager manager;
  final SourceContextService sourceContexts = new SourceContextService();
  /**
   * When true, request takes the source-context path and the membership methods are active; it is
   * read from worker threads without locking.
   */
  volatile boolean includeTooling;
  /**
   * Keyed by workspace root; holds the last membership notice built for each root and whether the
   * client has confirmed it.
   */
  private final Map<URI, MembershipState> memberships = new HashMap<>();

  /**
   * Pairs the capture that produced a membership notice with that notice. ready turns true when
   * the client confirms it, or at once when the notice lists no members; it is read and written
   * under the workspace monitor.
   */
  private static final class MembershipState {
    final ch.so.agi.gretl.tooling.workspace.WorkspaceManager.WorkspaceCapture capture;
    final GretlProtocol.SourceMembershipChanged update;
    boolean ready;

    MembershipState(
        ch.so.agi.gretl.tooling.workspace.WorkspaceManager.WorkspaceCapture capture,
        GretlProtocol.SourceMembershipChanged update) {
      this.capture = capture;
      this.update = update;
    }
  }

  /**
   * Normalized directory identities in insertion order; updateRoots keeps the set at 16 or fewer.
   */
  private final Set<URI> roots = new LinkedHashSet<>();
  /**
   * Access-ordered map (the third constructor argument is true), so a put moves the key to the end
   * and the first key is the least recently used one. The eviction loops after each put trim it
   * back to eight.
   */
  private final LinkedHashMap<
          ch.so.agi.gretl.tooling.workspace.ProjectResolver.ProjectId, AnalysisSnapshot>
      snapshots = new LinkedHashMap<>(16, .75f, true);

  /**
   * A planned edit kept together with the snapshot it was computed from; retain sets expires to
   * sixty seconds after storing.
   */
  private record Retained(AnalysisSnapshot snapshot, PlannedEdit edit, Instant expires) {}

  /**
   * Insertion-ordered, so trimming in retain drops the oldest plans first.
   */
  private final LinkedHashMap<String, Retained> plans = new LinkedHashMap<>();
  private final ThreadPoolExecutor workers;
  /**
   * Held around root replacement in updateRoots and around cache lookup, capture, analysis and
   * caching in request, so a root swap cannot interleave with a capture. Where both locks are held
   * it is taken before the object monitor.
   */
  private final Object acquisition = new Object();
  /**
   * Futures returned by request that have not completed yet; close cancels each one.
   */
  private final Set<CompletableFuture<?>> inFlight = ConcurrentHashMap.newKeySet();
  private final ScheduledExecutorService debounce;
  /**
   * The pending debounced refresh; schedule cancels it and replaces it under the monitor.
   */
  private ScheduledFuture<?> refresh;
  private final HostFileWatcher watcher;

  private final BiConsumer<AnalysisSnapshot, CancellationToken> publish;
  private final AnalysisScheduler.Analyzer<AnalysisSnapshot> analyzer;
  /**
   * Read without locking by workers and tokens; configure replaces it under the monitor.
   */
  volatile ServerConfiguration configuration = ServerConfiguration.defaults();
  /**
   * Read by every cancellation token, so close makes outstanding work report cancelled.
   */
  private volatile boolean closed;
  /**
   * Bumped on every workspace change. A request records the value when it starts, and its token
   * reports cancelled as soon as the stored value differs.
   */
  private long epoch;
  /**
   * Uses a new ProjectAnalyzer for each capture and wraps the result as a snapshot; the other
   * constructor accepts any analyzer.
   */
  ServerWorkspace(CatalogRepository catalog, BiConsumer<AnalysisSnapshot, CancellationToken> publish)
      throws IOException {
    this(
        catalog,
        publish,
        (capture, cancellation) ->
            AnalysisSnapshot.of(new ProjectAnalyzer().analyze(capture, cancellation)));
  }

  ServerWorkspace(
      CatalogRepository catalog,
      BiConsumer<AnalysisSnapshot, CancellationToken> publish,
      AnalysisScheduler.Analyzer<AnalysisSnapshot> analyzer)
      throws IOException {
    this.catalog = catalog;
    this.publish = publish;
    this.analyzer = analyzer;
    manager = new WorkspaceManager(documents, catalog);
    // Two fixed daemon threads and a queue of 16. Under AbortPolicy, a submission made while two
    // tasks run and 16 wait is rejected, and request turns that into REQUEST_QUEUE_LIMIT.
    workers =
        new ThreadPoolExecutor(
            2,
            2,
            0,
            TimeUnit.SECONDS,
            new ArrayBlockingQueue<>(16),
            runnable -> {
              Thread t = new Thread(runnable, "gretl-lsp-worker");
              t.setDaemon(true);
              return t;
            },
            new ThreadPoolExecutor.AbortPolicy());
    // A single daemon thread that runs the refresh tasks created by schedule.
    debounce =
        Executors.newSingleThreadScheduledExecutor(
            r -> {
              Thread t = new Thread(r, "gretl-lsp-refresh");
              t.setDaemon(true);
              return t;
            });
    // The watcher passes sets of changed URIs to sourcesChanged.
    watcher = new HostFileWatcher(this::sourcesChanged);
  }

  /**
   * Adds a single root once. The duplicate check and the insertion are separate monitor sections,
   * with manager registration between them and outside the lock.
   */
  void addRoot(URI id) throws IOException {
    id = SourceUris.directoryIdentity(local(id));
    synchronized (this) {
      if (roots.contains(id)) return;
    }
    manager.addRoot(id, new LspHostSourceRepository(id));
    synchronized (this) {
      roots.add(id);
      epoch++;
    }
    // Gives the new root the current language setting and no further entries.
    manager.updateConfiguration(
        id, new WorkspaceManager.Configuration(configuration.language(), Map.of()));
    // Watches the root's settings.gretl so edits to it reach sourcesChanged.
    watcher.capture(List.of(SourceUris.child(id, "settings.gretl")));
  }

  /**
   * Unregisters the root and then drops every cached snapshot, plan and source context, not only
   * those of this root. The epoch bump makes in-flight requests stale.
   */
  void removeRoot(URI id) {
    id = SourceUris.directoryIdentity(local(id));
    manager.removeRoot(id);
    synchronized (this) {
      roots.remove(id);
      snapshots.clear();
      plans.clear();
      sourceContexts.clear();
      epoch++;
    }
    schedule();
  }

  /**
   * Applies a batch of root removals and additions. Each list may hold 16 entries at most, may not
   * repeat a URI after normalization, and the resulting set may not exceed 16. Example: previous
   * {A,B}, removals [B] and additions [C] give next {A,C}.
   */
  void updateRoots(List<URI> additions, List<URI> removals) throws IOException {
    if (additions.size() > 16
        || removals.size() > 16)
      throw new IllegalArgumentException("WORKSPACE_ROOT_LIMIT");
    List<URI> addIds =
        additions.stream().map(ServerWorkspace::local).map(SourceUris::directoryIdentity).toList();
    List<URI> removeIds =
        removals.stream().map(ServerWorkspace::local).map(SourceUris::directoryIdentity).toList();
    if (new HashSet<>(addIds).size() != addIds.size()
        || new HashSet<>(removeIds).size() != removeIds.size())
      throw new IllegalArgumentException("WORKSPACE_ROOT_DUPLICATE");
    Set<URI> previous;
    synchronized (this) {
      if (closed) throw new IllegalStateException("WORKSPACE_CLOSED");
      previous = Set.copyOf(roots);
    }
    LinkedHashSet<URI> next = new LinkedHashSet<>(previous);
    next.removeAll(removeIds);
    next.addAll(addIds);
    if (next.size() > 16)
      throw new IllegalArgumentException("WORKSPACE_ROOT_LIMIT");
    LinkedHashMap<URI, LspHostSourceRepository> prepared = new LinkedHashMap<>();
    for (URI id : addIds) prepared.put(id, new LspHostSourceRepository(id));
    // Returns without work when the set is unchanged and no URI is both removed and added.
    // Removing and adding A together passes this check, so A is unregistered and then registered
    // again with its newly prepared repository.
    if (next.equals(previous) && Collections.disjoint(removeIds, addIds)) return;
    synchronized (acquisition) {
      synchronized (this) {
        if (closed) throw new IllegalStateException("WORKSPACE_CLOSED");
        // Fails when another caller changed the roots after the copy taken above, instead of
        // applying a diff computed from a stale set.
        if (!roots.equals(previous)) throw new IllegalStateException("WORKSPACE_STATE_CHANGED");
        // This first bump happens before the manager is touched, so requests already running see
        // cancellation while roots are in flux.
        epoch++;
      }
      for (URI id : removeIds) manager.removeRoot(id);
      // Tracks which roots stay registered after the removals. add returns false for an addition
      // that is already present, so such a root is not registered twice: with previous {A,B},
      // removals [B] and additions [A,C], only C is added.
      HashSet<URI> remaining = new HashSet<>(previous);
      remaining.removeAll(removeIds);
      for (var entry : prepared.entrySet())
        if (remaining.add(entry.getKey())) {
          manager.addRoot(entry.getKey(), entry.getValue());
          manager.updateConfiguration(
              entry.getKey(),
              new WorkspaceManager.Configuration(configuration.language(), Map.of()));
        }
      // Replaces the roots in the order computed for next and drops all caches, then bumps the
      // epoch a second time.
      synchronized (this) {
        roots.clear();
        roots.addAll(next);
        snapshots.clear();
        plans.clear();
        sourceContexts.clear();
        epoch++;
      }
      watcher.capture(addIds.stream().map(id -> SourceUris.child(id, "settings.gretl")).toList());
    }
    schedule();
  }

  /**
   * Swaps the configuration, drops snapshots and plans (source contexts are kept), and pushes the
   * new language to every root. schedule then does nothing if the new configuration is untrusted.
   */
  void configure(ServerConfiguration next) {
    List<URI> currentRoots;
    synchronized (this) {
      configuration = next;
      epoch++;
      currentRoots = List.copyOf(roots);
      snapshots.clear();
      plans.clear();
    }
    for (URI root : currentRoots)
      manager.updateConfiguration(
          root, new WorkspaceManager.Configuration(next.language(), Map.of()));
    schedule();
  }

  /**
   * Among the roots that match the document, picks the one with the longest string. With roots
   * file:/w/ and file:/w/sub/, a file /w/sub/job.groovy maps to the latter. A document that is not
   * a file is allowed only when exactly one root exists; an untitled or memory document then
   * matches that root. With no roots, a file fails as SOURCE_OUTSIDE_WORKSPACE and any other
   * scheme fails as UNSAVED_WORKSPACE_AMBIGUOUS.
   */
  synchronized URI rootFor(URI document) {
    if (!"file".equals(document.getScheme()) && roots.size() != 1)
      throw error(ResponseErrorCode.InvalidParams, "UNSAVED_WORKSPACE_AMBIGUOUS");
    return roots.stream()
        .filter(
            root ->
                SourceUris.contains(root, document)
                    || Set.of("untitled", "memory").contains(document.getScheme()))
        .max(Comparator.comparingInt(root -> root.toString().length()))
        .orElseThrow(() -> error(ResponseErrorCode.InvalidParams, "SOURCE_OUTSIDE_WORKSPACE"));
  }

  /**
   * Parses a client document id, bounded to 8192 by GretlProtocol.required, and normalizes it. It
   * rejects schemes other than file, untitled and memory, and calls rootFor only so that a
   * document outside every root fails here.
   */
  URI document(String value) {
    URI id = DocumentStore.identity(URI.create(GretlProtocol.required(value, 8192)));
    if (!Set.of("file", "untitled", "memory").contains(id.getScheme()))
      throw error(ResponseErrorCode.InvalidParams, "SOURCE_SCHEME_UNSUPPORTED");
    rootFor(id);
    return id;
  }

  /**
   * Normalizes the id and requires the file scheme; anything else throws IllegalArgumentException.
   */
  static URI local(URI id) {
    id = DocumentStore.identity(id);
    if (!"file".equals(id.getScheme()))
      throw new IllegalArgumentException("LOCAL_WORKSPACE_REQUIRED");
    return id;
  }

  /**
   * Watcher callback. It keeps only changed URIs that matter: open documents, registered entries,
   * any path ending in /job.groovy or /settings.gretl, and sources of a cached snapshot. The
   * snapshot list is copied under the monitor so the filtering runs without holding it. When
   * nothing is relevant, no cache is invalidated and no refresh is scheduled.
   */
  void sourcesChanged(Set<URI> ids) {
    List<AnalysisSnapshot> captured;
    synchronized (this) {
      captured = List.copyOf(snapshots.values());
    }
    Set<URI> open = documents.capture().documents().keySet();
    Set<URI> relevant =
        ids.stream()
            .map(DocumentStore::identity)
            .filter(
                id ->
                    open.contains(id)
                        || manager.isRegisteredEntry(id)
                        || id.getPath() != null
                            && (id.getPath().endsWith("/job.groovy")
                                || id.getPath().endsWith("/settings.gretl"))
                        || captured.stream()
                            .anyMatch(
                                snapshot ->
                                    snapshot
                                        .analysis()
                                        .capture()
                                        .project()
                                        .sources()
                                        .versions()
                                        .containsKey(id)))
            .collect(Collectors.toSet());
    if (relevant.isEmpty()) return;
    manager.onSourcesChanged(relevant);
    synchronized (this) {
      epoch++;
    }
    schedule();
  }

  /**
   * General invalidation: bumps the epoch so running requests go stale, then schedules a refresh.
   */
  void changed() {
    synchronized (this) {
      epoch++;
    }
    schedule();
  }

  /**
   * Debounces refreshes by 75 ms. Each call cancels the pending task without interrupting one
   * already running, so a burst of calls leads to one refresh 75 ms after the last. Nothing is
   * scheduled after close or while the configuration is untrusted.
   */
  synchronized void schedule() {
    if (closed || !configuration.trusted()) return;
    if (refresh != null) refresh.cancel(false);
    refresh =
        debounce.schedule(
            () -> {
              // Requests each open document with an operation that does nothing. Results and
              // failures are discarded; only the analysis side effects of caching and publish
              // remain. Paths ending in .sql or without a path are skipped.
              for (URI id : documents.capture().documents().keySet()) {
                String path = id.getPath();
                if (path == null || path.endsWith(".sql")) continue;
                request(id, List.of(), (snapshot, token) -> null)
                    .exceptionally(failure -> null);
              }
            },
            75,
            TimeUnit.MILLISECONDS);
  }

  <T> CompletableFuture<T> request(
      URI document,
      List<URI> extra,
      BiFunction<AnalysisSnapshot, CancellationToken, T> operation) {
    // Shorthand for a request with no panel context and full context handling.
    return request(document, extra, null, false, operation);
  }

  <T> CompletableFuture<T> request(
      URI document,
      List<URI> extra,
      String panelContext,
      boolean contextsOnly,
      BiFunction<AnalysisSnapshot, CancellationToken, T> operation) {
    // Checked on the caller's thread, so a panel context without includeTooling throws at once
    // instead of failing the future.
    if (panelContext != null) {
      GretlProtocol.required(panelContext, 64);
      if (!includeTooling)
        throw new IllegalArgumentException("SOURCE_CONTEXT_CAPABILITY_REQUIRED");
    }
    // The future is tracked while pending. When it is cancelled, the flag is set so the worker's
    // token reports cancelled at its next check.
    CompletableFuture<T> result = new CompletableFuture<>();
    AtomicBoolean cancelled = new AtomicBoolean();
    inFlight.add(result);
    result.whenComplete(
        (value, failure) -> {
          inFlight.remove(result);
          if (result.isCancelled()) cancelled.set(true);
        });
    // The revision and epoch are captured before queuing. The token fires on client cancellation,
    // close, thread interrupt, any document revision change, or an epoch bump. Example:
    // requestEpoch 5, then configure raises epoch to 6, so epochChanged(5) is true.
    final long revision = documents.capture().revision();
    final long requestEpoch;
    synchronized (this) {
      requestEpoch = epoch;
    }
    CancellationToken cancellation =
        () ->
            cancelled.get()
                || closed
                || Thread.currentThread().isInterrupted()
                || documents.capture().revision() != revision
                || epochChanged(requestEpoch);
    try {
      workers.execute(
          () -> {
            try {
              // Trust is checked again on the worker, because the configuration may change after
              // the task is queued.
              if (!configuration.trusted())
                throw error(ResponseErrorCode.RequestFailed, "WORKSPACE_UNTRUSTED");
              cancellation.check();
              AnalysisSnapshot snapshot;
              // Lookup, capture, analysis and caching run under acquisition, so only one worker
              // analyzes at a time; the caller's operation runs after the lock is released.
              synchronized (acquisition) {
                cancellation.check();
                snapshot = null;
                List<AnalysisSnapshot> cachedSnapshots;
                synchronized (this) {
                  cachedSnapshots = List.copyOf(snapshots.values());
                }
                if (includeTooling) {
                  for (var cached : cachedSnapshots) {
                    // A cached snapshot is a candidate only if it contains the document, no extra
                    // sources were asked for, and the manager's generation still matches.
                    if (!cached.sources().containsKey(document) || !extra.isEmpty()) continue;
                    if (!manager.sameGeneration(cached.analysis().capture())) continue;
                    var known = sourceContexts.contextsFor(cached.analysis().capture(), document);
                    // The empty branches accept the candidate. A contexts-only request takes it
                    // outright, and so does a document with no contexts in a project with no jobs.
                    // Otherwise the document needs contexts, and the application resolved for
                    // panelContext must belong to this cached project.
                    if (contextsOnly)
                      ;
                    else if (known.contexts().isEmpty()
                        && cached.analysis().capture().project().jobs().isEmpty())
                      ;
                    else if (known.contexts().isEmpty()
                        || !sourceContexts
                            .resolveForQuery(cached.analysis().capture(), document, panelContext)
                            .application()
                            .id()
                            .project()
                            .equals(cached.analysis().capture().project().id()))
                      continue;
                    snapshot = cached;
                    break;
                  }
                  // Even a matching candidate is dropped if the manager no longer considers its
                  // capture current.
                  if (snapshot != null && !manager.isCurrent(snapshot.analysis().capture(), cancellation))
                    snapshot = null;
                  // Captures again through captureSource. Unless only contexts are wanted, the
                  // capture is narrowed either to syntax only (no known contexts) or to the
                  // project of the application resolved for the panel context.
                  if (snapshot == null) {
                    var capture =
                        manager.captureSource(
                            new ProjectResolver.ProjectRequest(
                                rootFor(document), document, false, List.of(), extra),
                            cancellation);
                    var known = sourceContexts.contextsFor(capture, document);
                    if (!contextsOnly)
                      capture =
                          known.contexts().isEmpty()
                              ? manager.syntaxOnly(capture, document, cancellation)
                              : manager.inContext(
                                  capture,
                                  sourceContexts
                                      .resolveForQuery(capture, document, panelContext)
                                      .application()
                                      .id()
                                      .project());
                    snapshot = analyzer.analyze(capture, cancellation);
                    // Watches every captured source so later edits to them reach sourcesChanged.
                    watcher.capture(capture.project().sources().versions().keySet());
                    AnalysisSnapshot analyzed = snapshot;
                    // Caches and publishes only while the capture is current; otherwise the
                    // request ends as stale. Each put is followed by trimming to the eight most
                    // recently used projects.
                    if (!manager.publishIfCurrent(
                        capture,
                        () -> {
                          synchronized (this) {
                            snapshots.put(analyzed.analysis().capture().project().id(), analyzed);
                            while (snapshots.size() > 8)
                              snapshots.remove(snapshots.keySet().iterator().next());
                          }
                          publish.accept(analyzed, cancellation);
                        },
                        cancellation)) throw new CancellationException();
                  }
                } else {
                  // A document counts as a single job when its path is not job.groovy or
                  // settings.gretl, and it is either open with a language id other than sql, or
                  // closed but the anchor of a cached single-job project. Example: an open groovy
                  // buffer at /w/a/x.groovy is a single job; /w/a/job.groovy is not.
                  String path = document.getPath();
                  var buffer = documents.get(document);
                  boolean singleJob =
                      (path == null
                              || !path.endsWith("/job.groovy") && !path.endsWith("/settings.gretl"))
                          && (buffer.filter(open -> !open.languageId().equals("sql")).isPresent()
                              || buffer.isEmpty()
                                  && cachedSnapshots.stream()
                                      .anyMatch(
                                          candidate ->
                                              candidate
                                                      .analysis()
                                                      .capture()
                                                      .project()
                                                      .id()
                                                      .singleJob()
                                                  && candidate
                                                      .analysis()
                                                      .capture()
                                                      .project()
                                                      .id()
                                                      .anchor()
                                                      .equals(document)));
                  // A document that is not open, not in any cached snapshot, and not a job or
                  // settings file is rejected as SOURCE_NOT_KNOWN.
                  if (documents.get(document).isEmpty()
                      && cachedSnapshots.stream()
                          .noneMatch(candidate -> candidate.sources().containsKey(document))
                      && (path == null
                          || !path.endsWith("/job.groovy") && !path.endsWith("/settings.gretl")))
                    throw error(ResponseErrorCode.InvalidParams, "SOURCE_NOT_KNOWN");
                  // Reuse needs the same singleJob flag and, for a single job, the same anchor
                  // document, so a whole-project snapshot never answers a single-job query or the
                  // other way round.
                  for (var cached : cachedSnapshots) {
                    if (!cached.sources().containsKey(document)
                        || !extra.isEmpty()
                        || cached.analysis().capture().project().id().singleJob() != singleJob
                        || singleJob
                            && !cached.analysis().capture().project().id().anchor().equals(document))
                      continue;
                    if (!manager.sameGeneration(cached.analysis().capture())) continue;
                    snapshot = cached;
                    break;
                  }
                  if (snapshot != null && !manager.isCurrent(snapshot.analysis().capture(), cancellation))
                    snapshot = null;
                  if (snapshot == null) {
                    var capture =
                        manager.capture(
                            new ProjectResolver.ProjectRequest(
                                rootFor(document), document, singleJob, List.of(), extra),
                            cancellation);
                    snapshot = analyzer.analyze(capture, cancellation);
                    watcher.capture(capture.project().sources().versions().keySet());
                    AnalysisSnapshot analyzed = snapshot;
                    if (!manager.publishIfCurrent(
                        capture,
                        () -> {
                          synchronized (this) {
                            snapshots.put(capture.project().id(), analyzed);
                            while (snapshots.size() > 8)
                              snapshots.remove(snapshots.keySet().iterator().next());
                          }
                          publish.accept(analyzed, cancellation);
                        },
                        cancellation)) throw new CancellationException();
                  }
                }
              }
              // For full requests in the tooling path, a document with contexts gets the snapshot
              // viewed through the application selected for panelContext, along with the context
              // generation and the selection token.
              if (includeTooling && !contextsOnly) {
                var contexts = sourceContexts.contextsFor(snapshot.analysis().capture(), document);
                if (!contexts.contexts().isEmpty()) {
                  var selected =
                      sourceContexts.resolveForQuery(snapshot.analysis().capture(), document, panelContext);
                  snapshot =
                      snapshot.inContext(
                          new AnalysisSnapshot.ContextSelection(
                              selected.application().id(),
                              contexts.contextGeneration(),
                              selected.token()));
                }
              }
              // Checks before and after the operation. The result is completed only inside
              // publishIfCurrent; when that returns false the request fails as stale instead of
              // delivering the value.
              cancellation.check();
              T value = operation.apply(snapshot, cancellation);
              cancellation.check();
              if (!manager.publishIfCurrent(
                  snapshot.analysis().capture(), () -> result.complete(value), cancellation))
                throw new CancellationException();
            } catch (CancellationException obsolete) {
              result.completeExceptionally(
                  error(ResponseErrorCode.ContentModified, "STALE_OR_CANCELLED_ANALYSIS"));
            } catch (ResponseErrorException failure) {
              result.completeExceptionally(failure);
            } catch (IllegalArgumentException | NullPointerException failure) {
              result.completeExceptionally(
                  error(ResponseErrorCode.InvalidParams, code(failure)));
            } catch (RuntimeException failure) {
              result.completeExceptionally(
                  error(ResponseErrorCode.InternalError, "ANALYSIS_FAILED"));
            }
          });
    } catch (RejectedExecutionException full) {
      // Reached when two tasks are running and all 16 queue slots are taken.
      result.completeExceptionally(error(ResponseErrorCode.RequestFailed, "REQUEST_QUEUE_LIMIT"));
    }
    return result;
  }

  /**
   * Synchronized because epoch is a plain long that is written under the monitor.
   */
  private synchronized boolean epochChanged(long expected) {
    return expected != epoch;
  }

  /**
   * Builds a membership notice for the snapshot's root, or returns null when tooling is off or
   * nothing changed. Members are documents owned by at least one FRAGMENT application, sorted by
   * URI, each with its number of applications. A new notice gets a random sync token and replaces
   * the stored state, so confirmations of older tokens fail. An empty member list is ready at
   * once.
   */
  synchronized GretlProtocol.SourceMembershipChanged membershipUpdate(AnalysisSnapshot snapshot) {
    if (!includeTooling) return null;
    var capture = snapshot.analysis().capture();
    URI root = capture.project().id().workspaceRoot();
    MembershipState previous = memberships.get(root);
    List<GretlProtocol.MemberInfo> members =
        capture.ownership().applications().entrySet().stream()
            .filter(
                entry ->
                    entry.getValue().stream()
                        .anyMatch(
                            application ->
                                application.role() == IncludeModel.SourceRole.FRAGMENT))
            .sorted(Map.Entry.comparingByKey())
            .map(
                entry ->
                    new GretlProtocol.MemberInfo(
                        entry.getKey().toString(), entry.getValue().size()))
            .toList();
    if (previous != null
        && previous.update.ownerGeneration().equals(Long.toString(capture.ownership().generation()))
        && previous.update.members().equals(members)) return null;
    var update =
        new GretlProtocol.SourceMembershipChanged(
            GretlProtocol.VERSION,
            1,
            manager.serverInstance().toString(),
            root.toString(),
            capture.project().id().anchor().toString(),
            Long.toString(capture.ownership().generation()),
            UUID.randomUUID().toString(),
            capture.ownership().complete(),
            members);
    var state = new MembershipState(capture, update);
    state.ready = members.isEmpty();
    memberships.put(root, state);
    return update;
  }

  /**
   * True if the latest notice of any root lists the document; it parses the stored ids on every
   * call.
   */
  synchronized boolean knownMember(URI document) {
    return memberships.values().stream()
        .anyMatch(
            state ->
                state.update.members().stream()
                    .anyMatch(m -> java.net.URI.create(m.documentId()).equals(document)));
  }

  /**
   * Ready only when a notice exists for the root, has been confirmed, and matches the snapshot's
   * ownership generation; always true while tooling is off.
   */
  synchronized boolean membershipReady(AnalysisSnapshot snapshot) {
    if (!includeTooling) return true;
    var capture = snapshot.analysis().capture();
    var state = memberships.get(capture.project().id().workspaceRoot());
    return state != null
        && state.ready
        && state.update.ownerGeneration().equals(Long.toString(capture.ownership().generation()));
  }

  /**
   * Gate for operations that need a confirmed membership; it fails with
   * INCLUDE_MEMBERSHIP_PENDING.
   */
  void requireMembershipReady(AnalysisSnapshot snapshot) {
    if (includeTooling && !membershipReady(snapshot))
      throw error(ResponseErrorCode.RequestFailed, "INCLUDE_MEMBERSHIP_PENDING");
  }

  /**
   * Handles the client's confirmation. It requires the stored notice, a matching generation and
   * sync token, and the snapshot at that same generation. Buffers are capped at 512 and may not
   * repeat a normalized id, and both rules are enforced even for stale requests. The claimed ids
   * must equal the member set exactly, and each stamp must match the open buffer's version and
   * SHA-256, or be null in both fields for a closed document. Example: members {a,b} with matching
   * stamps for a and b marks the state ready.
   */
  GretlProtocol.ConfirmSourceMembershipResponse confirmMembership(
      AnalysisSnapshot snapshot, GretlProtocol.ConfirmSourceMembershipRequest request) {
    GretlProtocol.required(request.ownerGeneration(), 20);
    GretlProtocol.required(request.syncToken(), 64);
    var capture = snapshot.analysis().capture();
    MembershipState state;
    synchronized (this) {
      state = memberships.get(capture.project().id().workspaceRoot());
    }
    boolean current =
        state != null
            && state.update.ownerGeneration().equals(request.ownerGeneration())
            && state.update.syncToken().equals(request.syncToken())
            && Long.toString(capture.ownership().generation()).equals(request.ownerGeneration());
    List<GretlProtocol.MemberBuffer> buffers = request.buffers();
    if (buffers == null || buffers.size() > 512)
      throw new IllegalArgumentException("MEMBERSHIP_BUFFER_LIMIT");
    var claimed = new LinkedHashMap<URI, GretlProtocol.MemberBuffer>();
    for (var buffer : buffers)
      if (claimed.put(document(buffer.documentId()), buffer) != null)
        throw new IllegalArgumentException("MEMBERSHIP_DUPLICATE_BUFFER");
    if (current) {
      current =
          claimed
              .keySet()
              .equals(
                  state.update.members().stream()
                      .map(m -> java.net.URI.create(m.documentId()))
                      .collect(Collectors.toSet()));
      for (var entry : claimed.entrySet()) {
        var open = documents.get(entry.getKey());
        var stamp = entry.getValue();
        current &=
            open.isEmpty()
                ? stamp.version() == null && stamp.sha256() == null
                : Objects.equals(open.get().source().stamp().bufferVersion(), stamp.version())
                    && Objects.equals(
                        open.get().source().stamp().contentSha256(), stamp.sha256());
      }
    }
    // Run outside the monitor; afterwards the state is marked ready only if the same object is
    // still stored for the root.
    if (current && !manager.isCurrent(capture, CancellationToken.NONE)) current = false;
    synchronized (this) {
      if (current && memberships.get(capture.project().id().workspaceRoot()) == state)
        state.ready = true;
      else current = false;
    }
    return new GretlProtocol.ConfirmSourceMembershipResponse(
        GretlProtocol.VERSION,
        1,
        current,
        Long.toString(capture.ownership().generation()),
        current ? List.of() : List.of("MEMBERSHIP_STALE_OR_UNSYNCHRONIZED"));
  }

  /**
   * Bumps the epoch after a context change so queries resolved against the old contexts go stale,
   * then schedules a refresh.
   */
  void contextChanged() {
    synchronized (this) {
      epoch++;
    }
    schedule();
  }

  /**
   * Drops expired plans, stores this one for 60 seconds, and trims to 32 by removing the oldest.
   * Putting an id that already exists keeps its original position in the insertion order.
   */
  synchronized void retain(AnalysisSnapshot snapshot, PlannedEdit edit) {
    plans.entrySet().removeIf(e -> e.getValue().expires().isBefore(Instant.now()));
    plans.put(edit.id().toString(), new Retained(snapshot, edit, Instant.now().plusSeconds(60)));
    while (plans.size() > 32) plans.remove(plans.keySet().iterator().next());
  }

  /**
   * An expired plan is rejected even while still stored, because expired entries are removed only
   * in retain.
   */
  synchronized AnalysisSnapshot planSnapshot(String id) {
    Retained plan = plans.get(id);
    if (plan == null || plan.expires().isBefore(Instant.now()))
      throw error(ResponseErrorCode.InvalidParams, "EDIT_PLAN_UNKNOWN_OR_EXPIRED");
    return plan.snapshot();
  }

  /**
   * Both lookups run under one hold of the monitor, so the entry validated by planSnapshot cannot
   * vanish before the second get.
   */
  synchronized PlannedEdit plan(String id) {
    planSnapshot(id);
    return plans.get(id).edit();
  }

  /**
   * Each changed document must fall inside a root, or rootFor throws InvalidParams, and must be
   * writable there, or EDIT_READONLY is thrown.
   */
  void requireWritableTargets(PlannedEdit edit) {
    for (URI document : edit.changes().keySet())
      if (!LspHostSourceRepository.writable(document, rootFor(document)))
        throw error(ResponseErrorCode.RequestFailed, "EDIT_READONLY");
  }

  static ResponseErrorException error(ResponseErrorCode code, String message) {
    return new ResponseErrorException(new ResponseError(code, message, null));
  }

  /**
   * Passes the message through only when it is an upper-case code of 1 to 128 characters. Example:
   * WORKSPACE_ROOT_LIMIT is kept, while "bad uri" or a null message becomes INVALID_REQUEST.
   */
  static String code(Throwable failure) {
    String message = failure.getMessage();
    return message == null || !message.matches("[A-Z][A-Z0-9_]{0,127}")
        ? "INVALID_REQUEST"
        : message;
  }

  @Override
  public void close() {
    // Runs once. Setting closed and bumping the epoch under the monitor makes every token report
    // cancelled before the executors stop.
    synchronized (this) {
      if (closed) return;
      closed = true;
      epoch++;
      plans.clear();
      snapshots.clear();
      memberships.clear();
    }
    // shutdownNow interrupts running tasks and discards queued ones; a discarded task's future is
    // settled by the cancel loop below.
    debounce.shutdownNow();
    workers.shutdownNow();
    try {
      watcher.close();
    } catch (IOException ignored) {
    }
    // Cancels pending futures so callers are not left waiting for queued tasks that were dropped.
    for (CompletableFuture<?> future : inFlight) future.cancel(false);
    // Waits up to five seconds for each executor, then restores the interrupt flag if the wait was
    // interrupted.
    try {
      workers.awaitTermination(5, TimeUnit.SECONDS);
      debounce.awaitTermination(5, TimeUnit.SECONDS);
    } catch (InterruptedException interrupted) {
      Thread.currentThread().interrupt();
    }
    // Source contexts and the manager are closed last, after workers have stopped or the wait has
    // ended.
    sourceContexts.clear();
    manager.close();
  }
}
