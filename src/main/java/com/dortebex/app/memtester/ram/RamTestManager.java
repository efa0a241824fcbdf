/*
 * Judges a memory test run from its text output and stores the verdict. Callers register a
 * listener, call onTestStart, feed each output line to collectTestReportLine, and then end the run
 * with onTestDone, onTestCancel or a process callback. After that, saveTestResult writes the
 * result to the default shared preferences and may broadcast it through Utils. getLastTestReport
 * turns the stored values into a styled summary.
 */
package com.dortebex.app.memtester.ram;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.preference.PreferenceManager;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.BackgroundColorSpan;
import android.util.Log;

import com.dortebex.app.memtester.R;
import com.dortebex.app.memtester.Utils;

import java.util.HashMap;
import java.util.Map;

public class RamTestManager {
    private String[] mTestItems = {
            ""
    };
    /**
     * Maps an item name to 1 once an ok line for it is seen in the current loop, and to 0
     * otherwise. Keys start from mTestItems, but any parsed item name is added and kept.
     */
    private Map<String, Integer> mResultMap = new HashMap<String, Integer>();
    /**
     * Counts the Loop lines seen, plus one when the run completes; the number of finished loops
     * that gets saved is this value minus one.
     */
    private int mLoopCount = 0;
    /**
     * Holds one of running, pass, fail, cancel, killed or exit_normal. It stays null until
     * onTestStart or another setter runs, and both getTestResult and saveTestResultOnAppExit need
     * it to be set.
     */
    private String mTestResult;
    private boolean mIsFailReported = false;
    private boolean mIsTryLockMemory = false;
    private boolean mIsLockMemoryOk = false;
    private RamTestResultListener mListener;
    /**
     * Static, so start data saved by one instance is seen and consumed by whichever instance saves
     * next.
     */
    private static StringBuffer mSb;
    private boolean mIsFromAgingTest = false;

    public interface RamTestResultListener {
        public void onTestFailDetected();
    }

    public RamTestManager(Context c, boolean isFromAging) {
        try {
            mIsFromAgingTest = isFromAging;
            mTestItems = c.getResources().getStringArray(R.array.ram_test_items);
        } catch (Resources.NotFoundException e) {
            e.printStackTrace();
        }
        initResultMap();
    }

    private void initResultMap() {
        mResultMap.clear();
        for (String item : mTestItems) {
            mResultMap.put(item, 0);
        }
        mLoopCount = 0;
        mIsTryLockMemory = false;
        mIsLockMemoryOk = false;
    }

    private void resetResultMap() {
        for (String itemKey : mResultMap.keySet()) {
            mResultMap.put(itemKey, 0);
        }
    }

    public void saveStartData(StringBuffer sb) {
        mSb = new StringBuffer();
        mSb.append(sb.toString());
    }

    /**
     * Each line is classified by the first rule that matches: any fail text, then a Loop marker,
     * then an item:status pair. All other lines are ignored.
     */
    public void collectTestReportLine(String line) {
        boolean failDetected = false;
        // Fail text is matched case-insensitively and checked first, so a Loop line that also
        // mentions fail reports a failure without starting a new loop.
        String lwCase = line.toLowerCase();
        if (lwCase.contains("fail") || lwCase.contains("failure")) {
            failDetected = true;
        } else if (line.contains("Loop")) {
            onLoopStart();
        } else if (line.contains(":")) {
            String[] parts = line.split(":");
            // The ok test covers the whole line and is case-sensitive. 'Bit Flip : ok' sets the
            // key 'Bit Flip' to 1, while 'Bit Flip : OK' counts as a failure.
            if (line.contains("ok")) {
                mResultMap.put(parts[0].trim(), 1);
            } else {
                Log.i("asmith", "line not contain ok");
                failDetected = true;
            }
        }
        if (failDetected) {
            reportTestFail();
        }
    }

    private void onLoopStart() {
        mLoopCount++;
        // The first Loop line has no earlier loop to check. For Loop, items, Loop, the second Loop
        // line checks the items collected in the first loop.
        if (mLoopCount > 1 && !checkLastLoopResult()) {
            reportTestFail();
        }
        // Item values are cleared but the keys are kept, so an item seen once must report ok in
        // every later loop.
        resetResultMap();
    }

    private boolean checkLastLoopResult() {
        for (int result : mResultMap.values()) {
            if (result != 1) {
                return false;
            }
        }
        return true;
    }

    private void reportTestFail() {
        // With no listener registered, nothing is recorded. A failure then shows up in onTestDone
        // only if the last loop is incomplete.
        if (mListener != null) {
            mListener.onTestFailDetected();
            mTestResult = "fail";
            mIsFailReported = true;
        }
    }

    public void onTestStart() {
        // Unlike the constructor, this keeps any keys added by earlier parsing in the map.
        resetResultMap();
        mLoopCount = 0;
        mIsTryLockMemory = false;
        mIsLockMemoryOk = false;
        mTestResult = "running";
        mIsFailReported = false;
    }

    /**
     * Counts the last loop, which no Loop line closes. The run fails if a fail was reported in
     * any loop or the last loop is incomplete in the map. A killed run keeps its result.
     */
    public void onTestDone() {
        if ("killed".equals(mTestResult)) {
            return;
        }
        // Example: three Loop lines and then done gives mLoopCount 4, and 3 finished loops are
        // saved.
        mLoopCount++;
        if (mIsFailReported || !checkLastLoopResult()) {
            mTestResult = "fail";
        } else {
            mTestResult = "pass";
        }
    }

    public void onTestCancel() {
        mTestResult = "cancel";
    }

