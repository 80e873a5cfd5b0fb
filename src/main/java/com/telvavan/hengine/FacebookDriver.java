package com.telvavan.hengine;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.facebook.FacebookException;
import com.facebook.FacebookRequestError;
import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.RequestBatch;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;
import com.facebook.model.GraphObject;
import com.facebook.model.GraphUser;
import com.facebook.widget.FacebookDialog;
import com.facebook.widget.WebDialog;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Static bridge between the native engine and the Facebook SDK. All state is static, so there is
 * one session view per process and onCreate must run before any other entry point.
 */
public class FacebookDriver {
	    
    // Facebook related variables
    //
    private static Activity mActivity;
    /**
     * Permissions compared against the session in checkPermissions. Nothing in this class adds to
     * it, so while it stays empty checkPermissions always returns false.
     */
    private static List<String> mRequiredPermissions = new ArrayList<String>();
    /**
     * Never written or read in this class.
     */
    private static String mDeepLinkRequestId;
    
    // User information that is cached in this class and sent to the C++ driver through native calls
    //
    static List<FacebookUser> mFriendList = new ArrayList<FacebookUser>();
    /**
     * Single shared instance reused for every user load. The native side receives this same object
     * each time, so fields change under any reference it keeps.
     */
    static FacebookUser mUser = new FacebookUser();
	
    // UiLifeCycle helper required by the Facebook SDK to handle session state and the universal login dialog
    //
    private static UiLifecycleHelper mFacebookUIHelper;

    
    // Check if the current session has all the required permissions set for this app
    //
    private static boolean checkPermissions(Session aSession) {
        // A null session is logged and treated as "nothing requested".
        if (aSession!=null) {
        	
        	// Loop through the existing permissions and check for required ones.
        	//
        	boolean allPerm = true;
     	    // Each required permission is searched linearly in the session's list. The cost is
     	    // O(required x granted), which is fine for the handful of permissions a session holds.
     	    List<String> perms = aSession.getPermissions();
     	    
     	    Log.d("HEngine", "Existing permissions: "+perms.toString());

     		for (int j=0; j<mRequiredPermissions.size(); ++j) {
     			boolean found = false;
     			for (int i=0; i<perms.size(); ++i) {
     				if (mRequiredPermissions.get(j).equals(perms.get(i))) {
     					found = true;
     	     				break;
     	     			}
     	     		}
     	     		if (!found) {
     	     			allPerm = false;
     	     			break;
     	     		}
     	     	}
     	     	
     	     	// Returns true only when a publish-permission request was started, so the caller
     	     	// knows a new login flow is pending. The permissions are requested as publish
     	     	// permissions, not read permissions.
     	     	if (allPerm==false) {
       	    		
       	    		Log.d("HEngine", "Requesting permissions: "+mRequiredPermissions.toString());
                    Session.NewPermissionsRequest newPermissionsRequest = new Session.NewPermissionsRequest(mActivity, mRequiredPermissions);
                    aSession.requestNewPublishPermissions(newPermissionsRequest);
                    
                    return true;
       	    	}
       	    else {
       	    		
       	    		return false;
       	    	}
       	    }
        else {
        
        	Log.d("HEngine", "Error: Session is null");
        	return false;
        }
	    }

    /**
     * Loads friends filtered by app-install status and Android device into mFriendList, then hands
     * the list to native code. It must run on the UI thread because loadFriendsInfo posts it
     * there.
     */
    static class LoadFriendsInfoRunnable implements Runnable {
	    
		private int mLimit;
		private boolean mExisting;
	    
		// The aExisting option, if TRUE will query for Facebook users who have the app installed and if FALSE
		// will query for Facebook users that do NOT have the app installed.
		//
	    public LoadFriendsInfoRunnable(int aLimit, boolean aExisting) {
	    	mLimit = aLimit;
	    	mExisting = aExisting;
	    }
	    
