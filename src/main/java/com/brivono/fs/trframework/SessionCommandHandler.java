/*
 * Sends broker command errors to the host session through notifyError. On success it resets the
 * client's command state with a fresh random nonce and a zero timestamp before marking it
 * complete.
 */
package com.brivono.fs.trframework;

import util.TRByteUtils;

public final class SessionCommandHandler implements SessionCallback, CommandListener2 {
	public final TRHostSession session;

	public SessionCommandHandler(TRHostSession session) {
		this.session = session;
	}

	@Override
	public void handleCommandError(TRBroker client, CommandState change) {
		session.notifyError(TRError.fromState(change)); // Pass through error
	}

	@Override
	public void onResult(TRBroker client) {
		// The nonce and timestamp are set before complete() runs.
		client.commandState.nonce = TRByteUtils.randomNonce();
		client.commandState.timestamp = 0L;
		client.commandState.complete();

		// Always ends in a NullPointerException
		throw null;
	}
}
