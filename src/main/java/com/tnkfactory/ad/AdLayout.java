/*
 * Holds the callback type that AdItem.getMarketLink accepts.
 */
package com.tnkfactory.ad;

public class AdLayout {

    /** Told when an ad's market link could not be opened. */
    public interface OnCompleteListener {
        void onFailure();
    }
}
