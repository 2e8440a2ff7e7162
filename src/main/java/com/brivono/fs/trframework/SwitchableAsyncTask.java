/*
 * Runs one of several background jobs in a single AsyncTask subclass: the integer mode picks the
 * job, and target holds the object that job acts on, cast to a different type per mode. Mode 0
 * runs a retry loop that hands a JsonCarrier to an OperationListener, mode 1 writes chooser
 * history records to an XML file, and mode 2 drains queued JobWorkItems for a JobIntentService.
 * Modes 3 to 6 fetch a URL and pass the reply to processResponse, which decrypts and checks it and
 * then advances the state of an UpdationJobService, ReaderUploader, ReportSender or CardTransfer;
 * any other mode runs target as a Runnable. The lifecycle callbacks switch on the same mode, so
 * modes 3 to 6 skip the base pre-execute and cancel hooks and send progress and completion through
 * dispatchProgress and dispatchPostExecute. Mode 3 fills the static UpdationJobService.commKey
 * from its reply salt and may start a ReaderUploader or ReportSender, whose replies modes 4 and 5
 * decrypt with UpdationJobService.getCommKey().
 */
package com.brivono.fs.trframework;

import android.app.job.JobParameters;
import android.app.job.JobWorkItem;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Base64;
import android.util.Log;
import android.util.Xml;

import androidx.appcompat.widget.ActivityChooserModel;
import androidx.core.app.JobIntentService;

import com.evrivo.developmentkit.ArcBlue;
import com.evrivo.developmentkit.UpdationJobService;
import com.evrivo.developmentkit.Vcard;

import display.ErrorDisplay;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLException;

import job.IntegerFilter;

import net.sqlcipher.database.SQLiteDatabase;

import org.json.JSONArray;
import org.json.JSONObject;
import org.xmlpull.v1.XmlSerializer;

import parser.ResponseParser;
import ui.ResultNotifier;
import util.ByteUtils;
import app.auth.AppSettings;
import app.auth.CardTransfer;
import app.auth.CryptoUtil;
import app.auth.ReaderUploader;
import app.auth.ReportSender;
import app.auth.VcardDatabase;
import app.auth.VcardSyncHandler;
import work.JobEngine;
import work.QueuedWork;

/**
 * Every callback switches on mode, so the mode must stay the same for the task's whole life; the
 * constructors that take a specific owner type fix it at 3 to 6.
 */
public final class SwitchableAsyncTask extends AsyncTask {
    public int mode; // selects the job this task runs

    /**
     * Object the selected job works on; each mode casts it to its own type (OperationListener,
     * ActivityChooserModel, JobIntentService, one of the four mode 3 to 6 owners, or Runnable), so
     * a target of the wrong type fails with ClassCastException when the job reaches that cast.
     */
    public Object target;

    /**
     * General constructor: stores the mode and target as given, without checking that they match.
     */
    public SwitchableAsyncTask(Object noInline, int anInt) {
        mode = anInt;
        target = noInline;
    }

    @Override
    public final void onPreExecute() {
        // Modes 3 to 6 skip AsyncTask's default pre-execute hook; every other mode calls it.
        switch (mode) {
            case 3:
            case 4:
            case 5:
            case 6: break;
            default:
                super.onPreExecute();
        }
    }

    @Override
    public final void onCancelled() {
        // Same split as onPreExecute: only modes 3 to 6 bypass the base cancel hook.
        switch (mode) {
            case 3:
            case 4:
            case 5:
            case 6: break;
            default:
                super.onCancelled();
        }
    }

    @Override
    public final void onCancelled(Object result) {
        // Only mode 2 bypasses the base hook here; modes 3 to 6 still reach AsyncTask's
        // onCancelled(Object).
        switch (mode) {
            case 2:
                // nothing to clean up for the job work processor
                break;
            default:
                super.onCancelled(result);
        }
    }

