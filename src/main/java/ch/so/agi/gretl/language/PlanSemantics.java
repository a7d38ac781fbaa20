/*
 * Validates a task graph and turns it into an execution plan. A dependsOn edge makes toId depend
 * on fromId and drives selection. After edges only constrain order among selected tasks, and
 * finalizedBy edges pull the finalizer into the plan. plan validates the full dependsOn graph and
 * resolves the targets. It then selects the demanded tasks plus their finalizers and dependencies,
 * rejects cycles among the selected edges, and sorts topologically with ties broken by
 * registration index. When finalizer edges are active, it instead takes the order from replaying a
 * TaskSchedule in which every task succeeds. Failures surface as GraphException carrying a coded
 * GraphProblem.
 */
package ch.so.agi.gretl.language;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.PriorityQueue;
import java.util.Set;

public final class PlanSemantics {
  public enum EdgeKind {
    DEPENDS_ON,
    AFTER,
    FINALIZED_BY
  }

  /**
   * registrationIndex must be non-negative here, and index() also requires it to be unique within
   * a graph because it breaks ordering ties.
   */
  public record Node(String id, int registrationIndex) {
    public Node {
      Objects.requireNonNull(id);
      if (registrationIndex < 0)
        throw new IllegalArgumentException("Negative registration index");
    }
  }

  public record Edge(String fromId, String toId, EdgeKind kind) {
    public Edge {
      Objects.requireNonNull(fromId);
      Objects.requireNonNull(toId);
      Objects.requireNonNull(kind);
    }
  }

  public record DeclaredGraph(List<Node> nodes, List<Edge> edges) {
    public DeclaredGraph {
      nodes = List.copyOf(nodes);
      edges = List.copyOf(edges);
    }
  }

  public record GraphProblem(String code, String message, String taskId, List<Edge> edges) {
    public GraphProblem {
      edges = List.copyOf(edges);
    }
  }

  /**
   * The problem field is transient, so it is not written when the exception is serialized.
   */
  public static final class GraphException extends IllegalArgumentException {
    private static final long serialVersionUID = 1L;
    private final transient GraphProblem problem;

    GraphException(GraphProblem problem) {
      super(problem.message());
      this.problem = problem;
    }

    public GraphProblem problem() {
      return problem;
    }

    public String code() {
      return problem.code();
    }
  }

  /**
   * normalDemand holds the targets and their transitive dependsOn predecessors before any
   * finalizers are added; registrationOrder holds all selected tasks sorted by registration index.
   */
  public record PlanSelection(
      List<String> requestedTargets,
      List<String> orderedIds,
      List<Edge> activeEdges,
      Map<String, Set<String>> dataPredecessors,
      Set<String> normalDemand,
      List<String> registrationOrder) {
    /**
     * This convenience form treats every ordered id as normal demand and reuses orderedIds as the
     * registration order.
     */
    public PlanSelection(
        List<String> requestedTargets,
        List<String> orderedIds,
        List<Edge> activeEdges,
        Map<String, Set<String>> dataPredecessors) {
      this(
          requestedTargets,
          orderedIds,
          activeEdges,
          dataPredecessors,
          new LinkedHashSet<>(orderedIds),
          orderedIds);
    }

    /**
     * Everything is copied into unmodifiable collections; LinkedHashSet and LinkedHashMap copies
     * keep the insertion order of sets and of the predecessor map.
     */
    public PlanSelection {
      normalDemand = Collections.unmodifiableSet(new LinkedHashSet<>(normalDemand));
      registrationOrder = List.copyOf(registrationOrder);
      requestedTargets = List.copyOf(requestedTargets);
      orderedIds = List.copyOf(orderedIds);
      activeEdges = List.copyOf(activeEdges);
      LinkedHashMap<String, Set<String>> copy = new LinkedHashMap<>();
      dataPredecessors.forEach(
          (id, ids) -> copy.put(id, Collections.unmodifiableSet(new LinkedHashSet<>(ids))));
      dataPredecessors = Collections.unmodifiableMap(copy);
    }
  }

