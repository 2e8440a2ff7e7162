/*
 * Builds and queues one Volley string request per call, passing the headers and form parameters to
 * ParamsStringRequest. Responses go to UuidResponseHandler, tagged with the caller's type, and
 * errors go to UuidErrorListener.
 */
package com.evrivo.developmentkit;

import android.content.Context;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

import java.util.Map;
import java.util.concurrent.TimeUnit;

import app.auth.ParamsStringRequest;
import app.auth.UuidErrorListener;
import app.auth.UuidResponseHandler;

public class OAuthCommunicator {
    public String authorizationUrl;
    public String clientId;
    public String tokenUrl;
    public String scope;
    public Context context;
    public ArcBlue arcBlue;

    public OAuthCommunicator(Context context, String clientId, String authUrl, String tokenUrl, String scope) {
        this.context = context;
        this.clientId = clientId;
        this.authorizationUrl = authUrl;
        this.tokenUrl = tokenUrl;
        this.scope = scope;
    }

    public final void sendRequest(String url, int method, Map headers, Map params, int type) {

        // Each call creates its own request queue. The timeout is 2000 seconds (2,000,000 ms),
        // with zero retries and a backoff multiplier of 1.0.
        RequestQueue requestQueue = Volley.newRequestQueue(this.context);
        Request<String> stringRequest = new ParamsStringRequest(method, url, new UuidResponseHandler(this, type), new UuidErrorListener(this), headers, params);
        stringRequest.setRetryPolicy(new DefaultRetryPolicy((int) TimeUnit.SECONDS.toMillis(2000), 0, 1.0f));
        requestQueue.add(stringRequest);
    }
}
