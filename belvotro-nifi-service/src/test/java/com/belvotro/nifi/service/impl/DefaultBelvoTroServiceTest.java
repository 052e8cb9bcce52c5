/*
 * Checks the controller service lifecycle. transform and nativeVersion throw IllegalStateException
 * before enabling and after disabling, and they work while enabled. NoOpProcessor only hosts the
 * service in a TestRunner. The request is built by hand, reusing one attributes document for both
 * attributes and headers, as buildRequest does.
 */
package com.belvotro.nifi.service.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.belvotro.BelvoTroDocument;
import com.belvotro.TransformRequest;

import java.util.Map;

import org.apache.nifi.util.NoOpProcessor;
import org.apache.nifi.util.TestRunner;
import org.apache.nifi.util.TestRunners;
import org.junit.jupiter.api.Test;

class DefaultBelvoTroServiceTest {

    @Test
    void transformsOnlyWhileEnabled() throws Exception {
        final TestRunner runner = TestRunners.newTestRunner(NoOpProcessor.class);
        final DefaultBelvoTroService service = new DefaultBelvoTroService();
        runner.addControllerService("belvotro-service", service);
        final BelvoTroDocument attributes = BelvoTroDocument.fromText("{}", "application/json");
        final TransformRequest request = new TransformRequest(
            "$uppercase($)", BelvoTroDocument.fromText("abc", "text/plain"), Map.of(), attributes, attributes, "text/plain");

        // Added to the runner but not yet enabled, the service refuses to transform.
        assertThrows(IllegalStateException.class, () -> service.transform(request));
        runner.enableControllerService(service);
        // $uppercase over the text/plain payload "abc" gives "ABC".
        assertEquals("ABC", service.transform(request).output().text());
        assertNotNull(service.nativeVersion());

        runner.disableControllerService(service);
        // After disabling, both calls refuse again.
        assertThrows(IllegalStateException.class, () -> service.transform(request));
        assertThrows(IllegalStateException.class, service::nativeVersion);
    }
}
