/*
 * Packs one deferred action into a Runnable: the opcode chooses a branch of run, which casts
 * target and argument to the types that branch expects and acts on them. The branches are
 * unrelated: continuing Play services tasks, delivering Play Core listener callbacks, driving the
 * asset-pack extraction loop, serving BLE operation queues, dispatching event-bus events, resuming
 * coroutines and touching a cache entry. A dispatcher built with an opcode and objects of the
 * wrong types fails with ClassCastException when it runs. Any opcode not listed, including a
 * negative one, reaches the default cache branch.
 */
package app.tasks;

import android.app.Activity;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.le.ScanResult;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.AutoCompleteTextView;
import android.widget.ImageView;

import androidx.appcompat.widget.s1_2;

import assetpack.AesCipher;
import assetpack.ArcBlueCallback;
import assetpack.AssetPackController;
import assetpack.BrokerResponseCallback;
import assetpack.DeviceFlashRequestWriter;
import assetpack.ExtractChunkTask;
import assetpack.ExtractionLoop;
import assetpack.MergeSliceTask;
import assetpack.OpenListener;
import assetpack.ReadCallback;
import assetpack.ServiceIntentDispatcher;
import assetpack.TrackingListener;
import assetpack.VerifySliceTask;

import cache.CacheEntry;
import cache.EvictionPolicy;

import camera.ImageProcessor;

import com.facebook.react.ReactInstanceManager;
import com.google.android.gms.tasks.RuntimeExecutionException;
import com.google.android.gms.tasks.SuccessContinuation;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskExecutors;
import com.google.android.play.core.assetpacks.AssetPackState;
import com.google.android.play.core.assetpacks.dn_2;
import com.google.android.play.core.splitcompat.SplitCompat;
import com.google.android.play.core.splitcompat.c_2;
import com.google.android.play.core.splitinstall.SplitInstallRequest;
import com.google.android.play.core.splitinstall.SplitInstallSessionState;
import com.google.android.play.core.splitinstall.testing.FakeSplitInstallManager;
import com.google.android.play.core.tasks.OnCompleteListener;
import com.google.android.play.core.tasks.OnFailureListener;
import com.google.android.play.core.tasks.OnSuccessListener;
import com.google.common.base.Preconditions;
import com.google.common.cache.RemovalNotification;
import com.google.common.cache.w1_2;
import com.google.common.eventbus.EventBus;
import com.google.common.eventbus.SubscriberExceptionContext;
import com.lwansbrough.RCTCamera.MutableImage;
import com.microsoft.codepush.react.CodePushNativeModule;
import com.polidea.rxandroidble.internal.RxBleLog;
import com.polidea.rxandroidble.internal.operations.Operation;
import com.polidea.rxandroidble.internal.serialization.ClientOperationQueueImpl;
import com.polidea.rxandroidble.internal.serialization.ConnectionOperationQueueImpl;
import com.polidea.rxandroidble.internal.util.OperationLogger;
import com.reactnativecommunity.asyncstorage.SerialExecutor;
import com.oblevex.justinmobile.obscured.g2_2;
import com.oblevex.justinmobile.obscured.p4_2;
import com.oblevex.justinmobile.sdk.ble.IJustinBleResultBaseCallbacks;
import com.oblevex.justinmobile.sdk.ble.IJustinBleResultCallbacks;
import com.oblevex.justinmobile.sdk.exceptions.JustinException;
import com.brivono.fs.trframework.c1_2;
import com.brivono.fs.trframework.l5_2;
import com.brivono.fs.trframework.m1_2;

import eventbus.EventSubscriber;

import gatt.ScanStatus;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;

import kotlin.Result;
import kotlin.Unit;
import kotlin.coroutines.Continuation;

import kotlinx.coroutines.CancellableContinuation;
import kotlinx.coroutines.CoroutineDispatcher;

import markers.ConstructorMarker;

import operations.GattOperation;
import operations.OperationTask;

import org.apache.groovy.util.concurrent.concurrentlinkedhashmap.ConcurrentLinkedHashMap;

import playtasks.PlayListenerHolder;

import rx.Scheduler;
import rx.Subscription;

import scan.ScanCallbackAdapter;

import splitinstall.InstallRequestHelper;

