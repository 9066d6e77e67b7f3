package com.welvelia.android.sbtconso.appmgr;

import android.view.View;
import android.widget.TextView;
import android.widget.ViewAnimator;

import com.welvelia.android.appmanager.BaseAppManagerActivity;
import com.welvelia.android.common.Page;
import com.welvelia.android.sbtconso.R;

/**
 * Gestionnaire de navigation au sein de l'application manager
 * - navigation entre ecrans
 * - gestion animations & transitions
 */
public class AppMgrNavigator {
    private static final String TAG = AppMgrNavigator.class.getSimpleName();

    /**
     * Activity parent de l'application manager
     */
    private BaseAppManagerActivity activity;

    /**
     * Gestionnaire de transition entre Wizard et dialog
     */
    private AppMgrViewAnimator animator;

    /**
     * Dialog du wizard
     */
    private AppMgrWizard wizard;

    /**
     * Vue courante au sein du switcher
     */
    private Page currentView;

    public AppMgrNavigator(BaseAppManagerActivity activity, ViewAnimator animator, View titleBar, TextView title) {
        this.activity = activity;
        // The animator given must be an AppMgrViewAnimator; any other ViewAnimator fails this
        // cast.
        this.animator = (AppMgrViewAnimator) animator;
        // The first page appears without a transition.
        this.animator.setAnimateFirstView(false);
        this.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                titleBar.setVisibility(View.VISIBLE);
                title.setText(R.string.app_name_majuscule);
            }
        });
        // Init wizard
        wizard = new AppMgrWizard(this.activity);
    }

    /**
     * Affichage du wizard
     */
    public void showWizard() {
        showView(wizard);
    }

    /**
     * Affichage d'une vue
     * @param module la vue a afficher
     */
    public void showView(final Page module) {
        final View view = module.getView();
        final int childCount = animator.getChildCount();

        // A view that is already attached is ignored, so showing the displayed page again does
        // nothing.
        if (view.getParent() == null) {
            animator.setViewTo(view);
            // When there are no children, getChildAt(-1) returns null, so there is no outgoing
            // view.
            animator.setViewFrom(animator.getChildAt(childCount - 1));
            if (module instanceof AppMgrWizard) {
                // Showing the wizard while it is already current returns before any animation is
                // set.
                if (currentView == null || !(currentView instanceof AppMgrWizard)) {
                    animator.setModeAnim(4);
                } else {
                    return;
                }
            } else {
                // Moving to any other page marks the wizard's current step as failed.
                wizard.showKoStatus();
                animator.setModeAnim(3);
            }
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // After release the animator is null, and a switch that is still queued is
                    // dropped, as is a second one queued for a view the first has attached.
                    if (animator != null && view.getParent() == null) {
                        animator.addView(view);
                        // childCount was read before addView, so the new view sits at that index.
                        // The older views at 0 to childCount-1 are then removed, leaving only the
                        // new one. For example, with 1 child the new view goes to index 1, is
                        // displayed, and the view at 0 is removed.
                        animator.setDisplayedChild(childCount);
                        animator.removeViews(0, childCount);
                        if (currentView instanceof InitAppDialog) {
                            ((InitAppDialog) currentView).clearLinkListeners();
                        }
                        // currentView changes only when this runnable runs. Until then goBack and
                        // release still see the previous page.
                        currentView = module;
                    }
                }
            });
        }
    }

    /**
     * Retourne le wizard
     * @return le wizard
     */
    public AppMgrWizard getWizard() {
        return wizard;
    }

    /**
     * Creation d'un InitAppDialog
     * @return le dialog laucher
     */
    public InitAppDialog createStepPanel() {
        return new InitAppDialog(activity);
    }

    /**
     * Methode de retour
     */
    public void goBack() {
        // Back from the wizard, or before any page is shown, closes the activity. Back from a
        // dialog is passed to its callback.
        if (currentView == null || currentView instanceof AppMgrWizard) {
            activity.finish();
        } else if (currentView instanceof InitAppDialog) {
            ((InitAppDialog) currentView).runCallback();
        }
    }

    /**
     * Clean des listener
     */
    public void release() {
        if (currentView != null) {
            if (currentView instanceof InitAppDialog) {
                ((InitAppDialog) currentView).clearLinkListeners();
            } else if (currentView instanceof AppMgrWizard) {
                ((AppMgrWizard) currentView).clearButtonListeners();
            }
        }
        // The references are cleared only after the current page's listeners are removed, since
        // that step needs the page.
        wizard = null;
        animator = null;
    }
}
