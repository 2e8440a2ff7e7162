/*
 * Converts a device date-time to epoch milliseconds in the device time zone, and returns 0 for
 * null.
 */
package com.brivono.fs.trframework;

import java.util.Calendar;

import util.TRByteUtils;

public abstract class DeviceTimeConverter {
   public static long toEpochMillis(NextGenCredential$DeviceDateTime time) {
      if(time == null) {
         return 0L;
      } else {
         // Calendar months are zero-based
         int month = time.getMonth() - 1;
         Calendar calendar = Calendar.getInstance(TRByteUtils.deviceTimeZone());
         // The fields set are year, month, day of month, hour of day, minute, second and
         // millisecond; zeroing the milliseconds gives a whole-second result.
         calendar.set(1, time.getYear());
         calendar.set(2, month);
         calendar.set(5, time.getDay());
         calendar.set(11, time.getHour());
         calendar.set(12, time.getMinute());
         calendar.set(13, time.getSecond());
         calendar.set(14, 0);
         long millis = calendar.getTime().getTime();
         time.getYear();
         time.getMonth();
         time.getDay();
         time.getHour();
         time.getMinute();
         time.getSecond();
         calendar.toString();
         return millis;
      }
   }
}
