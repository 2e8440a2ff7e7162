/*
 * Runs a two-request card transfer for each label in turn. nextLabel steps index down, prepareNext
 * collects the entries that belong to that label, creates a fresh DiffieHellmanExchange, and
 * runStep(1) sends its public value to the label's init URL through an m4_2 task. runStep(2)
 * builds a payload from the matched entries and, when csnEnabled, from the first CSN or CSN+ card
 * on the device. It hashes and encrypts that payload with key and hands it to sendRequest, which
 * targets the finish URL. sendRequest keeps the request in finalData so the DispatchTask in
 * pendingTask can send it again while state is 2, and decryptPayload reverses the runStep(2)
 * encryption for a response.
 */
package app.auth;

import android.content.Context;
import android.os.Handler;
import android.util.Base64;

import com.evrivo.developmentkit.ArcBlue;
import com.evrivo.developmentkit.Vcard;
import com.brivono.fs.trframework.m4_2;

import encoding.ByteUtils;
import indexing.CharIndexer;
import text.StringBuilderUtils;
import protocol.ResponseParser;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * All fields are public; the m4_2 tasks and the DispatchTask receive this instance, and labels,
 * entries, index and matches must stay consistent because prepareNext reads them together.
 */
public final class CardTransfer {
    public ArcBlue reader;
    public DiffieHellmanExchange exchange;
    /**
     * Label strings; index selects the current one and nextLabel moves it down by one.
     */
    public ArrayList labels;
    public String currentLabel;
    /**
     * Rebuilt by prepareNext for each label and sent as the payload's entry list in runStep(2).
     */
    public ArrayList matches;
    /**
     * Each element is a List whose element 0 is the value to send and whose element 1 is its
     * label, where a null label makes the entry match every label.
     */
    public ArrayList entries;
    /**
     * Last request handed to sendRequest, kept so DispatchTask kind 0 can resend exactly the same
     * text.
     */
    public String finalData;
    /**
     * 16-byte key that runStep(2) and decryptPayload both pass to CryptoUtil, so both directions
     * depend on the same contents.
     */
    public byte[] key = new byte[16];
    public int attempts = 0;
    /**
     * DispatchTask kind 0 resends finalData only while this is 2.
     */
    public int state = 0;
    public int index = 0;
    /**
     * Starts at 99 and is set to 1 after prepareNext starts step 1; runStep takes its step as a
     * parameter, so this field does not choose what runStep does.
     */
    public int step = 99;
    /**
     * Selects whether runStep(2) includes the card type and the CSN card data in the payload.
     */
    public boolean csnEnabled = true;
    public Handler handler = new Handler();
    public DispatchTask pendingTask;
    public Context context;
    /**
     * Taken once from reader.c() in the constructor; resolveCardType and runStep(2) read cards
     * through this reference.
     */
    public VcardDatabase device;

    /**
     * Moves to the previous label: with index 3 it becomes 2 and prepareNext starts that label.
     * Once index drops below 0, labels and entries are released and nothing more is sent.
     */
    public void nextLabel() {
        index = index - 1;
        if(index >= 0) {
            prepareNext();
        }
        else {
            this.labels = null;
            this.entries = null;
        }
    }

