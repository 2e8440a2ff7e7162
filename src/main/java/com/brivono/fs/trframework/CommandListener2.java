/*
 * Listener told when a broker command finishes, along with its command state.
 */
package com.brivono.fs.trframework;

public interface CommandListener2 {
    void onCommandComplete(TRBroker broker, CommandState state);
}
