/*
 * Like ConfigStep, applies one broker reply to a TRBrokerConfig, here for the identity string and
 * the extended setup block. The bytes are used only when the status is 0 and the reply has exactly
 * the command's responseLength, and the callback gets the status either way.
 */
package com.brivono.fs.trframework;

import binary.TRByteUtils;

import support.IntegerFilter;

public final class ConfigStepExtended
    implements ByteResponseListener {
    public final int index;
    public final BrokerCommand command;
    public final TRBrokerConfig config;
    public final IntCallback callback;

    public ConfigStepExtended(BrokerCommand command, TRBrokerConfig config, IntCallback callback, int index) {
        this.index = index;
        this.command = command;
        this.config = config;
        this.callback = callback;
    }

    @Override
    public final void onResponse(int status, byte[] response) {
        switch (index) {
            case 0:
                if (status == 0 && response != null && response.length == command.responseLength) {
                    // decodeRange over 0 and 16 gives the id string, and byte 16, kept as a signed
                    // byte, gives its type, so the reply needs at least 17 bytes.
                    config.idString = IntegerFilter.decodeRange(response, 0, 16);
                    config.idStringType = response[16];
                }
                break;
            default:
                if (status == 0 && response != null && response.length == command.responseLength) {
                    // Four 16-bit words at offsets 0, 2, 4 and 6 are followed by three unsigned
                    // bytes at offsets 8 to 10, using 11 bytes in all.
                    config.extendedSetupHeader = TRByteUtils.readUInt16(0, response, 0);
                    config.extendedSetupFirstWord = TRByteUtils.readUInt16(0, response, 2);
                    config.extendedSetupSecondWord = TRByteUtils.readUInt16(0, response, 4);
                    config.extendedSetupThirdWord = TRByteUtils.readUInt16(0, response, 6);
                    config.extendedSetupFirstByte = response[8] & 0xFF;
                    config.extendedSetupSecondByte = response[9] & 0xFF;
                    config.extendedSetupThirdByte = response[10] & 0xFF;
                }
                break;
        }
        callback.onResult(status);
    }
}