    /**
     * Step 1 opens the key exchange and step 2 sends the encrypted card data; any other value does
     * nothing.
     */
    public void runStep(int step) {
        switch(step) {
            case 1: {
                String orgId = AppSettings.getOrgId(context);
                // The exchange's public value is encoded and wrapped with the organisation id into
                // the key request; prepareNext creates the exchange just before calling this step.
                String encryptedKey = ResponseParser.buildKeyRequest(ByteUtils.encode(exchange.createPublicValue()), orgId);
                m4_2 task = new m4_2(this);
                // Passes a builder holding baseUrl plus currentLabel, together with initPath and
                // the key request, to appendAndBuild. The second task argument "1" distinguishes
                // this call from sendRequest's "2".
                task.execute(new String[]{StringBuilderUtils.appendAndBuild(new StringBuilder().append(baseUrl).append(currentLabel), initPath, encryptedKey), "1"});
                break;
            }
            case 2: {
                // If reader.c() returns null, step 2 stops here with nothing built or sent.
                if(reader.c() == null) {
                    return;
                }
                String deviceData = "";
                String encryptedData;
                // With CSN support, the payload carries the type from resolveCardType and the data
                // bytes of the first CSN or CSN+ card. Without it, the type is -1 and no card data
                // is added.
                if(this.csnEnabled) {
                    ArrayList labels = this.matches;
                    int cardType = this.resolveCardType();
                    List cards = this.device.refreshCardCopies(false);
                    List<Vcard> cardList = cards;
                    // A null or empty card list, or one with no CSN or CSN+ card, leaves
                    // deviceData at its initial value.
                    if(cards != null && cardList.size() > 0) {
                        for (Iterator<Vcard> iterator = cardList.iterator(); iterator.hasNext(); ) {
                            Vcard vcard = iterator.next();
                            if(vcard.isCSN() || vcard.isCSNplus()) {
                                deviceData = vcard.getDataBytesOnly();
                                break;
                            }
                        }
                    }
                    encryptedData = ResponseParser.buildPayload(labels, cardType, deviceData, true);
                } else {
                    encryptedData = ResponseParser.buildPayload(this.matches, -1, "", true);
                }
                // A null payload from buildPayload ends step 2 without a request.
                if(encryptedData == null) {
                    return;
                }
                // The hash is taken over the plaintext payload, before encryption, and sent
                // alongside the ciphertext.
                byte[] dataHash = CryptoUtil.digest(encryptedData.getBytes());
                String hash = ByteUtils.encode(dataHash);
                // A fresh random IV string is made for each request. The same string goes into the
                // request, which lets decryptPayload rebuild the IV from the response with
                // ByteUtils.decode.
                String iv = ByteUtils.randomString(16);
                // Padding suffix handed to CryptoUtil; decryptPayload passes the same one, and
                // both must change together.
                String padding = "/ISO10126Padding";
                byte[] encData = CryptoUtil.encrypt(this.key, encryptedData.getBytes(), ByteUtils.decode(iv), padding);
                // The ciphertext is Base64 encoded with flag 0, Android's default mode.
                String request = ResponseParser.buildEncryptedRequest(AppSettings.getOrgId(context), Base64.encodeToString(encData, 0), hash, iv);
                // When buildEncryptedRequest returns null, nothing is sent and finalData keeps its
                // previous value.
                if(request != null) {
                    this.sendRequest(request);
                    return;
                }
            }
        }
    }

    /**
     * Pulls the Base64 ciphertext and the encoded IV out of the response with ResponseParser, then
     * decrypts with the same key and padding suffix that runStep(2) uses for sending.
     */
    public byte[] decryptPayload(String encrypted) {
        String encryptedData = ResponseParser.extractData(encrypted);
        String iv = ResponseParser.extractIv(encrypted);

        byte[] endData = Base64.decode(encryptedData, 0);
        byte[] decData = CryptoUtil.decrypt(this.key, endData, ByteUtils.decode(iv), "/ISO10126Padding");

        return decData;
    }

    /** Returns -1 if the CSN card is not transferable, 1 with a CSN+ card, else 0. */
    public int resolveCardType() {
        // A null or empty list, no CSN or CSN+ card, or a found card that is not transferable all
        // give -1. Only the first such card is checked, and the choice between 1 and 0 comes from
        // device.hasCsnPlusCard(), not from that card's own type.
        List cards = this.device.refreshCardCopies(false);
        List<Vcard> cardList = cards;
        int type = -1;
        Vcard vcard = null;
        if(cards != null && cardList.size() > 0) {
            for (Iterator<Vcard> iterator = cardList.iterator(); iterator.hasNext(); ) {
                Vcard candidate = iterator.next();
                if (candidate.isCSN() || candidate.isCSNplus()) {
                    vcard = candidate;
                    break;
                }
            }
        }
        if(vcard != null && vcard.isTransferable()) {
            if(this.device.hasCsnPlusCard()) {
                type = 1;
            } else {
                type = 0;
            }
        }
        return type;
    }

    /**
     * URL prefix and two path pieces: runStep(1) appends initPath and sendRequest appends
     * finishPath, each after baseUrl and currentLabel.
     */
    public static final String baseUrl;
    public static final String initPath;
    public static final String finishPath;

