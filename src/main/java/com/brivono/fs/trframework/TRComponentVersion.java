/*
 * Models one component's version as an unsigned major and minor number plus a text label, parsed
 * from a raw byte array and written to a Parcel through the shared WRITER. The friendly and short
 * names come from the same lookup: scan BitUtils.values(4) for the first value whose
 * BitUtils.indexOf equals componentIndex, then pass that value to ConversionUtils. toDisplayString
 * joins the short name with the dotted number.
 */
package com.brivono.fs.trframework;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

import java.util.Locale;

import codec.TRByteUtils;
import app.camera.session.BitUtils;
import mlkit.vision.encoders.ConversionUtils;

public class TRComponentVersion implements Parcelable
{
    public static final ParcelWriter WRITER                   = new ParcelWriter(18);
    public static final Creator<TRComponentVersion> CREATOR = new ParcelCreator(3);

    public int    componentIndex = 0;
    public int    major          = 0;
    public int    minor          = 0;
    public String label          = "";

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel( Parcel dest, int flags )
    {
        WRITER.write( this, dest );
    }

    public TRComponentVersion( int componentIndex, byte[] data )
    {
        this.componentIndex = componentIndex;
        // Needs at least three bytes; null or shorter input keeps major 0, minor 0 and an empty
        // label.
        if( data != null && data.length >= 3 )
        {
            // Masking gives the range 0 to 255, so a byte of -1 becomes 255 rather than -1.
            this.major = data[ 0 ] & 0xFF;
            this.minor = data[ 1 ] & 0xFF;
            // The label is read from every byte after the first two, so 5 bytes give a 3-byte
            // label.
            this.label = TRByteUtils.readString( data, 2, data.length - 2 );
        }
    }

    public TRComponentVersion()
    {
    }

    public int getComponentIndex()
    {
        return this.componentIndex;
    }

    public int getMajor()
    {
        return this.major;
    }

    public int getMinor()
    {
        return this.minor;
    }

    @NonNull
    public String getFriendlyName()
    {
        int cat = 0;
        for( int c : BitUtils.values( 4 ) )
        {
            if( BitUtils.indexOf( c ) == componentIndex )
            {
                cat = c;
                break;
            }
        }

        // Zero means no match, so a matching value of 0 itself would also give an empty name.
        if( cat != 0 )
        {
            return ConversionUtils.getSourceName( cat );
        }
        else
        {
            return "";
        }
    }

    @NonNull
    public String getShortName()
    {
        int cat = 0;
        for( int c : BitUtils.values( 4 ) )
        {
            if( BitUtils.indexOf( c ) == componentIndex )
            {
                cat = c;
                break;
            }
        }

        if( cat != 0 )
        {
            return ConversionUtils.getSourceAbbreviation( cat );
        }
        else
        {
            return "";
        }
    }

    @NonNull
    public String getVersion()
    {
        return this.label;
    }

    @NonNull
    public String getFormattedVersion()
    {
        // Locale.US keeps ASCII digits, so major 2 and minor 5 always give "2.5".
        String fmt = String.format( Locale.US, "%d.%d", new Object[]{ this.major, this.minor } );
        return fmt;
    }

    public final String toDisplayString()
    {
        // An unmatched component gives an empty short name, so the result looks like ": 2.5".
        return String.format( Locale.US, "%s: %s", new Object[]{
                getShortName(), getFormattedVersion() } );
    }
}
