/*
 * Bundles many small background jobs into one Runnable. Each instance holds a target object and an
 * integer kind, and run() casts the target to the type that kind expects and performs one action
 * on it. The typed constructors fix the kinds 22, 11, 20 and 17, and the two-argument constructor
 * accepts any pairing. Any kind outside 0 to 28 falls to the default branch, which runs the
 * signature watchdog check. A kind paired with a target of the wrong type fails only when run()
 * executes, with a ClassCastException.
 */
package dispatch;

import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;
import android.view.View;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.internal.zabq;
import com.google.android.gms.common.api.internal.zact;
import com.google.android.gms.stats.WakeLock;
import com.google.android.gms.tasks.OnCanceledListener;
import com.google.android.play.core.splitcompat.SplitCompat;
import com.google.common.util.concurrent.AbstractExecutionThreadService;
import com.google.common.util.concurrent.AbstractScheduledService;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.Uninterruptibles;
import com.google.firebase.messaging.FirebaseMessaging;
import com.microsoft.codepush.react.CodePushUtils;
import com.mixpanel.android.java_websocket.client.WebSocketClient;
import com.mixpanel.android.mpmetrics.InAppFragment;
import com.mixpanel.android.util.HttpService;
import com.mixpanel.android.util.MPLog;
import com.reactnativecommunity.netinfo.AmazonFireDeviceConnectivityPoller;
import com.reactnativecommunity.picker.ReactPicker;
import com.oblevex.justinmobile.obscured.i2_2;
import com.oblevex.justinmobile.sdk.exceptions.JustinException;
import com.evrivo.developmentkit.ArcBlue;
import com.evrivo.developmentkit.OnlineVerificationForScode;
import com.evrivo.developmentkit.TaptapService;
import com.evrivo.developmentkit.UpdationJobService;

import java.io.IOException;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.Delayed;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;

import analytics.DebouncedTracker;
import analytics.DeferredAnalyticsCall;
import analytics.PendingEvent;
import app.auth.AppSettings;
import app.auth.ReaderUploader;
import app.auth.SignatureChecker;
import app.auth.VcardDatabase;
import app.auth.VcardSyncHandler;
import app.auth.WatchdogTask;
import codepush.BundleReloadTask;
import concurrent.FutureTimeoutException;
import concurrent.ScheduledServiceDelegate;
import concurrent.SequencedRunner;
import concurrent.SerialExecutor;
import concurrent.ThreadServiceDelegate;
import concurrent.TimeLimitedFuture;
import filter.IntegerFilter;
import jobs.QueuedJob;
import messaging.PersistedQueue;
import messaging.ServiceIntentRequest;
import tasks.CanceledListenerEntry;
import ui.ErrorDisplay;
import util.ByteUtils;

