/*
 * Defines the record types of a GRETL-specific JSON protocol carried alongside LSP, and converts
 * the client's edit descriptions into core tooling types. Intent.core and Value.core turn wire
 * fields into SemanticEditIntent and EditableValue objects, using required() to reject null or
 * over-long strings. Failures surface as IllegalArgumentException with a short code message.
 * context(AnalysisSnapshot) builds the Context record that graph, edit and navigation responses
 * carry, taken from the snapshot's workspace capture. version() lets handlers reject any protocol
 * version other than VERSION.
 */
package ch.so.agi.gretl.lsp;

import ch.so.agi.gretl.language.PlanSemantics;
import ch.so.agi.gretl.tooling.catalog.OperationCatalog;
import ch.so.agi.gretl.tooling.edit.EditCapability;
import ch.so.agi.gretl.tooling.edit.EditableValue;
import ch.so.agi.gretl.tooling.edit.SemanticEditIntent;
import ch.so.agi.gretl.tooling.graph.GraphFormProjector;
import ch.so.agi.gretl.tooling.graph.JobGraph;
import ch.so.agi.gretl.tooling.graph.TargetPreviewProjector;
import ch.so.agi.gretl.tooling.semantic.AnalysisSnapshot;
import ch.so.agi.gretl.tooling.semantic.SemanticModel;
import ch.so.agi.gretl.tooling.source.SourceText;
import ch.so.agi.gretl.tooling.workspace.SourceView;
import ch.so.agi.gretl.tooling.workspace.WorkspaceManager;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.net.URI;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.eclipse.lsp4j.Location;
import org.eclipse.lsp4j.WorkspaceEdit;

/** Wire records of the GRETL-specific JSON protocol. */
public final class GretlProtocol {
  /**
   * Compared exactly by version() and written into every Context that context() builds, so clients
   * on any other version are refused.
   */
  public static final int VERSION = 1;

  private GretlProtocol() {}

  /**
   * One entry per project source; sha256 and version are null when the source has no stamp, and
   * editable is then false.
   */
  public record SourceStamp(
      String documentId,
      String sha256,
      Integer version,
      String incarnation,
      boolean editable,
      String unavailableCode) {}

  /**
   * The trailing owner and context-selection fields describe which source context produced the
   * analysis; they are null when the snapshot has no context selection.
   */
  public record Context(
      int protocolVersion,
      int schemaVersion,
      String serverInstanceId,
      String projectId,
      String workspaceGeneration,
      String snapshotId,
      String catalogId,
      List<SourceStamp> sourceStamps,
      SemanticModel.Capabilities completeness,
      List<String> notices,
      String ownerGeneration,
      String contextGeneration,
      String contextDocumentId,
      String contextToken) {
    /**
     * Convenience form that leaves ownerGeneration, contextGeneration, contextDocumentId and
     * contextToken null.
     */
    public Context(
        int protocolVersion,
        int schemaVersion,
        String serverInstanceId,
        String projectId,
        String workspaceGeneration,
        String snapshotId,
        String catalogId,
        List<SourceStamp> sourceStamps,
        SemanticModel.Capabilities completeness,
        List<String> notices) {
      this(
          protocolVersion,
          schemaVersion,
          serverInstanceId,
          projectId,
          workspaceGeneration,
          snapshotId,
          catalogId,
          sourceStamps,
          completeness,
          notices,
          null,
          null,
          null,
          null);
    }
  }

  public record AnalysisReady(Context context) {}

  public record CatalogRequest(int protocolVersion, int catalogSchemaVersion) {}

  public record CatalogResponse(
      int protocolVersion,
      int schemaVersion,
      String serverInstanceId,
      String state,
      OperationCatalog catalog,
      List<String> notices) {}

  public record SourceContextsRequest(
      int protocolVersion, int includeToolingVersion, String documentId, boolean registerAsEntry) {}

  public record SelectSourceContextRequest(
      int protocolVersion,
      int includeToolingVersion,
      String documentId,
      String contextToken,
      String incarnation,
      String ownerGeneration) {}

