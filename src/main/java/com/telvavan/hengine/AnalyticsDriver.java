/*
 * Forwards game analytics, A/B-test variations and in-app purchase reports to Google Analytics
 * (through EasyTracker) and Amazon Insights. All state lives in static fields, so onCreate must
 * run first to set the activity and build the Insights instance; onStart, onStop, onPause,
 * getVariation and createEvent use those fields without null checks. createEvent sends one event
 * to both services, while onPurchaseComplete finds price details in the stored Inventory, querying
 * the billing helper again when the SKU is missing, before reporting to both. Variation results
 * arrive through a callback and are passed to native code.
 */
package com.telvavan.hengine;

import android.app.Activity;
import android.util.Log;

import com.amazon.insights.AmazonInsights;
import com.amazon.insights.Event;
import com.amazon.insights.InsightsCallback;
import com.amazon.insights.InsightsCredentials;
import com.amazon.insights.InsightsHandler;
import com.amazon.insights.UserProfile;
import com.amazon.insights.Variation;
import com.amazon.insights.VariationSet;
import com.amazon.insights.monetization.GooglePlayMonetizationEventBuilder;
import com.telvavan.hengine.iab.IabException;
import com.telvavan.hengine.iab.IabHelper;
import com.telvavan.hengine.iab.Inventory;
import com.telvavan.hengine.iab.Purchase;
import com.telvavan.hengine.iab.SkuDetails;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;

public class AnalyticsDriver {
	
	/**
	 * One instance of this callback is shared by every getVariation call, so when it completes it
	 * looks up whatever project name was stored last.
	 */
	private static class GetVariationCallback extends InsightsCallback<VariationSet> {
		public String projectName;

		@Override
        public void onComplete(VariationSet variations) {
            // Picks this project's variation out of the returned set, then hands it to the native
            // side.
            Variation variation = variations.getVariation(projectName);
            Log.d( "HEngine", "Loaded Variation " + variation.getName() + " of project " + variation.getProjectName() );
            AnalyticsDriver.nativeOnVariationLoaded( variation );
        }		
	};
	
	static Activity mActivity = null;
	static AmazonInsights mInsightsInstance = null;
	static Inventory mInventory = null;
	static IabHelper mIabHelper = null;
	static GetVariationCallback _getVariationCallback = new GetVariationCallback();
	
	public static native void nativeOnVariationLoaded( Variation v );

	public static void onCreate(Activity aActivity) {
		mActivity = aActivity;
		// The keys are found by resource name at runtime, so string resources with these names
		// must exist in the app package, or getString fails on the missing identifier.
		int appKeyId = mActivity.getResources().getIdentifier("insights_appkey", "string", mActivity.getPackageName() ); 
		int privKeyId = mActivity.getResources().getIdentifier("insights_privkey", "string", mActivity.getPackageName() );
		
		InsightsCredentials credentials = AmazonInsights.newCredentials(
						mActivity.getString( appKeyId ), mActivity.getString( privKeyId ) );
		// The instance is built from the application context rather than from the activity itself.
		mInsightsInstance = AmazonInsights.newInstance(credentials, aActivity.getApplicationContext());
	}

	public static void onDestroy() {
		// Only the activity is cleared; the Insights instance, inventory and billing helper stay
		// set, and onPurchaseComplete reports nothing while the activity is null.
		mActivity = null;
	}

	public static boolean isAvailible() {
		return true;
	}

	public static void onStart() {
		EasyTracker.getInstance( mActivity.getApplicationContext() ).activityStart(mActivity);
	}

	public static void onStop() {
		EasyTracker.getInstance( mActivity.getApplicationContext() ).activityStop(mActivity);
	}
	
	public static void onPause() {
		// Flushes the events recorded by createAmazonEvent and reportPurchaseAmazon to the
		// Insights service.
		mInsightsInstance.getEventClient().submitEvents();
	}
	
	public static void getVariation( String aProjectName ) {
		InsightsHandler<VariationSet> handler =
	            mInsightsInstance.getABTestClient().getVariations(aProjectName);
		// The name is stored before the callback is attached, so it is in place when onComplete
		// reads it.
		_getVariationCallback.projectName = aProjectName;
		handler.setCallback( _getVariationCallback );
	}
	
	private static void createGoogleEvent(String aCategory, String aAction, String aLabel, long aValue) {
		EasyTracker.getInstance( mActivity.getApplicationContext() ).send(MapBuilder
			.createEvent(aCategory,     // Event category
			aAction,                // Event action
			aLabel,                // Event label
			aValue)            // Event value
			.build()
		);		
	}

	private static void createAmazonEvent(String aCategory, String aAction, String aLabel, long aValue ) {
		Event ev = mInsightsInstance.getEventClient().createEvent(aCategory);
		// Empty action and label are left off the Amazon event, and the label becomes a metric
		// name carrying the value: createEvent("level","win","score",120) records event "level"
		// with action "win" and metric score=120, while createEvent("start") records a bare
		// "start" event.
		if( !aAction.isEmpty() ) {						
			ev.addAttribute("action", aAction);
		}
		if( !aLabel.isEmpty() ) {						
			ev.addMetric(aLabel, aValue);
		}		
		mInsightsInstance.getEventClient().recordEvent(ev);		
	}

