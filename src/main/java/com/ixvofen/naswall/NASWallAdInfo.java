/*
 * Holds one offer-wall ad. The constructor takes every field at once, and only joinStatus can
 * change afterwards. NASWallHelper reads the title, type name, reward, unit and price text to
 * build each row. It passes the object back to NASWallUser.joinAd when the row is tapped.
 */
package com.ixvofen.naswall;

/**
 * One ad of the offer wall, as requestAdList builds it from the list reply.
 */
public class NASWallAdInfo {

    /**
     * The class itself never moves an ad between these states; callers do it through
     * setJoinStatus.
     */
    public enum JoinStatus {
        NO_JOIN, JOIN, COMPLETE
    }

    private int adId;
    private String adKey;
    private String packageName;
    private String title;
    private String introText;
    private String adTypeName;
    private String iconUrl;
    private String priceText;
    private int adType;
    private int reward;
    private String rewardUnit;
    private JoinStatus joinStatus;
    private boolean isOnline;
    private boolean isAppRunChecked;
    private boolean isOverChargeLimitTime;
    private int timeChargeTypeId;
    private int timeChargeCount;
    private int timeChargeMaxCount;

    /**
     * adType is the charge type id (AD_TYPE_CHARGE_ID); adTypeName is the text shown for the type.
     */
    public NASWallAdInfo(int adId, String adKey, String packageName, String title, String introText,
            String adTypeName, String iconUrl, String priceText, int adType, int reward, String rewardUnit,
            JoinStatus joinStatus, boolean isOnline, boolean isAppRunChecked, boolean isOverChargeLimitTime,
            int timeChargeTypeId, int timeChargeCount, int timeChargeMaxCount) {
        // Stores the arguments as given, with no null or range checks. A null title or unit
        // therefore reaches NASWallHelper's row text as the string "null".
        this.adId = adId;
        this.adKey = adKey;
        this.packageName = packageName;
        this.title = title;
        this.introText = introText;
        this.adTypeName = adTypeName;
        this.iconUrl = iconUrl;
        this.priceText = priceText;
        this.adType = adType;
        this.reward = reward;
        this.rewardUnit = rewardUnit;
        this.joinStatus = joinStatus;
        this.isOnline = isOnline;
        this.isAppRunChecked = isAppRunChecked;
        this.isOverChargeLimitTime = isOverChargeLimitTime;
        this.timeChargeTypeId = timeChargeTypeId;
        this.timeChargeCount = timeChargeCount;
        this.timeChargeMaxCount = timeChargeMaxCount;
    }

    public String getAdKey() {
        return adKey;
    }

    public String getPackageName() {
        return packageName;
    }

    public String getTitle() {
        return title;
    }

    public String getAdTypeName() {
        return adTypeName;
    }

    public String getPriceText() {
        return priceText;
    }

    public int getAdType() {
        return adType;
    }

    public int getReward() {
        return reward;
    }

    public String getRewardUnit() {
        return rewardUnit;
    }

    public JoinStatus getJoinStatus() {
        return joinStatus;
    }

    /**
     * Changes only this object and notifies no one. A view already showing the ad keeps its old
     * text until the caller redraws it.
     */
    public void setJoinStatus(JoinStatus joinStatus) {
        this.joinStatus = joinStatus;
    }

    public boolean isAppRunChecked() {
        return isAppRunChecked;
    }

    public int getTimeChargeTypeId() {
        return timeChargeTypeId;
    }
}