  /**
   * Returns the unknown-reference and self-finalizer problems, all of them, if there are any. Only
   * when there are none does it look for one cycle among dependsOn edges alone, ignoring after and
   * finalizedBy edges. An empty list means valid; duplicate ids or indices make index() throw
   * instead.
   */
  public List<GraphProblem> validateDeclaredDependencies(DeclaredGraph graph) {
    var nodes = index(graph);
    var problems = unknownLinks(graph, nodes);
    if (!problems.isEmpty()) return problems;
    var data = graph.edges().stream().filter(e -> e.kind() == EdgeKind.DEPENDS_ON).toList();
    // Example: dependsOn edges a->b and b->a yield one DEPENDENCY_CYCLE problem whose taskId is
    // the fromId of the first cycle edge and whose edges are the whole cycle.
    return findCycle(nodes.keySet(), data)
        .<List<GraphProblem>>map(
            c ->
                List.of(
                    new GraphProblem(
                        "DEPENDENCY_CYCLE",
                        "Zyklus im vollstaendigen dependsOn-Graph: " + renderCycle(c),
                        c.getFirst().fromId(),
                        c)))
        .orElse(List.of());
  }

  /**
   * Requires a valid declared graph and known, non-blank targets, then selects, checks, and orders
   * the plan; every rule violation is thrown as GraphException.
   */
  public PlanSelection plan(
      DeclaredGraph graph, List<String> requestedTargets, List<String> defaultTargets) {
    var nodes = index(graph);
    var validation = validateDeclaredDependencies(graph);
    if (!validation.isEmpty()) throw new GraphException(validation.getFirst());
    var targets = normalizeTargets(requestedTargets, defaultTargets);
    for (var target : targets)
      if (!nodes.containsKey(target))
        throw problem("UNKNOWN_TARGET", "Unbekanntes Ziel: " + target, target);

    var incoming = incoming(graph);
    var selected = new LinkedHashSet<String>();
    // Walks backwards along incoming dependsOn edges; for dependsOn edges a->b and b->c, target c
    // selects c, b, a in that order.
    var pending = new ArrayDeque<String>(targets);
    while (!pending.isEmpty()) {
      var id = pending.removeFirst();
      if (!selected.add(id)) continue;
      for (var edge : incoming.getOrDefault(id, List.of()))
        if (edge.kind() == EdgeKind.DEPENDS_ON) pending.addLast(edge.fromId());
    }

    // Extend the demanded tasks by finalizers and their dependencies until nothing changes.
    var normal = new LinkedHashSet<>(selected);
    // Full passes repeat because an added finalizer can have predecessors that have finalizers of
    // their own. With edges (x,f,DEPENDS_ON) then (a,f,FINALIZED_BY) and selected {a}: pass one
    // adds f, pass two adds x, and pass three changes nothing. normal, copied just above, keeps
    // the pre-finalizer demand.
    var changed = false;
    do {
      changed = false;
      for (var edge : graph.edges()) {
        if (edge.kind() == EdgeKind.DEPENDS_ON && selected.contains(edge.toId()))
          changed |= selected.add(edge.fromId());
        if (edge.kind() == EdgeKind.FINALIZED_BY && selected.contains(edge.fromId()))
          changed |= selected.add(edge.toId());
      }
    } while (changed);

    // Edges of every kind are kept only when both ends are selected, so an after edge to an
    // unselected task neither pulls it in nor constrains the order.
    var active =
        graph.edges().stream()
            .filter(e -> selected.contains(e.fromId()) && selected.contains(e.toId()))
            .toList();
    // This check also covers after and finalizedBy edges, which declared validation ignores. For
    // example, (a,b,DEPENDS_ON) plus (b,a,AFTER) passes validation but fails here as PLAN_CYCLE
    // when both are selected.
    var cycle = findCycle(selected, active);
    if (cycle.isPresent())
      throw new GraphException(
          new GraphProblem(
              "PLAN_CYCLE",
              "Zyklus im ausgewaehlten Plan: " + renderCycle(cycle.get()),
              cycle.get().getFirst().fromId(),
              cycle.get()));
    var ordered = topologicalSort(selected, active, nodes);
    var predecessors = new LinkedHashMap<String, Set<String>>();
    // Each selected task maps to its transitive dependsOn predecessors; the closure loop has
    // already selected all of them.
    for (var id : selected) predecessors.put(id, dataPredecessors(incoming, id));
    var registrationOrder =
        selected.stream()
            .sorted(Comparator.comparingInt(taskId -> nodes.get(taskId).registrationIndex()))
            .toList();
    var selection =
        new PlanSelection(targets, ordered, active, predecessors, normal, registrationOrder);
    // Without active finalizer edges the topological order is returned as is; otherwise the order
    // that TaskSchedule yields replaces it.
    if (active.stream().anyMatch(e -> e.kind() == EdgeKind.FINALIZED_BY)) {
      // Run a dry schedule where every task succeeds to obtain the nominal execution order.
      var schedule = new TaskSchedule(selection);
      var nominal = new ArrayList<String>();
      // An IllegalStateException from the schedule, or a decision that is neither Execute nor
      // Done, becomes FINALIZER_ACTIVATION_DEADLOCK with all active edges attached and no task id.
      try {
        while (true) {
          var decision = schedule.next();
          if (decision instanceof TaskSchedule.Done) break;
          if (!(decision instanceof TaskSchedule.Execute execute))
            throw new IllegalStateException("Nominal task cannot become NOT_RUN: " + decision);
          nominal.add(execute.taskId());
          schedule.started(execute.taskId());
          schedule.completed(execute.taskId(), TaskSchedule.Terminal.SUCCEEDED);
        }
      } catch (IllegalStateException blocked) {
        throw new GraphException(
            new GraphProblem(
                "FINALIZER_ACTIVATION_DEADLOCK", blocked.getMessage(), null, active));
      }
      selection = new PlanSelection(targets, nominal, active, predecessors, normal, registrationOrder);
    }
    return selection;
  }

