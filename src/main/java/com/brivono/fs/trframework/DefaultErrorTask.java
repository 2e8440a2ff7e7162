/*
 * A TRAsyncOperation bound to a TRFramework through the superclass constructor.
 */
package com.brivono.fs.trframework;

public final class DefaultErrorTask extends TRAsyncOperation
{

    public DefaultErrorTask(TRFramework trframework)
    {
        super(trframework);
    }

    @Override
    public final TRError execute()
    {
        throw null;
    }
}
