/*
 * Broker subclass that reads a characteristic under a watchdog timer, decrypts notifications, and
 * encrypts outgoing payloads except for type 48 frames. Before a command, a missing session token
 * triggers a tethering ID request, which seeds the session with the cached value as challenge and
 * a fresh random nonce. The start response yields the tethering ID when the session options
 * require one.
 */
package com.brivono.fs.trframework;

import android.bluetooth.BluetoothGattCharacteristic;

import java.util.Objects;

import app.auth.AppSettings;
import bytes.IntegerFilter;
import callbacks.DelegateRunnable;
import codec.DecodedResult;
import mlkit.vision.encoders.ConversionUtils;
import dispatch.ResponseParser;
import app.tasks.TaskDispatcher;
import text.StringBuilderUtils;
import util.TRByteUtils;

public final class TetheringCommand extends TRBroker {
   public static final int DEFAULT_STATUS;
   /**
    * Holds the last characteristic value: it is cleared when each read starts and is used as the
    * challenge and as the session's lastValue.
    */
   public byte[] cachedValue = null;

   static {
      DEFAULT_STATUS = 0;
   }

   public TetheringCommand(DeviceConnection connection) {
      super(connection);
   }

   @Override
   public final void readCharacteristic(BrokerDevice device, ReadyCallback callback) {
      this.cachedValue = null;
      BluetoothGattCharacteristic characteristic = this.characteristic;
      if(characteristic == null) {
         ((DelegateRunnable)callback).complete();
      } else {
         long timeout = this.state.sessionConfig.readTimeout;
         CharacteristicValueCallback valueCallback = new CharacteristicValueCallback(this, callback);
         GattConnection connection = BluetoothUtils.getOrCreateSession(device);
         if(connection != null) {
            // Registers the pending read under the characteristic's key, starts a watchdog timer
            // named by the bucket with the session read timeout, then posts the read. With no
            // connection, none of this happens and callback is not called.
            String bucket = connection.watchdogBucket(characteristic, "UUBluetoothReadCharacteristicValueWatchdogBucket");
            PendingReadCallback pending = new PendingReadCallback(connection, bucket, valueCallback, 2);
            connection.readCallbacks.put(connection.characteristicKey(characteristic), pending);
            DelayedTimer.startTimer(bucket, timeout, connection.device, new GattTimeoutHandler(connection, 0));
            ResponseParser.post(new TaskDispatcher(connection, characteristic, 26));
         }
      }
   }

   @Override
   public final void handleNotification(byte[] payload, ByteReadCallback callback) {
      DecodedResult result = AppSettings.decrypt(this.session, payload);
      TRBroker.notifyBytes(callback, result.status, result.data);
   }

   @Override
   public final byte[] encryptPayload(byte[] payload) {
      // Frames of type 48 are sent as they are
      return this.session.header.command == 48?payload:AppSettings.encrypt(this.session, payload);
   }

   @Override
   public final PacketWriter buildStartPacket() {
      // The packet holds a single byte, the session's start code, written straight into the buffer
      // after room is ensured.
      PacketWriter packet = new PacketWriter(12, 12);
      byte startCode = this.session.startCode;
      packet.ensureCapacity(1);
      int position = packet.position;
      packet.buffer[position] = startCode;
      packet.position = position + 1;
      return packet;
   }

   @Override
   public final int parseStartResponse(byte[] frame) {
      // The ID is cleared first, so a failed parse never leaves the previous one in place.
      this.state.tetheringId = null;
      int length = frame.length;
      int status = 0;
      // With requiresTetheringId set, a frame of 10 or more bytes whose first byte is 56 has its
      // ID extracted from offset 2 and gets status 39676. Any other frame, or a null extraction,
      // is logged and gets 39477. Empty frames, or options without the requirement, give 0, and
      // every result passes through resolveStatus.
      if(length >= 1) {
         int subCommand = frame[0] & 255;
         CommandState state = this.state;
         if(state.sessionConfig.options.requiresTetheringId) {
            if(subCommand == 56 && frame.length >= 10) {
               state.tetheringId = IntegerFilter.extract(frame, 2, 8);
               status = 39676;
            } else {
               status = 0;
            }

            if(this.state.tetheringId == null) {
               StringBuilder builder = StringBuilderUtils.newBuilder("Failed to obtain tethering ID! SubCommand: ");
               builder.append(Integer.toHexString(subCommand));
               builder.append(", frame: ");
               builder.append(TRByteUtils.toHexString(frame));
               TRFramework.logError(TetheringCommand.class, "parseStartConnectionSubCommand", builder.toString());
               status = 39477;
            }
         }
      }

      return this.resolveStatus(status);
   }

   @Override
   public final void prepareCommand(TRBrokerSession$PrepareCommandDelegate delegate) {
      // With a state and a session token, the command is prepared normally; otherwise a tethering
      // ID is requested first, with a PrepareCommandCallback of kind 1.
      CommandState state = this.state;
      if(state != null && state.sessionToken != null) {
         super.prepareCommand(delegate);
      } else {
         this.requestTetheringId(new PrepareCommandCallback(this, delegate, 1));
      }
   }

   @Override
   public final void finishWrite(IntCallback callback) {
      this.session.lastValue = this.cachedValue;
      ((StepCallback)callback).onResult(0);
   }

   /**
    * Writes the auth mode, the sender and receiver IDs and the nonce, then resets the counter. It
    * then sets challengeNonce to challenge plus nonce and keyMaterial to base key, challenge and
    * nonce, encrypts the payload, and reports status 0 with the packet.
    */
   public final void buildCommandResponse(TRBrokerSession$PrepareCommandDelegate delegate, byte[] payload) {
      PacketWriter packet = new PacketWriter(1, 1);
      packet.writeByte(ConversionUtils.toNativeCode(this.session.authMode));
      packet.writeBytes(this.session.senderId);
      packet.writeBytes(this.session.receiverId);
      packet.writeBytes(this.session.nonce);
      SessionData data = this.session;
      data.counter = 0;
      data.challengeNonce = TRByteUtils.concat(data.challenge, data.nonce);
      SessionData current = this.session;
      current.keyMaterial = TRByteUtils.concat(TRByteUtils.concat(current.baseKey, current.challenge), this.session.nonce);
      packet.writeBytes(AppSettings.encrypt(this.session, payload));
      delegate.onComplete(0, packet);
   }

   public final void requestTetheringId(IntCallback callback) {
      SessionData data = this.session;
      // Sets auth mode 3 and a fresh random nonce; a null cached value leaves no challenge and
      // fails the callback with 39425.
      data.authMode = 3;
      data.initiated = true;
      data.challenge = this.cachedValue;
      data.nonce = AppSettings.randomBytes();
      long timeout = BrokerDefaults.timeoutMillis;
      if(this.session.challenge != null) {
         Objects.requireNonNull(SessionFactory.getInstance());
         throw null;
      } else {
         ((PrepareCommandCallback)callback).onResult(39425);
      }
   }

   @Override
   public final void prepareRequest(TRBrokerSession$PrepareCommandDelegate delegate) {
      this.requestTetheringId(new PrepareCommandCallback(this, delegate, 0));
   }

   @Override
   public final void cancel(IntCallback callback) {
      ((CallbackDispatcher)callback).onResult(0);
   }
}