  /**
   * Checks references but not cycles; the walk still ends because result drops repeats. Inside a
   * cycle a->b->a, the predecessors of a are b and a itself.
   */
  public Set<String> dataPredecessors(DeclaredGraph graph, String taskId) {
    var nodes = index(graph);
    var problems = unknownLinks(graph, nodes);
    if (!problems.isEmpty()) throw new GraphException(problems.getFirst());
    if (!nodes.containsKey(taskId))
      throw problem("UNKNOWN_TARGET", "Unbekanntes Ziel: " + taskId, taskId);
    return dataPredecessors(incoming(graph), taskId);
  }

  /**
   * Keys nodes by id in declaration order; a repeated id or registration index throws a plain
   * IllegalArgumentException, not a GraphException.
   */
  private static LinkedHashMap<String, Node> index(DeclaredGraph graph) {
    Objects.requireNonNull(graph, "graph");
    var result = new LinkedHashMap<String, Node>();
    var indices = new HashSet<Integer>();
    for (var node : graph.nodes())
      if (result.putIfAbsent(node.id(), node) != null || !indices.add(node.registrationIndex()))
        throw new IllegalArgumentException("Duplicate graph node or registration index");
    return result;
  }

  /**
   * The owner is the task that declares the link: the finalized task for finalizedBy, the
   * dependent toId otherwise. Edge (x,b,DEPENDS_ON) with unknown x reports "Task b has unknown
   * predecessor: x". A self-edge on an unknown id yields both an unknown-reference and a
   * self-finalizer problem.
   */
  private static List<GraphProblem> unknownLinks(
      DeclaredGraph graph, Map<String, Node> nodes) {
    var result = new ArrayList<GraphProblem>();
    for (var edge : graph.edges()) {
      if (nodes.containsKey(edge.fromId()) && nodes.containsKey(edge.toId())) continue;
      var owner = edge.kind() == EdgeKind.FINALIZED_BY ? edge.fromId() : edge.toId();
      var target = edge.kind() == EdgeKind.FINALIZED_BY ? edge.toId() : edge.fromId();
      var relation =
          switch (edge.kind()) {
            case DEPENDS_ON -> "predecessor: ";
            case AFTER -> "after reference: ";
            case FINALIZED_BY -> "finalizer: ";
          };
      result.add(
          new GraphProblem(
              "UNKNOWN_TASK_REFERENCE",
              "Task " + owner + " has unknown " + relation + target,
              owner,
              List.of(edge)));
    }
    for (var edge : graph.edges())
      if (edge.kind() == EdgeKind.FINALIZED_BY && edge.fromId().equals(edge.toId()))
        result.add(
            new GraphProblem(
                "SELF_FINALIZER",
                "Task " + edge.fromId() + " cannot finalize itself",
                edge.fromId(),
                List.of(edge)));
    return List.copyOf(result);
  }

