/*
 * Hands a value and its slot number to a broadcast, and the actual storage write is left to
 * whatever receives the write_aging_data_to_nvram_action intent.
 */
package com.dortebex.app.memtester;

import android.content.Context;
import android.content.Intent;

public class Utils {
    static synchronized public void writeDataToNvram(Context context,
            int positon, String data) {
        Intent intent = new Intent("write_aging_data_to_nvram_action");
        intent.putExtra("write_aging_postion_name", positon);
        intent.putExtra("write_aging_data_name", data);
        context.sendBroadcast(intent);
    }
}