import sync.Block;

public final class TaskDispatcher implements Runnable {
    /**
     * Chooses the branch of run. It is fixed at construction, so every run of one dispatcher
     * performs the same action.
     */
    public final int opcode;
    /**
     * The types required for target and argument depend entirely on opcode. Some branches read
     * only one of them.
     */
    public final Object target;
    public final Object argument;

    /**
     * Stores the values in target, argument order. The four-parameter overload takes them reversed
     * and needs the marker so its signature differs from this one.
     */
    public TaskDispatcher(Object target, Object argument, int opcode) {
        this.opcode = opcode;
        this.target = target;
        this.argument = argument;
    }

    @Override
    public void run() {
        // Nothing follows the switch, so a case that returns behaves the same as one that breaks.
        switch (opcode) {
            case 0: {
                Task task;
                try {
                    SuccessContinuation continuation = (SuccessContinuation) ((ContinuationListener) target).continuation;
                    // getResult rethrows a failure of the finished task as
                    // RuntimeExecutionException, which is handled first below. An exception thrown
                    // by the continuation itself falls through to the generic catch.
                    task = continuation.then(((Task) argument).getResult());
                } catch (RuntimeExecutionException executionException) {
                    // An Exception cause is unwrapped, so the listener sees the task's own failure
                    // rather than the wrapper. A cause that is an Error is reported through the
                    // wrapper itself.
                    Throwable cause = executionException.getCause();
                    if (cause instanceof Exception) {
                        Exception exception = (Exception) executionException.getCause();
                        ((ContinuationListener) target).onFailure(exception);
                    } else {
                        ((ContinuationListener) target).onFailure(executionException);
                    }
                    return;
                } catch (CancellationException cancellationException) {
                    ((ContinuationListener) target).onCanceled();
                    return;
                } catch (Exception exception) {
                    ((ContinuationListener) target).onFailure(exception);
                    // CancellationException is caught before the generic Exception clause, so a
                    // cancelled continuation reaches onCanceled and not onFailure.
                    return;
                }
                // A continuation must return a task. A null result becomes a failure here instead
                // of a NullPointerException on the listener calls below.
                if (task == null) {
                    ((ContinuationListener) target).onFailure(new NullPointerException("Continuation returned null"));
                    return;
                }
                // The same listener is attached for success, failure and cancellation, all on the
                // same executor, so whichever way the returned task settles is forwarded to
                // target.
                task.addOnSuccessListener(TaskExecutors.a, (ContinuationListener) target);
                task.addOnFailureListener(TaskExecutors.a, (ContinuationListener) target);
                task.addOnCanceledListener(TaskExecutors.a, (ContinuationListener) target);
                break;
            }
            case 1: {
                // The callable's value settles the argument. A checked or runtime exception is
                // passed through unchanged, while any other Throwable, such as an Error, is
                // wrapped in a RuntimeException before fail is called.
                try {
                    ((Base64Codec) argument).complete(((Callable) target).call());
                } catch (Exception exception) {
                    ((Base64Codec) argument).fail(exception);
                } catch (Throwable throwable) {
                    ((Base64Codec) argument).fail(new RuntimeException(throwable));
                }
                break;
            }
            case 2: {
                // The popup state is read once, so the static call and the stored field receive
                // the same value.
                boolean isPopupShowing = ((AutoCompleteTextView) argument).isPopupShowing();
                com.google.android.material.textfield.g_2.e((com.google.android.material.textfield.g_2) ((s1_2) target).b, isPopupShowing);
                ((com.google.android.material.textfield.g_2) ((s1_2) target).b).i = isPopupShowing;
                break;
            }
            case 3: {
                ((AssetPackController) argument).notifyState((AssetPackState) target);
                break;
            }
            case 4: {
                AssetPackController assetPackManager = (AssetPackController) argument;
                Bundle packsBundle = (Bundle) target;
                // The extraction loop starts only when execute returns true for an AesCipher built
                // over the packs bundle. Otherwise the branch ends without touching the loop.
                if ((Boolean) assetPackManager.openListener.execute(new AesCipher(assetPackManager.openListener, packsBundle, 0))) {
                    ExtractionLoop.logger.a("Run extractor loop");
                    // compareAndSet lets only one thread run the loop. A dispatcher that arrives
                    // while looping is true logs and leaves without waiting.
                    if (!assetPackManager.extractionLoop.looping.compareAndSet(false, true)) {
                        ExtractionLoop.logger.d("runLoop already looping; return");
                        break;
                    }
                    ArcBlueCallback extractionTask;
                    // Tasks are pulled until none is returned. A failure to fetch a task is
                    // treated like an empty queue, after its session has been handled.
                    while (true) {
                        try {
                            extractionTask = assetPackManager.extractionLoop.taskSource.nextTask();
                        } catch (BrokerResponseCallback extractionException) {
                            ExtractionLoop.logger.b("Error while getting next extraction task: %s", new Object[]{extractionException.getMessage()});
                            // Only a non-negative sessionId is marked failed and reported. For
                            // example, sessionId 3 marks session 3 failed and passes the exception
                            // to handleFailure, while -1 is only logged.
                            if (extractionException.sessionId >= 0) {
                                ((DeviceFlashRequestWriter) assetPackManager.extractionLoop.sessionProvider.get()).markFailed(extractionException.sessionId);
                                assetPackManager.extractionLoop.handleFailure(extractionException.sessionId, extractionException);
                            }
                            extractionTask = null;
                        }

                        if (extractionTask != null) {
                            try {
                                // Types are tested in a fixed order and the first match handles
                                // the task. An unrecognised type is logged and skipped without
                                // failing its session.
                                if (extractionTask instanceof ExtractChunkTask) {
                                    assetPackManager.extractionLoop.chunkExtractor.handle((ExtractChunkTask) extractionTask);
                                    continue;
                                } else {
                                    if (extractionTask instanceof VerifySliceTask) {
                                        assetPackManager.extractionLoop.sliceVerifier.handle((VerifySliceTask) extractionTask);
                                        continue;
                                    }

                                    if (extractionTask instanceof MergeSliceTask) {
                                        assetPackManager.extractionLoop.sliceMerger.handle((MergeSliceTask) extractionTask);
                                        continue;
                                    }

                                    if (extractionTask instanceof TrackingListener) {
                                        assetPackManager.extractionLoop.trackingHandler.handle((TrackingListener) extractionTask);
                                        continue;
                                    }

                                    if (extractionTask instanceof dn_2) {
                                        assetPackManager.extractionLoop.completionHandler.handle((dn_2) extractionTask);
                                        continue;
                                    }

                                    ExtractionLoop.logger.b("Unknown task type: %s", new Object[]{extractionTask.getClass().getName()});
                                    continue;
                                }
                            } catch (Exception taskException) {
                                // A handler exception fails only that task's session. The loop
                                // then continues with the next task instead of stopping.
                                ExtractionLoop.logger.b("Error during extraction task: %s", new Object[]{taskException.getMessage()});
                                ((DeviceFlashRequestWriter) assetPackManager.extractionLoop.sessionProvider.get()).markFailed(extractionTask.sessionId);
                                assetPackManager.extractionLoop.handleFailure(extractionTask.sessionId, taskException);
                                continue;
                            }
                        }

                        // Reached only when no task was obtained. Clearing the flag here lets a
                        // later dispatcher start a new loop.
                        assetPackManager.extractionLoop.looping.set(false);
                        break;
                    }
                }
                break;
            }
            case 5: {
                ((OpenListener) argument).update(((ReadCallback) target).value);
                break;
            }
            case 6: {
                ServiceIntentDispatcher serviceConnection = (ServiceIntentDispatcher) argument;
                Intent extractServiceIntent = (Intent) target;
                serviceConnection.receiver.deliver(serviceConnection.context, extractServiceIntent);
                break;
            }
            case 7: {
                try {
                    // The try wraps the whole loop, so the first exception is logged once and the
                    // remaining split names are not processed.
                    Iterator splitNamesIterator = ((Set) argument).iterator();
                    while (splitNamesIterator.hasNext()) {
                        String splitName = (String) splitNamesIterator.next();
                        c_2.c(((SplitCompat) target).a.b(splitName));
                    }
                } catch (Exception exception) {
                    Log.e("SplitCompat", "Failed to remove from splitcompat storage split that is already installed", exception);
                }
                break;
            }
            case 8: {
                SplitInstallSessionState sessionState = (SplitInstallSessionState) target;
                ((FakeSplitInstallManager) argument).f.a(sessionState);
                break;
            }
            case 9: {
                com.google.android.play.core.listener.b_2 listener = ((InstallRequestHelper) target).listener;
                List moduleNames = ((SplitInstallRequest) argument).getModuleNames();
                // Builds a session-state bundle by hand and delivers it to the listener on this
                // thread: session 0, status value 5, error code 0 and both byte counts zero.
                List languages = InstallRequestHelper.normalizeLanguages(((SplitInstallRequest) argument).getLanguages());
                Bundle bundle = new Bundle();
                bundle.putInt("session_id", 0);
                bundle.putInt("status", 5);
                bundle.putInt("error_code", 0);
                // An empty module or language list is left out of the bundle rather than stored as
                // an empty array. A non-empty list is copied into a new ArrayList.
                if (!moduleNames.isEmpty()) {
                    bundle.putStringArrayList("module_names", new ArrayList(moduleNames));
                }
                if (!((ArrayList) languages).isEmpty()) {
                    bundle.putStringArrayList("languages", new ArrayList(languages));
                }
                bundle.putLong("total_bytes_to_download", 0L);
                bundle.putLong("bytes_downloaded", 0L);
                listener.a(SplitInstallSessionState.a(bundle));
                break;
            }
            case 10: {
                // In cases 10 to 12 the listener is read and called while the holder's lock is
                // held. A listener that another thread sets to null under that lock is therefore
                // not called afterwards.
                synchronized (((PlayListenerHolder) target).lock) {
                    if ((OnCompleteListener) ((PlayListenerHolder) target).listener != null) {
                        ((OnCompleteListener) ((PlayListenerHolder) target).listener).onComplete((com.google.android.play.core.tasks.Task) argument);
                    }
                }
                return;
            }
            case 11: {
                synchronized (((PlayListenerHolder) target).lock) {
                    if ((OnFailureListener) ((PlayListenerHolder) target).listener != null) {
                        ((OnFailureListener) ((PlayListenerHolder) target).listener).onFailure(((com.google.android.play.core.tasks.Task) argument).getException());
                    }
                }
                return;
            }
            case 12: {
                synchronized (((PlayListenerHolder) target).lock) {
                    if ((OnSuccessListener) ((PlayListenerHolder) target).listener != null) {
                        ((OnSuccessListener) ((PlayListenerHolder) target).listener).onSuccess(((com.google.android.play.core.tasks.Task) argument).getResult());
                    }
                }
                return;
            }
            case 13: {
                ((w1_2) target).b.onRemoval((RemovalNotification) argument);
                break;
            }
            case 14: {
                // Only an InvocationTargetException, which wraps what the subscriber method itself
                // threw, reaches the bus's exception handler. Its context names the bus, event,
                // subscriber and method.
                try {
                    ((EventSubscriber) target).dispatch(argument);
                } catch (InvocationTargetException invocationException) {
                    EventBus eventBus = ((EventSubscriber) target).bus;
                    Throwable throwable = invocationException.getCause();
                    EventSubscriber eventSubscriber = (EventSubscriber) target;
                    Object event = argument;
                    SubscriberExceptionContext context = new SubscriberExceptionContext(eventSubscriber.bus, event, eventSubscriber.subscriber, eventSubscriber.method);
                    Preconditions.checkNotNull(throwable);
                    Preconditions.checkNotNull(context);
                    try {
                        // If the exception handler itself throws, that exception is logged at
                        // SEVERE together with the original one and is not rethrown, so the
                        // dispatching thread carries on.
                        eventBus.c.handleException(throwable, context);
                    } catch (Throwable handlerException) {
                        EventBus.f.log(Level.SEVERE,
                                String.format(Locale.ROOT, "Exception %s thrown while handling exception: %s", handlerException,
                                        throwable), handlerException);
                    }
                }
                break;
            }
            case 15: {
                ((ImageProcessor) target).module.processImage(new MutableImage((byte[]) argument), ((ImageProcessor) target).maxWidth, ((ImageProcessor) target).maxHeight);
                break;
            }
            case 16: {
                ((Activity) argument).recreate();
                break;
            }
            case 17: {
                // If recreating the React context or the call after it throws, the bundle is
                // loaded through the legacy path. This holds even when recreation had already
                // begun.
                try {
                    ((ReactInstanceManager) argument).recreateReactContextInBackground();
                    ((CodePushNativeModule) target).mCodePush.d();
                } catch (Exception exception) {
                    ((CodePushNativeModule) target).loadBundleLegacy();
                }
                break;
            }
            case 18: {
                // Serves the client operation queue without end, one operation at a time. An
                // interrupt is only logged and the loop resumes, so this branch never returns
                // normally.
                while (true) {
                    try {
                        // take blocks until a task is queued. The PriorityBlockingQueue hands
                        // tasks out in its priority order, not in arrival order.
                        OperationTask operationTask = (OperationTask) ((PriorityBlockingQueue) ((ClientOperationQueueImpl) target).a.b).take();
                        Operation operation = operationTask.operation;
                        // The start time is taken before execute, so the finished log covers the
                        // whole operation including the wait below.
                        long startTime = System.currentTimeMillis();
                        OperationLogger.logOperationStarted(operation);
                        Block block = new Block(16);
                        Subscription subscription = operationTask.execute(block, (Scheduler) argument);
                        operationTask.subscriber.setSubscription(subscription);
                        // The next take happens only after awaitRelease returns on the block that
                        // was passed to execute.
                        block.awaitRelease();
                        OperationLogger.logOperationFinished(operation, startTime, System.currentTimeMillis());
                    } catch (InterruptedException interruptedException) {
                        RxBleLog.e(interruptedException, "Error while processing client operation queue");
                    }
                }
            }
            case 19: {
                this.runOperationQueue();
                break;
            }
            case 20: {
                // The finally calls a() whether or not the runnable throws. An exception from the
                // runnable still propagates after that call.
                try {
                    ((Runnable) argument).run();
                } finally {
                    ((SerialExecutor) target).a();
                }
                break;
            }
            case 21: {
                Result.Companion companion = Result.Companion;
                ((Continuation) argument).resumeWith(Result.constructor_impl((ImageView) target));
                break;
            }
            case 22: {
                // Success is delivered only to callbacks that implement IJustinBleResultCallbacks.
                // Any non-null value is then cleared, so this path notifies it at most once. With
                // no callback the branch does nothing.
                IJustinBleResultBaseCallbacks callbacks = ((g2_2) target).i;
                if (callbacks != null) {
                    if (callbacks instanceof IJustinBleResultCallbacks) {
                        ((IJustinBleResultCallbacks) callbacks).onSuccess(((p4_2) argument).a_5());
                    }

                    ((g2_2) target).i = null;
                    break;
                } else {
                    return;
                }
            }
            case 23: {
                // The finally runs even if onFailure throws. For any error code other than 401 it
                // goes on to call d() and, when g is set, g.a().
                try {
                    if (((g2_2) target).i != null) {
                        ((g2_2) target).i.onFailure((JustinException) argument);
                    }
                } finally {
                    if (((JustinException) argument).getErrorCode() != 401) {
                        ((g2_2) target).d();
                        if (((g2_2) target).g != null) {
                            ((g2_2) target).g.a();
                        }
                    }

                }
                return;
            }
            case 24: {
                // The scanner's d object is held as a lock while the device, RSSI and raw record
                // bytes go to a static handler. This serialises the call with other code that
                // locks the same object.
                synchronized (((com.evrivo.developmentkit.b_2) ((ScanCallbackAdapter) target).scanner).d) {
                    com.evrivo.developmentkit.b_2.h(com.evrivo.developmentkit.b_2.v, ((ScanResult) argument).getDevice(), ((ScanResult) argument).getRssi(), ((ScanResult) argument).getScanRecord().getBytes());
                }
                return;
            }
            case 25: {
                this.releaseLatch();
                break;
            }
            case 26: {
                // When b is null the read is reported straight away with noGatt status. Otherwise
                // only a false return from readCharacteristic is reported, as operationFailed; a
                // true return reports nothing here.
                if (((l5_2) target).b == null) {
                    l5_2.i((l5_2) target, (BluetoothGattCharacteristic) argument, ScanStatus.noGatt());
                } else {
                    BluetoothGattCharacteristic characteristic = (BluetoothGattCharacteristic) argument;
                    Objects.toString(characteristic.getUuid());
                    boolean success = ((l5_2) target).b.readCharacteristic((BluetoothGattCharacteristic) argument);
                    if (!success) {
                        l5_2.i((l5_2) target, (BluetoothGattCharacteristic) argument, ScanStatus.operationFailed("readCharacteristic"));
                    }
                }
                break;
            }
            case 27: {
                // Both steps are best effort; failures are ignored.
                try {
                    if (((l5_2) target).b != null) {
                        ((l5_2) target).b.requestConnectionPriority(1);
                    }
                } catch (Exception ignored) {
                }

                // Each step has its own try, so this step runs even if the priority request threw.
                // A null operation skips it.
                GattOperation gattOperation = (GattOperation) argument;
                if (gattOperation != null) {
                    try {
                        m1_2.e0((c1_2) gattOperation.request);
                    } catch (Exception ignored) {
                    }
                }

                return;
            }
            case 28: {
                ((CancellableContinuation) target).resumeUndispatched((CoroutineDispatcher) argument, Unit.INSTANCE);
                return;
            }
            default: {
                // A hit is recorded only while the eviction policy still contains the node. k is
                // called with the node in either case.
                EvictionPolicy evictionPolicy = ((ConcurrentLinkedHashMap) target).d;
                CacheEntry node = (CacheEntry) argument;
                if (evictionPolicy.contains(node)) {
                    evictionPolicy.onHit(node);
                }

                ((ConcurrentLinkedHashMap) target).k((CacheEntry) argument);
            }
        }

    }

