/*
 * Stand-in for the BelvoTro SDK (com.belvotro.bundle), which no registry serves: only the members
 * this project calls. The zip layout is the stand-in's own: one JSON metadata entry
 * (BelvoTroMappingBundleLoader.METADATA_ENTRY), the script and the two samples at their paths.
 */
package com.belvotro.bundle;

import com.belvotro.BelvoTroDocument;
import com.dashjoin.jsonata.Functions;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public final class BelvoTroMappingBundleWriter {

    private BelvoTroMappingBundleWriter() {
    }

    public static void writeZip(BelvoTroMappingBundle bundle, Path target) throws IOException {
        final BelvoTroMappingBundle.Metadata metadata = bundle.metadata();
        final Map<String, Object> json = new LinkedHashMap<>();
        json.put("name", metadata.name());
        json.put("version", metadata.version());
        json.put("description", metadata.description());
        json.put("inputMime", metadata.inputMime());
        json.put("outputMime", metadata.outputMime());
        final List<Object> parameters = new ArrayList<>();
        for (BelvoTroMappingBundle.Parameter parameter : metadata.parameters()) {
            final Map<String, Object> item = new LinkedHashMap<>();
            item.put("name", parameter.name());
            item.put("description", parameter.description());
            item.put("mimeType", parameter.mimeType());
            item.put("required", parameter.required());
            item.put("defaultValue", parameter.defaultValue() == null ? null : describe(parameter.defaultValue(), true));
            parameters.add(item);
        }
        json.put("parameters", parameters);
        json.put("expectedVariables", metadata.expectedVariables());
        json.put("scriptPath", metadata.scriptPath());
        json.put("sampleInputPath", metadata.sampleInputPath());
        json.put("sampleOutputPath", metadata.sampleOutputPath());
        json.put("sampleInput", describe(bundle.sampleInput(), false));
        json.put("sampleOutput", describe(bundle.sampleOutput(), false));

        try (OutputStream file = Files.newOutputStream(target); ZipOutputStream zip = new ZipOutputStream(file)) {
            entry(zip, BelvoTroMappingBundleLoader.METADATA_ENTRY, Functions.string(json, false).getBytes(StandardCharsets.UTF_8));
            entry(zip, metadata.scriptPath(), bundle.script().getBytes(StandardCharsets.UTF_8));
            entry(zip, metadata.sampleInputPath(), bundle.sampleInput().bytes());
            entry(zip, metadata.sampleOutputPath(), bundle.sampleOutput().bytes());
        }
    }

    /** A document's MIME type and properties, and with withContent its bytes as base64. */
    private static Map<String, Object> describe(BelvoTroDocument document, boolean withContent) {
        final Map<String, Object> json = new LinkedHashMap<>();
        json.put("mimeType", document.mimeType());
        json.put("properties", document.properties());
        if (withContent) {
            json.put("contentBase64", Base64.getEncoder().encodeToString(document.bytes()));
        }
        return json;
    }

    private static void entry(ZipOutputStream zip, String name, byte[] content) throws IOException {
        zip.putNextEntry(new ZipEntry(name));
        zip.write(content);
        zip.closeEntry();
    }
}
