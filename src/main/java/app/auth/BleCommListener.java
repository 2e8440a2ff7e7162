package app.auth;

/**
 * Callbacks for one BLE comm exchange (start, op codes, data in and out, end), plus connect and
 * disconnect events.
 */
public interface BleCommListener {
    void onBleCommStart(final byte opCode); // Comm exchange started
    void onBleCommOpCode(final byte opCode, final byte response); // Op code and response code received
    void onBleCommDataIn(final byte opCode, final byte[] data); // Data received for an op code
    void onBleCommDataOut(final byte opCode, final byte[] data, final int responseLen); // Data sent
    void onBleCommEnd(final int resultCode); // Comm exchange ended
    void onBleCommConnect(); // BLE connected
    void onBleCommDisconnected(final boolean userDisconnect); // BLE disconnected
}
