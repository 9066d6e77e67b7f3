package com.welvelia.android.sbtconso.enabler.theme;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.welvelia.android.sbtconso.R;

/**
 * Toast showing its text in the custom toast layout.
 */

public class CustomToast extends Toast {

	/**
	 * Constructor
	 * 
	 * @param context
	 */
	public CustomToast(final Context context) {
		// Sets a default view so setText() works on a toast built with this constructor.
		super(context);
		final View view = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(
				R.layout.theme_custom_toast, null);
		setView(view);
	}

	/**
	 * Make a Toast that just contains a text view.
	 * 
	 * @param context
	 *            The context to use.
	 * @param resourceId
	 *            The resource identifier of the string resource to use. Can be
	 *            formatted text.
	 * @param duration
	 *            How long to display the message. Either {@link Toast#LENGTH_SHORT} or {@link Toast#LENGTH_LONG}
	 * 
	 * @return the toast container instance.
	 * @throws Resources.NotFoundException
	 *             if the resource can't be found.
	 */
	public static CustomToast makeCustom(final Context context, final int resourceId,
			final int duration) throws Resources.NotFoundException {
		// getText() keeps any styling in the string resource.
		return makeCustom(context, context.getResources().getText(resourceId), duration);

	}

	/**
	 * Make a Toast that just contains a text view.
	 * 
	 * @param context
	 *            The context to use.
	 * @param text
	 *            The text to show. Can be formatted text.
	 * @param duration
	 *            How long to display the message. Either {@link Toast#LENGTH_SHORT} or {@link Toast#LENGTH_LONG}
	 * 
	 */
	public static CustomToast makeCustom(final Context context, final CharSequence text, final int duration) {
		// The newly inflated view replaces the one set by the constructor.
		final CustomToast result = new CustomToast(context);
		final View view = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(
				R.layout.theme_custom_toast, null);
		final TextView tv = (TextView) view.findViewById(R.id.sfr_custom_toast_message);
		tv.setText(text);

		result.setView(view);
		result.setDuration(duration);
		return result;
	}

	/**
	 * Requires a view that contains the message TextView; otherwise throws the same message Toast
	 * uses.
	 */
	@Override
	public void setText(final int resourceId) {
		final View view = getView();
		if (view == null) {
			throw new RuntimeException("This Toast was not created with Toast.makeText()");
		}
		final TextView tv = (TextView) view.findViewById(R.id.sfr_custom_toast_message);
		if (tv == null) {
			throw new RuntimeException("This Toast was not created with Toast.makeText()");
		}
		tv.setText(resourceId);
	}

	/**
	 * Requires a view that contains the message TextView; otherwise throws the same message Toast
	 * uses.
	 */
	@Override
	public void setText(final CharSequence text) {
		final View view = getView();
		if (view == null) {
			throw new RuntimeException("This Toast was not created with Toast.makeText()");
		}
		final TextView tv = (TextView) view.findViewById(R.id.sfr_custom_toast_message);
		if (tv == null) {
			throw new RuntimeException("This Toast was not created with Toast.makeText()");
		}
		tv.setText(text);
	}

}