  public record SourceContextInfo(
      String contextToken,
      String projectId,
      String entryDocument,
      String ownerScope,
      String resourceBase,
      String role) {}

  public record SourceContextsResponse(
      int protocolVersion,
      int includeToolingVersion,
      String serverInstanceId,
      String documentId,
      String ownerGeneration,
      String contextGeneration,
      String incarnation,
      boolean ownersComplete,
      boolean selectionRequired,
      String selectedToken,
      List<SourceContextInfo> contexts) {}

  public record MemberInfo(String documentId, int contextCount) {}

  public record SourceMembershipChanged(
      int protocolVersion,
      int includeToolingVersion,
      String serverInstanceId,
      String workspaceRoot,
      String anchorDocument,
      String ownerGeneration,
      String syncToken,
      boolean ownersComplete,
      List<MemberInfo> members) {}

  public record MemberBuffer(String documentId, Integer version, String sha256) {}

  public record ConfirmSourceMembershipRequest(
      int protocolVersion,
      int includeToolingVersion,
      String documentId,
      String ownerGeneration,
      String syncToken,
      List<MemberBuffer> buffers) {}

  public record ConfirmSourceMembershipResponse(
      int protocolVersion,
      int includeToolingVersion,
      boolean current,
      String ownerGeneration,
      List<String> reasons) {}

  /**
   * previewTargets and contextToken are optional; the shorter constructors set them to null.
   */
  public record GraphRequest(
      int protocolVersion,
      String documentId,
      String expectedSnapshotId,
      boolean includeInnerInvocations,
      List<String> requestedSources,
      List<String> previewTargets,
      String contextToken) {
    public GraphRequest(
        int protocolVersion,
        String documentId,
        String expectedSnapshotId,
        boolean includeInnerInvocations,
        List<String> requestedSources) {
      this(
          protocolVersion,
          documentId,
          expectedSnapshotId,
          includeInnerInvocations,
          requestedSources,
          null,
          null);
    }

    public GraphRequest(
        int protocolVersion,
        String documentId,
        String expectedSnapshotId,
        boolean includeInnerInvocations,
        List<String> requestedSources,
        List<String> previewTargets) {
      this(
          protocolVersion,
          documentId,
          expectedSnapshotId,
          includeInnerInvocations,
          requestedSources,
          previewTargets,
          null);
    }
  }

  /**
   * preview and forms are optional extras; the shorter constructors set them to null.
   */
  public record GraphPayload(
      JobGraph.Status status,
      List<JobGraph.Node> nodes,
      List<JobGraph.Edge> edges,
      List<JobGraph.Node> parameters,
      List<JobGraph.Node> cleanup,
      List<SemanticModel.Diagnostic> diagnostics,
      TargetPreviewProjector.Preview preview,
      GraphFormProjector.Projection forms) {
    public GraphPayload(
        JobGraph.Status status,
        List<JobGraph.Node> nodes,
        List<JobGraph.Edge> edges,
        List<JobGraph.Node> parameters,
        List<JobGraph.Node> cleanup,
        List<SemanticModel.Diagnostic> diagnostics) {
      this(status, nodes, edges, parameters, cleanup, diagnostics, null, null);
    }

    public GraphPayload(
        JobGraph.Status status,
        List<JobGraph.Node> nodes,
        List<JobGraph.Edge> edges,
        List<JobGraph.Node> parameters,
        List<JobGraph.Node> cleanup,
        List<SemanticModel.Diagnostic> diagnostics,
        TargetPreviewProjector.Preview preview) {
      this(status, nodes, edges, parameters, cleanup, diagnostics, preview, null);
    }
  }

  public record GraphResponse(Context context, GraphPayload payload) {}

  public record SymbolKey(String namespace, String qualifiedName) {
    /**
     * namespace must match a SemanticModel.Namespace constant name exactly, since valueOf is
     * case-sensitive and throws IllegalArgumentException otherwise; namespace is capped at 32
     * characters and qualifiedName at 65,536.
     */
    SemanticModel.SymbolId core() {
      return new SemanticModel.SymbolId(
          SemanticModel.Namespace.valueOf(required(namespace, 32)),
          required(qualifiedName, 65_536));
    }
  }

