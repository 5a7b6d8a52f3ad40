/*
 * Tests XxwbluetoothPlugin through the "xxwbluetooth" channel of a StandInEngine registered on a
 * fresh activity, with Bluetooth on and permissions granted before each test. call invokes a
 * method and idles the main looper once, then returns the Reply. A Reply whose kind is still null
 * is treated as not yet answered, and its value holds the JSON string answer, which answer parses.
 * link runs initBluetooth and linkBluetooth for both thermometers and lets them advertise and
 * connect. Tests then send readings and advance the looper to see when each reply arrives and what
 * it carries.
 */
package com.braletra.xxwbluetooth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothStatusCodes;
import android.content.Context;
import android.os.Looper;
import android.view.inputmethod.InputMethodManager;

import io.flutter.embedding.StandInEngine;

import java.time.Duration;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothGatt;

import stub.thermometer.Thermometer;

@RunWith(RobolectricTestRunner.class)
public class XxwbluetoothPluginTest {
    private Activity activity;
    private StandInEngine engine;
    private final Thermometer left = new Thermometer("AA:BB:CC:DD:EE:FF", "L", 77, 3655, "3.1", "C7");
    private final Thermometer right = new Thermometer("11:22:33:44:55:66", "R", 66, 3644, "3.0", "C6");

