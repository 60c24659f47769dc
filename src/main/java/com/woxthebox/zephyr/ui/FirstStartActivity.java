/*
 * Shows a one-button first-start screen; tapping the button clears the first start preference
 * flag, opens MainActivity and closes this screen.
 */
package com.woxthebox.zephyr.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;

import com.woxthebox.zephyrsensor.R;

public class FirstStartActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.first_start_layout);

        findViewById(R.id.start_app_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // commit() writes synchronously, so the cleared first start flag is stored
                // before MainActivity is launched.
                PreferenceManager.getDefaultSharedPreferences(FirstStartActivity.this).edit()
                        .putBoolean(MainActivity.PREF_FIRST_START, false).commit();

                startActivity(new Intent(FirstStartActivity.this, MainActivity.class));

                // Finishing takes this screen off the back stack, so pressing back in MainActivity
                // does not return here.
                finish();
            }
        });
    }
}
