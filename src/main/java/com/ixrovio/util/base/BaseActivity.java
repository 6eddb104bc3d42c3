package com.ixrovio.util.base;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

/**
 * Common parent of the app's activities.
 */
public class BaseActivity extends AppCompatActivity {

    /**
     * Starts cls with the given extras (may be null) and finishes this activity when finishCurrent
     * is true. Safe to call from a worker thread: the switch is run on the UI thread.
     */
    public void changeActivity(final Class<? extends Activity> cls, final boolean finishCurrent, final Bundle extras) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent(BaseActivity.this, cls);
                if (extras != null) intent.putExtras(extras);
                startActivity(intent);
                if (finishCurrent) finish();
            }
        });
    }
}
