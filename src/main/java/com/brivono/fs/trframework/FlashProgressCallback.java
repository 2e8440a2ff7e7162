/*
 * Handles the result of one flashed block and starts the next. On success it counts the block,
 * sends a progress report no more than once per update interval, and asks the client to flash the
 * next block with the updated counter and timestamp; a nonzero result stops the sequence and goes
 * to the caller. Progress is written to the TRFlashImageProgress held as the adapter's first
 * field.
 */
package com.brivono.fs.trframework;

import java.util.ArrayList;
import java.util.Objects;

public final class FlashProgressCallback implements IntCallback {
   public final BrokerClient client;
   public final IntCallback callback;
   public final long completed;
   public final long lastUpdateTime;
   public final long updateInterval;
   public final DelegateAdapter progressAdapter;
   public final long total;
   public final ArrayList blocks;

   public FlashProgressCallback(BrokerClient client, IntCallback callback, long completed, long lastUpdateTime, long updateInterval, DelegateAdapter progressAdapter, long total, ArrayList blocks) {
      this.client = client;
      this.callback = callback;
      this.completed = completed;
      this.lastUpdateTime = lastUpdateTime;
      this.updateInterval = updateInterval;
      this.progressAdapter = progressAdapter;
      this.total = total;
      this.blocks = blocks;
   }

   @Override
   public final void onResult(int result) {
      BrokerClient client = this.client;
      IntCallback callback = this.callback;
      long completed = this.completed;
      long lastUpdateTime = this.lastUpdateTime;
      long updateInterval = this.updateInterval;
      DelegateAdapter progressAdapter = this.progressAdapter;
      long total = this.total;
      ArrayList blocks = this.blocks;
      Objects.requireNonNull(client);
      if (result != 0) {
         callback.onResult(result);
      } else {
         long nextCompleted = completed + 1L;
         // A zero lastUpdateTime means nothing has been reported yet; the current time then
         // becomes the timestamp passed on.
         long updateTime = lastUpdateTime == 0L ? System.currentTimeMillis() : lastUpdateTime;
         // The test uses the stored time, so with zero the first block always reports; later, with
         // a 500 ms interval and blocks 200 ms apart, about every third block reports.
         if (System.currentTimeMillis() - lastUpdateTime > updateInterval) {
            updateTime = System.currentTimeMillis();
            // A failure while reporting progress is caught, so the flash goes on.
            try {
               TRFlashImageProgress progress = (TRFlashImageProgress) progressAdapter.first;
               TRFramework.TRFlashProgressDelegate delegate = (TRFramework.TRFlashProgressDelegate) progressAdapter.second;
               TRDeviceFlashRequest request = (TRDeviceFlashRequest) progressAdapter.third;
               // Fraction done after this block; e.g. completed 24 of total 100 gives 25 / 100 =
               // 0.25.
               progress.progress = (float) nextCompleted / total;
               TRFramework.TRFlashProgressDelegate.safeInvokeOnMainThread(delegate, request);
            } catch (Exception ex) {
               int flag = ScannerLog.LOG_FLAG;
               synchronized (ScannerLog.class) {
               }
            }
         }

         // Runs whether or not a report was made; without a report the old timestamp is carried
         // forward.
         client.flashNextBlock(blocks, nextCompleted, total, updateTime, updateInterval, progressAdapter, callback);
      }

   }
}
