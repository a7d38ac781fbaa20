/*
 * Checks a proposed set of per-document replacements against a pre-edit snapshot and, when every
 * check passes, returns a PlannedEdit with the edits, the post-edit texts and the reanalyzed
 * snapshot. verify first rebuilds and applies each document's edits through SourceEditBuilder. It
 * then reanalyzes the project through a virtual repository that serves post-edit text for edited
 * documents and the frozen snapshot's reads for everything else. Finally it compares error
 * diagnostics, include applications and the caller's expectation between the two snapshots. Every
 * failed check throws IllegalArgumentException with a code string.
 */
package ch.so.agi.gretl.tooling.edit;

import ch.so.agi.gretl.tooling.CancellationToken;
import ch.so.agi.gretl.tooling.semantic.AnalysisSnapshot;
import ch.so.agi.gretl.tooling.semantic.ProjectAnalyzer;
import ch.so.agi.gretl.tooling.semantic.SemanticModel;
import ch.so.agi.gretl.tooling.source.SourceText;
import ch.so.agi.gretl.tooling.source.TextSpan;
import ch.so.agi.gretl.tooling.workspace.DocumentStore;
import ch.so.agi.gretl.tooling.workspace.IncludeModel;
import ch.so.agi.gretl.tooling.workspace.ProjectResolver;
import ch.so.agi.gretl.tooling.workspace.SourceRepository;
import ch.so.agi.gretl.tooling.workspace.SourceView;
import ch.so.agi.gretl.tooling.workspace.WorkspaceManager;

import java.net.URI;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Predicate;
import java.util.stream.Collectors;

/** Verifies postimage safety, parsing, analysis health, context stability, and expectations. */
public final class EditVerifier {
    public PlannedEdit verify(AnalysisSnapshot before, Map<URI, List<SourceReplacement>> requested, String summary,
            Predicate<AnalysisSnapshot> expectedDelta, List<String> notices, CancellationToken cancellation) {
        // The public entry disables literal-rename span mapping and intermediate configuration, so
        // errors inside edited spans are dropped and any new error is rejected.
        return verify(before, requested, summary, expectedDelta, notices, cancellation, false, false);
    }

