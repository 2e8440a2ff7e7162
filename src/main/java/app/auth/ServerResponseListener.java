/*
 * Callback that receives a server response as a String.
 */
package app.auth;

public interface ServerResponseListener {
    void onServerResponseReceived(String str);
}
