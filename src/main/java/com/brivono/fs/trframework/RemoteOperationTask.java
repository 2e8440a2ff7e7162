/*
 * Serves two roles from the same captured fields. As an operation listener it stamps network end
 * time and status into a JSON record, runs a command against it, and records the resulting error
 * code and description. As a connection callback it reacts to an RSSI update by notifying the
 * active client and restarting a named timer. The generic fields are cast per role, so session and
 * data are read as different types in each.
 */
package com.brivono.fs.trframework;

import android.content.Context;

import java.util.Locale;
import java.util.Objects;

import ble.ScanStatus;
import callbacks.RssiCallback;
import org.json.JSONObject;
import support.JsonHelper;
import support.TimeFormatter;

public final class RemoteOperationTask implements OperationListener, ConnectionCallback {
   public final Object session;
   public final Object data;
   public final long startTime;
   public final Object context;
   public final Object connection;

   public RemoteOperationTask(BleSession session, String data, long startTime, Context context, ActiveConnection connection) {
      this.session = session;
      this.data = data;
      this.startTime = startTime;
      this.context = context;
      this.connection = connection;
   }

   @Override
   public final void run(ErrorHolder holder) {
      JSONObject json = (JSONObject) this.data;
      long networkEndTime = System.currentTimeMillis();
      JsonHelper.put(json, "EndNetworkTime", TimeFormatter.formatTimestamp(networkEndTime));
      JsonHelper.put(json, "StatusCode", 0);
      TRError error;
      // An exception from the command becomes an undefined-framework TRError carrying the
      // exception, so the error fields below still get values.
      try {
         error = ((Command) this.session).execute(json, holder);
      } catch (Exception ex) {
         error = new TRError(TRFrameworkError.TRFrameworkErrorUndefined, ex);
      } finally {
         long endTime = System.currentTimeMillis();
         JsonHelper.put(json, "EndTimeTime", TimeFormatter.formatTimestamp(endTime));
      }

      JsonHelper.put(json, "AppErrorCode", error.getErrorCode());
      JsonHelper.put(json, "AppErrorDescription", error.getErrorMessage());
      throw null;
   }

   @Override
   public final void onConnectResult(BrokerDevice device, ScanStatus status) {
      BleSession bleSession = (BleSession) this.session;
      String.format(Locale.US, "RSSI (%d) Updated for %s-%s, error: %s", Integer.valueOf(device.rssi), device.getName(), device.getAddress(),
              status);
      Objects.requireNonNull(bleSession);
      ActiveConnection active = bleSession.activeConnection;
      // With no status, the active connection's client is told the RSSI changed; any exception
      // from that is ignored.
      if (status == null) {
         Objects.requireNonNull(bleSession);
         if (active != null) {
            try {
               BaseScanSession scanSession = (BaseScanSession) active.scanSession;
               BrokerClient client = (BrokerClient) active.client;
               Objects.requireNonNull(scanSession);
               client.onRssiUpdated();
            } catch (Exception ignored) {
            }
         }
      } else {
         status.toString();
         Objects.requireNonNull(bleSession);
      }

      // The timer restarts only while an active connection exists, named by the data field and
      // timed from startTime, with a kind 12 RssiCallback that refers back to this task.
      if (active != null) {
         DelayedTimer.start((String) this.data, this.startTime, device, new RssiCallback(this, device, 12));
      }
   }
}
