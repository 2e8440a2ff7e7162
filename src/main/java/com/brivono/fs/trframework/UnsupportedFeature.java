/*
 * An async operation whose execute always throws a NullPointerException.
 */
package com.brivono.fs.trframework;

public final class UnsupportedFeature extends TRAsyncOperation {
   public UnsupportedFeature(TRFramework framework) {
      super(framework);
   }

   @Override
   public final TRError execute() {
      throw null;
   }
}
