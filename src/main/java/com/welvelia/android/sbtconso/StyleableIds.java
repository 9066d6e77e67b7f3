/*
 * Holds the attribute ID arrays for several custom views together with constants giving each
 * attribute's position within its array. A view reads its styled attributes into a TypedArray
 * using an array and then looks values up with the matching index constant.
 */
package com.welvelia.android.sbtconso;

/**
 * Cette classe reprend les identifiants de tous les styleable créés dans le
 * projet.
 */
final public class StyleableIds {

	/**
	 * Tous les styleable du projet.
	 */
	final public static class Styleable {

		/**
		 * The order here fixes the index constants below: dotNeutralColor is at 0 and dotSpacing
		 * is at 3.
		 */
		final public static int[] DotIndicatorView = {
				R.attr.dotNeutralColor, R.attr.dotSelectionColor, R.attr.dotSize, R.attr.dotSpacing
		};

		/**
		 * Sorted by name, so drawer_handle is the fifth entry and SFRSlidingDrawer_drawer_handle
		 * is 4; inserting or reordering entries means renumbering the constants.
		 */
		final public static int[] SFRSlidingDrawer = {
				R.attr.drawer_allowSingleTap,
				R.attr.drawer_animateOnClick,
				R.attr.drawer_bottomOffset,
				R.attr.drawer_content,
				R.attr.drawer_handle,
				R.attr.drawer_handle_bar,
				R.attr.drawer_orientation
		};

		final public static int[] MenuContentLayout = {
			R.attr.mcl_horizontalDivider,
			R.attr.mcl_maxItemsPerRow,
			R.attr.mcl_maxRows,
			R.attr.mcl_rowHeight,
			R.attr.mcl_verticalDivider
		};


		/**
		 * Empty, so no styled attribute is read through this array and it has no index constants.
		 */
		final public static int[] TabWidget = {};

		public static final int DotIndicatorView_dotNeutralColor = 0;
		public static final int DotIndicatorView_dotSelectionColor = 1;
		public static final int DotIndicatorView_dotSize = 2;
		public static final int DotIndicatorView_dotSpacing = 3;

		/**
		 * These are listed out of numeric order but must equal each attribute's position in the
		 * SFRSlidingDrawer array.
		 */
		public static final int SFRSlidingDrawer_drawer_handle = 4;
		public static final int SFRSlidingDrawer_drawer_handle_bar = 5;
		public static final int SFRSlidingDrawer_drawer_allowSingleTap = 0;
		public static final int SFRSlidingDrawer_drawer_animateOnClick = 1;
		public static final int SFRSlidingDrawer_drawer_bottomOffset = 2;
		public static final int SFRSlidingDrawer_drawer_content = 3;
		public static final int SFRSlidingDrawer_drawer_orientation = 6;

		public static final int MenuContentLayout_mcl_horizontalDivider = 0;
		public static final int MenuContentLayout_mcl_maxItemsPerRow = 1;
		public static final int MenuContentLayout_mcl_maxRows = 2;
		public static final int MenuContentLayout_mcl_rowHeight = 3;
		public static final int MenuContentLayout_mcl_verticalDivider = 4;
	}

}
