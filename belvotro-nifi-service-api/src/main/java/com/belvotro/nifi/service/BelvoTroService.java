/*
 * Defines a NiFi controller service contract that turns one TransformRequest into a
 * TransformResult per call and reports a version string.
 */
package com.belvotro.nifi.service;

import com.belvotro.TransformRequest;
import com.belvotro.TransformResult;

import org.apache.nifi.controller.ControllerService;

public interface BelvoTroService extends ControllerService {

    /** Run a single transformation. */
    TransformResult transform(TransformRequest request);

    /** Native library version. */
    String nativeVersion();
}