	    public void run() {
	    		
	    		// Without an opened session the request is skipped silently and no native callback
	    		// fires.
	    		if (FacebookDriver.isSignedIn()==false) {
	    			return;
	    		}

	    	   	// Make a FQL query for the device info and the app install check
			//
	    	   	Session session = Session.getActiveSession();
		   	
	    	   	// Clear out the friend list. We will fill it up again with the results from the FQL query.
	    	   	//
	    	   	mFriendList.clear();
		   	
	    	   	String limitstr = "";
	    	   	// A limit of zero or less means no LIMIT clause. The limit caps the friend id
	    	   	// subquery, not the final filtered result, so fewer than mLimit rows can come
	    	   	// back. For example, LIMIT 50 on friends with 10 matching Android app users yields
	    	   	// 10.
	    	   	if (mLimit>0) {
	    	   		limitstr = " LIMIT "+mLimit;
	    	   	}
		   	
	    	   	String query =  "SELECT uid, name, "+
						"devices, is_app_user "+
						"FROM user "+
						"WHERE uid IN (SELECT uid2 FROM friend WHERE uid1 = me()"+limitstr+") "+
						"AND is_app_user = "+(mExisting?"1 ":"0 ")+
						"AND \"Android\" IN devices "+ // confirm they have an Android device
						"ORDER BY profile_update_time DESC";
		    
	    	   	Bundle params = new Bundle();
	    	   	params.putString("q", query);
	        
	    	   	Log.d("HEngine", "FQL: "+query);

	    	   	// The callback runs later, after run() has already cleared mFriendList.
	    	   	// Overlapping loads can interleave their clears and adds in the shared list.
	    	   	Request friendsRequest = new Request(session, "/fql", params, HttpMethod.GET, new Request.Callback(){
				
	    	   		// Record the data from the result of this query into mFriendList
					// defined above.
					//
	    	   		@Override
	    	   		public void onCompleted(Response response) {
			
						// On error, native code is not notified and mFriendList stays empty from
						// the clear above.
						if (response.getError()!=null) {
							return;
						}
		        	    	
						Log.d("HEngine", "Result: "+response.toString());
						
						try {
				   			
							JSONObject json = response.getGraphObject().getInnerJSONObject();
						
							Log.d("HEngine", "Graph JSON: "+json.toString());
						      
							JSONArray array = json.getJSONArray("data");
					
							for (int i=0; i<array.length(); ++i) {
					    			FacebookUser friendInfo = new FacebookUser();
	
					    			JSONObject obj = array.getJSONObject(i);
				   			
					    			friendInfo.mId = obj.getString("uid");
					    			friendInfo.mFullName = obj.getString("name");
					    			// is_app_user is read as a string, and only the exact text
					    			// "true" counts as an existing user.
					    			friendInfo.mExistingUser = obj.getString("is_app_user").equals("true");
				    				friendInfo.mIsAndroidUser = false;
					    			// Check to see if any of the devices are Android.
					    			//
					    			JSONArray devices = obj.getJSONArray("devices");
				    			
					    			// A friend becomes an Android user if any device entry has os
					    			// equal to "Android", compared case-insensitively.
					    			for (int j=0; j<devices.length(); ++j) {
					    				if (devices.getJSONObject(j).getString("os").equalsIgnoreCase("Android"))
										{
				    							friendInfo.mIsAndroidUser = true;				    							
					    					break;
					    				}
				    				}
					    			
					    			mFriendList.add(friendInfo);
					    				    			
				    			}
				   			
					    		Log.d("HEngine", "Friend request complete (count="+mFriendList.size()+")");
							
					    		// The same static list object is passed on every call.
					    		FacebookDriver.nativeOnFriendsLoaded(mFriendList);
						}
						catch (JSONException e) {
				   			e.printStackTrace();
				   		}
	    	   		}
	    		});
			
	    	   	// Run the request asynchronously.
			//
	    	   	friendsRequest.executeAsync();
	    	}

	}
    
    // Called once at the start of the app. Handles restoring a user signed in state from the last time the app was closed.
    //
    public static void onCreate(Activity aActivity, Bundle savedInstanceState)
    {
	    // The activity is kept to run the Facebook work on the UI thread.
	    //
	    mActivity = aActivity;
	    
	    mFacebookUIHelper = new UiLifecycleHelper(aActivity, mStatusCallback);
	    mFacebookUIHelper.onCreate(savedInstanceState);
    }
    
