/*
 * Runs an encrypted card provisioning exchange with a server and stores the cards it receives in
 * VcardDatabase. sendRequest builds the outgoing key offer, status and confirmation messages, and
 * onServerResponseReceived moves protocolState from 1 through 5, answering each reply with the
 * next request. The first reply yields sessionKey by Diffie-Hellman; each later message in either
 * direction is encrypted under it with a random IV and carries a hash of its plaintext that is
 * checked after decrypting. requestType 0 handles one card, other values a CardList plus an
 * optional CSN card. reportResult ends the exchange by clearing busy and showing a code through
 * ErrorDisplay.
 */
package app.auth;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import com.evrivo.developmentkit.ArcBlue;
import com.evrivo.developmentkit.Vcard;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.sqlcipher.database.SQLiteDatabase;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import dm.ErrorDisplay;
import gb.ByteUtils;
import ql.ResponseParser;

public final class VcardSyncHandler implements ServerResponseListener {
    /**
     * Created fresh by each step 1 request and used by deriveSessionKey on the first reply, so
     * that reply must not arrive before sendRequest(1, ...) has run.
     */
    public DiffieHellmanExchange keyExchange;
    /**
     * Replies are acted on only in states 1, 3 and 5, and the constructor starts at 0, so the
     * state must be set to 1 once the step 1 request is out. On entry the handler sets an even
     * value, then the next odd value after sending its answer.
     */
    public int protocolState;
    /**
     * The single card parsed from the first reply when requestType is 0; later used for
     * activation, removal and wiping.
     */
    public Vcard currentCard;
    public Context context;
    /**
     * 0 selects the single-card path in onServerResponseReceived; 2 makes requests carry
     * TransferId instead of UUID.
     */
    public int requestType;
    /**
     * Shared across instances; reportResult clears it at the end of every exchange outcome it
     * reports.
     */
    public static boolean busy;
    public String transferId;
    /**
     * Cards parsed from the CardList reply; activateCards and removeStoredCards work from this
     * list.
     */
    public ArrayList cardList;
    /**
     * Set to true when the received card already exists and is active; it skips activation in
     * state 3 and blocks removal of that card on a failed result.
     */
    public boolean confAlreadyPaired;
    /**
     * Always 16 bytes; deriveSessionKey overwrites it in place and wipeSecrets clears it, so the
     * array itself is never replaced.
     */
    public byte[] sessionKey;
    public String originatingServer;

    /**
     * Takes the transfer id sent with every request, the server recorded on each stored card, and
     * the requestType that picks the path.
     */
    public VcardSyncHandler(Context context, String transferId, String originatingServer, int requestType) {
        this.currentCard = null;
        this.cardList = null;
        this.confAlreadyPaired = false;
        this.sessionKey = new byte[16];
        this.context = context;
        this.transferId = transferId;
        this.originatingServer = originatingServer;
        this.requestType = requestType;
        this.protocolState = 0;
    }

    /**
     * Removes currentCard by its conf name whatever its state; does nothing when the database or
     * the card is null.
     */
    public final void removeCurrentCard() {
        VcardDatabase vcardDb = VcardDatabase.getInstance(this.context);
        if (vcardDb != null) {
            Vcard card = this.currentCard;
            if (card != null) {
                vcardDb.removeInvalidCard(card.getConfName());
            }
        }
    }

