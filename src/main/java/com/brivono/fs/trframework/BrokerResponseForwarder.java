/*
 * Adapts a broker-session response to a ByteReadCallback, and the kind given at construction
 * decides how the payload is pulled out of the response object.
 */
package com.brivono.fs.trframework;

public final class BrokerResponseForwarder
    implements TRBrokerSession.BrokerMessageResponseDelegate
{

    public BrokerResponseForwarder(ByteReadCallback callback, int i)
    {
        kind = i;
        delegate = callback;
    }

    @Override
    public final void onComplete(int i, Object obj)
    {
        // Kind 0 passes the status straight through; every other kind expects an ECC-mode legacy
        // response.
        switch(kind)
        {
        default:
            ByteReadCallback callback1 = delegate;
            int flags = NextGenBrokerSession.DEFAULT_FLAGS;
            // A nonzero status is forwarded with no bytes. A zero status whose object is of any
            // other type is reported as error 39426, so a success status always carries the
            // extracted legacy bytes.
            if(i != 0)
                TRBroker.deliver(callback1, i, null);
            else
            if(!(obj instanceof NextGenProtocol.ProcessLegacyDeviceResponseInEccMode))
                TRBroker.deliver(callback1, 39426, null);
            else
                TRBroker.deliver(callback1, 0, ((NextGenProtocol.ProcessLegacyDeviceResponseInEccMode)obj).getLegacyResponse().toByteArray());
            break;

        case 0:
            ByteReadCallback callback = delegate;
            byte bytes[];
            // A payload that is not a byte array is delivered as null, and the status code stays
            // as received.
            if(obj instanceof byte[])
                bytes = (byte[])obj;
            else
                bytes = null;
            TRBroker.deliver(callback, i, bytes);
            break;
        }
    }

    public final ByteReadCallback delegate;
    public final int kind;
}
