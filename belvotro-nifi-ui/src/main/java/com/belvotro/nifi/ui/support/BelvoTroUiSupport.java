/*
 * Turns the JSON bodies sent by a NiFi custom UI into typed records, and turns processor details,
 * mapping bundles and transform results back into ordered maps for JSON replies. Incoming strings
 * go through stringValue and trimToNull, so a blank field becomes null, and a field of the wrong
 * type fails with an IllegalArgumentException that names its key. Processor properties are cut
 * down to the same six TransformBelvoTro names in both directions. A preview runs parsePreview,
 * then buildPreviewRequest, which hands the resolved fields to BelvoTroNifiSupport.buildRequest.
 * An export runs buildBundle, then writeBundleZip. The only shared state is one static
 * ObjectMapper.
 */
package com.belvotro.nifi.ui.support;

import com.belvotro.BelvoTroDocument;
import com.belvotro.TransformRequest;
import com.belvotro.TransformResult;
import com.belvotro.bundle.BelvoTroMappingBundle;
import com.belvotro.bundle.BelvoTroMappingBundle.Parameter;
import com.belvotro.bundle.BelvoTroMappingBundleWriter;
import com.belvotro.nifi.processors.TransformBelvoTro;
import com.belvotro.nifi.processors.support.BelvoTroNifiSupport;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import org.apache.nifi.web.ComponentDescriptor;
import org.apache.nifi.web.ComponentDetails;

/**
 * Holder of static helpers only; the private constructor stops it from being instantiated.
 */
public final class BelvoTroUiSupport {
    /**
     * One mapper serves attribute and parameter parsing, map conversion and rendering; it is never
     * reconfigured after construction, so every call shares the same settings.
     */
    private static final ObjectMapper JSON = new ObjectMapper();

    private BelvoTroUiSupport() {
    }

    /**
     * The acknowledgement flag is true only when the body holds the Boolean true, so the string
     * "true" gives false. The revision may be sent as a number or as a numeric string.
     */
    public static ComponentSave parseComponentSave(Map<String, Object> body) {
        // A body with no properties entry gives an empty map, so each of the six known properties
        // is then stored as null instead of causing a failure.
        final Map<String, String> properties = sanitizeProcessorProperties(objectMap(body.get("properties"), "properties"));

        return new ComponentSave(
            requiredString(body, "processorId"),
            nullableLong(body.get("revision"), "revision"),
            trimToNull(stringValue(body.get("clientId"), "clientId")),
            Boolean.TRUE.equals(body.get("disconnectedNodeAcknowledged")),
            properties
        );
    }

    /**
     * Builds preview inputs from the form: sanitized properties, the payload bytes, the flow file
     * attributes and an optional controller service id, with blank text turned into null.
     */
    public static PreviewSpec parsePreview(Map<String, Object> body) {
        final Map<String, String> properties = sanitizeProcessorProperties(objectMap(body.get("properties"), "properties"));
        // With no encoding or with "text", the content is taken as UTF-8 bytes, and with "base64"
        // it is decoded. Any other encoding throws.
        final byte[] payload = documentContentBytes(
            stringValue(body.get("samplePayloadContent"), "samplePayloadContent"),
            stringValue(body.get("samplePayloadEncoding"), "samplePayloadEncoding")
        );
        // The attributes map returned here is mutable, which the mime.type insertion below needs.
        final Map<String, String> flowFileAttributes = parseFlowFileAttributes(trimToNull(stringValue(body.get("sampleAttributesJson"), "sampleAttributesJson")));
        final String flowFileMime = trimToNull(stringValue(body.get("samplePayloadMime"), "samplePayloadMime"));
        // An explicit mime.type attribute wins over samplePayloadMime. For example, attributes
        // {"mime.type":"application/xml"} with samplePayloadMime "application/json" keep
        // application/xml.
        if (flowFileMime != null && !flowFileAttributes.containsKey("mime.type")) {
            flowFileAttributes.put("mime.type", flowFileMime);
        }

        return new PreviewSpec(
                trimToNull(stringValue(body.get("controllerServiceId"), "controllerServiceId")),
                payload,
                flowFileAttributes,
                properties
        );
    }