    @Override
    public final Object doInBackground(Object[] unusedparams) {

        switch (mode) {
            case 0:
                // The executing array must itself be a RequestItem[], or this cast throws
                // ClassCastException; with a null array or any length other than one, the loop is
                // skipped and null is returned.
                RequestItem[] params = (RequestItem[])unusedparams;
                JsonCarrier jsonCarrier = null;
                if (params != null && params.length == 1) {
                    RequestItem requestItem = params[0];
                    int retrycount = 0;
                    do {
                        // A fresh carrier is made for each attempt, so the carrier that is
                        // returned holds only the last attempt's error.
                        jsonCarrier = new JsonCarrier();

                        try	{
                            // the request item offers nothing to run, so every attempt ends in an exception
                            throw new NullPointerException();
                        }
                        catch(final Exception e) {
                            jsonCarrier.error = e;
                        }
                        finally {
                            ++retrycount;
                            // Retries only when the error is an SSLException or another
                            // IOException that is not a socket timeout, up to three attempts in
                            // all. Example: an IOException on attempt 1 gives retrycount 1 and a
                            // retry; on attempt 3 retrycount reaches 3 and the loop stops. A
                            // NullPointerException matches neither type, so the first attempt ends
                            // the loop.
                            boolean bTryAgain = retrycount < 3 && !(jsonCarrier.error instanceof SocketTimeoutException)
                                    && (jsonCarrier.error instanceof SSLException || jsonCarrier.error instanceof IOException);
                            if (bTryAgain) {
                                // In a do-while, continue jumps to the while(true) test, which
                                // starts the next attempt.
                                continue;
                            }

                            try {
                                // hand the result to the listener
                                OperationListener callback = (OperationListener)target;
                                if (null != callback) {
                                    // The listener is called on the background thread, before
                                    // onPostExecute runs.
                                    callback.onResult(jsonCarrier);
                                }
                            }
                            catch(final Exception e) {
                                // a failing listener must not break the task
                            }
                            // Leaves the loop once the final carrier has gone to the listener.
                            break;
                        }
                    }
                    while(true);
                }

                // Null when the params were missing or had the wrong length; otherwise the last
                // attempt's carrier.
                return jsonCarrier;
            case 1:
                // persists the chooser history records as XML
                List<ActivityChooserModel.HistoricalRecord> historicalRecords = (List<ActivityChooserModel.HistoricalRecord>)unusedparams[0];
                final String historyFileName = (String) unusedparams[1];
                FileOutputStream fos = null;

                try {
                    // MODE_PRIVATE replaces any existing file of that name, so the whole history
                    // is rewritten each time. If the file cannot be opened, the method returns
                    // before mCanReadHistoricalData is set.
                    fos = ((ActivityChooserModel)target).mContext.openFileOutput(historyFileName, Context.MODE_PRIVATE);
                } catch (FileNotFoundException fnfe) {
                    Log.e(ActivityChooserModel.LOG_TAG, "Error writing historical record file: " +
                            historyFileName, fnfe);
                    return null;
                }

                final XmlSerializer serializer = Xml.newSerializer();
                try {
                    serializer.setOutput(fos, null);
                    serializer.startDocument("UTF-8", true);
                    serializer.startTag(null, "historical-records");

                    // The count is taken before the loop because each pass removes the head of the
                    // list; looping recordCount times writes every record in order and leaves the
                    // list empty.
                    final int recordCount = historicalRecords.size();
                    for (int i = 0; i < recordCount; i++) {
                        final ActivityChooserModel.HistoricalRecord record = historicalRecords.remove(0);

                        serializer.startTag(null, "historical-record");
                        // Each record becomes one element with the component name flattened to a
                        // string and time and weight in their String.valueOf decimal form.
                        serializer.attribute(null, "activity", record.activity
                                .flattenToString());
                        serializer.attribute(null, "time",
                                String.valueOf(record.time));
                        serializer.attribute(null, "weight",
                                String.valueOf(record.weight));
                        serializer.endTag(null, "historical-record");
                    }

                    serializer.endTag(null, "historical-records");
                    serializer.endDocument();
                } catch (IllegalArgumentException e) {
                    Log.e(ActivityChooserModel.LOG_TAG, "Error writing historical record file: "
                            + ((ActivityChooserModel)target).mHistoryFileName, e);
                } catch (IllegalStateException e) {
                    Log.e(ActivityChooserModel.LOG_TAG, "Error writing historical record file: "
                            + ((ActivityChooserModel)target).mHistoryFileName, e);
                } catch (IOException e) {
                    Log.e(ActivityChooserModel.LOG_TAG, "Error writing historical record file: "
                            + ((ActivityChooserModel)target).mHistoryFileName, e);
                } finally {
                    ((ActivityChooserModel)target).mCanReadHistoricalData = true;
                    if (fos != null) {
                        try {
                            fos.close();
                        } catch (IOException e) {
                            /* ignore */
                        }
                    }
                }
                return null;
            case 2:
            {
                // handles queued job work until none is left
                while (true) {
                    // The engine is read again on each pass; params is read only under
                    // engine.lock, and when it is null no item is dequeued and the method returns.
                    JobEngine engine = ((JobIntentService) target).a;
                    JobWorkItem item = null;
                    synchronized (engine.lock) {
                        JobParameters jobParams = engine.params;
                        if (jobParams != null) {
                            item = jobParams.dequeueWork();
                        }
                    }
                    QueuedWork work = null;
                    if (item != null) {
                        // Sets the extras class loader to the service's own loader so the work's
                        // extras can be unparcelled into the service's classes.
                        item.getIntent().setExtrasClassLoader(engine.service.getClassLoader());
                        work = new QueuedWork(engine, item);
                    }
                    // No item left means the job is drained: the task returns null, and
                    // onPostExecute does nothing for mode 2.
                    if (work == null) {
                        return null;
                    }
                    ((JobIntentService) target).onHandleWork(work.item.getIntent());
                    synchronized (work.engine.lock) {
                        JobParameters jobParams = work.engine.params;
                        if (jobParams != null) {
                            // The item is completed only if the job parameters are still present,
                            // checked again under the lock after onHandleWork returns.
                            jobParams.completeWork(work.item);
                        }
                    }
                }
            }

            case 3:

                // Modes 3 to 6 share processResponse, which branches again on mode; the params
                // must be a String[] with the URL first.
                return processResponse((String[])unusedparams);
            case 4:

                return processResponse((String[])unusedparams);
            case 5:


                return processResponse((String[])unusedparams);
            case 6:


                return processResponse((String[])unusedparams);
            default:

                // Any mode outside 0 to 6 treats target as a Runnable, hands it to
                // ResponseParser.runTask and returns null.
                ResponseParser.runTask((Runnable) target);

                return null;
        }
    }

