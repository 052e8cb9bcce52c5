/*
 * Builds a TransformRequest from raw payload bytes, FlowFile attributes and property strings, with
 * no instance state of its own. buildRequest first resolves the script: inline text if set,
 * otherwise a classpath: or file: location. It then sets the payload MIME, builds the mapped vars
 * and serializes every attribute to one JSON object. Each step reports bad input as
 * IllegalArgumentException. Because the script is resolved first, a missing script is reported
 * before any mapping entry is parsed.
 */
package com.belvotro.nifi.processors.support;

import com.belvotro.BelvoTroDocument;
import com.belvotro.TransformRequest;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Turns a FlowFile's content, attributes and the processor's properties into a BelvoTro transform
 * request. Shared by TransformBelvoTro and the configuration UI's preview, so both build the same
 * request. Bad input is reported as IllegalArgumentException.
 */
public final class BelvoTroNifiSupport {
    private static final ObjectMapper JSON = new ObjectMapper();
    private static final String CLASSPATH_PREFIX = "classpath:";
    private static final String FILE_PREFIX = "file:";

    private BelvoTroNifiSupport() {
    }

    /**
     * Returns null for null, empty or whitespace-only input, otherwise the value without
     * surrounding whitespace, so "  a b " gives "a b". Every optional setting passes through here,
     * which makes a blank value behave exactly like an unset one.
     */
    public static String trimToNull(String value) {
        if (value == null) {
            return null;
        }
        final String trimmed = value.trim();
        return trimmed.isEmpty() ? null : trimmed;
    }

    /**
     * Script Text wins over Script Resource. A blank input MIME becomes application/octet-stream,
     * and a blank output MIME leaves the engine's default.
     */
    public static TransformRequest buildRequest(
        byte[] payload,
        String inputMime,
        Map<String, String> attributes,
        String attributeToVarsMapping,
        String scriptText,
        String scriptResource,
        String outputMime
    ) {
        // Inline text comes back trimmed, while a resource is returned exactly as read.
        final String script = script(scriptText, scriptResource);
        final String payloadMime = trimToNull(inputMime);
        final Map<String, BelvoTroDocument> vars = vars(attributeToVarsMapping, attributes);
        // Attributes and headers carry the same JSON object of every attribute.
        final BelvoTroDocument attributesDocument = BelvoTroDocument.fromText(toJson(attributes), "application/json");
        return new TransformRequest(
            script,
            BelvoTroDocument.fromBytes(payload, payloadMime == null ? "application/octet-stream" : payloadMime),
            vars,
            attributesDocument,
            attributesDocument,
            trimToNull(outputMime));
    }

    /**
     * Returns the trimmed inline text when there is any, otherwise reads the whole resource as
     * UTF-8; a blank Script Text never hides a configured resource.
     */
    private static String script(String scriptText, String scriptResource) {
        final String text = trimToNull(scriptText);
        if (text != null) {
            return text;
        }
        final String location = trimToNull(scriptResource);
        if (location == null) {
            throw new IllegalArgumentException("Either Script Text or Script Resource must be configured");
        }
        try {
            if (location.startsWith(CLASSPATH_PREFIX)) {
                String name = location.substring(CLASSPATH_PREFIX.length());
                // ClassLoader resource names take no leading slash, so dropping it lets
                // classpath:/scripts/sum.jsonata and classpath:scripts/sum.jsonata find the same
                // resource.
                name = name.startsWith("/") ? name.substring(1) : name;
                try (InputStream input = BelvoTroNifiSupport.class.getClassLoader().getResourceAsStream(name)) {
                    // getResourceAsStream signals a missing resource with null rather than an
                    // exception. This IllegalArgumentException is not an IOException, so it passes
                    // the catches below unchanged.
                    if (input == null) {
                        throw new IllegalArgumentException("Script resource not found: " + location);
                    }
                    return new String(input.readAllBytes(), StandardCharsets.UTF_8);
                }
            }
            if (location.startsWith(FILE_PREFIX)) {
                // Everything after file: is used as a filesystem path, so file:/tmp/x.jsonata
                // reads /tmp/x.jsonata, and a relative path resolves against the working
                // directory.
                return Files.readString(Path.of(location.substring(FILE_PREFIX.length())), StandardCharsets.UTF_8);
            }
        } catch (NoSuchFileException e) {
            throw new IllegalArgumentException("Script resource not found: " + location, e);
        } catch (IOException e) {
            throw new IllegalArgumentException("Unable to read script resource " + location + ": " + e.getMessage(), e);
        }
        throw new IllegalArgumentException("Unsupported script resource location, expected classpath: or file: " + location);
    }

    /**
     * Entries are comma-separated, either attr or var=attr. Attributes the FlowFile lacks set no
     * var.
     */
    private static Map<String, BelvoTroDocument> vars(String mapping, Map<String, String> attributes) {
        final Map<String, BelvoTroDocument> vars = new LinkedHashMap<>();
        if (mapping == null) {
            return vars;
        }
        // Empty tokens from ",," or from a leading or trailing comma trim to null and are skipped.
        for (String token : mapping.split(",")) {
            final String entry = trimToNull(token);
            if (entry == null) {
                continue;
            }
            // Only the first = splits the entry, so "v=a=b" maps var v to the attribute named
            // "a=b".
            final int separator = entry.indexOf('=');
            // Without =, the token names both the var and the attribute. For example, " customer,
            // region = customer.region" yields customer from attribute customer and region from
            // attribute customer.region.
            final String var = separator < 0 ? entry : entry.substring(0, separator).trim();
            final String attribute = separator < 0 ? entry : entry.substring(separator + 1).trim();
            // Catches "=source" (empty var) and "x=" (empty attribute). The whole entry goes into
            // the message.
            if (var.isEmpty() || attribute.isEmpty()) {
                throw new IllegalArgumentException("Invalid Attribute To Vars Mapping entry: " + entry);
            }
            final String value = attributes.get(attribute);
            if (value != null) {
                // A var listed twice keeps the later value but keeps its first insertion position
                // in the LinkedHashMap.
                vars.put(var, BelvoTroDocument.fromText(value, "text/plain"));
            }
        }
        return vars;
    }

    /**
     * Jackson writes the map as a JSON object of string values, such as {"source":"crm"}.
     */
    private static String toJson(Map<String, String> attributes) {
        try {
            return JSON.writeValueAsString(attributes);
        } catch (JsonProcessingException e) {
            throw new IllegalArgumentException("Unable to serialize attributes: " + e.getMessage(), e);
        }
    }
}