    /**
     * The five fields read first are required, and each fails with a message naming its key when
     * it is missing or blank.
     */
    public static BundleExport buildBundle(Map<String, Object> body) {
        final String name = requiredString(body, "bundleName");
        final String version = requiredString(body, "bundleVersion");
        final String inputMime = requiredString(body, "bundleInputMime");
        final String outputMime = requiredString(body, "bundleOutputMime");
        final String script = requiredString(body, "scriptText");

        // A blank sample MIME falls back to the bundle's input MIME. That fallback has already
        // passed requiredString, so firstNonBlank never reaches its null check here.
        final BelvoTroDocument sampleInput = documentFromForm(
                firstNonBlank(stringValue(body.get("sampleInputMime"), "sampleInputMime"), inputMime),
                stringValue(body.get("sampleInputEncoding"), "sampleInputEncoding"),
                stringValue(body.get("sampleInputContent"), "sampleInputContent")
        );
        final BelvoTroDocument sampleOutput = documentFromForm(
                firstNonBlank(stringValue(body.get("sampleOutputMime"), "sampleOutputMime"), outputMime),
                stringValue(body.get("sampleOutputEncoding"), "sampleOutputEncoding"),
                stringValue(body.get("sampleOutputContent"), "sampleOutputContent")
        );

        // The entry names are fixed: the script is always mapping.dm, and each sample path takes
        // its extension from the sample's own MIME, so "application/xml" gives samples/input.xml.
        // A missing description becomes "", and expected variables come from splitting the comma
        // list.
        final BelvoTroMappingBundle.Metadata metadata = new BelvoTroMappingBundle.Metadata(
                name,
                version,
                defaultString(body.get("bundleDescription")),
                inputMime,
                outputMime,
                parseParametersJson(trimToNull(stringValue(body.get("bundleParametersJson"), "bundleParametersJson"))),
                splitCsv(defaultString(body.get("bundleExpectedVariables"))),
                "mapping.dm",
                "samples/input." + extensionForMime(sampleInput.mimeType()),
                "samples/output." + extensionForMime(sampleOutput.mimeType())
        );

        // The download name is built from the same trimmed name and version that went into the
        // metadata.
        return new BundleExport(
                new BelvoTroMappingBundle(metadata, script, sampleInput, sampleOutput),
                bundleFileName(name, version)
        );
    }

    /**
     * Serializes the bundle to ZIP bytes through a temporary file, because the writer takes a
     * Path. Any IOException from creating, writing, reading or deleting the file becomes an
     * IllegalArgumentException.
     */
    public static byte[] writeBundleZip(BelvoTroMappingBundle bundle) {
        try {
            final Path tempFile = Files.createTempFile("belvotro-ui-bundle-", ".dmbundle");
            try {
                BelvoTroMappingBundleWriter.writeZip(bundle, tempFile);
                return Files.readAllBytes(tempFile);
            } finally {
                Files.deleteIfExists(tempFile);
            }
        } catch (IOException e) {
            throw new IllegalArgumentException("Failed to export BelvoTro bundle: " + e.getMessage(), e);
        }
    }

    /**
     * Flattens component details into an ordered map. Properties are limited to the six known
     * names, and each name is always present, null when unset.
     */
    public static Map<String, Object> toComponentResponse(ComponentDetails details) {
        final LinkedHashMap<String, Object> response = new LinkedHashMap<>();
        response.put("processorId", details.getId());
        // Both revision fields are null when the details carry no revision, so the next save sends
        // no revision.
        response.put("revision", details.getRevision() == null ? null : details.getRevision().getVersion());
        response.put("clientId", details.getRevision() == null ? null : details.getRevision().getClientId());
        response.put("name", details.getName());
        response.put("type", details.getType());
        response.put("state", details.getState());
        response.put("annotationData", details.getAnnotationData());
        response.put("properties", knownProcessorProperties(details.getProperties()));
        response.put("descriptors", serializeDescriptors(details.getDescriptors()));
        // Null validation errors become an empty list, and otherwise List.copyOf takes an
        // unmodifiable snapshot.
        response.put("validationErrors", details.getValidationErrors() == null ? List.of() : List.copyOf(details.getValidationErrors()));
        return response;
    }