    public static void onDestroy()
    {
    	mFacebookUIHelper.onDestroy();
	    mActivity = null;
    }
    
    public static void onPause()
    {
    	mFacebookUIHelper.onPause();
    }
    
    public static void onResume()
    {
    	Session session = Session.getActiveSession();
    	// Replays the current opened or closed state to the status callback on resume. This lets
    	// native code resync sign-in state changes that happened while paused.
    	if (session!=null && (session.isOpened() || session.isClosed())) {
    	    mStatusCallback.call(session, session.getState(), null);
    	}
    	
    	mFacebookUIHelper.onResume();
    }
 
    public static void onActivityResult(Activity aActivity, int requestCode, int resultCode, Intent data)
    {
    	// Call into the Facebook UI helper class to let the SDK handle the activity response
    	//
    	mFacebookUIHelper.onActivityResult(requestCode, resultCode, data, new FacebookDialog.Callback() {
	    
    		@Override
	        public void onError(FacebookDialog.PendingCall pendingCall, Exception error, Bundle data) {
    		}

    		@Override
    		public void onComplete(FacebookDialog.PendingCall pendingCall, Bundle data) {
    		}
    	});
    }
    
    public static void onSaveInstanceState(Bundle aOutState)
    {
	mFacebookUIHelper.onSaveInstanceState(aOutState);
    }

    /**
     * OPENED and OPENED_TOKEN_UPDATED both report signed in, and only CLOSED reports signed out.
     * Other states such as CLOSED_LOGIN_FAILED produce no native callback.
     */
    private static Session.StatusCallback mStatusCallback = new Session.StatusCallback() {
	
    	// Session states are listened for to set the signed in/out flags for these events.
    	//
    	@Override
    	public void call(Session aSession, SessionState aState, Exception exception) {
    		      	    
    		Log.d("HEngine", "Facebook SessionState: "+aState.toString());
	   
    		if (aState.equals(SessionState.OPENED_TOKEN_UPDATED)) {
    			FacebookDriver.nativeOnSignedIn();
    		}
    		else if (aState.equals(SessionState.OPENED)) {
    			FacebookDriver.nativeOnSignedIn();
    		}
    		else if (aState.equals(SessionState.CLOSED)) {
    			FacebookDriver.nativeOnSignedOut();
    		}
    	}
    };

    private static Runnable mRunSignIn = new Runnable() {
	
    	@Override
	public void run() {
    		
    		if (mActivity!=null) {
    			if (isSignedIn()==true) {
    				Log.d("HEngine", "Facebook already signed in");
    				FacebookDriver.nativeOnSignedIn();
    			} else {
    				Log.d("HEngine", "Facebook signing in");
    				Session session = Session.getActiveSession();
    				// With no open session a new login is started. Otherwise, the open session
    				// only gets a permission check.
    				if (session==null || session.isOpened()==false) {
    					Session.openActiveSession(mActivity, true, mStatusCallback);
    				} else {	    	
    					checkPermissions(session);	    	
	    			}
    			}
    		}
    	}
    };
      
    private static Runnable mRunSignOut = new Runnable() {
    		    				
    	@Override
    	public void run() {
    		// Native code always receives a signed-out callback even when already signed out. The
    		// real sign-out callback comes later from mStatusCallback on CLOSED.
    		if (isSignedIn()==false) {
    			Log.d("HEngine", "Facebook already signed out");
    			FacebookDriver.nativeOnSignedOut();
    		} else {
    			Log.d("HEngine", "Facebook signing out");
    			Session session = Session.getActiveSession();
	
    			if (session != null) {
    				session.closeAndClearTokenInformation();
    				Log.d("HEngine", "Facebook closing session");
    			}
    		}
    	}
    };
    
    public static boolean isShareDialogSupported() {
    	if (mActivity!=null) {
    		return FacebookDialog.canPresentShareDialog(mActivity, FacebookDialog.ShareDialogFeature.SHARE_DIALOG);
    }
    	return false;
    }
    
