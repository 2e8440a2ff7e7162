/*
 * Delivers one communication event to a list of listeners when run, usually on whatever thread or
 * executor the task is handed to. Branches 0 and 1 send a byte[] payload to the BleCommListener
 * list kept in ResponseParser, as inbound or outbound data. Any other branch sends a ReaderDevice
 * and an opcode to the OpcodeListener list kept in AppSettings. Listeners are called in list
 * order.
 */
package app.auth;

import java.util.ArrayList;

import ql.ResponseParser;

public final class CommEventTask implements Runnable {
    // branch:
    // 0: listener.onBleCommDataIn(header, payload) – payload byte[]
    // 1: listener.onBleCommDataOut(header, payload, soc) – payload byte[]
    // иначе: listener.onOPcodeRead(device, opCode) – payload ReaderDevice
    public final int branch;
    public final byte header;
    public final Object payload;

    /**
     * The caller picks branch, and with a byte[] payload it must be 0 or 1. Any other value makes
     * run cast the payload to ReaderDevice.
     */
    public CommEventTask(byte header, byte[] payload, int branch) {
        this.branch = branch;
        this.header = header;
        this.payload = payload;
    }

    /**
     * Fixes branch at 2 so run takes the default case, and stores the opcode in header, which is
     * handed back as the opcode.
     */
    public CommEventTask(ReaderDevice device, byte opCode) {
        this.branch = 2;
        this.payload = device;
        this.header = opCode;
    }

    @Override
    public final void run() {
        switch (branch) {
            case 0: {
                // The static list is read when the task runs, not when it is built. A null list
                // means no event is delivered.
                ArrayList listeners = ResponseParser.commListeners;
                if (listeners != null) {
                    for (BleCommListener listener : (ArrayList<BleCommListener>) listeners) {
                        listener.onBleCommDataIn(header, (byte[]) payload);
                        // кратковременная пауза
                        try {
                            // Pauses 1 ms after each listener. An interrupt only ends that pause,
                            // and delivery goes on to the next listener.
                            Thread.sleep(1L);
                        } catch (InterruptedException e) {
                        }
                    }
                }
                return;
            }
            case 1: {
                ArrayList listeners = ResponseParser.commListeners;
                if (listeners != null) {
                    for (BleCommListener listener : (ArrayList<BleCommListener>) listeners) {
                        // ResponseParser.soc is read at delivery time, once per listener, not when
                        // the task was created.
                        listener.onBleCommDataOut(header, (byte[]) payload, ResponseParser.soc);
                        // кратковременная пауза
                        try {
                            Thread.sleep(1L);
                        } catch (InterruptedException e) {
                        }
                    }
                }
                return;
            }
            default: {
                // Opcode events use a separate list, held in AppSettings rather than
                // ResponseParser.
                ArrayList listeners = AppSettings.opcodeListeners;
                if (listeners != null) {
                    for (OpcodeListener listener : (ArrayList<OpcodeListener>) listeners) {
                        listener.onOPcodeRead((ReaderDevice) payload, header);
                        // кратковременная пауза
                        try {
                            Thread.sleep(1L);
                        } catch (InterruptedException e) {
                        }
                    }
                }
                return;
            }
        }
    }

}