    /**
     * Uses the same keys buildBundle reads: expected variables are joined with ", " for splitCsv
     * to split again, and parameters are pretty-printed JSON that parseParametersJson accepts. The
     * samples come back as nested document maps, not as flat sample fields.
     */
    public static Map<String, Object> toBundleResponse(BelvoTroMappingBundle bundle) {
        final LinkedHashMap<String, Object> response = new LinkedHashMap<>();
        response.put("bundleName", bundle.metadata().name());
        response.put("bundleVersion", bundle.metadata().version());
        response.put("bundleDescription", bundle.metadata().description());
        response.put("bundleInputMime", bundle.metadata().inputMime());
        response.put("bundleOutputMime", bundle.metadata().outputMime());
        response.put("bundleExpectedVariables", String.join(", ", bundle.metadata().expectedVariables()));
        response.put("bundleParametersJson", prettyJson(serializeParameters(bundle.metadata().parameters())));
        response.put("scriptText", bundle.script());
        response.put("sampleInput", toDocumentResponse(bundle.sampleInput()));
        response.put("sampleOutput", toDocumentResponse(bundle.sampleOutput()));
        return response;
    }

    /**
     * The output document goes through the same text or base64 choice as bundle samples.
     */
    public static Map<String, Object> toPreviewResponse(TransformResult result, String engineMode, long executionTimeMs) {
        final LinkedHashMap<String, Object> response = new LinkedHashMap<>();
        response.put("engineMode", engineMode);
        response.put("executionTimeMs", executionTimeMs);
        response.put("output", toDocumentResponse(result.output()));
        return response;
    }

    /**
     * "  abc " gives "abc", "   " gives null and null stays null. The helper is public for callers
     * that need the same blank rule.
     */
    public static String trimToNull(String value) {
        if (value == null) {
            return null;
        }
        final String trimmed = value.trim();
        return trimmed.isEmpty() ? null : trimmed;
    }

    /**
     * Reads the script, MIME and mapping settings from the spec's properties, which parsePreview
     * has already trimmed to null.
     */
    public static TransformRequest buildPreviewRequest(PreviewSpec previewSpec) {
        final String scriptText = previewSpec.properties().get(TransformBelvoTro.SCRIPT_TEXT.getName());
        final String scriptResource = previewSpec.properties().get(TransformBelvoTro.SCRIPT_RESOURCE.getName());
        String inputMime = previewSpec.properties().get(TransformBelvoTro.INPUT_MIME.getName());
        // A blank input MIME property counts as unset, and the mime.type attribute is used
        // instead; parsePreview may have filled that attribute from samplePayloadMime.
        if (trimToNull(inputMime) == null) {
            inputMime = previewSpec.flowFileAttributes().get("mime.type");
        }

        final String outputMime = previewSpec.properties().get(TransformBelvoTro.OUTPUT_MIME_OVERRIDE.getName());
        final String attributeToVarsMapping = previewSpec.properties().get(TransformBelvoTro.ATTRIBUTE_TO_VARS_MAPPING.getName());

        return BelvoTroNifiSupport.buildRequest(
            previewSpec.payloadBytes(),
            inputMime,
            previewSpec.flowFileAttributes(),
            attributeToVarsMapping,
            scriptText,
            scriptResource,
            outputMime
        );
    }

