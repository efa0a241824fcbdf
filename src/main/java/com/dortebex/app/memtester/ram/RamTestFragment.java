/*
 * A memory stress screen that runs the native memtester binary with a size and loop count, streams
 * its output into a scrolling log, and shows a final verdict. On creation it stops other launcher
 * apps and reads total RAM to choose how much memory to keep free and how many loops to run. A
 * one-second timer refreshes the free-RAM display and suggests a test size. The start button
 * validates the inputs, registers with RamTestManager and launches RamTestTask, which feeds each
 * output line to both the log and the manager before classifying the exit code. In aging mode the
 * test starts on its own and extra start data is recorded.
 */
package com.dortebex.app.memtester.ram;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.os.SystemProperties;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.CycleInterpolator;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.Chronometer;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.dortebex.app.memtester.OnSingleClickListener;
import com.dortebex.app.memtester.R;
import com.dortebex.app.memtester.Utils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class RamTestFragment extends Fragment implements
        View.OnKeyListener, RamTestManager.RamTestResultListener {
    private TextView mFreeRamSizeTextView;
    private TextView mMaxTestSizeTextView;
    private TextView mResultTextView;
    private ScrollView mScrollView;
    private EditText mTestRamSize;
    private EditText mTotalTestTimes;
    private Button mStartStopBtn;
    private Chronometer mTimeCounter;
    private TextView mFinalResult;
    /**
     * The running task, or null; it is cleared after a forced cancel so a second cancel path does
     * not act on it again.
     */
    private RamTestTask mCurrentTestTask = null;
    /**
     * Both sizes are in whole MB, refreshed every second by updateFreeRamSizeDisplay and later
     * used for validation and for the saved start parameters.
     */
    private double mAvailableRamSize = 0;
    private double mTotalRamSize = 0;
    private Timer mUpdateFreeRamSizeTimer;
    /**
     * Set once the user taps the size field, after which the periodic refresh stops overwriting
     * their input.
     */
    private boolean mIsUserTryToEditSize = false;
    /**
     * Drives the button between start and stop, and decides whether back and onStop need to handle
     * a live test.
     */
    private boolean mIsTestOngoing = false;
    private boolean mIsFromAgingTest = false;
    /**
     * Static, so the aging start data outlives this fragment instance until onTestFinishUpdateUI
     * hands it to the manager.
     */
    private static StringBuffer mSaveData;
    /**
     * Read once at class load; when true the fragment tracks battery level and broadcasts a charge
     * switch state.
     */
    private static final boolean isCharge = SystemProperties.getBoolean("ro.agui.charge.status", false);
    /**
     * MB kept free for the system and the default loop count; initConfig replaces both based on
     * total RAM.
     */
    private int mPreserveRamSize = 500;
    private int mTestTimes = 3;
    private RamTestManager mRamTestManager;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Runs before the view exists, so the apps stopped here are already gone when onStart
        // takes its first free-RAM reading.
        Log.i("zzb", "ram test onCreate.");
        super.onCreate(savedInstanceState);
        setKeepScreenOn(true);
        getActivity().getWindow().addPrivateFlags(-2013265920);
        mIsFromAgingTest = getActivity().getIntent().getBooleanExtra("from_auto_aging_test", false);
        // The manager must exist before onCreateView, because showLastTestReport reads the stored
        // report through it.
        mRamTestManager = new RamTestManager(getContext(), mIsFromAgingTest);
        getActivity().sendBroadcast(new Intent("com.dortebex.app.ramtest.action.CLEAR_RECENT_TASKS"));
        stopAllApps();
    }

    private void stopAllApps(){
        if (getActivity() == null) {
            return;
        }
        final Intent mainIntent = new Intent(Intent.ACTION_MAIN);
        mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        // Lists every launcher activity. A package with several of them is force-stopped once per
        // activity.
        final List<ResolveInfo> allApps =
                getActivity().getPackageManager().queryIntentActivities(mainIntent, PackageManager.MATCH_UNINSTALLED_PACKAGES);

        final ActivityManager am = (ActivityManager) getActivity().getSystemService(Context.ACTIVITY_SERVICE);

        // Force-stop every launcher app except this one and a few whitelisted packages.
        for (ResolveInfo app : allApps) {
            final String packageName = app.activityInfo.packageName;
            if (!packageName.equals("com.dortebex.app.memtester")
                    && !packageName.equals("com.android.fmradio")
                    && !packageName.equals("com.iqqijni.bbkeyboard")) {
                am.forceStopPackage(packageName);
            }
        }
    }

    /**
     * Picks mPreserveRamSize and mTestTimes from total RAM, checking the largest tier first so the
     * first match wins.
     */
    private void initConfig(){
        int magsize = 1024 * 1024 ;
        ActivityManager.MemoryInfo mi = getMemoryInfo();
        // Long division by 1 MB, so totalMegs is a whole number. For example, an 8 GB device
        // reporting about 7800 MB meets the 7680 threshold and gets 1843 MB preserved with 1 loop.
        double totalMegs = mi.totalMem / magsize;
        // Choose the RAM to keep free and the loop count by total RAM size (in MB).
        if(totalMegs >= 6*1024 + 1536){
            mPreserveRamSize = 1843;
            mTestTimes = 1;
        } else if(totalMegs >= 4*1024 + 1536){
            mPreserveRamSize = 1843;
            mTestTimes = 2;
        } else if(totalMegs >= 3*1024 + 512){
            mPreserveRamSize = 750;
            mTestTimes = 3;
        } else if(totalMegs >= 2*1024 + 512){
            mPreserveRamSize = 500;
            mTestTimes = 3;
        } else if(totalMegs >= 1024 + 512){
            mPreserveRamSize = 200;
            mTestTimes = 3;
        } else if(totalMegs >= 512){
            mPreserveRamSize = 100;
            mTestTimes = 3;
        } else {
            mPreserveRamSize = 70;
            mTestTimes = 3;
        }
        Log.i("tq_ram_cogfig","totalMegs:" + totalMegs + ",mPreserveRamSize:" + mPreserveRamSize + ",mTestTimes:" + mTestTimes);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i("zzb", "ram test onCreateView.");
        View rootView = inflater.inflate(R.layout.fragment_ram_test, null);
        mFreeRamSizeTextView = rootView.findViewById(R.id.free_ram_text);
        mMaxTestSizeTextView = rootView.findViewById(R.id.max_ram_text_size);
        mResultTextView = rootView.findViewById(R.id.result_text_view);
        mScrollView = rootView.findViewById(R.id.result_container);
        mTestRamSize = rootView.findViewById(R.id.test_ram_size);
        mTotalTestTimes = rootView.findViewById(R.id.test_times);
        mStartStopBtn = rootView.findViewById(R.id.start_stop_btn);
        mStartStopBtn.setOnClickListener(mStartStopButtonHandler);
        mTimeCounter = rootView.findViewById(R.id.time_counter);
        mFinalResult = rootView.findViewById(R.id.test_state);
        mTestRamSize.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mIsUserTryToEditSize = true;
            }
        });
        // The return value is unused here; the report is read again below once the config is
        // known.
        showLastTestReport();
        // Runs before initConfig. It only posts a delayed click, and by the time that click runs
        // the config is already set.
        handleStartIntent();
        initConfig();
        // Must follow initConfig so the field shows the tier's loop count rather than the default
        // of 3.
        mTotalTestTimes.setText(""+mTestTimes);
        mResultTextView.setText(getString(R.string.test_tips, mPreserveRamSize) + "\n\n" + showLastTestReport());
        // Registered only under isCharge; onDestroy unregisters under the same condition, so the
        // two stay paired.
        if(isCharge){
            getActivity().registerReceiver(mBatteryLevel, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        }
        return rootView;
    }

    /**
     * Broadcasts the requested charge switch value ("1" or "0") together with the sysfs path it
     * should be written to.
     */
    public void updateChargeStatus(String content) {
        Intent intent = new Intent("agui.update.charge.status");
        intent.putExtra("test.content.value", content);
        intent.putExtra("test.filepath.value", "/sys/charger_sys/charger_sys");
        getActivity().sendBroadcast(intent);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // When the screen goes away, the charge state is reset to "0" along with unregistering.
        if(isCharge){
            getActivity().unregisterReceiver(mBatteryLevel);
            updateChargeStatus("0");
        }
    }

    /**
     * Uses a band with a gap: "1" is sent at 75% or more and "0" at 70% or less. Levels 71 to 74
     * send nothing, so the last state holds and the switch does not toggle with every small level
     * change.
     */
    private BroadcastReceiver mBatteryLevel = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            int currentLevel = intent.getIntExtra("level", 0);
            Log.i("taoqiong_level", "ram currentLevel:" + currentLevel);
            if (currentLevel >= 75) {
                updateChargeStatus("1");
            }else if(currentLevel <= 70){
                updateChargeStatus("0");
            }
        }
    };
    /**
     * In aging mode the button is disabled, then re-enabled after 2.5 s and clicked through the
     * normal start handler. This gives onStart time to fill in the suggested size first.
     */
    private void handleStartIntent() {
        mIsFromAgingTest = getActivity().getIntent().getBooleanExtra("from_auto_aging_test", false);
        if (mIsFromAgingTest) {
            mStartStopBtn.setEnabled(false);
        }
        Log.i("taoqiong_ram_auto","mIsFromAgingTest:" + mIsFromAgingTest);
        if (mIsFromAgingTest) {
            // The Handler binds to the calling thread's looper, which is the UI thread here, so
            // the click runs on the UI thread.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    // The view may have been torn down during the delay; the null check avoids
                    // clicking a released button.
                    if(mStartStopBtn != null) {
                        mStartStopBtn.setEnabled(true);
                        Log.i("taoqiong_ram_auto","mStartStopBtn click");
                        mStartStopBtn.performClick();
                    }
                }
            }, 2500);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        Log.i("zzb", "ram test onStart.");
        updateFreeRamSizeDisplay();
        // The timer is cancelled in onStop and restarted here, so it only runs while the fragment
        // is visible.
        scheduleUpdateTaskTimer();
        // Restores the button, fields and chronometer to match a test that may still be running.
        updateUiOnTestStateChange(isTestOnGoing());
    }

    @Override
    public void onResume() {
        Log.i("zzb", "ram test onResume.");
        super.onResume();
    }
    /**
     * With no test running, back closes the activity; during a test it asks for confirmation
     * instead.
     */
    public void handleBackPress(){
        Log.i("taoqiong_keycode","getActivity():"+getActivity() + ",mIsTestOngoing:" +mIsTestOngoing);
        if (getActivity() == null) {
            return;
        }
        if (!mIsTestOngoing) {
            getActivity().finish();
        }else {
            exitDailog();
        }
    }

    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        // Returns false, so key events are never consumed here.
        return false;
    }
    protected void exitDailog() {
        try {
            new AlertDialog.Builder(getActivity())
                    .setMessage(R.string.agintg_exit_ps_dialog_title)
                    .setPositiveButton( android.R.string.yes,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface v, int id) {
                                    // Destroying the process first lets doInBackground return.
                                    // Calling cancel(true) then makes AsyncTask run onCancelled
                                    // instead of onPostExecute, so the result is recorded as a
                                    // cancel. The task is already gone if onStop ended it.
                                    if (mCurrentTestTask != null) {
                                        mCurrentTestTask.forceCancel();
                                        mCurrentTestTask.cancel(true);
                                        mCurrentTestTask = null;
                                    }
                                }
                            }).setNegativeButton( android.R.string.no, null ).create().show();
        }catch(Exception e) {

        }
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.i("zzb", "ram test onPause.");
    }

    @Override
    public void onStop() {
        super.onStop();
        Log.i("zzb", "onStop");
        cancelUpdateTaskTimer();
        // The partial result is saved before the task is stopped below, because the task's own
        // completion path may run after the fragment is gone.
        if (mIsTestOngoing) {
            saveResultOnAppExit();
        }
        // Kills memtester so it does not keep running after the screen is left; onCancelled then
        // records the cancel.
        if (mCurrentTestTask != null && mCurrentTestTask.getStatus() != AsyncTask.Status.FINISHED) {
            mCurrentTestTask.forceCancel();
            mCurrentTestTask.cancel(true);
            mCurrentTestTask = null;
        }
    }

    // -----------------------------------------
    // ***********BEGIN OF TEST RELEATED********
    // -----------------------------------------
    private ActivityManager.MemoryInfo getMemoryInfo() {
        // A fresh MemoryInfo is filled on each call, so each reading reflects the current memory
        // state.
        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        ActivityManager activityManager = (ActivityManager) getContext().getSystemService(Context.ACTIVITY_SERVICE);
        activityManager.getMemoryInfo(mi);
        return mi;
    }

    private void updateFreeRamSizeDisplay() {
        if (getActivity() == null || getContext() == null) {
            return;
        }
        // Resets the size colour on each refresh.
        mTestRamSize.setTextColor(Color.WHITE);
        int magsize = 1024 * 1024 ;
        ActivityManager.MemoryInfo mi = getMemoryInfo();
        // Integer MB values. The free ratio is available over total times 100; for example 3000 of
        // 8000 MB gives 37.50%.
        double availableRamSize = mi.availMem / magsize;
        double totalRamSize = mi.totalMem / magsize;
        double freeRamRatio = availableRamSize / totalRamSize * 100;
        mAvailableRamSize = availableRamSize;
        mTotalRamSize = totalRamSize;
        if (mFreeRamSizeTextView != null) {
            mFreeRamSizeTextView.setText(availableRamSize + " / " + totalRamSize + " ("
                    + String.format("%.2f", freeRamRatio) + "%)");
        }
        if (mMaxTestSizeTextView != null) {
            // Shows the upper bound that validateTestParams enforces. For example, 3000 MB
            // available with 500 preserved shows "(<2500)".
            mMaxTestSizeTextView.setText("(<" + String.format("%.0f", availableRamSize - mPreserveRamSize) + ")");
        }
        // Suggests a size only while the user hasn't touched the field and no test runs. It offers
        // 64 MB when room allows; otherwise half the headroom (540 available with 500 preserved
        // gives 20); otherwise 2 when there is no headroom.
        if (!mIsUserTryToEditSize && !mIsTestOngoing && mTestRamSize != null) {
            if (64 > availableRamSize - mPreserveRamSize) {
                if (availableRamSize - mPreserveRamSize > 0) {
                    // The size field is parsed as an integer, so write a whole number.
                    mTestRamSize.setText((int) ((availableRamSize - mPreserveRamSize) / 2) + "");
                } else {
                    mTestRamSize.setText("2");
                }
            } else {
                mTestRamSize.setText("64");
            }
        }
    }

    private void scheduleUpdateTaskTimer() {
        // Cancels any previous timer first so repeated onStart calls never leave two timers
        // running.
        cancelUpdateTaskTimer();
        final Runnable updateFreeRamRunnable = new Runnable() {
            public void run() {
                updateFreeRamSizeDisplay();
            }
        };
        // Runs on the Timer's background thread, so the view work is posted to the UI thread. It
        // is skipped once the fragment is detached.
        TimerTask timerTask = new TimerTask() {
            @Override
            public void run() {
                if (getActivity() != null) {
                    getActivity().runOnUiThread(updateFreeRamRunnable);
                }
            }
        };
        mUpdateFreeRamSizeTimer = new Timer();
        // No initial delay, then every 1000 ms.
        mUpdateFreeRamSizeTimer.schedule(timerTask, 0, 1000);
    }

    private void cancelUpdateTaskTimer() {
        if (mUpdateFreeRamSizeTimer != null) {
            mUpdateFreeRamSizeTimer.cancel();
            mUpdateFreeRamSizeTimer = null;
        }
    }

    private boolean isTestOnGoing() {
        Log.i("zzb", "isTestOngoing: " + mIsTestOngoing);
        return mIsTestOngoing;
    }

    /**
     * Runs memtester off the UI thread. Params are the size string (such as "64M") and the loop
     * count, and every output line goes both to the log view and to RamTestManager.
     */
    private class RamTestTask extends AsyncTask<String, String, Boolean> {

        /**
         * Set in doInBackground and read from the UI thread by forceCancel and
         * isTestProcessMaybeKilled.
         */
        private Process mTestProcess;

        @Override
        protected void onPreExecute() {
            setShowKeyboard(false);
            if (mResultTextView != null) {
                mResultTextView.setText("");
            }
            if (mFinalResult != null) {
                mFinalResult.setText("");
                mFinalResult.setBackgroundColor(Color.TRANSPARENT);
            }
            updateUiOnTestStateChange(true);
            // The click handler already set the flag; it is set again here alongside the UI switch
            // to the running state.
            mIsTestOngoing = true;
        }

        @Override
        protected Boolean doInBackground(String... params) {
            String size = params[0];
            String totalTimes = params[1];
            Log.i("zzb", "RamTest size: " + size + " , totalTimes: " + totalTimes);
            String line = null;
            InputStreamReader isr = null;
            BufferedReader in = null;
            try {
                // Stderr is merged into stdout so a single reader sees all output in order.
                ProcessBuilder pb = new ProcessBuilder("memtester", size, totalTimes);
                pb.redirectErrorStream(true);
                mTestProcess = pb.start();
                isr = new InputStreamReader(mTestProcess.getInputStream());
                in = new BufferedReader(isr);
                Log.i("zzb", "before readline mTestProcess.isAlive(): " + mTestProcess.isAlive());
                // readLine returns null once the process exits or is destroyed by forceCancel,
                // which ends the loop.
                while ((line = in.readLine()) != null) {
                    Log.i("zzb", "readline: " + line);
                    publishProgress(line);
                    mRamTestManager.collectTestReportLine(line);
                }
                try {
                    Log.i("zzb", "start wait for (process terminated)...");
                    // After the stream ends, this waits for the exit so that exitValue can be read
                    // below.
                    mTestProcess.waitFor();
                    Log.i("zzb", "End wait for.");
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                // The exit code decides whether the manager sees a normal exit or a possible kill.
                if(isTestProcessMaybeKilled()){
                    mRamTestManager.onTestProcessMaybeKilled();
                }else{
                    mRamTestManager.onTestProcessExitNormal();
                }
                Log.i("zzb", "end of loop mTestProcess.isAlive(): " + mTestProcess.isAlive());
                mTestProcess.destroy();
                Log.i("zzb", "process destroyed.");
            } catch (IOException ex) {
                Log.i("zzb", "exception 1: " + ex.toString());
                ex.printStackTrace();
            } finally {
                try {
                    if (in != null) {
                        in.close();
                    }
                    if (isr != null) {
                        isr.close();
                    }
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
            // The result is always true; the verdict comes from the manager, not from this value.
            return true;
        }


        @Override
        protected void onProgressUpdate(String... values) {
            if (mResultTextView != null) {
                mResultTextView.append(values[0] + "\n");
            }
            if (mScrollView != null) {
                mScrollView.fullScroll(View.FOCUS_DOWN);
            }
        }

        /**
         * AsyncTask calls exactly one of onPostExecute or onCancelled, so each run reports either
         * done or cancel to the manager, never both.
         */
        @Override
        protected void onPostExecute(Boolean result) {
            Log.i("zzb", "onPostExecute");
            updateUiOnTestStateChange(false);
            mIsTestOngoing = false;
            if(mRamTestManager != null){
                mRamTestManager.onTestDone();
                onTestFinishUpdateUI();
            }
        }

        @Override
        protected void onCancelled() {
            Log.i("zzb", "onCancelled, isAdded(): " + isAdded());
            updateUiOnTestStateChange(false);
            mIsTestOngoing = false;
            if(mRamTestManager != null){
                mRamTestManager.onTestCancel();
                onTestFinishUpdateUI();
            }
        }

        /**
         * Destroying the process ends the read loop in doInBackground. The cancel note is appended
         * to the log only if a process was started.
         */
        public void forceCancel(){
            if (mTestProcess != null) {
                mTestProcess.destroy();
                publishProgress("\n" + getString(R.string.test_cancelled_text));
            }
        }

        // Exit codes 0, 1, 2 and 4 count as a normal memtester exit.
        public boolean isTestProcessMaybeKilled(){
            // If the process has not exited, exitValue throws; the value stays -1 and the method
            // reports a possible kill. A null process also returns true.
            int exitValue = -1;
            if(mTestProcess != null){
                try{
                    exitValue = mTestProcess.exitValue();
                    Log.i("zzb", "read exit value: " + exitValue);
                }catch (Exception e){
                    Log.i("zzb", "read exit value exception: " + e.getMessage());
                }
                if(exitValue == 0 || exitValue == 1 || exitValue == 2 || exitValue == 4){
                    return false;
                }
            }else{
                Log.i("zzb", "read exit value fail, as mTestProcess is already NULL.");
            }
            return true;
        }
    }

    @Override
    public void onTestFailDetected() {
        Log.i("zzb", "on Test Fail Detected");
        if (mCurrentTestTask != null && mCurrentTestTask.getStatus() != AsyncTask.Status.FINISHED) {
            if(mCurrentTestTask.isTestProcessMaybeKilled()){
                if(mRamTestManager != null){
                    Log.i("zzb", "onTestFailDetected: process maybe killed!");
                    mRamTestManager.onTestProcessMaybeKilled();
                }
            }else {
                mCurrentTestTask.forceCancel();
            }
        }
    }

    /**
     * Runs after done or cancel. In aging mode the start data is handed over and the buffer is
     * reset; then the listener is dropped, the verdict is shown and the summary saved.
     */
    private void onTestFinishUpdateUI(){
        if(mIsFromAgingTest){
            mRamTestManager.saveStartData(mSaveData);
            mSaveData = new StringBuffer();
        }
        mRamTestManager.removeListener();
        updateTestFinalResult(mRamTestManager.getTestResult());
        saveResultSummary();
    }

    // -----------------------------------------
    // ***********END OF TEST RELEATED**********
    // -----------------------------------------

    // -----------------------------------------
    // ***********BEGIN OF UI RELEATED**********
    // -----------------------------------------

    private void setKeepScreenOn(boolean on) {
        if (getActivity() == null) {
            return;
        }
        if (on) {
            getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    private void setShowKeyboard(boolean shouldShow) {
        if (getContext() == null || getView() == null) {
            return;
        }
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm == null) {
            return;
        }
        if (shouldShow) {
            // Forces the keyboard up, or hides it using the root view's window token.
            imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
        } else {
            imm.hideSoftInputFromWindow(getView().getRootView().getWindowToken(), 0);
        }
    }

    /**
     * A single-click guard wraps the handler so a rapid double tap can't start two tasks. When
     * idle it starts a test; when running it offers the stop dialog.
     */
    OnSingleClickListener mStartStopButtonHandler = new OnSingleClickListener() {
        @Override
        public void onSingleClick(View v) {
            Log.i("zzb", "start stop btn click.");
            if (!isTestOnGoing()) {
                // In aging mode, invalid parameters close the activity, since nobody is there to
                // correct them. Otherwise the toast and shake from validateTestParams are the only
                // feedback.
                if (mIsFromAgingTest && !validateTestParams()) {
                    Log.i("taoqiong_zzb","mContext:" + getContext() + ",mActivity:" + getActivity());
                    if (getActivity() != null && getContext() != null) {
                        getActivity().finish();
                    }
                    return;
                }
                if (!validateTestParams()) {
                    return;
                }
                // Set before execute so a click arriving before onPreExecute already sees the
                // running state.
                mIsTestOngoing = true;

                if(mRamTestManager != null) {
                    // register listener.
                    mRamTestManager.registerListener(RamTestFragment.this);
                    mRamTestManager.onTestStart();
                }

                mCurrentTestTask = new RamTestTask();
                // The size gets an "M" suffix for memtester; for example the inputs 64 and 3
                // become "64M" and "3".
                mCurrentTestTask.execute(getTestParams()[0] + "M", String.valueOf(getTestParams()[1]));
                saveParamsOnTestStart();
            } else {
                exitDailog();
            }
        }};


    private void updateUiOnTestStateChange(final boolean isTestStarted) {
        // Skipped when detached, since the task callbacks can arrive after the fragment is
        // removed.
        if (!isAdded()) {
            return;
        }
        if (mTestRamSize != null) {
            mTestRamSize.setEnabled(!isTestStarted);
        }
        if (mTotalTestTimes != null) {
            mTotalTestTimes.setEnabled(!isTestStarted);
        }
        if (mStartStopBtn != null) {
            mStartStopBtn.setText(isTestStarted ? R.string.btn_text_stop : R.string.btn_text_start);
            mStartStopBtn.setBackgroundColor(isTestStarted ? getResources().getColor(R.color.btn_bg_red, null)
                    : getResources().getColor(R.color.btn_bg_green, null));
        }
        if (mTimeCounter != null) {
            if (isTestStarted) {
                // The chronometer's base is reset on each start, so the duration saved later
                // covers only this run.
                mTimeCounter.setBase(SystemClock.elapsedRealtime());
                mTimeCounter.start();
            } else {
                mTimeCounter.stop();
            }
        }
        if (mScrollView != null) {
            mScrollView.fullScroll(View.FOCUS_DOWN);
        }
    }

    private void updateTestFinalResult(String resultType) {
        if (!isAdded()) {
            return;
        }
        // Process test result
        String resultText = "";
        Log.i("zzb", "getTestResult: " + resultType);
        // Known result codes map to localized text; any other string is shown as it is.
        switch (resultType) {
            case "PASS":
                resultText = getString(R.string.test_result_success);
                break;
            case "FAIL":
                resultText = getString(R.string.test_result_fail);
                break;
            case "CANCEL":
                resultText = getString(R.string.test_result_cancel);
                break;
            case "KILLED":
                resultText = getString(R.string.test_result_killed);
                break;
            default:
                // unknown type, show it as is.
                resultText = resultType;
                break;
        }
        if (mFinalResult != null) {
            mFinalResult.setText(resultText);
            // Only PASS gets green; FAIL, CANCEL, KILLED and unknown results are all red.
            if ("PASS".equals(resultType)) {
                mFinalResult.setBackgroundColor(getResources().getColor(R.color.btn_bg_green, null));
            } else {
                mFinalResult.setBackgroundColor(getResources().getColor(R.color.btn_bg_red, null));
            }
        }
    }

    // -----------------------------------------
    // ***********END OF UI RELEATED**********
    // -----------------------------------------

    private void saveParamsOnTestStart() {
        // commit writes synchronously. The finish loop, duration and result are blanked so a run
        // that never finishes leaves no stale values from the previous test.
        PreferenceManager.getDefaultSharedPreferences(getContext()).edit()
                .putString("last_test_ram_size", getTestParams()[0] + " M")
                .putString("last_test_loop", getTestParams()[1] + "")
                .putString("last_test_free_ram_size", mAvailableRamSize + " M")
                .putString("last_test_total_ram_size", mTotalRamSize + " M")
                .putString("last_test_finish_loop", "")
                .putString("last_test_duration", "")
                .putString("last_test_result", "")
                .commit();

        // Aging mode also builds a static text record of the start data and writes the same values
        // into numbered NVRAM slots.
        if(mIsFromAgingTest){
            mSaveData = new StringBuffer();
            mSaveData.append("start_time:" + System.currentTimeMillis()).append("\n");
            mSaveData.append("total_ram:" + mTotalRamSize + "M").append("\n");
            mSaveData.append("available_ram:" + mAvailableRamSize + "M").append("\n");
            mSaveData.append("intput_ram:" + getTestParams()[0] + "M").append("\n");
            mSaveData.append("loop_times:" + getTestParams()[1]).append("\n");
            Utils.writeDataToNvram(getContext(), 108, "" + System.currentTimeMillis());
            Utils.writeDataToNvram(getContext(), 110,  mTotalRamSize + "M");
            Utils.writeDataToNvram(getContext(), 111,  mAvailableRamSize + "M");
            Utils.writeDataToNvram(getContext(), 112,  getTestParams()[0] + "M");
            Utils.writeDataToNvram(getContext(), 113, "" + getTestParams()[1]);
        }
    }

    /**
     * The duration is the chronometer's displayed text (such as "01:23"), saved before the manager
     * writes its result.
     */
    private void saveResultSummary() {
        if (!isAdded()) {
            return;
        }
        PreferenceManager.getDefaultSharedPreferences(getContext()).edit()
                .putString("last_test_duration", mTimeCounter.getText().toString()).commit();
        mRamTestManager.saveTestResult(getContext());
    }

    /**
     * Like saveResultSummary but without the isAdded check, since onStop calls it while the
     * fragment is still attached.
     */
    private void saveResultOnAppExit() {
        PreferenceManager.getDefaultSharedPreferences(getContext()).edit()
                .putString("last_test_duration", mTimeCounter.getText().toString()).commit();
        mRamTestManager.saveTestResultOnAppExit(getContext());
    }

    private String showLastTestReport() {
        return mRamTestManager.getLastTestReport(getContext()).toString();
    }

    /**
     * Both values come from getTestParams, where unparsable input yields 0 and fails the positive
     * checks. The size must be below available minus preserved: with 3000 available and 500
     * preserved, 2499 passes and 2500 fails. Each failure toasts and shakes the offending field.
     */
    private boolean validateTestParams() {
        if (!isAdded()) {
            return false;
        }
        int size = getTestParams()[0];
        int total = getTestParams()[1];
        Log.i("zzb", "mAvailableRamSize: " + mAvailableRamSize + " , " + (mAvailableRamSize - mPreserveRamSize)
        + ",size:"+ size + ",total:" + total);
        if (size <= 0) {
            Toast.makeText(getContext(), R.string.toast_text_params_invalid, Toast.LENGTH_SHORT).show();
            mTestRamSize.startAnimation(getShakeErrorAnimation());
            return false;
        }
        if (size >= mAvailableRamSize - mPreserveRamSize) {
            Toast.makeText(getContext(), getString(R.string.toast_text_ram_size_too_large, mPreserveRamSize), Toast.LENGTH_SHORT).show();
            mTestRamSize.startAnimation(getShakeErrorAnimation());
            return false;
        }
        if (total <= 0) {
            Toast.makeText(getContext(), R.string.toast_text_params_invalid, Toast.LENGTH_SHORT).show();
            mTotalTestTimes.startAnimation(getShakeErrorAnimation());
            return false;
        }
        return true;
    }

    private int[] getTestParams() {
        int[] params = new int[2];
        // If the size fails to parse, the loop count is not read either, and both stay 0.
        try {
            params[0] = Integer.valueOf(mTestRamSize.getText().toString());
            params[1] = Integer.valueOf(mTotalTestTimes.getText().toString());
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
        return params;
    }

    private TranslateAnimation getShakeErrorAnimation() {
        // Moves 5 px right and back. CycleInterpolator(7) repeats that swing 7 times over 500 ms
        // to make a shake.
        TranslateAnimation a = new TranslateAnimation(0, 5, 0, 0);
        a.setDuration(500);
        a.setInterpolator(new CycleInterpolator(7));
        return a;
    }

}
