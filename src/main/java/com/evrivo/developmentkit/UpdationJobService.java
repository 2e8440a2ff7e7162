/*
 * Runs a scheduled background job that goes through the distinct originating servers stored in the
 * local vCard database and sends one update request per server, carrying the UUIDs that came from
 * that server. onStartJob hands a TaskRunnable to the AsyncTask executor.
 * initializeUpdationProcess loads the server list and the (UUID, server) pairs.
 * initiateUpdationRequest builds the request URL from the fixed prefix, the current server, the
 * fixed suffix and the platform ID encoded with a fresh key exchange. The UpdateEventListener
 * callbacks then move index down, issue the request for the next server, or finish the job once
 * index drops below zero. initiateUpdationRequest does nothing until initializeUpdationProcess has
 * set servers.
 */
package com.evrivo.developmentkit;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.database.Cursor;
import android.os.AsyncTask;

import a.StringBuilderUtils;

import com.brivono.fs.trframework.SwitchableAsyncTask;

import dm.ErrorDisplay;

import gb.ByteUtils;

import lg.CharIndexer;

import dispatch.TaskRunnable;

import java.util.ArrayList;
import java.util.List;

import net.sqlcipher.database.SQLiteDatabase;

import app.auth.AppSettings;
import app.auth.DiffieHellmanExchange;
import app.auth.ReportSender;
import app.auth.UpdateEventListener;
import app.auth.VcardDatabase;

import qf.ReaderDevice;

import ql.ResponseParser;

import x9.IntegerFilter;

public final class UpdationJobService extends JobService implements UpdateEventListener {

    // JobService fields
    public JobParameters params;
    /**
     * Holds this service itself, set in onStartJob, and is passed wherever a Context is needed by
     * the database, settings and callbacks.
     */
    public UpdationJobService context;

    // ArcBlue instance
    public ArcBlue arcBlue;


    // Updation
    public ArrayList servers;
    /**
     * Each element is a two-item list with the UUID at position 0 and the originating server at
     * position 1, built in initializeUpdationProcess.
     */
    public ArrayList uuidServerPairs;
    /**
     * Position in servers of the server being updated; it starts at the last element and counts
     * down, so servers are handled from last to first.
     */
    public int index = 0;
    public boolean running = false;
    public boolean stopping = false;

    // Report
    public boolean revoking = false;

    /**
     * Distinct UUIDs belonging to currentServer, rebuilt before each request and handed to
     * ReportSender after a revoke check.
     */
    public ArrayList uuids = new ArrayList();

    /**
     * Replaced by a new exchange for every request, so each server sees a different key in the
     * encoded platform ID.
     */
    public DiffieHellmanExchange session;
    public String currentServer;

    /**
     * Text placed before the server name in the request URL.
     */
    public static final String urlPrefix;

    /**
     * Text placed between the server name and the encoded platform ID in the request URL.
     */
    public static final String urlSuffix;

