/*
 * Keeps access cards (Vcard objects) in an SQLCipher-encrypted table, with a cached list in
 * `cards` of the rows whose status column is 1. Writes set `cards` to null, so the next read
 * reloads it through loadCards, and most writes also set `dirty`. checkSecurity turns the stored
 * cards into an HMAC digest and writes it to a key file and to shared preferences. needsRefresh
 * compares a fresh digest with both copies. Handles come from openDatabase or loadCards using a
 * key from getDatabaseKey. closeDatabase closes them only while ArcBlue.instance exists and is not
 * security-ready. getInstance must create the singleton so the SQLCipher native libraries are
 * loaded before the first open.
 */
package app.auth;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Handler;

import com.evrivo.developmentkit.ArcBlue;
import com.evrivo.developmentkit.TaptapService;
import com.evrivo.developmentkit.Vcard;

import util.ByteUtils;
import codec.CharIndexer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteOpenHelper;
import net.sqlcipher.database.SQLiteStatement;

/**
 * The open-helper machinery calls onCreate, onOpen and onUpgrade; the remaining methods are called
 * by the app through the singleton.
 */
public final class VcardDatabase extends SQLiteOpenHelper {
    /**
     * The static initializer fills in these column names. Each is built from eight character-table
     * positions, except stateColumn, which uses ten. Because every SQL string and ContentValues
     * key below uses these fields, a change here renames the column everywhere at once.
     */
    public static final String idColumn;
    public static final String databaseName;
    public static final String tableName;
    public static final String confNameColumn;
    public static final String nameColumn;
    public static final String optionsColumn;
    public static final String dataColumn;
    public static final String firstDataColumn;
    public static final String secondDataColumn;
    public static final String indexColumn;
    public static final String typeColumn;
    public static final String statusColumn;
    public static final String uuidColumn;
    public static final String originatingServerColumn;
    public static final String transferableColumn;
    public static final String stateColumn;
    public static final String extraColumn;
    /**
     * Set once by getInstance and reused afterwards; nothing here resets it.
     */
    public static VcardDatabase instance;
    public static final String siteCodeColumn;

    /**
     * Name of the key file under the app files directory; it is built in the constructor the same
     * way as the column names.
     */
    public final String fileName;
    /**
     * Set by inserts, updates, deletes and upgrades, and cleared only by checkSecurity after a
     * non-empty digest has been written. While it is true, needsRefresh runs checkSecurity instead
     * of comparing digests.
     */
    public boolean dirty;
    /**
     * Hex string set through setKey or setKeyBytes and read by verifyKey and hasKey; it is never
     * null once setKey has run.
     */
    public String secret;
    /**
     * Taken only in checkSecurity, so two digest writes cannot interleave; other methods do not
     * lock.
     */
    public ReentrantLock lock;
    /**
     * Shared handle reused while it is open. openDatabase and loadCards replace it when it is null
     * or closed.
     */
    public SQLiteDatabase database;
    /**
     * True only inside checkSecurity, so needsRefresh does not compare against a digest that is
     * still being written.
     */
    public boolean syncing;
    public Context context;
    /**
     * Cache of loaded status-1 cards; null means "load on next use", and an empty table also
     * leaves it null because loadCards returns null then.
     */
    public ArrayList cards;
    /**
     * Created in the constructor, so it posts to the looper of the thread that built the
     * singleton.
     */
    public Handler handler;
    /**
     * Posted with a 100 ms delay from onUpgrade.
     */
    public DispatchTask cleanupTask;