    // Step 1 sends the public key, step 2 a status code, step 3 the final confirmation.
    public final void sendRequest(int step, int statusCode, boolean includeCsnData) {
        switch (step) {
        case 1: {
            // Step 1: a new key pair is created, replacing any earlier one, and its public value
            // is sent in hex together with the stored random value.
            String id = this.transferId;
            this.keyExchange = new DiffieHellmanExchange();
            String publicKey = ByteUtils.toHex(this.keyExchange.createPublicValue());
            JSONObject request = new JSONObject();
            try {
                // Only requestType 2 names the id TransferId; every other type sends the same
                // value as UUID.
                if (this.requestType == 2) {
                    request.put("TransferId", id);
                } else {
                    request.put("UUID", id);
                }
                request.put("PublicKey", publicKey);
                request.put("RandomValue", AppSettings.getRandomValue(this.context));
            } catch (JSONException ignored) {
            }
            ServerRequest.sendPublicKey(request.toString());
            return;
        }
        case 2: {
            // Step 2 payload is a JSON object holding the status code as a string, for example
            // {"StatusCode":"0"}.
            JSONObject status = new JSONObject();
            try {
                status.put("StatusCode", String.valueOf(statusCode));
            } catch (JSONException ignored) {
            }
            String payload = status.toString();
            // The hash covers the plaintext, so the server can check it after decrypting; replies
            // are checked the same way in onServerResponseReceived.
            String dataHash = ByteUtils.toHex(CryptoUtil.hash(payload.getBytes()));
            // A fresh random IV is made for each message and sent in hex beside the ciphertext.
            String iv = ByteUtils.randomHex(16);
            // Needs deriveSessionKey to have filled sessionKey first, which happens when the step
            // 1 reply is handled.
            byte[] encrypted = CryptoUtil.encrypt(this.sessionKey, payload.getBytes(), ByteUtils.fromHex(iv), "/ISO10126Padding");
            String id = this.transferId;
            // Flag 0 is Base64.DEFAULT, the same flag decryptResponse uses to decode.
            String data = Base64.encodeToString(encrypted, 0);
            JSONObject request = new JSONObject();
            try {
                if (this.requestType == 2) {
                    request.put("TransferId", id);
                } else {
                    request.put("UUID", id);
                }
                request.put("Data", data);
                request.put("IV", iv);
                request.put("DataHash", dataHash);
            } catch (JSONException ignored) {
            }
            ServerRequest.sendStatusCode(request.toString());
            return;
        }
        case 3: {
            String deviceIdentifier = AppSettings.getDeviceIdentifier(this.context);
            String payload;
            if (includeCsnData) {
                // CSN data comes from the first card copy that is CSN or CSN plus; with no such
                // copy, or with includeCsnData false, an empty string is passed.
                String csnData = "";
                List cardCopies = ArcBlue.getInstance(this.context).getCardStore().getCardCopies();
                if (cardCopies != null && cardCopies.size() > 0) {
                    for (Object item : cardCopies) {
                        Vcard vcard = (Vcard) item;
                        if (vcard.isCSN() || vcard.isCSNplus()) {
                            csnData = vcard.getDataBytesOnly();
                            break;
                        }
                    }
                }
                payload = ResponseParser.buildStatusPayload(statusCode, deviceIdentifier, csnData);
            } else {
                payload = ResponseParser.buildStatusPayload(statusCode, deviceIdentifier, "");
            }
            // Step 3 wraps its payload in the same hash, IV and Base64 envelope as step 2.
            String dataHash = ByteUtils.toHex(CryptoUtil.hash(payload.getBytes()));
            String iv = ByteUtils.randomHex(16);
            byte[] encrypted = CryptoUtil.encrypt(this.sessionKey, payload.getBytes(), ByteUtils.fromHex(iv), "/ISO10126Padding");
            String id = this.transferId;
            String data = Base64.encodeToString(encrypted, 0);
            JSONObject request = new JSONObject();
            try {
                if (this.requestType == 2) {
                    request.put("TransferId", id);
                } else {
                    request.put("UUID", id);
                }
                request.put("Data", data);
                request.put("IV", iv);
                request.put("DataHash", dataHash);
            } catch (JSONException ignored) {
            }
            ServerRequest.sendConfirmation(request.toString());
            return;
        }
        default:
            // Any step other than 1, 2 or 3 sends nothing.
            return;
        }
    }

    /**
     * Hashes the Diffie-Hellman shared secret computed from the server's hex public key and keeps
     * its first 16 bytes as the session key.
     */
    public final void deriveSessionKey(String response) {
        String serverPublicKey = ResponseParser.parsePublicKey(response);
        byte[] secret = CryptoUtil.hash(this.keyExchange.computeSharedSecret(ByteUtils.fromHex(serverPublicKey)));
        // If the hash is null, sessionKey keeps its old contents; the hash must be at least 16
        // bytes or arraycopy throws.
        if (secret != null) {
            System.arraycopy(secret, 0, this.sessionKey, 0, 16);
        }
    }

