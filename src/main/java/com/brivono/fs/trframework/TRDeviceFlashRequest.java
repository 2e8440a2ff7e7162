/*
 * Describes a request to flash selected images of a TRFirmwareSet onto a TRDevice. It also holds
 * the flashing state, per-image progress, errors and the current image index. resetDefaults sizes
 * the selection list to the set's images, with every flag false. Callers must then turn on at
 * least one flag with toggleImageSelection, because validateInputs rejects a request with nothing
 * selected before it defers to the superclass checks. Parceling is delegated to the shared
 * parcelWriter.
 */
package com.brivono.fs.trframework;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;

public final class TRDeviceFlashRequest extends DKOperationRequest
{
    public enum State
    {
        NotStarted,
        Prepare,
        FlashImages,
        Finish,
        Complete
    }

    public static final DeviceFlashRequestConverter parcelWriter = new DeviceFlashRequestConverter();
    public static final Parcelable.Creator<TRDeviceFlashRequest> CREATOR = new ParcelCreator(5);

    public long                         flashTimeoutMs;
    public long                         finishTimeoutMs;
    public State                        state;
    public TRFirmwareSet                firmwareSet;
    public boolean                      flashing;
    /**
     * Index-aligned with firmwareSet.getImages(): entry i says whether image i is flashed.
     */
    public final ArrayList<Boolean>     imagesToFlash;
    public final ArrayList<TRFlashImageProgress> imageProgress;
    public int                          currentImageIndex;
    public final ArrayList              imageErrors;

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel( Parcel p, int f )
    {
        parcelWriter.write( this, p );
    }

    public TRDeviceFlashRequest()
    {
        // Device and authentication stay null here, and firmwareSet is still null, so
        // resetDefaults leaves imagesToFlash empty.
        super( null, null );
        this.imagesToFlash = new ArrayList<>();
        this.imageProgress = new ArrayList<>();
        this.currentImageIndex = 0;
        this.imageErrors = new ArrayList<>();
        this.resetDefaults();
    }

    public TRDeviceFlashRequest( TRDevice device, TRFirmwareSet set, DKOperationAuthentication auth )
    {
        super( device, auth );
        this.imagesToFlash = new ArrayList<>();
        this.imageProgress = new ArrayList<>();
        this.currentImageIndex = 0;
        this.imageErrors = new ArrayList<>();
        // Must be set before resetDefaults, or the selection list would not be sized to the set's
        // images.
        firmwareSet = set;
        resetDefaults();
    }

    @Deprecated
    @NonNull
    public static TRDeviceFlashRequest requestWithFirmwareSet( @NonNull TRFirmwareSet set, @NonNull TRDevice device )
    {
        TRDeviceFlashRequest r = new TRDeviceFlashRequest();
        // The fields are assigned after construction, so resetDefaults runs again to size the
        // flags to the new set; authentication stays null.
        r.device = device;
        r.firmwareSet = set;
        r.resetDefaults();
        return r;
    }

    @NonNull
    public static TRDeviceFlashRequest requestWithFirmwareSet( @NonNull TRFirmwareSet set, @NonNull TRDevice device, @NonNull DKOperationAuthentication auth )
    {
        TRDeviceFlashRequest r = new TRDeviceFlashRequest( device, set, auth );
        return r;
    }

    public final void resetDefaults()
    {
        // That is 5 minutes to flash and 20 seconds to finish.
        flashTimeoutMs = 300000;
        finishTimeoutMs = 20000;
        // Clearing drops earlier selections, so a set of 3 images always ends as [false, false,
        // false].
        imagesToFlash.clear();
        if( firmwareSet != null )
        {
            ArrayList<TRFirmwareImage> imgs = firmwareSet.getImages();
            if( imgs != null )
            {
                for( int i = 0; i < imgs.size(); i++ )
                {
                    imagesToFlash.add( false );
                }
            }
        }
    }

    public void toggleImageSelection( int index, boolean flash )
    {
        // An index outside the list is ignored without error, so this never grows the list.
        if( index >= 0 && index < imagesToFlash.size() )
        {
            imagesToFlash.set( index, flash );
        }
    }

    @Override
    @Nullable
    public TRError validateInputs()
    {
        boolean hasSel = false;
        for( Boolean b : imagesToFlash )
        {
            // A null entry counts as not selected.
            if( b != null && b )
            {
                hasSel = true;
                break;
            }
        }

        if( !hasSel )
        {
            return com.brivono.fs.trframework.TRError.invalidParameter( "request", "No firmware images selected" );
        }
        return super.validateInputs();
    }

    public final synchronized boolean isFlashing()
    {
        return flashing;
    }

    public TRFirmwareSet getFirmwareSet()
    {
        return firmwareSet;
    }

    public ArrayList<TRFlashImageProgress> getImageProgress()
    {
        return imageProgress;
    }

    @NonNull
    public ArrayList<Boolean> getImagesToFlash()
    {
        // Returns a copy, so changes made by the caller do not alter the request; use
        // toggleImageSelection instead.
        return new ArrayList<>( imagesToFlash );
    }

    public State getState()
    {
        return state;
    }
}
