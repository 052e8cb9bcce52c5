/*
 * Stand-in for the BelvoTro SDK (com.belvotro), which no registry serves: only the members this
 * project calls.
 */
package com.belvotro;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Map;
import java.util.Objects;

/** Content bytes with their MIME type and document properties. */
public final class BelvoTroDocument {
    private final byte[] bytes;
    private final String mimeType;
    private final Map<String, String> properties;

    private BelvoTroDocument(byte[] bytes, String mimeType, Map<String, String> properties) {
        this.bytes = bytes.clone();
        this.mimeType = Objects.requireNonNull(mimeType, "mimeType");
        this.properties = properties == null ? Map.of() : Map.copyOf(properties);
    }

    public static BelvoTroDocument fromText(String text, String mimeType) {
        return fromText(text, mimeType, Map.of());
    }

    public static BelvoTroDocument fromText(String text, String mimeType, Map<String, String> properties) {
        return new BelvoTroDocument(text.getBytes(StandardCharsets.UTF_8), mimeType, properties);
    }

    public static BelvoTroDocument fromBytes(byte[] bytes, String mimeType) {
        return fromBytes(bytes, mimeType, Map.of());
    }

    public static BelvoTroDocument fromBytes(byte[] bytes, String mimeType, Map<String, String> properties) {
        return new BelvoTroDocument(bytes, mimeType, properties);
    }

    public byte[] bytes() {
        return bytes.clone();
    }

    public String text() {
        return new String(bytes, StandardCharsets.UTF_8);
    }

    public String mimeType() {
        return mimeType;
    }

    public Map<String, String> properties() {
        return properties;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof BelvoTroDocument document
            && Arrays.equals(bytes, document.bytes)
            && mimeType.equals(document.mimeType)
            && properties.equals(document.properties);
    }

    @Override
    public int hashCode() {
        return Objects.hash(Arrays.hashCode(bytes), mimeType, properties);
    }
}
