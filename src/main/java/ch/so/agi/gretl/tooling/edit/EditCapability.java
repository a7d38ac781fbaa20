/*
 * Describes whether an edit may proceed in the current state: allowed, waiting for listed
 * documents to be opened, or rejected. Each case comes with coded reasons, dependency URIs and the
 * documents that must be open. The compact constructors copy every list with List.copyOf, so later
 * changes to the caller's lists are not seen, and null lists or null elements are refused.
 */
package ch.so.agi.gretl.tooling.edit;

import ch.so.agi.gretl.tooling.semantic.SemanticModel;
import ch.so.agi.gretl.tooling.workspace.IncludeModel;

import java.net.URI;
import java.util.List;

/** State-specific feasibility and requirements of an edit. */
public record EditCapability(
        EditCapability.State state,
        List<EditCapability.Reason> reasons,
        List<URI> dependencies,
        List<URI> requiredOpenDocuments) {

    public enum State {
        ALLOWED, NEEDS_OPEN_DOCUMENTS, REJECTED
    }

    public EditCapability {
        reasons = List.copyOf(reasons);
        dependencies = List.copyOf(dependencies);
        requiredOpenDocuments = List.copyOf(requiredOpenDocuments);
    }

    public record Reason(String code, String message, List<SemanticModel.Anchor> related,
            List<IncludeModel.ApplicationId> owners) {
        /**
         * Shorthand for a reason with no owning applications.
         */
        public Reason(String code, String message, List<SemanticModel.Anchor> related) {
            this(code, message, related, List.of());
        }
        public Reason {
            related = List.copyOf(related);
            owners = List.copyOf(owners);
        }
    }
}