    // Both strings are assembled from a character table at class load
    static {
        // Each index selects one character from the shared table, and the characters are appended
        // in order; only the first 8 of the 100 slots are filled.
        int[] prefixIndices = new int[100];
        char[] prefixChars = ByteUtils.charTable();
        prefixIndices[0] = CharIndexer.index(60, 8, 1);
        prefixIndices[1] = CharIndexer.index(24, 11, 1);
        prefixIndices[2] = CharIndexer.index(24, 11, 1);
        prefixIndices[3] = CharIndexer.index(14, 10, 1);
        prefixIndices[4] = ByteUtils.offset(102) * 11;
        prefixIndices[5] = CharIndexer.index(20, 17, 3);
        prefixIndices[6] = CharIndexer.index(31, 18, 4);
        prefixIndices[7] = CharIndexer.index(31, 18, 4);
        StringBuilder prefixBuilder = new StringBuilder(100);
        // The bound must match the number of assigned slots, because unassigned slots hold 0 and
        // would append the table's first character.
        for (int i = 0; i < 8; i++) {
            prefixBuilder.append(prefixChars[prefixIndices[i]]);
        }
        urlPrefix = prefixBuilder.toString();
        int[] suffixIndices = new int[100];
        char[] suffixChars = ByteUtils.charTable();
        suffixIndices[0] = CharIndexer.index(31, 18, 4);
        suffixIndices[1] = CharIndexer.index(99, 6, 2);
        suffixIndices[2] = CharIndexer.index(14, 10, 1);
        suffixIndices[3] = CharIndexer.index(94, 8, 2);
        suffixIndices[4] = CharIndexer.index(31, 18, 4);
        suffixIndices[5] = CharIndexer.index(16, 4, 1);
        suffixIndices[6] = CharIndexer.index(140, 7, 2);
        suffixIndices[7] = CharIndexer.index(87, 12, -1);
        suffixIndices[8] = ByteUtils.offset(42) * 10;
        suffixIndices[9] = ByteUtils.offset(18) * 9;
        suffixIndices[10] = CharIndexer.index(140, 7, 2);
        suffixIndices[11] = CharIndexer.index(36, 1, -2);
        suffixIndices[12] = CharIndexer.index(99, 6, 2);
        suffixIndices[13] = CharIndexer.index(109, 11, -1);
        suffixIndices[14] = CharIndexer.index(100, 7, 1);
        suffixIndices[15] = ByteUtils.offset(102) * 11;
        suffixIndices[16] = CharIndexer.index(31, 18, 4);
        suffixIndices[17] = CharIndexer.index(16, 4, 1);
        suffixIndices[18] = CharIndexer.index(140, 7, 2);
        suffixIndices[19] = CharIndexer.index(87, 12, -1);
        suffixIndices[20] = ByteUtils.offset(42) * 10;
        suffixIndices[21] = ByteUtils.offset(18) * 9;
        suffixIndices[22] = CharIndexer.index(140, 7, 2);
        suffixIndices[23] = ByteUtils.offset(52) + 1;
        suffixIndices[24] = CharIndexer.index(94, 8, 2);
        suffixIndices[25] = CharIndexer.index(109, 11, -1);
        suffixIndices[26] = ByteUtils.offset(102) * 11;
        suffixIndices[27] = CharIndexer.index(24, 11, 1);
        suffixIndices[28] = CharIndexer.index(31, 18, 4);
        suffixIndices[29] = CharIndexer.index(30, 14, 1);
        suffixIndices[30] = CharIndexer.shiftedIndex(26, 8, 1);
        suffixIndices[31] = CharIndexer.index(94, 8, 2);
        suffixIndices[32] = CharIndexer.shiftedIndex(109, 11, 1);
        suffixIndices[33] = ByteUtils.offset(102) * 11;
        suffixIndices[34] = CharIndexer.index(24, 11, 1);
        suffixIndices[35] = CharIndexer.shiftedIndex(36, 1, 2);
        suffixIndices[36] = CharIndexer.index(94, 9, 1);
        suffixIndices[37] = CharIndexer.index(94, 8, 2);
        suffixIndices[38] = CharIndexer.index(140, 7, 2);
        suffixIndices[39] = CharIndexer.shiftedIndex(72, 10, 1);
        suffixIndices[40] = CharIndexer.index(24, 11, 1);
        suffixIndices[41] = CharIndexer.index(16, 3, 3);
        suffixIndices[42] = CharIndexer.index(99, 6, 2);
        suffixIndices[43] = ByteUtils.offset(100) * 7;
        suffixIndices[44] = ByteUtils.offset(18) * 9;
        suffixIndices[45] = CharIndexer.index(140, 7, 2);
        suffixIndices[46] = CharIndexer.index(24, 11, 1);
        suffixIndices[47] = CharIndexer.index(54, 18, 2);
        StringBuilder suffixBuilder = new StringBuilder(100);
        // Same rule as the prefix loop: 48 slots are assigned, so 48 characters are appended.
        for (int i = 0; i < 48; i++) {
            suffixBuilder.append(suffixChars[suffixIndices[i]]);
        }
        urlSuffix = suffixBuilder.toString();
    }


