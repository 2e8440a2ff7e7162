package com.evrivo.developmentkit;

import android.app.ActivityManager;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;
import android.util.Log;
import android.widget.Toast;

import androidx.emoji2.text.k_2;

import app.split.SecurityCheckTask;

import app.auth.AppSettings;
import app.auth.BluetoothSupport;
import app.auth.CardTransfer;
import app.auth.CryptoConfig;
import app.auth.FileNames;
import app.auth.GenThreadListener;
import app.auth.KeyFileTask;
import app.auth.KeyGenerator2;
import app.auth.KeyGenerator3;
import app.auth.KeystoreCipher;
import app.auth.ReaderDevice;
import app.auth.ServerRequest;
import app.auth.TamperListener;
import app.auth.VcardDatabase;
import app.auth.VcardSyncHandler;

import dispatch.TaskRunnable;

import events.ErrorDisplay;

import requests.PostRequestTask;

import strings.CharIndexer;

import transfer.TransferEvents;

import urls.UrlBuilder;

import util.ByteUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;

import javax.crypto.KeyGenerator;

/**
 * <p>
 *     ArcBlue class primarily handles the Bluetooth authentication workflow.
 *     It provides clients with following services:
 * <ol>
 * <li>Bluetooth scan
 *
 * <li>Bluetooth connection with readers
 *
 * <li>Bluetooth authentication with readers using Digital Id cards
 * </ol>
 * </p>
 */
public final class ArcBlue implements GenThreadListener, TamperListener
{
	/**
	 * Constructor
	 * @param context Caller's {@link Context}
	 */
	public ArcBlue(Context context)
	{
		// Request prefix, assembled from the character table
		int[] indices = new int[100];
		// Each request string is assembled at run time from positions in the shared character
		// table. The order of the index entries is the order of the characters, so inserting,
		// dropping or reordering an entry changes the resulting string.
		char[] key = ByteUtils.charTable();
		int index = 0;
		indices[index++] = CharIndexer.index(60, 8, 1);
		indices[index++] = CharIndexer.index(24, 11, 1);
		indices[index++] = CharIndexer.index(24, 11, 1);
		indices[index++] = CharIndexer.index(14, 10, 1);
		// The index helpers are mixed on purpose with ByteUtils.baseIndex arithmetic. Every value
		// must stay within the bounds of the table returned by ByteUtils.charTable(), or the
		// append loop throws ArrayIndexOutOfBoundsException.
		indices[index++] = ByteUtils.baseIndex(102) * 11;
		indices[index++] = CharIndexer.index(20, 17, 3);
		indices[index++] = CharIndexer.index(31, 18, 4);
		indices[index++] = CharIndexer.index(31, 18, 4);
		StringBuilder sb = new StringBuilder(100);
		// Only the first `index` slots are read. The unused tail of the 100-slot array is ignored,
		// and a sequence longer than 100 entries would overflow the array.
		for (int i = 0; i < index; i++)
			sb.append(key[indices[i]]);
		requestPrefix = sb.toString();
		// First request parameter key
		indices = new int[100];
		key = ByteUtils.charTable();
		index = 0;
		indices[index++] = CharIndexer.index(31, 18, 4);
		indices[index++] = CharIndexer.index(99, 6, 2);
		indices[index++] = CharIndexer.index(14, 10, 1);
		indices[index++] = CharIndexer.index(94, 8, 2);
		indices[index++] = CharIndexer.index(31, 18, 4);
		indices[index++] = ByteUtils.baseIndex(52) + 2;
		indices[index++] = CharIndexer.index(140, 7, 2);
		indices[index++] = CharIndexer.index(24, 11, 1);
		indices[index++] = ByteUtils.baseIndex(13) * 5;
		indices[index++] = ByteUtils.baseIndex(13) * 5;
		indices[index++] = ByteUtils.baseIndex(134) * 2;
		indices[index++] = CharIndexer.index(30, 1, -1);
		indices[index++] = CharIndexer.index(45, 5, 1);
		indices[index++] = CharIndexer.index(135, 15, 1);
		indices[index++] = CharIndexer.index(31, 18, 4);
		indices[index++] = CharIndexer.index(30, 14, 1);
		indices[index++] = CharIndexer.index(99, 6, 2);
		indices[index++] = ByteUtils.baseIndex(100) * 7;
		indices[index++] = ByteUtils.baseIndex(100) * 7;
		indices[index++] = CharIndexer.index(140, 7, 2);
		indices[index++] = ByteUtils.baseIndex(102) * 11;
		indices[index++] = ByteUtils.baseIndex(102) * 11;
		indices[index++] = CharIndexer.index(26, 4, 3);
		indices[index++] = ByteUtils.baseIndex(42) * 10;
		indices[index++] = ByteUtils.baseIndex(18) * 9;
		indices[index++] = CharIndexer.index(140, 7, 2);
		indices[index++] = CharIndexer.index(72, 10, -1);
		indices[index++] = CharIndexer.index(54, 18, 2);
		sb = new StringBuilder(100);
		for (int i = 0; i < index; i++)
			sb.append(key[indices[i]]);
		// param1Key is the first parameter name that getVCardUUID appends after the request id.
		param1Key = sb.toString();
		// Second request parameter key
		indices = new int[100];
		key = ByteUtils.charTable();
		index = 0;
		indices[index++] = ByteUtils.baseIndex(102) * 11;
		indices[index++] = CharIndexer.index(94, 8, 2);
		indices[index++] = CharIndexer.index(24, 11, 1);
		indices[index++] = CharIndexer.index(140, 7, 2);
		indices[index++] = CharIndexer.index(50, 3, 1);
		indices[index++] = CharIndexer.index(99, 6, 2);
		indices[index++] = CharIndexer.shiftedIndex(24, 10, 2);
		indices[index++] = CharIndexer.index(140, 7, 2);
		indices[index++] = CharIndexer.index(54, 18, 2);
		sb = new StringBuilder(100);
		for (int i = 0; i < index; i++)
			sb.append(key[indices[i]]);
		param2Key = sb.toString();
		// Third request parameter key
		indices = new int[100];
		key = ByteUtils.charTable();
		index = 0;
		indices[index++] = ByteUtils.baseIndex(100) * 7;
		indices[index++] = ByteUtils.baseIndex(42) * 10;
		indices[index++] = CharIndexer.shiftedIndex(72, 10, 1);
		indices[index++] = CharIndexer.shiftedIndex(26, 8, 1);
		indices[index++] = CharIndexer.index(50, 3, 1);
		indices[index++] = CharIndexer.index(99, 6, 2);
		indices[index++] = CharIndexer.shiftedIndex(24, 10, 2);
		indices[index++] = CharIndexer.index(140, 7, 2);
		indices[index++] = CharIndexer.index(54, 18, 2);
		sb = new StringBuilder(100);
		for (int i = 0; i < index; i++)
			sb.append(key[indices[i]]);
		param3Key = sb.toString();
		// Fourth request parameter key
		indices = new int[100];
		key = ByteUtils.charTable();
		index = 0;
		indices[index++] = CharIndexer.index(140, 7, 2);
		indices[index++] = CharIndexer.shiftedIndex(24, 10, 2);
		indices[index++] = CharIndexer.index(99, 6, 2);
		indices[index++] = CharIndexer.index(94, 8, 2);
		indices[index++] = CharIndexer.index(94, 9, 1);
		indices[index++] = CharIndexer.index(54, 18, 2);
		sb = new StringBuilder(100);
		for (int i = 0; i < index; i++)
			sb.append(key[indices[i]]);
		param4Key = sb.toString();
		// Handler() binds to the Looper of the calling thread, so the constructor must run on a
		// thread that has one. Otherwise construction throws.
		handler = new Handler();
		// Both tasks receive this instance. tamperCheckTask is posted from
		// onTamperAndIntrusionDetected, and revokeTask from forceRunRevoke.
		tamperCheckTask = new k_2(this, 3);
		revokeTask = new k_2(this, 4);
		appContext = context.getApplicationContext();
		// Count of one, released by onGenThreadCompleted once the generation weights reach 110.
		// activate() blocks on it during first-time setup.
		initLatch = new CountDownLatch(1);
		// Load settings
		AppSettings.init(appContext);
		// The device key below is created once per installation. AppSettings.isDeviceKeyGenerated
		// turns true only after the flag write that follows.
		Context settingsContext = appContext;
		// For new users
		if(!AppSettings.isDeviceKeyGenerated(settingsContext))
		{
			// Full key is composed of 8 random characters + current system time
			String fullKey = ByteUtils.generateRandomString(8) + ByteUtils.getLRCHex(ByteUtils.toByteArr(System.currentTimeMillis()));
			// Save key to Shared Preferences
			Context keyContext = settingsContext != null ? settingsContext : instance.appContext;
			// The key is stored before the "generated" flag, so the flag never claims a key that
			// was not written first.
			if(keyContext != null)
			{
				SharedPreferences.Editor editor = keyContext.getSharedPreferences(AppSettings.PREFS_NAME, Context.MODE_PRIVATE).edit();
				editor.putString(AppSettings.PREF_DEVICE_KEY, fullKey);
				editor.apply();
			}
			// Save that key has been generated
			SharedPreferences.Editor editor = settingsContext.getSharedPreferences(AppSettings.PREFS_NAME, Context.MODE_PRIVATE).edit();
			// Both apply() calls are asynchronous and target the same preferences file. Edits on
			// one SharedPreferences instance are applied in the order they were committed.
			editor.putBoolean(AppSettings.PREF_DEVICE_KEY_GENERATED, true);
			editor.apply();
			// The in-memory cache mirrors the stored flag, so later checks agree even before
			// apply() reaches disk. AppSettings caches use -1 for "not loaded", 0 for false and 1
			// for true.
			AppSettings.deviceKeyGenerated = 1;
		}
		// Bluetooth scanner management instance creation
		Context scannerContext = appContext;
		// One scanner is shared by every ArcBlue. It is created with the first instance as its
		// owner, and later instances reuse it unchanged.
		if(BluetoothCardScanner.instance == null)
			BluetoothCardScanner.instance = new BluetoothCardScanner(scannerContext, this);
		bleManager = BluetoothCardScanner.instance;
		// Storing reference of this class in a static list
		if(ErrorDisplay.arcBlueInstances==null)
			ErrorDisplay.arcBlueInstances = new ArrayList<>();
		// The static registry holds each instance at most once, even if the constructor body runs
		// for an object already listed.
		if(!ErrorDisplay.arcBlueInstances.contains(this))
			ErrorDisplay.arcBlueInstances.add(this);
	}

