/*
 * Stand-in for NiFi's flow engine and web server, which no registry serves. It does the host's
 * part and no more: nifi-mock's TestRunner hosts the real TransformBelvoTro and the real
 * DefaultBelvoTroService, and Jetty deploys the real UI web app (the WAR that ships in the NAR)
 * with a NiFiWebConfigurationContext backed by that runner.
 */
package com.belvotro.nifi.example;

import com.belvotro.nifi.processors.TransformBelvoTro;
import com.belvotro.nifi.service.impl.DefaultBelvoTroService;

import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.nifi.components.PropertyDescriptor;
import org.apache.nifi.components.ValidationResult;
import org.apache.nifi.controller.ControllerService;
import org.apache.nifi.processor.Relationship;
import org.apache.nifi.util.MockFlowFile;
import org.apache.nifi.util.TestRunner;
import org.apache.nifi.util.TestRunners;
import org.apache.nifi.web.ComponentDescriptor;
import org.apache.nifi.web.ComponentDetails;
import org.apache.nifi.web.ConfigurationAction;
import org.apache.nifi.web.InvalidRevisionException;
import org.apache.nifi.web.NiFiWebConfigurationContext;
import org.apache.nifi.web.NiFiWebConfigurationRequestContext;
import org.apache.nifi.web.NiFiWebRequestContext;
import org.apache.nifi.web.ResourceNotFoundException;
import org.apache.nifi.web.Revision;
import org.eclipse.jetty.ee10.webapp.WebAppContext;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;

/**
 * A command-line host with two modes. transform validates the processor, queues one FlowFile per
 * file, runs once per file and prints each relationship's FlowFiles. serve starts Jetty on
 * localhost with the UI WAR wired to a runner-backed configuration context, prints the IDs and API
 * base URL, and blocks until the server stops.
 */
public final class NiFiHostExample {
    /**
     * Shared with the tests, which look the service up by this identifier.
     */
    static final String SERVICE_ID = "belvotro-service";
    private static final String USAGE = """
        usage: transform [--property name=value]... [--attribute name=value]... FILE...
               serve [--property name=value]... [--port N]""";

    private NiFiHostExample() {
    }

    public static void main(String[] args) throws Exception {
        // The first argument selects the mode; options and files are parsed from index 1.
        final String mode = args.length == 0 ? "" : args[0];
        final Map<String, String> properties = new LinkedHashMap<>();
        final Map<String, String> attributes = new LinkedHashMap<>();
        final List<Path> files = new ArrayList<>();
        int port = 8080;
        // Each flag consumes the following argument through ++i. Any other argument counts as a
        // file, even in serve mode, which ignores files.
        for (int i = 1; i < args.length; i++) {
            switch (args[i]) {
                case "--property" -> putPair(properties, args[++i]);
                case "--attribute" -> putPair(attributes, args[++i]);
                case "--port" -> port = Integer.parseInt(args[++i]);
                default -> files.add(Path.of(args[i]));
            }
        }
        // transform needs at least one file. Otherwise, unless the mode is serve, only the usage
        // text is printed.
        if (mode.equals("transform") && !files.isEmpty()) {
            transform(newRunner(properties), attributes, files, System.out);
        } else if (mode.equals("serve")) {
            final TestRunner runner = newRunner(properties);
            // The WAR path comes from the belvotro.ui.war system property, which must be set;
            // Path.of(null) throws NullPointerException.
            final Server server = serve(runner, port, Path.of(System.getProperty("belvotro.ui.war")));
            System.out.println("processor id: " + runner.getProcessor().getIdentifier());
            System.out.println("service id:   " + SERVICE_ID);
            System.out.println("base URL:     " + baseUrl(server));
            // Blocks main until the Jetty server stops.
            server.join();
        } else {
            System.out.println(USAGE);
        }
    }

    /** The processor with an enabled DefaultBelvoTroService under SERVICE_ID, and the given properties. */
    static TestRunner newRunner(Map<String, String> properties) throws Exception {
        final TestRunner runner = TestRunners.newTestRunner(TransformBelvoTro.class);
        final DefaultBelvoTroService service = new DefaultBelvoTroService();
        runner.addControllerService(SERVICE_ID, service);
        runner.enableControllerService(service);
        runner.setProperty(TransformBelvoTro.BELVOTRO_SERVICE, SERVICE_ID);
        // Properties are applied by name, for example script-text, after the service reference. A
        // --property belvotro-service=... therefore replaces it.
        properties.forEach(runner::setProperty);
        return runner;
    }

    /** One FlowFile a file, one run, then every FlowFile of each relationship. */
    static void transform(TestRunner runner, Map<String, String> attributes, List<Path> files, PrintStream out) throws Exception {
        // Validation runs before anything is queued. An invalid processor only prints each
        // explanation and never runs.
        final List<String> problems = validationErrors(runner);
        if (!problems.isEmpty()) {
            out.println("The processor is invalid:");
            problems.forEach(problem -> out.println("  " + problem));
            return;
        }
        for (Path file : files) {
            runner.enqueue(file, attributes);
        }
        // Triggers the processor once per queued file.
        runner.run(files.size());
        // Prints success, then original, then failure, each in the order the runner holds them.
        for (Relationship relationship : List.of(TransformBelvoTro.REL_SUCCESS, TransformBelvoTro.REL_ORIGINAL, TransformBelvoTro.REL_FAILURE)) {
            for (MockFlowFile flowFile : runner.getFlowFilesForRelationship(relationship)) {
                out.println("[" + relationship.getName() + "] " + flowFile.getAttribute("filename"));
                out.println("  mime.type = " + flowFile.getAttribute("mime.type"));
                flowFile.getAttributes().forEach((name, value) -> {
                    // Besides filename and mime.type, only attributes starting with belvotro. are
                    // printed.
                    if (name.startsWith("belvotro.")) {
                        out.println("  " + name + " = " + value);
                    }
                });
                // Content is decoded as UTF-8 whatever its mime.type.
                out.println(new String(flowFile.toByteArray(), StandardCharsets.UTF_8));
            }
        }
    }

