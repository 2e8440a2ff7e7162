/*
 * Maps each TRFeature ordinal to a switch case number: 1 to 4 for the four listed features and 0
 * for every other feature.
 */
package com.brivono.fs.trframework;

public abstract class FeatureSwitchMap {
   public static final int[] $SwitchMap$com$utc$fs$trframework$TRFeature = new int[TRFeature.values().length];

   static {
      // A NoSuchFieldError for a missing constant is caught, so that feature keeps 0 and class
      // loading still succeeds.
      try {
         $SwitchMap$com$utc$fs$trframework$TRFeature[TRFeature.BeaconLogging.ordinal()] = 1;
      } catch (NoSuchFieldError e) {
      }
      try {
         $SwitchMap$com$utc$fs$trframework$TRFeature[TRFeature.GeolocationSync.ordinal()] = 2;
      } catch (NoSuchFieldError e) {
      }
      try {
         $SwitchMap$com$utc$fs$trframework$TRFeature[TRFeature.PublicKeys.ordinal()] = 3;
      } catch (NoSuchFieldError e) {
      }
      try {
         $SwitchMap$com$utc$fs$trframework$TRFeature[TRFeature.BinaryFirmwareSets.ordinal()] = 4;
      } catch (NoSuchFieldError e) {
      }
   }
}
