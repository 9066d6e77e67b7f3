package com.welvelia.android.d.task;

/**
 * Classe de base du systeme des tâche asynchrones, une sous-classe de celle-ci
 * sera automatiquement capable d'implémenter les interfaces nécessaires à l'utilisation
 * de TaskExecutor
 * 
 * @see TaskBase
 */

public abstract class IntegerTaskBase extends TaskBase
		implements Callbacks.ResultReceiver<Integer>, Callbacks.IntegerJob {

	/**
	 * Set by subscribe(). The executor resets it to null after the final callback.
	 */
	protected Callbacks.ResultReceiver<Integer> listener = null;

	/**
	 * @param name nom de la tâche, renvoyé par toString()
	 */
	public IntegerTaskBase(String name) {
		super(name);
	}

    @Override
    public void subscribe(Callbacks.ResultReceiver<Integer> rec) {
        listener = rec;
    }
    
    @Override
    public void onResult(Integer... res) {
        // Exceptions from the receiver are ignored, so reporting progress never fails the task.
        try {
            if (listener != null)
                listener.onResult(res);
        }
        catch (Exception e) {
            
        }
    }

    /**
     * No-op defaults for Cancellable.
     */
    @Override
    public void onStop() {
    }

    @Override
    public void onCancel() {
    }
}
