/*
 * Holds one ad record and talks to the ad server on its behalf. setValues copies a server
 * ValueObject into the fields. The send methods call a /ppi path through SdkManager and keep the
 * returned code, message and hours left. getMarketLink sends a click before opening the market
 * page, and the copy constructor duplicates an item by reflection.
 */
package com.tnkfactory.ad;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.tnkfactory.framework.vo.ValueObject;

import org.json.JSONObject;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

/**
 * One ad with its campaign, as the ad server describes it. The send methods block: they call the
 * server, keep what its reply says and return its result code, -1 when the call fails.
 *
 * Date windows use "yyyyMMdd" (start_dt, end_dt), daily windows "HHmm" (start_tm, end_tm) and hours
 * of the day (start_hr, end_hr).
 */
public class AdItem {

    long appId;
    int adType;
    int advertiseType;
    int badgeType;
    int campnType;
    String trType;
    String title;
    String subtitle;
    String appPackage;
    String osType;
    String appDescription;
    String extraDescription;
    String iconUrl;
    String pointUnit;
    int pointAmount;
    int pointStep;
    /**
     * Holds exactly one entry after setValues; the copy constructor gives each copy a list of its
     * own.
     */
    List<AdCampaignItem> campaignItems = new ArrayList<AdCampaignItem>();
    String bannerImageUrl;
    String featureImageUrl;
    long imageUpdateMillis;
    String videoUrl;
    String clickUrl;
    long updateDateTime;
    long lastClickDateTime;
    long completeDateTime;
    String noInstall;
    String freeYn;
    String openDate;
    String startDate;
    String endDate;
    String startTime;
    String endTime;
    int startHour;
    int endHour;
    int clickExpireHours;
    /**
     * Result of the last send: the server's ret value, or -1 when the call or its parsing failed.
     */
    int errorCode;
    String errorMessage;
    /**
     * Set from left_hr on a successful reply; a failed call leaves the previous value in place.
     */
    String leftHour;
    String marketType;
    String marketId;
    String marketExtra;
    String webviewYn;
    int weight;
    long createdMillis;
    int extraValue;
    boolean clickValid;

    AdItem() {
    }

