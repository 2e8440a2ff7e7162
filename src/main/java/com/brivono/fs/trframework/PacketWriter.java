/*
 * Builds an outgoing protocol packet in a growable byte buffer, or wraps a received one. The
 * outbound constructors write the message type as the first byte, and the write methods append at
 * position, growing the buffer as needed. toByteArray encodes bytes 0 to position with
 * IntegerFilter.
 */
package com.brivono.fs.trframework;

import binary.ByteUtils;

import mlkit.vision.encoders.ConversionUtils;

import ble.IntegerFilter;

import app.auth.AppSettings;

public final class PacketWriter {
   public int msgType;
   public int ackType;
   public int replyType;
   public int lengthValue;
   public byte[] buffer = new byte[1024];
   public int position;

   /**
    * The mapped message code fills msgType, ackType and lengthValue and becomes byte 0, leaving
    * position at 1.
    */
   public PacketWriter(int messageCode, int replyCode) {
      this.position = 0;
      int protocolCode = ConversionUtils.toProtocolCode(messageCode);
      this.msgType = protocolCode;
      this.ackType = protocolCode;
      this.replyType = ConversionUtils.toProtocolCode(replyCode);
      this.lengthValue = protocolCode;
      this.writeByte(protocolCode);
      ConversionUtils.getCommandName(messageCode);
      ConversionUtils.getCommandName(replyCode);
      int logLevel = LogConstants.LOG_LEVEL;
   }

   /**
    * Ack and reply types both take the reply message's number; lengthValue comes from the caller.
    */
   public PacketWriter(NextGenProtocol$TypeMsg message, NextGenProtocol$TypeMsg reply, int lengthValue) {
      this.position = 0;
      this.msgType = message.getNumber();
      int replyNumber = reply.getNumber();
      this.ackType = replyNumber;
      this.replyType = replyNumber;
      this.lengthValue = lengthValue;
      this.writeByte(this.msgType);
      int logLevel = LogConstants.LOG_LEVEL;
   }

   /**
    * Takes over the decoded array, with position at its end so further writes append. Its first
    * byte sets msgType, lengthValue and replyType. Empty or null input leaves msgType at 0.
    */
   public PacketWriter(byte[] data) {
      this.position = 0;
      AppSettings.toHex(data);
      int logLevel = LogConstants.LOG_LEVEL;
      byte[] decoded = IntegerFilter.decode(data);
      this.buffer = decoded;
      if(decoded != null && decoded.length > 0) {
         byte type = decoded[0];
         this.msgType = type;
         this.lengthValue = type;
         this.replyType = type;
         this.position = decoded.length;
      }

      // A message type of 64 expects reply type 66 instead of its own type.
      if(this.msgType == 64) {
         this.replyType = 66;
      }

   }

   public final void writeByte(int value) {
      this.ensureCapacity(1);
      int position = this.position;
      ByteUtils.putByte(this.buffer, position, value);
      this.position = position + 1;
   }

   public final void writeShort(int value, int byteOrder) {
      this.ensureCapacity(2);
      int position = this.position;
      ByteUtils.putShort(byteOrder, this.buffer, position, value);
      this.position = position + 2;
   }

   public final void writeBytes(byte[] data) {
      this.ensureCapacity(data.length);
      int position = this.position;
      byte[] buffer = this.buffer;
      int length = data.length;
      System.arraycopy(data, 0, buffer, position, length);
      this.position = position + length;
   }

   /**
    * Never returns null: an encoding exception or a null result yields an empty array.
    */
   public final byte[] toByteArray() {
      byte[] result;
      try {
         result = IntegerFilter.encode(this.buffer, 0, this.position);
      } catch (Exception e) {
         int logLevel = LogConstants.LOG_LEVEL;
         result = null;
      }

      if(result == null) {
         result = new byte[0];
      }

      return result;
   }

   /**
    * Grows to the larger of double the size and the exact need, copying only bytes before
    * position. For example, size 1024, position 1020 and count 8 grow the buffer to 2048.
    */
   public final void ensureCapacity(int count) {
      int position = this.position;
      byte[] buffer = this.buffer;
      if(position + count > buffer.length) {
         byte[] grown = new byte[Math.max(buffer.length * 2, position + count)];
         System.arraycopy(buffer, 0, grown, 0, position);
         this.buffer = grown;
      }

   }
}