    /**
     * Seeds all six names with null first, so the reply always carries every key in the same
     * order, even when the properties are null.
     */
    private static Map<String, String> knownProcessorProperties(Map<String, String> properties) {
        final LinkedHashMap<String, String> filtered = new LinkedHashMap<>();
        filtered.put(TransformBelvoTro.BELVOTRO_SERVICE.getName(), null);
        filtered.put(TransformBelvoTro.SCRIPT_TEXT.getName(), null);
        filtered.put(TransformBelvoTro.SCRIPT_RESOURCE.getName(), null);
        filtered.put(TransformBelvoTro.INPUT_MIME.getName(), null);
        filtered.put(TransformBelvoTro.OUTPUT_MIME_OVERRIDE.getName(), null);
        filtered.put(TransformBelvoTro.ATTRIBUTE_TO_VARS_MAPPING.getName(), null);

        if (properties == null) {
            return filtered;
        }

        // Iterates over a copy of the seeded keys and fills each one from the input. Input keys
        // outside the six are never copied.
        for (String key : List.copyOf(filtered.keySet())) {
            filtered.put(key, properties.get(key));
        }
        return filtered;
    }

    /**
     * Null or empty descriptors give an empty map. Otherwise each descriptor is reduced to name,
     * display name, description, default and allowable values, in the input map's order.
     */
    private static Map<String, Object> serializeDescriptors(Map<String, ComponentDescriptor> descriptors) {
        if (descriptors == null || descriptors.isEmpty()) {
            return Map.of();
        }

        final LinkedHashMap<String, Object> serialized = new LinkedHashMap<>();
        descriptors.forEach((key, descriptor) -> {
            final LinkedHashMap<String, Object> entry = new LinkedHashMap<>();
            entry.put("name", descriptor.getName());
            entry.put("displayName", descriptor.getDisplayName());
            entry.put("description", descriptor.getDescription());
            entry.put("defaultValue", descriptor.getDefaultValue());
            // Null allowable values become an empty map, so the client can iterate without a null
            // check.
            entry.put("allowableValues", descriptor.getAllowableValues() == null ? Map.of() : descriptor.getAllowableValues());
            serialized.put(key, entry);
        });
        return serialized;
    }

    /**
     * Produces the list that toBundleResponse pretty-prints back into bundleParametersJson.
     */
    private static List<Object> serializeParameters(List<Parameter> parameters) {
        final List<Object> serialized = new ArrayList<>(parameters.size());
        for (Parameter parameter : parameters) {
            final LinkedHashMap<String, Object> item = new LinkedHashMap<>();
            item.put("name", parameter.name());
            item.put("description", parameter.description());
            item.put("mimeType", parameter.mimeType());
            item.put("required", parameter.required());
            // When there is no default, the defaultValue key is left out instead of being set to
            // null.
            if (parameter.defaultValue() != null) {
                item.put("defaultValue", toDocumentResponse(parameter.defaultValue()));
            }
            serialized.add(item);
        }
        return serialized;
    }

    /**
     * A textual MIME is sent as text; anything else is sent as base64 of the raw bytes. For
     * example, "application/json" goes out as text and "application/octet-stream" as base64.
     */
    private static Map<String, Object> toDocumentResponse(BelvoTroDocument document) {
        final LinkedHashMap<String, Object> serialized = new LinkedHashMap<>();
        serialized.put("mimeType", document.mimeType());
        serialized.put("properties", document.properties());

        if (isTextualMime(document.mimeType())) {
            serialized.put("encoding", "text");
            serialized.put("content", document.text());
        } else {
            serialized.put("encoding", "base64");
            serialized.put("content", Base64.getEncoder().encodeToString(document.bytes()));
        }
        return serialized;
    }

