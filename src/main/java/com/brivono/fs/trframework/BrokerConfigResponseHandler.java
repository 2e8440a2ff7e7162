/*
 * Parses a broker configuration reply into a TRBrokerConfig, then reports the status to an
 * IntCallback. onResponse parses only when the status is 0 and the payload length equals the
 * command's expected length. It reads an optional module code, an options short, a seven-digit
 * access code and a run of three-byte timed-access entries. The callback runs on every response,
 * parsed or not, with the status it was given.
 */
package com.brivono.fs.trframework;

import java.util.ArrayList;

import binary.ByteUtils;

public final class BrokerConfigResponseHandler implements ByteResponseListener {
   public final BrokerCommand source;
   public final boolean hasHeader;
   public final TRBrokerConfig config;
   public final IntCallback callback;

   public BrokerConfigResponseHandler(BrokerCommand source, boolean hasHeader, TRBrokerConfig config, IntCallback callback) {
      this.source = source;
      this.hasHeader = hasHeader;
      this.config = config;
      this.callback = callback;
   }

   @Override
   public final void onResponse(int status, byte[] data) {
      BrokerCommand source = this.source;
      boolean hasHeader = this.hasHeader;
      TRBrokerConfig config = this.config;
      IntCallback callback = this.callback;
      // Any other status, a null payload or a length mismatch skips parsing and leaves config
      // untouched. The callback below still runs.
      if(status == 0 && data != null && data.length == source.expectedLength) {
         int offset;
         // Without the header flag the payload opens with a four-byte module code, which shifts
         // the later fields: options at 4, access code at 6, entries from 10. With the flag they
         // start at 0, 2 and 6.
         if(!hasHeader) {
            config.setModuleCode(ByteUtils.readInt(data, 0, 4));
            offset = 4;
         } else {
            offset = 0;
         }

         config.options = ByteUtils.readShort(0, data, offset);
         int codeOffset = offset + 2;
         byte[] codeBytes = new byte[4];
         System.arraycopy(data, codeOffset, codeBytes, 0, 4);
         // Access code: seven BCD digits, the high nibble of the last byte is skipped
         StringBuffer code = new StringBuffer();
         code.append((byte)((codeBytes[0] & 0xf0) >> 4) & 0xf);
         code.append((byte)((codeBytes[0] & 0xf) >> 0) & 0xf);
         code.append((byte)((codeBytes[1] & 0xf0) >> 4) & 0xf);
         code.append((byte)((codeBytes[1] & 0xf) >> 0) & 0xf);
         code.append((byte)((codeBytes[2] & 0xf0) >> 4) & 0xf);
         code.append((byte)((codeBytes[2] & 0xf) >> 0) & 0xf);
         code.append((byte)((codeBytes[3] & 0xf) >> 0) & 0xf);
         String accessCode;
         // Each nibble is appended as a decimal number, so a nibble from 10 to 15 adds two
         // characters. For example, a first byte 0xA1 yields "101", the length passes 7, and the
         // access code is stored as null.
         if(code.length() == 7) {
            accessCode = code.toString();
         } else {
            accessCode = null;
         }

         config.setAccessCode(accessCode);
         int entryOffset = codeOffset + 4;
         ArrayList accesses = new ArrayList();

         // Each timed access is three bytes: start and end in 15-minute units, then day flags
         for(int index = 0; index < config.timedAccessCount; ++index) {
            DKTimedAccess access = new DKTimedAccess(index);
            int start = data[entryOffset + 0] & 255;
            int end = data[entryOffset + 1] & 255;
            int flags = data[entryOffset + 2] & 255;
            // A start byte of 32 gives minute 480 and an end byte of 68 gives minute 1020.
            access.startMinute = start * 15;
            access.endMinute = end * 15;
            access.monday = ByteUtils.isFlagSet(flags, 2);
            access.tuesday = ByteUtils.isFlagSet(flags, 4);
            access.wednesday = ByteUtils.isFlagSet(flags, 8);
            access.thursday = ByteUtils.isFlagSet(flags, 16);
            access.friday = ByteUtils.isFlagSet(flags, 32);
            access.saturday = ByteUtils.isFlagSet(flags, 64);
            // Sunday is the lowest bit and Monday to Saturday follow upward, so flags 62 select
            // Monday through Friday.
            access.sunday = ByteUtils.isFlagSet(flags, 1);
            // An all-zero entry marks a disabled slot but is still added, so the list keeps one
            // entry per index.
            if(start == 0 && end == 0 && flags == 0) {
               access.enabled = false;
            } else {
               access.enabled = true;
            }

            entryOffset += 3;
            accesses.add(access);
         }

         // The list is built first and swapped in at the end, so an exception while reading
         // entries leaves the previous entries in place.
         config.timedAccesses.clear();
         config.timedAccesses.addAll(accesses);
      }

      callback.onResult(status);
   }
}
