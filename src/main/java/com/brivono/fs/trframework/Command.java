/*
 * Base for commands that run against a JSON payload and return a TRError; safeInvoke calls an
 * error delegate, skipping a null delegate and swallowing any exception it throws.
 */
package com.brivono.fs.trframework;

import org.json.JSONObject;

public abstract class Command {
   public static void safeInvoke(TRFramework.TRErrorDelegate delegate, TRError error) {
      if (delegate != null) {
         try {
            delegate.onComplete(error);
         } catch (Exception ex) {
            int level = LogConstants.LEVEL;
         }
      }

   }

   public static synchronized Command getInstance() {
      return null;
   }

   public abstract TRError execute(JSONObject json, ErrorHolder holder);

   public abstract void fail(TRFramework.TRErrorDelegate delegate);
}
