/*
 * Step-indexed callback for preparing a command. A nonzero result at any step reports that result
 * with a null value to the delegate. At step 0 a zero result creates a SessionAccessor. At any
 * other step it builds the response from the command's configured response.
 */
package com.brivono.fs.trframework;

public final class PrepareCommandCallback implements IntCallback {

	public final TetheringCommand command;
	public final TRBrokerSession.PrepareCommandDelegate delegate;
	public final int step;

	public PrepareCommandCallback(TetheringCommand command, TRBrokerSession.PrepareCommandDelegate delegate, int step) {
		this.step = step;
		this.command = command;
		this.delegate = delegate;
	}

	@Override
	public void onResult(int result) {
		switch (step) {
			case 0: {
				if (result == 0) {
					SessionAccessor.create();
					// Always ends in a NullPointerException
					throw null;
				} else {
					delegate.onComplete(result, null);
				}
				break;
			}
			default: {
				// Returning here keeps a failed step from also building a response.
				if (result != 0) {
					delegate.onComplete(result, null);
					return;
				}
				command.buildCommandResponse(delegate, command.config.response);
			}
		}
	}
}