    // Column names are assembled from positions in the shared character table.
    static {
        {
            // Only the first eight slots of the 100-slot array are filled and read by the loop
            // below; the remaining slots stay zero and are never read.
            int[] indices = new int[100];
            char[] table = ByteUtils.charTable();
            indices[0] = ByteUtils.indexSeed(80) * 4;
            indices[1] = CharIndexer.offset(72, 10, 1);
            indices[2] = CharIndexer.offset(26, 8, 1);
            indices[3] = CharIndexer.index(100, 7, 1);
            indices[4] = CharIndexer.offset(36, 1, 2);
            indices[5] = CharIndexer.index(51, 15, 3);
            indices[6] = CharIndexer.index(16, 4, 1);
            indices[7] = ByteUtils.indexSeed(18) * 9;
            StringBuilder builder = new StringBuilder(100);
            for (int i = 0; i < 8; i++) {
                builder.append(table[indices[i]]);
            }
            idColumn = builder.toString();
        }
        {
            int[] indices = new int[100];
            char[] table = ByteUtils.charTable();
            indices[0] = ByteUtils.indexSeed(13) * 5;
            indices[1] = ByteUtils.indexSeed(13) * 5;
            indices[2] = ByteUtils.indexSeed(56) * 8;
            indices[3] = CharIndexer.index(35, 14, 3);
            indices[4] = ByteUtils.indexSeed(80) * 4;
            indices[5] = CharIndexer.offset(72, 10, 1);
            indices[6] = CharIndexer.index(94, 8, 2);
            indices[7] = CharIndexer.index(60, 2, 2);
            StringBuilder builder = new StringBuilder(100);
            for (int i = 0; i < 8; i++) {
                builder.append(table[indices[i]]);
            }
            confNameColumn = builder.toString();
        }
        {
            int[] indices = new int[100];
            char[] table = ByteUtils.charTable();
            indices[0] = CharIndexer.index(60, 2, 2);
            indices[1] = CharIndexer.index(115, 16, 1);
            indices[2] = CharIndexer.index(94, 8, 2);
            indices[3] = ByteUtils.indexSeed(42) * 10;
            indices[4] = CharIndexer.index(16, 4, 1);
            indices[5] = CharIndexer.offset(14, 7, 1);
            indices[6] = ByteUtils.indexSeed(15) * 3;
            indices[7] = CharIndexer.index(100, 7, 1);
            StringBuilder builder = new StringBuilder(100);
            for (int i = 0; i < 8; i++) {
                builder.append(table[indices[i]]);
            }
            siteCodeColumn = builder.toString();
        }
        {
            int[] indices = new int[100];
            char[] table = ByteUtils.charTable();
            indices[0] = CharIndexer.index(150, 5, 2);
            indices[1] = ByteUtils.indexSeed(17) * 12;
            indices[2] = ByteUtils.indexSeed(100) * 7;
            indices[3] = ByteUtils.indexSeed(102) * 11;
            indices[4] = CharIndexer.index(60, 2, 2);
            indices[5] = CharIndexer.offset(26, 8, 1);
            indices[6] = CharIndexer.offset(30, 1, 1);
            indices[7] = CharIndexer.index(42, 4, 2);
            StringBuilder builder = new StringBuilder(100);
            for (int i = 0; i < 8; i++) {
                builder.append(table[indices[i]]);
            }
            nameColumn = builder.toString();
        }
        {
            int[] indices = new int[100];
            char[] table = ByteUtils.charTable();
            indices[0] = ByteUtils.indexSeed(52) + 1;
            indices[1] = CharIndexer.index(10, 2, 3);
            indices[2] = CharIndexer.index(135, 15, 1);
            indices[3] = CharIndexer.offset(24, 10, 2);
            indices[4] = CharIndexer.index(10, 2, 3);
            indices[5] = CharIndexer.index(15, 14, 2);
            indices[6] = CharIndexer.index(16, 3, 2);
            indices[7] = ByteUtils.indexSeed(18) * 9;
            StringBuilder builder = new StringBuilder(100);
            for (int i = 0; i < 8; i++) {
                builder.append(table[indices[i]]);
            }
            optionsColumn = builder.toString();
        }
        {
            int[] indices = new int[100];
            char[] table = ByteUtils.charTable();
            indices[0] = CharIndexer.offset(87, 12, 1);
            indices[1] = CharIndexer.index(26, 4, 3);
            indices[2] = ByteUtils.indexSeed(47) + 3;
            indices[3] = CharIndexer.index(50, 3, 1);
            indices[4] = CharIndexer.index(42, 4, 2);
            indices[5] = CharIndexer.index(70, 15, 0);
            indices[6] = CharIndexer.index(10, 2, 3);
            indices[7] = ByteUtils.indexSeed(56) * 8;
            StringBuilder builder = new StringBuilder(100);
            for (int i = 0; i < 8; i++) {
                builder.append(table[indices[i]]);
            }
            dataColumn = builder.toString();
        }
        {
            int[] indices = new int[100];
            char[] table = ByteUtils.charTable();
            indices[0] = CharIndexer.index(27, 6, 1);
            indices[1] = CharIndexer.index(100, 7, 1);
            indices[2] = ByteUtils.indexSeed(13) * 5;
            indices[3] = CharIndexer.index(16, 3, 2);
            indices[4] = CharIndexer.index(55, 16, 0);
            indices[5] = ByteUtils.indexSeed(47) + 3;
            indices[6] = CharIndexer.index(45, 5, 1);
            indices[7] = CharIndexer.index(140, 7, 2);
            StringBuilder builder = new StringBuilder(100);
            for (int i = 0; i < 8; i++) {
                builder.append(table[indices[i]]);
            }
            firstDataColumn = builder.toString();
        }
        {
            int[] indices = new int[100];
            char[] table = ByteUtils.charTable();
            indices[0] = CharIndexer.index(72, 10, 2);
            indices[1] = CharIndexer.index(16, 3, 2);
            indices[2] = CharIndexer.offset(36, 1, 2);
            indices[3] = CharIndexer.index(55, 16, 0);
            indices[4] = ByteUtils.indexSeed(18) * 9;
            indices[5] = CharIndexer.index(42, 4, 2);
            indices[6] = CharIndexer.offset(72, 10, 1);
            indices[7] = CharIndexer.index(16, 4, 1);
            StringBuilder builder = new StringBuilder(100);
            for (int i = 0; i < 8; i++) {
                builder.append(table[indices[i]]);
            }
            secondDataColumn = builder.toString();
        }
        {
            int[] indices = new int[100];
            char[] table = ByteUtils.charTable();
            indices[0] = CharIndexer.index(10, 2, 3);
            indices[1] = ByteUtils.indexSeed(56) * 8;
            indices[2] = CharIndexer.index(51, 15, 3);
            indices[3] = CharIndexer.index(115, 16, 1);
            indices[4] = CharIndexer.offset(113, 1, 0);
            indices[5] = CharIndexer.index(27, 6, 1);
            indices[6] = CharIndexer.index(26, 4, 3);
            indices[7] = CharIndexer.index(150, 5, 2);
            StringBuilder builder = new StringBuilder(100);
            for (int i = 0; i < 8; i++) {
                builder.append(table[indices[i]]);
            }
            indexColumn = builder.toString();
        }
        {
            int[] indices = new int[100];
            char[] table = ByteUtils.charTable();
            indices[0] = CharIndexer.index(60, 2, 2);
            indices[1] = ByteUtils.indexSeed(13) * 5;
            indices[2] = CharIndexer.index(54, 6, 0);
            indices[3] = CharIndexer.index(54, 6, 0);
            indices[4] = CharIndexer.index(15, 14, 2);
            indices[5] = CharIndexer.index(135, 15, 1);
            indices[6] = CharIndexer.index(55, 16, 0);
            indices[7] = CharIndexer.index(54, 6, 0);
            StringBuilder builder = new StringBuilder(100);
            for (int i = 0; i < 8; i++) {
                builder.append(table[indices[i]]);
            }
            typeColumn = builder.toString();
        }
        {
            int[] indices = new int[100];
            char[] table = ByteUtils.charTable();
            indices[0] = ByteUtils.indexSeed(52) + 1;
            indices[1] = CharIndexer.index(15, 14, 2);
            indices[2] = CharIndexer.index(94, 8, 2);
            indices[3] = CharIndexer.index(72, 16, 2);
            indices[4] = CharIndexer.index(120, 2, 1);
            indices[5] = ByteUtils.indexSeed(18) * 9;
            indices[6] = CharIndexer.index(94, 9, 1);
            indices[7] = ByteUtils.indexSeed(15) * 3;
            StringBuilder builder = new StringBuilder(100);
            for (int i = 0; i < 8; i++) {
                builder.append(table[indices[i]]);
            }
            statusColumn = builder.toString();
        }
        {
            int[] indices = new int[100];
            char[] table = ByteUtils.charTable();
            indices[0] = ByteUtils.indexSeed(102) * 11;
            indices[1] = CharIndexer.index(26, 4, 3);
            indices[2] = CharIndexer.index(36, 12, 1);
            indices[3] = CharIndexer.offset(33, 1, 3);
            indices[4] = CharIndexer.index(115, 16, 1);
            indices[5] = CharIndexer.index(54, 5, 3);
            indices[6] = CharIndexer.offset(30, 1, 1);
            indices[7] = ByteUtils.indexSeed(80) * 4;
            StringBuilder builder = new StringBuilder(100);
            for (int i = 0; i < 8; i++) {
                builder.append(table[indices[i]]);
            }
            uuidColumn = builder.toString();
        }
        {
            int[] indices = new int[100];
            char[] table = ByteUtils.charTable();
            indices[0] = ByteUtils.indexSeed(42) * 10;
            indices[1] = CharIndexer.index(27, 6, 1);
            indices[2] = CharIndexer.index(50, 3, 1);
            indices[3] = CharIndexer.index(94, 8, 2);
            indices[4] = CharIndexer.index(54, 5, 3);
            indices[5] = CharIndexer.index(60, 8, 1);
            indices[6] = CharIndexer.index(60, 8, 1);
            indices[7] = CharIndexer.offset(117, 1, 4);
            StringBuilder builder = new StringBuilder(100);
            for (int i = 0; i < 8; i++) {
                builder.append(table[indices[i]]);
            }
            originatingServerColumn = builder.toString();
        }
        {
            int[] indices = new int[100];
            char[] table = ByteUtils.charTable();
            indices[0] = CharIndexer.index(100, 7, 1);
            indices[1] = ByteUtils.indexSeed(18) * 9;
            indices[2] = CharIndexer.index(115, 16, 1);
            indices[3] = CharIndexer.offset(26, 8, 1);
            indices[4] = ByteUtils.indexSeed(18) * 9;
            indices[5] = CharIndexer.index(135, 15, 1);
            indices[6] = CharIndexer.index(140, 7, 2);
            indices[7] = CharIndexer.index(99, 6, 2);
            StringBuilder builder = new StringBuilder(100);
            for (int i = 0; i < 8; i++) {
                builder.append(table[indices[i]]);
            }
            transferableColumn = builder.toString();
        }
        {
            int[] indices = new int[100];
            char[] table = ByteUtils.charTable();
            indices[0] = CharIndexer.index(42, 4, 2);
            indices[1] = CharIndexer.index(42, 4, 2);
            indices[2] = CharIndexer.index(42, 4, 2);
            indices[3] = CharIndexer.offset(26, 8, 1);
            indices[4] = ByteUtils.indexSeed(18) * 9;
            indices[5] = CharIndexer.offset(26, 8, 1);
            indices[6] = CharIndexer.index(15, 14, 2);
            indices[7] = ByteUtils.indexSeed(17) * 12;
            indices[8] = CharIndexer.index(72, 10, 2);
            indices[9] = CharIndexer.offset(26, 8, 1);
            StringBuilder builder = new StringBuilder(100);
            for (int i = 0; i < 10; i++) {
                builder.append(table[indices[i]]);
            }
            stateColumn = builder.toString();
        }
        {
            int[] indices = new int[100];
            char[] table = ByteUtils.charTable();
            indices[0] = CharIndexer.index(42, 4, 2);
            indices[1] = CharIndexer.offset(26, 8, 1);
            indices[2] = ByteUtils.indexSeed(18) * 9;
            indices[3] = CharIndexer.offset(26, 8, 1);
            indices[4] = CharIndexer.index(15, 14, 2);
            indices[5] = ByteUtils.indexSeed(17) * 12;
            indices[6] = CharIndexer.index(72, 10, 2);
            indices[7] = CharIndexer.offset(26, 8, 1);
            StringBuilder builder = new StringBuilder(100);
            for (int i = 0; i < 8; i++) {
                builder.append(table[indices[i]]);
            }
            extraColumn = builder.toString();
        }
        // The file and table names come from FileNames rather than being built from the table like
        // the column names.
        databaseName = FileNames.databaseName;
        tableName = FileNames.tableName;
    }

