/*
 * Stand-in for NiFi 2's HttpServletRequestContext of nifi-custom-ui-utilities, whose jakarta-based
 * 2.x artifact no registry serves: only what this project's UI calls.
 */
package org.apache.nifi.web;

import jakarta.servlet.http.HttpServletRequest;

/** A UI extension's request context read from the servlet request. */
public class HttpServletRequestContext implements NiFiWebRequestContext {
    private final UiExtensionType extensionType;
    private final HttpServletRequest request;

    public HttpServletRequestContext(final UiExtensionType extensionType, final HttpServletRequest request) {
        this.extensionType = extensionType;
        this.request = request;
    }

    @Override
    public UiExtensionType getExtensionType() {
        return extensionType;
    }

    @Override
    public String getScheme() {
        return request.getScheme();
    }

    /** The component id, from the request parameter id. */
    @Override
    public String getId() {
        return request.getParameter("id");
    }

    protected HttpServletRequest getRequest() {
        return request;
    }
}
