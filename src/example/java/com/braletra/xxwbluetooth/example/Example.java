package com.braletra.xxwbluetooth.example;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.os.Looper;
import android.view.inputmethod.InputMethodManager;

import com.braletra.xxwbluetooth.XxwbluetoothPlugin;

import io.flutter.embedding.StandInEngine;

import java.time.Duration;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stub.thermometer.Thermometer;

/**
 * The start: does the Flutter host's part on Robolectric, with two thermometers in range, and prints
 * each call on the "xxwbluetooth" channel and its reply. Run it with: mvn -q test -Dtest=Example
 */
@RunWith(RobolectricTestRunner.class)
public class Example {
    private StandInEngine engine;

    @Test
    public void run() {
        // Permissions and an enabled adapter are set before registering, because
        // BluetoothManagerTest shows startConnect refusing when either is missing.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        engine = new StandInEngine(activity);
        XxwbluetoothPlugin.registerWith(engine);

        // Each thermometer holds one stored record before any client connects, so getHistory later
        // has something older than the live readings to pull.
        Thermometer left = new Thermometer("AA:BB:CC:DD:EE:FF", "Thermometer L", 87, 3650, "1.4.2", "HW-A3");
        Thermometer right = new Thermometer("11:22:33:44:55:66", "Thermometer R", 64, 3648, "1.4.1", "HW-A2");
        left.record(36.41, 48.5, 22.1, 1_765_000_000L);
        right.record(36.38, 51.0, 22.3, 1_765_000_005L);

        call("initBluetooth", null);
        // MACs go without colons. The reply is kept rather than printed because the plugin test
        // shows linkBluetooth answers only after both sides have delivered a reading with a time.
        StandInEngine.Reply link = send("linkBluetooth", Arrays.asList("AABBCCDDEEFF", "112233445566"));
        left.advertise();
        right.advertise();
        // One second of looper time covers many 100 ms advertise rounds and the connection
        // callbacks.
        idleFor(1);
        left.sendReading(36.52, 47.75, 22.4, 1_765_000_600L);
        right.sendReading(36.47, 50.25, 22.6, 1_765_000_602L);
        idleFor(0);
        System.out.println("  -> " + link);
        idleFor(31); // the device info that BluetoothManager's timer fetches, a value every 3 s

        call("getDeviceInfo", null);
        call("getData", null);
        // A left reading is delivered before this reply is printed; in the plugin test, readings
        // are what start and restart a history run.
        StandInEngine.Reply history = send("getHistory", null);
        left.sendReading(36.61, 47.5, 22.5, 1_765_001_200L);
        idleFor(0);
        System.out.println("  -> " + history);
        // The running-scan count is printed on both sides of stopScan to show the scan left open
        // after linking being ended.
        System.out.println("scans running: " + scans());
        call("stopScan", null);
        System.out.println("scans running: " + scans());

        InputMethodManager keyboard = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        // SHOW_FORCED makes the shadow keyboard visible, so closeKeyboard has something to hide.
        keyboard.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
        System.out.println("keyboard shown: " + shadowOf(keyboard).isSoftInputVisible());
        call("closeKeyboard", null);
        System.out.println("keyboard shown: " + shadowOf(keyboard).isSoftInputVisible());
    }

    /**
     * Invokes without running the looper, so the returned Reply may still be unanswered.
     */
    private StandInEngine.Reply send(String method, Object arguments) {
        System.out.println(method + (arguments == null ? "" : " " + arguments));
        return engine.invokeMethod("xxwbluetooth", method, arguments);
    }

    private void call(String method, Object arguments) {
        StandInEngine.Reply reply = send(method, arguments);
        idleFor(0);
        System.out.println("  -> " + reply);
    }

    private static int scans() {
        return shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getActiveScans().size();
    }

    /**
     * Advances the main looper clock and runs every task due by then, postDelayed ones included;
     * zero runs only what is already due.
     */
    private static void idleFor(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }
}
