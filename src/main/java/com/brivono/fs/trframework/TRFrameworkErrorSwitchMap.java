/*
 * Maps each TRFrameworkError constant to a small case number, so code can switch on an int instead
 * of the enum. The array has one slot per constant, indexed by ordinal, and is filled once during
 * class initialization with 1 through 38 in the order listed. A constant that is not listed keeps
 * the default 0. Each assignment has its own try block catching NoSuchFieldError, so a constant
 * missing from the loaded enum skips only its own slot instead of failing initialization of the
 * whole table.
 */
package com.brivono.fs.trframework;

public abstract class TRFrameworkErrorSwitchMap {
    /**
     * Sized from values().length, so any ordinal is a valid index. A lookup by ordinal gives the
     * case number: for example, TRFrameworkErrorSyncActive yields 3, and an unlisted constant
     * yields 0.
     */
    public static final int[] $SwitchMap$com$utc$fs$trframework$TRFrameworkError = new int[TRFrameworkError.values().length];

    static {
        try {
            // Case numbers follow the order of these blocks, not the enum's ordinal order.
            // Reordering the enum leaves them unchanged, while reordering these blocks changes
            // them.
            $SwitchMap$com$utc$fs$trframework$TRFrameworkError[TRFrameworkError.TRFrameworkErrorApiNotInitialized.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$utc$fs$trframework$TRFrameworkError[TRFrameworkError.TRFrameworkErrorAlreadyAuthorized.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$utc$fs$trframework$TRFrameworkError[TRFrameworkError.TRFrameworkErrorSyncActive.ordinal()] = 3;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$utc$fs$trframework$TRFrameworkError[TRFrameworkError.TRFrameworkErrorDeviceActive.ordinal()] = 4;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$utc$fs$trframework$TRFrameworkError[TRFrameworkError.TRFrameworkErrorOpenDeviceCardDataNotAccepted.ordinal()] = 5;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$utc$fs$trframework$TRFrameworkError[TRFrameworkError.TRFrameworkErrorDeviceCommunicationFailure.ordinal()] = 6;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$utc$fs$trframework$TRFrameworkError[TRFrameworkError.TRFrameworkErrorSyncFailure.ordinal()] = 7;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$utc$fs$trframework$TRFrameworkError[TRFrameworkError.TRFrameworkErrorDeviceConnectionFailure.ordinal()] = 8;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$utc$fs$trframework$TRFrameworkError[TRFrameworkError.TRFrameworkErrorDeviceCredentialsNotFound.ordinal()] = 9;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$utc$fs$trframework$TRFrameworkError[TRFrameworkError.TRFrameworkErrorDiscoveryCancelled.ordinal()] = 10;
        } catch (NoSuchFieldError e) {}
        try {
            // The three Bluetooth LE conditions take consecutive numbers 11, 12 and 13.
            $SwitchMap$com$utc$fs$trframework$TRFrameworkError[TRFrameworkError.TRFrameworkErrorBTLENotSupported.ordinal()] = 11;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$utc$fs$trframework$TRFrameworkError[TRFrameworkError.TRFrameworkErrorBTLEOff.ordinal()] = 12;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$utc$fs$trframework$TRFrameworkError[TRFrameworkError.TRFrameworkErrorBTLEDisconnected.ordinal()] = 13;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$utc$fs$trframework$TRFrameworkError[TRFrameworkError.TRFrameworkErrorTimeValidationFailed.ordinal()] = 14;
        } catch (NoSuchFieldError e) {}
        try {
            // Each number from 1 to 38 is used once, so no two listed constants share a case
            // number.
            $SwitchMap$com$utc$fs$trframework$TRFrameworkError[TRFrameworkError.TRFrameworkErrorInvalidParam.ordinal()] = 15;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$utc$fs$trframework$TRFrameworkError[TRFrameworkError.TRFrameworkErrorAuthorizationInvalidated.ordinal()] = 16;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$utc$fs$trframework$TRFrameworkError[TRFrameworkError.TRFrameworkErrorScanningTooFrequently.ordinal()] = 17;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$utc$fs$trframework$TRFrameworkError[TRFrameworkError.TRFrameworkErrorSerialNumberDisabled.ordinal()] = 18;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$utc$fs$trframework$TRFrameworkError[TRFrameworkError.TRFrameworkErrorInitFailureIncorrectPassword.ordinal()] = 19;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$utc$fs$trframework$TRFrameworkError[TRFrameworkError.TRFrameworkErrorIncorrectPinCode.ordinal()] = 20;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$utc$fs$trframework$TRFrameworkError[TRFrameworkError.TRFrameworkErrorIncorrectModuleCode.ordinal()] = 21;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$utc$fs$trframework$TRFrameworkError[TRFrameworkError.TRFrameworkErrorIncorrectAccessCode.ordinal()] = 22;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$utc$fs$trframework$TRFrameworkError[TRFrameworkError.TRFrameworkErrorPrivacyModeEnabled.ordinal()] = 23;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$utc$fs$trframework$TRFrameworkError[TRFrameworkError.TRFrameworkErrorBrokerLockout.ordinal()] = 24;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$utc$fs$trframework$TRFrameworkError[TRFrameworkError.TRFrameworkErrorBrokerMaintenanceRequired.ordinal()] = 25;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$utc$fs$trframework$TRFrameworkError[TRFrameworkError.TRFrameworkErrorServerTimeout.ordinal()] = 26;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$utc$fs$trframework$TRFrameworkError[TRFrameworkError.TRFrameworkErrorRemoteRtcUpdateDownloadFailed.ordinal()] = 27;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$utc$fs$trframework$TRFrameworkError[TRFrameworkError.TRFrameworkErrorUndefinedDeviceFailure.ordinal()] = 28;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$utc$fs$trframework$TRFrameworkError[TRFrameworkError.TRFrameworkErrorHostCommandNotSupported.ordinal()] = 29;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$utc$fs$trframework$TRFrameworkError[TRFrameworkError.TRFrameworkErrorUserCancelled.ordinal()] = 30;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$utc$fs$trframework$TRFrameworkError[TRFrameworkError.TRFrameworkErrorDeviceCommandPending.ordinal()] = 31;
        } catch (NoSuchFieldError e) {}
        try {
            // TRAsyncOperation wraps any exception from execute as TRFrameworkErrorUndefined, so
            // those failures arrive here as case 32.
            $SwitchMap$com$utc$fs$trframework$TRFrameworkError[TRFrameworkError.TRFrameworkErrorUndefined.ordinal()] = 32;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$utc$fs$trframework$TRFrameworkError[TRFrameworkError.TRFrameworkErrorBadPin.ordinal()] = 33;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$utc$fs$trframework$TRFrameworkError[TRFrameworkError.TRFrameworkErrorLocationServicesDisabled.ordinal()] = 34;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$utc$fs$trframework$TRFrameworkError[TRFrameworkError.TRFrameworkErrorInsufficientLocationPermissions.ordinal()] = 35;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$utc$fs$trframework$TRFrameworkError[TRFrameworkError.TRFrameworkErrorLicenseNotFound.ordinal()] = 36;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$utc$fs$trframework$TRFrameworkError[TRFrameworkError.TRFrameworkErrorTransferNotAllowed.ordinal()] = 37;
        } catch (NoSuchFieldError e) {}
        try {
            // 38 is the highest number assigned. A block appended after this one with 39 keeps all
            // existing numbers unchanged.
            $SwitchMap$com$utc$fs$trframework$TRFrameworkError[TRFrameworkError.TRFrameworkErrorAccessHourRestriction.ordinal()] = 38;
        } catch (NoSuchFieldError e) {}
    }
}
