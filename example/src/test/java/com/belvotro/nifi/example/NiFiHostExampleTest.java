/*
 * Starts the example host once for the whole class on a free port, with the UI WAR named by the
 * belvotro.ui.war system property. The tests then call the UI's REST API over HTTP with the JDK
 * client and check status codes and JSON bodies. All tests share one runner and server, so the
 * revision is shared state; the save test reads the current revision rather than assuming 0.
 * Routes covered are component get and save, preview, and bundle export and import.
 */
package com.belvotro.nifi.example;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Map;

import org.apache.nifi.util.TestRunner;
import org.eclipse.jetty.server.Server;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The UI's REST API over HTTP, as NiFi serves the WAR. */
class NiFiHostExampleTest {
    private static final ObjectMapper JSON = new ObjectMapper();
    private static final HttpClient HTTP = HttpClient.newHttpClient();
    private static final String SUM_SCRIPT = "{\"sum\": a + b}";

    private static Server server;
    private static String api;
    private static String processorId;

    @BeforeAll
    static void serve() throws Exception {
        // The property is set by its name, script-text, through the same helper the command line
        // uses.
        final TestRunner runner = NiFiHostExample.newRunner(Map.of("script-text", SUM_SCRIPT));
        // Port 0 picks a free port, and baseUrl then reports the port actually bound.
        server = NiFiHostExample.serve(runner, 0, Path.of(System.getProperty("belvotro.ui.war")));
        api = NiFiHostExample.baseUrl(server);
        processorId = runner.getProcessor().getIdentifier();
    }

    @AfterAll
    static void stop() throws Exception {
        server.stop();
    }

    @Test
    void getsTheComponentOrNotFound() throws Exception {
        final HttpResponse<byte[]> response = send("GET", "/component/" + processorId, null, null);
        assertEquals(200, response.statusCode());
        final JsonNode component = JSON.readTree(response.body());
        assertEquals(processorId, component.get("processorId").asText());
        assertEquals("com.belvotro.nifi.processors.TransformBelvoTro", component.get("type").asText());
        // The value newRunner stored for the service reference.
        assertEquals("belvotro-service", component.get("properties").get("belvotro-service").asText());
        assertEquals(6, component.get("descriptors").size());
        assertTrue(component.get("validationErrors").isArray());

        // An ID other than the runner's processor gives 404.
        assertEquals(404, send("GET", "/component/unknown", null, null).statusCode());
    }

    @Test
    void savesPropertiesAtTheCurrentRevisionOnly() throws Exception {
        // Reads the current revision first, since other requests may already have changed it.
        final long revision = json(send("GET", "/component/" + processorId, null, null)).get("revision").asLong();
        final String body = JSON.writeValueAsString(Map.of(
            "processorId", processorId,
            "revision", revision,
            "clientId", "ui-test",
            "properties", Map.of("belvotro-service", "belvotro-service", "script-text", SUM_SCRIPT, "input-mime", "application/json")));

        final JsonNode saved = json(post("/component", "application/json", body));
        // One successful save advances the revision by exactly one and echoes the client ID from
        // the body.
        assertEquals(revision + 1, saved.get("revision").asLong());
        assertEquals("ui-test", saved.get("clientId").asText());
        assertEquals("application/json", saved.get("properties").get("input-mime").asText());

        // Resending the same body carries the now stale revision and gives 409.
        assertEquals(409, post("/component", "application/json", body).statusCode());
        // A blank processorId is rejected with 400.
        assertEquals(400, post("/component", "application/json", "{\"processorId\":\" \"}").statusCode());
    }

