/*
 * Stand-in for the BelvoTro SDK (com.belvotro), which no registry serves: only the members this
 * project calls. In place of the native engine, the script is evaluated as a JSONata expression
 * by the com.dashjoin:jsonata library.
 */
package com.belvotro;

import com.dashjoin.jsonata.Functions;
import com.dashjoin.jsonata.Jsonata;
import com.dashjoin.jsonata.Utils;
import com.dashjoin.jsonata.json.Json;

import java.util.Locale;
import java.util.Map;

public final class BelvoTroEngine implements AutoCloseable {
    private static final String DEFAULT_OUTPUT_MIME = "application/json";

    private volatile boolean closed;

    /**
     * Evaluates the script against the payload, with each var bound under its name and the
     * attributes and headers documents bound as $attributes and $headers.
     */
    public TransformResult transform(TransformRequest request) {
        if (closed) {
            throw new IllegalStateException("BelvoTroEngine is closed");
        }
        final Jsonata expression = Jsonata.jsonata(request.script());
        request.vars().forEach((name, document) -> expression.assign(name, value(document)));
        expression.assign("attributes", value(request.attributes()));
        expression.assign("headers", value(request.headers()));
        final Object result = expression.evaluate(value(request.payload()));

        final String outputMime = request.outputMime() == null ? DEFAULT_OUTPUT_MIME : request.outputMime();
        final String text = result instanceof String string && !isJson(outputMime) ? string : json(result);
        return new TransformResult(BelvoTroDocument.fromText(text, outputMime, Map.of("encoding", "UTF-8")));
    }

    public String nativeVersion() {
        return "stand-in: JSONata for Java (com.dashjoin:jsonata)";
    }

    @Override
    public void close() {
        closed = true;
    }

    private static Object value(BelvoTroDocument document) {
        return isJson(document.mimeType()) ? Json.parseJson(document.text()) : document.text();
    }

    private static boolean isJson(String mimeType) {
        final String type = mimeType.split(";", 2)[0].trim().toLowerCase(Locale.ROOT);
        return type.equals("application/json") || type.endsWith("+json");
    }

    private static String json(Object value) {
        if (value instanceof String string) {
            final StringBuilder quoted = new StringBuilder("\"");
            Utils.quote(string, quoted);
            return quoted.append('"').toString();
        }
        return value == null ? "null" : Functions.string(value, false);
    }
}