    // AsyncTask
    public TaskRunnable startTask = new TaskRunnable(this, 26);

    // Start Job
    @Override
    public boolean onStartJob(JobParameters params) {
        // Stored before the background work starts so that later callbacks and jobFinished have
        // the context and the job parameters.
        this.context = this;
        this.params = params;
        this.arcBlue = ArcBlue.getInstance(this);
        // The listener is registered only when an ArcBlue instance exists; onCompleteUpdationEnded
        // clears it under the same condition.
        if (arcBlue != null) {
            IntegerFilter.listener = this;
        }
        // Work runs off the main thread; returning true tells JobScheduler that the job stays
        // active until jobFinished is called.
        AsyncTask.execute(startTask);
        return true;

    }

    // Stop Job
    @Override
    public boolean onStopJob(JobParameters params) {

        // Returning true asks the system to reschedule the job when it is stopped early; nothing
        // is cancelled here.
        return true;
    }


    // Logic for the actual update
    public void initializeUpdationProcess() {
        VcardDatabase database = VcardDatabase.getInstance(this.context);
        SQLiteDatabase sqLiteDatabase = database.openDatabase();
        ArrayList<String> servers = null;
        if (sqLiteDatabase != null) {

            // The first argument requests a distinct query, so each originating server value comes
            // back once.
            Cursor c = sqLiteDatabase.query(true, VcardDatabase.TABLE_NAME, new String[]{VcardDatabase.COLUMN_ORIGINATING_SERVER}, null, null, null, null, null, null);

            try {
                // When there are no rows, servers stays null, and initiateUpdationRequest then
                // returns early.
                if (c.moveToFirst()) {
                    servers = new ArrayList<>();
                    do {
                        String server = c.getString(c.getColumnIndex(VcardDatabase.COLUMN_ORIGINATING_SERVER));
                        if (server == null) {
                            // In a do-while loop, continue jumps to the moveToNext test, so a null
                            // server skips only that row.
                            continue;
                        }
                        servers.add(server);
                    } while (c.moveToNext());
                }
            } finally {
                // Runs in finally so the cursor and database are released even if reading fails.
                c.close();
                database.closeDatabase(sqLiteDatabase);
            }
        }
        this.servers = servers;
        if (this.servers != null && this.servers.size() > 0) {
            // Starts at the last server; onPartUpdationEnded steps downward from here.
            this.index = this.servers.size() - 1;

            SQLiteDatabase db = database.openDatabase();
            StringBuilder selection = new StringBuilder();
            String stateColumn = VcardDatabase.COLUMN_STATE;
            ReaderDevice.appendAll(selection, stateColumn, " =? OR ", stateColumn, " =? OR ");
            // The three selection arguments 1, 2 and 3 fill the three placeholders, so only rows
            // in one of those states are read.
            Cursor c = db.query(VcardDatabase.TABLE_NAME, new String[]{VcardDatabase.COLUMN_OPTIONS, VcardDatabase.COLUMN_UUID, VcardDatabase.COLUMN_ORIGINATING_SERVER}, StringBuilderUtils.appendToString(selection, stateColumn, " =?"), new String[]{"1", "2", "3"}, null, null, null);

            ArrayList<List<String>> pairs = new ArrayList<>();
            ArrayList<String> pair = new ArrayList<>();

            try {
                if (c.moveToFirst()) {
                    // One Vcard is reused for every row, and its fields are overwritten on each
                    // pass.
                    Vcard vcard = new Vcard(true);
                    do {
                        vcard.setOptions(c.getString(c.getColumnIndex(VcardDatabase.COLUMN_OPTIONS)));
                        vcard.uuid = c.getString(c.getColumnIndex(VcardDatabase.COLUMN_UUID));
                        vcard.setOriginatingServer(c.getString(c.getColumnIndex(VcardDatabase.COLUMN_ORIGINATING_SERVER)));
                        String uuid = vcard.getUUID();
                        String server = vcard.getOriginatingServer();
                        // Rows that lack a UUID or a server are left out of the pairs.
                        if (uuid != null && server != null) {
                            pair.add(vcard.getUUID());
                            pair.add(vcard.getOriginatingServer());
                            // A copy is stored so that clearing pair for the next row does not
                            // empty the stored entry.
                            pairs.add(new ArrayList<>(pair));
                            pair.clear();
                        }
                    } while (c.moveToNext());
                }
            } catch (Exception e) {

            } finally {
                c.close();
                database.closeDatabase(db);
            }
            // Assigned only when at least one server was found; otherwise the field keeps its
            // previous value.
            this.uuidServerPairs = pairs;

        }
    }
    public void initiateUpdationRequest() {
        if (this.servers == null) {
            return;
        }
        this.uuids.clear();
        // Example: with servers [A, B], index 1 and pairs [[u1,A],[u2,B],[u2,B],[u3,B]], uuids
        // becomes [u2, u3].
        for (int i = 0; i < uuidServerPairs.size(); i++) {
            if (((String) servers.get(index)).equals(((List) uuidServerPairs.get(i)).get(1))) {
                if (!uuids.contains(((List) uuidServerPairs.get(i)).get(0))) {
                    this.uuids.add(((List) uuidServerPairs.get(i)).get(0));
                }
            }
        }
        session = new DiffieHellmanExchange();
        this.currentServer = (String) servers.get(index);
        String platformID = AppSettings.getPlatformId(this.context);
        // The hex form of the new session key and the platform ID are encoded together; the URL is
        // prefix + server + suffix + this value, sent with the extra argument "1".
        String hashedPlatformID = ResponseParser.encode(ByteUtils.toHex(session.getKey()), platformID);
        //noinspection deprecation
        new SwitchableAsyncTask(this).execute(
                StringBuilderUtils.appendToString(
                        new StringBuilder().append(urlPrefix).append(this.currentServer),
                        urlSuffix,
                        hashedPlatformID), "1");

    }