    /**
     * Reads only the six known property names from the raw map; any other key is dropped. Each
     * value must be a string or null and is trimmed to null, and a non-string value throws with
     * the property name.
     */
    private static Map<String, String> sanitizeProcessorProperties(Map<String, Object> rawProperties) {
        final LinkedHashMap<String, String> properties = new LinkedHashMap<>();
        properties.put(TransformBelvoTro.BELVOTRO_SERVICE.getName(), trimToNull(stringValue(rawProperties.get(TransformBelvoTro.BELVOTRO_SERVICE.getName()), TransformBelvoTro.BELVOTRO_SERVICE.getName())));
        properties.put(TransformBelvoTro.SCRIPT_TEXT.getName(), trimToNull(stringValue(rawProperties.get(TransformBelvoTro.SCRIPT_TEXT.getName()), TransformBelvoTro.SCRIPT_TEXT.getName())));
        properties.put(TransformBelvoTro.SCRIPT_RESOURCE.getName(), trimToNull(stringValue(rawProperties.get(TransformBelvoTro.SCRIPT_RESOURCE.getName()), TransformBelvoTro.SCRIPT_RESOURCE.getName())));
        properties.put(TransformBelvoTro.INPUT_MIME.getName(), trimToNull(stringValue(rawProperties.get(TransformBelvoTro.INPUT_MIME.getName()), TransformBelvoTro.INPUT_MIME.getName())));
        properties.put(TransformBelvoTro.OUTPUT_MIME_OVERRIDE.getName(), trimToNull(stringValue(rawProperties.get(TransformBelvoTro.OUTPUT_MIME_OVERRIDE.getName()), TransformBelvoTro.OUTPUT_MIME_OVERRIDE.getName())));
        properties.put(TransformBelvoTro.ATTRIBUTE_TO_VARS_MAPPING.getName(), trimToNull(stringValue(rawProperties.get(TransformBelvoTro.ATTRIBUTE_TO_VARS_MAPPING.getName()), TransformBelvoTro.ATTRIBUTE_TO_VARS_MAPPING.getName())));
        return properties;
    }

    /**
     * A null input gives an empty mutable map, since parsePreview may still add mime.type to it.
     */
    private static Map<String, String> parseFlowFileAttributes(String rawJson) {
        if (rawJson == null) {
            return new LinkedHashMap<>();
        }

        try {
            final JsonNode root = JSON.readTree(rawJson);
            // The JSON text "null" parses to a null node and is treated as no attributes. Scalars
            // and arrays are rejected.
            if (root == null || root.isNull()) {
                return new LinkedHashMap<>();
            }
            if (!root.isObject()) {
                throw new IllegalArgumentException("Sample attributes JSON must be an object");
            }
            final LinkedHashMap<String, String> attributes = new LinkedHashMap<>();
            // Values are flattened by jsonNodeToString: strings, numbers and booleans become plain
            // text, null becomes "", and objects or arrays become compact JSON.
            root.fields().forEachRemaining(entry -> attributes.put(entry.getKey(), jsonNodeToString(entry.getValue())));
            return attributes;
        } catch (IOException e) {
            throw new IllegalArgumentException("Invalid sample attributes JSON: " + e.getMessage(), e);
        }
    }

    /**
     * Parses the parameters text, which must be null, JSON null or an array of objects. Each
     * parameter needs a non-blank name.
     */
    private static List<Parameter> parseParametersJson(String rawJson) {
        if (rawJson == null) {
            return List.of();
        }

        try {
            final JsonNode root = JSON.readTree(rawJson);
            if (root == null || root.isNull()) {
                return List.of();
            }
            if (!root.isArray()) {
                throw new IllegalArgumentException("Bundle parameters JSON must be an array");
            }

            final List<Parameter> parameters = new ArrayList<>();
            for (JsonNode node : root) {
                if (!node.isObject()) {
                    throw new IllegalArgumentException("Every bundle parameter must be an object");
                }

                final String name = requiredText(node, "name");
                // A parameter with no mimeType is treated as application/json, which also decides
                // how its default value is read.
                String mimeType = optionalText(node, "mimeType");
                if (mimeType == null) {
                    mimeType = "application/json";
                }

                final BelvoTroDocument defaultValue = parseParameterDefaultValue(node.get("defaultValue"), mimeType);
                // required defaults to false when the field is absent.
                parameters.add(new Parameter(
                        name,
                        optionalText(node, "description"),
                        mimeType,
                        defaultValue,
                        node.path("required").asBoolean(false)
                ));
            }
            return parameters;
        } catch (IOException e) {
            throw new IllegalArgumentException("Invalid bundle parameters JSON: " + e.getMessage(), e);
        }
    }

