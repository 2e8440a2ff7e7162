package app.auth;

/**
 * Callbacks for reader discovery, connection, opcode reads and status changes.
 */
public interface DeviceEventListener {

    void onDeviceConnect(ReaderDevice device);

    void onOPcodeRead(ReaderDevice device, byte opcode);

    void onDeviceDisconnect(ReaderDevice device);

    void onNewDeviceFound(ReaderDevice device);

    void onUpdateDeviceFound(ReaderDevice device);

    void onStatusUpdate(int opcode);
}
