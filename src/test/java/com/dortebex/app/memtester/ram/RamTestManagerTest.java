/*
 * Feeds RamTestManager lines shaped like memtester's output and checks what follows from them.
 * That covers the result it derives, what it reports to its fail listener, what it stores in
 * default SharedPreferences and what it broadcasts to NVRAM for aging runs. startedManager builds
 * a manager, counts each fail report in failReports and calls onTestStart, after which feedLoop
 * and single lines drive it. onTestProcessExitNormal, onTestProcessMaybeKilled, onTestCancel and
 * onTestDone then close the run before its result is saved or read.
 */
package com.dortebex.app.memtester.ram;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.SpannableString;
import android.text.style.BackgroundColorSpan;

import com.dortebex.app.memtester.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RamTestManagerTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Shared by every manager a test starts, so the counts add up across them.
     */
    private int failReports;

    private RamTestManager startedManager(boolean isFromAging) {
        RamTestManager manager = new RamTestManager(app, isFromAging);
        manager.registerListener(() -> failReports++);
        manager.onTestStart();
        return manager;
    }

    /** One loop of memtester's report, every item ok but the ones named. */
    private void feedLoop(RamTestManager manager, int loop, String... missing) {
        manager.collectTestReportLine("Loop " + loop + "/2:");
        for (String item : app.getResources().getStringArray(R.array.ram_test_items)) {
            if (!Arrays.asList(missing).contains(item)) {
                manager.collectTestReportLine("  " + item + "        : \\|/-\\|/- ok");
            }
        }
    }

    private SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(app);
    }

    @Test
    public void failLinesAndItemsWithoutOkAreReportedOnlyToAListener() {
        RamTestManager manager = startedManager(false);
        feedLoop(manager, 1);
        // One failure line is reported at once and turns the result to FAIL.
        manager.collectTestReportLine("FAILURE: 0x0000 != 0x0001 at offset 0x10.");
        assertEquals(1, failReports);
        assertEquals("FAIL", manager.getTestResult());
        // A failing line that names a loop is a failure, not a loop marker.
        manager.collectTestReportLine("Loop 2/2: failure");
        // An item line with nothing after the colon is reported too, which makes three.
        manager.collectTestReportLine("  Compare XOR         : ");
        assertEquals(3, failReports);

        RamTestManager unheard = startedManager(false);
        // With the listener removed, a bad item line neither reports nor changes the result, which
        // stays RUNNING.
        unheard.removeListener();
        unheard.collectTestReportLine("  Compare XOR         : bad");
        assertEquals("RUNNING", unheard.getTestResult());
        assertEquals(3, failReports);
    }

    @Test
    public void eachLoopIsCheckedWhenTheNextStartsAndTheLastWhenTheRunEnds() {
        RamTestManager manager = startedManager(false);
        // Loop 1 lacks Bit Flip, yet nothing is reported until loop 2's header closes that loop.
        feedLoop(manager, 1, "Bit Flip");
        assertEquals(0, failReports);
        feedLoop(manager, 2);
        assertEquals(1, failReports);
        // memtester exits normally after a failure; the failed loop still fails the run.
        manager.onTestProcessExitNormal();
        manager.onTestDone();
        assertEquals("FAIL", manager.getTestResult());

        // The last loop has no header after it; onTestDone checks it, so a missing item there
        // still fails the run.
        RamTestManager lastLoopShort = startedManager(false);
        feedLoop(lastLoopShort, 1);
        feedLoop(lastLoopShort, 2, "16-bit Writes");
        lastLoopShort.onTestProcessExitNormal();
        lastLoopShort.onTestDone();
        assertEquals("FAIL", lastLoopShort.getTestResult());
    }

    @Test
    public void killedAndFailedRunsKeepTheirResultAtTheEndAndAtAppExit() {
        RamTestManager killed = startedManager(false);
        feedLoop(killed, 1);
        // A possible kill followed by done leaves the result as KILLED.
        killed.onTestProcessMaybeKilled();
        killed.onTestDone();
        assertEquals("KILLED", killed.getTestResult());

        RamTestManager failed = startedManager(false);
        feedLoop(failed, 1);
        failed.collectTestReportLine("FAILURE: 0x0000 != 0x0001 at offset 0x10.");
        // Saving on app exit keeps fail, and the finished loop count is 0, since no later header
        // or onTestDone closed loop 1.
        failed.saveTestResultOnAppExit(app);
        assertEquals("fail", prefs().getString("last_test_result", null));
        assertEquals("0", prefs().getString("last_test_finish_loop", null));
    }

    @Test
    public void agingRunsSendTheirEndToNvramAndFinishOnlyWithStartData() {
        // A non-aging manager broadcasts nothing to NVRAM, even when its result is saved.
        RamTestManager plain = startedManager(false);
        plain.onTestDone();
        plain.saveTestResult(app);
        assertTrue(RamTestActivityTest.nvramWrites(app).isEmpty());

        Activity activity = Robolectric.buildActivity(Activity.class).create().get();
        RamTestManager aging = startedManager(true);
        feedLoop(aging, 1);
        aging.onTestDone();
        // With start data stored first, the aging save writes the loop count and result, then a
        // final write, and finishes the activity.
        aging.saveStartData(new StringBuffer("start_time:1\n"));
        aging.saveTestResult(activity);
        List<String> writes = RamTestActivityTest.nvramWrites(app);
        assertEquals(Arrays.asList("114=1", "115=pass"), writes.subList(0, 2));
        assertTrue(writes.get(2).startsWith("109="));
        assertTrue(activity.isFinishing());

        Activity second = Robolectric.buildActivity(Activity.class).create().get();
        // Without start data the two result writes still go out, at positions 3 and 4 after the
        // earlier three, but the activity stays open.
        RamTestManager noStartData = startedManager(true);
        noStartData.onTestCancel();
        noStartData.saveTestResult(second);
        assertEquals(Arrays.asList("114=0", "115=cancel"), RamTestActivityTest.nvramWrites(app).subList(3, 5));
        assertFalse(second.isFinishing());
    }

    @Test
    public void theLastReportShowsItsResultOnGreenOnlyForPass() {
        RamTestManager manager = new RamTestManager(app, false);
        // With nothing stored, the report is empty.
        assertEquals("", manager.getLastTestReport(app).toString());

        // commit writes at once, so the next getLastTestReport reads these values.
        prefs().edit().putString("last_test_ram_size", "1 M").putString("last_test_result", "pass").commit();
        SpannableString report = manager.getLastTestReport(app);
        String pass = app.getString(R.string.test_result_success);
        BackgroundColorSpan span = report.getSpans(0, report.length(), BackgroundColorSpan.class)[0];
        // The coloured span starts where the result text starts, and a pass gets green.
        assertEquals(report.toString().indexOf(pass), report.getSpanStart(span));
        assertEquals(app.getColor(R.color.btn_bg_green), span.getBackgroundColor());

        prefs().edit().putString("last_test_result", "killed").commit();
        report = manager.getLastTestReport(app);
        span = report.getSpans(0, report.length(), BackgroundColorSpan.class)[0];
        assertTrue(report.toString().contains(app.getString(R.string.test_result_killed)));
        // killed gets red.
        assertEquals(app.getColor(R.color.btn_bg_red), span.getBackgroundColor());

        prefs().edit().putString("last_test_result", "exit_normal").commit();
        // An unknown stored result is shown as it is stored, followed by two spaces.
        assertTrue(manager.getLastTestReport(app).toString().contains(" exit_normal  \n"));
    }
}
