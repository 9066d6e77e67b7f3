/*
 * Builds a page from the default dialog layout and exposes setters for its header text and its
 * second link, plus an optional deferred callback. runCallback posts the callback through the
 * header view rather than calling it directly, and only after callbacks have been enabled with
 * setCallbackEnabled.
 */
package com.welvelia.android.sbtconso.appmgr;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.welvelia.android.appmanager.BaseAppManagerActivity;
import com.welvelia.android.common.Page;
import com.welvelia.android.sbtconso.R;

public class InitAppDialog implements Page {
	private static final String TAG = InitAppDialog.class.getSimpleName();

	BaseAppManagerActivity context;
	private TextView headerText;
	private TextView link1;
	private TextView link2;
	private View rootView;

	private ActionCallback callback = null;
	private boolean callbackEnabled = false;
	
	public InitAppDialog(BaseAppManagerActivity context) {
		super();
		this.context = context;
		LayoutInflater inflater=(LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE); 
		// Inflated with no parent, so the root's XML layout params are not applied; whoever shows
		// getView() decides where it is placed.
		rootView = inflater.inflate(R.layout.applicationmanager_dialog_default, null);
		
		headerText = (TextView) rootView.findViewById(R.id.display_init_app_header);
		link1 = (TextView) rootView.findViewById(R.id.display_init_app_link1);
		link2 = (TextView) rootView.findViewById(R.id.display_init_app_link2);
	}
	
	@Override
	public View getView() {
		return rootView;
	}
	
	public void setHeaderText(int resourceId) {
		headerText.setText(resourceId);
	}
	
	public void setLink2(int resourceId, View.OnClickListener l) {
		// A resourceId of 0 only hides the link: its text and any earlier listener stay attached
		// until clearLinkListeners is called.
		if(resourceId != 0) {
			link2.setText(resourceId);
			link2.setOnClickListener(l);
			link2.setVisibility(View.VISIBLE);
		} else {
			link2.setVisibility(View.GONE);
		}
	}
	
	public void setHeaderText(String text) {
		headerText.setText(text);
	}

	public void setCallbackEnabled(boolean enabled) {
		callbackEnabled = enabled;
	}
	
	
	public static abstract class ActionCallback {
		public abstract void execute();
	}

	public void clearLinkListeners() {
		link1.setOnClickListener(null);
		link2.setOnClickListener(null);
	}
	
	public void runCallback() {
		if (callbackEnabled && callback != null) {
			// Posting defers execute() to a later pass of the view's message queue, so the
			// callback never runs inside this call.
			headerText.post(new Runnable() {

				@Override
				public void run() {
					callback.execute();
				}
				
			});
		}
	}

}
