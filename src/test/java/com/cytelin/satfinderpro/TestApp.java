package com.cytelin.satfinderpro;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.TextView;

/** What the tests share: waiting for the main screen's address lookup, which runs on its own thread. */
final class TestApp {
    static void idleUntilAddress(Activity activity) {
        TextView city = (TextView) activity.findViewById(R.id.txtCity);
        long end = System.currentTimeMillis() + 10000;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.yield();
        } while ((city.getText().length() == 0 || city.getText().toString().endsWith("*"))
                && System.currentTimeMillis() < end);
    }
}