    @Override
    public final void onProgressUpdate(Object[] noInlineparams) {
        // Modes 3 to 6 route progress through dispatchProgress, which drops it for modes 3 to 5
        // and passes it to the base class for mode 6.
        switch (mode) {
            case 0:
            case 1:
            case 2:
                super.onProgressUpdate(noInlineparams);
                break;
            case 3:
                // Progress must come as an Integer[]; publishing another array type fails at this
                // cast.
                dispatchProgress((Integer[])noInlineparams);
                break;
            case 4:
                dispatchProgress((Integer[])noInlineparams);
                break;
            case 5:
                dispatchProgress((Integer[])noInlineparams);
                break;
            case 6:
                dispatchProgress((Integer[])noInlineparams);
                break;
            default:
                super.onProgressUpdate(noInlineparams);
        }
    }


    @Override
    public final void onPostExecute(Object result) {
        // Mode 1 has no case and falls to the default, which passes the result to the base hook
        // just as mode 0 does.
        switch (mode) {
            case 0:
                super.onPostExecute((JsonCarrier)result);

                break;
            case 2:
                // nothing to do once the queued work is drained
                break;
            case 3:
                // Modes 3 to 6 discard the result string; dispatchPostExecute calls the base hook
                // with null only for mode 6.
                dispatchPostExecute();

                break;
            case 4:
                dispatchPostExecute();

                break;
            case 5:
                dispatchPostExecute();

                break;
            case 6:
                dispatchPostExecute();

                break;
            default:

                super.onPostExecute(result);
        }
    }

    /**
     * Has no case 6, so mode 6 reaches the default and forwards to AsyncTask's own
     * onProgressUpdate, while modes 3 to 5 do nothing.
     */
    public final void dispatchProgress(Integer... noInlineparams) {
        switch (mode) {
            case 0:
            case 1:
            case 2:
                super.onProgressUpdate((Object[])noInlineparams);

                break;
            case 3:
                break;
            case 4:
                break;
            case 5:
                break;
            default:
                super.onProgressUpdate ((Object[]) noInlineparams);
        }
    }

    /**
     * Same shape as dispatchProgress: modes 3 to 5 do nothing, and every other mode, including 6,
     * calls the base onPostExecute with null.
     */
    public final void dispatchPostExecute() {
        switch (mode) {
            case 0:
            case 1:
            case 2:
                super.onPostExecute(null);
                break;
            case 3:

                break;
            case 4:

                break;
            case 5:

                break;
            default:

                super.onPostExecute(null);
        }
    }

    /**
     * Binds an UpdationJobService to mode 3, the flow in processResponse that writes the shared
     * commKey.
     */
    public SwitchableAsyncTask(UpdationJobService updationJobService) {
        this(updationJobService, 3);
        mode = 3;
    }

    /**
     * Binds a ReaderUploader to mode 4, whose replies are decrypted with the key from getCommKey.
     */
    public SwitchableAsyncTask(ReaderUploader readerUploader) {
        this(readerUploader, 4);
        mode = 4;
    }

    /**
     * Binds a ReportSender to mode 5, which fetches through download instead of ByteUtils.fetch.
     */
    public SwitchableAsyncTask(ReportSender r) {
        this(r, 5);
        mode = 5;
    }

    /**
     * Binds a CardTransfer to mode 6, which derives its own key into the transfer rather than
     * using the shared one.
     */
    public SwitchableAsyncTask(CardTransfer a) {
        this(a, 6);
        mode = 6;
    }

