/*
 * Forwards a changed total audit log read count to the wrapped listener through
 * TotalAuditLogListener.notifyTotalAuditLogRead. Both index values take the same path, so the
 * index does not change what happens.
 */
package com.brivono.fs.trframework;

public final class TotalAuditLogForwarder
    implements TotalAuditLogListener {
    public final int index;
    public final TotalAuditLogListener listener;

    public TotalAuditLogForwarder(TotalAuditLogListener listener, int index) {
        this.index = index;
        this.listener = listener;
    }

    @Override
    public final void onTotalAuditLogReadChanged(int totalAuditLogRead) {
        switch (index) {
            case 0:
                TotalAuditLogListener.notifyTotalAuditLogRead(listener, totalAuditLogRead);
                return;
            default:
                TotalAuditLogListener.notifyTotalAuditLogRead(listener, totalAuditLogRead);
                return;
        }
    }
}