    PlannedEdit verify(AnalysisSnapshot before, Map<URI, List<SourceReplacement>> requested, String summary,
            Predicate<AnalysisSnapshot> expectedDelta, List<String> notices, CancellationToken cancellation,
            boolean literalRename, boolean intermediateConfiguration) {
        cancellation.check();
        // Comparing before and after is only meaningful on a bounded analysis over unlimited
        // sources, so a limited capture is refused up front.
        if (!before.analysis().capabilities().bounded()
                || before.analysis().capture().project().sources().limited()) {
            throw new IllegalArgumentException("EDIT_ANALYSIS_LIMIT");
        }
        // Summed over all documents. The limits are 512 documents and
        // SourceEditBuilder.MAXIMUM_EDITS replacements in total.
        long editCount = requested.values().stream().mapToInt(List::size).sum();
        if (requested.size() > 512 || editCount > SourceEditBuilder.MAXIMUM_EDITS) {
            throw new IllegalArgumentException("EDIT_LIMIT");
        }

        LinkedHashMap<URI, List<SourceReplacement>> changes = new LinkedHashMap<>();
        LinkedHashMap<URI, String> postimages = new LinkedHashMap<>();
        for (Map.Entry<URI, List<SourceReplacement>> entry : requested.entrySet()) {
            cancellation.check();
            URI id = DocumentStore.identity(entry.getKey());
            // Two request keys that normalize to the same identity count as a duplicate.
            if (changes.containsKey(id)) {
                throw new IllegalArgumentException("EDIT_DUPLICATE_DOCUMENT");
            }
            SourceText source = before.source(id).orElseThrow(() -> new IllegalArgumentException("EDIT_SOURCE_NOT_CAPTURED"));
            if (!source.stamp().editable()) {
                throw new IllegalArgumentException("EDIT_READONLY");
            }
            // A fresh builder revalidates every requested replacement against the captured text,
            // rather than trusting the request as given.
            SourceEditBuilder builder = new SourceEditBuilder(source);
            for (SourceReplacement edit : entry.getValue()) {
                builder.replace(edit.span(), edit.expectedText(), edit.replacement());
            }
            List<SourceReplacement> edits = builder.build();
            // A document whose edits build to nothing is left out of both changes and postimages,
            // so it is neither reanalyzed nor reported.
            if (edits.isEmpty()) {
                continue;
            }
            String text = builder.apply();
            // The limit is in UTF-16 chars of the post-edit text.
            if (text.length() > 1_048_576) {
                throw new IllegalArgumentException("EDIT_SIZE_LIMIT");
            }
            if (!SourceEditBuilder.verifyPreservation(source, text, edits)) {
                throw new IllegalArgumentException("EDIT_PRESERVATION");
            }
            changes.put(id, edits);
            postimages.put(id, text);
        }
        // The impact analyzer is given no target (null). A disallowed result means the edit
        // reaches a source shared beyond this change.
        if (!new EditImpactAnalyzer().assess(before, null, changes).allowed()) {
            throw new IllegalArgumentException("EDIT_SHARED_SOURCE");
        }

        // With no effective changes the before snapshot is reused and reanalysis is skipped.
        AnalysisSnapshot after = changes.isEmpty() ? before : reanalyze(before, postimages, cancellation);
        if (!after.analysis().capabilities().bounded() || after.analysis().capture().project().sources().limited()) {
            throw new IllegalArgumentException("EDIT_ANALYSIS_LIMIT");
        }
        // A source that only the new analysis reached, and that reports SOURCE_NOT_CAPTURED, shows
        // the edit made the project read a file the original capture never had.
        for (Map.Entry<URI, SourceView.SourceVersion> source : after.analysis().capture().project().sources().versions().entrySet()) {
            if (!before.analysis().capture().project().sources().versions().containsKey(source.getKey())
                    && "SOURCE_NOT_CAPTURED".equals(source.getValue().unavailableCode())) {
                throw new IllegalArgumentException("EDIT_SOURCE_NOT_CAPTURED");
            }
        }

        // Pre-edit errors are keyed with spans mapped into post-edit coordinates, so an unchanged
        // error matches its key after the edit. Post-edit errors are counted as they stand. For
        // example, if one edit inserts 3 chars before an error at 10-15, the before key becomes
        // 13-18, and an after error at 13-18 is no increase.
        Map<ErrorKey, Integer> remaining = errorCounts(before, changes, literalRename);
        for (Map.Entry<ErrorKey, Integer> entry : errorCounts(after, Map.of(), false).entrySet()) {
            // Intermediate configuration tolerates new errors. Otherwise any key whose count grows
            // fails, including keys absent before.
            if (!intermediateConfiguration && entry.getValue() > remaining.getOrDefault(entry.getKey(), 0)) {
                throw new IllegalArgumentException("EDIT_NEW_ERROR");
            }
        }

        // The sets of include application ids must be equal, so adding or removing an applied
        // include rejects the edit.
        Set<IncludeModel.ApplicationId> applicationsBefore = before.analysis().capture().project().includeClosure()
                .applications().stream()
                .map(application -> application.id()).collect(Collectors.toSet());
        Set<IncludeModel.ApplicationId> applicationsAfter = after.analysis().capture().project().includeClosure()
                .applications().stream()
                .map(application -> application.id()).collect(Collectors.toSet());
        if (!applicationsBefore.equals(applicationsAfter)) {
            throw new IllegalArgumentException("EDIT_SOURCE_CONTEXT_CHANGED");
        }
        // The caller's expectation runs last, only on an analysis that already passed the health
        // checks.
        if (!expectedDelta.test(after)) {
            throw new IllegalArgumentException("EDIT_POSTCONDITION");
        }
        return new PlannedEdit(UUID.randomUUID(), EditPreconditions.capture(before), summary,
                changes, postimages, after, notices);
    }

