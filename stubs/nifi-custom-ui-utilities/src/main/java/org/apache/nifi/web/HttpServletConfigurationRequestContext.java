/*
 * Stand-in for NiFi 2's HttpServletConfigurationRequestContext of nifi-custom-ui-utilities, whose
 * jakarta-based 2.x artifact no registry serves: only what this project's UI calls.
 */
package org.apache.nifi.web;

import jakarta.servlet.http.HttpServletRequest;

/** A configuration request context: the revision comes from the request parameters. */
public class HttpServletConfigurationRequestContext extends HttpServletRequestContext implements NiFiWebConfigurationRequestContext {

    public HttpServletConfigurationRequestContext(final UiExtensionType extensionType, final HttpServletRequest request) {
        super(extensionType, request);
    }

    /** The revision of the request parameters revision and clientId. */
    @Override
    public Revision getRevision() {
        final String version = getRequest().getParameter("revision");
        return new Revision(version == null ? null : Long.valueOf(version), getRequest().getParameter("clientId"), getId());
    }
}
