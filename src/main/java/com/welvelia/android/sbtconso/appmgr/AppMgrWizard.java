package com.welvelia.android.sbtconso.appmgr;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.welvelia.android.app.module.Module;
import com.welvelia.android.common.Page;
import com.welvelia.android.sbtconso.R;
import com.welvelia.android.widget.HardListView;

import java.util.ArrayList;

/**
 * Dialog de l'application manager de demarrage
 * Cet ecran se presente comme un wizard, l'utilisateur voit les differentes phases de
 * demarrage de l'application manager
 */
public class AppMgrWizard implements Page {

    private static final String TAG = AppMgrWizard.class.getSimpleName();

    /**
     * Etape courante du wizard
     */
    public int currentStep = 0;

    /**
     * Liste des etapes du wizard
     */
    final ArrayList<WizardStep> steps = new ArrayList<WizardStep>();

    /**
     * Activity du gestionnaire de navigation
     */
    Activity activity;

    /**
     * Vue principale du dialog
     */
    private View rootView;

    /**
     * TextView d'intro
     */
    private TextView welcomeText;

    /**
     * Textview d'etat de la tache
     */
    private TextView descriptionText;

    /**
     * Barre de progression
     */
    private ProgressBar progressBar;

    /**
     * Liste afficher la liste des etapes du wizard
     */
    private HardListView stepsList;

    /**
     * Layout d'affichage des erreurs
     */
    private ViewGroup errorLayout;

    /**
     * TextView d'affichage du titre de l'erreur si non null
     */
    final TextView errorTitle;

    /**
     * ImageView d'affichage de l'icone d'erreur
     */
    final View errorIcon;

    /**
     * TextView d'affichage d'erreurs ou de messages d'information
     */
    private TextView errorText;

    /**
     * Bouton positif du dialog d'erreur
     */
    private Button positiveButton;

    /**
     * Bouton negatif du dialog d'erreur
     */
    private Button negativeButton;

    /**
     * Constructeur
     * @param activity l'activee parent de l'ecran
     */
    public AppMgrWizard(Activity activity) {
        // The step rows built at the end of this constructor use the activity, and showView later
        // attaches the root view, so these fields are set before initSteps runs.
        this.activity = activity;
        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The view is inflated without a parent so the navigator can attach it; showView only adds
        // a view whose parent is null.
        rootView = inflater.inflate(R.layout.applicationmanager_wizard, null);
        welcomeText = (TextView) rootView.findViewById(R.id.wizard_welcome_text);
        welcomeText.setText(activity.getResources().getString(R.string.wizard_welcome));
        descriptionText = (TextView) rootView.findViewById(R.id.wizard_desc);
        progressBar = (ProgressBar) rootView.findViewById(R.id.wizard_progress_bar);
        // goToStep passes a percentage here. Android clamps values outside 0 to 100 to that range.
        progressBar.setMax(100);
        stepsList = (HardListView) rootView.findViewById(R.id.wizard_steps_lv);
        errorLayout = (ViewGroup) rootView.findViewById(R.id.wizard_error_layout);
        errorTitle = (TextView) rootView.findViewById(R.id.wizard_error_title);
        errorIcon = rootView.findViewById(R.id.wizard_error_icon);
        errorText = (TextView) rootView.findViewById(R.id.wizard_error_text);
        positiveButton = (Button) rootView.findViewById(R.id.wizard_positive_btn);
        negativeButton = (Button) rootView.findViewById(R.id.wizard_negative_btn);
        // This must come after stepsList is found, because initSteps fills it.
        initSteps();
    }