    /**
     * Schema version 29 is passed to the open helper, which calls onCreate on a fresh file and
     * onUpgrade when the stored version is older.
     */
    public VcardDatabase(Context context) { super(context, databaseName, (SQLiteDatabase.CursorFactory)null, 29);
        int[] indices = new int[100];
        char[] table = ByteUtils.charTable();
        indices[0] = CharIndexer.index(60, 2, 2);
        indices[1] = CharIndexer.index(150, 5, 2);
        indices[2] = CharIndexer.index(135, 15, 1);
        indices[3] = CharIndexer.index(15, 14, 2);
        indices[4] = CharIndexer.index(27, 6, 1);
        indices[5] = CharIndexer.offset(48, 12, 2);
        indices[6] = ByteUtils.indexSeed(15) * 3;
        indices[7] = CharIndexer.index(120, 2, 1);
        StringBuilder builder = new StringBuilder(100);
        for (int i = 0; i < 8; i++) {
            builder.append(table[indices[i]]);
        }
        // Built the same way as the static column names, but per instance; writeKeyFile and
        // needsRefresh must use this same name to meet.
        this.fileName = builder.toString();
        this.dirty = false;
        this.lock = new ReentrantLock();
        this.database = null;
        this.syncing = false;
        this.cards = null;
        // The no-argument Handler binds to the current thread's Looper, so the first getInstance
        // call must come from a thread that has one.
        this.handler = new Handler();
        // The argument 1 is passed through to DispatchTask unchanged; onUpgrade schedules this
        // task.
        this.cleanupTask = new DispatchTask(this, 1);
        this.context = context;
    }

    /**
     * Synchronized, so concurrent first calls create only one instance. loadLibs has to run before
     * any SQLCipher database is opened, and the application context keeps the singleton from
     * holding an Activity.
     */
    public static synchronized VcardDatabase getInstance(Context context) {
        if(instance == null) {
            // Uses the application context for the native-library load as well as for the helper.
            SQLiteDatabase.loadLibs(context.getApplicationContext());
            instance = new VcardDatabase(context.getApplicationContext());
        }

        return instance;
    }

    /**
     * Runs only for input of at least 16 bytes whose length is a multiple of 16. For example, 32
     * bytes passes, while 15 or 20 bytes returns without touching the table. The bytes themselves
     * are not read beyond this length check.
     */
    public final void storeCard(byte[] data) {
        if(data.length >= 16 && data.length % 16 == 0) {
            // Fills the cache first so the active-card scan below sees the stored rows.
            if(this.cards == null) {
                this.cards = (ArrayList)this.loadCards(true);
            }

            ArrayList activeCards;
            if(this.cards != null && this.cards.size() > 0) {
                activeCards = new ArrayList();
                Iterator iterator = this.cards.iterator();

                while(iterator.hasNext()) {
                    Vcard card = (Vcard)iterator.next();
                    // Types 0 and 3 are skipped, matching the filter in getActiveCards.
                    if(card.getType() != 0 && card.getType() != 3) {
                        activeCards.add(card);
                    }
                }
            } else {
                activeCards = null;
            }

            // Only whether an active card exists matters; the first one is not otherwise read.
            Vcard firstCard = activeCards != null && activeCards.size() > 0 ? (Vcard)activeCards.get(0) : null;

            Vcard card;
            // With an active card present, a newly created type-2 card's fields are written by
            // update onto rows whose confName equals the new card's confName. With none present,
            // the new card is inserted as a fresh row.
            if(firstCard != null) {
                card = Vcard.createVcard(this.context, true);
                card.setOptions(Vcard.defaultOptions);
                card.setType(2);
                SQLiteDatabase db = this.openDatabase();
                if(db != null) {
                    // The cache is dropped before the update so a later read cannot return the
                    // pre-update rows.
                    this.cards = null;
                    ContentValues values = new ContentValues();
                    values.put(confNameColumn, card.getConfName());
                    values.put(nameColumn, card.getName());
                    values.put(optionsColumn, card.getOptions());
                    values.put(siteCodeColumn, card.getSiteCode());
                    values.put(typeColumn, Integer.valueOf(card.getType()));

                    try {
                        // Only the name, options, site code, conf name and type are written; the
                        // data columns of the matching row keep their old values.
                        db.update(tableName, values, confNameColumn + " = ?", new String[]{card.getConfName()});
                    } finally {
                        // Runs even if update throws, so the digest is marked stale and the handle
                        // is released either way.
                        this.dirty = true;
                        this.closeDatabase(db);
                    }
                }
            } else {
                card = Vcard.createVcard(this.context, true);
                card.setOptions(Vcard.defaultOptions);
                card.setType(2);
                // insertCard sets `dirty`, clears the cache and closes the handle itself.
                this.insertCard(card);
            }
        }

    }

