/*
 * Exercises RamTestActivity end to end under Robolectric, including the real memtester run it
 * starts. The shadow ActivityManager supplies free and total memory in MB, and open builds the
 * activity with or without the aging extra. Helpers read view text, tap the start/stop button past
 * its 600 ms guard and answer dialogs. Memtester and the free-RAM timer run on real threads while
 * the main looper's clock is paused, so waitFor alternates short real sleeps with small looper
 * advances until a condition holds. Results are checked on the views, in default SharedPreferences
 * and in the NVRAM broadcasts gathered by nvramWrites, which RamTestManagerTest reuses.
 */
package com.dortebex.app.memtester.ram;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.WindowManager;
import android.widget.Chronometer;
import android.widget.TextView;

import com.dortebex.app.memtester.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class RamTestActivityTest {
    /**
     * 1024 * 1024 is int arithmetic, well within range, and is widened to long so the MB products
     * below stay long.
     */
    private static final long MB = 1024 * 1024;
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Every opened controller is kept so teardown can close it.
     */
    private final List<ActivityController<RamTestActivity>> controllers = new ArrayList<>();
    private RamTestActivity activity;

    @After
    public void closeActivities() {
        // Ends the fragment's timer and any memtester still running.
        for (ActivityController<RamTestActivity> controller : controllers) {
            controller.close();
        }
    }

    /**
     * Takes MB and stores bytes; the activity's timer picks up new figures on its next tick, so
     * tests may change them after opening.
     */
    private void setMemory(long availableMb, long totalMb) {
        ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
        info.availMem = availableMb * MB;
        info.totalMem = totalMb * MB;
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(info);
    }

    /**
     * activity always points at the last opened instance, and view and text read from it.
     */
    private ActivityController<RamTestActivity> open(boolean fromAging) throws InterruptedException {
        Intent intent = new Intent(Intent.ACTION_MAIN).setClass(app, RamTestActivity.class)
                .putExtra("from_auto_aging_test", fromAging);
        ActivityController<RamTestActivity> controller =
                Robolectric.buildActivity(RamTestActivity.class, intent).setup();
        controllers.add(controller);
        activity = controller.get();
        // The free-RAM timer is a real thread: wait for its first sample without moving the clock.
        waitFor(0, () -> !text(R.id.free_ram_text).isEmpty());
        return controller;
    }

    private TextView view(int id) {
        return (TextView) activity.findViewById(id);
    }

    private String text(int id) {
        return view(id).getText().toString();
    }

    /**
     * Assumes a plain colour background; any other drawable fails the cast.
     */
    private int background(int id) {
        return ((ColorDrawable) view(id).getBackground()).getColor();
    }

    /**
     * Advances the paused main looper's clock by that much and runs every task that falls due;
     * idle(0) runs only tasks that are already due.
     */
    private void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Taps the size field first, as a user does, so that the free-RAM timer leaves it alone. */
    private void type(String size, String loops) {
        view(R.id.test_ram_size).performClick();
        view(R.id.test_ram_size).setText(size);
        view(R.id.test_times).setText(loops);
    }

    /** Waits past the double-tap guard, then taps. */
    private void tapStartStop() {
        // 700 ms is past the 600 ms window, counted from the last accepted tap, that
        // aSecondTapWithin600msIsDropped checks.
        idle(700);
        view(R.id.start_stop_btn).performClick();
    }

    /** Lets the main looper and real time run together until done, for at most 30 s. */
    private void waitFor(BooleanSupplier done) throws InterruptedException {
        waitFor(50, done);
    }

    /** Waits in real time until done, for at most 30 s, moving the main looper's clock by a step each time. */
    private void waitFor(long clockStepMillis, BooleanSupplier done) throws InterruptedException {
        // Each pass advances the looper, checks the condition, then sleeps 50 ms of real time so
        // that memtester output and timer threads can post their work; with a 50 ms step the
        // looper clock stays roughly level with real time.
        for (long end = System.currentTimeMillis() + 30_000; System.currentTimeMillis() < end; ) {
            idle(clockStepMillis);
            if (done.getAsBoolean()) {
                return;
            }
            Thread.sleep(50);
        }
        // Reached only after 30 s of real time without the condition holding.
        fail("timed out");
    }

    private void waitForState() throws InterruptedException {
        // The state view stays empty while a run goes on and gets its text when the run ends, so
        // this waits for any kind of end.
        waitFor(() -> !text(R.id.test_state).isEmpty());
    }

    private SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(app);
    }

    private AlertDialog latestDialog() {
        // The dialog is shown by a posted task, so the looper runs briefly first.
        idle(10);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private void answer(AlertDialog dialog, int which) {
        // The click runs the button's handler; the short idle then lets anything it posts run.
        dialog.getButton(which).performClick();
        idle(10);
    }

    /** What the app sent to the NVRAM writer, as "position=value". */
    static List<String> nvramWrites(Application app) {
        List<String> writes = new ArrayList<>();
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if ("write_aging_data_to_nvram_action".equals(intent.getAction())) {
                writes.add(intent.getIntExtra("write_aging_postion_name", 0) + "="
                        + intent.getStringExtra("write_aging_data_name"));
            }
        }
        return writes;
    }

    @Test
    public void openingShowsMemoryDefaultsAndTipsThenRefreshesEachSecond() throws Exception {
        // 3000 MB free of 4000 gives 75.00%; the 750 MB reserve named in the tips leaves a size
        // limit of 2250.
        setMemory(3000, 4000);
        open(false);
        assertEquals("3000.0 / 4000.0 (75.00%)", text(R.id.free_ram_text));
        assertEquals("(<2250)", text(R.id.max_ram_text_size));
        assertEquals("64", text(R.id.test_ram_size));
        assertEquals("3", text(R.id.test_times));
        // Only the start is compared, as the last run's report may follow the tips.
        assertTrue(text(R.id.result_text_view).startsWith(activity.getString(R.string.test_tips, 750)));
        int flags = activity.getWindow().getAttributes().flags;
        int wanted = WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON;
        // The flags are masked, so other window flags the activity sets do not matter.
        assertEquals(wanted, flags & wanted);

        // Less than 64 MB of headroom gives half of it; none gives 2.
        setMemory(800, 4000);
        // 800 minus 750 leaves 50 MB of headroom, so the default becomes 25; waitFor lets the
        // one-second refresh run.
        waitFor(() -> text(R.id.test_ram_size).equals("25"));
        assertEquals("800.0 / 4000.0 (20.00%)", text(R.id.free_ram_text));
        setMemory(700, 4000);
        // 700 minus 750 is below zero, so the default falls to 2.
        waitFor(() -> text(R.id.test_ram_size).equals("2"));
    }

    @Test
    public void startRunsMemtesterAndSavesItsResult() throws Exception {
        setMemory(3000, 4000);
        open(false);
        // One MB and one loop keep the real run short.
        type("1", "1");
        tapStartStop();
        // The tap flips the button to a red Stop and locks both fields before any memtester output
        // arrives.
        assertEquals(activity.getString(R.string.btn_text_stop), text(R.id.start_stop_btn));
        assertEquals(activity.getColor(R.color.btn_bg_red), background(R.id.start_stop_btn));
        assertFalse(view(R.id.test_ram_size).isEnabled());
        assertFalse(view(R.id.test_times).isEnabled());
        // The looper clock has not moved since the tap, so the chronometer's base equals the
        // current elapsedRealtime exactly.
        assertEquals(SystemClock.elapsedRealtime(), ((Chronometer) view(R.id.time_counter)).getBase());

        // Waits in real time for memtester to exit.
        waitForState();
        assertEquals(activity.getString(R.string.test_result_success), text(R.id.test_state));
        assertEquals(activity.getColor(R.color.btn_bg_green), background(R.id.test_state));
        assertTrue(text(R.id.result_text_view).contains("Loop 1/1:"));
        assertTrue(text(R.id.result_text_view).contains("16-bit Writes"));
        assertEquals(activity.getString(R.string.btn_text_start), text(R.id.start_stop_btn));
        assertTrue(view(R.id.test_ram_size).isEnabled());
        assertEquals("pass", prefs().getString("last_test_result", null));
        assertEquals("1", prefs().getString("last_test_finish_loop", null));
        // The duration is stored as two-digit minutes and seconds.
        assertTrue(prefs().getString("last_test_duration", "").matches("\\d\\d:\\d\\d"));
    }

    @Test
    public void badParametersToastAndShakeTheFieldWithoutARun() throws Exception {
        setMemory(3000, 4000);
        open(false);
        // The size is empty but the loops field is valid, so only the size field shakes.
        type("", "1");
        tapStartStop();
        assertEquals(activity.getString(R.string.toast_text_params_invalid), ShadowToast.getTextOfLatestToast());
        assertNotNull(view(R.id.test_ram_size).getAnimation());
        // The animation is cleared so the next case's check starts from none.
        view(R.id.test_ram_size).clearAnimation();

        // 2250 equals the limit, 3000 free less 750, and is rejected; 2249 passes the size check
        // below.
        type("2250", "1");
        tapStartStop();
        assertEquals(activity.getString(R.string.toast_text_ram_size_too_large, 750),
                ShadowToast.getTextOfLatestToast());
        assertNotNull(view(R.id.test_ram_size).getAnimation());
        view(R.id.test_ram_size).clearAnimation();

        // The size now fits, but zero loops is invalid, so the loops field shakes instead.
        type("2249", "0");
        tapStartStop();
        assertEquals(activity.getString(R.string.toast_text_params_invalid), ShadowToast.getTextOfLatestToast());
        assertNull(view(R.id.test_ram_size).getAnimation());
        assertNotNull(view(R.id.test_times).getAnimation());

        // None of the three taps started a run.
        assertEquals(activity.getString(R.string.btn_text_start), text(R.id.start_stop_btn));
        assertTrue(view(R.id.test_ram_size).isEnabled());
    }

    @Test
    public void stopAsksFirstThenYesCancelsTheRun() throws Exception {
        setMemory(3000, 4000);
        open(false);
        // A thousand loops keep memtester busy for the whole test.
        type("1", "1000");
        tapStartStop();
        // A tap while a run is going asks before stopping.
        tapStartStop();
        AlertDialog dialog = latestDialog();
        assertEquals(activity.getString(R.string.agintg_exit_ps_dialog_title), shadowOf(dialog).getMessage());
        // No keeps the run going: a second loop report appears and the state stays empty.
        answer(dialog, DialogInterface.BUTTON_NEGATIVE);
        waitFor(() -> text(R.id.result_text_view).contains("Loop 2/1000:"));
        assertEquals("", text(R.id.test_state));

        // Back during a run shows the same question.
        activity.onBackPressed();
        dialog = latestDialog();
        assertTrue(dialog.isShowing());
        // Yes ends the run as cancelled and adds the cancel note to the output.
        answer(dialog, DialogInterface.BUTTON_POSITIVE);
        waitForState();
        assertEquals(activity.getString(R.string.test_result_cancel), text(R.id.test_state));
        assertTrue(text(R.id.result_text_view).contains(activity.getString(R.string.test_cancelled_text)));
        assertEquals("cancel", prefs().getString("last_test_result", null));
        assertEquals(activity.getString(R.string.btn_text_start), text(R.id.start_stop_btn));
    }

    @Test
    public void backWhenIdleFinishesAndLeavingARunStoresCancel() throws Exception {
        setMemory(3000, 4000);
        // Recreated, as on rotation: back still reaches the restored fragment.
        activity = open(false).recreate().get();
        activity.onBackPressed();
        // Back with no run finishes at once, with no dialog.
        assertTrue(activity.isFinishing());

        ActivityController<RamTestActivity> running = open(false);
        type("1", "1000");
        tapStartStop();
        // Waits until memtester prints its first loop, so there is a run to leave.
        waitFor(() -> text(R.id.result_text_view).contains("Loop 1/1000:"));
        tapStartStop();
        AlertDialog dialog = latestDialog();
        // Leaving while the stop question is open stores cancel right away, before memtester has
        // exited.
        running.pause().stop();
        assertEquals("cancel", prefs().getString("last_test_result", null));
        // The cancelled task ends once memtester is gone.
        waitForState();
        assertEquals(activity.getString(R.string.test_result_cancel), text(R.id.test_state));
        // Yes in the dialog left open, after coming back, finds no run to end.
        running.restart().resume();
        answer(dialog, DialogInterface.BUTTON_POSITIVE);
        assertEquals(activity.getString(R.string.test_result_cancel), text(R.id.test_state));
    }

    @Test
    public void reopeningShowsTheLastRunsReport() throws Exception {
        setMemory(3000, 4000);
        open(false);
        type("1", "1");
        tapStartStop();
        waitForState();
        // Closes the first instance and takes it off the list, so teardown does not close it a
        // second time.
        controllers.remove(0).close();

        // The fresh instance has to rebuild the report from what the first run stored.
        open(false);
        String report = text(R.id.result_text_view);
        String duration = prefs().getString("last_test_duration", null);
        // After a blank line, the report lists the stored run one item per line: the result
        // followed by two spaces, the free and total MB set above, the 1 MB size, one loop
        // requested, one loop finished and the stored duration.
        assertTrue(report, report.endsWith("\n\n"
                + activity.getString(R.string.last_test_result_title) + " "
                + activity.getString(R.string.test_result_success) + "  \n"
                + activity.getString(R.string.last_test_free_ram_title) + " 3000.0 M\n"
                + activity.getString(R.string.last_test_total_ram_title) + " 4000.0 M\n"
                + activity.getString(R.string.last_test_size_title) + " 1 M\n"
                + activity.getString(R.string.last_test_loop_title) + " 1 times\n"
                + activity.getString(R.string.last_test_finish_loop_title) + " 1 times\n"
                + activity.getString(R.string.last_test_duration_title) + " " + duration + "\n"));
    }

    @Test
    public void instructionsMenuShowsTheInstructions() throws Exception {
        setMemory(3000, 4000);
        open(false);
        assertNotNull(shadowOf(activity).getOptionsMenu().findItem(R.id.instruction_menu_id));
        // Selecting the item opens a dialog whose message is the instruction text.
        shadowOf(activity).clickMenuItem(R.id.instruction_menu_id);
        assertEquals(activity.getString(R.string.instruction_menu_content),
                shadowOf(latestDialog()).getMessage());
    }

    @Test
    public void agingRunStartsByItselfWritesNvramAndFinishes() throws Exception {
        // 8000 MB keeps 1843 free and runs one loop; 2 MB of headroom gives a 1 MB default.
        setMemory(1845, 8000);
        // The looper clock at opening, the base for the auto-start deadline checked below.
        long openedAt = SystemClock.uptimeMillis();
        open(true);
        // An aging run keeps the button disabled until it starts by itself.
        assertFalse(view(R.id.start_stop_btn).isEnabled());
        // At 2.4 s after opening, the auto-click has not yet happened.
        idle(2400);
        assertEquals(activity.getString(R.string.btn_text_start), text(R.id.start_stop_btn));
        // One task at a time up to the auto-click, so that memtester's output, handled as it arrives,
        // cannot end the short run before the button is read.
        while (!view(R.id.start_stop_btn).isEnabled()) {
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        // The auto-click must come no later than 2.6 s after opening.
        assertTrue(SystemClock.uptimeMillis() <= openedAt + 2600);
        assertEquals(activity.getString(R.string.btn_text_stop), text(R.id.start_stop_btn));
        // Writes 1 to 4 carry the total and free memory set above, the 1 MB size and one loop;
        // write 0 is checked below.
        assertEquals(
                List.of("110=8000.0M", "111=1845.0M", "112=1M", "113=1"), nvramWrites(app).subList(1, 5));

        // An aging run closes the activity by itself once memtester ends.
        waitFor(activity::isFinishing);
        assertEquals(activity.getString(R.string.test_result_success), text(R.id.test_state));
        List<String> writes = nvramWrites(app);
        // Eight in all: one write before the parameters, four parameters, the finished loop count
        // and pass, and one final write; the first and last carry varying values, so only their
        // prefixes are checked.
        assertEquals(8, writes.size());
        assertTrue(writes.get(0).startsWith("108="));
        assertEquals(List.of("114=1", "115=pass"), writes.subList(5, 7));
        assertTrue(writes.get(7).startsWith("109="));
    }

    @Test
    public void agingWithBadParametersFinishesAtOnce() throws Exception {
        setMemory(100, 1000);
        open(true);
        // This passes the 2.6 s by which the auto-start would come; with 100 MB free of 1000 the
        // parameters fail their check, so the activity finishes without writing to NVRAM.
        idle(2600);
        assertTrue(activity.isFinishing());
        assertTrue(nvramWrites(app).isEmpty());
        assertEquals(activity.getString(R.string.btn_text_start), text(R.id.start_stop_btn));
    }

    @Test
    public void openingClearsRecentTasksAndStopsOtherLauncherApps() throws Exception {
        // Three launcher entries are registered so that the activity finds them when it queries
        // launcher apps.
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        String[] packages = {"com.example.game", "com.android.fmradio", "com.iqqijni.bbkeyboard"};
        for (String packageName : packages) {
            ResolveInfo info = new ResolveInfo();
            info.activityInfo = new ActivityInfo();
            info.activityInfo.packageName = packageName;
            info.activityInfo.name = packageName + ".Main";
            shadowOf(app.getPackageManager()).addResolveInfoForIntent(launcher, info);
        }
        setMemory(3000, 4000);
        open(false);

        // Opening also broadcasts a request to clear recent tasks.
        assertTrue(shadowOf(app).getBroadcastIntents().stream().anyMatch(
                i -> "com.dortebex.app.ramtest.action.CLEAR_RECENT_TASKS".equals(i.getAction())));
        ActivityManager am = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
        // Only the first package is force-stopped; the other two and the app's own package are
        // left running.
        assertTrue(shadowOf(am).isPackageForceStopped("com.example.game"));
        assertFalse(shadowOf(am).isPackageForceStopped("com.android.fmradio"));
        assertFalse(shadowOf(am).isPackageForceStopped("com.iqqijni.bbkeyboard"));
        assertFalse(shadowOf(am).isPackageForceStopped(app.getPackageName()));
    }

    @Test
    public void aSecondTapWithin600msIsDropped() throws Exception {
        setMemory(3000, 4000);
        open(false);
        type("", "1");
        tapStartStop();
        assertEquals(1, ShadowToast.shownToastCount());
        // 500 ms after the accepted tap is inside the window, so this click shows no toast.
        idle(500);
        view(R.id.start_stop_btn).performClick();
        assertEquals(1, ShadowToast.shownToastCount());
        // A dropped tap does not restart the window.
        idle(200);
        // 700 ms after the accepted tap is outside the window, so this tap is handled and shows a
        // toast again.
        view(R.id.start_stop_btn).performClick();
        assertEquals(2, ShadowToast.shownToastCount());
    }
}
