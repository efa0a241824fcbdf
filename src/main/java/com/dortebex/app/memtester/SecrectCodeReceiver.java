/*
 * Handles dialer secret-code broadcasts. One code launches the RAM test screen in a new task.
 * Another flips a persistent system property that shows or hides the RAM test menu, then toasts
 * the new state.
 */
package com.dortebex.app.memtester;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.SystemProperties;
import android.util.Log;
import android.widget.Toast;

public class SecrectCodeReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent.getAction().equals("android.provider.Telephony.SECRET_CODE")) {
            Uri uri = intent.getData();
            if (uri.equals(Uri.parse("android_secret_code://3301"))) {
                Intent i = new Intent(Intent.ACTION_MAIN);
                i.setComponent(new ComponentName("com.dortebex.app.memtester",
                        "com.dortebex.app.memtester.ram.RamTestActivity"));
                // A broadcast receiver's context is not an activity, so the activity has to be
                // started in a new task.
                i.setFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(i);
            } else if (uri.equals(Uri.parse("android_secret_code://33901"))) {
                boolean ramTestSupport = SystemProperties.getBoolean(
                        "persist.sys.ram_test_menu", false);
                // Writes the opposite of the value just read, so each entry of this code toggles
                // the menu; the toast and the log both report the value from before the flip.
                SystemProperties.set("persist.sys.ram_test_menu", ramTestSupport ? "0" : "1");
                Toast.makeText(
                        context,
                        ramTestSupport ? R.string.toast_ram_test_menu_hide
                                : R.string.toast_ram_test_menu_show, Toast.LENGTH_SHORT).show();
                Log.i("SecrectCodeReceiver", "secret code 901, " + ramTestSupport);

            }
        }
    }

}
