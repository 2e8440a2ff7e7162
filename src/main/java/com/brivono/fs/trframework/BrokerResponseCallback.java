/*
 * Wraps a response delegate so broker message replies are checked before delivery. A raw response
 * goes to the broker's message handler with a fresh wrapper, and the handler's decoded result
 * comes back through the int-coded onComplete. Error 39474 counts a bad checksum and retransmits,
 * installing a new wrapper as the broker's retry delegate. Any other code, success included,
 * closes the metrics and delivers the result to the delegate.
 */
package com.brivono.fs.trframework;

public final class BrokerResponseCallback implements TRBrokerSession$BrokerMessageResponseDelegate, CompletionCallback {

    public final TRBroker broker;
    public final TRBrokerSession$BrokerMessageResponseDelegate delegate;

    @Override
    public void onComplete(TRError error, byte[] response) {
        broker.handleMessage(response, new BrokerResponseCallback(broker, delegate));
    }

    @Override
    public void onComplete(int error, Object data) {

        TRBroker trBroker = broker;
        TRBrokerSession$BrokerMessageResponseDelegate brokerResponse = delegate;


        boolean retry = false;

        if (error == 39474) {
            trBroker.state.metrics.rxBadChecksumCount++;
            retry = true;
        }
        if (retry) {
            trBroker.retryDelegate = new BrokerResponseCallback(trBroker, brokerResponse);
            trBroker.retransmit();
        } else {//final error. or success
            trBroker.state.metrics.complete();
            TRBroker.deliverResponse(brokerResponse, error, data);
        }
    }

    public BrokerResponseCallback(TRBroker broker, TRBrokerSession$BrokerMessageResponseDelegate delegate) {
        this.broker = broker;
        this.delegate = delegate;
    }


}