  /**
   * A tagged union: kind selects which of the other fields are read, and the unused ones are
   * ignored.
   */
  public record Value(
      String kind,
      String scalar,
      List<Value> items,
      Map<String, Value> entries,
      SymbolKey symbol,
      String field) {

    EditableValue core() {
      // Starts at depth 0 with a one-element array acting as a counter that is shared across the
      // whole recursive conversion.
      return core(0, new int[] {0});
    }

    // Bounds nesting depth and the total number of converted values.
    private EditableValue core(int depth, int[] count) {
      // Depth runs 0 to 16, so at most 17 nesting levels are allowed; the counter counts every
      // node, containers included, so the 4097th value converted throws.
      if (depth > 16 || ++count[0] > 4096) {
        throw new IllegalArgumentException("EDIT_VALUE_LIMIT");
      }
      return switch (required(kind, 32)) {
        case "Null" -> new EditableValue.Literal(null);
        case "Text" -> new EditableValue.Literal(required(scalar, 65_536));
        case "Boolean" -> {
          // Only exactly "true" or "false" is accepted; Boolean.valueOf alone would turn any other
          // text into false.
          if (scalar == null || !Set.of("true", "false").contains(scalar)) {
            throw new IllegalArgumentException("EDIT_BOOLEAN");
          }
          yield new EditableValue.Literal(Boolean.valueOf(scalar));
        }
        // Parse failures raise NumberFormatException, a subclass of IllegalArgumentException; for
        // example "2147483648" fails here but succeeds as Long.
        case "Integer" -> new EditableValue.Literal(Integer.valueOf(required(scalar, 4096)));
        case "Long" -> new EditableValue.Literal(Long.valueOf(required(scalar, 4096)));
        case "BigInteger" -> new EditableValue.Literal(new BigInteger(required(scalar, 4096)));
        case "Decimal" -> new EditableValue.Literal(new BigDecimal(required(scalar, 4096)));
        case "List" -> {
          // Each list is capped at 1024 items, on top of the 4096-value total across the tree.
          if (items == null || items.size() > 1024) {
            throw new IllegalArgumentException("EDIT_VALUE_LIMIT");
          }
          yield new EditableValue.Sequence(items.stream()
              .map(value -> value.core(depth + 1, count))
              .toList());
        }
        case "Map" -> {
          if (entries == null || entries.size() > 1024) {
            throw new IllegalArgumentException("EDIT_VALUE_LIMIT");
          }
          // A LinkedHashMap keeps entries in the order the incoming map iterates them; keys may be
          // up to 65,536 characters.
          var result = new LinkedHashMap<String, EditableValue>();
          entries.forEach((name, value) -> result.put(
              required(name, 65_536),
              value.core(depth + 1, count)));
          yield new EditableValue.Mapping(result);
        }
        // A missing symbol raises NullPointerException rather than the coded
        // IllegalArgumentException.
        case "ParameterRef" -> new EditableValue.ParameterRef(Objects.requireNonNull(symbol).core());
        case "ResultFieldRef" -> new EditableValue.ResultFieldRef(
            Objects.requireNonNull(symbol).core(),
            required(field, 1024));
        case "JobFileRef" -> new EditableValue.JobFileRef(required(scalar, 4096));
        case "WorkPathRef" -> new EditableValue.WorkPathRef(required(scalar, 4096));
        case "SecretAliasRef" -> new EditableValue.SecretAliasRef(required(scalar, 1024));
        default -> throw new IllegalArgumentException("EDIT_VALUE_KIND");
      };
    }
  }

  public record Parameter(
      String name,
      String description,
      String type,
      boolean required,
      Value defaultValue) {}