    /**
     * Serves the connection queue while f is true, one operation at a time as in case 18. After an
     * interrupt, f is re-read under the queue's monitor: if it has turned false the loop stops,
     * otherwise the interrupt is logged and serving resumes.
     */
    private void runOperationQueue() {
        while (((ConnectionOperationQueueImpl) target).f) {
            try {
                OperationTask operationTask = (OperationTask) ((PriorityBlockingQueue) ((ConnectionOperationQueueImpl) target).d.b).take();
                Operation operation = operationTask.operation;
                long startTime = System.currentTimeMillis();
                OperationLogger.logOperationStarted(operation);
                Block block = new Block(16);
                Subscription subscription = operationTask.execute(block, (Scheduler) argument);
                operationTask.subscriber.setSubscription(subscription);
                block.awaitRelease();
                OperationLogger.logOperationFinished(operation, startTime, System.currentTimeMillis());
            } catch (InterruptedException interruptedException) {
                synchronized ((ConnectionOperationQueueImpl) target) {
                    if (!((ConnectionOperationQueueImpl) target).f) {
                        break;
                    }
                }
                RxBleLog.e(interruptedException, "Error while processing connection operation queue");
            }
        }

        // Once serving stops, every task still queued receives onError with g. The drain holds the
        // queue's monitor, so each pending subscriber gets an error instead of no signal.
        synchronized ((ConnectionOperationQueueImpl) target) {
            while (!((PriorityBlockingQueue) ((ConnectionOperationQueueImpl) target).d.b).isEmpty()) {
                ((OperationTask) ((PriorityBlockingQueue) ((ConnectionOperationQueueImpl) target).d.b).poll()).subscriber.onError(((ConnectionOperationQueueImpl) target).g);
            }
        }

        RxBleLog.d("Terminated.");
    }

    /**
     * Changes the flag from false to true once and wakes one thread waiting on its monitor; later
     * calls find it already true and do nothing. notify is legal here because that same monitor is
     * held.
     */
    private void releaseLatch() {
        synchronized ((AtomicBoolean) argument) {
            if (((AtomicBoolean) argument).compareAndSet(false, true)) {
                ((AtomicBoolean) argument).notify();
            }

        }
    }

    // Overload that takes the argument before the target.
    public TaskDispatcher(Object argument, Object target, int opcode, ConstructorMarker marker) {
        this.opcode = opcode;
        this.argument = argument;
        this.target = target;
    }
}
