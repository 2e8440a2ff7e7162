/*
 * Passes one opcode and subcode pair to each listener in ResponseParser's shared list in order,
 * with a one-millisecond pause after each; a null list sends nothing.
 */
package app.auth;

import java.util.ArrayList;

import ql.ResponseParser;

public final class OpCodeNotifier implements Runnable {
    public final byte opCode;
    public final byte subCode;

    @Override
    public final void run() {
        ArrayList listeners = ResponseParser.bleCommListeners;
        if (listeners == null) {
            return;
        }
        for (BleCommListener listener : (ArrayList<BleCommListener>) listeners) {
            listener.onBleCommOpCode(opCode, subCode);
            try {
                // An interrupt during the pause is ignored and the loop goes on to the next
                // listener.
                Thread.sleep(1L);
            } catch (InterruptedException ex) {
            }
        }
    }

    public OpCodeNotifier(byte opCode, byte subCode) {
        this.opCode = opCode;
        this.subCode = subCode;
    }
}
