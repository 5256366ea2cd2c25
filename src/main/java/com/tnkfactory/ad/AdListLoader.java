/*
 * Loads ad lists through SdkManager and turns each JSON entry into a PpiAdItem via a ValueObject.
 * Both entry points share load, which returns whatever items parsed before any failure. Only
 * loadList then filters the result through refresh.
 */
package com.tnkfactory.ad;

import android.content.Context;

import com.tnkfactory.framework.vo.ValueObject;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Fetches ad item records from the ad server and makes a PpiAdItem of each.
 */
public class AdListLoader {

    /** The ads the user can take part in, filtered by PpiAdItemList.refresh. Empty on failure. */
    static PpiAdItemList loadList(Context context, int clientId, int category) {
        PpiAdItemList list = load(context, "/ppi/list", "client_id=" + clientId + "&category=" + category);
        list.refresh(context);
        return list;
    }

    /** The ads the user was rewarded for. */
    static PpiAdItemList loadRewardList(Context context) {
        return load(context, "/ppi/rewards", "");
    }

    private static PpiAdItemList load(Context context, String path, String params) {
        PpiAdItemList list = new PpiAdItemList();
        try {
            JSONObject reply = SdkManager.getInstance().request(context, path, params);
            // A missing items array throws before the loop and gives an empty list. A failure
            // partway keeps the items already added and skips the header message.
            JSONArray items = reply.getJSONArray("items");
            for (int i = 0; i < items.length(); i++) {
                list.add(new PpiAdItem(new ValueObject(items.getJSONObject(i))));
            }
            list.setHeaderMessage(reply.optString("hdr_msg", null));
        } catch (Exception e) {
            Logger.debug("list load failed : " + e);
        }
        return list;
    }
}
