/* Stand-in for the react-native-navigation host (not in this repository): only the members the app calls. */
package com.reactnativenavigation.react;

/** Passes each result on to the wrapped listener. */
public class CommandListenerAdapter implements CommandListener {
    private final CommandListener listener;

    public CommandListenerAdapter(CommandListener listener) {
        this.listener = listener;
    }

    @Override
    public void onSuccess(String childId) {
        listener.onSuccess(childId);
    }

    @Override
    public void onError(String message) {
        listener.onError(message);
    }
}
