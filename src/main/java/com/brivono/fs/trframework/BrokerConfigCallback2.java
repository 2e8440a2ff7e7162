/*
 * Stores a successfully read TRBrokerConfig in the first slot of a caller-owned array, then passes
 * the result code on to the next IntCallback.
 */
package com.brivono.fs.trframework;

public final class BrokerConfigCallback2 implements BrokerConfigCallback {
    public final int mode;

    public final IntCallback nextCallback;
    public final TRBrokerConfig[] configs;

    public BrokerConfigCallback2(TRBrokerConfig[] configs, IntCallback nextCallback, int mode) {
        this.mode = mode;
        this.configs = configs;
        this.nextCallback = nextCallback;
    }

    @Override
    public final void onBrokerConfig(TRBrokerConfig config, int result) {
            TRBrokerConfig[] results = this.configs;
            IntCallback next = this.nextCallback;
        // Both modes behave the same. configs[0] is written only when result is 0 and keeps its
        // earlier contents on failure, while next receives the result either way. The array needs
        // at least one element.
        switch(this.mode) {
            case 0:
            default:
                if (result == 0) {
                    results[0] = config;
                }

                IntCallback.deliver(next, result);
                break;
            case 1:
                if (result == 0) {
                    results[0] = config;
                }

                IntCallback.deliver(next, result);
        }
    }
}