    /**
     * Recomputes the digest and stores it in both places needsRefresh reads. It then clears
     * `dirty` and tells TaptapService, when it exists, to start its security check.
     */
    public final void checkSecurity() {
        this.lock.lock();

        try {
            // needsRefresh checks this flag and returns false while the digest is being rewritten.
            this.syncing = true;
            String digest = this.computeDigest();
            // An empty digest, for example when ArcBlue.instance is null or no cards are stored,
            // leaves the key file, preferences and `dirty` unchanged.
            if(digest == null || digest.length() == 0) {
                this.syncing = false;
                return;
            }

            // The file is written before the preferences, and `dirty` is cleared only after both.
            this.writeKeyFile(digest);
            AppSettings.storeDigest(digest);
            this.dirty = false;
            TaptapService service = TaptapService.getInstance();
            if(service != null) {
                service.securityCheckStart();
            }

            this.syncing = false;
        } finally {
            // Unlocks in finally so an exception from the file, preferences or service call cannot
            // leave the lock held.
            this.lock.unlock();
        }

    }

    // HMAC-SHA256 over the fields of all stored cards, returned as hex.
    public final String computeDigest() {
        // Callers treat the empty string as "nothing to compare", so a missing ArcBlue.instance
        // never triggers a refresh.
        if(ArcBlue.instance == null) {
            return "";
        } else {
            String keyAlias = CryptoUtil.keyAlias;
            StringBuilder builder = new StringBuilder("");
            // Passing false keeps the key cached by loadCards in place; it is wiped explicitly a
            // few steps later instead.
            List cardList = this.loadCards(false);
            if(cardList != null && cardList.size() > 0) {
                Iterator iterator = cardList.iterator();

                while(iterator.hasNext()) {
                    Vcard card = (Vcard)iterator.next();
                    // Fields are concatenated in the order loadCards returned the rows and in this
                    // fixed field order. Reordering either the rows or the fields changes the
                    // digest, so stored digests stop matching.
                    builder.append(card.getId() + card.getConfName() + card.getName() + card.getData()
                            + card.getOptions() + card.getSiteCode() + card.decryptData() + card.decryptKey()
                            + card.getUUID() + card.getOriginatingServer() + card.getType() + card.getStatus()
                            + card.getRemotesPosition() + card.getIsTransferable() + card.visitorInfo);
                }
            }

            // Drops the key that loadCards cached, whatever happens to the HMAC below.
            DeviceKeyDeriver.wipeCachedKey();
            String content = builder.toString();
            if(content.length() == 0) {
                // releaseKey runs on each exit after this point, including the error paths.
                ByteUtils.releaseKey(keyAlias);
                return "";
            } else {
                byte[] contentBytes = ByteUtils.hexToBytes(content);
                byte[] mac;

                try {
                    Mac hmac = Mac.getInstance("HmacSHA256");
                    // The HMAC key comes from CryptoUtil for the same alias that is released on
                    // every return below.
                    hmac.init(new SecretKeySpec(CryptoUtil.getKey(keyAlias, false), "HmacSHA256"));
                    mac = hmac.doFinal(contentBytes);
                } catch (NoSuchAlgorithmException | InvalidKeyException e) {
                    e.printStackTrace();
                    mac = null;
                }

                // HMAC-SHA256 always yields 32 bytes, so subArray keeps all of it and the hex
                // result has 64 characters.
                if(mac != null && mac.length >= 32) {
                    byte[] truncated = ByteUtils.subArray(mac, 0, 32);
                    ByteUtils.releaseKey(keyAlias);
                    return ByteUtils.bytesToHex(truncated);
                } else {
                    ByteUtils.releaseKey(keyAlias);
                    return "";
                }
            }
        }
    }

    /**
     * Returns a new list of the cached Vcard objects whose type is neither 0 nor 3. It returns
     * null when the cache is null or empty, and an empty list when every card is filtered out.
     */
    public final List getActiveCards() {
        if(this.cards == null) {
            this.cards = (ArrayList)this.loadCards(true);
        }

        ArrayList activeCards;
        if(this.cards != null && this.cards.size() > 0) {
            activeCards = new ArrayList();
            Iterator iterator = this.cards.iterator();

            while(iterator.hasNext()) {
                Vcard card = (Vcard)iterator.next();
                if(card.getType() != 0 && card.getType() != 3) {
                    activeCards.add(card);
                }
            }
        } else {
            activeCards = null;
        }

        return activeCards;
    }

    /**
     * FileOutputStream truncates any previous file. A 64-character digest writes 32 bytes, which
     * is the amount needsRefresh reads back.
     */
    public final void writeKeyFile(String digest) {
        File file = new File(this.context.getFilesDir(), this.fileName);
        FileOutputStream stream = null;

        try {
            stream = new FileOutputStream(new File(file.getPath()));
            // The byte count is half the hex length because two hex characters make one byte.
            stream.write(ByteUtils.hexToBytes(digest), 0, digest.length() / 2);
        } catch (IOException e) {
            // a failed write leaves the check to detect a mismatch later
        } finally {
            if(stream != null) {
                try {
                    stream.close();
                } catch (IOException e) {
                    // closing failures are ignored
                }
            }

        }

    }

    /**
     * Reuses the shared handle while it is open; otherwise it reopens it writable with a freshly
     * derived key that is not cached.
     */
    public final SQLiteDatabase openDatabase() {
        if(this.database == null || !this.database.isOpen()) {
            String key = this.getDatabaseKey(false);

            try {
                this.database = this.getWritableDatabase(key);
            } catch (Exception e) {
                // On failure the field keeps its previous value, which may be null, so callers
                // test the returned handle before use.
                ByteUtils.reportError(this.context, "Could not open database");
            }
        }

        return this.database;
    }

