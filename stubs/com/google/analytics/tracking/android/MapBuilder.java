// Stand-in for Google Analytics v3's MapBuilder: builds a hit as a map of measurement fields.
package com.google.analytics.tracking.android;

import java.util.HashMap;
import java.util.Map;

public class MapBuilder {
    private final Map<String, String> mFields = new HashMap<String, String>();

    private MapBuilder set(String field, Object value) {
        // A null label or other null value is stored as the text "null", where the library's
        // builder keeps null.
        mFields.put(field, String.valueOf(value));
        return this;
    }

    static MapBuilder createAppView(String screenName, String sessionControl) {
        return new MapBuilder().set("&t", "appview").set("&cd", screenName).set("&sc", sessionControl);
    }

    public static MapBuilder createEvent(String category, String action, String label, long value) {
        return new MapBuilder().set("&t", "event").set("&ec", category).set("&ea", action)
                .set("&el", label).set("&ev", value);
    }

    public static MapBuilder createTransaction(String transactionId, String affiliation, double revenue,
                                               double tax, double shipping, String currencyCode) {
        return new MapBuilder().set("&t", "transaction").set("&ti", transactionId).set("&ta", affiliation)
                .set("&tr", revenue).set("&tt", tax).set("&ts", shipping).set("&cu", currencyCode);
    }

    public static MapBuilder createItem(String transactionId, String name, String sku, String category,
                                        double price, long quantity, String currencyCode) {
        return new MapBuilder().set("&t", "item").set("&ti", transactionId).set("&in", name).set("&ic", sku)
                .set("&iv", category).set("&ip", price).set("&iq", quantity).set("&cu", currencyCode);
    }

    public Map<String, String> build() {
        return new HashMap<String, String>(mFields);
    }
}
