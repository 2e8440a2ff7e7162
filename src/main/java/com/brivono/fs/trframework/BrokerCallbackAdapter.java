/*
 * Chains broker configuration steps from an int result. In mode 0 a successful step writes the
 * configuration. In any other mode a success leads to a CallbackDispatcher, and the advanced
 * beacon info is read first when the config supports it. A nonzero result at either stage ends the
 * chain by reporting the config with that code to the BrokerConfigCallback.
 */
package com.brivono.fs.trframework;

public final class BrokerCallbackAdapter implements IntCallback {
    public final TRBroker session;
    public final TRBrokerConfig config;
    public final BrokerConfigCallback callback;
    public final int mode;
    public BrokerCallbackAdapter(TRBroker session, TRBrokerConfig config, BrokerConfigCallback callback, int mode) {
        this.mode = mode;
        this.session = session;
        this.config = config;
        this.callback = callback;
    }

    @Override
    public final void onResult(int result) {
        switch(this.mode) {
            case 0:
                BrokerStepCallback step;
                if (result == 0) {
                    // The write's result goes to a BrokerStepCallback in mode 1 that shares this
                    // session, config and final callback.
                    step = new BrokerStepCallback(this.session, this.config, this.callback, 1);
                    this.session.writeConfig(this.config, step);
                } else {
                    this.callback.onBrokerConfig(this.config, result);
                }

                return;
            default:
                if (result != 0) {
                    this.callback.onBrokerConfig(this.config, result);
                    return;
                }

                // The dispatcher is built before the branch so both paths below finish through it,
                // whether or not the extra read happens.
                CallbackDispatcher dispatcher = new CallbackDispatcher(this.callback, this.config, 8);
                if (this.config.isAdvancedBeaconSupported()) {
                    BrokerCommand command = BrokerCommand.AdvancedBeaconInfo;
                    ConfigReadCallback readCallback = new ConfigReadCallback(command, this.config, dispatcher, 1);
                    this.session.readCommand(command, readCallback);
                } else {
                    // Without advanced beacon support there is nothing to read, so the dispatcher
                    // is completed at once with success.
                    dispatcher.onResult(0);
                }
        }
    }
}
