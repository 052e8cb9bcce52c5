/*
 * Stand-in for the BelvoTro SDK (com.belvotro.bundle), which no registry serves: only the members
 * this project calls. Reads the zip layout that BelvoTroMappingBundleWriter writes.
 */
package com.belvotro.bundle;

import com.belvotro.BelvoTroDocument;
import com.dashjoin.jsonata.json.Json;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public final class BelvoTroMappingBundleLoader {
    static final String METADATA_ENTRY = "bundle.json";

    private BelvoTroMappingBundleLoader() {
    }

    /** Input that is not a bundle, or cannot be read, is an IllegalArgumentException. */
    public static BelvoTroMappingBundle load(InputStream input) {
        final Map<String, byte[]> entries = new HashMap<>();
        try (ZipInputStream zip = new ZipInputStream(input)) {
            for (ZipEntry entry = zip.getNextEntry(); entry != null; entry = zip.getNextEntry()) {
                entries.put(entry.getName(), zip.readAllBytes());
            }
        } catch (IOException e) {
            throw new IllegalArgumentException("Not a readable BelvoTro bundle: " + e.getMessage(), e);
        }
        if (!entries.containsKey(METADATA_ENTRY)) {
            throw new IllegalArgumentException("Not a BelvoTro bundle: no " + METADATA_ENTRY + " entry");
        }
        final Map<String, Object> json;
        try {
            json = map(Json.parseJson(new String(entries.get(METADATA_ENTRY), StandardCharsets.UTF_8)));
        } catch (RuntimeException e) {
            throw new IllegalArgumentException("Invalid BelvoTro bundle metadata: " + e.getMessage(), e);
        }

        final List<BelvoTroMappingBundle.Parameter> parameters = new ArrayList<>();
        for (Object item : (List<?>) json.get("parameters")) {
            final Map<String, Object> parameter = map(item);
            final Object defaultValue = parameter.get("defaultValue");
            parameters.add(new BelvoTroMappingBundle.Parameter(
                (String) parameter.get("name"),
                (String) parameter.get("description"),
                (String) parameter.get("mimeType"),
                defaultValue == null ? null
                    : document(defaultValue, Base64.getDecoder().decode((String) map(defaultValue).get("contentBase64"))),
                Boolean.TRUE.equals(parameter.get("required"))));
        }
        final List<String> expectedVariables = new ArrayList<>();
        ((List<?>) json.get("expectedVariables")).forEach(name -> expectedVariables.add((String) name));

        final BelvoTroMappingBundle.Metadata metadata = new BelvoTroMappingBundle.Metadata(
            (String) json.get("name"),
            (String) json.get("version"),
            (String) json.get("description"),
            (String) json.get("inputMime"),
            (String) json.get("outputMime"),
            parameters,
            expectedVariables,
            (String) json.get("scriptPath"),
            (String) json.get("sampleInputPath"),
            (String) json.get("sampleOutputPath"));
        return new BelvoTroMappingBundle(
            metadata,
            new String(content(entries, metadata.scriptPath()), StandardCharsets.UTF_8),
            document(json.get("sampleInput"), content(entries, metadata.sampleInputPath())),
            document(json.get("sampleOutput"), content(entries, metadata.sampleOutputPath())));
    }

    private static BelvoTroDocument document(Object description, byte[] content) {
        final Map<String, Object> json = map(description);
        final Map<String, String> properties = new HashMap<>();
        map(json.get("properties")).forEach((key, value) -> properties.put(key, (String) value));
        return BelvoTroDocument.fromBytes(content, (String) json.get("mimeType"), properties);
    }

    private static byte[] content(Map<String, byte[]> entries, String path) {
        final byte[] content = entries.get(path);
        if (content == null) {
            throw new IllegalArgumentException("BelvoTro bundle has no entry " + path);
        }
        return content;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> map(Object value) {
        if (!(value instanceof Map)) {
            throw new IllegalArgumentException("Invalid BelvoTro bundle metadata: an object was expected");
        }
        return (Map<String, Object>) value;
    }
}