    public static void presentShareDialog(String aLink, String aName, String aCaption, String aPictureURL) {
	// Uses mActivity without a null check, so call this only between onCreate and onDestroy.
	FacebookDialog shareDialog = new FacebookDialog.ShareDialogBuilder(mActivity)
	    .setLink(aLink)
	    .setName(aName)
	    .setCaption(aCaption)
	    .setPicture(aPictureURL)
	    .build();
	mFacebookUIHelper.trackPendingDialogCall(shareDialog.present());
    }

    public static void signIn() {
    	// Sign-in work is always posted to the UI thread. mActivity must be set, or this throws
    	// NullPointerException.
    	mActivity.runOnUiThread(mRunSignIn);
    	
    }
    
    public static void signOut() {
    	mActivity.runOnUiThread(mRunSignOut);
    	
    }
    
    public static boolean isSignedIn() {
    	Session session = Session.getActiveSession();
	    return session != null && session.isOpened();
    }
    
    private static Runnable mRunLoadUserInfo = new Runnable() {
		
    	@Override
	public void run() {
    		if (FacebookDriver.isSignedIn()==false) {
    			return;
    		}

    		Session session = Session.getActiveSession();

    		// Fields are reset before the request so stale data is not reported. mExistingUser and
    		// mIsAndroidUser keep their previous values until success.
    		mUser.mFullName = "";
    		mUser.mId = "";

    		Request userRequest = Request.newMeRequest(session, new Request.GraphUserCallback() {

    			// callback after Facebook request call completes
    			// @param GraphUser represents the results of the Facebook request
    			// @param Response the raw response object. 
    			//
    			@Override
    			public void onCompleted(GraphUser aUser, Response aResponse) {

    				// If the response is successful
    				//
    				FacebookRequestError error = aResponse.getError();
    				if (error!=null) {
    					Log.d("HEngine", "Error with Facebook user info request");
    				} else if (session == Session.getActiveSession()) {
    					mUser.mId = aUser.getId();
    					mUser.mFullName = aUser.getName();
					mUser.mExistingUser = true;
					mUser.mIsAndroidUser = true;

					Log.d("HEngine", "Facebook user request complete: "+mUser.mId+" request successful: "+mUser.mFullName);

					FacebookDriver.nativeOnUserLoaded(mUser);
				}
    			}
    		});
		
		// Run the request asynchronously.
		//
		userRequest.executeAsync();
    	}
    };
    
    public static void loadUserInfo() {
    	mActivity.runOnUiThread(mRunLoadUserInfo);
    }
 
    public static void loadFriendsInfo(int aLimit, boolean aExisting)
    {
    	mActivity.runOnUiThread(new LoadFriendsInfoRunnable(aLimit, aExisting));
    }
    
    static class InviteDialogRunnable implements Runnable {
	    
		String mMessage;
		String mInviteeId;
		boolean mExcludeAppUsers;
		int mTypeId;
		String mData;
		
		// @param aMessage The message to send in the request dialog to the Facebook user.
		// @param aInviteeId The Facebook user ID of the person you are inviting. If this is an empty string then your app can select a recipient in the dialog.
		// @param aExcludeAppUsers If TRUE only non-app users can be selected from the recipient dialog.
		// @param aTypeId An id number set by the calling app that can be used to identify an apprequest for the app.
		// @param aData Extra data that the user sets that a recall for an apprequest can fetch back.
		// 
	    public InviteDialogRunnable(String aMessage, String aInviteeId, boolean aExcludeAppUsers, int aTypeId, String aData) {
	    	mMessage = aMessage;
	    	mInviteeId = aInviteeId;
	    	mExcludeAppUsers = aExcludeAppUsers;
	    	mTypeId = aTypeId;
	    	mData = aData;
	    }
	    
