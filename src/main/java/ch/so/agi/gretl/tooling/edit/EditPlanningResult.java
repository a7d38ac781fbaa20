package ch.so.agi.gretl.tooling.edit;

import java.util.Objects;
import java.util.Optional;

/** Planner result: a plan is present exactly when the capability is allowed. */
public record EditPlanningResult(EditCapability capability, Optional<PlannedEdit> plan) {
    /**
     * Only ALLOWED carries a plan. NEEDS_OPEN_DOCUMENTS and REJECTED must not carry one.
     */
    public EditPlanningResult {
        Objects.requireNonNull(capability);
        plan = Objects.requireNonNull(plan);
        if ((capability.state() == EditCapability.State.ALLOWED) != plan.isPresent()) {
            throw new IllegalArgumentException("EDIT_RESULT_STATE");
        }
    }
}
