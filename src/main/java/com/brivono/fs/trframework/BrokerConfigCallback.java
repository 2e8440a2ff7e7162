/*
 * Callback that receives a broker config together with an integer status code.
 */
package com.brivono.fs.trframework;

public interface BrokerConfigCallback {
    void onBrokerConfig(TRBrokerConfig config, int status);
}
