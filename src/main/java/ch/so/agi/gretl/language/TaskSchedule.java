/*
 * Decides, one call at a time, which planned task runs next or is reported as not run, and records
 * each outcome. The constructor indexes the plan's active edges once. next() then combines
 * recorded terminal states, finalizer triggers and stop requests to work out which tasks are
 * demanded and which can still be reached. A caller loops on next(): for an Execute it calls
 * started() and then completed() with a status, and for a NotRun it calls completed(id, NOT_RUN),
 * until next() returns Done.
 */
package ch.so.agi.gretl.language;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

public final class TaskSchedule {
    public enum Terminal { SUCCEEDED, SKIPPED, FAILED, CANCELLED, NOT_RUN }
    public sealed interface Decision permits Execute, NotRun, Done {}
    /** Returned command. */
    public record Execute(String taskId) implements Decision {}
    public record NotRun(String taskId, String reason) implements Decision {}
    public record Done() implements Decision {}

    private final PlanSemantics.PlanSelection plan;
    private final boolean hasFinalizers;
    /**
     * Keyed by dependent task, listing the tasks its DEPENDS_ON edges require; only these edges
     * spread failure and demand.
     */
    private final Map<String, List<String>> dependencies = new LinkedHashMap<>();
    /**
     * Keyed by target, listing every active edge's source, so a finalizer also waits for its
     * owners to finish.
     */
    private final Map<String, List<String>> predecessors = new LinkedHashMap<>();
    private final Map<String, List<String>> finalizers = new LinkedHashMap<>();
    private final Map<String, Terminal> terminals = new LinkedHashMap<>();
    /**
     * Maps each finalizer to the owners that completed after starting; having a key here makes the
     * finalizer demanded.
     */
    private final Map<String, Set<String>> triggers = new LinkedHashMap<>();
    /**
     * Set by started() and cleared by completed(); while it is set, next() throws instead of
     * answering.
     */
    private String running;
    /**
     * Set by preventStart and replayed by next() until that task is completed as NOT_RUN.
     */
    private NotRun preventedStart;
    private String normalStop;
    private String completionStop;

    public TaskSchedule(PlanSemantics.PlanSelection plan) {
        this.plan = Objects.requireNonNull(plan);
        hasFinalizers = plan.activeEdges().stream().anyMatch(e -> e.kind() == PlanSemantics.EdgeKind.FINALIZED_BY);
        for (var edge : plan.activeEdges()) {
            predecessors.computeIfAbsent(edge.toId(), ignored -> new ArrayList<>()).add(edge.fromId());
            if (edge.kind() == PlanSemantics.EdgeKind.DEPENDS_ON) dependencies.computeIfAbsent(edge.toId(), ignored -> new ArrayList<>()).add(edge.fromId());
            if (edge.kind() == PlanSemantics.EdgeKind.FINALIZED_BY) finalizers.computeIfAbsent(edge.fromId(), ignored -> new ArrayList<>()).add(edge.toId());
        }
    }

    public Decision next() {
        if (running != null) throw new IllegalStateException("Task still running: " + running);
        if (terminals.size() == plan.orderedIds().size()) return new Done();
        if (preventedStart != null) return preventedStart;
        // Without finalizers, a normal stop leaves nothing worth running, so each pending task is
        // reported in plan order with the stop reason.
        if (!hasFinalizers && normalStop != null) return new NotRun(firstPending(), normalStop);
        if (completionStop != null) return new NotRun(firstPending(), completionStop);

        // Example: B depends on A, F finalizes A, and normal demand is {B}. After A completes
        // FAILED, F is triggered and demand becomes {B, F}. B is blocked and returned as NotRun
        // with DEPENDENCY_FAILED, and the following call executes F because its only predecessor,
        // A, is terminal.
        var demand = demand();
        for (var id : plan.registrationOrder()) {
            if (pending(id) && (demand.contains(id) || plan.normalDemand().contains(id)) && blocked(id))
                return new NotRun(id, demand.contains(id) || normalStop == null ? "DEPENDENCY_FAILED" : normalStop);
        }
        // Pending tasks outside everything reachable from demand can never run. A finalizer whose
        // owner ended NOT_RUN lands here, because terminal owners are not expanded.
        var potential = potential(demand);
        for (var id : plan.registrationOrder()) {
            if (pending(id) && !potential.contains(id))
                return new NotRun(id, isFinalizer(id) && !plan.normalDemand().contains(id)
                    ? "FINALIZER_NOT_TRIGGERED" : normalStop == null ? "FINALIZER_NOT_TRIGGERED" : normalStop);
        }
        // A task starts only once all its predecessors, of any edge kind, are terminal; ties are
        // broken by registration order.
        for (var id : plan.registrationOrder()) {
            if (pending(id) && demand.contains(id) && predecessors.getOrDefault(id, List.of()).stream().allMatch(terminals::containsKey))
                return new Execute(id);
        }
        // Reached when demanded tasks remain but each one waits on a predecessor that cannot
        // execute either.
        throw new IllegalStateException("FINALIZER_ACTIVATION_DEADLOCK: pending "
            + plan.registrationOrder().stream().filter(this::pending).toList()
            + "; demand " + demand + "; edges " + plan.activeEdges());
    }