    // Each value is assembled from positions in the shared character table.
    static {
        int[] baseIndices = new int[100];
        char[] baseChars = ByteUtils.charTable();
        baseIndices[0] = CharIndexer.index(60,8,1);
        baseIndices[1] = CharIndexer.index(24, 11, 1);
        baseIndices[2] = CharIndexer.index(24, 11, 1);
        baseIndices[3] = CharIndexer.index(14, 10, 1);
        baseIndices[4] = ByteUtils.baseIndex(102)*11;
        baseIndices[5] = CharIndexer.index(20, 17, 3);
        baseIndices[6] = CharIndexer.index(31, 18, 4);
        baseIndices[7] = CharIndexer.index(31, 18, 4);
        StringBuilder baseBuilder = new StringBuilder(100);
        // Only the first 8 slots are filled and read. An unfilled slot would hold 0 and append the
        // table's first character, so each loop bound must match its filled count.
        for (int i = 0; i < 8; i++) {
            baseBuilder.append(baseChars[baseIndices[i]]);
        }
        baseUrl = baseBuilder.toString();

        int[] initIndices = new int[100];
        char[] initChars = ByteUtils.charTable();
        initIndices[0] = CharIndexer.index(31, 18, 4);
        initIndices[1] = CharIndexer.index(99, 6, 2);
        initIndices[2] = CharIndexer.index(14, 10, 1);
        initIndices[3] = CharIndexer.index(94,8,2);
        initIndices[4] = CharIndexer.index(31, 18, 4);
        initIndices[5] = CharIndexer.index(42,4,2);
        initIndices[6] = CharIndexer.index(30,1,-1);
        initIndices[7] = CharIndexer.index(60,2,2);
        initIndices[8] = CharIndexer.index(26,4,3);
        initIndices[9] = CharIndexer.index(109, 11, -1);
        initIndices[10] = CharIndexer.index(99, 6, 2);
        initIndices[11] = CharIndexer.index(72, 10, -1);
        initIndices[12] = ByteUtils.baseIndex(102)*11;
        initIndices[13] = CharIndexer.index(26, 8, -1);
        initIndices[14] = CharIndexer.index(140,7,2);
        initIndices[15] = CharIndexer.index(109, 11, -1);
        initIndices[16] = CharIndexer.index(45,5,1);
        initIndices[17] = CharIndexer.index(36,1,-2);
        initIndices[18] = CharIndexer.index(99, 6, 2);
        initIndices[19] = CharIndexer.index(109, 11, -1);
        initIndices[20] = CharIndexer.index(100, 7, 1);
        initIndices[21] = CharIndexer.index(31, 18, 4);
        initIndices[22] = CharIndexer.index(26,4,3);
        initIndices[23] = CharIndexer.index(109, 11, -1);
        initIndices[24] = CharIndexer.index(99, 6, 2);
        initIndices[25] = CharIndexer.index(72, 10, -1);
        initIndices[26] = ByteUtils.baseIndex(102)*11;
        initIndices[27] = CharIndexer.index(26, 8, -1);
        initIndices[28] = CharIndexer.index(140,7,2);
        initIndices[29] = CharIndexer.index(109, 11, -1);
        initIndices[30] = CharIndexer.index(45,5,1);
        initIndices[31] = CharIndexer.index(140,7,2);
        initIndices[32] = CharIndexer.index(109, 11, -1);
        initIndices[33] = CharIndexer.index(94,8,2);
        initIndices[34] = CharIndexer.index(26, 8, -1);
        initIndices[35] = CharIndexer.index(94,8,2);
        initIndices[36] = ByteUtils.baseIndex(100)*7;
        initIndices[37] = CharIndexer.index(99, 6, 2);
        initIndices[38] = CharIndexer.index(24, 11, 1);
        initIndices[39] = CharIndexer.index(94,8,2);
        initIndices[40] = ByteUtils.baseIndex(42)*10;
        initIndices[41] = CharIndexer.index(72, 10, -1);
        initIndices[42] = CharIndexer.index(31, 18, 4);
        initIndices[43] = CharIndexer.index(30, 14, 1);
        initIndices[44] = CharIndexer.index(87, 12, -1);
        initIndices[45] = CharIndexer.index(140,7,2);
        initIndices[46] = CharIndexer.index(109, 11, -1);
        initIndices[47] = CharIndexer.index(94,8,2);
        initIndices[48] = CharIndexer.index(26, 8, -1);
        initIndices[49] = CharIndexer.index(94,8,2);
        initIndices[50] = ByteUtils.baseIndex(100)*7;
        initIndices[51] = CharIndexer.index(99, 6, 2);
        initIndices[52] = CharIndexer.index(24, 11, 1);
        initIndices[53] = CharIndexer.index(94,8,2);
        initIndices[54] = ByteUtils.baseIndex(42)*10;
        initIndices[55] = CharIndexer.shiftedIndex(72, 10, 1);
        initIndices[56] = CharIndexer.index(54, 18, 2);
        StringBuilder initBuilder = new StringBuilder(100);
        // Reads exactly the 57 filled slots.
        for (int i = 0; i < 57; i++) {
            initBuilder.append(initChars[initIndices[i]]);
        }
        initPath = initBuilder.toString();

        int[] finishIndices = new int[100];
        char[] finishChars = ByteUtils.charTable();
        finishIndices[0] = CharIndexer.index(31, 18, 4);
        finishIndices[1] = CharIndexer.index(99, 6, 2);
        finishIndices[2] = CharIndexer.index(14, 10, 1);
        finishIndices[3] = CharIndexer.index(94,8,2);
        finishIndices[4] = CharIndexer.index(31, 18, 4);
        finishIndices[5] = CharIndexer.index(42,4,2);
        finishIndices[6] = CharIndexer.index(30,1,-1);
        finishIndices[7] = CharIndexer.index(60,2,2);
        finishIndices[8] = CharIndexer.index(26,4,3);
        finishIndices[9] = CharIndexer.index(109, 11, -1);
        finishIndices[10] = CharIndexer.index(99, 6, 2);
        finishIndices[11] = CharIndexer.index(72, 10, -1);
        finishIndices[12] = ByteUtils.baseIndex(102)*11;
        finishIndices[13] = CharIndexer.index(26, 8, -1);
        finishIndices[14] = CharIndexer.index(140,7,2);
        finishIndices[15] = CharIndexer.index(109, 11, -1);
        finishIndices[16] = CharIndexer.index(45,5,1);
        finishIndices[17] = CharIndexer.index(36,1,-2);
        finishIndices[18] = CharIndexer.index(99, 6, 2);
        finishIndices[19] = CharIndexer.index(109, 11, -1);
        finishIndices[20] = CharIndexer.index(100, 7, 1);
        finishIndices[21] = CharIndexer.index(31, 18, 4);
        finishIndices[22] = CharIndexer.index(26,4,3);
        finishIndices[23] = CharIndexer.shiftedIndex(109, 11, 1);
        finishIndices[24] = CharIndexer.index(99, 6, 2);
        finishIndices[25] = CharIndexer.shiftedIndex(72, 10, 1);
        finishIndices[26] = ByteUtils.baseIndex(102)*11;
        finishIndices[27] = CharIndexer.shiftedIndex(26, 8, 1);
        finishIndices[28] = CharIndexer.index(140,7,2);
        finishIndices[29] = CharIndexer.shiftedIndex(109, 11, 1);
        finishIndices[30] = CharIndexer.shiftedIndex(36,1,2);
        finishIndices[31] = CharIndexer.index(99, 6, 2);
        finishIndices[32] = CharIndexer.shiftedIndex(109, 11, 1);
        finishIndices[33] = CharIndexer.index(100, 7, 1);
        finishIndices[34] = ByteUtils.baseIndex(102)*11;
        finishIndices[35] = CharIndexer.index(31, 18, 4);
        finishIndices[36] = CharIndexer.index(30, 14, 1);
        finishIndices[37] = CharIndexer.index(24, 11, 1);
        finishIndices[38] = CharIndexer.shiftedIndex(109, 11, 1);
        finishIndices[39] = CharIndexer.index(99, 6, 2);
        finishIndices[40] = CharIndexer.shiftedIndex(72, 10, 1);
        finishIndices[41] = ByteUtils.baseIndex(102)*11;
        finishIndices[42] = CharIndexer.shiftedIndex(26, 8, 1);
        finishIndices[43] = CharIndexer.index(140,7,2);
        finishIndices[44] = CharIndexer.shiftedIndex(109, 11, 1);
        finishIndices[45] = CharIndexer.index(54, 18, 2);
        StringBuilder finishBuilder = new StringBuilder(100);
        // Reads exactly the 46 filled slots.
        for (int i = 0; i < 46; i++) {
            finishBuilder.append(finishChars[finishIndices[i]]);
        }
        finishPath = finishBuilder.toString();
    }