	public static void addUserDimensionAsNumber(String aDimension, long aValue ) {
		UserProfile userProfile = mInsightsInstance.getUserProfile();
		userProfile.addDimensionAsNumber(aDimension, aValue);
		Log.d("HEngine", "addUserDimensionAsNumber "+aDimension+":"+String.valueOf( aValue ) );
	}
	
	public static void createEvent( String aCategory, String aAction, String aLabel, long aValue ) {
		// Google receives all four values as given, including empty strings, while the Amazon path
		// drops empty ones.
		Log.d("HEngine", "createEvent "+aCategory+", "+aAction+", "+aLabel+", "+String.valueOf( aValue ) );
		createGoogleEvent( aCategory, aAction, aLabel, aValue );
		createAmazonEvent( aCategory, aAction, aLabel, aValue );
	}

	public static void createEvent( String aEventName ) {
		// Sends a name-only event with empty action and label and a value of zero.
		createEvent( aEventName, "", "", 0 );
	}

	private static void reportPurchaseGoogle( Purchase aPurchase, String aItemName, SkuDetails aSkuDetails ) {
	    String transactionId = aPurchase.getOrderId();
	    // Price in millionths of one monetary unit (micros)
	    
	    int revenue = aSkuDetails.getPriceAmountMicros();
	    String currencyCode = aSkuDetails.getPriceCurrencyCode();
	    // Billing prices are in micros, so dividing by 1,000000.0 turns 990000 into 0.99; unlike
	    // the Amazon path, this method needs non-null SKU details.
	    Log.d("HEngine", "reportPurchaseGoogle "+transactionId+","+String.valueOf( revenue/1000000.0 ) +","+currencyCode );
	    EasyTracker.getInstance( mActivity.getApplicationContext() ).send(MapBuilder
	    	.createTransaction(transactionId,    // (String) Transaction ID
	                       "In-app Store",   // (String) Affiliation
	                       revenue/1000000.0,          // (Double) Order revenue
	                       0.0,              // (Double) Tax
	                       0.0,              // (Double) Shipping
	                       currencyCode)        // (String) Currency code
	    	.build()
	    );
	    EasyTracker.getInstance( mActivity.getApplicationContext() ).send(MapBuilder
	    	.createItem(transactionId,       // (String) Transaction ID
	                aItemName,        // (String) Product name
	                aPurchase.getSku(),    // (String) Product SKU
	                "default",        // (String) Product category
	                revenue/1000000.0,              // (Double) Product price
	                1,                // (long) Product quantity
	                currencyCode)        // (String) Currency code
	    .build()
	    );
	}
	
	private static void reportPurchaseAmazon( Purchase aPurchase, String aItemName, SkuDetails aSkuDetails ) {
		String price = "";
		// With no details, the Amazon event carries an empty price string instead of failing.
		if( aSkuDetails != null ) {
			price = aSkuDetails.getPrice();
		}
		// The Amazon event takes the store's formatted price string, not the micros amount used
		// for Google.
		GooglePlayMonetizationEventBuilder monetizationEventBuilder = GooglePlayMonetizationEventBuilder.create(mInsightsInstance.getEventClient());

		Event purchaseEvent = monetizationEventBuilder
			    .withProductId(aItemName)
			    .withFormattedItemPrice(price)
			    .withQuantity(1)
			    .withTransactionId( aPurchase.getOrderId() )
			    .build();
		mInsightsInstance.getEventClient().recordEvent(purchaseEvent);		
	}
		
	/**
	 * The stored inventory is the first place onPurchaseComplete looks for price details.
	 */
	public static void setInventory( IabHelper aIabHelper, Inventory aInventory ) {
		mIabHelper = aIabHelper;
		mInventory = aInventory;
	}
	
	/**
	 * Reports a purchase only when an activity is set and an inventory has been stored; the SKU
	 * doubles as the item name sent to both services.
	 */
	public static void onPurchaseComplete( Purchase aPurchase ) {
		if( mActivity != null ) {
			String itemName = aPurchase.getSku();
			if( mInventory != null ) {
		    	SkuDetails skuDetails = null;
		    	if( mInventory.hasDetails( aPurchase.getSku() ) ) {
		    		skuDetails = mInventory.getSkuDetails( aPurchase.getSku() );	    		
		    		reportPurchaseGoogle(aPurchase, itemName, skuDetails );
		    		reportPurchaseAmazon(aPurchase, itemName, skuDetails );
		    	}
		    	else {
		    		if( mIabHelper != null ) {
		    			try {
							// On success the new inventory replaces the stored one, so later
							// purchases of this SKU find details without another query.
							Inventory inv = mIabHelper.queryInventory(true, null);
							if( inv != null && inv.hasDetails(aPurchase.getSku()) ) {
				    			skuDetails = inv.getSkuDetails( aPurchase.getSku() );
				    			reportPurchaseGoogle(aPurchase, itemName, skuDetails );
				    			reportPurchaseAmazon(aPurchase, itemName, skuDetails );
								setInventory(mIabHelper, inv);
							}
							else {
								Log.d("HEngine", "Failed to get sku details for purchase");
							}
						} catch (IabException e) {
							// The error is printed and the purchase goes unreported to either
							// service.
							e.printStackTrace();
						}
		    		}		    		
		    	}
			}
		}
	}
}
