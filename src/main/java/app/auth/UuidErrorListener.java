/*
 * Reports a failed request through ErrorDisplay.deliverResult with no UUID or server name, passing
 * the HTTP status code when the error carries a network response and 999 when it does not.
 */
package app.auth;

import app.display.ErrorDisplay;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.evrivo.developmentkit.OAuthCommunicator;

/**
 * An implementation of the {@link Response.ErrorListener} interface that
 * handles errors from requests sent to the Web.
 */
public final class UuidErrorListener implements Response.ErrorListener {
    public final OAuthCommunicator communicator;

    public UuidErrorListener(OAuthCommunicator communicator) {
        this.communicator = communicator;
    }

    @Override
    public final void onErrorResponse(VolleyError error) {

        NetworkResponse response = error.networkResponse;
        if (response != null) {
            ErrorDisplay.deliverResult(communicator.context, null, null, response.statusCode, false);
        } else {
            ErrorDisplay.deliverResult(communicator.context, null, null, 999, false);
        }
    }
}
