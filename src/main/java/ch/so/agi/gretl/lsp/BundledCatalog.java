/*
 * Loads the operation catalog packaged on the classpath, after checking the operations and schema
 * resources against hashes stored in the bundled manifest. Each failure is raised as an
 * IOException with a fixed code: a missing resource, a size overrun, a hash mismatch, or a catalog
 * the repository rejects.
 */
package ch.so.agi.gretl.lsp;

import ch.so.agi.gretl.tooling.catalog.CatalogJsonCodec;
import ch.so.agi.gretl.tooling.catalog.CatalogRepository;

import com.fasterxml.jackson.databind.ObjectMapper;

final class BundledCatalog {
  static CatalogRepository load() throws java.io.IOException {
    var operations = resource("operations.json", 4 * 1024 * 1024);
    var schema = resource("operations.schema.json", 256 * 1024);
    var manifest = resource("catalog-manifest.json", 16 * 1024);
    var metadata = new ObjectMapper().readTree(manifest);
    // Both hashes must match before loading; the schema is only hash-checked here and is not
    // passed to the repository.
    if (!CatalogJsonCodec.hash(operations).equals(metadata.path("operationsSha256").asText())
        || !CatalogJsonCodec.hash(schema).equals(metadata.path("schemaSha256").asText()))
      throw new java.io.IOException("CATALOG_BUNDLE_HASH_MISMATCH");
    var repository = new CatalogRepository();
    var result = repository.loadBundled(operations, metadata.path("catalogId").asText());
    if (result.result().catalog().isEmpty())
      throw new java.io.IOException("CATALOG_BUNDLE_INVALID: " + result.result().problems());
    return repository;
  }

  private static byte[] resource(String name, int limit) throws java.io.IOException {
    try (var stream = BundledCatalog.class.getResourceAsStream("/" + name)) {
      if (stream == null) throw new java.io.IOException("CATALOG_BUNDLE_MISSING: " + name);
      // Reading one byte past the limit separates an exact-size file from a larger one. With a
      // limit of 16384, a 16385-byte result means the resource is too big.
      var bytes = stream.readNBytes(limit + 1);
      if (bytes.length > limit) throw new java.io.IOException("CATALOG_BUNDLE_LIMIT");
      return bytes;
    }
  }
}
