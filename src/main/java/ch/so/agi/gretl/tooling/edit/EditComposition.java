/*
 * Folds successive batches of replacements into a single set of replacements against one original
 * text. append applies each batch to the current text, checks the result against the expected
 * postimage, and carries forward origins, which maps each current character to its index in the
 * original. build walks that map to recover replacements against the original, so every append
 * must come before build.
 */
package ch.so.agi.gretl.tooling.edit;

import ch.so.agi.gretl.tooling.CancellationToken;
import ch.so.agi.gretl.tooling.source.SourceText;
import ch.so.agi.gretl.tooling.source.TextSpan;

import java.util.Arrays;
import java.util.List;

/** Applies several replacements to one immutable original while retaining source provenance. */
final class EditComposition {

    private final SourceText original;
    /**
     * Always the same length as text. Each entry is either -1 for an inserted character or a
     * strictly increasing index into the original.
     */
    private int[] origins;
    private String text;

    EditComposition(SourceText original) {
        this.original = original;
        text = original.text();
        origins = new int[text.length()];
        for (int i = 0; i < origins.length; i++) {
            origins[i] = i;
        }
    }

    void append(List<SourceReplacement> replacements, String expectedPostimage,
            CancellationToken cancellation) {
        cancellation.check();
        SourceEditBuilder builder = new SourceEditBuilder(new SourceText(original.stamp().documentId(),
                text, null, "COMPOSITION", true));
        for (SourceReplacement replacement : replacements) {
            builder.replace(replacement.span(), replacement.expectedText(), replacement.replacement());
        }
        List<SourceReplacement> edits = builder.build();
        String nextText = builder.apply();
        if (!nextText.equals(expectedPostimage)) {
            throw new IllegalArgumentException("EDIT_COMPOSITION_POSTIMAGE");
        }
        int[] next = new int[nextText.length()];
        Arrays.fill(next, -1);
        int from = 0;
        int to = 0;
        // The copy requires the built edits to be in ascending, non-overlapping order. For
        // "abcdef" with [2,4) replaced by "X", next becomes [0,1,-1,4,5] for "abXef".
        for (SourceReplacement edit : edits) {
            cancellation.check();
            int length = edit.span().startUtf16() - from;
            System.arraycopy(origins, from, next, to, length);
            to += length + edit.replacement().length();
            from = edit.span().endUtf16();
        }
        System.arraycopy(origins, from, next, to, origins.length - from);
        origins = next;
        text = nextText;
    }

    List<SourceReplacement> build(CancellationToken cancellation) {
        SourceEditBuilder builder = new SourceEditBuilder(original);
        StringBuilder pending = new StringBuilder();
        int consumed = 0;
        for (int i = 0; i < origins.length; i++) {
            // Cancellation is polled once every 4096 characters.
            if ((i & 0xFFF) == 0) {
                cancellation.check();
            }
            int origin = origins[i];
            if (origin < 0) {
                pending.append(text.charAt(i));
                continue;
            }
            // Original indices must keep increasing and point at the same character, otherwise the
            // tracked provenance is inconsistent and the method throws.
            if (origin < consumed || original.text().charAt(origin) != text.charAt(i)) {
                throw new IllegalArgumentException("EDIT_COMPOSITION_PROVENANCE");
            }
            // Emits a replacement for each skipped original range together with any pending
            // inserted text. In the "abXef" example, reaching origin 4 with consumed at 2 replaces
            // "cd" with "X".
            if (origin > consumed || !pending.isEmpty()) {
                TextSpan span = new TextSpan(consumed, origin);
                builder.replace(span, original.slice(span), pending.toString());
                pending.setLength(0);
            }
            consumed = origin + 1;
        }
        // Covers original text deleted at the end and characters inserted after the last surviving
        // original one.
        if (consumed < original.text().length() || !pending.isEmpty()) {
            TextSpan span = new TextSpan(consumed, original.text().length());
            builder.replace(span, original.slice(span), pending.toString());
        }
        return builder.build();
    }
}