    //////////////////////////////////////////////
    //////////////////////////////////////////////
    // 3 is UpdationJobService
    // 4 is ReaderUploader
    // 5 is ReportSender
    // 6 is CardTransfer
    public final String processResponse(String... args) {
        // Mode 3 fetches the reply, derives the shared key from its salt, decrypts the payload,
        // prunes visitor cards, and then finishes, starts an upload, or sends a report.
        if(mode == 3) {
            String rawXML = "";

            // A cancelled task, a missing URL or a failed fetch leaves rawXML empty rather than
            // null, so the processing below still runs, on the empty string.
            if (isCancelled() || args == null || args.length <= 0) {
                rawXML = "";
            } else {
                String url = args[0];
                try {
                    rawXML = ByteUtils.fetch(new URL(url));
                } catch (Exception e) {
                    rawXML = "";
                }
            }

            // Only a null from ByteUtils.fetch reaches the finish branch at the end.
            if (rawXML != null) {
                UpdationJobService service = (UpdationJobService)target;
                ArcBlue f = service.arcBlue;

                // Because && binds tighter than ||, this runs when arcBlue is null, or when it is
                // neither security-ready nor locked and no sync is busy; otherwise the job is
                // rescheduled through retryLater.
                if (f == null || !f.isSecurityReady() && !service.arcBlue.isSecurityLocked() && !VcardSyncHandler.busy) {
                    // Without a card store the reply is not processed and the job asks to retry
                    // later.
                    if (service.arcBlue.getCardStore() == null) {
                        IntegerFilter.retryLater(service.context);
                    } else {
                        // The reply's salt is transformed by the session and hashed, and the first
                        // 16 bytes of that hash are copied into the static commKey, which the
                        // decrypt below uses; arraycopy needs the hash to be at least 16 bytes
                        // long.
                        String responseSalt = ResponseParser.getSalt(rawXML);
                        byte[] saltBytes  = ByteUtils.toBytes(responseSalt);
                        byte[] processedSalt = service.session.transform(saltBytes);
                        byte[] MIFARE_SIZE = CryptoUtil.hash(processedSalt);
                        System.arraycopy(MIFARE_SIZE, 0, UpdationJobService.commKey, 0, 16);
                        String payload = ResponseParser.getPayload(rawXML);
                        String iv = ResponseParser.getIv(rawXML);
                        int flags = 0;
                        // The payload is standard Base64 (flags 0), and the IV is a string turned
                        // into bytes by ByteUtils.toBytes.
                        byte[] encrypted = Base64.decode(payload, flags);
                        byte[] hAID = ByteUtils.toBytes(iv);
                        byte[] CARDHOLDER_SIZE = CryptoUtil.decrypt(UpdationJobService.commKey, encrypted, hAID, "/ISO10126Padding");

                        String text = "";

                        try {
                            // US-ASCII is a charset every Java platform must support, so the catch
                            // is not expected to run; if it did, text would stay empty.
                            text = new String(CARDHOLDER_SIZE, "US-ASCII");
                        } catch (UnsupportedEncodingException e) {
                            /* no-op */
                        }

                        int resultCode = ResponseParser.getResultCode(text);

                        String isTransfer = "";
                        int CARDHOLDER_ACCURACY = 0;

                        try {
                            JSONObject hCSN = new JSONObject(text);
                            // IsTransfer is read as a string and parsed as an int below; a missing
                            // field or non-JSON text leaves it empty, which maps to 7, and a
                            // non-numeric value makes Integer.valueOf throw out of this method.
                            isTransfer = hCSN.getString("IsTransfer");
                        } catch (Exception e) {
                            e.printStackTrace();
                            isTransfer = "";
                        }

                        if (isTransfer != null && !isTransfer.equals("")) {
                            CARDHOLDER_ACCURACY = Integer.valueOf(isTransfer);
                        } else {
                            // Only the value 1 sets revoking, so this fallback leaves the flag
                            // untouched.
                            CARDHOLDER_ACCURACY = 7;
                        }

                        String time = ResponseParser.getTime(text);

                        // The server time goes into shared preferences only when the reply carries
                        // one; apply() writes asynchronously.
                        if (time != null && !time.isEmpty()) {
                            SharedPreferences prefs = service.context.getSharedPreferences(AppSettings.PREFS_NAME, 0);
                            SharedPreferences.Editor editor = prefs.edit();
                            editor.putString(AppSettings.KEY_TIME, time);
                            editor.apply();
                        }

                        // gets an instance of the secure database
                        VcardDatabase cardDatabase = VcardDatabase.getInstance(service.context);
                        // Each visitor card in state 0 whose getTimeToBegin for the reply time is
                        // negative is marked through markCardState; the list from
                        // refreshCardCopies(false) is cast to ArrayList.
                        ArrayList<Vcard> cardCopies = (ArrayList<Vcard>)cardDatabase.refreshCardCopies(false);
                        for (Vcard card : cardCopies) {
                            if (card.isVisitor() && card.getState() == 0 && card.getTimeToBegin(time) < 0L) {
                                cardDatabase.markCardState(card.getConfName());
                            }
                        }

                        // A result code of 0 sets stopping and IsTransfer 1 sets revoking; these
                        // fields live on the service and are only set here, so a flag from an
                        // earlier reply still counts.
                        if (resultCode == 0) {
                            service.stopping = true;
                        }

                        if (CARDHOLDER_ACCURACY == 1) {
                            service.revoking = true;
                        }

                        // With neither flag the job finishes. Stopping takes priority and starts a
                        // ReaderUploader on request 1 in state 1, which mode 4 expects; only when
                        // revoking alone is set is the flag cleared and a report sent.
                        if (!service.stopping && !service.revoking) {
                            IntegerFilter.finish(service.context);
                        } else if (service.stopping) {
                            ReaderUploader uploader = new ReaderUploader(service.arcBlue, service.context, service.currentServer, service.uuids);
                            uploader.sendRequest(1);
                            uploader.state = 1;
                        } else {
                            service.revoking = false;
                            ReportSender r = new ReportSender(service.arcBlue, service.context, service.currentServer, service.uuids);
                            r.sendReport();
                        }
                    }
                } else {
                    IntegerFilter.retryLater(service.context);
                }
            } else {

                // Reached only when the fetch returned null.
                IntegerFilter.finish(((UpdationJobService)target).context);
            }

            // Returned to onPostExecute, which ignores it for mode 3.
            return rawXML;

        }
        else if(mode == 4) {
            String rawXML = "";
            if (isCancelled() || args == null || args.length <= 0) {
                rawXML = "";
            } else {
                String jsonURL = args[0];
                ((ReaderUploader)target).sentCount = Integer.valueOf(args[1]);
                try {
                    rawXML = ByteUtils.fetch(new URL(jsonURL));
                } catch (Exception e) {
                    rawXML = "";
                }
            }

            if (rawXML != null) {
                ReaderUploader uploader = (ReaderUploader)target;
                ArcBlue f = uploader.reader;

                // Unlike mode 3, a failed guard here schedules nothing; the reply is simply
                // dropped.
                if (f == null || !f.isSecurityReady() && !uploader.reader.isSecurityLocked() && !VcardSyncHandler.busy) {
                    VcardDatabase cardStore = uploader.reader.getCardStore();

                    if (cardStore != null) {
                        // Upload state machine: state 1 becomes 2 while the reply is checked, then
                        // 3 once request 2 is sent; a reply in state 3 moves to 4 and refreshes
                        // the display. Replies in any other state are ignored.
                        if (uploader.state == 1) {
                            uploader.state = 2;
                            String payload = ResponseParser.getPayload(rawXML);
                            String iv = ResponseParser.getIv(rawXML);
                            byte[] encrypted = Base64.decode(payload, 0);
                            byte[] CARDHOLDER_SIZE = ByteUtils.toBytes(iv);
                            byte[] decrypted = CryptoUtil.decrypt(UpdationJobService.getCommKey(), encrypted, CARDHOLDER_SIZE, "/ISO10126Padding");
                            // The decrypted bytes are hashed and compared with the hash the reply
                            // carries; on a mismatch no uuids are applied, but request 2 is still
                            // sent and the state moves to 3.
                            byte[] MIFARE_SIZE = CryptoUtil.hash(decrypted);
                            byte[] CARDHOLDER_PROPS = ByteUtils.toBytes(ResponseParser.getHash(rawXML));
                            if (!Arrays.equals(MIFARE_SIZE, CARDHOLDER_PROPS)) {
                                uploader.sendRequest(2);
                                uploader.state = 3;
                                uploader.postDelayedOnMain();
                            } else {
                                String text = "";

                                try {
                                    text = new String(decrypted, "US-ASCII");
                                } catch (UnsupportedEncodingException e) {
                                    /* no-op */
                                }

                                // A nonzero result code only reschedules through postDelayedOnMain
                                // and leaves the state at 2.
                                int resultCode = ResponseParser.getResultCode(text);
                                if (resultCode != 0) {
                                    uploader.postDelayedOnMain();
                                } else {
                                    ArrayList uuids = null;

                                    try {
                                        JSONObject json = new JSONObject(text);
                                        // UUIDList is an array of objects, each keyed by its
                                        // 1-based position: entry 0 holds key "1", entry 1 holds
                                        // key "2". An empty list leaves uuids null; a parse error
                                        // keeps whatever was collected before it.
                                        JSONArray uuidArray = json.getJSONArray("UUIDList");
                                        if (uuidArray.length() == 0) {
                                            uuids = null;
                                        } else {
                                            uuids = new ArrayList();
                                            for (int index = 1; index <= uuidArray.length(); ++index) {
                                                JSONObject entry = uuidArray.getJSONObject(index - 1);
                                                uuids.add(entry.getString("" + index));
                                            }
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }

                                    uploader.uuidList = uuids;
                                    // With no uuids the uploader reschedules and stays in state 2;
                                    // otherwise each uuid is removed from the card store before
                                    // request 2 is sent.
                                    if (uploader.uuidList == null) {
                                        uploader.postDelayedOnMain();
                                    } else {
                                        Iterator iterator = uploader.uuidList.iterator();

                                        while (iterator.hasNext()) {
                                            String uuid = (String)iterator.next();
                                            cardStore.removeCard(uuid);
                                        }

                                        uploader.sendRequest(2);
                                        uploader.state = 3;
                                    }
                                }
                            }
                        } else if (uploader.state == 3) {
                            // This handler has no branch for state 4, so later replies are
                            // ignored.
                            uploader.state = 4;
                            ErrorDisplay.refresh(uploader.context);
                            uploader.postDelayedOnMain();
                        }
                    }
                }
            } else {
                // Only a null fetch result gets here. For request 2, up to four retries are posted
                // 3000 ms apart through delayedCallback; the fifth failure resets both counters
                // and refreshes the display.
                if (((ReaderUploader)target).sentCount == 2) {
                    ReaderUploader uploader = (ReaderUploader) target;
                    ++uploader.retryCount;

                    if (uploader.retryCount < 5) {
                        uploader.mainHandler.postDelayed(uploader.delayedCallback, 3000L);
                        // Returning here skips the postDelayedOnMain call below while a retry is
                        // pending.
                        return null;
                    }

                    uploader.retryCount = 0;
                    uploader.sentCount = 0;

                    ErrorDisplay.refresh(uploader.context);
                    ((ReaderUploader)target).postDelayedOnMain();
                }
                ((ReaderUploader)target).postDelayedOnMain();
            }

            return rawXML;
        }
        else if(mode == 5) {
            String rawXML = "";
            if (isCancelled() || args == null || args.length <= 0) {
                rawXML = "";
            } else {
                String url = args[0];
                try {
                    // Most failures inside download return null, which skips to restartDelayed; an
                    // exception while opening the connection is caught here and gives an empty
                    // string instead.
                    rawXML = download(new URL(url));
                } catch (Exception e) {
                    rawXML = "";
                }
            }
            if (rawXML != null) {
                ReportSender r = (ReportSender)target;
                ArcBlue f = r.arcBlue;
                // As in mode 4, a failed guard or a missing card database leaves the sender
                // without a restart.
                if (f == null || !f.isSecurityReady() && !r.arcBlue.isSecurityLocked() && !VcardSyncHandler.busy) {
                    VcardDatabase cardDatabase = r.arcBlue.getCardStore();
                    if (cardDatabase != null) {
                        String payload = ResponseParser.getPayload(rawXML);
                        String reply_ivtemp = ResponseParser.getIv(rawXML);
                        byte[] encrypted = Base64.decode(payload, 0);
                        byte[] ivBytes = ByteUtils.toBytes(reply_ivtemp);
                        byte[] decrypted = CryptoUtil.decrypt(UpdationJobService.getCommKey(), encrypted, ivBytes, "/ISO10126Padding");
                        byte[] digest = CryptoUtil.hash(decrypted);
                        byte[] expectedDigest = ByteUtils.toBytes(ResponseParser.getHash(rawXML));
                        // A hash mismatch restarts after a delay without touching the database.
                        if (!Arrays.equals(digest, expectedDigest)) {
                            r.restartDelayed();
                            return rawXML;
                        }

                        String humanReadable = "";
                        try {
                            humanReadable = new String(decrypted, "US-ASCII");
                        } catch (UnsupportedEncodingException e) {
                            /* no-op */
                        }

                        int resultCode = ResponseParser.getResultCode(humanReadable);
                        if (resultCode != 0) {
                            r.restartDelayed();
                        } else {
                            ArrayList uuidList = null;

                            try {
                                JSONObject jsonObject = new JSONObject(humanReadable);
                                JSONArray jsonArray = jsonObject.getJSONArray("UUIDList");
                                if (jsonArray.length() == 0) {
                                    uuidList = null;
                                } else {
                                    uuidList = new ArrayList();
                                    for (int i = 1; i <= jsonArray.length(); ++i) {
                                        // Each UUIDList entry is an object holding an array under
                                        // the key of its 0-based position, with the uuid at index
                                        // 0 and a transferable flag at index 1; for example entry
                                        // 0 is {"0": [uuid, flag]}, unlike mode 4's 1-based keys.
                                        JSONArray jsonArrayIn = jsonArray.getJSONObject(i - 1).getJSONArray(i - 1 + "");
                                        String setUpdateTime = jsonArrayIn.getString(0);
                                        uuidList.add(setUpdateTime);
                                    }
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            r.items = uuidList;

                            if (r.items == null) {
                                r.restartDelayed();
                            } else {
                                // The flags are read in a second pass over the same JSON into an
                                // array sized to the uuid list; a parse error leaves the remaining
                                // flags false.
                                boolean[] modes = new boolean[r.items.size()];

                                try {
                                    JSONObject json = new JSONObject(humanReadable);
                                    JSONArray uuidArray = json.getJSONArray("UUIDList");
                                    if (uuidArray.length() == 0) {
                                        modes = null;
                                    } else {
                                        for (int j = 1; j <= uuidArray.length(); ++j) {
                                            JSONArray subArray = uuidArray.getJSONObject(j - 1).getJSONArray(j - 1 + "");
                                            boolean transferable = subArray.getBoolean(1);
                                            modes[j - 1] = transferable;
                                        }
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }

                                List<String> uuids = r.items;
                                // When openDatabase returns null no rows are updated, but the
                                // display still refreshes and the sender restarts.
                                SQLiteDatabase db = cardDatabase.openDatabase();
                                if (db != null) {
                                    try {

                                        for (int i = 0; i < uuids.size(); ++i) {
                                            ContentValues cards = new ContentValues();
                                            cards.put(VcardDatabase.transferableColumn, modes[i] ? 1 : 0);
                                            // The uuid is bound as a whereArgs parameter rather
                                            // than joined into the SQL text.
                                            String[] whereArgs = {uuids.get(i)};
                                            db.update(VcardDatabase.tableName, cards, VcardDatabase.uuidColumn + " = ?", whereArgs);
                                        }
                                    }
                                    catch(Exception ex) {
                                        // a failed update leaves the remaining rows unchanged
                                    }
                                    finally {
                                        // The finally block closes the database and discards the
                                        // cached card list through dirty and cards, even after an
                                        // exception.
                                        cardDatabase.closeDatabase(db);
                                        cardDatabase.dirty = true;
                                        cardDatabase.cards = null;
                                    }
                                }

                                ErrorDisplay.refresh(r.context);
                                // Every path in mode 5 that gets past the guard and the database
                                // check ends with restartDelayed.
                                r.restartDelayed();
                            }
                        }
                    }
                }
            } else {
                ReportSender r = (ReportSender)target;
                r.restartDelayed();
            }

            return rawXML;
        }
        else {
            String rawXML = "";
            if (isCancelled() || args == null || args.length <= 0) {
                rawXML = "";
            } else {
                String url = args[0];
                ((CardTransfer)target).state = Integer.valueOf(args[1]);
                try {
                    rawXML = download(new URL(url));
                } catch (Exception e) {
                    rawXML = "";
                }
            }
            if (rawXML != null) {
                CardTransfer a = (CardTransfer)target;
                ArcBlue f = a.reader;
                if (f == null || !f.isSecurityReady() && !a.reader.isSecurityLocked() && !VcardSyncHandler.busy) {
                    // The card store is looked up once and cached in device.
                    if (a.device == null) {
                        a.device = a.reader.getCardStore();
                    }
                    // Transfer steps: step 1 becomes 2 on its reply, and a handled reply runs step
                    // 2 and moves to 3; step 3 becomes 4 on its reply. Replies at any other step
                    // are ignored.
                    if (a.step == 1) {
                        a.step = 2;
                        // The key is derived as in mode 3, from the salt transformed and hashed,
                        // but the first 16 bytes go into this transfer's own key array instead of
                        // the shared commKey.
                        String iv_salt = ResponseParser.getSalt(rawXML);
                        byte[] saltBytes = ByteUtils.toBytes(iv_salt);
                        byte[] processedSalt = a.payload.transform(saltBytes);
                        byte[] MIFARE_SIZE = CryptoUtil.hash(processedSalt);
                        System.arraycopy(MIFARE_SIZE, 0, a.key, 0, 16);
                        byte[] CARDHOLDER_SIZE = a.decryptPayload(rawXML);
                        byte[] digest = CryptoUtil.hash(CARDHOLDER_SIZE);
                        byte[] expectedDigest = ByteUtils.toBytes(ResponseParser.getHash(rawXML));
                        // On a hash mismatch the flow still runs step 2 and moves to step 3, then
                        // reports code 10 and advances the label.
                        if (!Arrays.equals(digest, expectedDigest)) {
                            a.runStep(2);
                            a.step = 3;
                            a.nextLabel();
                            ResultNotifier.report(a.context, 10);
                        } else {
                            String text = "";

                            try {
                                text = new String(CARDHOLDER_SIZE, "US-ASCII");
                                Log.i("DebugTransfer", "response decoded, length " + text.length());
                            } catch (UnsupportedEncodingException e) {
                                /* no-op */
                            }

                            int resultCode = ResponseParser.getResultCode(text);
                            // A nonzero result code is reported as it is and the step stays at 2.
                            if (resultCode != 0) {
                                a.nextLabel();
                                ResultNotifier.report(a.context, resultCode);
                            } else {
                                a.runStep(2);
                                a.step = 3;
                            }
                        }
                    } else if (a.step == 3) {
                        a.step = 4;
                        byte[] decrypted = a.decryptPayload(rawXML);
                        byte[] MIFARE_SIZE = CryptoUtil.hash(decrypted);
                        byte[] expectedDigest = ByteUtils.toBytes(ResponseParser.getHash(rawXML));
                        // At step 3, a hash mismatch reports code 10 without removing any card.
                        if (!Arrays.equals(MIFARE_SIZE, expectedDigest)) {
                            a.nextLabel();
                            ResultNotifier.report(a.context, 10);
                        } else {
                            String text = "";

                            int resultCode;
                            try {
                                text = new String(decrypted, "US-ASCII");
                                Log.i("DebugTransfer", "response decoded, length " + text.length());
                            } catch (UnsupportedEncodingException e) {
                                /* no-op */
                            }

                            resultCode = ResponseParser.getResultCode(text);
                            if (resultCode != 0) {
                                a.nextLabel();
                                ResultNotifier.report(a.context, resultCode);
                            } else {
                                // After a good step 3 reply, every matched card is removed from
                                // the store.
                                for (int i = 0; i < a.matches.size(); ++i) {
                                    a.device.removeCard((String)a.matches.get(i));
                                }

                                // When resolveCardType gives anything other than -1 and csnEnabled
                                // is set, the CSN card is deleted and the security state is
                                // checked again.
                                if (a.resolveCardType() != -1 && a.csnEnabled) {
                                    VcardDatabase cardHolder = a.device;
                                    cardHolder.dirty = true;
                                    cardHolder.deleteCard(Vcard.CSN_CARD);
                                    cardHolder.checkSecurity();
                                }

                                a.nextLabel();
                                // When index is negative, a task is posted to the main looper with
                                // a 1 ms delay.
                                if (a.index < 0) {
                                    Handler MIFARE_CARDS_PER_GIRD = new Handler(a.context.getMainLooper());
                                    MIFARE_CARDS_PER_GIRD.postDelayed(new com.onesignal.d4_2(0x0, 0x6), 0x1L);
                                }
                            }
                        }
                    }
                }
            } else {
                CardTransfer a = (CardTransfer)target;
                // As in mode 4, state 2 retries up to four times, 3000 ms (0xbb8) apart, then
                // resets attempts and state and reports 11.
                if (a.state == 2) {
                    CardTransfer a2 = (CardTransfer)target;
                    ++a2.attempts;

                    if (a2.attempts < 5) {
                        a2.handler.postDelayed(a2.pendingTask, 0xbb8L);
                        return null;
                    }

                    a2.attempts = 0;
                    a2.state = 0;

                    ResultNotifier.report(a2.context, 11);
                    a2.nextLabel();
                }
                // Runs on every null-fetch path except a pending retry, so a state 2 give-up
                // reports 11 and advances the label twice.
                ResultNotifier.report(((CardTransfer)target).context, 11);
                ((CardTransfer)target).nextLabel();
            }
            return rawXML;
        }
    }

    /**
     * Performs a GET with a 15 s connect timeout and a read timeout of 30 s in mode 5 or 15 s
     * otherwise, and returns the body of a 200 response as text. Any other code, or an exception
     * during the request, returns null; exceptions from openConnection and from closing the stream
     * propagate to the caller.
     */
    public final String download(URL url) throws IOException {
        InputStream is = null;
        String x = null;

        HttpURLConnection urlConnection = null;

        if(mode == 5) {

            // HTTPS URLs get an HttpsURLConnection, but both kinds are used only through the
            // HttpURLConnection API.
            if (url.getProtocol().toLowerCase().equals("https")) {
                HttpsURLConnection https = (HttpsURLConnection)url.openConnection();
                urlConnection = https;
            } else {
                urlConnection = (HttpURLConnection)url.openConnection();
            }
            try {
                urlConnection.setReadTimeout(30000);
                urlConnection.setConnectTimeout(15000);
                urlConnection.setRequestMethod("GET");
                urlConnection.setDoInput(true);
                urlConnection.connect();
                int responseCode = urlConnection.getResponseCode();
                // HTTP_OK is 200, the same test as the other branch.
                if (responseCode == HttpsURLConnection.HTTP_OK) {
                    is = urlConnection.getInputStream();
                    if (is != null) {
                        x = readStream(is);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // The stream and connection are released in finally, on success and on failure.
                if (is != null) {
                    is.close();
                }

                if (urlConnection != null) {
                    urlConnection.disconnect();
                }
            }
        }
        else {
            // Same flow as the mode 5 branch; only the read timeout and the log call differ.
            if(url.getProtocol().toLowerCase().equals("https")) {
                HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();
                urlConnection = conn;
            }
            else {
                urlConnection = (HttpURLConnection) url.openConnection();
            }
            try {
                urlConnection.setReadTimeout(15000);
                urlConnection.setConnectTimeout(15000);
                urlConnection.setRequestMethod("GET");
                urlConnection.setDoInput(true);
                urlConnection.connect();
                int responseCode = urlConnection.getResponseCode();

                // A non-200 response leaves the result null without reading the body.
                if (responseCode == 200) {
                    is = urlConnection.getInputStream();
                    if (is != null) {
                        x = readStream(is);
                        Log.i("DebugTest", "");
                    }
                } else
                    x = null;
            } catch (Exception e) {
                e.printStackTrace();
            } finally {

                if (is != null) {
                    is.close();
                }

                if (urlConnection != null) {
                    urlConnection.disconnect();
                }
            }
        }

        return x;
    }

    // reads at most 100000 characters from the stream
    public final String readStream(InputStream stream) throws IOException {
        String x = null;
        if (mode == 5) {

            InputStreamReader reader = new InputStreamReader(stream, StandardCharsets.UTF_8);
            int cbBuffer = 100000;
            char[] buffer = new char[cbBuffer];
            int offset = 0;
            do {
                // Each read asks only for the space left, so offset can never pass cbBuffer.
                int cbRead = reader.read(buffer, offset, cbBuffer - offset);
                if (cbRead == -1) {
                    break;
                }
                offset += cbRead;
                int progress = offset * 100 / cbBuffer;
            } while (offset < cbBuffer);
            if (offset != -1) {
                int cbRead = Math.min(offset, 100000);
                x = new String(buffer, 0, cbRead);
            }
        } else {
            // Same loop as the mode 5 branch; UTF-8 is named by string here instead of
            // StandardCharsets, which can throw UnsupportedEncodingException in principle but not
            // for UTF-8.
            InputStreamReader reader = new InputStreamReader(stream, "UTF-8");
            int cbBuffer = 100000;
            char[] buffer = new char[cbBuffer];
            int offset = 0;
            do {
                int cbRead = reader.read(buffer, offset, cbBuffer - offset);
                if (cbRead == -1) {
                    break;
                }
                offset += cbRead;
                int progress = offset * 100 / cbBuffer;
            } while (offset < cbBuffer);
            if (offset != -1) {
                int cbRead = Math.min(offset, 100000);
                x = new String(buffer, 0, cbRead);
            }
        }
        return x;
    }


}
