/*
 * Sends Flurry analytics events: some are built and sent in one call, and others are assembled
 * step by step in two shared static fields. To build an event, call flurryCreateEvent, then any of
 * the add-parameter methods, then flurryCommitEvent. Parameters added before an event is created
 * are logged and dropped.
 */
package com.telvavan.hengine;

import android.os.Build;
import android.util.Log;

import com.flurry.android.FlurryAgent;

import java.util.HashMap;

public class FlurryUtil {

	public static HashMap<String, String> msEventParameters;
	public static String msEventName;
	
	static {
		
		msEventParameters = null;
		msEventName = null;
	}
	
	//  Sends info on the hardware and sighash combination we're running on
	// 
	public static void flurryEventInit() {

		HashMap<String, String> parameters = new HashMap<String, String>();

		parameters.put("Device", Build.DEVICE);
		parameters.put("Model", Build.MODEL);

		// Sighash is always reported as "none" here.
		String sighash_string = "none";
							
		parameters.put("Sighash", sighash_string);	   
		
		Log.i("flurryEventInit", "Sighash=" + sighash_string);
		
	    FlurryAgent.onEvent("Initialization", parameters);
	}

	// Setup the flurryEvent params
	// 
	public static void flurryCreateEvent(String aEventName) 
	{
		msEventParameters = new HashMap<String, String>();
		msEventName = aEventName;		
	}
	
	public static void flurryAddIntEventParameter(String aParameterName, int aValue) 
	{
		if (msEventParameters == null || msEventName == null)
		{
			Log.d("FlurryUtil", "Error: no event created");
		}
		else
		{
			// Values are stored as strings, and a repeated parameter name replaces the earlier
			// value.
			msEventParameters.put(aParameterName, String.valueOf(aValue));
		}
	}
	
	public static void flurryAddFloatEventParameter(String aParameterName, float aValue) 
	{
		if (msEventParameters == null || msEventName == null)
		{
			Log.d("FlurryUtil", "Error: no event created");
		}
		else
		{
			// String.valueOf gives the float's decimal text, e.g. 1.5f becomes "1.5".
			msEventParameters.put(aParameterName, String.valueOf(aValue));
		}
	}
	
	public static void flurryAddStringEventParameter(String aParameterName, String aValue) 
	{		
		if (msEventParameters == null || msEventName == null)
		{
			Log.d("FlurryUtil", "Error: no event created");
		}
		else
		{
			msEventParameters.put(aParameterName, aValue);
		}
	}

	public static void flurryCommitEvent()
	{
		Log.i("FlurryUtil", "Sending Event: " + msEventName + " with parameters: " + msEventParameters);

		// flurryCreateEvent must have run first, because msEventParameters is read here. An event
		// with no added parameters is sent by name alone.
		if (msEventParameters.size()>0)
		{
			FlurryAgent.onEvent(msEventName, msEventParameters);
		}
		else
		{
			FlurryAgent.onEvent(msEventName);
		}
	    
	    // After this, add calls are dropped until the next flurryCreateEvent.
	    msEventParameters = null;
	    msEventName = null;
	}
	
	//	Report which renderer we are using

	public static void flurryEventReportRenderer() {

		HashMap<String, String> parameters = new HashMap<String, String>();
		// Sent as its own event, apart from any event being built in the static fields.
		parameters.put("Renderer", GraphicsManager.getRendererString());
	    FlurryAgent.onEvent("Reporting Renderer", parameters);
	}
}
