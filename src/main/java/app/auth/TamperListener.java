/*
 * Single-method callback interface that passes one int argument to its implementer.
 */
package app.auth;

public interface TamperListener {
    void onTamperAndIntrusionDetected(int s);
}
