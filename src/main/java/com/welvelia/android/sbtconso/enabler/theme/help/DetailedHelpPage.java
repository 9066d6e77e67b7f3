/*
 * Builds a help screen from an inflated layout: a header text and a block container of alternating
 * head and description text views. setBlockTexts takes resource ids in head/description pairs. It
 * fills the existing children in order, hides any children left over, and inflates new
 * head/description pairs when the container has too few. A resource id of 0 hides the matching
 * view instead of setting text, both for the header and for block entries.
 */
package com.welvelia.android.sbtconso.enabler.theme.help;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welvelia.android.common.Page;
import com.welvelia.android.sbtconso.R;

/**
 * Help page view container
 */
public class DetailedHelpPage implements Page {
    protected static final String TAG = null;

    /**
     * The page rootView
     */
    private View rootView;

    /**
     * Header view
     */
    private final TextView headerView;

    /**
     * Children are read as TextViews in head, description order, so anything added here must keep
     * that alternation and type.
     */
    private LinearLayout blockLayout;

    /**
     * Basic help initialization
     * @param context     Application context
     */
    public DetailedHelpPage(Context context) {
        // Inflate view
        final LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.rootView = inflater.inflate(R.layout.theme_help_detailed, null);

        // References views
        this.headerView = (TextView) this.rootView.findViewById(R.id.helpscreen_header);
        this.blockLayout = (LinearLayout) this.rootView.findViewById(R.id.helpscreen_block1);
    }


    /**
     * Shared by the block loops. An id of 0 hides the view so an unused slot takes no space. Any
     * other id also makes the view visible again in case an earlier call hid it.
     */
    private static void setTextOrHide(TextView textView, int textResId) {
        if (textResId != 0) {
            textView.setText(textResId);
            textView.setVisibility(View.VISIBLE);

        } else {
            textView.setVisibility(View.GONE);
        }
    }

    /**
     * Appends one head and one description, so the child count grows by two and the new pair is
     * always the last two children.
     */
    private void addBlockViews() {
        LayoutInflater inflater = (LayoutInflater) rootView.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        TextView head = (TextView) inflater.inflate(R.layout.theme_help_head, null);
        TextView description = (TextView) inflater.inflate(R.layout.theme_help_description, null);
        blockLayout.addView(head);
        blockLayout.addView(description);
    }

    @Override
    public View getView() {
        return this.rootView;
    }

    /**
     * Set header text
     * @param text  Text Resource ID
     */
    public void setHeaderText(int text) {
        if (text != 0) {
            headerView.setText(text);
            headerView.setVisibility(View.VISIBLE);
        } else {
            headerView.setVisibility(View.GONE);
        }
    }

    /**
     * Set block texts, given as pairs of head and description resource IDs
     * @param texts  Text Resource IDs
     */
    public void setBlockTexts(int... texts) {
        if (texts == null) {
            return;
        }
        int viewCount = blockLayout.getChildCount();
        int blockCount = texts.length;
        int i;
        // Example: 6 children and 4 ids fill children 0 to 3 here and hide children 4 and 5; 4
        // children and 6 ids take the other branch.
        if (viewCount - blockCount >= 0) {
            // Fill existing views
            for (i = 0; i < blockCount - 1; i++, i++) {
                TextView headView = (TextView) blockLayout.getChildAt(i);
                setTextOrHide(headView, texts[i]);
                TextView textView = (TextView) blockLayout.getChildAt(i + 1);
                setTextOrHide(textView, texts[i + 1]);
            }
            // Hide extra views
            for (i = blockCount; i < viewCount; i++) {
                blockLayout.getChildAt(i).setVisibility(View.GONE);
            }
        } else {
            // Fill existing views
            for (i = 0; i < viewCount - 1; i++, i++) {
                TextView headView = (TextView) blockLayout.getChildAt(i);
                setTextOrHide(headView, texts[i]);
                TextView textView = (TextView) blockLayout.getChildAt(i + 1);
                setTextOrHide(textView, texts[i + 1]);
            }
            int j;
            // Add missing views
            for (j = viewCount; j < blockCount - 1; j++, j++) {
                addBlockViews();

                int count = blockLayout.getChildCount();
                TextView headView = (TextView) blockLayout.getChildAt(count - 2);
                setTextOrHide(headView, texts[j]);
                TextView textView = (TextView) blockLayout.getChildAt(count - 1);
                setTextOrHide(textView, texts[j + 1]);
            }
        }
    }
}