    /** Copies every field; the campaign items go into a list of this item's own. */
    AdItem(AdItem item) {
        try {
            // Static fields are skipped. Each instance field is copied by reference, so strings
            // are shared and campaignItems at first points to the source's list.
            for (Field field : AdItem.class.getDeclaredFields()) {
                if (!Modifier.isStatic(field.getModifiers())) {
                    field.set(this, field.get(item));
                }
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
        // Replaced after the loop, so adding to or clearing this item's list, as setValues does,
        // leaves the source untouched. The AdCampaignItem objects inside are still shared.
        campaignItems = new ArrayList<AdCampaignItem>(item.campaignItems);
    }

    void setValues(ValueObject vo) {
        // Each server key maps straight to one field. What a missing key yields depends on the
        // ValueObject getters.
        appId = vo.getLong("app_id");
        title = vo.getString("app_nm");
        subtitle = vo.getString("corp_desc");
        osType = vo.getString("os_type");
        appPackage = vo.getString("app_pkg");
        updateDateTime = vo.getLong("updt_dt");
        badgeType = vo.getInt("badge_tag");
        noInstall = vo.getString("no_inst");
        bannerImageUrl = vo.getString("bimg_url");
        featureImageUrl = vo.getString("fad_url");
        imageUpdateMillis = vo.getLong("img_dt");
        videoUrl = vo.getString("vdo_url");
        clickUrl = vo.getString("clck_url");
        freeYn = vo.getString("free_yn");
        trType = vo.getString("tr_type");
        adType = vo.getInt("ad_type");
        weight = vo.getInt("weight");
        webviewYn = vo.getString("webview_yn");
        lastClickDateTime = vo.getLong("clck_dt");
        completeDateTime = vo.getLong("actn_dt");
        appDescription = vo.getString("app_desc");
        extraDescription = vo.getString("ext_desc");
        iconUrl = vo.getString("icon_url");
        advertiseType = vo.getInt("adv_type");
        campnType = vo.getInt("campn_type");
        openDate = vo.getString("open_dt");
        startDate = vo.getString("start_dt");
        endDate = vo.getString("end_dt");
        startTime = vo.getString("start_tm");
        endTime = vo.getString("end_tm");
        startHour = vo.getInt("start_hr");
        endHour = vo.getInt("end_hr");
        clickExpireHours = vo.getInt("clck_exp_hr");
        errorMessage = vo.getString("err_msg");
        marketType = vo.getString("mkt_type");
        marketId = vo.getString("mkt_id");
        marketExtra = vo.getString("mkt_extra");

        pointUnit = vo.getString("pnt_unit");
        pointAmount = vo.getInt("pnt_amt");
        pointStep = vo.getInt("pnt_step");

        // Builds the single campaign entry from the same record. Its amount reads pnt_amt as a
        // long, while pointAmount above reads it as an int, and it reuses the item's point unit.
        AdCampaignItem campaignItem = new AdCampaignItem();
        campaignItem.actionType = vo.getInt("actn_id");
        campaignItem.pointAmount = vo.getLong("pnt_amt");
        campaignItem.pointUnit = pointUnit;
        campaignItem.actionDescription = vo.getString("actn_desc");
        campaignItem.userDescription = vo.getString("user_desc");
        // Clearing first makes setValues repeatable: calling it twice still leaves exactly one
        // campaign item.
        campaignItems.clear();
        campaignItems.add(campaignItem);
    }

    int sendRequest(Context context, int adId) {
        return send(context, "/ppi/info", "&ad_id=" + adId);
    }

    int sendJoinRequest(Context context, int actionType, int pointAmount, String extra) {
        // extra is URI-encoded and left out when null. For example, actionType 2, pointAmount 100
        // and a null extra give "&actn_id=2&pnt_amt=100".
        return send(context, "/ppi/join", "&actn_id=" + actionType + "&pnt_amt=" + pointAmount
                + ((extra != null) ? "&extra=" + Uri.encode(extra) : ""));
    }

    int sendAttendReward(Context context) {
        return send(context, "/ppi/reward", "&kind=attend");
    }

    int sendInstallReward(Context context) {
        return send(context, "/ppi/reward", "&kind=install");
    }

    int sendVideoViewReward(Context context) {
        return send(context, "/ppi/reward", "&kind=video");
    }

    /**
     * Every request starts with "app_id=" and the id, and each params string begins with "&". For
     * example, appId 7 with sendAttendReward sends "app_id=7&kind=attend".
     */
    private int send(Context context, String path, String params) {
        try {
            JSONObject reply = SdkManager.getInstance().request(context, path, "app_id=" + appId + params);
            // A reply without ret throws here and lands in the catch, so it also counts as -1.
            errorCode = reply.getInt("ret");
            errorMessage = reply.optString("err_msg", null);
            leftHour = reply.optString("left_hr", null);
        } catch (Exception e) {
            Logger.debug("request failed : " + e);
            errorCode = -1;
            errorMessage = null;
        }
        return errorCode;
    }

    String buildMarketUrl() {
        // marketId takes precedence over appPackage; with both null there is no link.
        String id = (marketId != null) ? marketId : appPackage;
        if (id == null) {
            return null;
        }
        // marketExtra is appended unencoded after an "&", so it must already be in query form,
        // such as "a=b".
        return "market://details?id=" + id + ((marketExtra != null) ? "&" + marketExtra : "");
    }

    /**
     * Sends the click and opens the market link: in a web view inside adView when one is given,
     * else by an Intent. Returns the link, or null when the click or the link fails.
     */
    String getMarketLink(Context context, ViewGroup adView, AdLayout.OnCompleteListener listener) {
        String link = buildMarketUrl();
        // The click must return ret 0 before anything opens. A nonzero code or -1 returns null and
        // leaves errorCode set for the caller to read.
        if (link == null || send(context, "/ppi/click", "") != 0) {
            return null;
        }

        if (adView != null) {
            // Each call adds a new WebView, and earlier ones stay in adView.
            WebView webView = new WebView(context);
            adView.addView(webView);
            webView.loadUrl(link);
        } else {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
            // A context that is not an Activity has no task to start into, so Android requires
            // FLAG_ACTIVITY_NEW_TASK.
            if (!(context instanceof Activity)) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            context.startActivity(intent);
        }
        return link;
    }
}
