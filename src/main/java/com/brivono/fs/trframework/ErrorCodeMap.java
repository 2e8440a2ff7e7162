/*
 * Static lookup table, built once at class load, mapping policy-flag positions to the codes 1 to
 * 11.
 */
package com.brivono.fs.trframework;

import policy.PolicyFlags;

public abstract class ErrorCodeMap
{

    /**
     * Sized to the number of policy flags; any position not filled below remains 0.
     */
    public static final int errorCodeMap[] = new int[PolicyFlags.getPolicyFlags().length];

    static 
    {
        // Indexes 0 to 3 map to 1 to 4, index 10 maps to 5, and indexes 4 to 9 map to 6 to 11, so
        // index 4 gives 6.
        try
        {
            errorCodeMap[0] = 1;
        }
        catch(NoSuchFieldError e) { }
        try
        {
            errorCodeMap[1] = 2;
        }
        catch(NoSuchFieldError e) { }
        try
        {
            errorCodeMap[2] = 3;
        }
        catch(NoSuchFieldError e) { }
        try
        {
            errorCodeMap[3] = 4;
        }
        catch(NoSuchFieldError e) { }
        try
        {
            // This write needs at least 11 flags. These handlers catch only NoSuchFieldError, so
            // with a shorter array the ArrayIndexOutOfBoundsException makes class initialization
            // fail.
            errorCodeMap[10] = 5;
        }
        catch(NoSuchFieldError e) { }
        try
        {
            errorCodeMap[4] = 6;
        }
        catch(NoSuchFieldError e) { }
        try
        {
            errorCodeMap[5] = 7;
        }
        catch(NoSuchFieldError e) { }
        try
        {
            errorCodeMap[6] = 8;
        }
        catch(NoSuchFieldError e) { }
        try
        {
            errorCodeMap[7] = 9;
        }
        catch(NoSuchFieldError e) { }
        try
        {
            errorCodeMap[8] = 10;
        }
        catch(NoSuchFieldError e) { }
        try
        {
            errorCodeMap[9] = 11;
        }
        catch(NoSuchFieldError e) { }
    }
}
