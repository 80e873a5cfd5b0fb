package com.telvavan.hengine;

/**
 * Holds one Facebook user's id, name and app-user and Android flags.
 */
class FacebookUser
{
	String mId;
	String mFullName;	
	boolean mExistingUser;
	boolean mIsAndroidUser;
}