    @Test
    void previewsDirectlyOrThroughTheControllerService() throws Exception {
        // The JSON deliberately lacks its closing brace, so each call below appends either "}" or
        // a controllerServiceId field plus "}".
        final String direct = "{\"samplePayloadContent\":\"{\\\"a\\\":2,\\\"b\\\":3}\",\"samplePayloadMime\":\"application/json\","
            + "\"properties\":{\"script-text\":\"{\\\"sum\\\": a + b}\"}";
        final JsonNode preview = json(post("/preview", "application/json", direct + "}"));
        // Without controllerServiceId the preview runs in direct-sdk mode; with one, it goes
        // through the service.
        assertEquals("direct-sdk", preview.get("engineMode").asText());
        assertEquals("{\"sum\":5}", preview.get("output").get("content").asText());

        final JsonNode viaService = json(post("/preview", "application/json", direct + ",\"controllerServiceId\":\"belvotro-service\"}"));
        assertEquals("controller-service", viaService.get("engineMode").asText());
        assertEquals("{\"sum\":5}", viaService.get("output").get("content").asText());

        // A controllerServiceId the runner does not know gives 400.
        assertEquals(400, post("/preview", "application/json", direct + ",\"controllerServiceId\":\"unknown\"}").statusCode());
    }

    @Test
    void exportsABundleThatImportsBackToTheSameFields() throws Exception {
        final Map<String, String> form = Map.of(
            "bundleName", "Order Mapping",
            "bundleVersion", "1.0",
            "bundleDescription", "Sums two numbers",
            "bundleInputMime", "application/json",
            "bundleOutputMime", "application/json",
            "bundleExpectedVariables", "customer, region",
            "bundleParametersJson", "[{\"name\":\"rate\",\"defaultValue\":1.5,\"required\":true}]",
            "scriptText", SUM_SCRIPT,
            "sampleInputContent", "{\"a\":2,\"b\":3}",
            "sampleOutputContent", "{\"sum\":5}");
        final HttpResponse<byte[]> export = post("/bundle/export", "application/json", JSON.writeValueAsString(form));
        assertEquals(200, export.statusCode());
        // The expected download name turns "Order Mapping" and "1.0" into
        // order-mapping-1.0.dmbundle.
        assertEquals("attachment; filename=\"order-mapping-1.0.dmbundle\"", export.headers().firstValue("Content-Disposition").orElse(null));

        // The exported bytes are posted back unchanged as application/octet-stream.
        final HttpResponse<byte[]> imported = send("POST", "/bundle/import", "application/octet-stream", export.body());
        final JsonNode fields = json(imported);
        // These fields round-trip as plain text. The samples come back as objects with a content
        // field.
        for (String field : new String[] {"bundleName", "bundleVersion", "bundleDescription", "bundleInputMime", "bundleOutputMime",
                "bundleExpectedVariables", "scriptText"}) {
            assertEquals(form.get(field), fields.get(field).asText(), field);
        }
        assertEquals(form.get("sampleInputContent"), fields.get("sampleInput").get("content").asText());
        assertEquals(form.get("sampleOutputContent"), fields.get("sampleOutput").get("content").asText());
        // Parameters come back as a JSON string whose defaultValue is an object with content, so
        // 1.5 reads as "1.5".
        final JsonNode parameter = JSON.readTree(fields.get("bundleParametersJson").asText()).get(0);
        assertEquals("rate", parameter.get("name").asText());
        assertEquals("1.5", parameter.get("defaultValue").get("content").asText());

        // Bytes that are not a bundle give 400, as does an export form holding only a version.
        assertEquals(400, send("POST", "/bundle/import", "application/octet-stream", "not a bundle".getBytes(StandardCharsets.UTF_8)).statusCode());
        assertEquals(400, post("/bundle/export", "application/json", "{\"bundleVersion\":\"1.0\"}").statusCode());
    }

    private static HttpResponse<byte[]> post(String path, String contentType, String body) throws Exception {
        return send("POST", path, contentType, body.getBytes(StandardCharsets.UTF_8));
    }

    private static HttpResponse<byte[]> send(String method, String path, String contentType, byte[] body) throws Exception {
        final HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(api + path));
        // A Content-Type header is sent only when one is given, as for GET requests.
        if (contentType != null) {
            request.header("Content-Type", contentType);
        }
        // A null body sends no body at all. The same method(...) call serves GET and POST.
        request.method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofByteArray(body));
        return HTTP.send(request.build(), HttpResponse.BodyHandlers.ofByteArray());
    }

    private static JsonNode json(HttpResponse<byte[]> response) throws Exception {
        // Requires 200 before parsing, using the response body as the failure message so a server
        // error is visible.
        assertEquals(200, response.statusCode(), new String(response.body(), StandardCharsets.UTF_8));
        return JSON.readTree(response.body());
    }
}