    /**
     * Writes this transfer id into the uuid column of every row whose type is 2.
     */
    public final void updateTransferId(VcardDatabase vcardDb) {
        String id = this.transferId;
        SQLiteDatabase database = vcardDb.openDatabase();
        if (database != null) {
            ContentValues values = new ContentValues();
            values.put(VcardDatabase.uuidColumn, id);
            try {
                database.update(VcardDatabase.tableName, values, VcardDatabase.typeColumn + " = ?", new String[]{String.valueOf(2)});
            } finally {
                vcardDb.closeDatabase(database);
                vcardDb.databaseDirty = true;
                vcardDb.cachedCards = null;
            }
        }
    }

    /**
     * mode tells which path finished: 0 single card, 1 the responseType 1 reply, 2 card list;
     * checkSecurity runs first when requested.
     */
    public final void reportResult(int statusCode, int mode, boolean checkSecurity) {
        if (checkSecurity) {
            VcardDatabase.getInstance(this.context).checkSecurity();
        }
        busy = false;
        // A zero status is turned into a mode-specific code: mode 1 gives -2, mode 0 gives -1,
        // mode 2 gives -3, so reportResult(0, 2, true) shows -3. Any nonzero status, such as 11,
        // is shown as it is.
        if (statusCode == 0 && mode == 1) {
            if (statusCode == 0) {
                ErrorDisplay.report(this.context, -2);
                return;
            }
            ErrorDisplay.report(this.context, statusCode);
            return;
        }
        if (statusCode == 0 && mode == 0) {
            ErrorDisplay.report(this.context, -1);
            return;
        }
        if (statusCode == 0 && mode == 2) {
            ErrorDisplay.report(this.context, -3);
            return;
        }
        ErrorDisplay.report(this.context, statusCode);
    }

    /**
     * Reads the Base64 Data and hex IV fields from the reply and decrypts them with sessionKey;
     * callers then compare the hash of the result with the reply's DataHash.
     */
    public final byte[] decryptResponse(String response) {
        String data = ResponseParser.parseData(response);
        String iv = ResponseParser.parseIv(response);
        byte[] encrypted = Base64.decode(data, 0);
        return CryptoUtil.decrypt(this.sessionKey, encrypted, ByteUtils.fromHex(iv), "/ISO10126Padding");
    }

    /**
     * Unlike removeCurrentCard, removes only listed cards that exist and are in state three; null
     * entries are skipped.
     */
    public final void removeStoredCards() {
        VcardDatabase vcardDb = VcardDatabase.getInstance(this.context);
        if (vcardDb != null) {
            ArrayList cards = this.cardList;
            if (cards != null) {
                for (Vcard vcard : (ArrayList<Vcard>) cards) {
                    if (vcard != null && vcardDb.cardExists(vcard.getConfName()) && vcardDb.isCardStateThree(vcard.getConfName())) {
                        vcardDb.removeInvalidCard(vcard.getConfName());
                    }
                }
            }
        }
    }

    /**
     * Clears the session key bytes and each non-empty string field of currentCard; cards in
     * cardList are left as they are.
     */
    public final void wipeSecrets() {
        byte[] key = this.sessionKey;
        if (key != null) {
            ByteUtils.wipe(key);
        }
        Vcard card = this.currentCard;
        if (card != null) {
            if (card.cardId != null && card.cardId.length() > 0) {
                ByteUtils.wipeString(card.cardId);
            }
            if (card.confName != null && card.confName.length() > 0) {
                ByteUtils.wipeString(card.confName);
            }
            if (card.name != null && card.name.length() > 0) {
                ByteUtils.wipeString(card.name);
            }
            if (card.data != null && card.data.length() > 0) {
                ByteUtils.wipeString(card.data);
            }
            if (card.siteCode != null && card.siteCode.length() > 0) {
                ByteUtils.wipeString(card.siteCode);
            }
            if (card.encryptedData != null && card.encryptedData.length() > 0) {
                ByteUtils.wipeString(card.encryptedData);
            }
            if (card.encryptedKey != null && card.encryptedKey.length() > 0) {
                ByteUtils.wipeString(card.encryptedKey);
            }
        }
    }

