package org.telegram.ui;

import android.app.ActivityGroup;
import android.app.LocalActivityManager;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import java.util.Random;

/**
 * An abstract class for dynamically instantiating 'activities' and placing them inside ViewGroups
 */
public abstract class AbstractInstantiatorActivityGroup extends ActivityGroup {
	
	/**
	 * The random tag keeps each activity id distinct, so LocalActivityManager starts a new
	 * activity rather than returning the one already running under that id. Results range from 0
	 * to Integer.MAX_VALUE - 1.
	 */
	protected int randomActivityTag() {
		return new Random().nextInt(Integer.MAX_VALUE);
	}
	
	/**
	 * Shows the specified Activity (represented by Class t) inside the ViewGroup container
	 * @param container The target container
	 * @param t The Class of the Activity e.g. Activity1.class
	 */
	public void showActivity(ViewGroup container, Class t) {
		showActivity(container, t, null);
	}
	
	/**
	 * Shows the specified Activity (represented by Class t) inside the ViewGroup container
	 * @param container The target container
	 * @param t The Class of the Activity e.g. Activity1.class
	 * @param bundle Extras passed to the Activity, or null
	 */
	public void showActivity(ViewGroup container, Class t, Bundle bundle) {
		Intent activityIntent = new Intent(this, t);
		
		if(bundle != null) {
			activityIntent.putExtras(bundle);
		}
		
		View decorView; // gets the DecorView instance for the newly launched Activity
		
		// With no container, the activity is never started and nothing is shown.
		if(container == null) {
			Log.e("InstantiatorActivity", "Container was not specified");
		} else {
			// For example "class org.telegram.ui.TransactionList_12345_activity".
			String activityName = t.toString()+"_"+randomActivityTag()+"_activity";
			LocalActivityManager localActivityManager = getLocalActivityManager();
			// The activity shown in this container before is destroyed, so only the new one lives on.
			if(container.getTag() != null) {
				localActivityManager.destroyActivity((String) container.getTag(), true);
			}
			container.setTag(activityName);
			Window window = localActivityManager.startActivity(activityName, activityIntent);
			
			if(window != null) {
				decorView = window.getDecorView();
			} else {
				decorView = null;
			}
			
			// Old views are removed even when the new window is null, which leaves the container
			// empty.
			if(container.getChildCount() > 0) { // remove any views that are already shown
				container.removeAllViews();
			}
			
			if(decorView != null) {
				container.addView(decorView);
			} else {
				Log.e("InstantiatorActivity", "Window Decoration View is null for tag "+activityName);
			}
		}
	}
}