	    public void run() {
	    		
	    		if (FacebookDriver.isSignedIn()==false) {
	    			return;
	    		}
	    		
	    		Bundle params = new Bundle();
	    		params.putString("message", mMessage);
	    		// An empty invitee id omits "to", letting the user choose recipients. A null id
	    		// throws NullPointerException.
	    		if (mInviteeId.length()>0) {
	    			params.putString("to", mInviteeId);
	    		}
	
	    		// Set the general request typeid and data strings.
	    		//    		
	    		params.putString("data", "{\"typeid\":\""+mTypeId+"\",\"datastr\":"+JSONObject.quote(mData)+"}");
	    		
	    		if (mExcludeAppUsers) {
	    			params.putString("filters", "app_non_users");
	    		}
	    		
    			// Bring up the invite dialog with the parameters set here.
    			//   		        	
	    		WebDialog requestsDialog = (new WebDialog.RequestsDialogBuilder(mActivity, Session.getActiveSession(), params))
	    			
	    			.setOnCompleteListener(new WebDialog.OnCompleteListener() {
	            	 
		            	 // Callback method for the completion of the request dialog. This just gets called
		            	 // with a null error when the user completes an invite.
		            	 // 
		            	 @Override
		            	 public void onComplete(Bundle values, FacebookException error)
		            	 {
		            		 if (error!=null) {
		            	         // Error launching the dialog or sending the request.
		            			 Log.d("HEngine", "Facebook invite dialog error\n");
	            		} else {
	            			
	            			Log.d("HEngine", "Facebook invite dialog complete");
	            		}
	            	 }	        		 
	             })
		        
	             .build();
	    		
	    		// Bring up the invite dialog
	    		//     			
	    		requestsDialog.show();

		}
   
	}

    public static void showRequestDialog(String aMessage, String aInviteeId, boolean aExcludeAppUsers, int aTypeId, String aData) 
    {
    	mActivity.runOnUiThread(new InviteDialogRunnable(aMessage, aInviteeId, aExcludeAppUsers, aTypeId, aData));
    }

    static class QueryAppRequestsRunnable implements Runnable {
	    
		int mTypeId;
		
	    public QueryAppRequestsRunnable(int aTypeId) {
	    	mTypeId = aTypeId;
	    }

	    public void run() {
	    		
    			if (FacebookDriver.isSignedIn()==false) {
    				return;
    			}

    			Session session = Session.getActiveSession();
    		    
    			Bundle params = new Bundle();
    			// An empty-key parameter is added to the GET request.
    			params.putString("", "");

    			Request notifRequest = new Request(session, "/me/apprequests", params, HttpMethod.GET, new Request.Callback() {
	    				
    				public void onCompleted(Response response) {
	    				      
    					GraphObject graphObject = response.getGraphObject();
    					FacebookRequestError error = response.getError();
	    					
    					if ( graphObject!=null ) {
    						if (graphObject.getProperty("data")!=null) {
    							try {
    								List<FacebookRequest> requests = new ArrayList<FacebookRequest>();
    								JSONArray dataArray = (JSONArray)graphObject.getProperty("data");
	    								
    								Log.d("HEngine", "Getting Facebook requests");
	    								
    								for (int i=0; i<dataArray.length(); ++i) {
    									// Pick through the app requests and find the ones with the wanted typeid.
    									//
											JSONObject object = dataArray.getJSONObject(i);

											// Requests without a data field are skipped. Those
											// with data but no from or typeid throw and abort the
											// whole parse.
											if (object.has("data")) {
	    									JSONObject from = object.getJSONObject("from");

	    									// The data sent along is a JSON string in the message data field. This string has a typeid identifier that signals
	    									// which kind of request it is.
	    									//
	    									JSONObject datajson = new JSONObject(object.getString("data"));
	    									String typeid = datajson.getString("typeid");

	    									// Typeid is compared as text against the decimal form
	    									// of mTypeId.
	    									if (typeid.equals(Integer.toString(mTypeId))) {

												// Extract the data string for this type of request.
												//
												String dataStr = "";
												if (datajson.has("datastr")) {
													dataStr = datajson.getString("datastr");
												}

												FacebookRequest request = new FacebookRequest();
												request.mId = from.getString("id");
												request.mSenderName = from.getString("name");
												request.mTypeId = Integer.parseInt(typeid);
												request.mData = dataStr;

												requests.add(request);

												Log.d("HEngine", "Facebook apprequest: sender="+request.mSenderName+" typeid="+request.mTypeId+" data="+request.mData);
	    									}
	    								}
	    							} 
	    								
	    							// Called even when no request matches, with an empty list.
	    							FacebookDriver.nativeOnRequestsLoaded(requests);
	    								
	    						} catch (Exception e) {
	    			           		e.printStackTrace();
	    			           	}                	 
		                
    						} else if (error !=null ) {
    							Log.d("HEngine", "No data item found in Facebook response");
	    				   	}
	    				} else {
    						// An error occurred, handle the error
    						//
    						Log.d("HEngine", "Error getting Facebook graph object");
    					}
	    			}
	    		});
	    		    		    	   				    	    
    			// Run the request asynchronously.
    			//
    			notifRequest.executeAsync();
	    	}

    }