    /**
     * Runs only once: if the app is already registered nothing changes.
     */
    public final void markRegistered() {
        if (AppSettings.isRegistered(this.context)) {
            return;
        }
        SharedPreferences.Editor editor = this.context.getSharedPreferences(AppSettings.prefsName, 0).edit();
        editor.putBoolean(AppSettings.registeredKey, true);
        // apply writes the preference in the background, while registrationState is set at once
        // for the running process.
        editor.apply();
        AppSettings.registrationState = 1;
    }

    /**
     * Dispatches each server reply on requestType and protocolState, checks its hash, then sends
     * the next request or reports the final result. Without a database instance the reply is
     * ignored.
     */
    @Override
    public final void onServerResponseReceived(String response) {
        VcardDatabase vcardDb = VcardDatabase.getInstance(this.context);
        if (vcardDb == null) {
            return;
        }
        String responseText = "";
        // Single-card path: state 1 handles the key reply, state 3 the status reply, state 5 the
        // confirmation reply.
        if (this.requestType == 0) {
            int state = this.protocolState;
            if (state != 1) {
                if (state != 3) {
                    if (state != 5) {
                        return;
                    }
                } else {
                    // State 3 answers the server's status reply with the step 3 confirmation.
                    this.protocolState = 4;
                    byte[] decrypted = decryptResponse(response);
                    // A hash mismatch is answered with status 10 in the confirmation.
                    if (!Arrays.equals(CryptoUtil.hash(decrypted), ByteUtils.fromHex(ResponseParser.parseDataHash(response)))) {
                        sendRequest(3, 10, false);
                        this.protocolState = 5;
                        return;
                    }
                    try {
                        responseText = new String(decrypted, "US-ASCII");
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                    int responseType = ResponseParser.parseResponseType(responseText);
                    if (responseType == 1) {
                        // On status 0, setKeyBytes runs and the type-2 row gets this transfer id
                        // before the confirmation is sent.
                        if (ResponseParser.parseStatusCode(responseText) == 0) {
                            vcardDb.setKeyBytes(new byte[16]);
                            updateTransferId(vcardDb);
                        }
                        // This confirmation carries the CSN card data.
                        sendRequest(3, ResponseParser.parseStatusCode(responseText), true);
                        this.protocolState = 5;
                    } else if (responseType == 0) {
                        int statusCode = ResponseParser.parseStatusCode(responseText);
                        if (statusCode != 0) {
                            sendRequest(3, statusCode, false);
                            this.protocolState = 5;
                            return;
                        }
                        // A card that was already active needs no activation; a failed activation
                        // is confirmed with status 4.
                        if (!this.confAlreadyPaired) {
                            Vcard card = this.currentCard;
                            if (card != null && !vcardDb.activateCard(card.getConfName())) {
                                sendRequest(3, 4, false);
                                this.protocolState = 5;
                                return;
                            }
                        }
                        sendRequest(3, 0, false);
                        this.protocolState = 5;
                        return;
                    }
                }
                // Handles the reply to the step 3 confirmation and reports the final result;
                // protocolState 6 makes later replies fall through to the ignore case.
                this.protocolState = 6;
                byte[] decrypted = decryptResponse(response);
                // A hash mismatch reports 11 and removes the card stored for this exchange.
                if (!Arrays.equals(CryptoUtil.hash(decrypted), ByteUtils.fromHex(ResponseParser.parseDataHash(response)))) {
                    reportResult(11, 0, true);
                    removeCurrentCard();
                    return;
                }
                try {
                    responseText = new String(decrypted, "US-ASCII");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                int responseType = ResponseParser.parseResponseType(responseText);
                int statusCode = ResponseParser.parseStatusCode(responseText);
                if (responseType == 1) {
                    reportResult(statusCode, 1, true);
                } else {
                    // On failure, a newly received card that reached state three is removed; a
                    // card that was already paired is kept.
                    if (statusCode != 0 && !this.confAlreadyPaired && vcardDb.cardExists(this.currentCard.getConfName())
                            && vcardDb.isCardStateThree(this.currentCard.getConfName())) {
                        removeCurrentCard();
                    }
                    reportResult(statusCode, 0, true);
                    wipeSecrets();
                    // Only a zero status marks the app as registered.
                    if (statusCode == 0) {
                        markRegistered();
                    }
                }
            } else {
                // State 1: the key reply also carries encrypted data, so the session key must be
                // derived before decrypting.
                this.protocolState = 2;
                deriveSessionKey(response);
                byte[] decrypted = decryptResponse(response);
                if (!Arrays.equals(CryptoUtil.hash(decrypted), ByteUtils.fromHex(ResponseParser.parseDataHash(response)))) {
                    sendRequest(2, 10, false);
                    this.protocolState = 3;
                } else {
                    try {
                        responseText = new String(decrypted, "US-ASCII");
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                    int statusCode = ResponseParser.parseStatusCode(responseText);
                    // A nonzero status ends the exchange with no reply; protocolState stays 2, so
                    // later replies are ignored.
                    if (statusCode != 0) {
                        reportResult(statusCode, 0, false);
                    } else if (ResponseParser.parseResponseType(responseText) == 1) {
                        // For responseType 1, status 5 is sent back when the database already
                        // holds a CSN plus card, otherwise 0.
                        if (vcardDb.hasCsnPlusCard()) {
                            sendRequest(2, 5, false);
                            this.protocolState = 3;
                        } else {
                            sendRequest(2, 0, false);
                            this.protocolState = 3;
                        }
                    } else {
                        // The parsed card takes this exchange's transfer id as its uuid and is
                        // stamped with the originating server.
                        Vcard vcard = ResponseParser.parseVcard(responseText);
                        this.currentCard = vcard;
                        vcard.uuid = this.transferId;
                        vcard.setOriginatingServer(this.originatingServer);
                        // A stored but inactive card is accepted with 0; an active one is sent 6,
                        // or 15 if it is in state three.
                        if (vcardDb.cardExists(this.currentCard.getConfName())) {
                            if (!vcardDb.isCardActive(this.currentCard.getConfName())) {
                                this.confAlreadyPaired = false;
                                sendRequest(2, 0, false);
                                this.protocolState = 3;
                            } else {
                                this.confAlreadyPaired = true;
                                if (!vcardDb.isCardStateThree(this.currentCard.getConfName())) {
                                    sendRequest(2, 6, false);
                                    this.protocolState = 3;
                                } else {
                                    sendRequest(2, 15, false);
                                    this.protocolState = 3;
                                }
                            }
                        } else {
                            // A visitor card starts in state 0 and moves to state 1 unless
                            // isEarlierThanStart holds for the validity read from the reply.
                            if (this.currentCard.isVisitor()) {
                                this.currentCard.setState(0);
                                String visitorValidity = ResponseParser.parseVisitorValidity(responseText);
                                if (!this.currentCard.isEarlierThanStart(visitorValidity)) {
                                    this.currentCard.setState(1);
                                }
                            }
                            this.confAlreadyPaired = false;
                            // insertCard returning a negative row id is answered with status 4.
                            if (vcardDb.insertCard(this.currentCard) >= 0L) {
                                sendRequest(2, 0, false);
                                this.protocolState = 3;
                            } else {
                                sendRequest(2, 4, false);
                                this.protocolState = 3;
                            }
                        }
                    }
                }
            }
        } else {
            // Card-list path for every requestType other than 0, with the same states 1, 3 and 5.
            int state = this.protocolState;
            if (state != 1) {
                if (state != 3) {
                    // State 5 handles the confirmation reply and ends the exchange; protocolState
                    // is not changed here.
                    if (state == 5) {
                        byte[] decrypted = decryptResponse(response);
                        // A hash mismatch reports 11 with mode 2 and removes the listed cards in
                        // state three.
                        if (!Arrays.equals(CryptoUtil.hash(decrypted), ByteUtils.fromHex(ResponseParser.parseDataHash(response)))) {
                            reportResult(11, 2, true);
                            removeStoredCards();
                            return;
                        }
                        try {
                            responseText = new String(decrypted, "US-ASCII");
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }
                        int statusCode = ResponseParser.parseStatusCode(responseText);
                        if (statusCode != 0) {
                            // On failure, the listed cards in state three are removed before
                            // reporting.
                            removeStoredCards();
                        }
                        reportResult(statusCode, 2, true);
                        wipeSecrets();
                        markRegistered();
                    }
                } else {
                    // State 3: a zero status activates every card in cardList, with status 4 if
                    // that fails; a nonzero status is passed back in the confirmation.
                    this.protocolState = 4;
                    byte[] decrypted = decryptResponse(response);
                    if (!Arrays.equals(CryptoUtil.hash(decrypted), ByteUtils.fromHex(ResponseParser.parseDataHash(response)))) {
                        sendRequest(3, 10, false);
                        this.protocolState = 5;
                    } else {
                        try {
                            responseText = new String(decrypted, "US-ASCII");
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }
                        int statusCode = ResponseParser.parseStatusCode(responseText);
                        if (statusCode != 0) {
                            sendRequest(3, statusCode, false);
                            this.protocolState = 5;
                        } else {
                            ArrayList cards = this.cardList;
                            if (cards != null && !vcardDb.activateCards(cards)) {
                                sendRequest(3, 4, false);
                                this.protocolState = 5;
                            } else {
                                sendRequest(3, 0, false);
                                this.protocolState = 5;
                            }
                        }
                    }
                }
            } else {
                // State 1 of the card-list path: derive the key, decrypt, then parse and store the
                // CardList.
                this.protocolState = 2;
                deriveSessionKey(response);
                byte[] decrypted = decryptResponse(response);
                if (!Arrays.equals(CryptoUtil.hash(decrypted), ByteUtils.fromHex(ResponseParser.parseDataHash(response)))) {
                    sendRequest(2, 10, false);
                    this.protocolState = 3;
                } else {
                    try {
                        responseText = new String(decrypted, "US-ASCII");
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                    int statusCode = ResponseParser.parseStatusCode(responseText);
                    // A nonzero status ends the exchange here and leaves cardList unset.
                    if (statusCode != 0) {
                        reportResult(statusCode, 0, false);
                    } else {
                        String server = this.originatingServer;
                        ArrayList cards = new ArrayList<>();
                        // Cards parsed before a malformed entry are kept.
                        try {
                            // Each card is read from its Packet object, while its UUID comes from
                            // the outer entry.
                            JSONArray cardsArray = new JSONObject(responseText).getJSONArray("CardList");
                            for (int index = 0; cardsArray.length() > index; index++) {
                                Vcard vcard = new Vcard(true);
                                JSONObject cardObj = cardsArray.getJSONObject(index);
                                JSONObject packetObj = cardObj.getJSONObject("Packet");
                                vcard.setConfName(packetObj.getString("ConfName").toUpperCase());
                                // The entry with the default conf name is not stored as a card;
                                // the CSN scan below handles it.
                                if (vcard.getConfName().equals(Vcard.defaultConfName)) {
                                    continue;
                                }
                                vcard.setName(packetObj.getString("VCardName").toUpperCase());
                                // Builds a four-digit binary string: BioAuth bit, a fixed 1,
                                // LockVCard, then PIDType, with missing fields giving 0. For
                                // BioAuth 1, LockVCard 0 and PIDType 1 it reads "1101", which
                                // parses to 13.
                                String bits = (packetObj.has("BioAuth")
                                        && Integer.valueOf(packetObj.getString("BioAuth")).intValue() == 1
                                        ? "1" : "0") + "1";
                                if (packetObj.has("LockVCard")) {
                                    bits = bits + Integer.valueOf(packetObj.getString("LockVCard"));
                                } else {
                                    bits = bits + "0";
                                }
                                bits = packetObj.has("PIDType")
                                        ? bits + Integer.valueOf(packetObj.getString("PIDType")) : bits + "0";
                                // The hex form of that byte is appended to the server's Options
                                // string.
                                vcard.setOptions(packetObj.getString("Options") + ByteUtils.byteToHex(Byte.parseByte(bits, 2)));
                                vcard.setSiteCode(packetObj.getString("SiteCode"));
                                vcard.setData(packetObj.getString("VCardData").toUpperCase());
                                vcard.uuid = cardObj.getString("UUID");
                                vcard.setOriginatingServer(server);
                                // Boolean.valueOf is true only for "true" in any case; then slots
                                // 0 and 1 get the read-write and write keys, otherwise slot 2 gets
                                // the read-write key. A flag of "1" picks the new key over the
                                // current one.
                                if (Boolean.valueOf(packetObj.getString("keyType"))) {
                                    if (packetObj.getString("ShouldchangeCurrentReadWriteKey").equals("1")) {
                                        vcard.setDataIfPresent(0, packetObj.getString("NewReadWriteKey"));
                                    } else {
                                        vcard.setDataIfPresent(0, packetObj.getString("CurrentReadWriteKey"));
                                    }
                                    if (packetObj.getString("ShouldchangeCurrentWriteKey").equals("1")) {
                                        vcard.setDataIfPresent(1, packetObj.getString("NewWriteKey"));
                                    } else {
                                        vcard.setDataIfPresent(1, packetObj.getString("CurrentWriteKey"));
                                    }
                                } else if (packetObj.getString("ShouldchangeCurrentReadWriteKey").equals("1")) {
                                    vcard.setDataIfPresent(2, packetObj.getString("NewReadWriteKey"));
                                } else {
                                    vcard.setDataIfPresent(2, packetObj.getString("CurrentReadWriteKey"));
                                }
                                if (packetObj.has("IsTransferAllowed")) {
                                    vcard.setIsTransferable(Integer.parseInt(packetObj.getString("IsTransferAllowed")));
                                }
                                // The literal text "null" is treated as absent for the remote
                                // position and both dates.
                                if (packetObj.has("RemotePosition") && !packetObj.getString("RemotePosition").equals("null")) {
                                    vcard.setRemotesPosition(Integer.parseInt(packetObj.getString("RemotePosition")));
                                }
                                if (packetObj.has("StartDateTime") && !packetObj.getString("StartDateTime").equals("null")
                                        && packetObj.has("EndDateTime") && !packetObj.getString("EndDateTime").equals("null")) {
                                    // Start and end are kept together as one comma-joined string
                                    // in visitorInfo.
                                    vcard.visitorInfo = packetObj.getString("StartDateTime") + "," + packetObj.getString("EndDateTime");
                                }
                                cards.add(vcard);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        // cardList is set even when parsing stopped early or found nothing, so the
                        // later steps work on whatever was parsed.
                        this.cardList = cards;

                        SQLiteDatabase database = vcardDb.openDatabase();
                        boolean inserted = false;
                        // If the database is null or closed, inserted stays false and status 4 is
                        // sent.
                        if (database != null && database.isOpen()) {
                            try {
                                for (Vcard card : (ArrayList<Vcard>) cards) {
                                    ContentValues values = new ContentValues();
                                    values.put(VcardDatabase.confNameColumn, card.getConfName());
                                    values.put(VcardDatabase.nameColumn, card.getName());
                                    values.put(VcardDatabase.dataColumn, card.getData());
                                    values.put(VcardDatabase.optionsColumn, card.getOptions());
                                    values.put(VcardDatabase.siteCodeColumn, card.getSiteCode());
                                    values.put(VcardDatabase.uuidColumn, card.getUUID());
                                    values.put(VcardDatabase.originatingServerColumn, card.getOriginatingServer());
                                    values.put(VcardDatabase.typeColumn, Integer.valueOf(card.getType()));
                                    values.put(VcardDatabase.transferableColumn, Integer.valueOf(card.getIsTransferable()));
                                    values.put(VcardDatabase.extraColumn, card.visitorInfo);
                                    // The two data columns depend on card type: type 1 stores its
                                    // data and encryptedKey, types 2 and 3 decrypted values, with
                                    // type 3 also storing its status, and any other type stores
                                    // the placeholder value.
                                    if (card.getType() == 1) {
                                        values.put(VcardDatabase.firstDataColumn, card.getDecryptedDataIf(false));
                                        values.put(VcardDatabase.secondDataColumn, card.encryptedKey);
                                    } else if (card.getType() == 2) {
                                        values.put(VcardDatabase.firstDataColumn, card.decryptData());
                                        values.put(VcardDatabase.secondDataColumn, card.decryptKey());
                                    } else if (card.getType() == 3) {
                                        values.put(VcardDatabase.firstDataColumn, card.decryptData());
                                        values.put(VcardDatabase.secondDataColumn, card.decryptKey());
                                        values.put(VcardDatabase.statusColumn, Integer.valueOf(card.getStatus()));
                                    } else {
                                        values.put(VcardDatabase.firstDataColumn, CryptoUtil.placeholderValue);
                                        values.put(VcardDatabase.secondDataColumn, CryptoUtil.placeholderValue);
                                    }
                                    // insertOrThrow raises on a failed row; the catch leaves
                                    // inserted false while rows already written stay stored.
                                    database.insertOrThrow(VcardDatabase.tableName, null, values);
                                }
                                // Reached with no cards too, so an empty list still counts as
                                // inserted.
                                inserted = true;
                            } catch (Exception insertError) {
                            } finally {
                                vcardDb.closeDatabase(database);
                                vcardDb.databaseDirty = true;
                                vcardDb.cachedCards = null;
                            }
                        }

                        // After storing the cards, the CardList is scanned again for the default
                        // conf name entry that carries CSN data.
                        if (inserted) {
                            String csnServer = this.originatingServer;
                            Vcard csnCard = new Vcard(true);
                            boolean csnCardFound = false;
                            try {
                                JSONArray csnCards = new JSONObject(responseText).getJSONArray("CardList");
                                for (int index = 0; csnCards.length() > index; index++) {
                                    JSONObject cardObj = csnCards.getJSONObject(index);
                                    JSONObject packetObj = cardObj.getJSONObject("Packet");
                                    csnCard.setConfName(packetObj.getString("ConfName").toUpperCase());
                                    if (csnCard.getConfName().equals(Vcard.defaultConfName)) {
                                        int pidType = Integer.valueOf(packetObj.getString("PIDType"));
                                        // A PIDType of -1 stops the scan with no CSN card, which
                                        // leads to status 0 below.
                                        if (pidType == -1) {
                                            break;
                                        }
                                        // PIDType 0 gives a type 1 card with the default options;
                                        // any other value gives type 2 with the alternate options,
                                        // the entry's UUID and the server.
                                        if (pidType == 0) {
                                            csnCard.setType(1);
                                            csnCard.setOptions(Vcard.defaultOptions);
                                        } else {
                                            csnCard.setType(2);
                                            csnCard.setOptions(Vcard.alternateOptions);
                                            csnCard.uuid = cardObj.getString("UUID");
                                            csnCard.setOriginatingServer(csnServer);
                                        }
                                        csnCard.setData(packetObj.getString("VCardData"));
                                        csnCardFound = true;
                                        break;
                                    }
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            // A missing entry or a parse error leaves csnCardFound false, so there
                            // is no CSN update.
                            if (!csnCardFound) {
                                csnCard = null;
                            }

                            boolean updated;
                            if (csnCard != null) {
                                List activeCards = vcardDb.getActiveCards();
                                // When getActiveCards returns null or an empty list, a card from
                                // Vcard.createVcard is inserted first.
                                if (!(activeCards != null && activeCards.size() > 0)) {
                                    vcardDb.insertCard(Vcard.createVcard(vcardDb.context, false));
                                }
                                SQLiteDatabase csnDatabase = vcardDb.openDatabase();
                                updated = false;
                                if (csnDatabase != null) {
                                    try {
                                        ContentValues values = new ContentValues();
                                        String typeColumn = VcardDatabase.typeColumn;
                                        values.put(typeColumn, Integer.valueOf(csnCard.getType()));
                                        values.put(VcardDatabase.dataColumn, csnCard.getData());
                                        values.put(VcardDatabase.optionsColumn, csnCard.getOptions());
                                        values.put(VcardDatabase.uuidColumn, csnCard.getUUID());
                                        // Overwrites type, data, options and uuid on every row
                                        // whose type is 1 or 2 with the CSN card's values.
                                        csnDatabase.update(VcardDatabase.tableName, values, typeColumn + " = ? OR " + typeColumn + " = ? ",
                                                new String[]{String.valueOf(2), String.valueOf(1)});
                                        updated = true;
                                    } catch (Exception updateError) {
                                    } finally {
                                        vcardDb.closeDatabase(csnDatabase);
                                        vcardDb.databaseDirty = true;
                                        vcardDb.cachedCards = null;
                                    }
                                }
                            } else {
                                // With no CSN card to write, the step counts as done.
                                updated = true;
                            }
                            if (updated) {
                                sendRequest(2, 0, false);
                                this.protocolState = 3;
                                return;
                            }
                        }
                        // Reached when the card insert or the CSN update failed, or the CSN
                        // database could not be opened; status 4 is sent.
                        sendRequest(2, 4, false);
                        this.protocolState = 3;
                    }
                }
            }
        }
    }
}
