/*
 * Runs a chain of broker configuration requests as a series of IntCallbacks. Each step sends one
 * request and hands it a new callback for the next step. A zero result moves the chain on, and any
 * other result goes straight to nextCallback and ends the chain. Step 0 sends the command id, step
 * 1 sends the encoded mode bytes, step 2 sends the key block, step 3 sends Upi and the default
 * step sends TestStamp. Steps 2 and the default hand off to ConfigStep2.
 */
package com.brivono.fs.trframework;

import util.TRByteUtils;

public final class BrokerCommandStep implements IntCallback {
	public final TRBroker broker;
	public final IntCallback nextCallback;
	public final TRBrokerConfig config;
    public final int step;

	public BrokerCommandStep(TRBroker broker, IntCallback nextCallback, TRBrokerConfig config, int step) {
        this.step = step;
        this.broker = broker;
        this.nextCallback = nextCallback;
        this.config = config;
	}

    @Override
    public void onResult(int result) {
        switch (step) {
            case 0: {
                if (result == 0) {
                    broker.sendRequest(config.commandId, new BrokerCommandStep(broker, nextCallback, config, 1));
                } else {
                    nextCallback.onResult(result);
                }
                break;
            }
            case 1: {
                if (result == 0) {
                    BrokerCommandStep chain = new BrokerCommandStep(broker, nextCallback, config, 2);
                    byte[] raw;

                    // Example sizes: neither flag gives 2 bytes (mode, flags). Compact only gives
                    // 3 bytes, adding extra. Extended gives 3+4=7 bytes: mode, flags, extra, then
                    // valueA and valueB as two bytes each.
                    int size = 2;
                    if (config.hasCompact || config.hasExtended) {
                        size = 3;
                    }
                    if (config.hasExtended) {
                        size += 4;
                    }
                    raw = new byte[size];

                    TRByteUtils.putByte(raw,0, config.mode);
                    TRByteUtils.putByte(raw,1, config.flags);

                    int index = 2;
                    if (config.hasExtended || config.hasCompact) {
                        TRByteUtils.putByte(raw,index++, config.extra);
                    }
                    if (config.hasExtended) {
                        TRByteUtils.putShort(0,raw,index, config.valueA);
                        index += 2;
                        TRByteUtils.putShort(0,raw, index, config.valueB);
                    }
                    broker.sendBytes(4294901818L, raw, chain);
                } else {
                    nextCallback.onResult(result);
                }
                break;
            }
            case 2: {
                if (result == 0) {
                    ConfigStep2 chain = new ConfigStep2(broker, nextCallback, config, 4);
                    // Without the extended flag no key is sent. The chain is advanced at once with
                    // 0, so the chain continues in the same call.
                    if (!config.hasExtended) {
                        chain.onResult(0);
                        return;
                    }
                    byte[] raw = new byte[17];
                    // A key is copied only when it is exactly 16 bytes long. Byte 16 always
                    // carries keyIndex.
                    if (config.key != null && config.key.length == 16) {
                        System.arraycopy(config.key,0,raw,0,config.key.length);
                    }
                    raw[16] = config.keyIndex;
                    broker.sendBytes(4294901854L, raw, chain);
                } else {
                    nextCallback.onResult(result);
                }
                break;
            }
            case 3: {
                if (result == 0) {
                    BrokerCommandStep chain = new BrokerCommandStep(broker, nextCallback, config, 4);
                    BrokerCommand command = BrokerCommand.Upi;
                    broker.sendCommand(command, new ConfigStep(command, config, chain, 3));
                } else {
                    nextCallback.onResult(result);
                }
                break;
            }
            // Covers step 4 and any higher step value.
            default: {
                if (result == 0) {
                    ConfigStep2 chain = new ConfigStep2(broker, nextCallback, config, 5);
                    BrokerCommand command = BrokerCommand.TestStamp;
                    broker.sendCommand(command, new ConfigCallbacks(broker, command, config, chain));
                } else {
                    nextCallback.onResult(result);
                }
            }
        }
    }
}
