package com.cytenex.orientation;

import android.content.pm.ActivityInfo;
import android.content.res.Configuration;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;

/**
 * Cordova plugin with actions lockOrientation (argument 1, 2, 4 or 8) and unlockOrientation. Any
 * other action returns false.
 */
public class Orientation extends CordovaPlugin
{
    /**
     * These values are compared with ==, not as bit flags. Any other value, e.g. 3, locks to
     * landscape.
     */
    public static final int LANDSCAPE = 1;
    public static final int PORTRAIT = 2;
    public static final int LANDSCAPE_FLIPPED = 4;
    public static final int PORTRAIT_FLIPPED = 8;

    //Holds the orientation set by the lockOrientation function
    protected boolean orientationLocked = false;
    protected int lockedOrientation = -1;

    //Indicates if we are waiting for orientation change and contains requested orientation
    protected boolean configChange_listen = false;
    protected int configChange_orientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
    protected CallbackContext configChange_callback = null;

    @Override
   public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {

        boolean result = true;

        if("lockOrientation".equals(action))
        {
        	//Lock orientation
            lockOrientation(callbackContext, args.getInt(0));
        }
        else if("unlockOrientation".equals(action))
        {
        	//Unlock orientation
            unlockOrientation(callbackContext);
        }
        else
        {
            result = false;
        }

        return result;
   }
    
    /**
     * Completes the pending callback only once the new configuration matches; until then it stays
     * pending. State is cleared so later changes cannot call it again.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
    	//Check for config changes
    	//If we are waiting for an orientation change
    	if(configChange_listen)
    	{
    		//Check if the orientation has actually changed
    		if(checkOrientation(newConfig, configChange_orientation))
    		{
    			//The orientation has changed, call callback
    			configChange_callback.success();
    			
    			//Clear config changed variables
    			configChange_listen = false;
    			configChange_orientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
    			configChange_callback = null;
    		}
    	}
    }
    
    //Check if destOrientation is the same as current orientation
    protected boolean checkOrientation(Configuration config, int destOrientation)
    {
    	// An unlock asks for SCREEN_ORIENTATION_UNSPECIFIED, which always counts as a match and
    	// succeeds at once.
    	boolean same = true;
    	
    	//Check if a orientation was requested
    	if(destOrientation != ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED)
    	{
    		// Configuration reports only portrait or landscape, so normal and reversed cannot be
    		// told apart. While in landscape, REVERSE_LANDSCAPE already counts as the same.
    		int currentOrientation = config.orientation;
    		
    		//Check if currentOrientation is matches destOrientation
    		if(!((	currentOrientation == Configuration.ORIENTATION_LANDSCAPE &&
    				(destOrientation == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE || 
    				destOrientation == ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE)) ||
    			(	currentOrientation == Configuration.ORIENTATION_PORTRAIT &&
    				(destOrientation == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT || 
		            	destOrientation == ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT))))
    		{
    			same = false;
    		}
    	}
    	
    	return same;
    }
    
    protected void changeOrientation(int destOrientation, CallbackContext callbackContext)
    {
    	// When the portrait/landscape class already matches, no such change may follow, so success
    	// is sent right away instead of waiting.
    	Configuration config = this.cordova.getActivity().getResources().getConfiguration();
    	
    	//Check if we need to wait for an orientation change
    	if(checkOrientation(config, destOrientation))
    	{
    		//The orientation is already set, return success
    		this.cordova.getActivity().setRequestedOrientation(destOrientation);
    		callbackContext.success();
    	}
    	else
    	{
    		//Wait for the orientation change, answering an earlier request that still waits
    		if(this.configChange_callback != null)
    		{
    			this.configChange_callback.error("Orientation change superseded.");
    		}
    		this.configChange_listen = true;
    		this.configChange_callback = callbackContext;
    		this.configChange_orientation = destOrientation;
    		
    		//Change the orientation
    		this.cordova.getActivity().setRequestedOrientation(destOrientation);
    	}
    }
    
    /**
     * Relocking to the same value succeeds. A different value fails until unlockOrientation is
     * called.
     */
    protected void lockOrientation(CallbackContext callbackContext, int orientation)
    {
    	//Check if the screen orientation is already locked
    	if(orientationLocked)
    	{
    		//Screen orientation already locked, check if the wanted orientation is already locked
    		if(lockedOrientation == orientation)
    		{
    			//Wanted orientation is the same as the already locked orientation.
    			//Simply return success
    			callbackContext.success();
    		}
    		else
    		{
    			//Wanted orientations is not the same as the current orientation.
    			//Return error
    			callbackContext.error("Orientation already locked.");
    		}
    	}
    	else
    	{
    		//Screen orientation is not locked, change it.
    		//Set orientations 
    		lockedOrientation = orientation;
    		// Lock state is set before the change is requested, so it holds even while the
    		// callback is still pending.
    		orientationLocked = true;
    		
    		//Change orientation
    		int destOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
    		if(orientation == LANDSCAPE)
    		{
    			destOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
    		}
    		else if(orientation == PORTRAIT)
    		{
    			destOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
    		}
    		else if(orientation == LANDSCAPE_FLIPPED)
    		{
    			destOrientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
    		}
    		else if(orientation == PORTRAIT_FLIPPED)
    		{
    			destOrientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
    		}
    		
    		//Request the orientation change
    		changeOrientation(destOrientation, callbackContext);
    	}
    }
    
    protected void unlockOrientation(CallbackContext callbackContext)
    {
    	//Unlock the screen orientation
    	orientationLocked = false;
    	lockedOrientation = -1;
    	
    	//Let the system choose the screen orientation
    	changeOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, callbackContext);
    }
}
