/*
 * Handles the two steps of the UUID lookup, picked by mode. Mode 0 reads an access token from the
 * token response and issues a GET for the UUID with a Bearer header. Mode 1 parses the UUID reply
 * and delivers it with status 200. Any other mode does nothing.
 */
package app.auth;

import app.display.ErrorDisplay;

import com.android.volley.Request;
import com.android.volley.Response;
import com.evrivo.developmentkit.ArcBlue;
import com.evrivo.developmentkit.OAuthCommunicator;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An implementation of the {@link Response.Listener} interface that handles
 * the JSON responses of the token and UUID requests.
 */
public final class UuidResponseHandler implements Response.Listener {
    public final OAuthCommunicator communicator;
    public final int mode;

    public UuidResponseHandler(OAuthCommunicator communicator, int mode) {
        this.communicator = communicator;
        this.mode = mode;
    }

    @Override
    public final void onResponse(Object response) {
        switch (mode) {
            case 0:
                String accessToken = "";
                try {
                    // A response without access_token, or one that is not JSON, leaves the token
                    // empty, and the UUID request is still sent.
                    accessToken = new JSONObject((String) response).getString("access_token");
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // The query values come from the communicator as they stand, with scope supplying
                // the email parameter.
                String uuidUrl = "https://" + communicator.host + "/api/GetUUIDV3/" +
                        "?confName=" + communicator.authorizationUrl +
                        "&siteName=" + communicator.siteName +
                        "&email=" + communicator.scope;
                HashMap<String, String> headers = new HashMap<>();
                headers.put("Authorization", "Bearer " + accessToken);
                communicator.sendRequest(uuidUrl, Request.Method.GET, null, headers, 1);
                break;
            case 1:
                String uuid = "";
                String serverName = "";
                boolean isSecureCard = false;
                if (response != null) {
                    try {
                        JSONObject jsonResponse = new JSONObject((String) response);
                        // A JSONException here keeps the empty defaults, so a malformed reply is
                        // still delivered with status 200; IsSecureCard is true only when its
                        // value reads "1".
                        uuid = String.valueOf(jsonResponse.get("UUID"));
                        serverName = String.valueOf(jsonResponse.get("ServerName"));
                        if (jsonResponse.has("IsSecureCard")) {
                            isSecureCard = String.valueOf(jsonResponse.get("IsSecureCard")).equals("1");
                        }
                    } catch (JSONException e) {
                    }
                    // Fills in the communicator's callback from the shared instance when none is
                    // set.
                    if (communicator.arcBlue == null) {
                        communicator.arcBlue = ArcBlue.instance;
                    }
                    ErrorDisplay.deliverResult(communicator.context, uuid, serverName, 200, isSecureCard);
                } else {
                    ErrorDisplay.deliverResult(communicator.context, null, null, 200, false);
                }
                break;
        }
    }
}