    public void onTestProcessMaybeKilled() {
        mTestResult = "killed";
    }

    public void onTestProcessExitNormal() {
        mTestResult = "exit_normal";
    }

    public String getTestResult() {
        return mTestResult.toUpperCase();
    }

    public void saveTestResultOnAppExit(Context c) {
        // A run still in progress when the app exits is stored as a cancel.
        if (mTestResult.equals("running")) {
            mTestResult = "cancel";
        }
        Log.i("asmith", "RamTestManager saveTestResultOnAppExit result: " + mTestResult);
        saveTestResult(c);
    }

    public void saveTestResult(Context c) {
        // Finished loops leave out the one still in progress, so a run cancelled during its third
        // loop has mLoopCount 3 and saves 2. commit writes synchronously, before the broadcasts
        // below.
        PreferenceManager.getDefaultSharedPreferences(c).edit()
                .putString("last_test_finish_loop", String.valueOf(mLoopCount > 0 ? (mLoopCount - 1) : mLoopCount))
                .putString("last_test_result", mTestResult)
                .commit();

        // Start data means the run began with saveStartData. The summary is completed and logged,
        // the three values go out through Utils, and the buffer is dropped so it is used only
        // once. c must be an Activity, because it gets finished.
        if (!TextUtils.isEmpty(mSb)) {
        	Log.i("jdoe_getdata", "start mSb:" + mSb.toString());
            mSb.append("fact_test_times:" + (mLoopCount > 0 ? (mLoopCount - 1) : mLoopCount)).append("\n");
            mSb.append("final_test_result:" + mTestResult).append("\n");
            mSb.append("end_time:" + System.currentTimeMillis()).append("\n");
            Log.i("jdoe_getdata", "end mSb:" + mSb.toString());
            Utils.writeDataToNvram(c, 114, "" + (mLoopCount > 0 ? (mLoopCount - 1) : mLoopCount));
            Utils.writeDataToNvram(c, 115, mTestResult);
            Utils.writeDataToNvram(c, 109, "" + System.currentTimeMillis());
            mSb = null;
            ((Activity) c).finish();
        } else if (mIsFromAgingTest) {
        	Log.i("jdoe_getdata", "cancel");
            // Aging runs without start data send the same three values but leave the activity
            // open.
            Utils.writeDataToNvram(c, 114, "" + (mLoopCount > 0 ? (mLoopCount - 1) : mLoopCount));
            Utils.writeDataToNvram(c, 115, mTestResult);
            Utils.writeDataToNvram(c, 109, "" + System.currentTimeMillis());
        }
    }

    public SpannableString getLastTestReport(Context c) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(c);
        // Only a stored last_test_ram_size marks a saved report; without it, the report is empty.
        if (sp.contains("last_test_ram_size")) {
            String size = sp.getString("last_test_ram_size", "");
            String loop = sp.getString("last_test_loop", "");
            String finishLoop = sp.getString("last_test_finish_loop", "");
            String duration = sp.getString("last_test_duration", "");
            String freeRam = sp.getString("last_test_free_ram_size", "");
            String totalRam = sp.getString("last_test_total_ram_size", "");
            String result = sp.getString("last_test_result", "");
            String resultInL10n = null;
            // Known results are localized, and any other value, such as exit_normal, is shown as
            // stored.
            switch (result) {
                case "pass":
                    resultInL10n = c.getString(R.string.test_result_success);
                    break;
                case "fail":
                    resultInL10n = c.getString(R.string.test_result_fail);
                    break;
                case "cancel":
                    resultInL10n = c.getString(R.string.test_result_cancel);
                    break;
                case "killed":
                    resultInL10n = c.getString(R.string.test_result_killed);
                    break;
                default:
                    resultInL10n = result;
            }
            SpannableString report = new SpannableString(
                    c.getString(R.string.last_test_result_title) + " " + resultInL10n + "  \n"
                            + c.getString(R.string.last_test_free_ram_title) + " " + freeRam
                            + "\n" + c.getString(R.string.last_test_total_ram_title) + " "
                            + totalRam
                            + "\n" + c.getString(R.string.last_test_size_title) + " " + size + "\n" +
                            c.getString(R.string.last_test_loop_title) + " " + loop + " " + c
                            .getString(R.string.test_times_unit_text) + "\n" +
                            c.getString(R.string.last_test_finish_loop_title) + " " + finishLoop
                            + " " + c.getString(R.string.test_times_unit_text) + "\n" +
                            c.getString(R.string.last_test_duration_title) + " " + duration + "\n");
            // Only pass is highlighted green; every other result, including cancel, is highlighted
            // red.
            BackgroundColorSpan bgSpan =
                    new BackgroundColorSpan(c.getColor(result.equals("pass") ? R.color.btn_bg_green : R.color.btn_bg_red));
            // The size is 28 in density-independent pixels, because the second argument is true.
            AbsoluteSizeSpan sizeSpan = new AbsoluteSizeSpan(28, true);
            int resultStartIndex = report.toString().indexOf(resultInL10n);
            report.setSpan(bgSpan,
                    resultStartIndex,
                    resultStartIndex + resultInL10n.length(),
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            report.setSpan(sizeSpan,
                    resultStartIndex,
                    resultStartIndex + resultInL10n.length(),
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            return report;
        } else {
            return new SpannableString("");
        }
    }

    /**
     * Only one listener is held, so registering again replaces the previous one.
     */
    public void registerListener(RamTestResultListener l) {
        mListener = l;
    }

    public void removeListener() {
        mListener = null;
    }
}
