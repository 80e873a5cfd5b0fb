/*
 * Derives integer tokens from hashes of e-mail-shaped account names and of a device identifier,
 * and builds a device-specific name string from them. init must run first: it fills the static
 * hash list that verifyUserToken and getUserToken read, and each call appends again, so repeated
 * calls add duplicates.
 */
package com.telvavan.util;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.provider.Settings;

import java.util.ArrayList;
import java.util.regex.Pattern;

public class Security
{
	public static final Pattern EMAIL_ADDRESS_PATTERN = Pattern.compile("[a-zA-Z0-9\\+\\.\\_\\%\\-\\+]{1,256}\\@[a-zA-Z0-9][a-zA-Z0-9\\-]{0,64}(\\.[a-zA-Z0-9][a-zA-Z0-9\\-]{0,25})+");
	
	/**
	 * Filled only by init, in the order AccountManager returns accounts, and empty until then.
	 */
	private static ArrayList<Integer> mAccountHashes = new ArrayList<Integer>();
	
	
	/**
	 * Collecting hashes of the e-mail account names on the device
	 * @param aContext
	 */
	public static void init(Context aContext)
	{
		AccountManager aManager = AccountManager.get(aContext);
		Account[] aAccounts = aManager.getAccounts();
		
		for(Account aEachAccount : aAccounts)
		{
			if (EMAIL_ADDRESS_PATTERN.matcher(aEachAccount.name).matches())
			{	
				String aString = aEachAccount.name;
				mAccountHashes.add(new Integer(aString.hashCode()));
			}
		}
	}
	
	
	public static boolean verifyUserToken(Context aContext, int aUserToken)
	{
		// Check if there is at least one account for this user_id
		for(Integer aAccountId : mAccountHashes)
		{
			// The stored Integer is unboxed, so the values are compared numerically, not by
			// reference.
			if (aAccountId == aUserToken)
				return true;
		}
		return false;
	}
	
	
	public static int getUserToken(Context aContext)
	{
		// Pick the first e-mail account
		if (mAccountHashes.size() > 0)
			return mAccountHashes.get(0).intValue();
		return -4324325; // If none, use a fake number
	}
	
	
	public static int getDeviceToken(Context aContext)
	{
		//-------------------------------------------------------------------------------
		// Handling different API for retrieving device ID
		//-------------------------------------------------------------------------------
		String android_id = Settings.Secure.getString(aContext.getContentResolver(),Settings.Secure.ANDROID_ID); 
		
		SharedPreferences aPrefs = aContext.getSharedPreferences("vz4ifewn",0);
		int aMethod = aPrefs.getInt("aFkg45fd", 0);
		// Zero means no source has been chosen yet. The choice is made once and persisted, so
		// later calls reuse the same source even if the API level or ANDROID_ID changes.
		if (aMethod == 0)
		{
			if (Integer.parseInt(Build.VERSION.SDK) >= 9 && android_id != null)
				aMethod = 321321; // Use ANDROID_ID (API 9+)
			else
				aMethod = -87689; // Use Build.DEVICE
			
			SharedPreferences.Editor aEditor = aPrefs.edit();
			aEditor.putInt("aFkg45fd", aMethod);
			aEditor.commit();
		}
		// Any stored value other than 321321 selects Build.DEVICE.
		String android_id_equ = (aMethod == 321321) ? android_id : Build.DEVICE;
		
		return android_id_equ.hashCode();
	}
	
	
	public static String getDeviceObfuscatedName(Context aContext, String aBaseName)
	{
		//-------------------------------------------------------------------------------
		// Generating local obfuscated name
		//-------------------------------------------------------------------------------
		int aHash0 = getDeviceToken(aContext);
		int aHash1 = Build.MODEL.hashCode();
		// The addition wraps silently on int overflow. Integer.toOctalString treats the result as
		// unsigned, so the name never contains a minus sign.
		int aHash2 = (aHash0 + aHash1) ^ aBaseName.hashCode();
		
		// Adding suffix prefix
		String aVarHashName = "99" + Integer.toOctalString(aHash2) + "8578"; 
		
		return aVarHashName;
	}
}