    /** Jetty on localhost with the UI WAR under its own name, as NiFi deploys it. */
    static Server serve(TestRunner runner, int port, Path war) throws Exception {
        // Binds to localhost only; a port of 0 lets the system choose a free port.
        final Server server = new Server(new InetSocketAddress("localhost", port));
        final WebAppContext webApp = new WebAppContext();
        // The context path is the WAR file name without .war, so ui.war is served under /ui.
        webApp.setContextPath("/" + war.getFileName().toString().replaceFirst("\\.war$", ""));
        webApp.setWar(war.toString());
        // The web app finds its NiFiWebConfigurationContext under this servlet-context attribute
        // name.
        webApp.setAttribute("nifi-web-configuration-context", new RunnerConfigurationContext(runner));
        server.setHandler(webApp);
        server.start();
        return server;
    }

    static String baseUrl(Server server) {
        // Reads the port actually bound, which differs from the request when port 0 was given. It
        // is only meaningful after start.
        final int port = ((ServerConnector) server.getConnectors()[0]).getLocalPort();
        final String contextPath = ((WebAppContext) server.getHandler()).getContextPath();
        return "http://localhost:" + port + contextPath + "/api/belvotro";
    }

    private static List<String> validationErrors(TestRunner runner) {
        // Keeps only the explanations of invalid results; an empty list means the processor is
        // valid.
        return runner.validate().stream().filter(result -> !result.isValid()).map(ValidationResult::getExplanation).toList();
    }

    private static void putPair(Map<String, String> target, String pair) {
        final int separator = pair.indexOf('=');
        // separator < 1 rejects both a missing = (-1) and an empty name (0). The value may be
        // empty or contain =, so "a=b=c" maps a to "b=c". A repeated name keeps its last value.
        if (separator < 1) {
            throw new IllegalArgumentException("Expected name=value: " + pair);
        }
        target.put(pair.substring(0, separator), pair.substring(separator + 1));
    }

    /** NiFi's view of the one processor, with a revision that each update increments. */
    static final class RunnerConfigurationContext implements NiFiWebConfigurationContext {
        private final TestRunner runner;
        /**
         * Starts at 0 and is the revision clients must send with each update.
         */
        private long version;
        /**
         * Null until the first successful update, then the client ID from that update's revision.
         */
        private String clientId;

        RunnerConfigurationContext(TestRunner runner) {
            this.runner = runner;
        }

        @Override
        public ControllerService getControllerService(String serviceIdentifier, String componentId) {
            // Looks the service up by its identifier alone; componentId is not used.
            return runner.getControllerService(serviceIdentifier);
        }

        @Override
        public void saveActions(NiFiWebRequestContext requestContext, Collection<ConfigurationAction> actions) {
        }

        @Override
        public String getCurrentUserIdentity() {
            return "anonymous";
        }

        @Override
        public synchronized ComponentDetails updateComponent(NiFiWebConfigurationRequestContext requestContext, String annotationData,
                                                             Map<String, String> properties) {
            // Checked first, so an unknown processor ID fails as not found before any revision
            // check.
            processorId(requestContext);
            final Revision revision = requestContext.getRevision();
            // getVersion is a Long that may be null, and equals treats null as stale. With version
            // 3, a revision of 3 passes, while 2 or null throws InvalidRevisionException.
            if (revision == null || !Long.valueOf(version).equals(revision.getVersion())) {
                throw new InvalidRevisionException("Revision " + (revision == null ? null : revision.getVersion())
                    + " is stale, the current version is " + version);
            }
            // A null value removes the property and any other value sets it. Properties absent
            // from the map stay as they are.
            properties.forEach((name, value) -> {
                if (value == null) {
                    runner.removeProperty(name);
                } else {
                    runner.setProperty(name, value);
                }
            });
            // The version is bumped only after the properties are applied. The returned details
            // carry the new revision, so a client's next save must send version + 1.
            version++;
            clientId = revision.getClientId();
            return getComponentDetails(requestContext);
        }

        @Override
        public synchronized ComponentDetails getComponentDetails(NiFiWebRequestContext requestContext) {
            final String id = processorId(requestContext);
            final Map<String, ComponentDescriptor> descriptors = new LinkedHashMap<>();
            // Descriptors are keyed by name, in the order the processor lists them.
            for (PropertyDescriptor descriptor : runner.getProcessor().getPropertyDescriptors()) {
                descriptors.put(descriptor.getName(), new ComponentDescriptor.Builder()
                    .name(descriptor.getName())
                    .displayName(descriptor.getDisplayName())
                    .description(descriptor.getDescription())
                    .defaultValue(descriptor.getDefaultValue())
                    .build());
            }
            return new ComponentDetails.Builder()
                .id(id)
                .revision(new Revision(version, clientId, id))
                .name(runner.getProcessContext().getName())
                .type(runner.getProcessor().getClass().getName())
                .state("STOPPED")
                .properties(runner.getProcessContext().getAllProperties())
                .descriptors(descriptors)
                .validateErrors(validationErrors(runner))
                .build();
        }

        private String processorId(NiFiWebRequestContext requestContext) {
            final String id = runner.getProcessor().getIdentifier();
            // The runner hosts a single processor, so any ID other than its own is unknown.
            if (!id.equals(requestContext.getId())) {
                throw new ResourceNotFoundException("Unable to find processor with id '" + requestContext.getId() + "'");
            }
            return id;
        }
    }
}