  /**
   * Flat wire form of every edit intent; kind chooses which of these fields are required and read.
   */
  public record Intent(
      String kind,
      SymbolKey target,
      SymbolKey producer,
      String field,
      String outputField,
      String edgeKind,
      String name,
      String operationId,
      Integer insertionOffset,
      Value value,
      Map<String, Value> fields,
      List<SymbolKey> targets,
      Parameter parameter,
      Set<String> removedFields,
      Map<String, Value> options) {

    /**
     * document is used only by the kinds that insert or set defaults (AddTask, AddAction,
     * AddParameter, SetDefaults); all other kinds address existing symbols through SymbolKey.
     */
    SemanticEditIntent core(URI document) {
      return switch (required(kind, 32)) {
        case "AddTask" -> new SemanticEditIntent.AddTask(
            document,
            Objects.requireNonNull(insertionOffset).intValue(),
            required(name, 65_536),
            required(operationId, 1024),
            values(fields));
        case "AddAction" -> new SemanticEditIntent.AddAction(
            document,
            Objects.requireNonNull(insertionOffset).intValue(),
            required(name, 65_536));
        case "AddParameter" -> {
          var declaration = Objects.requireNonNull(parameter);
          yield new SemanticEditIntent.AddParameter(
              document,
              Objects.requireNonNull(insertionOffset).intValue(),
              new SemanticEditIntent.ParameterDeclaration(
                  required(declaration.name(), 65_536),
                  declaration.description(),
                  declaration.type(),
                  declaration.required(),
                  declaration.defaultValue() == null
                      ? null
                      : declaration.defaultValue().core()));
        }
        case "SetField" -> new SemanticEditIntent.SetField(
            Objects.requireNonNull(target).core(),
            required(field, 1024),
            Objects.requireNonNull(value).core());
        case "RemoveField" -> new SemanticEditIntent.RemoveField(
            Objects.requireNonNull(target).core(),
            required(field, 1024));
        case "SetTaskOption" -> new SemanticEditIntent.SetTaskOption(
            Objects.requireNonNull(target).core(),
            required(field, 1024),
            Objects.requireNonNull(value).core());
        case "AddDependency" -> new SemanticEditIntent.AddDependency(
            Objects.requireNonNull(producer).core(),
            Objects.requireNonNull(target).core(),
            PlanSemantics.EdgeKind.valueOf(required(edgeKind, 32)));
        case "RemoveDependency" -> new SemanticEditIntent.RemoveDependency(
            Objects.requireNonNull(producer).core(),
            Objects.requireNonNull(target).core(),
            PlanSemantics.EdgeKind.valueOf(required(edgeKind, 32)));
        case "BindResult" -> new SemanticEditIntent.BindResult(
            Objects.requireNonNull(producer).core(),
            required(outputField, 1024),
            Objects.requireNonNull(target).core(),
            required(field, 1024));
        case "RenameSymbol" -> new SemanticEditIntent.RenameSymbol(
            Objects.requireNonNull(target).core(),
            required(name, 65_536));
        case "DeleteTask" -> new SemanticEditIntent.DeleteTask(
            Objects.requireNonNull(target).core());
        case "SetDefaults" -> {
          // A null target list is rejected rather than treated as empty, and more than 1024
          // targets are refused.
          if (targets == null || targets.size() > 1024) {
            throw new IllegalArgumentException("EDIT_TARGET_LIMIT");
          }
          yield new SemanticEditIntent.SetDefaults(
              document,
              targets.stream().map(SymbolKey::core).toList());
        }
        default -> throw new IllegalArgumentException("EDIT_INTENT_KIND");
      };
    }
  }

  public record EditRequest(
      int protocolVersion,
      String documentId,
      String expectedSnapshotId,
      Intent intent,
      boolean requireOpenDocuments,
      String contextToken) {
    /**
     * Convenience form with contextToken null.
     */
    public EditRequest(
        int protocolVersion,
        String documentId,
        String expectedSnapshotId,
        Intent intent,
        boolean requireOpenDocuments) {
      this(protocolVersion, documentId, expectedSnapshotId, intent, requireOpenDocuments, null);
    }
  }