    /**
     * Builds a capture identical to the original except for its sources, then analyzes it.
     */
    private AnalysisSnapshot reanalyze(AnalysisSnapshot before, Map<URI, String> postimages,
            CancellationToken cancellation) {
        WorkspaceManager.WorkspaceCapture original = before.analysis().capture();
        SourceView.SnapshotSources frozen = original.project().sources();
        // Edited documents are served with post-edit text, their original buffer version and
        // editable flag, and origin POSTIMAGE. All other reads, listings and traversals go to the
        // frozen snapshot, so unchanged inputs read as before.
        SourceRepository virtual = new SourceRepository() {
            @Override
            public SourceRead read(URI id, ReadPolicy policy, CancellationToken token) {
                token.check();
                id = DocumentStore.identity(id);
                if (!policy.permits(id)) {
                    return SourceRead.unavailable("SOURCE_OUTSIDE_POLICY", id);
                }
                if (!postimages.containsKey(id)) {
                    return frozen.read(id, policy, token);
                }
                // postimages only holds ids that verify found through before.source, so this
                // lookup succeeds for every key reaching this branch.
                SourceText source = before.source(id).orElseThrow();
                return SourceRead.found(new SourceText(id, postimages.get(id), source.stamp().bufferVersion(),
                        "POSTIMAGE", source.stamp().editable()));
            }

            @Override
            public List<SourceIssue> checkIncludeTraversal(IncludeTraversal traversal, ReadPolicy policy,
                    CancellationToken token) {
                return frozen.checkIncludeTraversal(traversal, policy, token);
            }

            @Override
            public PathListing listIncludePaths(URI directory, ReadPolicy policy, CancellationToken token) {
                return frozen.listIncludePaths(directory, policy, token);
            }

            @Override
            public SourceListing listProjectEntries(URI root, ScanBudget budget, CancellationToken token) {
                return frozen.listProjectEntries(root, budget, token);
            }
        };
        ProjectResolver.ProjectId id = original.project().id();
        ProjectResolver.ProjectRequest request = new ProjectResolver.ProjectRequest(
                id.workspaceRoot(), id.anchor(), id.singleJob(), original.readPolicy().excludedRoots());
        LinkedHashMap<URI, DocumentStore.OpenDocument> buffers = new LinkedHashMap<>(frozen.buffers());
        // Open buffers for edited documents get the post-edit text while keeping their language id
        // and incarnation. Edited documents that are not open stay out of the buffers and are
        // served by the virtual read.
        for (Map.Entry<URI, String> entry : postimages.entrySet()) {
            DocumentStore.OpenDocument open = buffers.get(entry.getKey());
            if (open != null) {
                SourceText source = open.source();
                buffers.put(entry.getKey(), new DocumentStore.OpenDocument(open.languageId(), open.incarnation(),
                        new SourceText(entry.getKey(), entry.getValue(), source.stamp().bufferVersion(),
                                "POSTIMAGE", source.stamp().editable())));
            }
        }
        SourceView view = new SourceView(virtual, original.readPolicy(), new DocumentStore.BufferCapture(0L, buffers));
        ProjectResolver.ResolvedProject resolved = new ProjectResolver().resolve(request, view, cancellation);
        // Replays every read, listing, path listing and traversal recorded by the frozen capture,
        // so the new frozen view covers at least the original inputs and not only those resolution
        // touched.
        for (URI source : frozen.versions().keySet()) {
            view.read(source, cancellation);
        }
        for (SourceView.ListingKey listing : frozen.listings().keySet()) {
            view.listProjectEntries(listing.root(), listing.budget(), cancellation);
        }
        for (URI directory : frozen.pathListings().keySet()) {
            view.listIncludePaths(directory, cancellation);
        }
        for (SourceRepository.IncludeTraversal traversal : frozen.traversals().keySet()) {
            view.checkIncludeTraversal(traversal, cancellation);
        }
        // Freezing happens only after the replay, so the attached sources include the replayed
        // entries.
        resolved = resolved.withSources(view.freeze());
        WorkspaceManager.WorkspaceCapture capture = new WorkspaceManager.WorkspaceCapture(
                original.serverInstance(), original.generation(), original.rootConfigurationGeneration(),
                original.configurationDigest(), original.configuration(), original.catalog(), resolved,
                original.readPolicy(), original.ownership());
        // The original snapshot wraps the new analysis as its postimage.
        return before.postimage(new ProjectAnalyzer().analyze(capture, cancellation));
    }

    /**
     * Errors are treated as the same when code, document, mapped span and application all match.
     * Counts per key allow several identical errors.
     */
    private record ErrorKey(String code, URI document, TextSpan span, IncludeModel.ApplicationId application) {
    }

    private Map<ErrorKey, Integer> errorCounts(AnalysisSnapshot snapshot,
            Map<URI, List<SourceReplacement>> changes, boolean literalRename) {
        LinkedHashMap<ErrorKey, Integer> counts = new LinkedHashMap<>();
        for (SemanticModel.Diagnostic diagnostic : snapshot.analysis().diagnostics()) {
            if (diagnostic.severity() != SemanticModel.Severity.ERROR) {
                continue;
            }
            SemanticModel.Anchor anchor = diagnostic.anchor();
            List<SourceReplacement> edits = changes.getOrDefault(anchor.documentId(), List.of());
            TextSpan mapped = mapDiagnostic(anchor.span(), edits, literalRename);
            // An error whose span an edit touched (mapped to null) is dropped from the counts. An
            // error with no span is kept under a null span.
            if (anchor.span() != null && mapped == null) {
                continue;
            }
            ErrorKey key = new ErrorKey(diagnostic.code(), anchor.documentId(), mapped, diagnostic.application());
            counts.merge(key, 1, Integer::sum);
        }
        return counts;
    }

    /**
     * Edits ending at or before the span's start shift it by their length change. For example,
     * replacing 5-8 with six chars shifts 20-25 to 23-28. Edits after the span leave it unchanged.
     * The first edit overlapping the span returns null, except in the literal-rename case.
     */
    private TextSpan mapDiagnostic(TextSpan span, List<SourceReplacement> edits, boolean literalRename) {
        if (span == null) {
            return null;
        }
        int shift = 0;
        for (SourceReplacement edit : edits) {
            if (edit.span().endUtf16() <= span.startUtf16()) {
                shift += edit.replacement().length() - edit.span().length();
            } else if (edit.span().intersects(span)) {
                // The edit covers the span and its replacement has at least 2 chars. An exact
                // match maps to the whole replacement; otherwise the span is trimmed one char from
                // each end. For example, edit 10-16 over span 11-15 with an 8-char replacement and
                // shift 2 maps to 13-19.
                if (literalRename && edit.span().contains(span) && edit.replacement().length() >= 2) {
                    int start = edit.span().startUtf16() + shift;
                    return edit.span().equals(span)
                            ? new TextSpan(start, start + edit.replacement().length())
                            : new TextSpan(start + 1, start + edit.replacement().length() - 1);
                }
                return null;
            }
        }
        return new TextSpan(span.startUtf16() + shift, span.endUtf16() + shift);
    }
}
