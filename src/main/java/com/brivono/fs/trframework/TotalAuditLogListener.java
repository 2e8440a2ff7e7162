package com.brivono.fs.trframework;

public interface TotalAuditLogListener {

	void onTotalAuditLogReadChanged(int total);

	/**
	 * A null listener is skipped, and listener exceptions are swallowed so callers never see them.
	 */
	static void notifyTotalAuditLogRead(TotalAuditLogListener listener, int total) {
		try {
			if (listener != null) {
				listener.onTotalAuditLogReadChanged(total);
			}
		} catch(Exception e) {
			// Errors thrown by the listener are ignored
		}
	}
}
