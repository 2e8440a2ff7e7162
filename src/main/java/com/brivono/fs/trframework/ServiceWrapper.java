/*
 * Holds a single CallbackDispatcher reference that is fixed at construction.
 */
package com.brivono.fs.trframework;

public final class ServiceWrapper {
	public final CallbackDispatcher service;

	public ServiceWrapper(CallbackDispatcher service) {
		this.service = service;
	}
}
