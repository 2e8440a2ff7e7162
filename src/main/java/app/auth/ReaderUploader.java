package app.auth;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import androidx.emoji2.text.k_2;

import com.evrivo.developmentkit.ArcBlue;
import com.evrivo.developmentkit.UpdationJobService;
import com.brivono.fs.trframework.m4_2;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import bytes.ByteUtils;
import chars.CharIndexer;
import dispatch.TaskRunnable;
import payload.ResponseParser;
import text.StringBuilderUtils;

public final class ReaderUploader {

    public static final String URL_PREFIX;

    public static final String LIST_PATH;

    public static final String UUID_PATH;

    public ArrayList uuids;

    public String requestBody;

    public int requestType = 99;

    public int retries = 0;

    public int position = 0;

    public Handler handler = new Handler(Looper.getMainLooper());

    public TaskRunnable task = new TaskRunnable(this, 28);

    public ArcBlue arcBlue;

    public Context context;

    public String host;

    public List entries;

    // Endpoint strings are assembled from the shared character table.
    static {
        int[] indices = new int[100];
        char[] table = ByteUtils.charTable();
        indices[0] = CharIndexer.index(60, 8, 1);
        indices[1] = CharIndexer.index(24, 11, 1);
        indices[2] = CharIndexer.index(24, 11, 1);
        indices[3] = CharIndexer.index(14, 10, 1);
        indices[4] = ByteUtils.factor(102) * 11;
        indices[5] = CharIndexer.index(20, 17, 3);
        indices[6] = CharIndexer.index(31, 18, 4);
        indices[7] = CharIndexer.index(31, 18, 4);
        StringBuilder builder = new StringBuilder(100);
        for (int i = 0; i < 8; i++) {
            builder.append(table[indices[i]]);
        }
        URL_PREFIX = builder.toString();
        int[] indices1 = new int[100];
        char[] table1 = ByteUtils.charTable();
        indices1[0] = CharIndexer.index(31, 18, 4);
        indices1[1] = CharIndexer.index(99, 6, 2);
        indices1[2] = CharIndexer.index(14, 10, 1);
        indices1[3] = CharIndexer.index(94, 8, 2);
        indices1[4] = CharIndexer.index(31, 18, 4);
        indices1[5] = CharIndexer.index(16, 4, 1);
        indices1[6] = CharIndexer.index(140, 7, 2);
        indices1[7] = CharIndexer.index(87, 12, -1);
        indices1[8] = ByteUtils.factor(42) * 10;
        indices1[9] = ByteUtils.factor(18) * 9;
        indices1[10] = CharIndexer.index(140, 7, 2);
        indices1[11] = CharIndexer.index(36, 1, -2);
        indices1[12] = CharIndexer.index(99, 6, 2);
        indices1[13] = CharIndexer.index(109, 11, -1);
        indices1[14] = CharIndexer.index(100, 7, 1);
        indices1[15] = ByteUtils.factor(102) * 11;
        indices1[16] = CharIndexer.index(31, 18, 4);
        indices1[17] = ByteUtils.factor(52) + 2;
        indices1[18] = CharIndexer.index(140, 7, 2);
        indices1[19] = CharIndexer.index(24, 11, 1);
        indices1[20] = CharIndexer.index(16, 4, 1);
        indices1[21] = CharIndexer.index(140, 7, 2);
        indices1[22] = CharIndexer.index(87, 12, -1);
        indices1[23] = ByteUtils.factor(42) * 10;
        indices1[24] = ByteUtils.factor(18) * 9;
        indices1[25] = CharIndexer.index(140, 7, 2);
        indices1[26] = CharIndexer.index(36, 1, -2);
        indices1[27] = CharIndexer.index(99, 6, 2);
        indices1[28] = CharIndexer.index(109, 11, -1);
        indices1[29] = CharIndexer.index(100, 7, 1);
        indices1[30] = CharIndexer.index(10, 2, 3);
        indices1[31] = CharIndexer.index(94, 8, 2);
        indices1[32] = ByteUtils.factor(102) * 11;
        indices1[33] = CharIndexer.index(24, 11, 1);
        indices1[34] = CharIndexer.index(31, 18, 4);
        indices1[35] = CharIndexer.index(30, 14, 1);
        indices1[36] = CharIndexer.index(42, 4, 2);
        indices1[37] = CharIndexer.index(140, 7, 2);
        indices1[38] = ByteUtils.factor(100) * 7;
        indices1[39] = ByteUtils.factor(42) * 10;
        indices1[40] = CharIndexer.shiftedIndex(72, 10, 1);
        indices1[41] = CharIndexer.index(100, 7, 1);
        indices1[42] = CharIndexer.shiftedIndex(36, 1, 2);
        indices1[43] = CharIndexer.index(94, 9, 1);
        indices1[44] = CharIndexer.index(94, 8, 2);
        indices1[45] = CharIndexer.index(140, 7, 2);
        indices1[46] = CharIndexer.shiftedIndex(72, 10, 1);
        indices1[47] = CharIndexer.index(24, 11, 1);
        indices1[48] = CharIndexer.index(16, 3, 3);
        indices1[49] = CharIndexer.index(99, 6, 2);
        indices1[50] = ByteUtils.factor(100) * 7;
        indices1[51] = ByteUtils.factor(18) * 9;
        indices1[52] = CharIndexer.index(140, 7, 2);
        indices1[53] = CharIndexer.index(24, 11, 1);
        indices1[54] = CharIndexer.index(54, 18, 2);
        StringBuilder builder1 = new StringBuilder(100);
        for (int i = 0; i < 55; i++) {
            builder1.append(table1[indices1[i]]);
        }
        LIST_PATH = builder1.toString();
        // The first 17 slots repeat those of LIST_PATH, and the last 14 slots match its last 14.
        // Editing a shared part of one path without the other makes the two endpoints diverge.
        int[] indices2 = new int[100];
        char[] table2 = ByteUtils.charTable();
        indices2[0] = CharIndexer.index(31, 18, 4);
        indices2[1] = CharIndexer.index(99, 6, 2);
        indices2[2] = CharIndexer.index(14, 10, 1);
        indices2[3] = CharIndexer.index(94, 8, 2);
        indices2[4] = CharIndexer.index(31, 18, 4);
        indices2[5] = CharIndexer.index(16, 4, 1);
        indices2[6] = CharIndexer.index(140, 7, 2);
        indices2[7] = CharIndexer.index(87, 12, -1);
        indices2[8] = ByteUtils.factor(42) * 10;
        indices2[9] = ByteUtils.factor(18) * 9;
        indices2[10] = CharIndexer.index(140, 7, 2);
        indices2[11] = CharIndexer.index(36, 1, -2);
        indices2[12] = CharIndexer.index(99, 6, 2);
        indices2[13] = CharIndexer.index(109, 11, -1);
        indices2[14] = CharIndexer.index(100, 7, 1);
        indices2[15] = ByteUtils.factor(102) * 11;
        indices2[16] = CharIndexer.index(31, 18, 4);
        indices2[17] = CharIndexer.index(16, 4, 1);
        indices2[18] = CharIndexer.index(140, 7, 2);
        indices2[19] = CharIndexer.index(87, 12, -1);
        indices2[20] = ByteUtils.factor(42) * 10;
        indices2[21] = ByteUtils.factor(18) * 9;
        indices2[22] = CharIndexer.index(140, 7, 2);
        indices2[23] = CharIndexer.index(36, 1, -2);
        indices2[24] = CharIndexer.index(99, 6, 2);
        indices2[25] = CharIndexer.index(109, 11, -1);
        indices2[26] = CharIndexer.index(100, 7, 1);
        indices2[27] = CharIndexer.index(36, 1, -2);
        indices2[28] = ByteUtils.factor(42) * 10;
        indices2[29] = CharIndexer.index(72, 10, -1);
        indices2[30] = CharIndexer.index(26, 8, -1);
        indices2[31] = CharIndexer.index(94, 8, 2);
        indices2[32] = CharIndexer.index(109, 11, -1);
        indices2[33] = CharIndexer.index(24, 10, -2);
        indices2[34] = CharIndexer.index(99, 6, 2);
        indices2[35] = CharIndexer.index(24, 11, 1);
        indices2[36] = CharIndexer.index(94, 8, 2);
        indices2[37] = ByteUtils.factor(42) * 10;
        indices2[38] = CharIndexer.index(72, 10, -1);
        indices2[39] = CharIndexer.index(31, 18, 4);
        indices2[40] = CharIndexer.index(30, 14, 1);
        indices2[41] = CharIndexer.index(26, 4, 3);
        indices2[42] = CharIndexer.index(60, 8, 1);
        indices2[43] = CharIndexer.index(94, 8, 2);
        indices2[44] = CharIndexer.shiftedIndex(109, 11, 1);
        indices2[45] = CharIndexer.index(100, 7, 1);
        indices2[46] = CharIndexer.shiftedIndex(36, 1, 2);
        indices2[47] = CharIndexer.index(94, 9, 1);
        indices2[48] = CharIndexer.index(94, 8, 2);
        indices2[49] = CharIndexer.index(140, 7, 2);
        indices2[50] = CharIndexer.shiftedIndex(72, 10, 1);
        indices2[51] = CharIndexer.index(24, 11, 1);
        indices2[52] = CharIndexer.index(16, 3, 3);
        indices2[53] = CharIndexer.index(99, 6, 2);
        indices2[54] = ByteUtils.factor(100) * 7;
        indices2[55] = ByteUtils.factor(18) * 9;
        indices2[56] = CharIndexer.index(140, 7, 2);
        indices2[57] = CharIndexer.index(24, 11, 1);
        indices2[58] = CharIndexer.index(54, 18, 2);
        StringBuilder builder2 = new StringBuilder(100);
        for (int i = 0; i < 59; i++) {
            builder2.append(table2[indices2[i]]);
        }
        UUID_PATH = builder2.toString();
    }

