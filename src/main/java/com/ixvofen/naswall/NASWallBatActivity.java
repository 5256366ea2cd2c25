/*
 * Forwards this activity's lifecycle events to a NASWallHelper built for it, so the helper holds
 * all the screen's behaviour. onStart and onRestart only call the platform, and finish tells the
 * helper before the activity actually closes.
 */
package com.ixvofen.naswall;

import android.app.Activity;
import android.os.Bundle;

public final class NASWallBatActivity extends Activity {

    public NASWallHelper mHelper;

    public NASWallBatActivity() {

        // The helper is built in the constructor, before onCreate, so it already exists for every
        // lifecycle callback below.
        mHelper = new NASWallHelper(this);
    }

    @Override
    public void finish() {

        mHelper.onFinish();

        super.finish();
    }

    @Override
    public void onBackPressed() {

        // super.onBackPressed() is not called, so pressing back does only what the helper does.
        mHelper.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        mHelper.onCreate();
    }

    @Override
    public void onDestroy() {

        super.onDestroy();

        mHelper.onDestroy();
    }

    @Override
    public void onPause() {

        super.onPause();

        mHelper.onPause();
    }

    @Override
    public void onRestart() {

        super.onRestart();
    }

    @Override
    public void onResume() {

        super.onResume();

        mHelper.onResume();
    }

    @Override
    public void onStart() {

        super.onStart();
    }
}
