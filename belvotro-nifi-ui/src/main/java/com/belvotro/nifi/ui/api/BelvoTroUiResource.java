/*
 * Serves the JSON endpoints behind a NiFi processor configuration screen: it reads and saves a
 * processor's settings through the NiFi web configuration context, runs transform previews, and
 * imports and exports mapping bundles. Request parsing and response bodies come from
 * BelvoTroUiSupport, while this class picks the engine, builds the NiFi request contexts and maps
 * each failure type to an HTTP status through errorMessage. The configuration context is read
 * again from a servlet context attribute on every call that needs it. The processor id, revision
 * and client id reach NiFi through anonymous request-context subclasses.
 */
package com.belvotro.nifi.ui.api;

import com.belvotro.BelvoTroEngine;
import com.belvotro.TransformRequest;
import com.belvotro.TransformResult;
import com.belvotro.bundle.BelvoTroMappingBundle;
import com.belvotro.bundle.BelvoTroMappingBundleLoader;
import com.belvotro.nifi.service.BelvoTroService;
import com.belvotro.nifi.ui.support.BelvoTroUiSupport;

import jakarta.servlet.ServletContext;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.WebApplicationException;
import jakarta.ws.rs.core.CacheControl;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.nifi.controller.ControllerService;
import org.apache.nifi.web.ClusterRequestException;
import org.apache.nifi.web.ComponentDetails;
import org.apache.nifi.web.HttpServletConfigurationRequestContext;
import org.apache.nifi.web.HttpServletRequestContext;
import org.apache.nifi.web.InvalidRevisionException;
import org.apache.nifi.web.NiFiWebConfigurationContext;
import org.apache.nifi.web.NiFiWebConfigurationRequestContext;
import org.apache.nifi.web.NiFiWebRequestContext;
import org.apache.nifi.web.ResourceNotFoundException;
import org.apache.nifi.web.Revision;
import org.apache.nifi.web.UiExtensionType;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Path("/belvotro")
@Produces(MediaType.APPLICATION_JSON)
public class BelvoTroUiResource {
    /**
     * Used for the failures that end as 500 and for bundle import errors. Not-found, conflict and
     * bad-request outcomes are not logged here.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(BelvoTroUiResource.class);

    /**
     * Both fields are injected per request by JAX-RS. The servlet context carries the NiFi
     * configuration context attribute, and the request is handed to the NiFi request contexts.
     */
    @Context private ServletContext servletContext;
    @Context private HttpServletRequest request;

    /**
     * An unknown processor id gives 404 and a cluster failure gives a logged 500. An
     * IllegalStateException from configurationContext is not caught here.
     */
    @GET @Path("/component/{processorId}")
    public Response getComponent(@PathParam("processorId") final String processorId) {
        try {
            final ComponentDetails details = configurationContext().getComponentDetails(requestContext(processorId));
            return noCache(Response.ok(BelvoTroUiSupport.toComponentResponse(details))).build();
        } catch (ResourceNotFoundException e) {
            throw new WebApplicationException(e, errorMessage(Response.Status.NOT_FOUND, e.getMessage()));
        } catch (ClusterRequestException e) {
            LOGGER.error("Unable to load BelvoTro component {}", processorId, e);
            throw new WebApplicationException(e, errorMessage(Response.Status.INTERNAL_SERVER_ERROR, e.getMessage()));
        }
    }

    /**
     * The body must carry the processor id, revision, client id, disconnect acknowledgement and
     * properties. Any IllegalArgumentException raised while parsing or updating becomes 400.
     */
    @POST @Path("/component") @Consumes(MediaType.APPLICATION_JSON)
    public Response saveComponent(final Map<String, Object> body) {
        try {
            final BelvoTroUiSupport.ComponentSave save = BelvoTroUiSupport.parseComponentSave(body);
            // NiFi checks the revision before applying the properties and returns the updated
            // details, which are shaped the same way as a GET response.
            final ComponentDetails details = configurationContext().updateComponent(
                    configurationRequestContext(save.processorId(), save.revision(), save.clientId(), save.disconnectedNodeAcknowledged()),
                    null,
                    save.properties());
            return noCache(Response.ok(BelvoTroUiSupport.toComponentResponse(details))).build();
        } catch (InvalidRevisionException e) {
            throw new WebApplicationException(e, errorMessage(Response.Status.CONFLICT, e.getMessage()));
        } catch (ResourceNotFoundException e) {
            throw new WebApplicationException(e, errorMessage(Response.Status.NOT_FOUND, e.getMessage()));
        } catch (ClusterRequestException e) {
            LOGGER.error("Unable to save BelvoTro component", e);
            throw new WebApplicationException(e, errorMessage(Response.Status.INTERNAL_SERVER_ERROR, e.getMessage()));
        } catch (IllegalArgumentException e) {
            throw new WebApplicationException(e, errorMessage(Response.Status.BAD_REQUEST, e.getMessage()));
        }
    }

