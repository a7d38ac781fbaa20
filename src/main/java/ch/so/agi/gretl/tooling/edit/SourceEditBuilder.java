/*
 * Collects text replacements against one SourceText, checking each against the exact text it
 * expects to replace. It then sorts them and refuses overlaps before they are applied. The static
 * apply replays a change list through a new builder, so the same preimage and overlap checks run
 * before the text is spliced together from the end backwards. verifyPreservation walks the
 * normalized edits forward and checks that an edited text equals the source outside the edited
 * spans, with each replacement in place.
 */
package ch.so.agi.gretl.tooling.edit;

import ch.so.agi.gretl.tooling.source.SourceText;
import ch.so.agi.gretl.tooling.source.TextSpan;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;

/** Validates, composes, and applies non-overlapping exact-preimage source replacements. */
public final class SourceEditBuilder {
    /**
     * Upper bound on the non-no-op replacements recorded by one builder.
     */
    public static final int MAXIMUM_EDITS = 16_000;

    private final SourceText source;
    private final List<SourceReplacement> edits = new ArrayList<>();

    public SourceEditBuilder(SourceText source) { this.source = Objects.requireNonNull(source); }

    public SourceEditBuilder replace(TextSpan span, String expected, String replacement) {
        // The span's end must lie within the text, and the text currently there must equal
        // expected.
        if (span.endUtf16() > source.text().length() || !source.slice(span).equals(expected)) {
            throw new IllegalArgumentException("EDIT_PREIMAGE_MISMATCH");
        }
        // Replacements that change nothing are dropped and do not count toward the limit.
        if (!expected.equals(replacement)) {
            if (edits.size() >= MAXIMUM_EDITS) throw new IllegalArgumentException("EDIT_LIMIT");
            edits.add(new SourceReplacement(span, expected, replacement));
        }
        return this;
    }

    public SourceEditBuilder insert(int offset, String text) {
        // An insertion is an empty span with an empty preimage; insert(5, "x") records span [5,5).
        return replace(new TextSpan(offset, offset), "", text);
    }

    public SourceEditBuilder deleteOwnedRegion(TextSpan span) {
        // Uses the text currently in the span as the preimage and replaces it with nothing.
        return replace(span, source.slice(span), "");
    }

    public List<SourceReplacement> build() {
        var sorted = edits.stream().sorted(Comparator
                .comparingInt((SourceReplacement edit) -> edit.span().startUtf16())
                .thenComparingInt(edit -> edit.span().endUtf16())).toList();
        SourceReplacement previous = null;
        for (var edit : sorted) {
            // Sorted by start, then end. An edit may not begin before the previous one ends, and
            // two edits may not share a start, which also forbids two insertions at one offset.
            // [2,3) followed by [3,3) passes, while [3,3) with [3,5) is refused.
            if (previous != null && (previous.span().endUtf16() > edit.span().startUtf16()
                    || previous.span().startUtf16() == edit.span().startUtf16())) {
                throw new IllegalArgumentException("EDIT_OVERLAP");
            }
            previous = edit;
        }
        return List.copyOf(sorted);
    }

    public String apply() { return apply(source, build()); }

    public static String apply(SourceText source, List<SourceReplacement> changes) {
        var builder = new SourceEditBuilder(source);
        for (var change : changes) builder.replace(change.span(), change.expectedText(), change.replacement());
        var normalized = builder.build();
        // The resulting length is computed in long as the source length plus each replacement
        // length minus its span length. For 100 chars with [10,20) replaced by 3 chars, this gives
        // 93; anything above 4,194,304 is refused.
        long size = source.text().length();
        for (var edit : normalized) size += (long) edit.replacement().length() - edit.span().length();
        if (size > 4_194_304L) {
            throw new IllegalArgumentException("EDIT_SIZE_LIMIT");
        }
        var parts = new ArrayDeque<String>();
        // Builds backwards, prepending the unchanged tail after each edit and then its
        // replacement. For "abcdef" with [1,3) replaced by "X", this gives parts "a", "X", "def",
        // so the result is "aXdef".
        int nextSourceStart = source.text().length();
        for (int index = normalized.size() - 1; index >= 0; index--) {
            var edit = normalized.get(index);
            parts.addFirst(source.text().substring(edit.span().endUtf16(), nextSourceStart));
            parts.addFirst(edit.replacement());
            nextSourceStart = edit.span().startUtf16();
        }
        parts.addFirst(source.text().substring(0, nextSourceStart));
        // The capacity is the precomputed size, which the limit above keeps within int range.
        var text = new StringBuilder((int) size);
        parts.forEach(text::append);
        return text.toString();
    }

    public static boolean verifyPreservation(SourceText source, String after, List<SourceReplacement> changes) {
        var builder = new SourceEditBuilder(source);
        for (var change : changes) builder.replace(change.span(), change.expectedText(), change.replacement());
        // Two cursors: one in the original text, one in the edited text.
        int sourceOffset = 0;
        int afterOffset = 0;
        for (var edit : builder.build()) {
            var unchanged = source.text().substring(sourceOffset, edit.span().startUtf16());
            if (!after.startsWith(unchanged, afterOffset)) return false;
            afterOffset += unchanged.length();
            if (!after.startsWith(edit.replacement(), afterOffset)) return false;
            afterOffset += edit.replacement().length();
            sourceOffset = edit.span().endUtf16();
        }
        // After the last edit, the rest of the edited text must equal the rest of the source.
        return after.substring(Math.min(afterOffset, after.length()))
                .equals(source.text().substring(sourceOffset)) && afterOffset <= after.length();
    }
}