    /**
     * Accepts two shapes. One is a wrapper object with mimeType plus contentBase64 or content. The
     * other is a bare JSON value, read under the parameter's MIME.
     */
    private static BelvoTroDocument parseParameterDefaultValue(JsonNode node, String defaultMimeType) throws JsonProcessingException {
        if (node == null || node.isNull()) {
            return null;
        }

        // A wrapper that has mimeType but neither contentBase64 nor content falls through to the
        // bare-value handling below, so the whole wrapper object becomes the content.
        if (node.isObject() && node.has("mimeType")) {
            final String mimeType = requiredText(node, "mimeType");
            final Map<String, String> properties = stringMap(node.get("properties"));
            if (node.has("contentBase64")) {
                // contentBase64 is checked before content, so it wins when both are present.
                // Invalid base64 throws the decoder's IllegalArgumentException.
                return BelvoTroDocument.fromBytes(Base64.getDecoder().decode(requiredText(node, "contentBase64")), mimeType, properties);
            }
            if (node.has("content")) {
                final JsonNode contentNode = node.get("content");
                // A string under a non-JSON MIME is kept as raw text. Under a JSON MIME it is
                // serialized, so abc is stored as the JSON string literal "abc", quotes included.
                if (contentNode.isTextual() && !isJsonMime(mimeType)) {
                    return BelvoTroDocument.fromText(contentNode.asText(), mimeType, properties);
                }
                // Converting the tree to a plain Object and writing it back gives compact JSON
                // text.
                return BelvoTroDocument.fromText(JSON.writeValueAsString(JSON.treeToValue(contentNode, Object.class)), mimeType, properties);
            }
        }

        // Under a JSON MIME every bare value is serialized, strings included.
        if (isJsonMime(defaultMimeType)) {
            return BelvoTroDocument.fromText(JSON.writeValueAsString(JSON.treeToValue(node, Object.class)), defaultMimeType);
        }
        // Under a non-JSON MIME a string stays raw, while numbers, booleans, objects and arrays
        // fall through to compact JSON text.
        if (node.isTextual()) {
            return BelvoTroDocument.fromText(node.asText(), defaultMimeType);
        }
        return BelvoTroDocument.fromText(JSON.writeValueAsString(JSON.treeToValue(node, Object.class)), defaultMimeType);
    }

    /**
     * Null gives an empty map, a non-object throws, and values are flattened the same way as flow
     * file attributes.
     */
    private static Map<String, String> stringMap(JsonNode node) {
        if (node == null || node.isNull()) {
            return Map.of();
        }
        if (!node.isObject()) {
            throw new IllegalArgumentException("Document properties must be an object");
        }

        final LinkedHashMap<String, String> values = new LinkedHashMap<>();
        node.fields().forEachRemaining(entry -> values.put(entry.getKey(), jsonNodeToString(entry.getValue())));
        return values;
    }

    /**
     * Blank encoding and the word "text" are matched case-insensitively after trimming, so " TEXT
     * " counts as text.
     */
    private static byte[] documentContentBytes(String content, String encoding) {
        final String effectiveEncoding = trimToNull(encoding);
        if (effectiveEncoding == null || effectiveEncoding.equalsIgnoreCase("text")) {
            return defaultString(content).getBytes(StandardCharsets.UTF_8);
        }
        if (effectiveEncoding.equalsIgnoreCase("base64")) {
            final String value = defaultString(content).trim();
            // Blank base64 content gives an empty array without calling the decoder.
            if (value.isEmpty()) {
                return new byte[0];
            }
            try {
                return Base64.getDecoder().decode(value);
            } catch (IllegalArgumentException e) {
                throw new IllegalArgumentException("Invalid base64 document content", e);
            }
        }
        throw new IllegalArgumentException("Unsupported document encoding: " + effectiveEncoding);
    }

    /**
     * Text encoding yields a text document decoded back from the UTF-8 bytes, and base64 yields a
     * byte document. Unknown encodings never get here, because documentContentBytes has already
     * thrown.
     */
    private static BelvoTroDocument documentFromForm(String mimeType, String encoding, String content) {
        final byte[] bytes = documentContentBytes(content, encoding);
        final String effectiveEncoding = trimToNull(encoding);
        if (effectiveEncoding == null || effectiveEncoding.equalsIgnoreCase("text")) {
            return BelvoTroDocument.fromText(new String(bytes, StandardCharsets.UTF_8), mimeType);
        }
        return BelvoTroDocument.fromBytes(bytes, mimeType);
    }