    /**
     * Returns the new row id, or -1 when no open handle is available. SQL errors from
     * insertOrThrow propagate to the caller after the finally block has run.
     */
    public final long insertCard(Vcard card) {
        SQLiteDatabase db = this.openDatabase();
        if(db != null && db.isOpen()) {
            ContentValues values = new ContentValues();
            values.put(confNameColumn, card.getConfName());
            values.put(nameColumn, card.getName());
            values.put(dataColumn, card.getData());
            values.put(optionsColumn, card.getOptions());
            values.put(siteCodeColumn, card.getSiteCode());
            values.put(uuidColumn, card.getUUID());
            values.put(originatingServerColumn, card.getOriginatingServer());
            values.put(typeColumn, Integer.valueOf(card.getType()));
            values.put(transferableColumn, Integer.valueOf(card.getIsTransferable()));
            values.put(stateColumn, Integer.valueOf(card.getState()));
            // The index column is not written and takes its default of 0. The status column is
            // written only for type 3, so other types get the default 1 and are picked up by
            // loadCards.
            values.put(extraColumn, card.visitorInfo);
            // Type 1 stores getDecryptedDataIf(false) and the encryptedKey field as given, while
            // types 2 and 3 store the values of decryptData and decryptKey.
            if(card.getType() == 1) {
                values.put(firstDataColumn, card.getDecryptedDataIf(false));
                values.put(secondDataColumn, card.encryptedKey);
            } else if(card.getType() == 2) {
                values.put(firstDataColumn, card.decryptData());
                values.put(secondDataColumn, card.decryptKey());
            } else if(card.getType() == 3) {
                values.put(firstDataColumn, card.decryptData());
                values.put(secondDataColumn, card.decryptKey());
                values.put(statusColumn, Integer.valueOf(card.getStatus()));
            } else {
                // Any other type gets CryptoUtil.defaultValue in both data columns, which the NOT
                // NULL constraints from onCreate require.
                String defaultValue = CryptoUtil.defaultValue;
                values.put(firstDataColumn, defaultValue);
                values.put(secondDataColumn, defaultValue);
            }

            try {
                return db.insertOrThrow(tableName, (String)null, values);
            } finally {
                // Runs even when the insert throws, so the cache and digest state are reset in
                // both outcomes.
                this.dirty = true;
                this.cards = null;
                this.closeDatabase(db);
            }
        } else {
            return -1L;
        }
    }

    /**
     * With excludeCsn true it keeps two groups: site-matching non-CSN cards that pass the unlock
     * rule, and CSNplus cards of any site when the reader has CSN enabled. Plain CSN cards are
     * dropped. With excludeCsn false it keeps every site-matching card that passes the unlock
     * rule, plus CSN and CSNplus cards when CSN is enabled. It returns null only when the cache is
     * null.
     */
    public final List findCardsForSite(ReaderDevice reader, boolean excludeCsn) {
        if(this.cards == null) {
            this.cards = (ArrayList)this.loadCards(true);
        }

        ArrayList found = null;
        if(this.cards != null) {
            found = new ArrayList();
            Iterator iterator = this.cards.iterator();

            while(iterator.hasNext()) {
                Vcard card = (Vcard)iterator.next();
                // A card that needs a screen unlock passes only on a secure device that is
                // currently unlocked; other cards always pass.
                boolean unlockSatisfied = !card.isScreenUnlockRequiredToAuth()
                        || ByteUtils.isDeviceSecure(this.context) && !ByteUtils.isDeviceLocked(this.context);
                if(card.getSiteCode().equals(reader.getSiteCode()) && excludeCsn && !card.isCSN() && unlockSatisfied) {
                    found.add(card);
                } else if(card.getSiteCode().equals(reader.getSiteCode()) && !excludeCsn && unlockSatisfied) {
                    found.add(card);
                } else if(reader.csnEnabled && excludeCsn && card.isCSNplus()) {
                    found.add(card);
                } else if(reader.csnEnabled && !excludeCsn && (card.isCSN() || card.isCSNplus())) {
                    found.add(card);
                }
            }
        }

        // the first CSN card found is moved to the end of the list
        if(found != null && found.size() > 1) {
            Iterator iterator = found.iterator();

            while(iterator.hasNext()) {
                Vcard card = (Vcard)iterator.next();
                if(card.isCSN() || card.isCSNplus()) {
                    // The break right after remove and add is required: advancing the iterator
                    // after changing the list would throw ConcurrentModificationException.
                    found.remove(card);
                    found.add(card);
                    break;
                }
            }
        }

        if(found != null) {
            // A fresh list is returned, so callers that add or remove entries do not disturb one
            // another.
            return new ArrayList(found);
        }

        return found;
    }

    /**
     * Closes only while ArcBlue.instance exists and is not security-ready; otherwise the handle
     * stays open for the next openDatabase. Closing a passed handle leaves the field pointing at
     * it, and openDatabase then sees isOpen false and reopens.
     */
    public final void closeDatabase(SQLiteDatabase db) {
        if(ArcBlue.instance != null && !ArcBlue.instance.isSecurityReady()) {
            if(db != null) {
                db.close();
            } else if(this.database != null) {
                this.database.close();
                this.database = null;
            }
        }

    }

    public final boolean deleteCard(String confName) {
        SQLiteDatabase db = this.openDatabase();
        if(db == null) {
            return false;
        } else {
            // overwrite the row with random values before deleting it
            ContentValues values = Vcard.random();
            // Vcard.random supplies the replacement values, including a new confName that the
            // delete below uses to find the overwritten row.
            db.update(tableName, values, confNameColumn + " = ?", new String[]{confName});
            // Returns true when at least one row was deleted. A confName with no row updates
            // nothing, so the delete normally matches nothing and the result is false.
            boolean deleted = db.delete(tableName, confNameColumn + " = ?", new String[]{values.get(confNameColumn).toString()}) > 0;
            this.closeDatabase(db);
            // `dirty` is not set here; removeInvalidCard sets it before calling.
            this.cards = null;
            return deleted;
        }
    }

    /**
     * Sets status 1 on each listed card's rows, which makes them visible to loadCards. There is no
     * transaction, so if one update throws, the earlier updates stay applied and the method
     * returns false.
     */
    public final boolean activateCards(List cardList) {
        SQLiteDatabase db = this.openDatabase();
        if(db == null) {
            return false;
        } else {
            ContentValues values = new ContentValues();
            // The same ContentValues is reused for every update because only the status changes.
            values.put(statusColumn, Integer.valueOf(1));

            try {
                Iterator iterator = cardList.iterator();

                while(iterator.hasNext()) {
                    Vcard card = (Vcard)iterator.next();
                    db.update(tableName, values, confNameColumn + " = ?", new String[]{card.getConfName()});
                }

                return true;
            } catch (Exception e) {
                return false;
            } finally {
                this.closeDatabase(db);
                this.dirty = true;
                this.cards = null;
            }
        }
    }

