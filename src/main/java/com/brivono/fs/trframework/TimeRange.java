/*
 * Records a start and end time in epoch milliseconds, where 0 means unset, and derives durations
 * from them. Parcels carry it as a JSON string built by toJsonObject and read back through
 * fillFromJson.
 */
package com.brivono.fs.trframework;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

import app.auth.AppSettings;

public final class TimeRange implements JsonSerializable, Parcelable {
   public static final Parcelable.Creator<TimeRange> CREATOR = new ParcelCreator(18);
   public long startTime;
   public long endTime;

   public TimeRange() {
   }

   /**
    * A missing or malformed JSON string is ignored, leaving both times at 0.
    */
   public TimeRange(Parcel parcel) {
      try {
         String json = parcel.readString();
         this.fillFromJson(new JSONObject(json));
      } catch (Exception e) {
      }

   }

   @Override
   public final int describeContents() {
      return 0;
   }

   /**
    * With both times set, returns end minus start, so 1000 and 1600 give 600. With only a start,
    * returns the time elapsed since the start; otherwise 0.
    */
   public final long getElapsedMillis() {
      long start = this.startTime;
      if(start != 0L) {
         long end = this.endTime;
         if(end != 0L) {
            return end - start;
         }
      }

      if(start != 0L) {
         return System.currentTimeMillis() - this.startTime;
      }

      return 0L;
   }

   /**
    * Unlike getElapsedMillis, a range that has not ended reports 0.
    */
   public final long getDuration() {
      long start = this.startTime;
      if(start != 0L) {
         long end = this.endTime;
         if(end != 0L) {
            return end - start;
         }
      }

      return 0L;
   }

   /**
    * Keeps the first end time unless force is true, so repeated calls do not move the end.
    */
   public final void markEnd(boolean force) {
      if(this.endTime == 0L || force) {
         this.endTime = System.currentTimeMillis();
      }

   }

   /**
    * Always overwrites the start, even if it is already set.
    */
   public final void markStart() {
      long start = this.startTime;
      int sign = start < 0L ? -1 : start == 0L ? 0 : 1;
      this.startTime = System.currentTimeMillis();
   }

   @Override
   public final void fillFromJson(JSONObject json) {
      this.startTime = AppSettings.optLong(json, "startTime");
      this.endTime = AppSettings.optLong(json, "endTime");
   }

   @Override
   public final JSONObject toJsonObject() {
      JSONObject json = new JSONObject();
      AppSettings.putValue(json, TimeBound.startTime, this.startTime);
      AppSettings.putValue(json, TimeBound.endTime, this.endTime);
      return json;
   }

   @Override
   public final void writeToParcel(Parcel parcel, int flags) {
      parcel.writeString(this.toJsonObject().toString());
   }
}