    /**
     * Marks the current row finished with the given icon and hides its spinner. currentStep is
     * read when the posted runnable runs, not when this method is called. After the final step
     * there is no current row, and nothing is marked.
     */
    private void setCurrentStepStatus(final int res) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                View row = stepsList.getChildAt(currentStep);
                WizardStepHolder holder = row != null ? (WizardStepHolder) row.getTag() : null;
                if (holder != null) {
                    holder.statusIcon.setVisibility(View.VISIBLE);
                    holder.progressBar.setVisibility(View.GONE);
                    holder.statusIcon.setImageResource(res);
                }
            }
        });
    }

    /**
     * Draws one row against currentStep. Earlier rows show the on icon and an OK mark, the current
     * row shows the on icon and a spinner, and later rows show the off icon with neither. For
     * example, with currentStep 2, rows 0 and 1 are OK, row 2 spins and row 3 is off. A null
     * holder is taken from the tag of the row at that index.
     */
    private void refreshStep(int position, WizardStepHolder holder, WizardStep step) {

        if (holder == null) {
            holder = (WizardStepHolder) stepsList.getChildAt(position).getTag();
        }

        if (holder != null) {
            if (currentStep >= position) {
                holder.icon.setImageResource(step.iconOn);
                holder.text.setTextAppearance(activity, R.style.AppMgrWizardStep_Enable);
                if (currentStep == position) {
                    holder.statusIcon.setVisibility(View.GONE);
                    holder.progressBar.setVisibility(View.VISIBLE);
                } else {
                    holder.statusIcon.setImageResource(R.drawable.theme_wizard_status_ok);
                    holder.statusIcon.setVisibility(View.VISIBLE);
                    holder.progressBar.setVisibility(View.GONE);
                }
            } else {
                holder.statusIcon.setVisibility(View.GONE);
                holder.progressBar.setVisibility(View.GONE);
                holder.icon.setImageResource(step.iconOff);
                holder.text.setTextAppearance(activity, R.style.AppMgrWizardStep_Disable);
            }

            holder.text.setText(step.title);
            // With a null description the line is hidden instead of left empty.
            if (step.description != null) {
                holder.description.setText(step.description);
                holder.description.setVisibility(View.VISIBLE);
            } else {
                holder.description.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Each call replaces the button's previous listener. A click puts the spinner back on the
     * current row and shows the welcome text again in place of the error block. The caller's
     * listener is posted as a separate runnable after that, so it runs once the view is restored.
     * A null listener only restores the view.
     */
    private void bindButton(Button button, int stringResId, final android.view.View.OnClickListener listener) {
        button.setText(stringResId);
        button.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(final android.view.View view) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        View row = stepsList.getChildAt(currentStep);
                        if (row != null) {
                            WizardStepHolder holder = (WizardStepHolder) row.getTag();
                            holder.statusIcon.setVisibility(View.GONE);
                            holder.progressBar.setVisibility(View.VISIBLE);
                        }
                        setWelcomeVisible(true);
                    }
                });
                if (listener != null) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            listener.onClick(view);
                        }
                    });
                }
            }
        });
    }

    /**
     * true : affiche le texte d'accueil et masque le bloc d'erreur, false : l'inverse
     */
    private void setWelcomeVisible(boolean visible) {

        if (visible) {
            welcomeText.setVisibility(View.VISIBLE);
            errorLayout.setVisibility(View.GONE);
        } else {
            welcomeText.setVisibility(View.GONE);
            errorLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Everything runs on the UI thread, so it can be called from a worker thread.
     */
    private void showErrorDialog(final CharSequence topTitle, final CharSequence text, final int firstResText, final android.view.View.OnClickListener firstListener, final int secondResText, final android.view.View.OnClickListener secondListener) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // A title that is null or only whitespace is not shown; the error icon takes its
                // place.
                if (topTitle != null && TextUtils.getTrimmedLength(topTitle) != 0) {
                    errorTitle.setText(topTitle);
                    errorTitle.setVisibility(View.VISIBLE);
                    errorIcon.setVisibility(View.GONE);
                } else {
                    errorTitle.setVisibility(View.GONE);
                    errorIcon.setVisibility(View.VISIBLE);
                }
                setWelcomeVisible(false);
                // Null text falls back to a default message rather than an empty block.
                if (text != null) {
                    errorText.setText(text);
                } else {
                    errorText.setText(R.string.event_default_text);
                }
                bindButton(positiveButton, firstResText, firstListener);
                bindButton(negativeButton, secondResText, secondListener);
            }
        });
    }

    /**
     * The order of this list sets the step ordinals that goToStep matches module ids against.
     * Inserting a step shifts every later ordinal.
     */
    private void initSteps() {
        steps.add(new WizardStep(Module.ModuleId.APP_MANAGER_NETWORK_MODULE, R.drawable.ic_wizard_reseau_on, R.drawable.ic_wizard_reseau_off, activity.getString(R.string.step_network)));
        steps.add(new WizardStep(Module.ModuleId.APP_MANAGER_COMPATIBILITY_AND_VERSION_MODULE, R.drawable.ic_wizard_compatibilite_on, R.drawable.ic_wizard_compatibilite_off, activity.getString(R.string.step_compatibility)));
        steps.add(new WizardStep(Module.ModuleId.APP_MANAGER_TIME_AND_SETTINGS_MODULE, R.drawable.ic_wizard_heure_on, R.drawable.ic_wizard_heure_off, activity.getString(R.string.step_time)));
        steps.add(new WizardStep(Module.ModuleId.APPLICATION_MODULE, R.drawable.conso_first_on, R.drawable.conso_first_off, activity.getString(R.string.step_activation_appli)));
        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Suppression des anciennes vues
        stepsList.removeAllViews();
        // Row i of stepsList must stay at child index i, because rows are later found with
        // getChildAt(currentStep) and getChildAt(position).
        for (int i = 0; i < steps.size(); i++) {
            View view = inflater.inflate(R.layout.applicationmanager_wizard_step_row, null);
            WizardStepHolder holder = new WizardStepHolder();
            holder.text = (TextView) view.findViewById(R.id.wizard_step_text);
            holder.description = (TextView) view.findViewById(R.id.wizard_step_description);
            holder.icon = (ImageView) view.findViewById(R.id.wizard_step_icon);
            holder.statusIcon = (ImageView) view.findViewById(R.id.wizard_step_stat);
            holder.progressBar = (ProgressBar) view.findViewById(R.id.wizard_progress);
            view.setTag(holder);
            stepsList.addView(view);
            // At this point currentStep is still 0, so the first row starts with a spinner and the
            // others start off.
            refreshStep(i, holder, steps.get(i));
        }
    }

    @Override
    public View getView() {
        return rootView;
    }

    /**
     * Passage a une etape du wizard run time
     * @param moduleId     Id de l'etape a laquelle passer
     * @param progressbarIndex le pourcentage d'avance
     * @param displayedText le texte (defalt) a afficher
     */
    public void goToStep(final Module.ModuleId moduleId, final int progressbarIndex, final String displayedText) {
        // The final check module is mapped to one past the last row. There no row spins and the
        // last row is redrawn as OK. A module that is not in the list leaves -1, and the whole
        // call is ignored, including progress and text.
        int stepOrdinal = -1;
        if (moduleId == Module.ModuleId.APP_MANAGER_FINAL_CHECK_MODULE) {
            stepOrdinal = steps.size();
        } else {
            for (int i = 0; i < steps.size(); i++) {
                if (steps.get(i).moduleId == moduleId) {
                    stepOrdinal = i;
                    break;
                }
            }
        }
        if (stepOrdinal >= 0) {
            final int finalOrdinal = stepOrdinal;
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Only the new current row and the row just before it are redrawn. Other rows
                    // keep what they showed before.
                    if (currentStep != finalOrdinal) {
                        currentStep = finalOrdinal;
                        if (currentStep < steps.size()) {
                            refreshStep(currentStep, null, steps.get(currentStep));
                        }
                        if (currentStep > 0 && currentStep <=steps.size()) {
                            refreshStep(currentStep - 1, null, steps.get(currentStep - 1));
                        }
                    }
                    // Progress and text are updated even when the step has not changed, so one
                    // step can report several progress values.
                    progressBar.setProgress(progressbarIndex);
                    descriptionText.setText(displayedText);
                }
            });
        }
    }

    /**
     * Affichage d'un message d'erreur
     * @param topTitle    le titre a afficher (peut etre nul)
     * @param resId         l'identifiant de la string a afficher dans titre de syntheses
     * @param firstResText  l'id de la ressource texte du premier bouton
     * @param firstListener le listener du premier bouton
     * @param secondResText l'id de la ressource texte du second bouton
     * @param secondListener le listener du second bouton
     */
    public void showErrorRes(CharSequence topTitle, int resId, int firstResText, android.view.View.OnClickListener firstListener, int secondResText, android.view.View.OnClickListener secondListener) {
        // getText keeps any styling in the string resource.
        showErrorMessage(topTitle, activity.getText(resId), firstResText, firstListener, secondResText, secondListener);
    }

    /**
     * Affichage d'un message d'erreur
     * @param text          le text a afficher dans titre de synthese
     * @param firstResText  l'id de la ressource texte du premier bouton
     * @param firstListener le listener du premier bouton
     * @param secondResText l'id de la ressource texte du second bouton
     * @param secondListener le listener du second bouton
     */
    public void showErrorMessage(CharSequence topTitle, CharSequence text, int firstResText, android.view.View.OnClickListener firstListener, int secondResText, android.view.View.OnClickListener secondListener) {
        // The current row is marked on hold before the error block is shown. Both are posted to
        // the UI thread in this order.
        showHoldStatus();
        showErrorDialog(topTitle, text, firstResText, firstListener, secondResText, secondListener);
    }

    /**
     * Indication d'un status NOK a l'etape courante
     */
    public void showKoStatus() {
        setCurrentStepStatus(R.drawable.theme_wizard_status_ko);
    }

    /**
     * Indication d'un status HOLD a l'etape courante
     */
    public void showHoldStatus() {
        setCurrentStepStatus(R.drawable.theme_wizard_status_hold);
    }

    /**
     * Suppression des listeners des boutons du wizard
     */
    public void clearButtonListeners() {
        // The buttons keep their text, but clicks no longer do anything.
        positiveButton.setOnClickListener(null);
        negativeButton.setOnClickListener(null);
    }

    /**
     * Description d'une etape du Wizard
     */
    public class WizardStep {
        /**
         * Matched by identity against the id given to goToStep.
         */
        public Module.ModuleId moduleId;
        public int iconOn;
        public int iconOff;
        public String title;
        public String description;

        public WizardStep(Module.ModuleId moduleId, int iconOn, int iconOff, String title) {
            this(moduleId, iconOn, iconOff, title, null);
        }

        public WizardStep(Module.ModuleId moduleId, int iconOn, int iconOff, String title, String description) {
            this.moduleId = moduleId;
            this.iconOn = iconOn;
            this.iconOff = iconOff;
            this.title = title;
            this.description = description;
        }
    }
}
