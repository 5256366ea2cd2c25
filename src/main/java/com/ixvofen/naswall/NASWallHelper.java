/*
 * Drives a plain, code-built offer-wall screen for a host Activity, which forwards its lifecycle
 * calls here. onCreate reads the Intent extras, builds a scroll view with a status line over a
 * vertical list and registers the battery receiver. It then waits for the advertising id before
 * asking NASWallUser for the ad list. Rows are rebuilt from each list reply. Tapping a row calls
 * joinAd: on success it opens the returned URL, and on error it shows the code in the status line.
 * onResume asks NASWallUser for an install check each time the screen returns.
 */
package com.ixvofen.naswall;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * The offer-wall screen behind NASWallBatActivity. Its views are built in code. The Intent's
 * extras give the app key ("appKey"), user id ("userId"), user data ("userData"), target age
 * ("targetAge"), target sex ("sex", a NASWall.SEX name) and whether to hide ads over their cap
 * ("hideOverCap").
 */
public class NASWallHelper {

    private final Activity activity;
    private LinearLayout adListView;
    private TextView statusView;
    private String appKey;
    private String userData;
    /**
     * Derived from the screen-size bits of the configuration and sent with both the list request
     * and the install check.
     */
    private boolean isTablet;

    public NASWallHelper(Activity activity) {
        this.activity = activity;
    }

    public void onCreate() {
        final Intent intent = activity.getIntent();
        appKey = intent.getStringExtra("appKey");
        userData = intent.getStringExtra("userData");
        // The SCREENLAYOUT_SIZE values are ordered, so both large and xlarge screens count as
        // tablets, while a normal phone screen gives false.
        isTablet = (activity.getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;

        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        statusView = new TextView(activity);
        root.addView(statusView);
        adListView = new LinearLayout(activity);
        adListView.setOrientation(LinearLayout.VERTICAL);
        root.addView(adListView);
        // The ScrollView wraps the whole column because a ScrollView holds a single child.
        ScrollView scrollView = new ScrollView(activity);
        scrollView.addView(root);
        activity.setContentView(scrollView);

        NASWallUser.registerBatteryReceiver(activity);
        // The list request is made only from this lookup's OnSuccess, so the ad list depends on
        // the advertising id being read first.
        NASWallUser.fetchAdvertisingId(activity, new NASWallUser.OnUserAdvIdListener() {
            @Override
            public void OnSuccess() {
                String sex = intent.getStringExtra("sex");
                // A missing "sex" extra means SEX_ALL, while a value that is not an enum constant
                // name makes valueOf throw. targetAge defaults to 0 and hideOverCap to false.
                NASWallUser.requestAdList(activity, appKey, isTablet, intent.getStringExtra("userId"), userData,
                        intent.getIntExtra("targetAge", 0), (sex != null) ? NASWall.SEX.valueOf(sex) : NASWall.SEX.SEX_ALL,
                        intent.getBooleanExtra("hideOverCap", false), new NASWall.OnAdListListener() {
                            @Override
                            public void OnSuccess(ArrayList<NASWallAdInfo> adList) {
                                showAds(adList);
                            }

                            @Override
                            public void OnError(int errorCode) {
                                statusView.setText("Error " + errorCode);
                            }
                        });
            }
        });
    }

    private void showAds(ArrayList<NASWallAdInfo> adList) {
        // Clears the status and all old rows first, so a later list replaces the rows rather than
        // appending to them. An empty list leaves an empty screen.
        statusView.setText("");
        adListView.removeAllViews();
        // adInfo is final so that each row's click listener captures its own ad.
        for (final NASWallAdInfo adInfo : adList) {
            TextView row = new TextView(activity);
            row.setPadding(16, 16, 16, 16);
            row.setText(adInfo.getTitle() + "\n" + adInfo.getAdTypeName() + "\n"
                    + adInfo.getReward() + " " + adInfo.getRewardUnit() + " | " + adInfo.getPriceText());
            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    joinAd(adInfo);
                }
            });
            adListView.addView(row);
        }
    }

    private void joinAd(NASWallAdInfo adInfo) {
        NASWallUser.joinAd(activity, appKey, adInfo, userData, new NASWall.OnJoinAdListener() {
            @Override
            public void OnSuccess(NASWallAdInfo adInfo, String url) {
                // Started from the Activity itself, so no new-task flag is needed.
                activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
            }

            @Override
            public void OnError(NASWallAdInfo adInfo, int errorCode) {
                statusView.setText("Error " + errorCode);
            }

            @Override
            public void OnComplete(NASWallAdInfo adInfo) {
            }
        });
    }

    public void onResume() {
        // Runs on every resume, including the first one right after onCreate, so returning from an
        // ad's app triggers a check.
        NASWallUser.requestInstallCheck(activity, appKey, isTablet);
    }

    public void onPause() {
    }

    public void onBackPressed() {
        activity.finish();
    }

    public void onFinish() {
    }

    public void onDestroy() {
    }
}