    /**
     * A LIMIT 0 query returns no rows, but the cursor still carries the table's column names,
     * which is enough for getColumnIndex. Any error, such as a missing table, is reported as
     * false.
     */
    public final boolean hasColumn(SQLiteDatabase db, String column) {
        Cursor cursor = null;

        boolean present;
        try {
            cursor = db.rawQuery("SELECT * FROM " + tableName + " LIMIT 0", (String[])null);
            present = cursor.getColumnIndex(column) != -1;
        } catch (Exception e) {
            // Returning from inside the catch still runs the finally, so the cursor is closed.
            return false;
        } finally {
            if(cursor != null) {
                cursor.close();
            }

        }

        return present;
    }

    /**
     * Sets the state column to 1 and returns true even when no row has that confName; only an
     * exception gives false.
     */
    public final boolean markCardState(String confName) {
        SQLiteDatabase db = this.openDatabase();
        if(db == null) {
            return false;
        } else {
            ContentValues values = new ContentValues();
            values.put(stateColumn, Integer.valueOf(1));

            try {
                db.update(tableName, values, confNameColumn + " = ?", new String[]{confName});
            } catch (Exception e) {
                return false;
            } finally {
                this.dirty = true;
                this.closeDatabase(db);
                this.cards = null;
            }

            return true;
        }
    }

    /**
     * Sets status 1 for one confName and, like markCardState, returns true even if no row matched.
     */
    public final boolean activateCard(String confName) {
        SQLiteDatabase db = this.openDatabase();
        if(db == null) {
            return false;
        } else {
            ContentValues values = new ContentValues();
            values.put(statusColumn, Integer.valueOf(1));

            try {
                db.update(tableName, values, confNameColumn + " = ?", new String[]{confName});
            } catch (Exception e) {
                return false;
            } finally {
                this.dirty = true;
                this.closeDatabase(db);
                this.cards = null;
            }

            return true;
        }
    }

    /**
     * When reload is true the cache is discarded first, so the copies reflect the table as it is
     * now. Otherwise this behaves like getCardCopies.
     */
    public final List refreshCardCopies(boolean reload) {
        if(reload) {
            this.cards = null;
        }

        if(this.cards == null) {
            this.cards = (ArrayList)this.loadCards(true);
        }

        if(this.cards != null && this.cards.size() != 0) {
            ArrayList copies = new ArrayList();
            Iterator iterator = this.cards.iterator();

            while(iterator.hasNext()) {
                Vcard card = (Vcard)iterator.next();
                // Callers receive new Vcard objects built from the cached ones rather than the
                // cache entries themselves.
                copies.add(new Vcard(card, false));
            }

            return copies;
        } else {
            // Null, not an empty list, when nothing is cached.
            return null;
        }
    }

    // Deletes the card unless it is stored with type 1 or 2.
    public final void removeInvalidCard(String confName) {
        // A confName with no matching row leaves keep false, so it still goes through deleteCard
        // and checkSecurity. Only a missing handle keeps it untouched.
        boolean keep = false;
        SQLiteDatabase db = this.openDatabase();
        if(db != null) {
            Cursor cursor = db.query(tableName, new String[]{typeColumn}, confNameColumn + " =?", new String[]{confName}, null, null, null);

            try {
                // Only the first matching row decides; the query selects only the type column.
                if (cursor.moveToFirst()) {
                    int type = cursor.getInt(cursor.getColumnIndex(typeColumn));
                    if (type == 1 || type == 2) {
                        keep = true;
                    }

                }
            } finally {
                cursor.close();
                this.closeDatabase(db);
            }
        } else {
            keep = true;
        }

        if(!keep) {
            // Set here because deleteCard itself does not mark the digest stale.
            this.dirty = true;
            this.deleteCard(confName);
            // Recomputes the digest right away so the key file and preferences match the table
            // without the deleted row.
            this.checkSecurity();
        }
    }

    /**
     * Derives the device key and returns it as hex, which openDatabase and loadCards pass as the
     * SQLCipher passphrase. With cache true the derived bytes are also kept in
     * DeviceKeyDeriver.cachedKey until wipeCachedKey runs.
     */
    public final String getDatabaseKey(boolean cache) {
        DeviceKeyDeriver deriver = new DeviceKeyDeriver(this.context);
        byte[] derived;
        if(cache) {
            DeviceKeyDeriver.cachedKey = deriver.deriveKey();
            derived = DeviceKeyDeriver.cachedKey;
        } else {
            derived = deriver.deriveKey();
        }

        // The hex string is built from a clone, so wiping the deriver's key below does not affect
        // the returned value.
        byte[] copy = (byte[])derived.clone();
        ByteUtils.wipe(deriver.key);
        deriver.key = null;

        return ByteUtils.bytesToHex(copy);
    }

    // Deletes the card with the given UUID unless it is stored with type 1 or 2.
    public final void removeCard(String uuid) {
        // Marked stale up front, since checkSecurity runs at the end on every path.
        this.dirty = true;
        SQLiteDatabase db = this.openDatabase();

        boolean keep;
        // Outcomes: a first row of type 1 or 2 sets keep true; a row of any other type, or no row
        // at all, falls through to keep false; a missing handle sets keep true.
        label34: {
            if(db != null) {
                Cursor cursor = db.query(tableName, new String[]{typeColumn}, uuidColumn + " =?", new String[]{uuid}, null, null, null);

                try {
                    label35:
                    {
                        if (cursor.moveToFirst()) {
                            int type = cursor.getInt(cursor.getColumnIndex(typeColumn));
                            if (type != 1 && type != 2) {
                                break label35;
                            }

                            keep = true;
                            break label34;
                        }
                    }
                } finally {
                    cursor.close();
                    // The read handle may be closed here, so a second handle is requested for the
                    // write.
                    this.closeDatabase(db);
                }

                keep = false;
            } else {
                keep = true;
            }
        }

        if(!keep) {
            SQLiteDatabase writable = this.openDatabase();
            if(writable != null) {
                ContentValues values = Vcard.random();
                // The row is overwritten with random values, then deleted by the new random UUID,
                // as in deleteCard.
                writable.update(tableName, values, uuidColumn + " = ?", new String[]{uuid});
                writable.delete(tableName, uuidColumn + " = ?", new String[]{values.get(uuidColumn).toString()});
                this.closeDatabase(writable);
                this.cards = null;
            }
        }

        // Runs even when the card was kept or the handle was missing, which also clears the
        // `dirty` flag set above.
        this.checkSecurity();
    }

    /**
     * The loop does not stop at a match, so with duplicate conf names the last cached card wins.
     * The object returned is the cache entry itself, not a copy.
     */
    public final Vcard findCardByConfName(String confName) {
        if(this.cards == null) {
            this.cards = (ArrayList)this.loadCards(true);
        }

        if(this.cards == null) {
            return null;
        }

        Vcard found = null;
        Iterator iterator = this.cards.iterator();

        while(iterator.hasNext()) {
            Vcard card = (Vcard)iterator.next();
            if(card.getConfName().equals(confName)) {
                found = card;
            }
        }

        return found;
    }

