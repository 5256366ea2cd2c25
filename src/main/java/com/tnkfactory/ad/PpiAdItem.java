/*
 * Holds one pay-per-install style ad campaign that can be built from a server ValueObject, copied
 * from another AdItem, or rebuilt from a Parcel. Most getters return inherited fields directly,
 * while action type, points and point unit come from the first entry of campaignItems, so an item
 * with no campaign entries throws on those calls. gotoMarket and hasValidClick share click records
 * through ClickStore, keyed by appId. readFromParcel and writeToParcel must keep the same field
 * order, and the reward and join requests are passed straight to the superclass.
 */
package com.tnkfactory.ad;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.ViewGroup;

import com.tnkfactory.framework.vo.ValueObject;

import java.util.HashMap;
import java.util.Map;

public class PpiAdItem extends AdItem implements Parcelable {

    /**
     * Android's Parcelable contract needs this public static CREATOR field, which the platform
     * uses to rebuild items from a Parcel.
     */
    public static final Creator<PpiAdItem> CREATOR = new PpiAdItemCreator();
    /**
     * An appId of 0 marks an empty item: getErrorMessage then always returns the default message,
     * and PpiAdItemList drops such items when filtering.
     */
    PpiAdItem() {
        this.appId = 0;
        createdMillis = System.currentTimeMillis();
    }

    /**
     * createdMillis is not set here because readFromParcel restores the value that was written.
     */
    private PpiAdItem(Parcel in) {
        readFromParcel(in);
    }

    /**
     * The creation time is set after super(item), so the copy gets the current time rather than
     * the source item's time.
     */
    public PpiAdItem(AdItem item) {
        super(item);
        createdMillis = System.currentTimeMillis();
    }

    /**
     * The debug lines only read from vo; createdMillis records when this item was built, not any
     * time sent by the server.
     */
    public PpiAdItem(ValueObject vo) {
        setValues(vo);

        Logger.debug("app_nm : " + vo.getString("app_nm"));
        Logger.debug("actn_id : " + vo.getString("actn_id"));
        Logger.debug("clck_dt : " + vo.getLong("clck_dt"));
        Logger.debug("actn_dt : " + vo.getLong("actn_dt"));

        createdMillis = System.currentTimeMillis();
    }

    /**
     * Indexes into campaignItems, so it throws when the list has fewer than index + 1 entries; the
     * public getters always pass 0.
     */
    private int getActionType(int index) {
        return campaignItems.get(index).actionType;
    }