	/**
	 * Creates the AES key under KeystoreCipher.KEY_ALIAS. It is skipped when key material is
	 * already ready, unless forceGeneration is set. Generating under an existing alias replaces
	 * the previous key, so anything encrypted with the old key can no longer be decrypted.
	 */
	public final void generateAesKey(Context context, boolean forceGeneration)
	{
		if(!AppSettings.isKeyMaterialReady(context) || forceGeneration)
		{
			try
			{
				// Any failure is only printed. After it, the alias may hold the old key or no key
				// at all, and callers are not told.
				KeyGenerator keyGenerator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, KeystoreCipher.PROVIDER);
				KeyGenParameterSpec.Builder builder = new KeyGenParameterSpec.Builder(KeystoreCipher.KEY_ALIAS,
						KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT);
				// 128-bit AES, CBC, PKCS7 padding. Turning off randomized encryption lets
				// encryption use a caller-chosen IV instead of requiring one generated by the
				// keystore.
				builder.setBlockModes(KeyProperties.BLOCK_MODE_CBC).setKeySize(128)
						.setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_PKCS7)
						.setRandomizedEncryptionRequired(false);
				keyGenerator.init(builder.build());
				keyGenerator.generateKey();
			}
			catch (NoSuchAlgorithmException | NoSuchProviderException | InvalidAlgorithmParameterException e)
			{
				e.printStackTrace();
			}
		}
	}

	/**
	 * Activation order matters. The AES key comes first, then first-time key material (blocking),
	 * then encryption of existing material, then the NFC card, the service and finally the scan.
	 */
	public void activate()
	{
		// Generating AES encryption key if it hasn't already been done
		generateAesKey(appContext, false);
		Context context = appContext;
		// User's first time activation
		if(!AppSettings.isKeyMaterialReady(context))
		{
			// Touches the crypto configuration before the key workers start
			String keyName = CryptoConfig.KEY_NAME;
			// Starting the key material workers
			KeyFileTask keyFileTask = new KeyFileTask();
			// The listener is a static field and must be set before the thread starts, or a fast
			// worker could report before it is assigned.
			keyFileTask.context = context;
			KeyFileTask.listener = this;
			new Thread(keyFileTask).start();
			// KeyGenerator3 runs in parallel with KeyFileTask. KeyGenerator2 is started later,
			// from onGenThreadCompleted, once the step of weight 11 completes.
			KeyGenerator3 keyGenerator = new KeyGenerator3();
			KeyGenerator3.context = context;
			KeyGenerator3.listener = this;
			new Thread(keyGenerator).start();
			// The calling thread blocks here until onGenThreadCompleted counts the latch down. If
			// the weights never total exactly 110, this wait does not return.
			try
			{
				// Wait for latch to get open
				initLatch.await();
				// The latch is dropped after one use. The security check starts only if the
				// service already exists at this point.
				initLatch = null;
				// Check if service has been initiated
				TaptapService service = TaptapService.getInstance();
				// If service is initiated
				if(service!=null)
					// Begin security check
					service.securityCheckStart();
			}
			catch (Exception ignored)
			{
				ignored.printStackTrace();
			}
		}
		Context settingsContext = appContext;
		// Load the cached encryption state
		if(AppSettings.keysEncrypted==-1)
		{
			// Loaded from preferences only while the cache is still -1 (not loaded), then kept as
			// 1 or 0.
			AppSettings.keysEncrypted = settingsContext.getSharedPreferences(AppSettings.PREFS_NAME, Context.MODE_PRIVATE).getBoolean(AppSettings.PREF_KEYS_ENCRYPTED, false) ? 1 : 0;
		}
		// Key material exists but has not been encrypted yet
		if(!(AppSettings.keysEncrypted==1) && AppSettings.isKeyMaterialReady(settingsContext))
		{
			// Regenerate AES encryption key
			generateAesKey(settingsContext, true);
			// Encrypt key material kept in shared preferences
			String prefsName = FileNames.primaryPrefsName();
			String prefsKey = FileNames.primaryPrefsKey();
			// Only the first 32 bytes of the stored string are encrypted and written back in its
			// place.
			String encryptedPrefs = KeystoreCipher.encrypt(ByteUtils.copyRange(ByteUtils.stringToBytes(settingsContext.getSharedPreferences(prefsName, Context.MODE_PRIVATE).getString(prefsKey, null)), 0, 32));
			SharedPreferences.Editor editor = settingsContext.getSharedPreferences(prefsName, Context.MODE_PRIVATE).edit();
			editor.putString(prefsKey, encryptedPrefs);
			editor.apply();
			// Encrypt key material file
			String fileName = FileNames.primaryFileName();
			// The buffer stays at 32 bytes. If the file cannot be opened, or read() returns fewer
			// bytes, the unread part keeps its initial contents, and that is what gets encrypted.
			byte[] fileData = new byte[32];
			{
				FileInputStream in = null;
				try
				{
					in = new FileInputStream(settingsContext.getFilesDir().getPath() + "/" + fileName);
					// A single read() call may return fewer than 32 bytes, and the count is not
					// checked.
					in.read(fileData, 0, 32);
				}
				catch (IOException ignored)
				{
				}
				finally {
					if(in!=null)
						try
						{
							in.close();
						}
						catch (IOException ignored) {
						}
				}
			}
			// The encrypted text overwrites the plain file of the same name.
			String encryptedFile = KeystoreCipher.encrypt(fileData);
			File file = new File(settingsContext.getFilesDir(), fileName);
			{
				FileOutputStream pfd = null;
				try
				{
					pfd = new FileOutputStream(new File(file.getPath()));
					final byte[] data = ByteUtils.stringToBytes(encryptedFile);
					pfd.write(data, 0, data.length);
				}
				catch (FileNotFoundException ignored)
				{
				}
				catch (IOException ignored)
				{
				}
				finally {
					if(pfd!=null)
						try
						{
							pfd.close();
						}
						catch (IOException ignored) {
						}
				}
			}
			// Encrypt backup key material file
			String backupFileName = FileNames.backupFileName();
			// 16 bytes is the size used when the backup file cannot be opened. The buffer grows to
			// 32 bytes only after the open succeeds, so a missing backup encrypts 16 bytes instead
			// of 32.
			byte[] backupData = new byte[16];
			{
				FileInputStream in = null;
				try
				{
					in = new FileInputStream(settingsContext.getFilesDir().getPath() + "/" + backupFileName);
					backupData = new byte[32];
					in.read(backupData, 0, 32);
				}
				catch (IOException ignored)
				{
				}
				finally {
					if(in!=null)
						try
						{
							in.close();
						}
						catch (IOException ignored) {
						}
				}
			}
			// The encrypted backup replaces the plain backup file.
			String encryptedBackup = KeystoreCipher.encrypt(backupData);
			File backupFile = new File(settingsContext.getFilesDir(), backupFileName);
			{
				FileOutputStream pfd = null;
				try
				{
					pfd = new FileOutputStream(new File(backupFile.getPath()));
					final byte[] data = ByteUtils.stringToBytes(encryptedBackup);
					pfd.write(data, 0, data.length);
				}
				catch (FileNotFoundException ignored)
				{
				}
				catch (IOException ignored)
				{
				}
				finally {
					if(pfd!=null)
						try
						{
							pfd.close();
						}
						catch (IOException ignored) {
						}
				}
			}
			// Encrypt backup key material kept in shared preferences
			String backupPrefsName = FileNames.backupPrefsName();
			String backupPrefsKey = FileNames.backupPrefsKey();
			String encryptedBackupPrefs = KeystoreCipher.encrypt(ByteUtils.copyRange(ByteUtils.stringToBytes(settingsContext.getSharedPreferences(backupPrefsName, Context.MODE_PRIVATE).getString(backupPrefsKey, null)), 0, 32));
			// The encrypted state is recorded only after all four writes have been issued. A run
			// interrupted before that point repeats the whole migration on the next activate().
			SharedPreferences.Editor backupEditor = settingsContext.getSharedPreferences(backupPrefsName, Context.MODE_PRIVATE).edit();
			backupEditor.putString(backupPrefsKey, encryptedBackupPrefs);
			backupEditor.apply();
			// Update encryption state
			AppSettings.markKeysEncrypted(settingsContext);
		}
		// Getting dataBase instance
		VcardDatabase cardStore = getCardStore();
		// If database is not null
		if(cardStore!=null)
		{
			Context context1 = appContext;
			// If the NFC Vcard has not been created yet
			if(!AppSettings.isNfcCardCreated(context1))
			{
				// If user card's list is empty, insert NFC Vcard
				List<Vcard> list = cardStore.getActiveCards();
				// The NFC card is inserted only when the active list is null or empty. The created
				// flag is set only when the insert returns a non-negative id, so a failed insert
				// is retried on the next activate().
				if(!(list!=null && list.size()>0) && cardStore.insertCard(Vcard.createVcard(context1, false))>=0L)
				{
					// Save that above step has been done
					SharedPreferences.Editor editor = context1.getSharedPreferences(AppSettings.PREFS_NAME, Context.MODE_PRIVATE).edit();
					// Stored flag and cache are updated together, as elsewhere in this class.
					editor.putBoolean(AppSettings.PREF_NFC_CARD_CREATED, true);
					editor.apply();
					AppSettings.nfcCardCreated = 1;
				}
			}
		}
		// If service is not enabled yet
		if(!AppSettings.isServiceEnabled(appContext))
		{
			// Start service
			appContext.startForegroundService(new Intent(appContext, TaptapService.class));
		}
		// Store that service has been enabled
		SharedPreferences.Editor editor = appContext.getSharedPreferences(AppSettings.PREFS_NAME, Context.MODE_PRIVATE).edit();
		// The enabled flag is written whether or not the service was started just above. As a
		// result, the start call runs only on the first activation.
		editor.putBoolean(AppSettings.PREF_SERVICE_ENABLED, true);
		editor.apply();
		AppSettings.serviceEnabled = 1;
		// If bluetooth scan is off
		if(!bleManager.scanning)
			// Start scan
			bleManager.startScan();
	}
	/**
	 *  Authenticate a Vcard with a reader associated to this Vcard. Bluetooth connection to reader is established automatically before authentication
	 * via specified Vcard.
	 * @param vcard Vcard instance of the card user has selected to authenticate with
	 * @param modeSelected Authentication mode selected by user. Valid values are:
	 *                     <ul>
	 *                     <li> 1, MODE_REMOTE
	 *                     <li> 2, MODE_CARD
	 *                     <li> 3, MODE_HAND
	 *                     <li> 4, MODE_AUTO
	 *                     <li> 5, MODE_TAPTAP
	 *                     <li> 5, INIT_AUTHEN
	 *                     </ul>
	 */
	@SuppressWarnings("unused")
	public void authenticate(Vcard vcard, int modeSelected)
 	{
		// List for Vcard
		final ArrayList<Vcard> list = new ArrayList<>();
		// A single card is wrapped in a list so both authenticate overloads share the same scanner
		// entry point.
		list.add(vcard);
		bleManager.tryPresent(list, modeSelected);
	}

	/**
	 *  Authenticate a Vcard with a reader associated to this Vcard. Bluetooth connection to reader is established automatically before authentication
	 * via specified Vcard.
	 * @param cards is a list of {@link Vcard} instance of the card user has selected to authenticate with
	 * @param modeSelected Authentication mode selected by user. Valid values are:
	 *                     <ul>
	 *                     <li> 1, MODE_REMOTE
	 *                     <li> 2, MODE_CARD
	 *                     <li> 3, MODE_HAND
	 *                     <li> 4, MODE_AUTO
	 *                     <li> 5, MODE_TAPTAP
	 *                     <li> 5, INIT_AUTHEN
	 *                     </ul>
	 */
	@SuppressWarnings("unused")
	public void authenticate(List<Vcard> cards, int modeSelected)
	{
		bleManager.tryPresent(cards, modeSelected);
	}

	public final Handler handler;
	public Handler revokeHandler;
	/**
	 * Use this method to connect according to protocol tap tap, remote, card or hand
	 * @param vcard {@link Vcard} instance to initiate authentication for
	 * @param modeSelected MODE_REMOTE = 1, MODE_CARD = 2, MODE_HAND = 3, MODE_AUTO = 4, MODE_TAPTAP = 5, INIT_AUTHEN = 5
	 * @return resulting connection state
	 */
	@SuppressWarnings("unused")
	public int connectDeviceForRemote(Vcard vcard, byte modeSelected)
	{
		// Current scanner state; a connection is only attempted when it is 0
		int state = bleManager.getScanState();
		// Resulting states: 6 no linked reader, 10 setup already in progress or same reader
		// without a pending reconnect, 99 card no longer stored, 79 screen lock required but
		// device not secured, 50 reader refused the card, 1 reader not ready, 5 connection
		// started. Any other scanner state is returned as is.
		if(state==0)
		{
			// Get lock object
			synchronized (bleManager.lock)
			{
				// Set state to connecting
				bleManager.connecting = true;
				// Search for linked reader if any
				bleManager.currentReader = bleManager.findReaderFor(vcard, modeSelected);
				// If no linked reader is found
				if (bleManager.currentReader==null)
				{
					// Every failure path clears `connecting`. Only the path that returns 5 leaves
					// it set, for the scanner to finish the connection.
					bleManager.connecting = false;
					state = 6;
				}
				else
				{
					// Connection to the reader is already being set up
					if (bleManager.currentReader.connectionSetupInProgress)
					{
						bleManager.connecting = false;
						state = 10;
					}
					else
					{
						// Check reader state before proceeding further
						if (bleManager.isReaderReady())
						{
							// If linked reader is not the last one, or a reconnection is required
							if(!bleManager.currentReader.getId().equals(bleManager.lastReaderId) || bleManager.controller.reconnectRequired)
							{
								// Searching for targeted Vcard, the user may have removed it
								Vcard vcard1 = bleManager.arcBlue.getCardStore().findCardByConfName(vcard.getConfName());
								// The card is looked up again by configuration name, so the stored
								// copy is used rather than the caller's object.
								if (vcard1==null)
								{
									bleManager.connecting = false;
									state = 99;
								}
								// Phone is not secured and targeted card requires phone to be secured for authentication
								else if(!ByteUtils.isDeviceSecure(bleManager.context) && vcard1.isScreenUnlockRequiredToAuth())
								{
									bleManager.connecting = false;
									state = 79;
								}
								else
								{
									// Singleton list of 1 Vcard
									final List<Vcard> list = new ArrayList<>();
									list.add(vcard1);
									// lastReaderId is recorded only after the reader accepts the
									// card. That way a refused attempt does not block a retry
									// against the same reader.
									if (bleManager.currentReader.setConnecting(vcard1))
									{
										// Storing id of reader with which connection is established
										bleManager.lastReaderId = bleManager.currentReader.getId();
										bleManager.controller.onConnectionStarted();
										bleManager.pending = false;
										ErrorDisplay.dispatchAuthentication(bleManager.context, list, 1);
										state = 5;
									}
									else
									{
										bleManager.connecting = false;
										state = 50;
									}
								}
							}
							else
							{
								bleManager.connecting = false;
								state = 10;
							}
						}
						else
						{
							bleManager.connecting = false;
							state = 1;
						}
					}
				}
			}
		}
		// Show suitable error message to user as a Toast, at most once every 2 seconds
		if(System.currentTimeMillis()>=(bleManager.lastFailureToastTime+2000L))
		{
			// Toasts are limited to one every 2000 ms. The time stamp moves only when a toast is
			// actually shown, so states 5 and 1, which have no message, do not reset the window.
			Toast toast;
			// 6, 50 and 99 share one message. States 7, 12, 18, 81, 82 and 83 can only come from
			// getScanState(), because this method never sets them.
			if (state == 6 || state == 50 || state == 99)
				toast = Toast.makeText(appContext, appContext.getResources().getString(R.string.toast_remote_NoSiteCode), Toast.LENGTH_SHORT);
			else if (state == 7)
				toast = Toast.makeText(appContext, appContext.getResources().getString(R.string.toast_remote_NoDevice), Toast.LENGTH_SHORT);
			else if (state == 10)
				toast = Toast.makeText(appContext, appContext.getResources().getString(R.string.toast_remote_COOL), Toast.LENGTH_SHORT);
			else if (state == 12)
				toast = Toast.makeText(appContext, appContext.getResources().getString(R.string.toast_remote_BLE), Toast.LENGTH_SHORT);
			else if (state == 18)
				toast = Toast.makeText(appContext, appContext.getResources().getString(R.string.toast_remote_CONN), Toast.LENGTH_SHORT);
			else if (state == 79)
				toast = Toast.makeText(appContext, appContext.getResources().getString(R.string.toast_phone_not_secured), Toast.LENGTH_SHORT);
			else if (state == 81)
				toast = Toast.makeText(appContext, appContext.getResources().getString(R.string.toast_revoke_defunct), Toast.LENGTH_SHORT);
			else if (state == 82)
				toast = Toast.makeText(appContext, appContext.getResources().getString(R.string.toast_card_inactive), Toast.LENGTH_SHORT);
			else if (state == 83)
				toast = Toast.makeText(appContext, appContext.getResources().getString(R.string.toast_cards_inactive), Toast.LENGTH_SHORT);
			else
				toast = null;
			// If toast is not null
			if (toast != null)
			{
				// Show it to user
				toast.show();
				// Update time stamp appropriately
				bleManager.lastFailureToastTime = System.currentTimeMillis();
			}
		}
		// Returning current state
		return state;
	}

	/**
	 * Download Vcards.
	 * @param host server the Vcards are downloaded from
	 * @param keys of Vcards to be downloaded
	 * @param np_enabled download type
	 */
	@SuppressWarnings("unused , all")
	public void downloadVcard(String host, final String keys, int np_enabled)
	{
		// Pass all values to downloader
		VcardSyncHandler vcardDownloader = new VcardSyncHandler(appContext, host, keys, np_enabled);
		// Request is sent to server
		new ServerRequest(vcardDownloader, vcardDownloader.context, vcardDownloader.originatingServer, vcardDownloader.requestType);
		// The downloader is passed to ServerRequest and then to two runnables. Both are posted
		// with a 1 ms delay, one on the main looper and one on the calling thread's looper.
		Context context = vcardDownloader.context;
		new Handler(context.getMainLooper()).postDelayed(new k_2(13), 1L);
		new Handler().postDelayed(new TaskRunnable(vcardDownloader, 27), 1L);
	}

	/**
	 * Method to initiate fetching uuid of a VCard.
	 * @param requestId UUID of card, for which information is required
	 * @param numOfBitsTotal number of total vcard bits
	 * @param numOfBitsFacilityCode number of facility code bits
	 * @param numOfBitsCardNo number of bits used to represent card number
	 * @param numOfBitsIssueCode number of bits used to represent issue code
	 */
	public void getVCardUUID(String requestId, String numOfBitsTotal, String numOfBitsFacilityCode, String numOfBitsCardNo, String numOfBitsIssueCode)
	{
		// Any parameter that formatParam maps to null, or a null request id, stops the request and
		// dispatches error 31 instead.
		String val0 = ByteUtils.formatParam(numOfBitsTotal) , val1 = ByteUtils.formatParam(numOfBitsFacilityCode), val2 = ByteUtils.formatParam(numOfBitsCardNo), val3 = ByteUtils.formatParam(numOfBitsIssueCode);
		if(!(requestId==null || val0==null || val1==null || val2==null || val3==null))
		{
			// Generating request
			StringBuilder sb = new StringBuilder();
			sb.append(requestPrefix);
			sb.append(requestId);
			// Parameter order differs from argument order: total bits, then card-number bits under
			// param3Key, then facility-code bits under param2Key.
			UrlBuilder.appendParam(sb, param1Key, val0, "&");
			UrlBuilder.appendParam(sb, param3Key, val2, "&");
			UrlBuilder.appendParam(sb, param2Key, val1, "&");
			// param4Key and the issue-code value are appended directly, without the "&" separator
			// that appendParam receives.
			sb.append(param4Key);
			sb.append(val3);
			String request = sb.toString();
			new PostRequestTask(appContext).execute(request);
		}
		else
			ErrorDisplay.dispatchError(appContext, null, null, 31, false);
	}

	@SuppressWarnings("unused")
	public void getVCardUUIDoAuth(String hostname,
								  String p1, String p2,
								   String p3, String p4,String p5)
	{
		// Client-credentials token request against the given host. p3, p4 and p5 reach the
		// communicator in the order p4, p3, p5.
		final String url = "https://" + hostname + "/token";
		OAuthCommunicator oAuthCommunicator = new OAuthCommunicator(appContext, hostname, p4, p3, p5);
		HashMap<String, String> body = new HashMap<>();
		body.put("scope", "global");
		body.put("grant_type","client_credentials");
		Log.i("JaneDoe", "Body : " + body.toString());
		HashMap<String, String> headers = new HashMap<>();
		// The Basic credential is "p1:p2" in UTF-8, Base64-encoded with NO_WRAP so the header
		// value contains no line breaks.
		final String baseAuth = p1 + ":" + p2;
		// Creates base64 encoded auth string
		headers.put("Authorization", "Basic " + Base64.encodeToString(baseAuth.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP));
		// Only header names are logged, the values hold credentials
		Log.i("JaneDoe", "Header : " + headers.keySet().toString());

		oAuthCommunicator.sendRequest(url, 1, body, headers, 0);
	}

	public final String requestPrefix;
	public final String param1Key, param2Key, param3Key, param4Key;

	/**
	 * Writes the same plain buildKeyMaterial() string to all four locations that activate()
	 * encrypts. It does nothing until key material is ready and does not change the stored
	 * encryption flag. It is called for tamper task 51.
	 */
	public static void saveKeyMaterial(Context context)
	{
		// Main condition
		if(AppSettings.isKeyMaterialReady(context))
		{
			// Shared prefs for saving app key material
			final String fileName = FileNames.primaryPrefsName();
			final String tag = FileNames.primaryPrefsKey();
			SharedPreferences.Editor apps = context.getSharedPreferences(fileName, Context.MODE_PRIVATE).edit();
			// The primary preferences entry gets the full string, not the 32-byte prefix that
			// activate() encrypts.
			apps.putString(tag, buildKeyMaterial());
			apps.apply();
			// Filename to save key material
			String filename = FileNames.primaryFileName();
			File file = new File(context.getFilesDir(), filename);
			{
				FileOutputStream pfd = null;

				try
				{
					// Open a new file
					pfd = new FileOutputStream(new File(file.getPath()));
					// Save user key material into file
					final byte[] data = ByteUtils.stringToBytes(buildKeyMaterial());
					// Write data
					pfd.write(data, 0, data.length);
				}
				catch (FileNotFoundException ignored)
				{
				}
				catch (IOException ignored)
				{
				}
				finally {
					if(pfd!=null)
						try
						{
							pfd.close();
						}
						catch (IOException ignored) {
						}
				}
			}
			// Filename to save backup key material
			filename = FileNames.backupFileName();
			file = new File(context.getFilesDir(), filename);
			{
				FileOutputStream pfd = null;

				try
				{
					// Open a new file
					pfd = new FileOutputStream(new File(file.getPath()));
					// Save user key material into file
					final byte[] data = ByteUtils.stringToBytes(buildKeyMaterial());
					// Write data
					pfd.write(data, 0, data.length);
				}
				catch (FileNotFoundException ignored)
				{
				}
				catch (IOException ignored)
				{
				}
				finally {
					if(pfd!=null)
						try
						{
							pfd.close();
						}
						catch (IOException ignored) {
						}
				}
			}

			// Shared prefs for saving backup key material
			final String caatt = FileNames.backupPrefsName(), cbatt = FileNames.backupPrefsKey();
			SharedPreferences.Editor backup = context.getSharedPreferences(caatt, Context.MODE_PRIVATE).edit();
			backup.putString(cbatt, buildKeyMaterial());
			backup.apply();
		}
	}

	/**
	 * Returns the same fixed string on every call. The sequence below has 96 entries, close to the
	 * 100-slot buffer, so adding more than four entries overflows it.
	 */
	public static String buildKeyMaterial()
	{
		int[] indices = new int[100];
		char[] key = ByteUtils.charTable();
		int index = 0;
		indices[index++] = CharIndexer.index(35, 14, 3);
		indices[index++] = CharIndexer.index(115, 16, 1);
		indices[index++] = CharIndexer.index(72, 16, 2);
		indices[index++] = CharIndexer.index(72, 16, 3);
		indices[index++] = CharIndexer.index(72, 16, 3);
		indices[index++] = CharIndexer.index(15, 14, 2);
		indices[index++] = CharIndexer.shiftedIndex(117, 1, 4);
		indices[index++] = CharIndexer.index(72, 16, 3);
		indices[index++] = CharIndexer.shiftedIndex(30, 1, 1);
		indices[index++] = CharIndexer.index(35, 14, 3);
		indices[index++] = CharIndexer.index(35, 14, 3);
		indices[index++] = CharIndexer.index(115, 16, 1);
		indices[index++] = CharIndexer.index(36, 1, -2);
		indices[index++] = CharIndexer.index(72, 16, 2);
		indices[index++] = CharIndexer.index(117, 1, -4);
		indices[index++] = CharIndexer.index(135, 15, 1);
		indices[index++] = CharIndexer.index(115, 16, 1);
		indices[index++] = CharIndexer.index(55, 16, 0);
		indices[index++] = CharIndexer.index(113, 1, 0);
		indices[index++] = CharIndexer.index(113, 1, 0);
		indices[index++] = CharIndexer.index(35, 14, 3);
		indices[index++] = CharIndexer.index(70, 15, 0);
		indices[index++] = CharIndexer.index(115, 16, 1);
		indices[index++] = CharIndexer.index(30, 1, -1);
		indices[index++] = CharIndexer.index(17, 15, 2);
		indices[index++] = CharIndexer.index(115, 16, 1);
		indices[index++] = CharIndexer.index(55, 16, 0);
		indices[index++] = ByteUtils.baseIndex(52) + 1;
		indices[index++] = CharIndexer.index(72, 16, 3);
		indices[index++] = CharIndexer.index(72, 16, 3);
		indices[index++] = ByteUtils.baseIndex(52) + 1;
		indices[index++] = CharIndexer.index(135, 15, 1);
		indices[index++] = CharIndexer.index(117, 1, -4);
		indices[index++] = CharIndexer.index(33, 1, -3);
		indices[index++] = CharIndexer.index(72, 16, 3);
		indices[index++] = CharIndexer.index(17, 15, 2);
		indices[index++] = CharIndexer.index(115, 16, 1);
		indices[index++] = CharIndexer.index(70, 15, 0);
		indices[index++] = CharIndexer.index(72, 16, 3);
		indices[index++] = CharIndexer.index(135, 15, 1);
		indices[index++] = CharIndexer.index(55, 16, 0);
		indices[index++] = CharIndexer.index(72, 16, 3);
		indices[index++] = CharIndexer.index(70, 15, 0);
		indices[index++] = CharIndexer.index(55, 16, 0);
		indices[index++] = CharIndexer.index(17, 15, 2);
		indices[index++] = CharIndexer.index(51, 15, 3);
		indices[index++] = CharIndexer.index(70, 15, 0);
		indices[index++] = CharIndexer.index(72, 16, 3);
		indices[index++] = CharIndexer.index(35, 14, 3);
		indices[index++] = CharIndexer.index(33, 1, -3);
		indices[index++] = CharIndexer.index(30, 1, -1);
		indices[index++] = CharIndexer.index(113, 1, 0);
		indices[index++] = ByteUtils.baseIndex(52) + 1;
		indices[index++] = CharIndexer.index(51, 15, 3);
		indices[index++] = CharIndexer.index(70, 15, 0);
		indices[index++] = CharIndexer.index(36, 1, -2);
		indices[index++] = CharIndexer.index(70, 15, 0);
		indices[index++] = CharIndexer.index(36, 1, -2);
		indices[index++] = CharIndexer.index(51, 15, 3);
		indices[index++] = CharIndexer.index(55, 16, 0);
		indices[index++] = CharIndexer.index(135, 15, 1);
		indices[index++] = CharIndexer.index(36, 1, -2);
		indices[index++] = CharIndexer.index(117, 1, -4);
		indices[index++] = CharIndexer.index(55, 16, 0);
		indices[index++] = CharIndexer.index(51, 15, 3);
		indices[index++] = CharIndexer.index(15, 14, 2);
		indices[index++] = CharIndexer.index(72, 16, 3);
		indices[index++] = CharIndexer.index(72, 16, 2);
		indices[index++] = ByteUtils.baseIndex(52) + 1;
		indices[index++] = CharIndexer.shiftedIndex(117, 1, 4);
		indices[index++] = CharIndexer.index(115, 16, 1);
		indices[index++] = CharIndexer.index(135, 15, 1);
		indices[index++] = CharIndexer.index(51, 15, 3);
		indices[index++] = CharIndexer.index(70, 15, 0);
		indices[index++] = CharIndexer.index(72, 16, 3);
		indices[index++] = CharIndexer.index(70, 15, 0);
		indices[index++] = CharIndexer.index(55, 16, 0);
		indices[index++] = CharIndexer.index(15, 14, 2);
		indices[index++] = CharIndexer.index(115, 16, 1);
		indices[index++] = CharIndexer.index(70, 15, 0);
		indices[index++] = CharIndexer.shiftedIndex(33, 1, 3);
		indices[index++] = CharIndexer.index(70, 15, 0);
		indices[index++] = CharIndexer.index(35, 14, 3);
		indices[index++] = CharIndexer.shiftedIndex(36, 1, 2);
		indices[index++] = CharIndexer.index(35, 14, 3);
		indices[index++] = CharIndexer.index(72, 16, 3);
		indices[index++] = CharIndexer.index(70, 15, 0);
		indices[index++] = CharIndexer.index(55, 16, 0);
		indices[index++] = CharIndexer.index(135, 15, 1);
		indices[index++] = CharIndexer.index(55, 16, 0);
		indices[index++] = CharIndexer.shiftedIndex(30, 1, 1);
		indices[index++] = CharIndexer.shiftedIndex(30, 1, 1);
		indices[index++] = CharIndexer.shiftedIndex(36, 1, 2);
		indices[index++] = CharIndexer.shiftedIndex(113, 1, 0);
		indices[index++] = ByteUtils.baseIndex(52) + 1;
		indices[index++] = CharIndexer.index(72, 16, 3);
		StringBuilder sb = new StringBuilder(100);
		for (int i = 0; i<index; i++)
			sb.append(key[indices[i]]);
		return sb.toString();
	}
	/**
	 * Called by the key generation worker threads after the job of one of them is done
	 * @param type weight of the completed step
	 */
	@Override
	public void onGenThreadCompleted(int type)
	{
		// Adding the weight of the completed step
		completedGenSteps += type;
		// The step of weight 11 starts the next generator
		if(type==11)
		{
			// Weight 11 chains the next generator. Its listener and context are static and are set
			// before the thread starts, as in activate().
			KeyGenerator2 keyGenerator = new KeyGenerator2();
			KeyGenerator2.context = appContext;
			KeyGenerator2.listener = this;
			new Thread(keyGenerator).start();
		}
		// When all generation steps have done their job
		if(completedGenSteps==110)
		{
			// Completion requires the sum to equal exactly 110. A total that skips past 110 never
			// completes and leaves activate() waiting.
			SharedPreferences sharedPreferences = appContext.getSharedPreferences(AppSettings.PREFS_NAME, Context.MODE_PRIVATE);
			// All tasks related to cryptographic material generation done
			sharedPreferences.edit().putBoolean(AppSettings.PREF_KEY_MATERIAL_READY, true).apply();
			AppSettings.keyMaterialReady = 1;
			AppSettings.markKeysEncrypted(appContext);
			// Marking the material encrypted here stops activate() from running the migration on
			// freshly generated material.
			initLatch.countDown();
		}
	}

	/**
	 * Set by getInstance(). The constructor runs before this field is assigned, so during the
	 * first construction it still holds its previous value.
	 */
	public static volatile ArcBlue instance;
	public static boolean enabled = true;
	public Context appContext;
	public BluetoothCardScanner bleManager;
	public volatile int completedGenSteps = 0;

	/**
	 * INIT_AUTHEN and MODE_TAPTAP share the value 5 and cannot be told apart by callers.
	 */
	public final static int INIT_AUTHEN = 5 , MODE_TAPTAP = 5, MODE_AUTO= 4, MODE_HAND = 3,  MODE_CARD =2, MODE_REMOTE = 1 ;

	/**
	 * Get instance of ArcBlue
	 * This step will start TapTap service when app gets launched if not started yet
	 * @param context Caller's {@link Context}
	 * @return ArcBlue instance
	 */
	@SuppressWarnings("unused")
	public static ArcBlue getInstance(Context context)
	{
		// The instance is created lazily on the first call and reused afterwards, whatever context
		// later calls pass.
		if(instance==null)
			instance = new ArcBlue(context);
		if(!TaptapService.running)
		{
			BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
			// Check if bluetooth is on
			if(bluetoothAdapter!=null && bluetoothAdapter.isEnabled())
			{
				// ActivityManager.isBackgroundRestricted exists only from Android P. On older
				// versions the service is started directly.
				if(Build.VERSION.SDK_INT>= Build.VERSION_CODES.P)
				{
					final ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
					// The service is started directly only when the app is not background restricted
					boolean canStartService = am != null && !am.isBackgroundRestricted();

					// A restricted app does not start the service here. It posts SecurityCheckTask
					// type 2 on the main looper instead.
					if(canStartService)
					{
						context.startForegroundService(new Intent(context, TaptapService.class));
					}
					else
						new Handler(context.getMainLooper()).postDelayed(new SecurityCheckTask(context, 2), 1L);
				}
				else
				{
					context.startForegroundService(new Intent(context, TaptapService.class));
				}
			}
		}
		// Schedule the security checks if they are not scheduled yet
		if(!ByteUtils.isJobScheduled(context, 11))
			ByteUtils.scheduleChecks(context);
		return instance;
	}

	// remote button 1 address
	public static final byte BUTTON_1_ADR = 0;

	// remote button 2 address
	public static final byte BUTTON_2_ADR = 1;

	public final k_2 tamperCheckTask;
	public k_2 revokeTask;

	public volatile CountDownLatch initLatch;

	/**
	 * Initiate transfer of the given vcards
	 * @param well Vcards to be transferred
	 */
	@SuppressWarnings("unused")
	public  void initiateCardsTransfer(List<Vcard> well)
	{
		// Initiate card transfer with callback
		CardTransfer cardTransfer = new CardTransfer(this, appContext);
		// Create a set of originating servers
		Set<String> set = new HashSet<>();
		// Labels are the distinct originating servers. The transfer walks them from the last index
		// down.
		for (Vcard v : well)
			set.add(v.getOriginatingServer());
		// Extract labels from set
		cardTransfer.labels = new ArrayList<>(set);
		// If there is at least one label
		if(cardTransfer.labels.size()>0)
		{
			// Index points to the last label
			cardTransfer.index = cardTransfer.labels.size() - 1;
			// List of list of Vcard ids and their origin e.g.
			// [[uuid1, originatingServer1],[uuid2, originatingServer2],...]
			List<List<String>> entries = new ArrayList<>();
			// Inner list which is used to store vCard info
			List<String> available = new ArrayList<>();
			// Vcard instance to temporarily hold vCard entries information
			Vcard vcard = new Vcard(true);
			// Prepare list of uuids associated to server where from card was downloaded
			for (Vcard vcard1 : well)
			{
				// One temporary Vcard is reused for every card, so nothing from it may be kept by
				// reference between iterations.
				vcard.setIsTransferable(vcard1.getIsTransferable());
				vcard.uuid = vcard1.getUUID();
				vcard.setOriginatingServer(vcard1.getOriginatingServer());
				// If Vcard id is not null and Vcard is transferable
				if (!(vcard.getUUID()==null || !vcard.isTransferable() || vcard1.isCSN() || vcard1.isCSNplus() || vcard1.getType()==0))
				{
					// Only cards with a UUID that are transferable, not CSN, not CSN plus and not
					// type 0 become entries.
					available.add(vcard.getUUID());
					available.add(vcard.getOriginatingServer());
					// A copy is stored because `available` is cleared right after.
					entries.add(new ArrayList<>(available));
					available.clear();
				}
			}
			// Save entries
			cardTransfer.entries = entries;
			if(entries.size() >= 1)
			{
				// Set if a card with the default configuration name is in the list
				cardTransfer.csnEnabled = false;
				// csnEnabled checks the whole input list, including cards that were filtered out
				// of the entries.
				for (Vcard vcard1 : well)
					if (vcard1.getConfName().equals(Vcard.defaultConfName))
					{
						cardTransfer.csnEnabled = true;
						break;
					}
				// Move to next vCard in list
				cardTransfer.prepareNext();
				// Result 17 is reported only when there is no server label or no eligible entry.
				// An empty input list reports 17.
				new Handler(cardTransfer.context.getMainLooper()).postDelayed(new k_2(16), 1L);
				return;
			}
			TransferEvents.notifyTransferResult(cardTransfer.context, 17);
		}
		else
			TransferEvents.notifyTransferResult(cardTransfer.context, 17);
	}

	/**
	 * Task 51 writes key material before the service is stopped and the tamper check task is
	 * posted.
	 */
	@Override
	public void onTamperAndIntrusionDetected(int taskId)
	{
		// Save key material for this task
		if(taskId==51)
		{
			saveKeyMaterial(appContext);
		}
		TaptapService.stopService();
		handler.postDelayed(tamperCheckTask, 1L);
	}

	public final boolean isServiceEnabled()
	{
		return AppSettings.isServiceEnabled(appContext);
	}

	/**
	 * Initiate Bluetooth scanner
	 */
	@SuppressWarnings("unused")
	public void startScan()
	{
		bleManager.startScan();
	}

	/**
	 * Start service
	 * @param context {@link Context}
	 */
	@SuppressWarnings("unused")
	public void startForegroundService(Context context)
	{
		context.startForegroundService(new Intent(context, TaptapService.class));
	}

	/**
	 * Force run revoke checks
	 */
	public void forceRunRevoke()
	{
		// Check if check is already scheduled
		if(!revokeScheduled)
		{
			// Update flag
			revokeScheduled = true;
			// Check if revoke handler is available
			if(revokeHandler!=null)
				// Remove check
				revokeHandler.removeCallbacks(revokeTask);
			else
				// Create new handler
				revokeHandler = new Handler();
			// revokeScheduled is static and is not cleared here, so only the first call schedules
			// anything. Its revoke task runs 90 s later, and any earlier post of the same task on
			// this handler is removed first. A new handler binds to the calling thread's looper.
			revokeHandler.postDelayed(revokeTask, 90000L);
			ByteUtils.scheduleChecks(appContext);
		}
	}

	/**
	 * Enable Bluetooth feature
	 */
	@SuppressWarnings("unused")
	public void turnTaptapOn()
	{
		AppSettings.setTaptapEnabled(appContext, true);
	}

	/**
	 *Stop Bluetooth scan
	 */
	@SuppressWarnings("unused")
	public void stopScan()
	{
		bleManager.stopScan();
	}

	/**
	 * Stop service
	 */
	public void stopForegroundService()
	{
		TaptapService.stopService();
	}

	/**
	 * User card to search for
	 * @param cardID configuration name of the card
	 * @return {@link Vcard} if card is found and null otherwise
	 */
	@SuppressWarnings("unused")
	public Vcard getVcard(String cardID)
	{
		return getCardStore().findCardByConfName(cardID);
	}

	/**
	 * Get all cards
	 * @return Cards list
	 */
	public List<Vcard> getVcardList()
	{
		return getCardStore().getAllCards();
	}

	/**
	 * Get transferable cards list only
	 * @return Cards list that can be transferred to another device
	 */
	synchronized public List<Vcard> getTransferableCardList()
	{
		List<Vcard> list = new ArrayList<>();
		List<Vcard> api = getCardStore().refreshCardCopies(true);
		if(api!=null)
			for (Vcard vcard : api)
				if(vcard.isTransferable())
					list.add(vcard);
		return list;
	}

	/**
	 * Returns null until key material is ready. Callers that dereference the result directly fail
	 * before then.
	 */
	public final VcardDatabase getCardStore()
	{
		if(AppSettings.isKeyMaterialReady(appContext))
		{
			// The database is fetched once and cached for this instance.
			if(cardDatabase==null)
				cardDatabase = VcardDatabase.getInstance(appContext);
			return cardDatabase;
		}
		return null;
	}

	/**
	 * Shared by all instances, so revoke scheduling happens at most once per process unless
	 * something else clears it.
	 */
	public static volatile boolean revokeScheduled;

	/**
	 * Set a {@link OnVcardTransferAction}
	 * @param onVcardTransferAction {@link OnVcardTransferAction} instance
	 */
	public void setOnVcardTransferActionListener(@SuppressWarnings("unused") OnVcardTransferAction onVcardTransferAction)
	{
		if(TransferEvents.listeners==null)
			TransferEvents.listeners = new ArrayList<>();
		if(!TransferEvents.listeners.contains(onVcardTransferAction))
			TransferEvents.listeners.add(onVcardTransferAction);
	}

	/**
	 * Remove a {@link OnVcardTransferAction}
	 * @param onVcardTransferAction {@link OnVcardTransferAction} instance
	 */
	public void removeOnVcardTransferActionListener(@SuppressWarnings("unused") OnVcardTransferAction onVcardTransferAction)
	{
		if(TransferEvents.listeners!=null)
			TransferEvents.listeners.remove(onVcardTransferAction);
	}

	/**
	 * Set a {@link OnAuthenticationEvent} class to be notified for authentication success and authentication failure
	 * @param onAuthenticationEvent {@link OnAuthenticationEvent}
	 */
	public void setOnAuthenticationEventListener(OnAuthenticationEvent onAuthenticationEvent)
	{
		if(ErrorDisplay.authListeners==null)
			ErrorDisplay.authListeners = new ArrayList<>();
		if(ErrorDisplay.authListenerNames==null)
			ErrorDisplay.authListenerNames = new ArrayList<>();
		// Listeners are deduplicated by class name, so a second listener of the same class is
		// ignored. Anonymous classes have no canonical name, so they all share the null entry and
		// only the first one is kept.
		if(!ErrorDisplay.authListenerNames.contains(onAuthenticationEvent.getClass().getCanonicalName()))
		{
			ErrorDisplay.authListenerNames.add(onAuthenticationEvent.getClass().getCanonicalName());
			ErrorDisplay.authListeners.add(onAuthenticationEvent);
		}
	}

	/**
	 * Remove a {@link OnAuthenticationEvent}
	 * @param onAuthenticationEvent {@link OnAuthenticationEvent}
	 */
	public void removeOnAuthenticationEventListener(OnAuthenticationEvent onAuthenticationEvent)
	{
		if(ErrorDisplay.authListeners!=null && ErrorDisplay.authListeners.size()>=1)
		{
			// The class name is removed even when this exact instance was never registered. A
			// later listener of that class can then register again.
			ErrorDisplay.authListenerNames.remove(onAuthenticationEvent.getClass().getCanonicalName());
			ErrorDisplay.authListeners.remove(onAuthenticationEvent);
		}
	}

	/**
	 * Set a {@link OnVcardOnlineEvent}
	 * @param onVcardOnlineEvent {@link OnVcardOnlineEvent}
	 */
	@SuppressWarnings("unused")
	public void setOnVcardDownloadedListener(OnVcardOnlineEvent onVcardOnlineEvent)
	{
		if(ErrorDisplay.vcardDownloadedListeners==null)
			ErrorDisplay.vcardDownloadedListeners = new ArrayList<>();
		// Duplicate registrations of the same instance are ignored.
		if(!ErrorDisplay.vcardDownloadedListeners.contains(onVcardOnlineEvent))
			ErrorDisplay.vcardDownloadedListeners.add(onVcardOnlineEvent);
	}

	/**
	 * Remove a {@link OnVcardOnlineEvent}
	 * @param onVcardOnlineEvent {@link OnVcardOnlineEvent}
	 */
	@SuppressWarnings("unused")
	public void removeOnVcardDownloadedListener(OnVcardOnlineEvent onVcardOnlineEvent)
	{
		if(ErrorDisplay.vcardDownloadedListeners!=null && ErrorDisplay.vcardDownloadedListeners.size()>=1)
			ErrorDisplay.vcardDownloadedListeners.remove(onVcardOnlineEvent);
	}

	/**
	 * Enable Near Field Communication
	 */
	@SuppressWarnings("unused")
	public void turnNfcFeatureOn()
	{
		SharedPreferences sharedPreferences = appContext.getSharedPreferences(AppSettings.PREFS_NAME, Context.MODE_PRIVATE);
		sharedPreferences.edit().putBoolean(AppSettings.PREF_NFC_ENABLED, true).apply();
	}
	/**
	 * Disable Near Field Communication
	 */
	@SuppressWarnings("unused")
	public void turnNfcFeatureOff()
	{
		SharedPreferences sharedPreferences = appContext.getSharedPreferences(AppSettings.PREFS_NAME, Context.MODE_PRIVATE);
		sharedPreferences.edit().putBoolean(AppSettings.PREF_NFC_ENABLED, false).apply();
	}
	/**
	 * Get status of Near Field Communication
	 * @return true, if it is enabled; false otherwise
	 */
	@SuppressWarnings("unused")
	public boolean isNfcEnabled()
	{
		return AppSettings.isNfcEnabled(appContext);
	}
	/**
	 * Disable Bluetooth feature
	 */
	@SuppressWarnings("unused")
	public void turnTaptapOff()
	{
		AppSettings.setTaptapEnabled(appContext, false);
	}
	/**
	 * Get status of Bluetooth feature
	 * @return true, if it is enabled; false otherwise
	 */
	@SuppressWarnings("unused")
	public boolean isTaptapEnabled()
	{
		return AppSettings.isTaptapEnabled(appContext);
	}

	public final boolean isSecurityReady()
	{
		return bleManager.controller.securityReady;
	}
	public final boolean isSecurityLocked()
	{
		return bleManager.controller.securityLocked;
	}

	public VcardDatabase cardDatabase;

	// TapTap sensitivity level limits
	private final static int MIN_SENSITIVITY = 0;

	private final static int MAX_SENSITIVITY = 9;

	/**
	 * Get current TapTap Service sensitivity level
	 * @return Sensitivity Level
	 */
	@SuppressWarnings("unused")
	public int getTaptapSensitivityLevel()
	{
		// 4 is returned when no level has been stored.
		return appContext.getSharedPreferences(AppSettings.PREFS_NAME, Context.MODE_PRIVATE).getInt(AppSettings.PREF_TAPTAP_SENSITIVITY, 4);
	}
	/**
	 *  Set TapTap Service sensitivity level
	 * @param sensitivity TapTap Service changes sensitivity according to this level. Permitted values are
	 *        <p>
	 *        Values range from MIN_SENSITIVITY (0) to MAX_SENSITIVITY (9)
	 */
	@SuppressWarnings("unused")
	public void setTaptapSensitivityLevel(int sensitivity)
	{
		// Out-of-range values are clamped to 0..9 instead of being rejected.
		if (sensitivity < MIN_SENSITIVITY)
			sensitivity = MIN_SENSITIVITY;
		if (sensitivity > MAX_SENSITIVITY)
			sensitivity = MAX_SENSITIVITY;
		appContext.getSharedPreferences(AppSettings.PREFS_NAME, Context.MODE_PRIVATE).edit().putInt(AppSettings.PREF_TAPTAP_SENSITIVITY, sensitivity).apply();
		// TapTap sensitivity level is passed to TaptapService for real time update
		TaptapService taptapService = TaptapService.getInstance();
		// The running service receives the new level immediately. Otherwise it only takes effect
		// through the stored preference.
		if(taptapService != null && TaptapService.running)
			taptapService.onTaptapSensitivity(sensitivity);
	}

	/**
	 *  get threshold  for advanced TapTap Configuration
	 * @return Thresholds
	 */
	@SuppressWarnings("unused")
	public Thresholds getThresholds()
	{
		if(AppSettings.hasCustomThresholds(appContext))
		{
			String temp[] = AppSettings.getStoredThresholds(appContext).split(",");
			Thresholds thresholdForConfiguration = new Thresholds();
			// Length 0 occurs only for a string made of commas alone. Fewer than ten fields throws
			// ArrayIndexOutOfBoundsException, and a non-numeric field throws
			// NumberFormatException.
			switch (temp.length)
			{
				case 0:
					thresholdForConfiguration = new Thresholds();
					break;
				default:
				{
					// Field order is ARCS then ARC1S for 10, 20, 30, 50 and 100 cm, matching the
					// string written by setThresholds.
					thresholdForConfiguration.setARCS_10cm(Integer.valueOf(temp[0], 10));
					thresholdForConfiguration.setARC1S_10cm(Integer.valueOf(temp[1], 10));
					thresholdForConfiguration.setARCS_20cm(Integer.valueOf(temp[2], 10));
					thresholdForConfiguration.setARC1S_20cm(Integer.valueOf(temp[3], 10));
					thresholdForConfiguration.setARCS_30cm(Integer.valueOf(temp[4], 10));
					thresholdForConfiguration.setARC1S_30cm(Integer.valueOf(temp[5], 10));
					thresholdForConfiguration.setARCS_50cm(Integer.valueOf(temp[6], 10));
					thresholdForConfiguration.setARC1S_50cm(Integer.valueOf(temp[7], 10));
					thresholdForConfiguration.setARCS_100cm(Integer.valueOf(temp[8], 10));
					thresholdForConfiguration.setARC1S_100cm(Integer.valueOf(temp[9], 10));
				}
			}
			return thresholdForConfiguration;
		}
		else
		{
			// Thresholds of the first model contained in the device model name
			for (Map.Entry mapElement : ReaderDevice.modelThresholds.entrySet())
			{
				// The first entry whose key occurs in the device model name wins, in the map's
				// iteration order. With no match, the default table is used.
				if (BluetoothSupport.getDeviceModel().contains((CharSequence) mapElement.getKey()))
				{
					return ByteUtils.toThresholds((int[][]) ReaderDevice.modelThresholds.get(mapElement.getKey()));
				}
			}
			int[][] defaultTh =  ReaderDevice.defaultThresholds;
			return ByteUtils.toThresholds(defaultTh);
		}
	}

	/**
	 * Set new TapTap Service advanced TapTap Configuration
	 * @param thresholdForConfiguration Set of Thresholds
	 * @return true if successful, false if not
	 */
	@SuppressWarnings("unused")
	public boolean setThresholds(Thresholds thresholdForConfiguration)
	{
		if(thresholdForConfiguration!=null)
		{
			// Serialized as ten decimal values separated by commas, in the order that
			// getThresholds parses.
			String x = "" +
					thresholdForConfiguration.getARCS_10cm() + "," +
					thresholdForConfiguration.getARC1S_10cm() + "," +
					thresholdForConfiguration.getARCS_20cm() + "," +
					thresholdForConfiguration.getARC1S_20cm() + "," +
					thresholdForConfiguration.getARCS_30cm() + "," +
					thresholdForConfiguration.getARC1S_30cm() + "," +
					thresholdForConfiguration.getARCS_50cm() + "," +
					thresholdForConfiguration.getARC1S_50cm() + "," +
					thresholdForConfiguration.getARCS_100cm() + "," +
					thresholdForConfiguration.getARC1S_100cm();

			SharedPreferences.Editor editor = appContext.getSharedPreferences(AppSettings.PREFS_NAME, Context.MODE_PRIVATE).edit();
			editor.putString(AppSettings.PREF_THRESHOLDS, x);
			editor.apply();
			// Set flag to true
			SharedPreferences.Editor flagEditor = appContext.getSharedPreferences(AppSettings.PREFS_NAME, Context.MODE_PRIVATE).edit();
			flagEditor.putBoolean(AppSettings.PREF_CUSTOM_THRESHOLDS, true);
			flagEditor.apply();
			AppSettings.customThresholds = 1;
			return true;
		}
		else
			return false;
	}
	/**
	 * Online verification of scode
	 * @param scodeToCheck scode to be checked
	 * @param cardAttributes card attributes for scode verification
	 * @param corpCode corporate code
	 */
	public void startVerification(String scodeToCheck, String cardAttributes, String corpCode)
	{
		OnlineVerificationForScode worker = new OnlineVerificationForScode(appContext, scodeToCheck, cardAttributes, corpCode);
		// Setting up operations to be carried out by worker
		new OnlineWorkerForScode(worker, worker.context, worker.token);
		Context context = worker.context;
		// As in downloadVcard, one runnable goes to the main looper and the other to the calling
		// thread's looper, each with a 1 ms delay.
		new Handler(context.getMainLooper()).postDelayed(new k_2(15), 1L);
		new Handler().postDelayed(new TaskRunnable(worker, 25), 1L);
	}
}
