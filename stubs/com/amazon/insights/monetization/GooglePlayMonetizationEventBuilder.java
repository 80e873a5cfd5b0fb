// Stand-in for Amazon Insights' Google Play purchase event builder: the event carries what was set.
package com.amazon.insights.monetization;

import com.amazon.insights.Event;
import com.amazon.insights.EventClient;

public class GooglePlayMonetizationEventBuilder {
    private final Event mEvent;

    private GooglePlayMonetizationEventBuilder(EventClient client) {
        mEvent = client.createEvent("_monetization.purchase");
    }

    public static GooglePlayMonetizationEventBuilder create(EventClient client) {
        return new GooglePlayMonetizationEventBuilder(client);
    }

    public GooglePlayMonetizationEventBuilder withProductId(String productId) {
        mEvent.addAttribute("_product_id", productId);
        return this;
    }

    public GooglePlayMonetizationEventBuilder withFormattedItemPrice(String formattedItemPrice) {
        mEvent.addAttribute("_item_price_formatted", formattedItemPrice);
        return this;
    }

    public GooglePlayMonetizationEventBuilder withQuantity(double quantity) {
        mEvent.addMetric("_quantity", quantity);
        return this;
    }

    public GooglePlayMonetizationEventBuilder withTransactionId(String transactionId) {
        mEvent.addAttribute("_transaction_id", transactionId);
        return this;
    }

    public Event build() {
        return mEvent;
    }
}