    /**
     * The body is parsed into a PreviewSpec and turned into a TransformRequest before any engine
     * work starts, so malformed input fails as 400 without touching NiFi.
     */
    @POST @Path("/preview") @Consumes(MediaType.APPLICATION_JSON)
    public Response preview(final Map<String, Object> body) {
        try {
            final BelvoTroUiSupport.PreviewSpec previewSpec = BelvoTroUiSupport.parsePreview(body);
            final TransformRequest transformRequest = BelvoTroUiSupport.buildPreviewRequest(previewSpec);
            final long startNanos = System.nanoTime();
            // The label stays "direct-sdk" unless a controller service is found. It is returned to
            // the UI so the user sees which path produced the result.
            String engineMode = "direct-sdk";
            BelvoTroService controllerService = null;
            // The controller service is consulted only when an id is given. A missing
            // configuration context falls back to the direct engine, but an unknown or
            // non-BelvoTro service id throws IllegalArgumentException and ends as 400, not as a
            // fallback.
            if (BelvoTroUiSupport.trimToNull(previewSpec.controllerServiceId()) != null) {
                try {
                    controllerService = resolveControllerServiceIfAvailable(previewSpec.controllerServiceId());
                } catch (IllegalStateException e) {
                    LOGGER.debug("NiFi web configuration context unavailable for BelvoTro preview; falling back to direct SDK", e);
                }
            }
            final TransformResult result;
            if (controllerService != null) {
                engineMode = "controller-service";
                // Going through the service runs the preview with that service's configuration
                // rather than a default engine.
                result = controllerService.transform(transformRequest);
            } else {
                // Each direct preview builds its own engine and closes it with try-with-resources
                // when the call ends.
                try (BelvoTroEngine engine = new BelvoTroEngine()) { result = engine.transform(transformRequest); }
            }
            // Integer division truncates: 2,500,000 ns reports 2 ms, and sub-millisecond previews
            // report 0. The span also includes service lookup.
            final long executionTimeMs = (System.nanoTime() - startNanos) / 1_000_000L;
            return noCache(Response.ok(BelvoTroUiSupport.toPreviewResponse(result, engineMode, executionTimeMs))).build();
        } catch (IllegalArgumentException e) {
            throw new WebApplicationException(e, errorMessage(Response.Status.BAD_REQUEST, e.getMessage()));
        } catch (RuntimeException e) {
            LOGGER.error("BelvoTro preview failed", e);
            throw new WebApplicationException(e, errorMessage(Response.Status.INTERNAL_SERVER_ERROR, e.getMessage()));
        }
    }

    /**
     * Any content type is accepted, and the raw stream goes to BelvoTroMappingBundleLoader. The
     * response describes the parsed bundle and does not store it.
     */
    @POST @Path("/bundle/import") @Consumes(MediaType.WILDCARD)
    public Response importBundle(final InputStream input) {
        try {
            if (input == null) throw new IllegalArgumentException("Bundle content is required");
            final BelvoTroMappingBundle bundle = BelvoTroMappingBundleLoader.load(input);
            return noCache(Response.ok(BelvoTroUiSupport.toBundleResponse(bundle))).build();
        } catch (IllegalArgumentException e) {
            throw new WebApplicationException(e, errorMessage(Response.Status.BAD_REQUEST, e.getMessage()));
        } catch (RuntimeException e) {
            LOGGER.error("Failed to import BelvoTro bundle", e);
            throw new WebApplicationException(e, errorMessage(Response.Status.BAD_REQUEST, e.getMessage()));
        }
    }

