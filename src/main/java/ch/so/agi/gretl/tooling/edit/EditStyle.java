/*
 * Holds the indentation unit that dependency edits add to list-item indents and a flag for
 * requiring open documents. The constructor accepts only 1 to 8 spaces or tabs.
 */
package ch.so.agi.gretl.tooling.edit;

/** Deterministic editor conventions accepted by a semantic mutation. */
public record EditStyle(String indentation, boolean requireOpenDocuments) {
    public EditStyle {
        if (indentation == null || indentation.isEmpty() || indentation.length() > 8
                || indentation.chars().anyMatch(c -> c != ' ' && c != '\t')) {
            throw new IllegalArgumentException("EDIT_INDENTATION");
        }
    }
    /**
     * Both factories use four spaces and differ only in requireOpenDocuments.
     */
    public static EditStyle defaults() { return new EditStyle("    ", false); }
    public static EditStyle openDocuments() { return new EditStyle("    ", true); }
}
