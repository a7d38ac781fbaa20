package ch.so.agi.gretl.tooling.edit;

import ch.so.agi.gretl.tooling.source.TextSpan;

import java.util.Objects;

/**
 * One exact literal replacement guarded by the source text that must still occupy the span.
 */
public record SourceReplacement(TextSpan span, String expectedText, String replacement) {
    /**
     * The expected text must be exactly as long as the span, so the guard can compare it against
     * the span's current text.
     */
    public SourceReplacement { Objects.requireNonNull(span); Objects.requireNonNull(expectedText); Objects.requireNonNull(replacement); if (span.length() != expectedText.length()) throw new IllegalArgumentException("EDIT_PREIMAGE_LENGTH"); }
}
