/*
 * Holds one app request's sender id and name, type id and data.
 */
package com.telvavan.hengine;

class FacebookRequest
{
	String mId;
	String mSenderName;
	int mTypeId;
	String mData;
}