    /**
     * No argument is checked here. send(1) later dereferences arcBlue and context, and send(2)
     * dereferences context.
     */
    public ReaderUploader(ArcBlue arcBlue, Context context, String host, List entries) {
        this.arcBlue = arcBlue;
        this.context = context;
        this.host = host;
        this.entries = entries;
    }

    /**
     * Only type 1 (upload the entries) and type 2 (upload the uuid list) do anything. Any other
     * value returns without sending.
     */
    public final void send(int type) {
        // Starts at 1, so the keys are 1-based positions. For example, uuids ["a", "b"] gives
        // [{"1":"a"},{"2":"b"}], with each uuid in its own object.
        int i10 = 1;
        JSONObject jSONObject3 = null;
        String str = null;
        if (type != 1) {
            if (type == 2) {
                List list = this.uuids;
                String str3;
                if (list != null && list.size() != 0) {
                    JSONObject jSONObject = null;
                    try {
                        JSONArray jSONArray = new JSONArray();
                        for (String str4 : (List<String>) list) {
                            JSONObject jSONObject2 = new JSONObject();
                            jSONObject2.put("" + i10, str4);
                            i10++;
                            jSONArray.put(jSONObject2);
                        }
                        jSONObject = new JSONObject();
                        // The status goes out as the string "0", not as a number.
                        jSONObject.put("StatusCode", String.valueOf(0));
                        jSONObject.put("UUIDList", jSONArray);
                    } catch (Exception unused) {
                    }
                    str3 = jSONObject.toString();
                } else {
                    str3 = null;
                }
                // The hash is taken over the same plaintext bytes that are encrypted next. That
                // lets the receiver compare it against the decrypted data.
                String i11 = ByteUtils.encode(CryptoUtil.hash(str3.getBytes()));
                // This one 16-character string is both decoded into the cipher's IV and sent
                // unchanged in the "IV" field. The two uses must stay the same value.
                String C = ByteUtils.randomString(16);
                byte[] s10 = CryptoUtil.encrypt(UpdationJobService.getCommKey(), str3.getBytes(), ByteUtils.decode(C), "/ISO10126Padding");
                String j10 = AppSettings.getAccessToken(this.context);
                // Flag 0 is Base64.DEFAULT, which inserts line breaks. Inside the JSON body they
                // are escaped, so the structure still parses.
                String encodeToString = Base64.encodeToString(s10, 0);
                jSONObject3 = new JSONObject();
                try {
                    jSONObject3.put("AccessToken", j10);
                    jSONObject3.put("Data", encodeToString);
                    jSONObject3.put("DataHash", i11);
                    jSONObject3.put("IV", C);
                } catch (JSONException unused2) {
                }
                postUuids(jSONObject3.toString());
            }
        } else {
            // Nothing is serialized or sent when arcBlue.c() returns null.
            if (this.arcBlue.c() == null) {
                return;
            }
            String e10 = ResponseParser.serialize(this.entries, -99, null, false);
            if (e10 != null) {
                String i10Hash = ByteUtils.encode(CryptoUtil.hash(e10.getBytes()));
                String C = ByteUtils.randomString(16);
                byte[] s10 = CryptoUtil.encrypt(UpdationJobService.getCommKey(), e10.getBytes(), ByteUtils.decode(C), "/ISO10126Padding");
                // This wraps the same four values that the type 2 path writes into AccessToken,
                // Data, DataHash and IV.
                str = ResponseParser.buildRequest(AppSettings.getAccessToken(this.context), Base64.encodeToString(s10, 0), i10Hash, C);
            }
            // str stays null when serialization returns null, so no request starts in that case.
            if (str != null) {
                // Only this path sets requestType. postUuids leaves whatever value was there
                // before.
                this.requestType = 1;
                // The second element is the request-type tag ("1" here, "2" in postUuids) passed
                // to the task alongside the URL.
                new m4_2(this).execute(new String[]{StringBuilderUtils.concat(new StringBuilder().append(URL_PREFIX).append(this.host), LIST_PATH, str), "1"});
            }
        }
    }

    public final void schedule() {
        Context context = this.context;
        // postDelayed always queues the runnable on the main thread, even with a 1 ms delay. It
        // never runs inline inside schedule().
        new Handler(context.getMainLooper()).postDelayed(new k_2(11), 1L);
    }

    /**
     * The body is appended directly after UUID_PATH inside the URL and is not sent as a separate
     * payload. UUID_PATH must therefore end exactly where the body should begin.
     */
    public final void postUuids(String requestBody) {
        this.requestBody = requestBody;
        new m4_2(this).execute(new String[]{URL_PREFIX + this.host + UUID_PATH + this.requestBody, "2"});
    }
}
