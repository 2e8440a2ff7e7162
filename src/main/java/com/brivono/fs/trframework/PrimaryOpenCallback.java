/*
 * Handles the end of a primary open attempt: the device is first removed from the framework's
 * registry, then the request is either retried or finished. A retry happens only when the request
 * allows it and the error carries one of the two listed underlying codes; it reuses the operation
 * config and wraps this callback with the tokens. Otherwise finishPrimaryOpen receives the error,
 * the config's device and the tokens.
 */
package com.brivono.fs.trframework;

import java.util.ArrayList;

public final class PrimaryOpenCallback
    implements TRMessageMarker {
    public final TRFramework framework;
    public final DKPrimaryOpenRequest request;
    public final OperationConfig config;
    public final TRFramework.DKPrimaryOpenDelegate delegate;

    public PrimaryOpenCallback(
        TRFramework framework,
        DKPrimaryOpenRequest request,
        OperationConfig config,
        TRFramework.DKPrimaryOpenDelegate delegate) {
        this.framework = framework;
        this.request = request;
        this.config = config;
        this.delegate = delegate;
    }

    public final void onPrimaryOpened(TRDevice device, TRError error, ArrayList tokens) {
        framework.deviceRegistry.removeDevice(device);

        // only these underlying error codes are retried
        boolean canRetry = false;
        if (request.retryAllowed && error != null) {
            Long underlyingError = error.getAdditionalInfoLong("TRFrameworkUnderlyingError");
            // A missing error or missing underlying code means no retry, so an open that ends with
            // a null error always finishes directly.
            if (underlyingError != null) {
                int code = underlyingError.intValue();
                canRetry = code == 36903 || code == 36982;
            }
        }
        boolean shouldRetry = canRetry;

        if (shouldRetry) {
            TRBroker.retryOperation(config, new PrimaryOpenRetryCallback(this, tokens));
        } else {
            ArrayList saveTokens = tokens;
            framework.finishPrimaryOpen(request, delegate, error, config.device, null, saveTokens);
        }
    }
}
