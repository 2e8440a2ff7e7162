/*
 * Packages one delegate call as a Runnable so it can run later, for example on another thread. The
 * kind field selects which delegate type the target is cast to and which method gets the payload
 * and error.
 */
package com.brivono.fs.trframework;

import java.util.ArrayList;

public final class CallbackRunnable implements Runnable {

	/**
	 * Kinds 0 to 6 map to the cases below. Any other value is treated as a CommandDelegate. A
	 * target or payload of the wrong type throws ClassCastException when run.
	 */
	public final int kind;
	public final Object target;
	public final Object payload;
	public final TRError error;

	public CallbackRunnable(Object target, Object payload, TRError error, int kind) {
		this.kind = kind;
		this.target = target;
		this.payload = payload;
		this.error = error;
	}

	@Override
	public void run() {
		switch (kind) {
		case 0: {
			((TRFramework.TRReadBrokerConfigDelegate)target).onComplete((TRBrokerConfig)payload, error);
			break;
		}
		case 1: {
			TRFramework.TRDeviceActionDelegate delegate = (TRFramework.TRDeviceActionDelegate)target;
			TRDevice device = (TRDevice)payload;
			// The success flag is derived purely from whether an error is present.
			delegate.onComplete(device, error == null, error);
			break;
		}
		case 2: {
			((TRFramework.DKImportFirmwareDelegate)target).onComplete((TRFirmwareSet)payload, error);
			break;
		}
		case 3: {
			((TRFramework.TRFlashCompletionDelegate)target).onFlashComplete((TRDeviceFlashRequest)payload, error);
			break;
		}
		case 4: {
			((TRFramework.TRInstallCompletionDelegate)target).onInstallComplete((TRDeviceInstallRequest)payload, error);
			break;
		}
		case 5: {
			((TRFramework.TRMeteringDelegate)target).onComplete((ArrayList)payload, error);
			break;
		}
		case 6: {
			((TRFramework.TRPayloadCompletionDelegate)target).onPayloadComplete((TRPayloadRequest)payload, error);
			break;
		}
		default: {
			TRHostSession.CommandDelegate delegate = (TRHostSession.CommandDelegate) target;
			delegate.onComplete(error, (byte[])payload);
		}
		}
	}

	/**
	 * Sets kind to 7, which run handles through the default CommandDelegate branch.
	 */
	public CallbackRunnable(TRHostSession.CommandDelegate callback, TRError error , byte[] resultBytes) {
		kind = 7;
		target = callback;
		payload = resultBytes;
		this.error = error;
	}
}
