package com.braletra.xxwbluetooth;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import io.flutter.embedding.StandInEngine;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class XxwbluetoothPluginTest {
    private StandInEngine engine;

    @Before
    public void register() {
        engine = new StandInEngine(Robolectric.buildActivity(Activity.class).setup().get());
        XxwbluetoothPlugin.registerWith(engine);
    }

    private StandInEngine.Reply call(String method, Object arguments) {
        return engine.invokeMethod("xxwbluetooth", method, arguments);
    }

    @Test
    public void initBluetoothAnswersSuccess() {
        assertEquals("{\"code\":\"success\"}", call("initBluetooth", null).value);
    }

    @Test
    public void anUnknownMethodIsNotImplemented() {
        assertEquals("notImplemented", call("getBattery", null).kind);
    }
}
