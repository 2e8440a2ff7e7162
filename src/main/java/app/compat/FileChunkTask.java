/*
 * Serves two unrelated roles through one target object. As a readable region it feeds digests from
 * a slice of a FileChannel that starts at offset. As a device callback it drives a TRBroker
 * session start and its disconnect handling. Each method casts target to the type it needs, so a
 * task built for one role fails with ClassCastException in the other. In the broker role, offset
 * holds a delay before connecting.
 */
package app.compat;

import com.brivono.fs.trframework.CommandState;
import com.brivono.fs.trframework.ConnectionError;
import com.brivono.fs.trframework.BrokerDevice;
import com.brivono.fs.trframework.GattConnection;
import com.brivono.fs.trframework.TRBroker;
import com.brivono.fs.trframework.DeviceCallback;
import com.brivono.fs.trframework.ConnectCallback;
import com.brivono.fs.trframework.DeviceConnection;
import com.brivono.fs.trframework.BluetoothUtils;
import com.brivono.fs.trframework.StateSwitchMap;

import java.io.IOException;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.security.MessageDigest;
import java.util.Objects;
import java.util.UUID;

import app.camera.session.BitUtils;

import app.auth.AppSettings;

import parser.ResponseParser;

import status.ScanStatus;

import app.tasks.TaskDispatcher;

import actions.SessionAction;

public final class FileChunkTask implements ParcelCreator, DeviceCallback {

  public final long offset;
  public final long length;
  public final Object target;

  public FileChunkTask(Object target, long offset, long length) {
    this.target = target;
    this.offset = offset;
    this.length = length;
  }

  @Override
  public final long size() {
    return this.length;
  }

  @Override
  public final void feedDigests(MessageDigest[] messageDigests, long position, int size) throws IOException {
    // The mapping starts at offset plus position, so position is relative to the region: with
    // offset 100 and position 20, mapping begins at file byte 120.
    long start = this.offset;
    MappedByteBuffer buffer =
      ((FileChannel) this.target).map(
        FileChannel.MapMode.READ_ONLY,
        start + position,
        (long) size
      );
    buffer.load();
    int count = messageDigests.length;

    for (int i = 0; i < count; ++i) {
      // Each update consumes the buffer up to its limit, so rewinding lets every digest see the
      // same bytes.
      buffer.position(0);
      messageDigests[i].update(buffer);
    }
  }

  @Override
  public final void handleDevice(BrokerDevice device) {
    TRBroker broker = (TRBroker) this.target;
    if (broker.cancelled) {
      UUID uuid = TRBroker.SERVICE_UUID;
      broker.handleCancel();
    } else {
      // Cancellation is checked again after the pause because it may be set while waiting; a delay
      // of zero or less skips both the pause and the second check.
      long delay = this.offset;
      if (delay > 0L) {
        UUID uuid = TRBroker.SERVICE_UUID;
        ResponseParser.pause(delay);
        broker = (TRBroker) this.target;
        if (broker.cancelled) {
          broker.handleCancel();
          return;
        }
      }

      broker = (TRBroker) this.target;
      ConnectCallback callback = new ConnectCallback(this);
      Objects.requireNonNull(broker);
      DeviceConnection connection = broker.connection;
      SessionAction action = new SessionAction(broker, callback, 9);
      GattConnection session = BluetoothUtils.getOrCreateSession(connection);
      // With no session nothing is posted, and this callback ends without retrying or finishing.
      if (session != null) {
        ResponseParser.post(new TaskDispatcher(session, action, 27));
      }
    }
  }

  @Override
  public final void handleDeviceUpdate(BrokerDevice device, ScanStatus status) {
    device.close();
    AppSettings.checkNotNull(status);
    TRBroker broker = (TRBroker) this.target;
    int sessionState = broker.state;
    UUID uuid = TRBroker.SERVICE_UUID;
    CommandState command = broker.commandState;
    command.lastStatus = status;
    // convert state to error code
    int code = command.errorCode;
    // A non-zero code recorded earlier is kept; otherwise one is derived from the session state,
    // and states outside the listed cases leave it at zero.
    if (code == 0) {
      switch (StateSwitchMap.ordinals[BitUtils.indexOf(sessionState)]) {
        case 4:
        case 5:
        case 6:
        case 7:
          ConnectionError error =
              (command.lastStatus == null || command.lastStatus.error == null)
              ? null
              : (ConnectionError) command.lastStatus.error;
          // This default applies to any error other than Timeout and to no error at all.
          code = 39471;
          if (error != null) {
            switch (error) {
              case Timeout:
                code = 39457;
                break;
              default:
                code = 39471;
            }
          }
          break;
        case 1:
        case 2:
        case 3:
          code = 39447;
          break;
      }
    }

    command.errorCode = code;
    ((TRBroker) this.target).commandState.session.disconnected.set(true);
    if (((TRBroker) this.target).canRetry()) {
      ((TRBroker) this.target).retry("doStartSession.onDisconnected");
    } else {
      ((TRBroker) this.target).finish();
    }
  }
}
