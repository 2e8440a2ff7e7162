/*
 * Callback that receives an int value when a generation thread completes.
 */
package app.auth;

public interface GenThreadListener {
    void onGenThreadCompleted(int i);
}