  private static List<String> normalizeTargets(
      List<String> requested, List<String> defaults) {
    // A non-empty requested list wins; otherwise defaults is used and must not be null.
    var raw = requested != null && !requested.isEmpty() ? requested : Objects.requireNonNull(defaults);
    if (raw.isEmpty())
      throw problem("MISSING_TARGET", "Keine Ziele angegeben und keine Defaults registriert", null);
    // Duplicates collapse and keep their first position, so [b, a, b] becomes [b, a]; a null or
    // blank entry throws INVALID_TARGET.
    var targets = new LinkedHashSet<String>();
    for (var target : raw) {
      if (target == null || target.isBlank())
        throw problem("INVALID_TARGET", "Target must not be blank", target);
      targets.add(target);
    }
    return List.copyOf(targets);
  }

  /**
   * Groups edges of all kinds by toId in declaration order; callers filter by kind themselves.
   */
  private static Map<String, List<Edge>> incoming(DeclaredGraph graph) {
    var result = new LinkedHashMap<String, List<Edge>>();
    for (var edge : graph.edges())
      result.computeIfAbsent(edge.toId(), id -> new ArrayList<>()).add(edge);
    return result;
  }

  /**
   * Breadth-first search over dependsOn edges; taskId itself is included only when a cycle leads
   * back to it.
   */
  private static Set<String> dataPredecessors(
      Map<String, List<Edge>> incoming, String taskId) {
    var result = new LinkedHashSet<String>();
    var pending = new ArrayDeque<String>();
    for (var edge : incoming.getOrDefault(taskId, List.of()))
      if (edge.kind() == EdgeKind.DEPENDS_ON) pending.addLast(edge.fromId());
    while (!pending.isEmpty()) {
      var id = pending.removeFirst();
      if (!result.add(id)) continue;
      for (var edge : incoming.getOrDefault(id, List.of()))
        if (edge.kind() == EdgeKind.DEPENDS_ON) pending.addLast(edge.fromId());
    }
    return Collections.unmodifiableSet(result);
  }