public final class TaskRunnable implements Runnable {
    /**
     * run() casts this to the type its kind expects; kind 12 sets it to null after its first use,
     * so a second run of that kind returns early.
     */
    public Object target;
    /**
     * Selects the branch in run(); a value with no case of its own runs the watchdog check.
     */
    public int kind;
    // Reads the signature key repeatedly; if its checksum byte matches every time, reports code 51 and kills the process.
    private void verifyIntegrityOrKill() {
        // Any exception from the check is swallowed. The finally block still schedules the next
        // randomised retry and resets armed on every pass that returns or throws.
        try {
            // Fetches the database only when a reader exists; the condition below tests the reader
            // again, so a null reader skips the whole check.
            VcardDatabase database = ((WatchdogTask)this.target).owner.reader != null ? ((WatchdogTask)this.target).owner.reader.c() : null;
            // Proceeds only when both reader checks return false, a database is present and no
            // vcard sync is marked busy.
            if (((WatchdogTask)this.target).owner.reader != null && !((WatchdogTask)this.target).owner.reader.f() && !((WatchdogTask)this.target).owner.reader.e() && database != null && !VcardSyncHandler.busy) {
                ((WatchdogTask)this.target).owner.armed = true;
                byte[] byArray = SignatureChecker.computeSignatureKey(((WatchdogTask)this.target).owner.context);
                // Byte 15 is compared with the checksum of the range copied from offsets 0 to 15.
                // A key shorter than 16 bytes makes the index throw, and the catch swallows that.
                if (ByteUtils.checksum(ByteUtils.copyRange(byArray, 0, 15)) == byArray[15]) {
                    boolean bl = true;
                    // Five more reads must all match. One mismatch sets bl false and stops the
                    // loop, so the kill needs six matching reads in a row.
                    for (int i = 0; i < 5; ++i) {
                        byArray = SignatureChecker.computeSignatureKey(((WatchdogTask)this.target).owner.context);
                        if (ByteUtils.checksum(ByteUtils.copyRange(byArray, 0, 15)) == byArray[15]) continue;
                        bl = false;
                        break;
                    }
                    // The return below is reached only when the kill is skipped, because bl is
                    // false or armed was cleared.
                    if (bl && ((WatchdogTask)this.target).owner.armed) {
                        ErrorDisplay.show(((WatchdogTask)this.target).owner.context, 51);
                        ArcBlue.a(((WatchdogTask)this.target).owner.context);
                        TaptapService.d();
                        android.os.Process.killProcess(android.os.Process.myPid());
                    }
                    return;
                }
                // Reached only when the first read does not match. A database that needs a
                // refresh, with armed still set, shows code 55 and ends the process.
                if (database.needsRefresh() && ((WatchdogTask)this.target).owner.armed) {
                    ErrorDisplay.show(((WatchdogTask)this.target).owner.context, 55);
                    TaptapService.d();
                    android.os.Process.killProcess(android.os.Process.myPid());
                    return;
                }
                return;
            }
            return;
        } catch (Exception exception) {
        } finally {
            ((WatchdogTask)this.target).owner.scheduleRandomRetry();
            ((WatchdogTask)this.target).owner.armed = false;
        }
    }
    /**
     * Kind 22 sends the connectivity broadcast and reschedules.
     */
    public TaskRunnable(AmazonFireDeviceConnectivityPoller poller) {
        this(poller, 22);
    }
    /**
     * Kind 11 drains the executor's queue.
     */
    public TaskRunnable(SerialExecutor executor) {
        this(executor, 11);
    }
    // Runs queued tasks until the queue is empty, restoring the interrupt flag afterwards.
    public final void drainQueue() {
        // beingDrained records that this call has claimed the executor; hasSetRunning records
        // whether any interrupt was cleared before a task ran.
        boolean beingDrained = false;
        boolean hasSetRunning = false;
        try {
            while (true) {
                Runnable nextToRun;
                synchronized (((SerialExecutor)this.target).queue) {
                    // Returns at once when state is already 4 and this call has not claimed it, so
                    // only one drain works the queue at a time.
                    if (!(beingDrained || ((SerialExecutor)this.target).state != 4)) {
                        return;
                    }
                    // The first pass claims the executor under the queue lock by counting the run
                    // and setting state 4.
                    if (!beingDrained) {
                        ((SerialExecutor)this.target).runCount++;
                        ((SerialExecutor)this.target).state = 4;
                        beingDrained = true;
                    }
                    // An empty queue sets state back to 1 while the lock is still held, so the
                    // next drain can claim the executor.
                    if ((nextToRun = (Runnable)((SerialExecutor)this.target).queue.poll()) == null) {
                        ((SerialExecutor)this.target).state = 1;
                        return;
                    }
                }
                // Clears the interrupt flag before each task, so an interrupt seen by one task
                // does not carry into the next; finally restores it if any was cleared.
                hasSetRunning |= Thread.interrupted();
                try {
                    nextToRun.run();
                } catch (RuntimeException runtimeException) {
                    // A RuntimeException is logged and the loop moves on to the next task. An
                    // Error propagates out to case 11 in run().
                    SerialExecutor.log.log(Level.SEVERE, new StringBuilder("Exception while executing runnable ").append(nextToRun).toString(), runtimeException);
                    continue;
                }
            }
        } finally {
            if (hasSetRunning) {
                Thread.currentThread().interrupt();
            }
        }
    }
    /**
     * Kind 20 flushes debounced events.
     */
    public TaskRunnable(DebouncedTracker tracker) {
        this(tracker, 20);
    }
    /**
     * Kind 17 runs the socket write loop.
     */
    public TaskRunnable(WebSocketClient webSocketClient) {
        this(webSocketClient, 17);
    }
    public TaskRunnable(Object object, int n) {
        this.kind = n;
        this.target = object;
    }
    @Override
    public final void run() {
        switch (this.kind) {
            case 0: {
                ((zabq)this.target).f();
                return;
            }
            case 1: {
                ((zact)this.target).g.zae(new ConnectionResult(4));
                return;
            }
            // The work runs while the target's lock is held; break leaves the switch only after
            // finally has released the lock.
            case 2: {
                ((com.google.android.gms.common.api.internal.a_2)this.target).m.lock();
                try {
                    com.google.android.gms.common.api.internal.a_2.f((com.google.android.gms.common.api.internal.a_2)this.target);
                    break;
                }
                finally {
                    ((com.google.android.gms.common.api.internal.a_2)this.target).m.unlock();
                }
            }
            case 3: {
                ((WakeLock)this.target).a();
                return;
            }
            case 4: {
                // The listener is checked and invoked under the entry's lock, so the check and the
                // call see the same listener.
                synchronized (((CanceledListenerEntry)this.target).lock) {
                    if (((CanceledListenerEntry)this.target).listener != null) {
                        ((OnCanceledListener)((CanceledListenerEntry)this.target).listener).onCanceled();
                    }
                    return;
                }
            }
            case 5: {
                ((QueuedJob)this.target).process();
                return;
            }
            case 6: {
                // A cleanup failure is only logged, and the runnable returns normally.
                try {
                    ((SplitCompat)this.target).a.a();
                } catch (Exception exception) {
                    Log.e("SplitCompat", "Failed to cleanup splitcompat storage", exception);
                }
                return;
            }
            case 7: {
                // Lifecycle order: startUp, notifyStarted, run while still running, then shutDown
                // and notifyStopped. A failure in startUp, notifyStarted or the normal shutDown
                // goes straight to notifyFailed.
                try {
                    ((AbstractExecutionThreadService)((ThreadServiceDelegate)this.target).service).startUp();
                    ((ThreadServiceDelegate)this.target).notifyStarted();
                    if (((ThreadServiceDelegate)this.target).isRunning()) {
                        try {
                            ((AbstractExecutionThreadService)((ThreadServiceDelegate)this.target).service).run();
                        } catch (Throwable throwable) {
                            // When run() throws, shutDown is still attempted; a failure there is
                            // only logged, and the original throwable is the one reported.
                            try {
                                ((AbstractExecutionThreadService)((ThreadServiceDelegate)this.target).service).shutDown();
                            } catch (Exception exception) {
                                AbstractExecutionThreadService.logger.log(Level.WARNING, "Error while attempting to shut down the service after failure.", exception);
                            }
                            ((ThreadServiceDelegate)this.target).notifyFailed(throwable);
                            return;
                        }
                    }
                    ((AbstractExecutionThreadService)((ThreadServiceDelegate)this.target).service).shutDown();
                    ((ThreadServiceDelegate)this.target).notifyStopped();
                    return;
                } catch (Throwable throwable) {
                    ((ThreadServiceDelegate)this.target).notifyFailed(throwable);
                    return;
                }
            }
            case 8: {
                ((ScheduledServiceDelegate)this.target).lock.lock();
                try {
                    // One iteration runs under the delegate's lock and is skipped once runningTask
                    // has been cancelled.
                    if (!((ScheduledServiceDelegate)this.target).runningTask.isCancelled()) {
                        ((ScheduledServiceDelegate)this.target).service.runOneIteration();
                    }
                } catch (Throwable throwable) {
                    // On failure the service is shut down, the failure is reported and the
                    // schedule is cancelled without interrupting. This finally releases the lock,
                    // and break skips the second unlock after the catch.
                    try {
                        try {
                            ((ScheduledServiceDelegate)this.target).service.shutDown();
                        } catch (Exception exception) {
                            AbstractScheduledService.logger.log(Level.WARNING, "Error while attempting to shut down the service after failure.", exception);
                        }
                        ((ScheduledServiceDelegate)this.target).notifyFailed(throwable);
                        ((ScheduledServiceDelegate)this.target).runningTask.cancel(false);
                        break;
                    }
                    finally {
                        ((ScheduledServiceDelegate)this.target).lock.unlock();
                    }
                }
                ((ScheduledServiceDelegate)this.target).lock.unlock();
                return;
            }
            case 9: {
                ((Future)this.target).cancel(false);
                return;
            }
            case 10: {
                try {
                    // Waits for the previous future, ignoring interrupts and any failure, so the
                    // task runs once its predecessor has settled, whatever its outcome.
                    Uninterruptibles.getUninterruptibly(((SequencedRunner)this.target).previousFuture);
                } catch (Throwable throwable) {}
                ((SequencedRunner)this.target).task.execute();
                return;
            }
            case 11: {
                try {
                    this.drainQueue();
                    return;
                } catch (Error error) {
                    synchronized (((SerialExecutor)this.target).queue) {
                        ((SerialExecutor)this.target).state = 1;
                    }
                    throw error;
                }
            }
            case 12: {
                TimeLimitedFuture timeoutFuture = (TimeLimitedFuture)this.target;
                // Returns when the target was already cleared by an earlier run or has no
                // delegate.
                if (timeoutFuture == null || timeoutFuture.delegateFuture == null) {
                    return;
                }
                ListenableFuture nextTask = timeoutFuture.delegateFuture;
                // Clears target, so any repeat run stops at the null check above.
                this.target = null;
                // A finished delegate is handed through as the result. Otherwise the future fails
                // with a timeout and the delegate is cancelled with interruption.
                if (nextTask.isDone()) {
                    timeoutFuture.setFuture(nextTask);
                } else {
                    try {
                        Delayed delayed = timeoutFuture.timer;
                        // timer is read once and cleared.
                        timeoutFuture.timer = null;
                        String message = "Timed out";
                        try {
                            if (delayed != null) {
                                // getDelay turns negative after the scheduled time, so its
                                // absolute value is how late this ran. For example, -25 ms gives
                                // 25 and the longer message, while -7 ms keeps plain "Timed out".
                                long startTime = Math.abs(delayed.getDelay(TimeUnit.MILLISECONDS));
                                if (startTime > 10L) message = "Timed out (timeout delayed by " + startTime + " ms after scheduled time)";
                            }
                            message = message + ": " + nextTask;
                        }
                        finally {
                            // setException sits in finally, so the future fails even if building
                            // the message throws; the outer finally then cancels the delegate.
                            timeoutFuture.setException(new FutureTimeoutException(message));
                        }
                    } finally {
                        nextTask.cancel(true);
                    }
                }
                return;
            }
            
            case 13: {
                FirebaseMessaging CodePushTestUtils = (FirebaseMessaging)this.target;
                // Does nothing unless auto-init is enabled.
                if (!CodePushTestUtils.isAutoInitEnabled()) return;
                CodePushTestUtils.g();
                return;
            }
            
            case 14: {
                PersistedQueue n = (PersistedQueue)this.target;
                // Serialises the items under their lock and appends the separator after every
                // entry, including the last. For example, a and b with separator "," store "a,b,",
                // and an empty collection stores "". commit() writes synchronously on this thread.
                synchronized (n.items) {
                    SharedPreferences.Editor editor = n.preferences.edit();
                    String s = n.queueKey;
                    StringBuilder builder = new StringBuilder();
                    Iterator iterator = n.items.iterator();
                    while (iterator.hasNext()) {
                        String substring = (String)iterator.next();
                        builder.append(substring).append(n.separator);
                    }
                    editor.putString(s, builder.toString()).commit();
                    return;
                }
            }
            
            case 15: {
                ServiceIntentRequest n = (ServiceIntentRequest)this.target;
                String action = n.intent.getAction();
                // String.valueOf turns a null action into "null" before its length is taken. The
                // 61 extra characters presize the builder for the fixed text: 41 before the action
                // and 20 after it.
                int length = String.valueOf(action).length();
                Log.w("FirebaseMessaging", new StringBuilder(length + 61).append("Service took too long to process intent: ").append(action).append(" App may get closed.").toString());
                // The request is finished after the warning is logged.
                n.finish();
                return;
            }
            
            case 16: {
                BundleReloadTask g = (BundleReloadTask)this.target;
                CodePushUtils.log("Loading bundle on suspend");
                (g).manager.nativeModule.restartAppInternal(false);
                return;
            }
            
            case 17: {
                WebSocketClient t = (WebSocketClient)this.target;
                // The thread is renamed for the life of the loop below.
                Thread.currentThread().setName("WebsocketWriteThread");
                try {
                    // Blocks on take() for the next buffer and writes bytes 0 to its limit,
                    // flushing after each buffer. The loop ends once the thread is interrupted.
                    while (!Thread.interrupted()) {
                        ByteBuffer byteBuffer = t.a_3.outQueue.take();
                        t.d.write(byteBuffer.array(), 0, byteBuffer.limit());
                        t.d.flush();
                    }
                } catch (IOException e) {
                    t.a_3.eot();
                } catch (InterruptedException ex) { }
                return;
            }
            
            case 18: {
                InAppFragment inAppFragment = (InAppFragment)this.target;
                InAppFragment.a(inAppFragment);
                return;
            }
            case 19: {
                try {
                    // Both names are resolved on the calling thread; any lookup failure is
                    // swallowed by the catch and leaves the stored flag as it was.
                    final InetAddress apiAddress = InetAddress.getByName("api.mixpanel.com");
                    final InetAddress decideAddress = InetAddress.getByName("decide.mixpanel.com");
                    // Both hosts resolving to a loopback or wildcard address means an ad blocker intercepts them.
                    final boolean blocked = (apiAddress.isLoopbackAddress() || apiAddress.isAnyLocalAddress() || decideAddress.isLoopbackAddress() || decideAddress.isAnyLocalAddress());
                    HttpService.a = blocked;
                    if (blocked) {
                        MPLog.v("MixpanelAPI.Message", "AdBlocker is enabled. Won't be able to use Mixpanel services.");
                    }
                    return;
                } catch (Exception e) {
                    return;
                }
            }
            case 20: {
                // One timestamp is taken before the lock and used for every entry in this pass.
                final long currentTimeMillis = System.currentTimeMillis();
                synchronized (((DebouncedTracker)this.target).pending) {
                    final Iterator iterator2 = ((DebouncedTracker)this.target).pending.entrySet().iterator();
                    while (iterator2.hasNext()) {
                        final PendingEvent value = (PendingEvent)((Map.Entry)iterator2.next()).getValue();
                        // An event must be more than 1000 ms old. For example, one created at t=0
                        // is kept on a pass at 900 ms and tracked on the pass at 1400 ms. A value
                        // of exactly 1000 ms stays pending.
                        if (currentTimeMillis - value.createdAt > 1000L) {
                            ((DebouncedTracker)this.target).tracker.track(value.eventName, value.properties);
                            // Removing through the iterator avoids a
                            // ConcurrentModificationException during the loop.
                            iterator2.remove();
                        }
                    }
                    // While events remain, the runnable reposts itself every 500 ms; an empty map
                    // ends the chain until something reposts it.
                    if (!((DebouncedTracker)this.target).pending.isEmpty()) {
                        ((DebouncedTracker)this.target).handler.postDelayed(this, 500L);
                    }
                    return;
                }
            }
            case 21: {
                ((DeferredAnalyticsCall)this.target).invoke();
                return;
            }
            case 22: {
                final AmazonFireDeviceConnectivityPoller amazonFireDeviceConnectivityPoller = (AmazonFireDeviceConnectivityPoller)this.target;
                // When the poller's flag is false, nothing is sent and nothing is rescheduled.
                if (amazonFireDeviceConnectivityPoller.f) {
                    final Intent intent = new Intent("com.amazon.tv.networkmonitor.CONNECTIVITY_CHECK");
                    amazonFireDeviceConnectivityPoller.b.sendBroadcast(intent);
                    final AmazonFireDeviceConnectivityPoller amazonFireDeviceConnectivityPoller2 = amazonFireDeviceConnectivityPoller;
                    // Posts the poller's stored runnable again after 10000 ms.
                    amazonFireDeviceConnectivityPoller2.e.postDelayed(amazonFireDeviceConnectivityPoller2.d, 10000L);
                    return;
                }
                return;
            }
            // 1073741824 is View.MeasureSpec.EXACTLY, so the picker is remeasured at exactly its
            // current width and height, then laid out within its current bounds.
            case 23: {
                ((ReactPicker)this.target).measure(View.MeasureSpec.makeMeasureSpec(((ReactPicker)this.target).getWidth(), 1073741824), View.MeasureSpec.makeMeasureSpec(((ReactPicker)this.target).getHeight(), 1073741824));
                ((ReactPicker)this.target).layout(((ReactPicker)this.target).getLeft(), ((ReactPicker)this.target).getTop(), ((ReactPicker)this.target).getRight(), ((ReactPicker)this.target).getBottom());
                return;
            }
            case 24: {
                final i2_2 pingRunnable = (i2_2)this.target;
                pingRunnable.f.d("FIRED timeout de 3000");
                // When the check returns true, the timeout is ignored.
                if (pingRunnable.l.a()) {
                    return;
                }
                final i2_2 pingRunnable2 = pingRunnable;
                final String s2 = "Not connected yet after 3000 ms";
                pingRunnable2.f.d(s2);
                final JustinException error = new JustinException(400);
                // Otherwise the target receives a JustinException with code 400.
                pingRunnable2.b(error, true, true);
                return;
            }
            case 25: {
                final OnlineVerificationForScode onlineVerificationForScode = (OnlineVerificationForScode)this.target;
                final int n2 = 1;
                // The field is set to 1 only after this call returns; an exception from the call
                // leaves it unchanged.
                onlineVerificationForScode.a(n2, onlineVerificationForScode.d);
                ((OnlineVerificationForScode)this.target).f = 1;
                return;
            }
            case 26: {
                final UpdationJobService updationJobService = (UpdationJobService)this.target;
                // The job finishes at once, without asking to reschedule, when the first field is
                // already set, updates are not allowed or ByteUtils is not ready. In that case
                // IntegerFilter.current is cleared if the service already holds an instance.
                if (updationJobService.f || !AppSettings.isUpdateAllowed(updationJobService.b) || !ByteUtils.isReady(((UpdationJobService)this.target).b)) {
                    final UpdationJobService updationJobService2 = (UpdationJobService)this.target;
                    if (updationJobService2.c != null && IntegerFilter.current != null) {
                        IntegerFilter.current = null;
                    }
                    updationJobService2.jobFinished(updationJobService2.l, false);
                    return;
                }
                try {
                    // The service field tested first above is set here for the length of the work
                    // and reset in finally, so a run that overlaps this one takes the early-finish
                    // path.
                    ArcBlue.o = true;
                    ((UpdationJobService)this.target).f = true;
                    if (((UpdationJobService)this.target).c == null) {
                        ((UpdationJobService)this.target).c = ArcBlue.getInstance(((UpdationJobService)this.target).b);
                    }
                    // Every path that does not start an update request calls
                    // IntegerFilter.reschedule. That covers a null instance, a reader check that
                    // fails, a missing database, a busy sync and an empty work list.
                    if (((UpdationJobService)this.target).c != null) {
                        final VcardDatabase cardStore = ((UpdationJobService)this.target).c.c();
                        if (!((UpdationJobService)this.target).c.f() && !((UpdationJobService)this.target).c.e() && cardStore != null && !VcardSyncHandler.busy) {
                            ByteUtils.prepare(((UpdationJobService)this.target).b);
                            final SharedPreferences.Editor edit = ((UpdationJobService)this.target).b.getSharedPreferences(AppSettings.PREFS_NAME, 0).edit();
                            edit.putBoolean(AppSettings.FLAG_KEY, false);
                            // apply() persists the cleared flag asynchronously.
                            edit.apply();
                            ((UpdationJobService)this.target).initializeUpdationProcess();
                            // A non-empty list starts the request and returns; finally still
                            // resets the field set above.
                            if (((UpdationJobService)this.target).i != null && ((UpdationJobService)this.target).i.size() > 0) {
                                ((UpdationJobService)this.target).initiateUpdationRequest();
                                return;
                            }
                            IntegerFilter.reschedule(((UpdationJobService)this.target).b);
                        }
                        else {
                            IntegerFilter.reschedule(((UpdationJobService)this.target).b);
                        }
                    }
                    else {
                        IntegerFilter.reschedule(((UpdationJobService)this.target).b);
                    }
                }
                catch (Exception ex2) {}
                finally {
                    ((UpdationJobService)this.target).f = false;
                }
                return;
            }
            case 27: {
                // Marking the sync busy makes both the watchdog check and the update job skip
                // their work until the flag is cleared. protocolState is set only after the packet
                // is sent.
                VcardSyncHandler.busy = true;
                ((VcardSyncHandler)this.target).sendPacket(1, 0, false);
                ((VcardSyncHandler)this.target).protocolState = 1;
                return;
            }
            case 28: {
                final ReaderUploader readerUploader = (ReaderUploader)this.target;
                // Sends the payload only when exactly two sends have been counted; any other count
                // makes this run do nothing.
                if (readerUploader.sentCount == 2) {
                    readerUploader.sendData(readerUploader.payload);
                }
                return;
            }
            default: {
                // Reached for any kind outside 0 to 28, so the target must be a WatchdogTask.
                this.verifyIntegrityOrKill();
                return;
            }
        }
    }
}