    private long getPointAmount(int index) {
        return campaignItems.get(index).pointAmount;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public int getActionType() {
        return this.getActionType(0);
    }

    public int getAdType() {
        return this.adType;
    }

    public int getAdvertiseType() {
        return this.advertiseType;
    }

    public String getAppDescription() {
        return this.appDescription;
    }

    public long getAppId() {
        return this.appId;
    }

    public String getAppPackage() {
        return this.appPackage;
    }

    public int getBadgeType() {
        return this.badgeType;
    }

    public String getBannerImageUrl() {
        return this.bannerImageUrl;
    }

    public int getCampnType() {
        return this.campnType;
    }

    /**
     * @return Complete date-time of this campaign
     */
    public long getCompleteDateTime() {
        return this.completeDateTime;
    }

    /**
     * Builds a new map on every call, keyed by the server-style short names, so changing the map
     * does not change the item. The action, point and description values come from the first
     * campaign entry.
     */
    public Map<String, Object> getData() {
        Map<String, Object> data = new HashMap<String, Object>();

        data.put("app_id", this.appId);
        data.put("app_nm", this.title);
        data.put("corp_desc", this.subtitle);
        data.put("os_type", this.osType);
        data.put("app_pkg", this.appPackage);
        data.put("updt_dt", this.updateDateTime);
        data.put("badge_tag", this.badgeType);
        data.put("no_inst", this.noInstall);
        data.put("bimg_url", this.bannerImageUrl);
        data.put("fad_url", this.featureImageUrl);
        data.put("img_dt", this.imageUpdateMillis);
        data.put("vdo_url", this.videoUrl);
        data.put("clck_url", this.clickUrl);
        data.put("free_yn", this.freeYn);
        data.put("tr_type", this.trType);
        data.put("ad_type", this.adType);

        data.put("actn_id", this.getActionType());
        data.put("pnt_unit", this.getPointUnit());
        data.put("pnt_amt", this.getPointAmount());
        data.put("actn_desc", this.campaignItems.get(0).actionDescription);
        data.put("user_desc", this.campaignItems.get(0).userDescription);

        data.put("weight", this.weight);

        data.put("webview_yn", this.webviewYn);

        return data;
    }

    // Maps the error code to a display message
    public String getErrorMessage() {

        // appId 0 wins over every error code. Otherwise code 0 means no error and returns null,
        // codes 2 and 9 share the default message, and 11 puts leftHour into the "{left_hour}"
        // placeholder, so leftHour must be non-null there. Any other code, for example 7, uses the
        // item's own errorMessage, or the fallback message when that is null.
        String errorMsg = null;

        if (appId == 0) {
            errorMsg = MessageStrings.getInstance().defaultMessage;
        } else {
            if (errorCode == 0) {
                errorMsg = null;
            } else if (errorCode == 2) {
                errorMsg = MessageStrings.getInstance().defaultMessage;
            } else if (errorCode == 1) {
                errorMsg = MessageStrings.getInstance().message1;
            } else if (errorCode == 4) {
                errorMsg = MessageStrings.getInstance().message4;
            } else if (errorCode == 9) {
                errorMsg = MessageStrings.getInstance().defaultMessage;
            } else if(errorCode == 6) {
                errorMsg = MessageStrings.getInstance().message6;
            } else if(errorCode ==3){
                errorMsg = MessageStrings.getInstance().message3;
            } else if(errorCode == 10){
                errorMsg = MessageStrings.getInstance().message10;
            } else if(errorCode == 5){
                errorMsg = MessageStrings.getInstance().message5;
            } else if(errorCode == 11){
                errorMsg = MessageStrings.getInstance().leftHourMessage.replace("{left_hour}", leftHour);
            } else {
                if(errorMessage != null)
                    errorMsg = errorMessage;
                else
                    errorMsg = MessageStrings.getInstance().fallbackMessage;
            }
        }

        return errorMsg;
    }

    public String getExtraDescription() {
        return this.extraDescription;
    }

    public int getExtraValue() {
        return this.extraValue;
    }

    public String getFeatureImageUrl() {
        return this.featureImageUrl;
    }

    public String getIconUrl() {
        return this.iconUrl;
    }

    public long getImageUpdateMillis() {
        return this.imageUpdateMillis;
    }

    public long getLastClickDateTime() {
        return this.lastClickDateTime;
    }

    public String getMarketId() {
        return this.marketId;
    }

    public String getMarketUrl() {

        return buildMarketUrl();
    }

    public long getPointAmount() {
        return this.getPointAmount(0);
    }

    /**
     * Reads the unit from the first campaign entry, not from the item-level pointUnit field that
     * the Parcel methods carry.
     */
    public String getPointUnit() {
        return this.campaignItems.get(0).pointUnit;
    }

    public String getSubtitle() {
        return this.subtitle;
    }

    public String getTitle() {
        return this.title;
    }

    public String getVideoUrl() {
        return this.videoUrl;
    }

    public boolean gotoMarket(Context context, ViewGroup adView) {
        return this.gotoMarket(context, adView, null);
    }

    /**
     * A null link counts as failure: the listener, if there is one, gets onFailure and false is
     * returned. A non-null link is saved to ClickStore together with the package, which is what
     * hasValidClick and the list's click filter later read.
     */
    public boolean gotoMarket(Context context, ViewGroup adView, AdLayout.OnCompleteListener listener) {

        boolean go = false;

        String market_url;

        // The ad view is passed on only when the campaign uses a web view
        if ("Y".equals(this.webviewYn)) {
            market_url = this.getMarketLink(context, adView, listener);
        } else {
            market_url = this.getMarketLink(context, null, listener);
        }

        if (market_url != null) {
            // The flag passed to ClickStore is true only when the first campaign entry's action
            // type is 0.
            ClickStore.save(context, this.appId, (this.getActionType() == 0), market_url, this.appPackage);
            go = true;
        } else if (listener != null) {
            listener.onFailure();
        }

        return go;
    }

    /**
     * With an expiry set, a click is valid while less than clickExpireHours × 3,600,000 ms have
     * passed. For example, 24 hours gives 86,400,000 ms, so a click 10 hours old is valid and one
     * 30 hours old is not. Without an expiry, any stored click time above 0 stays valid.
     */
    public boolean hasValidClick(Context context) {

        long clicked_time = ClickStore.getLastClickTime(context, this.appId);

        if (this.clickExpireHours > 0) {
            // clickExpireHours * 60 * 60 is computed as an int, and the 1000L factor turns the
            // product into a long before the millisecond multiply.
            return (System.currentTimeMillis() - clicked_time) < this.clickExpireHours * 60 * 60 * 1000L;
        } else {
            return clicked_time > 0;
        }
    }

    public boolean isFreeContents() {
        return "Y".equals(this.freeYn);
    }

    public boolean isInstalled(Context context) {
        // Web campaigns (osType "W") and items without a package are never reported as installed.
        if (this.appPackage != null && !"W".equals(this.osType)) {
            return PackageChecker.isPackageInstalled(context, this.appPackage);
        }

        return false;
    }

    public boolean isWebContents() {
        return "W".equals(this.osType);
    }

    public Bitmap loadFeaturedImage(Context context) {
        if (this.featureImageUrl == null) {
            return null;
        }

        // Returns null without a feature image URL. Otherwise imageUpdateMillis is passed to the
        // loader along with the URL.
        return ImageLoader.load(context, this.featureImageUrl, this.imageUpdateMillis);
    }

    /**
     * Must read fields in exactly the order writeToParcel writes them; a field added to one method
     * must be added at the same position in the other.
     */
    public void readFromParcel(Parcel in) {

        appId = in.readLong();
        this.adType = in.readInt();
        this.trType = in.readString();
        this.title = in.readString();
        this.subtitle = in.readString();
        this.appPackage = in.readString();
        this.osType = in.readString();
        this.appDescription = in.readString();
        this.extraDescription = in.readString();
        this.pointUnit = in.readString();
        this.pointAmount = in.readInt();
        this.pointStep = in.readInt();

        // The count written first tells how many AdCampaignItem entries follow. The list is
        // cleared beforehand, so reading into an existing item replaces its entries instead of
        // appending to them.
        int size = in.readInt();
        this.campaignItems.clear();
        for (int i = 0; i < size; i++) {
            campaignItems.add(new AdCampaignItem(in));
        }

        this.bannerImageUrl = in.readString();
        this.featureImageUrl = in.readString();
        this.imageUpdateMillis = in.readLong();
        this.videoUrl = in.readString();
        this.clickUrl = in.readString();
        this.openDate = in.readString();
        this.startDate = in.readString();
        this.endDate = in.readString();
        this.startTime = in.readString();
        this.endTime = in.readString();
        this.startHour = in.readInt();
        this.endHour = in.readInt();
        this.errorCode = in.readInt();
        this.errorMessage = in.readString();
        this.marketType = in.readString();
        this.marketId = in.readString();
        this.marketExtra = in.readString();
        this.webviewYn = in.readString();
        this.weight = in.readInt();
        this.createdMillis = in.readLong();
        this.extraValue = in.readInt();
        this.advertiseType = in.readInt();
        this.badgeType = in.readInt();
        this.campnType = in.readInt();
        this.iconUrl = in.readString();
        this.updateDateTime = in.readLong();
        this.lastClickDateTime = in.readLong();
        this.completeDateTime = in.readLong();
        this.noInstall = in.readString();
        this.freeYn = in.readString();
        this.clickExpireHours = in.readInt();
        this.leftHour = in.readString();
    }

    public int requestInfo(Context context, int adId) {

        return super.sendRequest(context, adId);
    }

    // 가입 요청
    public int requestJoin(Context context) {

        // The join request is sent with both numeric arguments set to 0 and the last argument
        // null.
        return super.sendJoinRequest(context, 0, 0, null);
    }

    // 참여 보상
    public int requestRewardForAttend(Context context) {
        return super.sendAttendReward(context);
    }

    // 설치 보상
    public int requestRewardForInstall(Context context) {
        return super.sendInstallReward(context);
    }

    // 동영상 재생 보상
    public int requestRewardForVideoView(Context context) {
        return super.sendVideoViewReward(context);
    }

    /**
     * The only setter here; the value goes into the Parcel and is returned by getExtraValue.
     */
    public void setExtraValue(int value) {
        this.extraValue = value;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {

        dest.writeLong(this.appId);
        dest.writeInt(this.adType);
        dest.writeString(this.trType);
        dest.writeString(this.title);
        dest.writeString(this.subtitle);
        dest.writeString(this.appPackage);
        dest.writeString(this.osType);
        dest.writeString(this.appDescription);
        dest.writeString(this.extraDescription);
        dest.writeString(this.pointUnit);
        dest.writeInt(this.pointAmount);
        dest.writeInt(this.pointStep);

        // The size goes in first so readFromParcel knows how many campaign entries to rebuild.
        dest.writeInt(this.campaignItems.size());
        for (int i = 0; i < campaignItems.size(); i++) {
            campaignItems.get(i).writeToParcel(dest, 0);
        }

        dest.writeString(this.bannerImageUrl);
        dest.writeString(this.featureImageUrl);
        dest.writeLong(this.imageUpdateMillis);
        dest.writeString(this.videoUrl);
        dest.writeString(this.clickUrl);
        dest.writeString(this.openDate);
        dest.writeString(this.startDate);
        dest.writeString(this.endDate);
        dest.writeString(this.startTime);
        dest.writeString(this.endTime);
        dest.writeInt(this.startHour);
        dest.writeInt(this.endHour);
        dest.writeInt(this.errorCode);
        dest.writeString(this.errorMessage);
        dest.writeString(this.marketType);
        dest.writeString(this.marketId);
        dest.writeString(this.marketExtra);
        dest.writeString(this.webviewYn);
        dest.writeInt(this.weight);
        dest.writeLong(this.createdMillis);
        dest.writeInt(this.extraValue);
        dest.writeInt(this.advertiseType);
        dest.writeInt(this.badgeType);
        dest.writeInt(this.campnType);
        dest.writeString(this.iconUrl);
        dest.writeLong(this.updateDateTime);
        dest.writeLong(this.lastClickDateTime);
        dest.writeLong(this.completeDateTime);
        dest.writeString(this.noInstall);
        dest.writeString(this.freeYn);
        dest.writeInt(this.clickExpireHours);
        dest.writeString(this.leftHour);
    }
}