    public static void queryRequests(int aTypeId) 
    {	    
    	mActivity.runOnUiThread(new QueryAppRequestsRunnable(aTypeId));
    }

    static class DeleteAppRequestsRunnable implements Runnable {
	    
    	int mTypeId;
    	
    	public DeleteAppRequestsRunnable(int aTypeId) {
	    	mTypeId = aTypeId;
	    }

	    public void run() {
	    		
    			if (FacebookDriver.isSignedIn()==false) {
    				return;
    			}

    			Session session = Session.getActiveSession();

    			Bundle params = new Bundle();
    			params.putString("", "");

    			// The request list is fetched first, and only the ids whose typeid matches are
    			// deleted.
    			Request notifRequest = new Request(session, "/me/apprequests", params, HttpMethod.GET, new Request.Callback() {

        			public void onCompleted(Response response) {

        				GraphObject graphObject = response.getGraphObject();
    					FacebookRequestError error = response.getError();

    					if ( graphObject!=null ) {
    						if (graphObject.getProperty("data")!=null) {
    							try {
    								JSONArray dataArray = (JSONArray)graphObject.getProperty("data");
    								
    								Log.d("HEngine", "Batching Facebook request for deletion");
    									
    								// Deletes are batched into one call. Each delete's callback
    								// only logs, so native code is not told when deletion
    								// finishes.
    								RequestBatch requestBatch = new RequestBatch();
    									
    								for (int i=0; i<dataArray.length(); ++i) {
    									// Pick through the app requests and find the ones with the wanted typeid.
    									//
    									JSONObject object = dataArray.getJSONObject(i);

    									if (object.has("data")) {
    										JSONObject datajson = new JSONObject(object.getString("data"));
    										String typeid = datajson.getString("typeid");
    										String id = object.getString("id");

    										if (typeid.equals(Integer.toString(mTypeId))) {

    										    Log.d("HEngine", "Deleting: "+id+" (typeid="+typeid+")");
    												
    											// Set up a request for each app request that needs to be deleted.
    											//
    											Request request = new Request(Session.getActiveSession(), id, null, HttpMethod.DELETE, new Request.Callback() {
    					    						
    												public void onCompleted(Response response) {
    													Log.d("HEngine", "Facebook request deletion complete");		
    												}
    											});

    											// Accumulate these delete requests into one batch to send as a group.
    											//
    											requestBatch.add(request);

    										}
    									}
    								}
    									
    								// Execute the batch of notification clear requests
    								//
    								if (requestBatch.size()>0) {
    									requestBatch.executeAsync();	
    								}
    							    								
    							} catch (Exception e) {
    			           		e.printStackTrace();
    			           	}                	 
                			                
    						} else if (error !=null ) {
    							Log.d("HEngine", "No data item found in Facebook response");
    						}
    					} else {
    						// An error occurred, handle the error
    						//
    						Log.d("HEngine", "Error getting Facebook graph object");
    					}
        			}
    			});
    		    		    				    	    
    			// Run the request asynchronously.
    			//
    			notifRequest.executeAsync();
    		}

    }

    public static void clearRequests(int aTypeId) 
    {	    
    	mActivity.runOnUiThread(new DeleteAppRequestsRunnable(aTypeId));
    }
    
    public static native void nativeOnUserLoaded(FacebookUser aUser);
    public static native void nativeOnFriendsLoaded(List<FacebookUser> aFriends);
    public static native void nativeOnRequestsLoaded(List<FacebookRequest> aRequestData);
    public static native void nativeOnSignedIn();
    public static native void nativeOnSignedOut();
}
