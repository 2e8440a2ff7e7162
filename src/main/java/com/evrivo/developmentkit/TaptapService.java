/*
 * A foreground service that keeps the ArcBlue Bluetooth manager alive and listens to the
 * accelerometer while usable reader devices keep being reported. onCreate posts the notification,
 * starts scanning, and adds itself to two static listener lists. It also registers a Bluetooth
 * state receiver, applies the stored sensitivity level, and starts the security-check thread if it
 * has not run yet. onDestroy reverses these steps. A sensitivity level selects a row of
 * AppSettings.sensitivityTable: columns 4 and 5 become rangeLow and rangeHigh in applySensitivity,
 * and columns 0 to 3 become the static tuning values in loadSensorParams. Each usable device
 * report restarts a 30-second timer and registers the accelerometer listener if it is not already
 * active.
 */
package com.evrivo.developmentkit;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Handler;
import android.os.IBinder;

import receiver.BluetoothStateReceiver;

import java.util.ArrayList;
import java.util.Objects;

import app.split.SecurityCheckTask;

import app.auth.AppSettings;
import app.auth.BleCommListener;
import app.auth.BluetoothSupport;
import app.auth.CommandState;
import app.auth.DeviceEventListener;
import app.auth.ReaderDevice;
import app.auth.ReconnectScheduler;
import app.auth.ScreenWakeLockReceiver;
import app.auth.SignatureChecker;
import app.auth.VibrateOrResetTask;

import response.ResponseParser;

import sensor.SensorHandler;

public final class TaptapService extends IntentService implements DeviceEventListener, BleCommListener {

    /**
     * Set to this in onCreate and null before it. Several methods read the service through this
     * field.
     */
    public TaptapService service;

    /**
     * Static handle for getInstance and stopService. It is null before onCreate and after
     * onDestroy.
     */
    public static TaptapService instance;

    public ArcBlue blueManager;

    public ReconnectScheduler securityChecker;

    public final BluetoothStateReceiver bluetoothReceiver;

    public static boolean running;

    /**
     * Current sensitivity level, defaulting to 4 both here and in the preference lookup in
     * onCreate.
     */
    public int mode;
    public int phase;
    public boolean active;
    public long lastSampleTime;
    public int sampleCount;
    public SensorManager sensorManager;
    public Sensor sensor;
    public float[] accelValues;
    public float[] history;
    public int index;
    public float[] orientation;
    public SensorHandler sensorListener;

    /**
     * Filled from columns 0 to 3 of the current sensitivity row by loadSensorParams, and only
     * while a sensor is active.
     */
    public static float tuningY;
    public static float tuningZ;
    public static float tuningA;
    public static float tuningB;

    public static boolean disconnected;

    /**
     * Created on the first usable device report and reused afterwards.
     */
    public Handler timeoutHandler;
    public VibrateOrResetTask timeoutRunnable;

    public long lastScanTime;
    public Handler handler;
    public VibrateOrResetTask scanRunnable;

    /**
     * Filled from columns 4 and 5 of the sensitivity row by applySensitivity.
     */
    public static int rangeLow;
    public static int rangeHigh;

    /**
     * The no-argument Handlers bind to the Looper of the thread that constructs the service, and
     * the system constructs services on the main thread.
     */
    public TaptapService() {
        super("TaptapService");
        new ScreenWakeLockReceiver();
        mode = 4;
        phase = 0;
        active = false;
        lastSampleTime = 0;
        sampleCount = 0;
        accelValues = new float[3];
        history = new float[5];
        index = 0;
        orientation = new float[3];
        sensorListener = new SensorHandler(this, 1);
        new Handler();
        handler = new Handler();
        scanRunnable = new VibrateOrResetTask(this, 2);
        bluetoothReceiver = new BluetoothStateReceiver(this, 12);
        timeoutRunnable = new VibrateOrResetTask(this, 3);
    }