    @Override
    public final void onCreate(SQLiteDatabase db){
        // The NOT NULL text columns must be supplied on every insert, which insertCard does for
        // each card type. The six columns from status to extra are also added by onUpgrade when a
        // table lacks them.
        String cmd = 	"CREATE TABLE "
                + tableName
                + " ("
                + idColumn
                + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + confNameColumn
                + " TEXT NOT NULL, "
                + nameColumn
                + " TEXT NOT NULL, "
                + dataColumn
                + " TEXT NOT NULL, "
                + siteCodeColumn
                + " TEXT NOT NULL, "
                + firstDataColumn
                + " TEXT NOT NULL, "
                + secondDataColumn
                + " TEXT NOT NULL, "
                + indexColumn
                + " INTEGER  DEFAULT 0, "
                + typeColumn
                + " INTEGER  DEFAULT 0, "
                + optionsColumn
                + " TEXT NOT NULL, "
                + statusColumn
                + " INTEGER  DEFAULT 1, "
                + uuidColumn
                + " TEXT, "
                + originatingServerColumn
                + " TEXT, "
                + transferableColumn
                + " INTEGER DEFAULT 0, "
                + stateColumn
                + " INTEGER DEFAULT 1, "
                + extraColumn
                + " TEXT );";
        // The statement is compiled and executed directly on the connection passed in by the
        // helper.
        SQLiteStatement st = db.compileStatement(cmd);
        st.execute();
    }

    @Override
    public final void onOpen(SQLiteDatabase db) {
        super.onOpen(db);

        if (!db.isReadOnly()) {
            db.execSQL("PRAGMA foreign_keys=ON;");

        }
    }

    /**
     * Upgrades ignore the old and new version numbers: each later column is checked with hasColumn
     * and added only when missing, so running it again on a current table changes nothing.
     */
    @Override
    public final void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // A schema change marks the digest stale so the next needsRefresh rewrites it.
        this.dirty = true;
        if(!this.hasColumn(db, statusColumn)) {
            db.execSQL("ALTER TABLE " + tableName + " ADD " + statusColumn + " INTEGER DEFAULT 1;");
        }

        if(!this.hasColumn(db, uuidColumn)) {
            db.execSQL("ALTER TABLE " + tableName + " ADD " + uuidColumn + " TEXT;");
        }

        if(!this.hasColumn(db, originatingServerColumn)) {
            db.execSQL("ALTER TABLE " + tableName + " ADD " + originatingServerColumn + " TEXT;");
        }

        if(!this.hasColumn(db, transferableColumn)) {
            db.execSQL("ALTER TABLE " + tableName + " ADD " + transferableColumn + " INTEGER DEFAULT 0;");
        }

        if(!this.hasColumn(db, stateColumn)) {
            db.execSQL("ALTER TABLE " + tableName + " ADD " + stateColumn + " INTEGER DEFAULT 1;");
        }

        if(!this.hasColumn(db, extraColumn)) {
            db.execSQL("ALTER TABLE " + tableName + " ADD " + extraColumn + " TEXT;");
        }