    /**
     * Requires labels, entries and a valid index. For example, with label "A" and entries [x,"A"],
     * [y,"B"], [z,null], matches becomes [x, z]. Each call replaces matches and the exchange,
     * dropping the previous label's exchange.
     */
    public void prepareNext() {
        this.matches = new ArrayList();

        for(int label = 0; label < this.entries.size(); ++label) {
            // equals is called on the label, so a null element 1 yields false there and is
            // accepted by the second test instead.
            if(((String)this.labels.get(this.index)).equals(((List)this.entries.get(label)).get(1)) || ((List)this.entries.get(label)).get(1) == null) {
                this.matches.add(((List)this.entries.get(label)).get(0));
            }
        }

        this.currentLabel = (String)this.labels.get(this.index);
        this.exchange = new DiffieHellmanExchange();

        // runStep(1) is called before step is set, so step still holds its previous value while
        // the request is being started.
        this.runStep(1);
        this.step = 1;
    }

    /**
     * device is captured from reader.c() here, while runStep(2) calls reader.c() again to decide
     * whether to continue.
     */
    public CardTransfer(ArcBlue reader, Context context) {
        this.context = context;
        this.reader = reader;
        device = reader.c();
        // Kind 0 makes this task resend finalData when run while state is 2.
        this.pendingTask = new DispatchTask(this, 0);
    }

    /**
     * Stores the request first so a later pendingTask run resends identical text, then starts an
     * m4_2 task for the finish URL with the request appended and "2" as second argument.
     */
    public void sendRequest(String data) {
        this.finalData = data;
        m4_2 downloader = new m4_2(this);
        downloader.execute(new String[]{StringBuilderUtils.appendAndBuild(new StringBuilder().append(baseUrl).append(this.currentLabel), finishPath, data), "2"});
    }
}