  /**
   * Kahn's algorithm over the selected ids. Every edge must have both ends in selected, as plan's
   * active filter ensures; otherwise outgoing.get yields null.
   */
  private static List<String> topologicalSort(
      Set<String> selected, List<Edge> edges, Map<String, Node> nodes) {
    var indegree = new HashMap<String, Integer>();
    var outgoing = new HashMap<String, List<Edge>>();
    for (var id : selected) {
      indegree.put(id, 0);
      outgoing.put(id, new ArrayList<>());
    }
    var seen = new HashSet<String>();
    for (var edge : edges) {
      // Repeated edges with the same ends and kind are counted once, so the in-degree matches the
      // outgoing entries; edges differing in kind count separately.
      var key = edge.fromId() + "\0" + edge.toId() + "\0" + edge.kind();
      if (!seen.add(key)) continue;
      outgoing.get(edge.fromId()).add(edge);
      indegree.merge(edge.toId(), 1, Integer::sum);
    }
    // Ties are broken by registration order.
    var ready =
        new PriorityQueue<String>(
            Comparator.comparingInt(id -> nodes.get(id).registrationIndex()));
    indegree.forEach(
        (id, count) -> {
          if (count == 0) ready.add(id);
        });
    var ordered = new ArrayList<String>();
    while (!ready.isEmpty()) {
      var id = ready.remove();
      ordered.add(id);
      for (var edge : outgoing.get(id))
        if (indegree.merge(edge.toId(), -1, Integer::sum) == 0) ready.add(edge.toId());
    }
    // Remaining unsorted nodes mean a cycle; plan runs findCycle on the same sets first, so there
    // this acts as a guard.
    if (ordered.size() != selected.size())
      throw problem("PLAN_CYCLE", "The selected graph could not be fully sorted", null);
    return List.copyOf(ordered);
  }

  /**
   * Iterative depth-first search. path holds the tree edges from the current start down to the top
   * frame. Reaching a node still on the stack returns the path suffix that leaves that node, plus
   * the closing edge. For a->b, b->c, c->b, the path [a->b, b->c] and edge c->b give [b->c, c->b];
   * a self-loop a->a gives [a->a].
   */
  private static Optional<List<Edge>> findCycle(Set<String> nodes, List<Edge> edges) {
    var outgoing = new LinkedHashMap<String, List<Edge>>();
    for (var id : nodes) outgoing.put(id, new ArrayList<>());
    for (var edge : edges) outgoing.computeIfAbsent(edge.fromId(), id -> new ArrayList<>()).add(edge);
    // Iterative depth-first search; colors: 0 = unvisited, 1 = on the stack, 2 = finished.
    var colors = new HashMap<String, Integer>();
    var path = new ArrayList<Edge>();
    record Frame(String id, Iterator<Edge> remaining) {}
    var frames = new ArrayDeque<Frame>();
    for (var start : nodes) {
      if (colors.getOrDefault(start, 0) != 0) continue;
      colors.put(start, 1);
      frames.push(new Frame(start, outgoing.getOrDefault(start, List.of()).iterator()));
      while (true) {
        var frame = frames.peek();
        if (frame == null) break;
        if (!frame.remaining().hasNext()) {
          colors.put(frame.id(), 2);
          frames.pop();
          // The root frame has no entering edge, so path is one shorter than frames and is popped
          // only when a non-root frame finishes.
          if (!frames.isEmpty()) path.removeLast();
          continue;
        }
        var edge = frame.remaining().next();
        var color = colors.getOrDefault(edge.toId(), 0);
        if (color == 1) {
          var cycle = new ArrayList<Edge>();
          var collecting = false;
          for (var previous : path) {
            if (previous.fromId().equals(edge.toId())) collecting = true;
            if (collecting) cycle.add(previous);
          }
          cycle.add(edge);
          return Optional.of(List.copyOf(cycle));
        }
        if (color == 0) {
          path.add(edge);
          colors.put(edge.toId(), 1);
          frames.push(new Frame(edge.toId(), outgoing.getOrDefault(edge.toId(), List.of()).iterator()));
        }
      }
    }
    return Optional.empty();
  }

  /**
   * Renders, for example, "b --DEPENDS_ON--> c -> c --DEPENDS_ON--> b"; an empty list renders as
   * "<unknown>".
   */
  private static String renderCycle(List<Edge> cycle) {
    var result = new StringBuilder();
    for (var edge : cycle) {
      if (!result.isEmpty()) result.append(" -> ");
      result.append(edge.fromId()).append(" --").append(edge.kind()).append("--> ").append(edge.toId());
    }
    return result.isEmpty() ? "<unknown>" : result.toString();
  }

  private static GraphException problem(String code, String message, String id) {
    return new GraphException(new GraphProblem(code, message, id, List.of()));
  }
}
