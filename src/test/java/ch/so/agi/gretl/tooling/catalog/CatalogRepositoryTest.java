/*
 * Checks the bundled catalog resources against the SHA-256 digests listed in their manifest, then
 * drives a CatalogRepository through loadBundled. Each call returns a snapshot that pairs a
 * generation counter with a CatalogJsonCodec load result, and the repository also keeps that
 * snapshot as its current one. The load result carries a state, a list of problem codes and an
 * optional catalog. The second test feeds altered copies of the bundled operations text to show
 * which problem codes each kind of damage produces.
 */
package ch.so.agi.gretl.tooling.catalog;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.jupiter.api.Test;

class CatalogRepositoryTest {
    /**
     * Resolves name against the classpath root, so the lookup does not depend on this class's
     * package.
     */
    private static byte[] resource(String name) throws IOException {
        try (InputStream stream = CatalogRepositoryTest.class.getResourceAsStream("/" + name)) {
            return stream.readAllBytes();
        }
    }

    @Test
    void bundledResourcesMatchTheManifestAndLoadAsAvailable() throws IOException {
        byte[] operations = resource("operations.json");
        JsonNode manifest = new ObjectMapper().readTree(resource("catalog-manifest.json"));
        // The manifest holds each digest as text, so comparing it with CatalogJsonCodec.hash of
        // the raw bytes ties the test to the exact bundled files.
        assertEquals(manifest.path("operationsSha256").asText(), CatalogJsonCodec.hash(operations));
        assertEquals(manifest.path("schemaSha256").asText(), CatalogJsonCodec.hash(resource("operations.schema.json")));

        CatalogRepository repository = new CatalogRepository();
        // Before any load, a fresh repository reports generation 0 and an UNAVAILABLE result.
        assertEquals(0, repository.snapshot().generation());
        assertEquals(CatalogJsonCodec.State.UNAVAILABLE, repository.snapshot().result().state());

        // The pin passed here is the manifest's own catalogId, so unmodified bytes pass the
        // identity check.
        CatalogRepository.CatalogSnapshot loaded = repository.loadBundled(operations, manifest.path("catalogId").asText());
        assertEquals(List.of(), loaded.result().problems());
        assertEquals(CatalogJsonCodec.State.AVAILABLE, loaded.result().state());
        assertEquals(1, loaded.generation());
        // The returned snapshot is also the one the repository now hands out.
        assertEquals(loaded, repository.snapshot());
        OperationCatalog catalog = loaded.result().catalog().orElseThrow();
        // The operation symbols come out in this order: CopyFile, ListFiles, WriteLog.
        assertEquals(List.of("CopyFile", "ListFiles", "WriteLog"),
                catalog.operations().stream().map(OperationCatalog.OperationDescriptor::symbol).toList());
    }

    @Test
    void brokenCodecRulesYieldNoCatalogAndNameTheProblem() throws IOException {
        String text = new String(resource("operations.json"), StandardCharsets.UTF_8);
        String id = new ObjectMapper().readTree(resource("catalog-manifest.json")).path("catalogId").asText();
        CatalogRepository repository = new CatalogRepository();

        CatalogJsonCodec.CatalogLoadResult badRole = repository.loadBundled(
                text.replace("\"pathRole\": \"WORK\"", "\"pathRole\": \"HOME\"").getBytes(StandardCharsets.UTF_8), id).result();
        assertTrue(badRole.catalog().isEmpty());
        assertEquals(CatalogJsonCodec.State.INCOMPATIBLE, badRole.state());
        // The digest no longer matches either, since the content changed under the same id.
        assertEquals(List.of("operations.core.listFiles.pathRole", "CATALOG_DIGEST"), badRole.problems());

        CatalogJsonCodec.CatalogLoadResult unknownKey = repository.loadBundled(
                text.replaceFirst("\"coverage\"", "\"extra\": 1, \"coverage\"").getBytes(StandardCharsets.UTF_8), id).result();
        assertEquals(List.of("CATALOG_SCHEMA"), unknownKey.problems());

        // The unmodified text under a 64-character pin other than the manifest id fails only the
        // identity check.
        CatalogRepository.CatalogSnapshot wrongPin = repository.loadBundled(text.getBytes(StandardCharsets.UTF_8), "0".repeat(64));
        assertEquals(List.of("CATALOG_IDENTITY"), wrongPin.result().problems());
        // This is the third loadBundled call on a repository that started at 0, so every call
        // advances the generation, including calls that yield no catalog.
        assertEquals(3, wrongPin.generation());
    }
}
