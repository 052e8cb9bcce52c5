/*
 * Stand-in for the BelvoTro SDK (com.belvotro), which no registry serves: only the members this
 * project calls.
 */
package com.belvotro;

import java.util.Map;

/**
 * One transformation: the script, the payload, the named vars, the attributes and headers
 * documents, and the output MIME type (null for the engine's default).
 */
public record TransformRequest(
    String script,
    BelvoTroDocument payload,
    Map<String, BelvoTroDocument> vars,
    BelvoTroDocument attributes,
    BelvoTroDocument headers,
    String outputMime
) {
}
