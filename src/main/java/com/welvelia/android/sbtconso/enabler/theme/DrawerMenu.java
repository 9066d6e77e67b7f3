package com.welvelia.android.sbtconso.enabler.theme;

import android.content.Context;
import android.view.View;
import android.view.View.OnClickListener;

import com.welvelia.android.sbtconso.R;
import com.welvelia.android.sbtconso.utils.DebouncedClickListener;

import java.util.ArrayList;

/**
 * DrawerMenu<br>
 */
public class DrawerMenu {

	/**
	 * SelectionListener Listen to valid selection of buttons
	 */
	public interface SelectionListener {

		void onSelected(final int id);
	}

	/**
	 * TAG
	 */
	private static final String TAG = null;
	protected View drawerMenuView;
	/**
	 * Ids whose selected state this menu controls.
	 */
	public ArrayList<Integer> buttonIds = new ArrayList<Integer>();
	/**
	 * -1 means no click is waiting to be reported.
	 */
	int selectedId = -1;
	private boolean enabled = true;
	final OnClickListener button1Listener = new DebouncedClickListener(
			500) {
		@Override
		public void onDebouncedClick(final View v) {
			selectedId = v.getId();
			setSelectedButton(selectedId);
		}
	};

	final OnClickListener button2Listener = new DebouncedClickListener(
			500) {
		@Override
		public void onDebouncedClick(final View v) {
			selectedId = v.getId();
			setSelectedButton(selectedId);
		}
	};

	final OnClickListener button3Listener = new DebouncedClickListener(
			500) {

		@Override
		public void onDebouncedClick(final View v) {
			selectedId = v.getId();
			setSelectedButton(selectedId);

		}
	};

	final OnClickListener noOpListener = new OnClickListener() {

		@Override
		public void onClick(final View v) {
		}
	};
	protected SelectionListener selectionListener;

	/**
	 * Constructor
	 * 
	 * @param context
	 */
	public DrawerMenu(final Context context, final SelectionListener selectionListener) {
		this.selectionListener = selectionListener;
	}

	/**
	 * Notify change of buttons status
	 */
	void notifySelection() {

		// Fires only after a button click set selectedId. A direct call to setSelectedButton()
		// changes the highlight without notifying.
		if (selectedId >= 0) {

			if (this.selectionListener != null) {

				selectionListener.onSelected(selectedId);
			}
			// Reset so that one click is reported only once.
			selectedId = -1;

		}
	}

	/**
	 * Manually set the selected state of the given id to true. Set all the
	 * others to false.
	 * 
	 * @param id
	 */
	public void setSelectedButton(final int id) {

		// bindView() must run first, and every registered id must exist under the menu view.
		final ArrayList<Integer> buttonIds = this.buttonIds;
		final View drawerMenuView = this.drawerMenuView;

		for (final Integer buttonId : buttonIds) {
			int idl = buttonId;
			View v = drawerMenuView.findViewById(idl);
			v.setSelected(idl == id);
		}
		notifySelection();

	}

	/**
	 * Set the given views visibility
	 * 
	 * @param visibility
	 * @param ids
	 */
	public void setViewsVisibility(final int visibility, final int... ids) {
		final int len = ids.length;
		final View view = drawerMenuView;
		for (int i = 0; i < len; i++) {
			view.findViewById(ids[i]).setVisibility(visibility);
		}
		// The container also gets the visibility, so showing any listed view shows the whole menu,
		// but it stays shown while a registered button does.
		int containerVisibility = visibility;
		for (final Integer buttonId : buttonIds) {
			if (view.findViewById(buttonId).getVisibility() == View.VISIBLE) {
				containerVisibility = View.VISIBLE;
			}
		}
		view.setVisibility(containerVisibility);

	}

	/**
	 * Must be called before registerButtons(), setSelectedButton() or setViewsVisibility().
	 */
	public void bindView(final View drawerMenu,
			final boolean initBase) {
		drawerMenuView = drawerMenu.findViewById(R.id.drawerMenu);
	}

	/**
	 * Register buttons to the menu
	 * 
	 * @param ids
	 */
	public void registerButtons(final int... ids) {

		final View drawerMenuViewLocal = drawerMenuView;
		final ArrayList<Integer> buttonIdsLocal = buttonIds;
		// Every id is tracked for its selected state, but only the three layout_button ids get a
		// click listener.
		for (int i : ids) {
			buttonIdsLocal.add(i);

			if (i == R.id.layout_button1) {
				drawerMenuViewLocal.findViewById(i).setOnClickListener(
						button1Listener);
			}

			if (i == R.id.layout_button2) {
				drawerMenuViewLocal.findViewById(i).setOnClickListener(
						button2Listener);
			}

			if (i == R.id.layout_button3) {
				drawerMenuViewLocal.findViewById(i).setOnClickListener(
						button3Listener);
			}

		}

	}

}
