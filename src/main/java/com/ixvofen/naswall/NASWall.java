/*
 * Groups the offer wall's shared enum and callback interfaces as nested types, so callers refer to
 * them through one name. Each listener pairs a success method with an error method that carries an
 * int code. OnJoinAdListener adds OnComplete, and OnPurchaseItemListener adds OnNotEnoughPoint for
 * a purchase refused for lack of points.
 */
package com.ixvofen.naswall;

import java.util.ArrayList;

/**
 * The offer wall's public types: the target sex and the listeners that NASWallUser calls back.
 */
public final class NASWall {

    public enum SEX {
        SEX_ALL, SEX_MALE, SEX_FEMALE
    }

    public interface OnAdListListener {
        void OnSuccess(ArrayList<NASWallAdInfo> adList);

        void OnError(int errorCode);
    }

    public interface OnJoinAdListener {
        void OnSuccess(NASWallAdInfo adInfo, String url);

        void OnError(NASWallAdInfo adInfo, int errorCode);

        void OnComplete(NASWallAdInfo adInfo);
    }

    public interface OnAdDescriptionListener {
        void OnSuccess(NASWallAdInfo adInfo, String description);

        void OnError(NASWallAdInfo adInfo, int errorCode);
    }

    public interface OnUserPointListener {
        void OnSuccess(String userKey, int point, String unit);

        void OnError(String userKey, int errorCode);
    }

    public interface OnPurchaseItemListener {
        void OnSuccess(String userKey, String adKey, int adCount, int point, String unit);

        void OnNotEnoughPoint(String userKey, String adKey, int adCount);

        void OnError(String userKey, String adKey, int adCount, int errorCode);
    }
}
