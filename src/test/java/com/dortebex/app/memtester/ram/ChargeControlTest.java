/*
 * Drives RamTestActivity with a series of battery-level broadcasts and checks the charge-control
 * broadcasts it sends in reply. Charge control is switched on through a system property before the
 * activity is built. The levels are then delivered one by one on the main looper, and closing the
 * activity is the last event. Finally the test collects, in order, the content of every write
 * aimed at the charger file.
 */
package com.dortebex.app.memtester.ram;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.Looper;
import android.os.SystemProperties;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

/**
 * RamTestFragment reads ro.agui.charge.status once, when its class loads, so this test has a sandbox
 * (a class loader) of its own: instrumentedPackages makes its configuration differ from the others'.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.dortebex.app.memtester")
public class ChargeControlTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private void battery(int level) {
        // Sticky, so a receiver registered later still gets the last level at once; idle delivers
        // it to the receivers already registered.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, level));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void batteryLevelSwitchesChargingWithHysteresisAndLeavingStopsIt() {
        // Set before the activity is built, while this sandbox has not yet loaded the fragment.
        SystemProperties.set("ro.agui.charge.status", "true");
        // 80 is already the sticky level when the activity starts listening for battery changes.
        battery(80);
        ActivityController<RamTestActivity> controller = Robolectric.buildActivity(RamTestActivity.class,
                new Intent(Intent.ACTION_MAIN).setClass(app, RamTestActivity.class)).setup();
        shadowOf(Looper.getMainLooper()).idle();
        battery(72);
        battery(70);
        battery(74);
        battery(75);
        controller.close();

        List<String> written = new ArrayList<>();
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if ("agui.update.charge.status".equals(intent.getAction())) {
                // Every charge-control broadcast must name this same file.
                assertEquals("/sys/charger_sys/charger_sys", intent.getStringExtra("test.filepath.value"));
                written.add(intent.getStringExtra("test.content.value"));
            }
        }
        // Five levels plus the close give only four alternating writes, so some readings leave the
        // state as it is; the list is compared element by element, so the order matters.
        assertEquals(List.of("1", "0", "1", "0"), written);
    }
}
