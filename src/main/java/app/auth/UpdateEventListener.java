package app.auth;

/**
 * Callbacks fired as each update or check pass finishes.
 */
public interface UpdateEventListener {

    void onPartUpdationEnded();

    void onCompleteUpdationEnded();

    void onTransferableCheckEnded();

    void onRevokeCheckEnded();
}
