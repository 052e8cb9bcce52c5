/*
 * Runs TransformBelvoTro in nifi-mock's TestRunner with a real, enabled DefaultBelvoTroService,
 * checking routing to success, original and failure, the attributes written and property
 * validation. Each test configures the runner built in setUp and pushes FlowFiles through the
 * transform or assertFailure helpers. Both helpers clear earlier transfers first, so one test can
 * run several FlowFiles with changing properties.
 */
package com.belvotro.nifi.processors;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.belvotro.nifi.service.impl.DefaultBelvoTroService;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.apache.nifi.util.MockFlowFile;
import org.apache.nifi.util.TestRunner;
import org.apache.nifi.util.TestRunners;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TransformBelvoTroTest {
    /**
     * With a=2 and b=3, the sum script gives 5 and the product script gives 6.
     */
    private static final String SUM_INPUT = "{\"a\":2,\"b\":3}";
    private static final Map<String, String> JSON_TYPE = Map.of("mime.type", "application/json");

    private TestRunner runner;

    @BeforeEach
    void setUp() throws Exception {
        runner = TestRunners.newTestRunner(TransformBelvoTro.class);
        final DefaultBelvoTroService service = new DefaultBelvoTroService();
        // The same string is both the controller service identifier and the BELVOTRO_SERVICE
        // value, which is how the processor finds the service. It must be enabled before run.
        runner.addControllerService("belvotro-service", service);
        runner.enableControllerService(service);
        runner.setProperty(TransformBelvoTro.BELVOTRO_SERVICE, "belvotro-service");
    }

    @Test
    void inlineScriptTransformsToSuccessAndKeepsOriginal() {
        runner.setProperty(TransformBelvoTro.SCRIPT_TEXT, "{\"sum\": a + b}");
        final MockFlowFile transformed = transform(SUM_INPUT, JSON_TYPE);
        // The output is compact JSON, so 2 + 3 yields exactly {"sum":5} with no spaces.
        transformed.assertContentEquals("{\"sum\":5}");
        transformed.assertAttributeEquals("mime.type", "application/json");
        transformed.assertAttributeEquals(TransformBelvoTro.ATTR_OUTPUT_MIME, "application/json");
        transformed.assertAttributeEquals(TransformBelvoTro.ATTR_SCRIPT_SOURCE, "script-text");
        // Output document properties appear as attributes under the output property prefix, here
        // the encoding.
        transformed.assertAttributeEquals(TransformBelvoTro.ATTR_OUTPUT_PROPERTY_PREFIX + "encoding", "UTF-8");
        transformed.assertAttributeExists(TransformBelvoTro.ATTR_EXECUTION_TIME_MS);
        runner.assertTransferCount(TransformBelvoTro.REL_ORIGINAL, 1);
        // The original relationship carries the untouched input next to the transformed success
        // FlowFile.
        runner.getFlowFilesForRelationship(TransformBelvoTro.REL_ORIGINAL).get(0).assertContentEquals(SUM_INPUT);
    }

    @Test
    void scriptResourceIsReadFromClasspathAndFile(@TempDir Path dir) throws Exception {
        // Uses the leading-slash form; the failure test below uses the form without it.
        runner.setProperty(TransformBelvoTro.SCRIPT_RESOURCE, "classpath:/scripts/sum.jsonata");
        final MockFlowFile fromClasspath = transform(SUM_INPUT, JSON_TYPE);
        fromClasspath.assertContentEquals("{\"sum\":5}");
        // The script source attribute records the configured location verbatim, not the resolved
        // path.
        fromClasspath.assertAttributeEquals(TransformBelvoTro.ATTR_SCRIPT_SOURCE, "classpath:/scripts/sum.jsonata");

        // @TempDir gives an absolute path, so "file:" + script is an absolute file: location.
        final Path script = Files.writeString(dir.resolve("product.jsonata"), "{\"product\": a * b}");
        runner.setProperty(TransformBelvoTro.SCRIPT_RESOURCE, "file:" + script);
        final MockFlowFile fromFile = transform(SUM_INPUT, JSON_TYPE);
        fromFile.assertContentEquals("{\"product\":6}");
        fromFile.assertAttributeEquals(TransformBelvoTro.ATTR_SCRIPT_SOURCE, "file:" + script);
    }

    @Test
    void inputMimeComesFromPropertyThenAttributeThenOctetStream() {
        // $type tells whether the payload was read as JSON (object) or as text (string).
        runner.setProperty(TransformBelvoTro.SCRIPT_TEXT, "$type($)");
        runner.setProperty(TransformBelvoTro.INPUT_MIME, "application/json");
        transform("{}", Map.of("mime.type", "text/plain")).assertContentEquals("\"object\"");

        runner.removeProperty(TransformBelvoTro.INPUT_MIME);
        transform("{}", JSON_TYPE).assertContentEquals("\"object\"");
        // With neither the property nor mime.type, the payload falls back to
        // application/octet-stream, is read as text and yields "string".
        transform("{}", Map.of()).assertContentEquals("\"string\"");

        runner.setProperty(TransformBelvoTro.OUTPUT_MIME_OVERRIDE, "text/plain");
        final MockFlowFile overridden = transform("{}", JSON_TYPE);
        // With a text/plain output, the string result is written raw as object, with no JSON
        // quotes, and mime.type follows the override.
        overridden.assertContentEquals("object");
        overridden.assertAttributeEquals("mime.type", "text/plain");
    }

    @Test
    void mappedAttributesBecomeVarsAndAllAttributesAreExposed() {
        runner.setProperty(TransformBelvoTro.SCRIPT_TEXT,
            "{\"customer\": $customer, \"region\": $region, \"missing\": $missing, \"source\": $attributes.source, \"header\": $headers.source}");
        // Traced: customer→"acme", region→"eu" from customer.region, the empty token is skipped,
        // and missing has no attribute so no var is set. The expected output therefore has no
        // missing key.
        runner.setProperty(TransformBelvoTro.ATTRIBUTE_TO_VARS_MAPPING, " customer, region = customer.region,, missing ");
        transform("{}", Map.of("mime.type", "application/json", "customer", "acme", "customer.region", "eu", "source", "crm"))
            .assertContentEquals("{\"customer\":\"acme\",\"region\":\"eu\",\"source\":\"crm\",\"header\":\"crm\"}");
    }

    @Test
    void errorsRouteToFailureWithTheirMessage() {
        runner.setProperty(TransformBelvoTro.SCRIPT_TEXT, "a");
        // The entry "=source" has an empty var name, so it fails request building. The script
        // source attribute is still set on the failed FlowFile.
        runner.setProperty(TransformBelvoTro.ATTRIBUTE_TO_VARS_MAPPING, "customer, =source");
        assertFailure("=source", "script-text");

        runner.removeProperty(TransformBelvoTro.ATTRIBUTE_TO_VARS_MAPPING);
        // A syntax error from the engine; its message contains "end of expression".
        runner.setProperty(TransformBelvoTro.SCRIPT_TEXT, "a +");
        assertFailure("end of expression", "script-text");

        runner.removeProperty(TransformBelvoTro.SCRIPT_TEXT);
        // Classpath form without a leading slash. The not-found message carries the location.
        runner.setProperty(TransformBelvoTro.SCRIPT_RESOURCE, "classpath:scripts/missing.jsonata");
        assertFailure("scripts/missing.jsonata", "classpath:scripts/missing.jsonata");

        // A location with neither prefix is rejected with the message naming classpath: and file:.
        runner.setProperty(TransformBelvoTro.SCRIPT_RESOURCE, "http://example.invalid/sum.jsonata");
        assertFailure("classpath: or file:", "http://example.invalid/sum.jsonata");
    }

    @Test
    void exactlyOneNonBlankScriptSourceAndTheServiceAreRequired() {
        // With no script source at all, the processor is invalid.
        runner.assertNotValid();
        runner.setProperty(TransformBelvoTro.SCRIPT_TEXT, "a");
        runner.assertValid();
        // Setting both sources is invalid.
        runner.setProperty(TransformBelvoTro.SCRIPT_RESOURCE, "classpath:scripts/sum.jsonata");
        runner.assertNotValid();
        // A whitespace-only resource next to the text still fails validation, although request
        // building would treat it as unset.
        runner.setProperty(TransformBelvoTro.SCRIPT_RESOURCE, "   ");
        runner.assertNotValid();
        runner.removeProperty(TransformBelvoTro.SCRIPT_RESOURCE);
        // The service reference is required on its own.
        runner.removeProperty(TransformBelvoTro.BELVOTRO_SERVICE);
        runner.assertNotValid();
    }

    private MockFlowFile transform(String content, Map<String, String> attributes) {
        // Without clearing, counts and getFlowFilesForRelationship would include FlowFiles from
        // earlier runs in the same test.
        runner.clearTransferState();
        runner.enqueue(content, attributes);
        runner.run();
        // Requires exactly one success and no failure, then returns that success FlowFile.
        runner.assertTransferCount(TransformBelvoTro.REL_SUCCESS, 1);
        runner.assertTransferCount(TransformBelvoTro.REL_FAILURE, 0);
        return runner.getFlowFilesForRelationship(TransformBelvoTro.REL_SUCCESS).get(0);
    }

    private void assertFailure(String messagePart, String scriptSource) {
        runner.clearTransferState();
        runner.enqueue(SUM_INPUT, JSON_TYPE);
        runner.run();
        // Also fails if any FlowFile went to success or original, so a failure must route only
        // there.
        runner.assertAllFlowFilesTransferred(TransformBelvoTro.REL_FAILURE, 1);
        final MockFlowFile failed = runner.getFlowFilesForRelationship(TransformBelvoTro.REL_FAILURE).get(0);
        // The actual error text is passed as the assertion message, so a mismatch shows what the
        // processor reported.
        assertTrue(failed.getAttribute(TransformBelvoTro.ATTR_ERROR).contains(messagePart), failed.getAttribute(TransformBelvoTro.ATTR_ERROR));
        failed.assertAttributeEquals(TransformBelvoTro.ATTR_SCRIPT_SOURCE, scriptSource);
    }
}