    @Before
    public void register() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        engine = new StandInEngine(activity);
        XxwbluetoothPlugin.registerWith(engine);
    }

    private StandInEngine.Reply call(String method, Object arguments) {
        StandInEngine.Reply reply = engine.invokeMethod("xxwbluetooth", method, arguments);
        idleFor(0);
        return reply;
    }

    private static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Links both thermometers, the left one's MAC with an odd last character. */
    private StandInEngine.Reply link() {
        call("initBluetooth", null);
        // The getDeviceInfo test still expects the left mac as AA:BB:CC:DD:EE:FF despite the extra
        // trailing 0.
        StandInEngine.Reply reply = call("linkBluetooth", List.of("AABBCCDDEEFF0", "112233445566"));
        left.advertise();
        right.advertise();
        // 500 ms lets the 100 ms advertise loop reach the scan and both connections complete.
        idleFor(500);
        return reply;
    }

    private JSONObject answer(String method) throws Exception {
        return new JSONObject((String) call(method, null).value);
    }

    @Test
    public void initBluetoothAnswersSuccess() {
        assertEquals("{\"code\":\"success\"}", call("initBluetooth", null).value);
    }

    @Test
    public void anUnknownMethodIsNotImplemented() {
        // getBattery is not a channel method, so the engine records a notImplemented reply.
        assertEquals("notImplemented", call("getBattery", null).kind);
    }

    @Test
    public void linkBluetoothAnswersOnceBothSidesDeliveredAReadingWithATime() {
        StandInEngine.Reply link = link();
        // A reading at time 0 does not count as one with a time, so even after the right side's
        // reading at 500 the link is still unanswered.
        left.sendReading(36.6, 40, 20, 0);
        right.sendReading(36.7, 41, 21, 500);
        idleFor(0);
        assertNull(link.kind);
        // Two readings come in before the main thread runs the reply: it is sent once.
        left.sendReading(36.8, 42, 22, 501);
        left.sendReading(36.9, 42, 22, 502);
        idleFor(0);
        assertEquals("{\"state\":\"success\"}", link.value);
    }

    @Test
    public void getDataGivesTheLatestReadingOfEachSideAndNothingForASideThatHasNotReported() throws Exception {
        link();
        left.sendReading(36.9, 43.5, 22.25, 600);
        idleFor(0);
        JSONObject data = answer("getData");
        // The right side has sent no reading, so its object is empty.
        assertEquals("{\"shidu\":43.5,\"shiwen\":22.25,\"wendu\":36.9,\"time\":600,\"history\":-1}", data.get("left").toString());
        assertEquals("{}", data.get("right").toString());
    }

    @Test
    public void getDeviceInfoReportsWhatTheTimerFetched() throws Exception {
        link();
        left.sendReading(36.5, 40, 20, 700);
        right.sendReading(36.4, 40, 20, 701);
        // 31 s covers the timer's queries at 3 s intervals, so battery, versions and name are in.
        idleFor(31000);
        JSONObject info = answer("getDeviceInfo");
        // The values come from the left thermometer's constructor (77, "3.1", "L", "C7") and its
        // last reading, 36.5.
        assertEquals("{\"dianliang\":77,\"gujian\":\"3.1\",\"wendu\":36.5,\"name\":\"L\",\"mac\":\"AA:BB:CC:DD:EE:FF\",\"yingjian\":\"C7\"}",
                info.get("left").toString());
        assertEquals("{\"dianliang\":66,\"gujian\":\"3.0\",\"wendu\":36.4,\"name\":\"R\",\"mac\":\"11:22:33:44:55:66\",\"yingjian\":\"C6\"}",
                info.get("right").toString());
    }

    @Test
    public void getHistoryWaitsForBothHistoryLengthsThenPullsEveryRecordOfEachSide() throws Exception {
        // Three stored records at times 1 to 3 sit on the left side before it connects.
        for (int time = 1; time <= 3; time++) {
            left.record(36, 40, 20, time);
        }
        link();
        left.sendReading(36.1, 40, 20, 10);
        right.sendReading(36.2, 40, 20, 11);
        idleFor(0);
        // The reply stays unanswered through the next reading. After 31 s, the left side gives 5
        // records (times 1, 2, 3, 10 and 12) and the right side gives 1 (time 11).
        StandInEngine.Reply first = call("getHistory", null);
        left.sendReading(36.3, 40, 20, 12);
        idleFor(0);
        assertNull(first.kind);
        idleFor(31000);
        JSONObject history = new JSONObject((String) first.value);
        assertEquals(5, history.getJSONArray("Thermometer_L").length());
        assertEquals(1, history.getJSONArray("Thermometer_R").length());

        // The left side's record count is now one short; the batch that overshoots it ends that side.
        // A reading comes in after the last batch's request, before the reply runs: no second run starts.
        StandInEngine.Reply second = call("getHistory", null);
        left.sendReading(36.4, 40, 20, 13);
        for (int task = 0; task < 6; task++) {
            shadowOf(Looper.getMainLooper()).runOneTask(); // the reading, then two left batches and the right request
        }
        // The left list ends with the reading at time 13, taken after the record count was
        // fetched, making six records.
        right.sendReading(36.5, 40, 20, 14);
        idleFor(0);
        JSONArray leftRecords = new JSONObject((String) second.value).getJSONArray("Thermometer_L");
        assertEquals(6, leftRecords.length());
        assertEquals(13, leftRecords.getJSONObject(5).getLong("time"));
        assertEquals(36.4, leftRecords.getJSONObject(5).getDouble("wendu"), 0);

        // A request that the right side fails to take ends the run; the next reading starts it again.
        ShadowBluetoothGatt rightGatt = shadowOf(shadowOf(right.device).getBluetoothGatts().get(0));
        // The right side's command write now fails, so the third run stops before answering. After
        // success is restored, the reading at 16 restarts it, and the right side gives the
        // readings at 11, 14 and 16.
        rightGatt.setWriteCharacteristicResult(BluetoothStatusCodes.ERROR_UNKNOWN);
        StandInEngine.Reply third = call("getHistory", null);
        left.sendReading(36.6, 40, 20, 15);
        idleFor(0);
        assertNull(third.kind);
        rightGatt.setWriteCharacteristicResult(BluetoothStatusCodes.SUCCESS);
        right.sendReading(36.7, 40, 20, 16);
        idleFor(0);
        assertEquals(3, new JSONObject((String) third.value).getJSONArray("Thermometer_R").length());
    }

    @Test
    public void stopScanStopsTheScan() {
        link();
        // One scan is still running after both sides have linked.
        assertEquals(1, shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getActiveScans().size());
        assertEquals("{\"code\":\"success\"}", call("stopScan", null).value);
        assertEquals(0, shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getActiveScans().size());
    }

    @Test
    public void closeKeyboardHidesTheSoftKeyboard() {
        InputMethodManager keyboard = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        // SHOW_FORCED makes the shadow keyboard visible before closeKeyboard is called.
        keyboard.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
        assertTrue(shadowOf(keyboard).isSoftInputVisible());
        call("closeKeyboard", null);
        assertFalse(shadowOf(keyboard).isSoftInputVisible());
    }
}
