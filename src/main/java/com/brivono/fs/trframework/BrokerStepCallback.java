/*
 * Runs a two-step broker configuration chain. Step 0 sends LockCalibration and chains through
 * ConfigStep2 and BrokerCallbackAdapter. Every later step may read module info before finishing
 * through the adapter. A nonzero result at either step goes straight to callback.onBrokerConfig.
 */
package com.brivono.fs.trframework;

public final class BrokerStepCallback implements IntCallback {
	public final TRBroker broker;
	public final TRBrokerConfig config;
    public final BrokerConfigCallback callback;
    public final int step;

	public BrokerStepCallback(TRBroker broker, TRBrokerConfig config, BrokerConfigCallback callback, int step) {
        this.step = step;
        this.broker = broker;
        this.config = config;
        this.callback = callback;
	}

    @Override
    public void onResult(int result) {
        switch (step) {
            case 0: {
                if (result == 0) {
                    BrokerCallbackAdapter adapter = new BrokerCallbackAdapter(broker, config, callback, 0);
                    BrokerConfigChain chain = new ConfigStep2(broker, adapter, config, 3);
                    BrokerCommand command = BrokerCommand.LockCalibration;
                    broker.sendCommand(command, new ConfigStep(command, config, chain, 2));
                } else {
                    callback.onBrokerConfig(config, result);
                }
                break;
            }
            default: {
                if (result == 0) {
                    BrokerCallbackAdapter adapter = new BrokerCallbackAdapter(broker, config, callback, 1);
                    // Module info is read only when all three flags are true.
                    boolean shouldUpdate = config.hasModuleInfo && config.readModuleInfo && config.moduleInfoEnabled;
                    if (shouldUpdate) {
                        BrokerCommand command = BrokerCommand.ModuleInfo;
                        // A module code of zero selects the command variant without a module code.
                        // The same flag is passed on to the response handler.
                        boolean isVersionThree = broker.commandState.response.deviceInfo.module.code == 0;
                        if (isVersionThree) {
                            command = BrokerCommand.ModuleInfoWithoutModuleCode;
                        }
                        broker.sendCommand(command, new BrokerConfigResponseHandler(command, isVersionThree, config, adapter));
                    } else {
                        // Skipping the read calls the adapter with 0, so completion takes the same
                        // path as a successful read.
                        adapter.onResult(0);
                    }
                } else {
                    callback.onBrokerConfig(config, result);
                }
            }
        }
    }
}
