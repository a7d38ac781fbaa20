/*
 * Completes relative file paths typed inside include string literals. For the include site whose
 * literal content holds the cursor, the typed text is split at its last slash into a parent
 * directory and a partial name; the parent is resolved against the document's directory, and
 * entries of the captured listing for that directory whose name starts with the partial name are
 * proposed. The result tells CompletionQueries whether the cursor was in such a site, which stops
 * all other completion, and whether the list may be incomplete.
 */
package ch.so.agi.gretl.tooling.query;

import ch.so.agi.gretl.tooling.edit.SourceValueWriter;
import ch.so.agi.gretl.tooling.query.QueryResults.CompletionProposal;
import ch.so.agi.gretl.tooling.source.TextSpan;
import ch.so.agi.gretl.tooling.syntax.IncludeCompletionSite;
import ch.so.agi.gretl.tooling.syntax.SyntaxModel;
import ch.so.agi.gretl.tooling.workspace.SourceUris;

import java.util.ArrayList;
import java.util.List;

final class IncludePathQueries {
    /**
     * applicable is true whenever the cursor lies in an include literal, even with no items;
     * incomplete marks a missing, partial or unresolvable listing.
     */
    record Result(boolean applicable, List<CompletionProposal> items, boolean incomplete) {
    }

    Result complete(QueryContext context) {
        var document = context.document().orElse(null);
        if (document == null) return new Result(false, List.of(), false);
        for (var site : IncludeCompletionSite.in(document)) {
            var content = site.literal().content();
            int offset = context.offsetUtf16();
            if (offset < content.startUtf16() || offset > content.endUtf16()) continue;
            String prefix = site.prefix(offset);
            int slash = prefix.lastIndexOf('/');
            // For the prefix lib/sub/fo, parent is lib/sub/ and typed is fo; without a slash
            // parent is empty and the whole prefix is typed.
            String parent = slash < 0 ? "" : prefix.substring(0, slash + 1);
            String typed = prefix.substring(slash + 1);
            try {
                var directory = SourceUris.directoryIdentity(
                        SourceUris.child(SourceUris.parent(context.documentId()), parent));
                var listing = context.snapshot().analysis().capture().project().sources()
                        .pathListings().get(directory);
                if (listing == null) return new Result(true, List.of(), true);
                var proposals = new ArrayList<CompletionProposal>();
                for (var entry : listing.entries()) {
                    var path = entry.documentId().getPath();
                    var label = path.substring(path.lastIndexOf('/') + 1)
                            + (entry.directory() ? "/" : "");
                    if (!label.startsWith(typed)) continue;
                    var encoded = SourceValueWriter.string(label, site.literal().quotes());
                    // Strip the delimiters added by the writer; the literal already has its own.
                    int width = switch (site.literal().quotes()) {
                        case TRIPLE_SINGLE, TRIPLE_DOUBLE -> 3;
                        case DOLLAR_SLASHY -> 2;
                        default -> 1;
                    };
                    encoded = encoded.substring(width, encoded.length() - width);
                    // Only the last path segment is replaced: the decoded index just after the
                    // parent is mapped back to its source offset, and the span runs to the end of
                    // the content.
                    int start = parent.isEmpty()
                            ? content.startUtf16()
                            : site.literal().decodedToSource().get(parent.length());
                    // An unclosed literal gets its closing quote appended: a single quote for
                    // single-quoted literals and a double quote otherwise.
                    if (!site.closed()) {
                        encoded += site.literal().quotes() == SyntaxModel.QuoteKind.SINGLE ? "'" : "\"";
                    }
                    proposals.add(new CompletionProposal(label,
                            entry.directory() ? "FOLDER" : "FILE", "Captured include path",
                            new TextSpan(start, content.endUtf16()), encoded));
                }
                return new Result(true, List.copyOf(proposals), !listing.complete());
            } catch (IllegalArgumentException invalid) {
                return new Result(true, List.of(), true);
            }
        }
        return new Result(false, List.of(), false);
    }
}
