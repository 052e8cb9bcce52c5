/*
 * A NiFi controller service that creates one BelvoTroEngine when enabled, passes transform and
 * native-version calls to it, and closes it when disabled. The engine lives in a volatile field,
 * so processor threads see the instance that the lifecycle methods set or clear. Calls made before
 * enabling or after disabling throw IllegalStateException.
 */
package com.belvotro.nifi.service.impl;

import com.belvotro.BelvoTroEngine;
import com.belvotro.TransformRequest;
import com.belvotro.TransformResult;
import com.belvotro.nifi.service.BelvoTroService;

import org.apache.nifi.annotation.documentation.CapabilityDescription;
import org.apache.nifi.annotation.documentation.Tags;
import org.apache.nifi.annotation.lifecycle.OnDisabled;
import org.apache.nifi.annotation.lifecycle.OnEnabled;
import org.apache.nifi.controller.AbstractControllerService;
import org.apache.nifi.controller.ConfigurationContext;

/**
 * Controller service that holds a shared BelvoTro engine while enabled.
 */
@Tags({"belvotro", "transform", "mapping"})
@CapabilityDescription("Provides shared access to a native-backed BelvoTro engine for NiFi processors.")
public class DefaultBelvoTroService extends AbstractControllerService implements BelvoTroService {

    private volatile BelvoTroEngine engine;

    @OnEnabled
    public void onEnabled(final ConfigurationContext context) {
        this.engine = new BelvoTroEngine();
    }

    @OnDisabled
    public void onDisabled() {
        // Reading the field once into a local means the null check and close act on the same
        // instance.
        final BelvoTroEngine existing = this.engine;
        if (existing != null) {
            existing.close();
            // Clearing the field after close sends later calls to the not-enabled exception
            // instead of a closed engine.
            this.engine = null;
        }
    }

    @Override
    public TransformResult transform(final TransformRequest request) {
        // The single read keeps the null check and the call on one engine even if onDisabled
        // clears the field in between.
        final BelvoTroEngine existing = this.engine;
        if (existing == null) {
            throw new IllegalStateException("BelvoTroService is not enabled");
        }
        return existing.transform(request);
    }

    @Override
    public String nativeVersion() {
        final BelvoTroEngine existing = this.engine;
        if (existing == null) {
            throw new IllegalStateException("BelvoTroService is not enabled");
        }
        return existing.nativeVersion();
    }
}