    /**
     * Scalars keep their plain text, so 5 gives "5" and true gives "true". Containers are written
     * as compact JSON.
     */
    private static String jsonNodeToString(JsonNode node) {
        if (node == null || node.isNull()) {
            return "";
        }
        if (node.isTextual() || node.isNumber() || node.isBoolean()) {
            return node.asText();
        }
        try {
            return JSON.writeValueAsString(JSON.treeToValue(node, Object.class));
        } catch (JsonProcessingException e) {
            throw new IllegalArgumentException("Failed to serialize JSON value: " + e.getMessage(), e);
        }
    }

    /**
     * Pretty-printing keeps the parameters JSON readable in the form's text area.
     */
    private static String prettyJson(Object value) {
        try {
            return JSON.writerWithDefaultPrettyPrinter().writeValueAsString(value);
        } catch (JsonProcessingException e) {
            throw new IllegalArgumentException("Failed to render JSON: " + e.getMessage(), e);
        }
    }

    /**
     * Lower-cases, turns each run of disallowed characters into "-", collapses repeated dashes and
     * trims dashes from both ends. For example, "My Mapping" and "1.0 Beta" give
     * my-mapping-1.0-beta.dmbundle, and "???" with "!!" reduces to "" and falls back to
     * belvotro-bundle.dmbundle.
     */
    private static String bundleFileName(String name, String version) {
        final String baseName = (name + "-" + version).toLowerCase(Locale.ROOT)
                .replaceAll("[^a-z0-9._-]+", "-")
                .replaceAll("-{2,}", "-")
                .replaceAll("(^-+)|(-+$)", "");
        return baseName.isBlank()
                ? "belvotro-bundle.dmbundle"
                : baseName + ".dmbundle";
    }

    /**
     * Checks run top to bottom and the first match wins. For example, "application/x-ndjson" skips
     * the json branch and gives ndjson, "application/vnd.api+json" gives json, "text/plain" gives
     * txt, and "application/octet-stream" gives bin.
     */
    private static String extensionForMime(String mimeType) {
        final String normalized = mimeType.toLowerCase(Locale.ROOT);
        if (normalized.contains("json") && !normalized.contains("ndjson")) {
            return "json";
        }
        if (normalized.contains("ndjson")) {
            return "ndjson";
        }
        if (normalized.contains("xml")) {
            return "xml";
        }
        if (normalized.contains("yaml") || normalized.contains("yml")) {
            return "yaml";
        }
        if (normalized.contains("csv")) {
            return "csv";
        }
        if (normalized.contains("dm") || normalized.contains("dml")) {
            return "dm";
        }
        if (normalized.contains("urlencoded")) {
            return "txt";
        }
        if (normalized.startsWith("text/")) {
            return "txt";
        }
        return "bin";
    }

    private static boolean isTextualMime(String mimeType) {
        final String normalized = mimeType.toLowerCase(Locale.ROOT);
        return normalized.startsWith("text/")
                || normalized.contains("json")
                || normalized.contains("xml")
                || normalized.contains("yaml")
                || normalized.contains("csv")
                || normalized.contains("dm")
                || normalized.contains("urlencoded");
    }

    /**
     * Matches "application/json" and "application/x-ndjson" exactly, plus any type ending in
     * "+json", all without regard to case.
     */
    private static boolean isJsonMime(String mimeType) {
        final String normalized = mimeType.toLowerCase(Locale.ROOT);
        return normalized.equals("application/json")
                || normalized.endsWith("+json")
                || normalized.equals("application/x-ndjson");
    }