    // Updation Interface Methods
    @Override
    public void onCompleteUpdationEnded() {
        // Clears the static listener only if onStartJob registered one.
        if (this.arcBlue != null && IntegerFilter.listener != null) {
            IntegerFilter.listener = null;
        }
        ArcBlue.revokeScheduled = false;
        ErrorDisplay.display(this.context);

    }
    @Override
    public void onPartUpdationEnded() {
        // Decrements before testing: with 3 servers, index goes 2 to 1 to 0 with a request each
        // time, then -1 ends the job.
        index--;
        if (index >= 0) {
            this.initiateUpdationRequest();
        } else {
            IntegerFilter.finishUpdation(this.context);
            servers = null;
            uuidServerPairs = null;
            // Clearing servers first makes any later initiateUpdationRequest return early; false
            // tells JobScheduler not to reschedule the job.
            jobFinished(this.params, false);
        }

    }
    @Override
    public void onTransferableCheckEnded() {
        IntegerFilter.proceed(this.context);
    }

    // Updation Interface Methods
    @Override
    public void onRevokeCheckEnded() {
        // The flag is reset before the report is sent, so the next revoke check proceeds through
        // IntegerFilter.
        if (this.revoking) {
            this.revoking = false;
            new ReportSender(arcBlue, this.context, this.currentServer, this.uuids).sendReport();
        } else {

            IntegerFilter.proceed(this.context);
        }
    }

    /**
     * A shared static 16-byte array; getCommKey returns this same instance, so any caller that
     * writes to it changes it for all callers.
     */
    public static byte[] commKey = new byte[16];
    public static byte[] getCommKey() {
        return commKey;
    }

}
