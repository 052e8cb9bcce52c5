/*
 * Stand-in for the BelvoTro SDK (com.belvotro.bundle), which no registry serves: only the members
 * this project calls.
 */
package com.belvotro.bundle;

import com.belvotro.BelvoTroDocument;

import java.util.List;

/** A mapping script with its metadata and a sample input and output. */
public record BelvoTroMappingBundle(
    Metadata metadata,
    String script,
    BelvoTroDocument sampleInput,
    BelvoTroDocument sampleOutput
) {

    public record Metadata(
        String name,
        String version,
        String description,
        String inputMime,
        String outputMime,
        List<Parameter> parameters,
        List<String> expectedVariables,
        String scriptPath,
        String sampleInputPath,
        String sampleOutputPath
    ) {
    }

    public record Parameter(
        String name,
        String description,
        String mimeType,
        BelvoTroDocument defaultValue,
        boolean required
    ) {
    }
}
