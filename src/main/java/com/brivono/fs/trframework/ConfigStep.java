/*
 * Applies one broker reply to a TRBrokerConfig, with the index fixing which fields the bytes fill.
 * A reply is used only when the status is 0, the array is non-null and its length equals the
 * command's expected responseLength; otherwise the config is left as it was. The status is then
 * passed to the callback whether or not any field was written.
 */
package com.brivono.fs.trframework;

import binary.TRByteUtils;

import support.IntegerFilter;

public final class ConfigStep
        implements ByteResponseListener {
    public final int index;
    public final BrokerCommand command;
    public final TRBrokerConfig config;
    public final IntCallback callback;

    public ConfigStep(BrokerCommand command, TRBrokerConfig config, IntCallback callback, int index) {
        this.index = index;
        this.command = command;
        this.config = config;
        this.callback = callback;
    }

    // index selects which part of the config this response fills in
    @Override
    public final void onResponse(int status, byte[] response) {
        switch (index) {
            case 0:
                if (status == 0 && response != null && response.length == command.responseLength) {
                    config.powerUpTimeout = IntegerFilter.decode(response);
                }
                break;
            case 1:
                if (status == 0 && response != null && response.length == command.responseLength) {
                    config.batteryLevel = IntegerFilter.decode(response);
                }
                break;
            case 2:
                if (status == 0 && response != null && response.length == command.responseLength) {
                    // Index 2 reads three single bytes as unsigned values from 0 to 255 at offsets
                    // 0 to 2, then two 16-bit words at offsets 3 and 5, so it uses the first 7
                    // bytes.
                    config.batteryStatusFirstByte = response[0] & 0xFF;
                    config.batteryStatusSecondByte = response[1] & 0xFF;
                    config.batteryStatusThirdByte = response[2] & 0xFF;
                    config.batteryStatusFirstWord = TRByteUtils.readUInt16(0, response, 3);
                    config.batteryStatusSecondWord = TRByteUtils.readUInt16(0, response, 5);
                }
                break;
            default:
                if (status == 0 && response != null && response.length == command.responseLength) {
                    // Any index other than 0, 1 or 2 reads a 32-bit value from offset 0 into
                    // sessionTimeout.
                    config.sessionTimeout = TRByteUtils.readUInt32(0, response, 0);
                }
                break;
        }
        // Runs for rejected replies too, so the caller learns of a failure through the status
        // value alone.
        callback.onResult(status);
    }
}
