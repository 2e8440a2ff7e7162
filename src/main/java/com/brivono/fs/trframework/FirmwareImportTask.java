/*
 * Runnable that checks a firmware product code before importing from a URI. A blank or non-hex
 * code is reported to the delegate on the main thread with an importFirmwareFile error and no
 * result.
 */
package com.brivono.fs.trframework;

import android.net.Uri;

import app.auth.AppSettings;
import app.auth.BluetoothSupport;

public final class FirmwareImportTask implements Runnable {
   public final TRFramework framework;
   public final String productCode;
   public final TRFramework.DKImportFirmwareDelegate delegate;
   public final Uri uri;

   public FirmwareImportTask(TRFramework framework, String productCode, TRFramework.DKImportFirmwareDelegate delegate, Uri uri) {
      this.framework = framework;
      this.productCode = productCode;
      this.delegate = delegate;
      this.uri = uri;
   }

   @Override
   public final void run() {
      TRFramework framework = this.framework;
      String productCode = this.productCode;
      TRFramework.DKImportFirmwareDelegate delegate = this.delegate;
      Uri uri = this.uri;
      // The blank check runs first, so a blank code never reaches parseHex.
      if(AppSettings.isBlank(productCode)) {
         TRFramework.DKImportFirmwareDelegate.safeInvokeOnMainThread(delegate, null, TRError.fromMessage("importFirmwareFile", "Product code is blank"));
      } else if(AppSettings.parseHex(productCode) != null) {
         BluetoothSupport.readUri(framework.context, uri);
         throw null;
      } else {
         TRFramework.DKImportFirmwareDelegate.safeInvokeOnMainThread(delegate, null, TRError.fromMessage("importFirmwareFile", "Product code is not a valid hex string"));
      }
   }
}