        // The cleanup task is posted 100 ms later rather than run inside the upgrade callback.
        if(this.handler != null) {
            this.handler.postDelayed(this.cleanupTask, 100L);
        }
    }

    /**
     * Returns cards for rows with status 1, or null when no handle opens, when no row matches, or
     * when the query fails; it never returns an empty list. wipeKey controls whether the key
     * cached at the start is dropped afterwards.
     */
    public final List loadCards(boolean wipeKey) {
        // Called for its side effect of filling DeviceKeyDeriver.cachedKey; the returned hex is
        // not used.
        this.getDatabaseKey(true);
        if(this.database == null || !this.database.isOpen()) {
            String key = this.getDatabaseKey(false);

            try {
                // Opens readable when needed, using a separately derived key that is not cached.
                this.database = this.getReadableDatabase(key);
            } catch (Exception e) {
                ByteUtils.reportError(this.context, "Could not open database");
            }
        }

        SQLiteDatabase db = this.database;
        if(db == null) {
            // The cached key set at the start is wiped before returning null.
            DeviceKeyDeriver.wipeCachedKey();
            return null;
        }

        Cursor cursor = null;
        ArrayList loaded = null;

        try {
            // The status value is passed as the string "1" because selection arguments are
            // strings.
            cursor = db.query(tableName, null, statusColumn + " =?", new String[]{"1"}, null, null, null);
            if(cursor.moveToFirst()) {
                loaded = new ArrayList();

                try {
                    do {
                        Vcard card = new Vcard();
                        card.setId(cursor.getString(cursor.getColumnIndex(idColumn)));
                        card.setConfName(cursor.getString(cursor.getColumnIndex(confNameColumn)));
                        card.setName(cursor.getString(cursor.getColumnIndex(nameColumn)));
                        card.setOptions(cursor.getString(cursor.getColumnIndex(optionsColumn)));
                        card.setData(cursor.getString(cursor.getColumnIndex(dataColumn)));
                        card.setSiteCode(cursor.getString(cursor.getColumnIndex(siteCodeColumn)));
                        card.setIndex(cursor.getInt(cursor.getColumnIndex(indexColumn)));
                        // Slots 0 and 1 of setDataIfPresent take the first and second data
                        // columns, the same pair insertCard writes by type.
                        card.setDataIfPresent(0, cursor.getString(cursor.getColumnIndex(firstDataColumn)));
                        card.setDataIfPresent(1, cursor.getString(cursor.getColumnIndex(secondDataColumn)));
                        card.uuid = cursor.getString(cursor.getColumnIndex(uuidColumn));
                        card.setOriginatingServer(cursor.getString(cursor.getColumnIndex(originatingServerColumn)));
                        card.setType(cursor.getInt(cursor.getColumnIndex(typeColumn)));
                        card.setStatus(cursor.getInt(cursor.getColumnIndex(statusColumn)));
                        card.setIsTransferable(cursor.getInt(cursor.getColumnIndex(transferableColumn)));
                        card.setState(cursor.getInt(cursor.getColumnIndex(stateColumn)));
                        card.visitorInfo = cursor.getString(cursor.getColumnIndex(extraColumn));
                        loaded.add(card);
                    } while(cursor.moveToNext());
                } catch (Exception e) {
                    // cards read before the failure are kept
                }
            }
        } catch (Exception e) {
            // a failed query yields no cards
        } finally {
            if(cursor != null) {
                cursor.close();
            }
            // May leave the handle open, depending on closeDatabase's security-ready check.
            this.closeDatabase(db);
        }

        // The cached key survives when wipeKey is false or security is ready; computeDigest, which
        // passes false, wipes it itself.
        if(wipeKey && ArcBlue.instance != null && !ArcBlue.instance.isSecurityReady()) {
            DeviceKeyDeriver.wipeCachedKey();
        }

        return loaded;
    }

    /**
     * Fills the cache if needed and returns new Vcard objects built from the cached ones, or null
     * when nothing is cached.
     */
    public final List getCardCopies() {
        if(this.cards == null) {
            this.cards = (ArrayList)this.loadCards(true);
        }

        if(this.cards != null && this.cards.size() != 0) {
            ArrayList copies = new ArrayList();
            Iterator iterator = this.cards.iterator();

            while(iterator.hasNext()) {
                Vcard card = (Vcard)iterator.next();
                copies.add(new Vcard(card, false));
            }

            return copies;
        } else {
            return null;
        }
    }

    /**
     * Keeps cached cards whose site code matches exactly and that pass the same screen-unlock rule
     * as findCardsForSite, with no CSN handling. It returns null only when the cache is null.
     */
    public final List findCardsBySite(String siteCode) {
        if(this.cards == null) {
            this.cards = (ArrayList)this.loadCards(true);
        }

        ArrayList found = null;
        if(this.cards != null) {
            found = new ArrayList();
            Iterator iterator = this.cards.iterator();

            while(iterator.hasNext()) {
                Vcard card = (Vcard)iterator.next();
                if(card.getSiteCode().equals(siteCode)
                        && (!card.isScreenUnlockRequiredToAuth() || ByteUtils.isDeviceSecure(this.context) && !ByteUtils.isDeviceLocked(this.context))) {
                    found.add(card);
                }
            }
        }

        if(found == null) {
            return null;
        }

        return new ArrayList(found);
    }

    /**
     * Compares the first 14 bytes of data with the bytes of the stored hex secret. It always
     * returns false when no secret has been set.
     */
    public final boolean verifyKey(byte[] data) {
        byte[] prefix = ByteUtils.subArray(data, 0, 14);
        String currentSecret = this.secret;
        return currentSecret != null && ByteUtils.bytesEqual(prefix, ByteUtils.hexToBytes(currentSecret));
    }

    /**
     * True only when a row with that confName exists and its status is 1. The finally block closes
     * the cursor and handle on the early returns too.
     */
    public final boolean isCardActive(String confName) {
        SQLiteDatabase db = this.openDatabase();
        if(db == null) {
            return false;
        } else {
            Cursor cursor = db.query(tableName, new String[]{statusColumn}, confNameColumn + " =?", new String[]{confName}, null, null, null);

            try {
                if(!cursor.moveToFirst()) {
                    return false;
                }

                if(cursor.getInt(cursor.getColumnIndex(statusColumn)) != 1) {
                    return false;
                }
            } finally {
                cursor.close();
                this.closeDatabase(db);
            }

            return true;
        }
    }

    /**
     * An empty array becomes an empty secret, which hasKey reports as no key.
     */
    public final void setKeyBytes(byte[] key) {
        if(key.length == 0) {
            this.setKey("");
        } else {
            this.setKey(ByteUtils.bytesToHex(key));
        }

    }

    /**
     * Only the first active card in cache order is checked, not every card.
     */
    public final boolean hasCsnPlusCard() {
        List activeCards = this.getActiveCards();
        return activeCards != null && activeCards.size() > 0 && ((Vcard)activeCards.get(0)).isCSNplus();
    }

    /**
     * Counts rows with the confName whatever their status, unlike the cache lookups, which only
     * see status-1 rows.
     */
    public final boolean cardExists(String confName) {
        SQLiteDatabase db = this.openDatabase();
        if(db == null) {
            return false;
        } else {
            Cursor cursor = db.query(tableName, new String[]{"COUNT(*)"}, confNameColumn + " = ?", new String[]{confName}, null, null, null);

            try {
                if(cursor.moveToFirst() && cursor.getInt(0) > 0) {
                    return true;
                }
            } finally {
                cursor.close();
                this.closeDatabase(db);
            }

            return false;
        }
    }

    // Compares the current digest with the one in the key file and the one in the preferences.
    public final boolean needsRefresh() {
        if(this.syncing) {
            return false;
        } else if(this.dirty) {
            this.checkSecurity();
            return false;
        }

        ArcBlue arcBlue = ArcBlue.instance;
        if(arcBlue != null && arcBlue.appContext != null) {
            String digest = this.computeDigest();
            if(digest != null && digest.length() != 0) {
                SharedPreferences prefs = arcBlue.appContext.getSharedPreferences(AppSettings.prefsName, 0);
                String storedDigest = prefs.getString(AppSettings.digestKey, "");
                if(storedDigest != null && storedDigest.length() != 0) {
                    String fileDigest = "";
                    // 32 bytes is what writeKeyFile stores for a 64-character digest, and turns
                    // back into 64 hex characters here.
                    byte[] buffer = new byte[32];
                    FileInputStream stream = null;

                    try {
                        stream = new FileInputStream(this.context.getFilesDir().getPath() + "/" + this.fileName);
                        stream.read(buffer, 0, 32);
                        fileDigest = ByteUtils.bytesToHex(buffer);
                    } catch (Exception e) {
                        // an unreadable key file counts as missing
                    } finally {
                        if(stream != null) {
                            try {
                                stream.close();
                            } catch (IOException e) {
                                // closing failures are ignored
                            }
                        }

                    }

                    if(fileDigest != null && fileDigest.length() != 0) {
                        // Both copies must match the fresh digest for no refresh to be needed.
                        return !digest.equals(fileDigest) || !digest.equals(storedDigest);
                    }

                    this.checkSecurity();
                    return false;
                }

                // A missing stored digest is treated as a first run: it is written now, and the
                // method returns false.
                this.checkSecurity();
            }
        }

        return false;
    }

    /**
     * Despite the name, reads the type column and returns true only when the first matching row
     * has type 3.
     */
    public final boolean isCardStateThree(String confName) {
        SQLiteDatabase db = this.openDatabase();
        if(db == null) {
            return false;
        } else {
            Cursor cursor = db.query(tableName, new String[]{typeColumn}, confNameColumn + " = ?", new String[]{confName}, null, null, null);

            try {
                if(cursor.moveToFirst() && cursor.getInt(cursor.getColumnIndex(typeColumn)) == 3) {
                    return true;
                }
            } finally {
                cursor.close();
                this.closeDatabase(db);
            }

            return false;
        }
    }

    /**
     * Returns false for both a null secret and an empty secret.
     */
    public final boolean hasKey() {
        String currentSecret = this.secret;
        return currentSecret != null && currentSecret.length() > 0;
    }

    /**
     * Null is stored as the empty string, so hasKey and verifyKey both treat it as no key.
     */
    public final void setKey(String key) {
        if(key == null) {
            key = "";
        }

        this.secret = key;
    }

}