  public record EditResponse(
      Context context,
      EditCapability capability,
      String planId,
      WorkspaceEdit edit,
      List<String> notices) {}

  public record ValidationRequest(int protocolVersion, String planId, String expectedSnapshotId) {}

  public record ValidationResponse(
      int protocolVersion,
      boolean current,
      List<String> reasons) {}

  public record NavigationRequest(
      int protocolVersion,
      String documentId,
      String expectedSnapshotId,
      String elementId,
      Integer offsetUtf16,
      String contextToken) {
    /**
     * Convenience form with contextToken null.
     */
    public NavigationRequest(
        int protocolVersion,
        String documentId,
        String expectedSnapshotId,
        String elementId,
        Integer offsetUtf16) {
      this(protocolVersion, documentId, expectedSnapshotId, elementId, offsetUtf16, null);
    }
  }

  public record NavigationResponse(
      Context context,
      Location location,
      List<String> elements,
      SourceContextInfo sourceContext) {
    /**
     * Convenience form with sourceContext null.
     */
    public NavigationResponse(Context context, Location location, List<String> elements) {
      this(context, location, elements, null);
    }
  }

  /**
   * Collects every source's stamp and the capture's identifiers into one Context, so a response
   * can be matched to the exact snapshot and buffers it came from.
   */
  static Context context(AnalysisSnapshot snapshot) {
    WorkspaceManager.WorkspaceCapture capture = snapshot.analysis().capture();
    List<SourceStamp> stamps = capture.project().sources().versions().entrySet().stream()
        .sorted(Map.Entry.comparingByKey())
        .map(entry -> {
          SourceView.SourceVersion version = entry.getValue();
          SourceText.SourceStamp stamp = version.stamp();
          return new SourceStamp(
              entry.getKey().toString(),
              stamp == null ? null : stamp.contentSha256(),
              stamp == null ? null : stamp.bufferVersion(),
              version.bufferIncarnation() == null
                  ? null
                  : version.bufferIncarnation().toString(),
              stamp != null && stamp.editable(),
              version.unavailableCode());
        })
        .toList();
    return new Context(
        VERSION,
        2,
        capture.serverInstance().toString(),
        capture.project().id().toString(),
        Long.toString(capture.generation()),
        snapshot.id().toString(),
        capture.catalog().result().catalog().map(catalog -> catalog.catalogId()).orElse(null),
        stamps,
        snapshot.analysis().capabilities(),
        List.of(),
        Long.toString(capture.ownership().generation()),
        snapshot.contextSelection() == null ? null : Long.toString(snapshot.contextSelection().generation()),
        snapshot.contextSelection() == null
            ? null
            : snapshot.contextSelection().application().sourceDocument().toString(),
        snapshot.contextSelection() == null ? null : snapshot.contextSelection().token());
  }

  /**
   * Null input yields an empty map; more than 128 fields throws EDIT_FIELD_LIMIT; each value is
   * converted through Value.core, and the result is an unmodifiable copy.
   */
  static Map<String, EditableValue> values(Map<String, Value> fields) {
    if (fields == null) {
      return Map.of();
    }
    if (fields.size() > 128) {
      throw new IllegalArgumentException("EDIT_FIELD_LIMIT");
    }
    var result = new LinkedHashMap<String, EditableValue>();
    fields.forEach((name, value) -> result.put(required(name, 1024), value.core()));
    return Map.copyOf(result);
  }

  /**
   * Limits are in UTF-16 chars as counted by String.length; an empty string passes, while
   * required("abc", 2) throws PROTOCOL_FIELD_LIMIT.
   */
  static String required(String value, int max) {
    if (value == null || value.length() > max) {
      throw new IllegalArgumentException("PROTOCOL_FIELD_LIMIT");
    }
    return value;
  }

  /**
   * Strict equality check: both older and newer client versions are refused.
   */
  static void version(int version) {
    if (version != VERSION) {
      throw new IllegalArgumentException("PROTOCOL_VERSION_MISMATCH");
    }
  }
}
