/*
 * Hosts the RAM test fragment, turns the screen on and shows over the lock screen, and offers an
 * instruction dialog from the options menu. The fragment is added once under a fixed tag and
 * looked up again by that tag after recreation. Back presses go to the fragment instead of
 * finishing the activity directly.
 */
package com.dortebex.app.memtester.ram;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.WindowManager;

import com.dortebex.app.memtester.R;

public class RamTestActivity extends Activity {

    private RamTestFragment mainFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ram_test);
        getWindow().addFlags(
                (WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON |
                        WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED));
        // Only on first creation. After recreation the framework restores the fragment by itself,
        // and back presses go to that restored fragment.
        if (savedInstanceState == null) {
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            mainFragment = new RamTestFragment();
            transaction.replace(R.id.container, mainFragment, "ram_test_fragment");
            transaction.commit();
        } else {
            // This depends on the tag used in the replace call above; any other tag would leave
            // mainFragment null, and back presses would then be ignored.
            mainFragment = (RamTestFragment) getFragmentManager().findFragmentByTag("ram_test_fragment");
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.instruction_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == R.id.instruction_menu_id) {
            Log.i("jdoe_menu", "instruction menu");
            showMenuDialog();
        }
        // The dialog is shown, and the event still goes on to the default handling.
        return super.onOptionsItemSelected(item);
    }

    private void showMenuDialog() {
        AlertDialog.Builder mBuilder = new AlertDialog.Builder(this);
        mBuilder.setMessage(getString(R.string.instruction_menu_content))
                .setPositiveButton(getString(android.R.string.ok), null);

        AlertDialog mDialog = mBuilder.create();
        mDialog.show();
    }

    @Override
    public void onBackPressed() {
        // super is never called, so back never closes the screen by itself and the fragment
        // decides; while mainFragment is null, back does nothing.
        if (mainFragment != null) {
            mainFragment.handleBackPress();
        }
    }
}
