/*
 * Serializes operation catalogs to canonical JSON bytes, derives their SHA-256 content id, and
 * decodes incoming bytes back into a catalog with a load state and problem codes. Encoding and
 * digest share one strictly configured Jackson mapper, so identify stamps a catalog with the same
 * digest that decode later recomputes and compares against the stored catalogId. decode applies
 * the size limits, strict parsing, validate, the digest check and an optional expected-digest
 * check, in that order. Any failure yields an empty catalog with INCOMPATIBLE or UNAVAILABLE.
 * validate walks every operation, its input and output fields, and recursively their shapes and
 * default values, collecting dotted error paths rather than stopping at the first.
 */
package ch.so.agi.gretl.tooling.catalog;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.StreamReadConstraints;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.MapperFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

import java.io.IOException;
import java.math.BigDecimal;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

public final class CatalogJsonCodec {
  /**
   * Upper bound on encoded size: 8 × 1024 × 1024 = 8,388,608 bytes. decode rejects longer input,
   * and empty input, before parsing.
   */
  public static final int MAX_BYTES = 8 * 1024 * 1024;
  /**
   * Parsing is strict. Duplicate keys, unknown properties, tokens after the root value, missing
   * creator properties, null for primitive fields and scalar coercion (such as the string "1" for
   * an int) all raise exceptions. Nesting beyond 64 levels or strings over a million characters
   * hit the stream constraints. Sorting map entries by key on output makes the bytes independent
   * of map iteration order, which keeps the digest stable.
   */
  private final ObjectMapper mapper =
      new ObjectMapper(
              JsonFactory.builder()
                  .streamReadConstraints(
                      StreamReadConstraints.builder()
                          .maxNestingDepth(64)
                          .maxStringLength(1_000_000)
                          .build())
                  .build())
          .enable(JsonParser.Feature.STRICT_DUPLICATE_DETECTION)
          .enable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES)
          .enable(DeserializationFeature.FAIL_ON_TRAILING_TOKENS)
          .enable(DeserializationFeature.FAIL_ON_MISSING_CREATOR_PROPERTIES)
          .enable(DeserializationFeature.FAIL_ON_NULL_FOR_PRIMITIVES)
          .disable(MapperFeature.ALLOW_COERCION_OF_SCALARS)
          .enable(SerializationFeature.ORDER_MAP_ENTRIES_BY_KEYS);

  /**
   * UNAVAILABLE is used only for null bytes and INCOMPATIBLE for any rejected input. An accepted
   * catalog gets AVAILABLE or PARTIAL depending on its coverage.
   */
  public enum State {
    AVAILABLE,
    PARTIAL,
    UNAVAILABLE,
    INCOMPATIBLE
  }

  public record CatalogLoadResult(
      State state, Optional<OperationCatalog> catalog, List<String> problems) {
    /**
     * Rejects a null catalog (Optional.empty() must be passed instead) and copies problems into an
     * immutable list, so later changes to the caller's list do not show.
     */
    public CatalogLoadResult {
      catalog = Objects.requireNonNull(catalog);
      problems = List.copyOf(problems);
    }
  }

  /**
   * Jackson write failures become IllegalArgumentException, which decode, reaching this through
   * digest, maps to CATALOG_SCHEMA.
   */
  public byte[] encodeCanonical(OperationCatalog catalog) {
    try {
      return mapper.writeValueAsBytes(catalog);
    } catch (IOException error) {
      throw new IllegalArgumentException("Catalog serialization failed", error);
    }
  }

  /** Hashes the canonical encoding with an empty catalog id, so the id does not affect its own digest. */
  public String digest(OperationCatalog catalog) {
    OperationCatalog payload =
        new OperationCatalog(
            catalog.schemaVersion(),
            catalog.runtimeVersion(),
            catalog.dslVersion(),
            "",
            catalog.producers(),
            catalog.operations(),
            catalog.coverage());
    return hash(encodeCanonical(payload));
  }

  /**
   * Lowercase hex of the SHA-256 digest, always 64 characters. Java platforms must provide
   * SHA-256, so the checked exception is wrapped rather than declared.
   */
  public static String hash(byte[] bytes) {
    try {
      return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(bytes));
    } catch (NoSuchAlgorithmException error) {
      throw new IllegalStateException(error);
    }
  }

  /**
   * Returns a copy whose catalogId is the digest of the other fields. Running it again on its own
   * output gives the same id, because digest blanks the id first.
   */
  public OperationCatalog identify(OperationCatalog catalog) {
    return new OperationCatalog(
        catalog.schemaVersion(),
        catalog.runtimeVersion(),
        catalog.dslVersion(),
        digest(catalog),
        catalog.producers(),
        catalog.operations(),
        catalog.coverage());
  }

  /**
   * A null expectedDigest skips the identity check; otherwise it must equal the stored catalogId.
   */
  public CatalogLoadResult decode(byte[] bytes, String expectedDigest) {
    if (bytes == null) return failure(State.UNAVAILABLE, "CATALOG_MISSING");
    if (bytes.length == 0 || bytes.length > MAX_BYTES)
      return failure(State.INCOMPATIBLE, "CATALOG_SIZE");
    try {
      OperationCatalog catalog = mapper.readValue(bytes, OperationCatalog.class);
      var problems = new ArrayList<>(validate(catalog));
      // The stored id must match the recomputed digest, so content changed without re-running
      // identify is reported as CATALOG_DIGEST.
      if (!digest(catalog).equals(catalog.catalogId())) problems.add("CATALOG_DIGEST");
      if (expectedDigest != null && !expectedDigest.equals(catalog.catalogId()))
        problems.add("CATALOG_IDENTITY");
      if (!problems.isEmpty())
        return new CatalogLoadResult(State.INCOMPATIBLE, Optional.empty(), problems);
      // validate already limited coverage to COMPLETE or PARTIAL, so anything other than COMPLETE
      // here means PARTIAL.
      return new CatalogLoadResult(
          catalog.coverage().equals("COMPLETE") ? State.AVAILABLE : State.PARTIAL,
          Optional.of(catalog),
          List.of());
    } catch (IOException | IllegalArgumentException | NullPointerException error) {
      // Null fields that validate dereferences throw NullPointerException and are reported as
      // CATALOG_SCHEMA with no catalog, just like parse errors. Examples are a null
      // runtimeVersion, or a null coverage passed to Set.of contains.
      return failure(State.INCOMPATIBLE, "CATALOG_SCHEMA");
    }
  }

  private CatalogLoadResult failure(State state, String code) {
    return new CatalogLoadResult(state, Optional.empty(), List.of(code));
  }

  /**
   * Returns dotted error paths such as "operations.copy.input", possibly repeated, in encounter
   * order; an empty list means the catalog passed. The path uses the raw operationId, so a null id
   * appears as "operations.null".
   */
  public List<String> validate(OperationCatalog catalog) {
    var errors = new ArrayList<String>();
    if (catalog.schemaVersion() != 1) errors.add("schemaVersion");
    if (catalog.runtimeVersion().isBlank() || catalog.dslVersion().isBlank()) errors.add("version");
    if (!Set.of("COMPLETE", "PARTIAL").contains(catalog.coverage())) errors.add("coverage");
    // A set smaller than the list means some producer appears more than once.
    if (new HashSet<>(catalog.producers()).size() != catalog.producers().size())
      errors.add("producers");
    // Between 1 and 10000 operations are accepted.
    if (catalog.operations().isEmpty() || catalog.operations().size() > 10000)
      errors.add("operations.size");
    var ids = new HashSet<String>();
    var symbols = new HashSet<String>();
    for (var op : catalog.operations()) {
      String p = "operations." + op.operationId();
      // ids and symbols are collected across all operations, so each must be unique in the whole
      // catalog, not only within one operation.
      if (!text(op.operationId()) || !ids.add(op.operationId())) errors.add(p + ".id");
      if (!text(op.symbol()) || !symbols.add(op.symbol())) errors.add(p + ".symbol");
      // origin must name one of the declared producers.
      if (!text(op.description())
          || !text(op.example())
          || !catalog.producers().contains(op.origin())) errors.add(p + ".metadata");
      // An operation marked voidResult may declare no outputs.
      if (op.voidResult() && !op.outputs().isEmpty()) errors.add(p + ".voidResult");
      var fields = new HashSet<String>();
      for (var f : op.inputs()) {
        if (!text(f.name())
            || !fields.add(f.name())
            || !text(f.description())
            || !text(f.example())) errors.add(p + ".input");
        // hasDefault must be true exactly when defaultValue is non-null.
        if (f.hasDefault() != (f.defaultValue() != null)) errors.add(p + ".default");
        if (new HashSet<>(f.allowedValues()).size() != f.allowedValues().size())
          errors.add(p + ".allowedValues");
        shape(f.shape(), errors, p, 0);
        if (f.defaultValue() != null) {
          value(f.defaultValue(), errors, p, 0);
        }
        if (f.pathRole() != null
            && !Set.of("JOB_RESOURCE", "OUTPUT", "WORK", "EXTERNAL").contains(f.pathRole()))
          errors.add(p + ".pathRole");
      }
      // Output names are checked for uniqueness among outputs only, so an output may share a name
      // with an input.
      fields.clear();
      for (var f : op.outputs()) {
        if (!text(f.name()) || !fields.add(f.name()) || !text(f.description()))
          errors.add(p + ".output");
        shape(f.shape(), errors, p, 0);
      }
    }
    return List.copyOf(errors);
  }

  private static boolean text(String s) {
    return s != null && !s.isBlank();
  }

  /**
   * d is the nesting depth. Depths 0 through 16 are accepted, so a shape nested 18 levels deep is
   * reported at d = 17 and its children are not visited.
   */
  private static void shape(OperationCatalog.ValueShape s, List<String> errors, String p, int d) {
    if (s == null || d > 16) {
      errors.add(p + ".shape");
      return;
    }
    // Number of child shapes each kind must carry.
    var counts =
        Map.of(
            "Text", 0, "Boolean", 0, "Integer", 0, "Decimal", 0, "Path", 0, "Opaque", 0, "ListOf",
                1, "MapOf", 2);
    // Example: a MapOf with one child fails because counts gives 2. A null kind throws from the
    // Map.of lookup instead of adding an error.
    if (!text(s.runtimeType())
        || !counts.containsKey(s.kind())
        || counts.get(s.kind()) != s.children().size()) errors.add(p + ".shape");
    for (var child : s.children()) shape(child, errors, p, d + 1);
  }

  /**
   * A Null, List or Map value must carry no scalar. Every other kind needs a scalar and no items
   * or entries. A null kind throws from the Set.of lookup.
   */
  private static void value(OperationCatalog.DataValue v, List<String> errors, String p, int d) {
    if (d > 16
        || !Set.of(
                "Null", "Text", "Boolean", "Integer", "Decimal", "Path", "Enum", "Uri", "Duration",
                "List", "Map")
            .contains(v.kind())) {
      errors.add(p + ".value");
      return;
    }
    boolean compound = v.kind().equals("List") || v.kind().equals("Map");
    if (compound || v.kind().equals("Null")) {
      if (v.scalar() != null) errors.add(p + ".scalar");
    } else if (v.scalar() == null || !v.items().isEmpty() || !v.entries().isEmpty())
      errors.add(p + ".scalar");
    if (!v.kind().equals("List") && !v.items().isEmpty()) errors.add(p + ".items");
    if (!v.kind().equals("Map") && !v.entries().isEmpty()) errors.add(p + ".entries");
    // Integer accepts only an optional sign followed by digits: "+42" passes, while "4.2" and ""
    // fail.
    if (v.kind().equals("Integer") && (v.scalar() == null || !v.scalar().matches("[+-]?[0-9]+")))
      errors.add(p + ".integer");
    if (v.kind().equals("Boolean")
        && !Set.of("true", "false").contains(v.scalar() == null ? "" : v.scalar()))
      errors.add(p + ".boolean");
    // BigDecimal parsing decides whether a Decimal is valid. A null scalar throws here too, so it
    // adds .decimal on top of .scalar.
    if (v.kind().equals("Decimal")) {
      try {
        new BigDecimal(v.scalar());
      } catch (RuntimeException error) {
        errors.add(p + ".decimal");
      }
    }
    // Recursion covers list items and map values; map keys are not checked.
    for (var child : v.items()) value(child, errors, p, d + 1);
    for (var child : v.entries().values()) value(child, errors, p, d + 1);
  }
}