    /**
     * Splits on commas, trims each token and drops blanks, so "a, ,b," gives [a, b].
     */
    private static List<String> splitCsv(String value) {
        if (value == null || value.isBlank()) {
            return List.of();
        }

        final List<String> items = new ArrayList<>();
        for (String token : value.split(",")) {
            final String trimmed = trimToNull(token);
            if (trimmed != null) {
                items.add(trimmed);
            }
        }
        return items;
    }

    /**
     * Returns the trimmed first value, or else the trimmed fallback; it throws
     * NullPointerException when both are blank.
     */
    private static String firstNonBlank(String first, String fallback) {
        final String value = trimToNull(first);
        return value != null ? value : Objects.requireNonNull(trimToNull(fallback), "fallback is null");
    }

    /**
     * Fails with "<key> must not be blank" when the field is missing, blank or only whitespace. A
     * non-string value fails in stringValue first.
     */
    private static String requiredString(Map<String, Object> body, String key) {
        final String value = trimToNull(stringValue(body.get(key), key));
        if (value == null) {
            throw new IllegalArgumentException(key + " must not be blank");
        }
        return value;
    }

    /**
     * Null passes through. A non-string value such as the number 5 is rejected, not converted.
     */
    private static String stringValue(Object value, String key) {
        if (value == null) {
            return null;
        }
        if (value instanceof String s) {
            return s;
        }
        throw new IllegalArgumentException(key + " must be a string");
    }

    /**
     * Unlike stringValue, this accepts any type and stringifies it, with null becoming "".
     */
    private static String defaultString(Object value) {
        return value == null ? "" : String.valueOf(value);
    }

    /**
     * A missing value gives an empty map; otherwise Jackson converts the value into a string-keyed
     * map.
     */
    private static Map<String, Object> objectMap(Object value, String key) {
        if (value == null) {
            return Map.of();
        }
        return JSON.convertValue(value, new TypeReference<>() {
        });
    }

    /**
     * 7, "7" and " 7 " give 7, and "" gives null. "7.5" throws, while a Double 7.9 is truncated to
     * 7 by longValue.
     */
    private static Long nullableLong(Object value, String key) {
        if (value == null) {
            return null;
        }
        if (value instanceof Number n) {
            return n.longValue();
        }
        if (value instanceof String s) {
            final String trimmed = trimToNull(s);
            if (trimmed == null) {
                return null;
            }
            try {
                return Long.parseLong(trimmed);
            } catch (NumberFormatException e) {
                throw new IllegalArgumentException(key + " must be a number");
            }
        }
        throw new IllegalArgumentException(key + " must be a number");
    }

    /**
     * Blank text counts as missing, because optionalText trims to null.
     */
    private static String requiredText(JsonNode node, String fieldName) {
        final String value = optionalText(node, fieldName);
        if (value == null) {
            throw new IllegalArgumentException(fieldName + " must not be blank");
        }
        return value;
    }

    /**
     * An absent field and JSON null both give null, and a non-string such as a number throws. Text
     * is trimmed, so "  " gives null.
     */
    private static String optionalText(JsonNode node, String fieldName) {
        if (node == null) {
            return null;
        }
        final JsonNode valueNode = node.get(fieldName);
        if (valueNode == null || valueNode.isNull()) {
            return null;
        }
        if (!valueNode.isTextual()) {
            throw new IllegalArgumentException(fieldName + " must be a string");
        }
        return trimToNull(valueNode.asText());
    }

    /**
     * Holds the validated save request: the processor id, the optional revision and client id, and
     * the six known properties.
     */
    public record ComponentSave(
            String processorId,
            Long revision,
            String clientId,
            boolean disconnectedNodeAcknowledged,
            Map<String, String> properties
    ) {
    }

    /**
     * Holds everything buildPreviewRequest needs. The attributes map is mutable and may already
     * include mime.type taken from samplePayloadMime.
     */
    public record PreviewSpec(
            String controllerServiceId,
            byte[] payloadBytes,
            Map<String, String> flowFileAttributes,
            Map<String, String> properties
    ) {
    }

    /**
     * Pairs the assembled bundle with its sanitized download name ending in .dmbundle.
     */
    public record BundleExport(BelvoTroMappingBundle bundle, String fileName) {
    }
}