    /**
     * The success body is raw zip bytes, but error responses from errorMessage still set their own
     * JSON type.
     */
    @POST @Path("/bundle/export") @Consumes(MediaType.APPLICATION_JSON) @Produces(MediaType.APPLICATION_OCTET_STREAM)
    public Response exportBundle(final Map<String, Object> body) {
        try {
            final BelvoTroUiSupport.BundleExport bundleExport = BelvoTroUiSupport.buildBundle(body);
            // The export response skips noCache, and only IllegalArgumentException becomes a JSON
            // error. Other failures go to the container's handling.
            final byte[] zipBytes = BelvoTroUiSupport.writeBundleZip(bundleExport.bundle());
            // The download name comes from BundleExport.fileName(), and the bundle returned by
            // buildBundle is written into zipBytes.
            return Response.ok(zipBytes, MediaType.APPLICATION_OCTET_STREAM_TYPE)
                    .header("Content-Disposition", "attachment; filename=\"" + bundleExport.fileName() + "\"")
                    .build();
        } catch (IllegalArgumentException e) {
            throw new WebApplicationException(e, errorMessage(Response.Status.BAD_REQUEST, e.getMessage()));
        }
    }

    /**
     * Returns null for a null or blank id, without contacting NiFi.
     */
    private BelvoTroService resolveControllerServiceIfAvailable(final String serviceId) {
        if (BelvoTroUiSupport.trimToNull(serviceId) == null) return null;
        // Lookup is by id plus the BelvoTroService class name. A null result and a result of
        // another type both throw IllegalArgumentException.
        final ControllerService service = configurationContext().getControllerService(serviceId, BelvoTroService.class.getName());
        if (service == null) throw new IllegalArgumentException("Controller service not found: " + serviceId);
        if (service instanceof BelvoTroService belvoTroService) return belvoTroService;
        throw new IllegalArgumentException("Controller service is not a BelvoTroService: " + serviceId);
    }

    /**
     * The context is looked up on each call rather than cached in a field.
     */
    private NiFiWebConfigurationContext configurationContext() {
        // If the attribute is absent or of another type, this throws IllegalStateException.
        // Preview catches that to fall back, and the other endpoints let it propagate.
        final Object attribute = servletContext.getAttribute("nifi-web-configuration-context");
        if (attribute instanceof NiFiWebConfigurationContext context) return context;
        throw new IllegalStateException("NiFi web configuration context is not available");
    }

    /**
     * Used only for reads. Apart from the overridden id, the request context is built from the
     * injected servlet request.
     */
    private NiFiWebRequestContext requestContext(final String processorId) {
        // getId is overridden so the id comes from the path parameter or the request body, not
        // from the servlet request.
        return new HttpServletRequestContext(UiExtensionType.ProcessorConfiguration, request) {
            @Override public String getId() { return processorId; }
        };
    }

    /**
     * The revision, client id and disconnect flag are captured from the parsed save body, so each
     * call builds a fresh context for one update.
     */
    private NiFiWebConfigurationRequestContext configurationRequestContext(final String processorId, final Long revision, final String clientId, final boolean disconnectedNodeAcknowledged) {
        return new HttpServletConfigurationRequestContext(UiExtensionType.ProcessorConfiguration, request) {
            @Override public String getId() { return processorId; }
            // The revision carries the client's version and client id. A stale version makes
            // updateComponent throw InvalidRevisionException, which becomes 409.
            @Override public Revision getRevision() { return new Revision(revision, clientId, processorId); }
            // Passes through the client's acknowledgement that a cluster node is disconnected.
            @Override public boolean isDisconnectionAcknowledged() { return disconnectedNodeAcknowledged; }
        };
    }

    /**
     * Builds a JSON body with a single "error" key. Callers wrap the result in a
     * WebApplicationException so the container sends it as the response.
     */
    private Response errorMessage(final Response.Status status, final String message) {
        final Map<String, Object> body = new LinkedHashMap<>();
        // A null or blank message is replaced by the status reason phrase, e.g. 404 becomes "Not
        // Found".
        body.put("error", message == null || message.isBlank() ? status.getReasonPhrase() : message);
        // Error responses also get the no-cache headers.
        return noCache(Response.status(status).type(MediaType.APPLICATION_JSON_TYPE).entity(body)).build();
    }

    /**
     * Responses are marked private, no-cache and no-store, so component settings and preview
     * output are not kept by caches.
     */
    private Response.ResponseBuilder noCache(final Response.ResponseBuilder builder) {
        final CacheControl cacheControl = new CacheControl();
        cacheControl.setPrivate(true);
        cacheControl.setNoCache(true);
        cacheControl.setNoStore(true);
        return builder.cacheControl(cacheControl);
    }
}
