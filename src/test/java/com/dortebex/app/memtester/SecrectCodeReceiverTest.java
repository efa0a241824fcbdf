/*
 * Checks the secret-code receivers by doing what the system would for a dialled code. dial builds
 * the SECRET_CODE intent, lets the package manager match it against the manifest's receiver
 * filters and calls each match directly. One code must start RamTestActivity as a new task.
 * Another code toggles a persisted system property and shows a toast naming its new state.
 */
package com.dortebex.app.memtester;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.SystemProperties;

import com.dortebex.app.memtester.ram.RamTestActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SecrectCodeReceiverTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /** Does the system's part: finds the receivers by the manifest's filter, then calls each one. */
    private int dial(String code) throws Exception {
        Intent intent = new Intent("android.provider.Telephony.SECRET_CODE",
                Uri.parse("android_secret_code://" + code));
        // Only receivers whose intent filter accepts this action and code come back, so a code
        // with no filter gives an empty list and dial returns 0.
        List<ResolveInfo> receivers = app.getPackageManager().queryBroadcastReceivers(intent, 0);
        for (ResolveInfo info : receivers) {
            ((BroadcastReceiver) Class.forName(info.activityInfo.name).getDeclaredConstructor()
                    .newInstance()).onReceive(app, intent);
        }
        return receivers.size();
    }

    @Test
    public void code3301OpensTheRamTestInANewTask() throws Exception {
        // Exactly one receiver answers 3301.
        assertEquals(1, dial("3301"));
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(RamTestActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(Intent.ACTION_MAIN, started.getAction());
        // FLAG_ACTIVITY_NEW_TASK is required because the start comes from a non-activity context.
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

        // A neighbouring code matches no filter at all.
        assertEquals(0, dial("3302"));
    }

    @Test
    public void code33901FlipsTheMenuFlagAndSaysSo() throws Exception {
        dial("33901");
        assertTrue(SystemProperties.getBoolean("persist.sys.ram_test_menu", false));
        assertEquals(app.getString(R.string.toast_ram_test_menu_show), ShadowToast.getTextOfLatestToast());

        // Dialling the same code again flips the property back; the true default passed to
        // getBoolean shows that false comes from the stored value.
        dial("33901");
        assertFalse(SystemProperties.getBoolean("persist.sys.ram_test_menu", true));
        assertEquals(app.getString(R.string.toast_ram_test_menu_hide), ShadowToast.getTextOfLatestToast());
    }
}