    // Stores the sensitivity level and its range bounds from the sensitivity table.
    public final void applySensitivity(int levelIndex) {

        // The table value is cast to float and then to int, which truncates toward zero, so 12.7
        // becomes 12. The tuning values are not touched here, so onTaptapSensitivity follows this
        // call with loadSensorParams.
        int idx = AppSettings.sensitivityRow(levelIndex);
        rangeHigh = (int) (float) (AppSettings.sensitivityTable[idx][5]);
        int idx2 = AppSettings.sensitivityRow(levelIndex);
        rangeLow = (int) (float) (AppSettings.sensitivityTable[idx2][4]);
        mode = levelIndex;
    }

    /**
     * This can be called when nothing is registered. Both fields are always cleared, which lets
     * onUpdateDeviceFound register the listener again later.
     */
    public final void stopSensors() {
        if (sensorManager != null) {
            sensorManager.unregisterListener(sensorListener);
            sensorManager.flush(sensorListener);
        }

        sensorManager = null;
        sensor = null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Returning START_STICKY asks the system to recreate the service after it is killed.
        // Because super is not called, IntentService never queues intents, so onHandleIntent is
        // never invoked.
        return START_STICKY;
    }

    @Override
    public void onHandleIntent(Intent intent) {
    }

    /**
     * The early return means the tuning values are refreshed only while the accelerometer is
     * registered.
     */
    public final void loadSensorParams() {
        if (sensor == null) {
            return;
        }
        int idx = AppSettings.sensitivityRow(mode);
        tuningY = (float) (AppSettings.sensitivityTable[idx][0]);
        int idx2 = AppSettings.sensitivityRow(mode);
        tuningZ = (float) (AppSettings.sensitivityTable[idx2][1]);
        int idx3 = AppSettings.sensitivityRow(mode);
        tuningA = (float) (AppSettings.sensitivityTable[idx3][2]);
        int idx4 = AppSettings.sensitivityRow(mode);
        tuningB = (float) (AppSettings.sensitivityTable[idx4][3]);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        running = true;
        service = this;
        instance = this;
        // The channel id "2" must match the id given to the Notification.Builder below.
        // startForeground uses notification id 2.
        NotificationChannel fservice = new NotificationChannel("2", "ForegroundService", NotificationManager.IMPORTANCE_HIGH);
        NotificationManager notificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.createNotificationChannel(fservice);
        Notification notification = new Notification.Builder(this, "2").setContentTitle(service.getApplicationInfo().loadLabel(service.getPackageManager()).toString()).setColor(1991339).setSmallIcon(R.drawable.notification_icon_foreground_service).setContentText(service.getResources().getString(R.string.foreground_notification_body)).build();
        startForeground(2, notification);

        blueManager = ArcBlue.getInstance(service);

        // Scanning starts only if the manager reports its service enabled.
        if (blueManager.isServiceEnabled()) {
            blueManager.startScan();
        }

        Objects.requireNonNull(blueManager);
        // The lists are created on first use, and the contains checks keep a recreated service
        // from being added twice.
        if (ResponseParser.deviceEventListeners == null) {
            ResponseParser.deviceEventListeners = new ArrayList<>();
        }
        if (!ResponseParser.deviceEventListeners.contains(this)) {
            ResponseParser.deviceEventListeners.add(this);
        }

        Objects.requireNonNull(blueManager);
        if (AppSettings.bleCommListeners == null) {
            AppSettings.bleCommListeners = new ArrayList<>();
        }
        if (!AppSettings.bleCommListeners.contains(this)) {
            AppSettings.bleCommListeners.add(this);
        }

        if (BluetoothSupport.isSupported(service)) {
            // The receiver is registered only when BluetoothSupport reports support, and it
            // listens for adapter state changes.
            registerReceiver(bluetoothReceiver, new IntentFilter("android.bluetooth.adapter.action.STATE_CHANGED"));
        }

        blueManager = blueManager;
        // The stored level is applied before onTaptapEnable. If Taptap is disabled, the sensors
        // are stopped.
        applySensitivity(service.getSharedPreferences(AppSettings.prefsName, 0).getInt(AppSettings.sensitivityKey, 4));
        onTaptapEnable(AppSettings.isTaptapEnabled(service));
        final ArcBlue arcBlue = blueManager;
        // The static flag is set before the thread starts, so later onCreate calls in the same
        // process skip the check while the flag stays true.
        if (!SignatureChecker.verified && arcBlue != null) {
            SignatureChecker.verified = true;

            new Thread(new SecurityCheckTask(this, 1)).start();
        }

        securityCheckStart();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        unregisterReceiver(bluetoothReceiver);
        Objects.requireNonNull(blueManager);
        ArrayList<?> deviceListeners = ResponseParser.deviceEventListeners;
        if (deviceListeners != null && deviceListeners.size() >= 1) {
            ResponseParser.deviceEventListeners.remove(this);
        }
        Objects.requireNonNull(blueManager);
        ArrayList<?> commListeners = AppSettings.bleCommListeners;
        if (commListeners != null) {
            commListeners.remove(this);
        }
        instance = null;
        running = false;
        stopSensors();

        // Cancels the pending retry scheduled by securityCheckStart. Any exception, such as a
        // missing handler, is ignored.
        ReconnectScheduler scheduler = securityChecker;
        if (scheduler != null) {
            try {
                scheduler.handler.removeCallbacks(scheduler.retryTask);
            } catch (Exception e) {
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public void onTaptapEnable(boolean enabled) {
        if (!enabled) {
            stopSensors();
        }
    }

    public void onTaptapSensitivity(int sensitivity) {
        applySensitivity(sensitivity);
        loadSensorParams();
    }

    @Override
    public void onStatusUpdate(int status) {
    }

    @Override
    public void onDeviceConnect(ReaderDevice device) {
    }

    @Override
    public void onUpdateDeviceFound(ReaderDevice device) {
        // Reports for devices that are not usable neither reset the timer nor start the sensor.
        if (!device.isUsable()) {
            return;
        }
        if (timeoutHandler == null) {
            timeoutHandler = new Handler();
        }

        try {
            // Removing the earlier callback keeps only one timeout pending, so each usable report
            // pushes the deadline forward. Reports at 0 s and 20 s make it fire at 50 s.
            timeoutHandler.removeCallbacks(timeoutRunnable);
        } catch (Exception e) {
        }

        timeoutHandler.postDelayed(timeoutRunnable, 30000L);

        // The listener is registered only if no sensor is active and Taptap is enabled.
        // SENSOR_DELAY_GAME gives a faster sampling rate than the normal UI rate.
        if ((sensorManager == null || sensor == null) && AppSettings.isTaptapEnabled(service)) {

            sensorManager = (SensorManager) this.getSystemService(Context.SENSOR_SERVICE);
            sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
            sensorManager.registerListener(sensorListener, sensor, SensorManager.SENSOR_DELAY_GAME);
        }
    }

    @Override
    public void onNewDeviceFound(ReaderDevice device) {
    }

    @Override
    public void onDeviceDisconnect(ReaderDevice device) {
    }

    @Override
    public void onBleCommConnect() {
    }

    @Override
    public void onBleCommDisconnected(boolean serviceDisabled) {
        // The static disconnected flag is cleared whatever the argument is.
        disconnected = false;
    }

    @Override
    public void onBleCommStart(byte cmd) {
    }

    @Override
    public void onBleCommOpCode(byte cmd, byte opcode) {
    }

    @Override
    public void onOPcodeRead(ReaderDevice device, byte opcode) {
    }

    @Override
    public void onBleCommDataIn(byte cmd, byte[] data) {
    }

    @Override
    public void onBleCommDataOut(byte cmd, byte[] data, int mtu) {
    }

    public void onBleCommAutoRestart(CommandState state) {
    }

    @Override
    public void onBleCommEnd(int state) {
    }

    /**
     * Nothing happens unless the security check is enabled in settings. The scheduler is created
     * once and reused, and each call schedules another random retry.
     */
    public void securityCheckStart() {
        if (AppSettings.isSecurityCheckEnabled(service)) {
            if (securityChecker == null) {
                securityChecker = new ReconnectScheduler(blueManager, service);
            }

            securityChecker.scheduleRandomRetry();
        }

    }

    /**
     * When no instance exists, the NullPointerException from getInstance() is swallowed, so the
     * call does nothing.
     */
    public static void stopService() {
        try {
            getInstance().stopSelf();
        } catch (Exception e) {
        }

    }

    public static TaptapService getInstance() {
        return instance;
    }
}