    public void preventStart(String id, String reason) {
        Objects.requireNonNull(reason);
        // Uses next() as a check, so the id must be exactly the task next() would execute.
        if (!new Execute(id).equals(next())) throw new IllegalStateException("Task is not ready: " + id);
        preventedStart = new NotRun(id, reason);
    }

    public void started(String id) {
        if (!new Execute(id).equals(next())) throw new IllegalStateException("Task is not ready: " + id);
        running = id;
    }

    public void completed(String id, Terminal status) {
        Objects.requireNonNull(status);
        if (!pending(id)) throw new IllegalStateException("Unknown or terminal task: " + id);
        if (status == Terminal.NOT_RUN) {
            // NOT_RUN is accepted only for the task that next() currently reports as NotRun, and
            // never while a task is running.
            if (running != null || !(next() instanceof NotRun skip) || !skip.taskId().equals(id))
                throw new IllegalStateException("Task cannot become NOT_RUN: " + id);
        } else {
            if (!id.equals(running)) throw new IllegalStateException("Task did not start: " + id);
            // Every started task triggers its finalizers, so an owner that ended FAILED or
            // CANCELLED still activates them.
            for (var finalizer : finalizers.getOrDefault(id, List.of()))
                triggers.computeIfAbsent(finalizer, ignored -> new LinkedHashSet<>()).add(id);
            running = null;
        }
        terminals.put(id, status);
        if (preventedStart != null && preventedStart.taskId().equals(id)) preventedStart = null;
    }

    /**
     * Only the first reason is kept; later calls change nothing.
     */
    public void stopNormalWork(String reason) { if (normalStop == null) normalStop = Objects.requireNonNull(reason); }
    public void stopCompletionWork(String reason) { if (completionStop == null) completionStop = Objects.requireNonNull(reason); }
    public Map<String, Terminal> terminals() { return Collections.unmodifiableMap(new LinkedHashMap<>(terminals)); }
    public Set<String> activatingOwners(String id) { return Collections.unmodifiableSet(new LinkedHashSet<>(triggers.getOrDefault(id, Set.of()))); }
    /**
     * Collects the triggered, still pending finalizers whose data predecessors include the given
     * task.
     */
    public Set<String> demandingFinalizers(String id) {
        LinkedHashSet<String> result = new LinkedHashSet<>();
        for (String finalizer : triggers.keySet())
            if (pending(finalizer) && plan.dataPredecessors().getOrDefault(finalizer, Set.of()).contains(id))
                result.add(finalizer);
        return Collections.unmodifiableSet(result);
    }
    public boolean normalDemand(String id) { return plan.normalDemand().contains(id); }
    public boolean draining() { return normalStop != null; }

    /**
     * Tasks missing from dataPredecessors are never pending, so they are neither executed nor
     * reported.
     */
    private boolean pending(String id) { return plan.dataPredecessors().containsKey(id) && !terminals.containsKey(id); }
    private String firstPending() { return plan.orderedIds().stream().filter(this::pending).findFirst().orElseThrow(); }
    private boolean isFinalizer(String id) {
        return plan.activeEdges().stream().anyMatch(e -> e.kind() == PlanSemantics.EdgeKind.FINALIZED_BY && e.toId().equals(id));
    }
    /**
     * SUCCEEDED and SKIPPED prerequisites let a task proceed; any other recorded state blocks it.
     */
    private boolean blocked(String id) {
        return dependencies.getOrDefault(id, List.of()).stream().anyMatch(pred -> {
            Terminal state = terminals.get(pred);
            return state == Terminal.FAILED || state == Terminal.CANCELLED || state == Terminal.NOT_RUN;
        });
    }
    /**
     * Seeds from normal demand (dropped after a normal stop) and from triggered finalizers, then
     * adds prerequisites breadth-first. Terminal or blocked tasks are not expanded, so a failure
     * keeps demand from reaching further back.
     */
    private Set<String> demand() {
        LinkedHashSet<String> result = new LinkedHashSet<>();
        if (normalStop == null) plan.normalDemand().stream().filter(this::pending).forEach(result::add);
        triggers.keySet().stream().filter(this::pending).forEach(result::add);
        ArrayDeque<String> queue = new ArrayDeque<>(result);
        while (!queue.isEmpty()) {
            String id = queue.removeFirst();
            if (terminals.containsKey(id) || blocked(id)) continue;
            for (String predecessor : dependencies.getOrDefault(id, List.of()))
                if (result.add(predecessor)) queue.addLast(predecessor);
        }
        return result;
    }
    /**
     * Works like demand but also follows finalizer edges, yielding every task that could still run
     * or still be triggered.
     */
    private Set<String> potential(Set<String> demand) {
        LinkedHashSet<String> result = new LinkedHashSet<>();
        ArrayDeque<String> pending = new ArrayDeque<>(demand);
        while (!pending.isEmpty()) {
            String id = pending.removeFirst();
            if (!result.add(id) || terminals.containsKey(id) || blocked(id)) continue;
            pending.addAll(dependencies.getOrDefault(id, List.of()));
            pending.addAll(finalizers.getOrDefault(id, List.of()));
        }
        return result;
    }
}
