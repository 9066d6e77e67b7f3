package com.welvelia.android.d.task;

/**
 * Classe de base du systeme des tâches asynchrone.<br>
 * 
 * Les objets tâche dérivant de TaskBase et implémentant l'une des deux interfaces
 * {@link Callbacks.IntegerJob} et
 * {@link Callbacks.ProgressJob} peuvent être soumis au
 * {@link TaskExecutor} et seront exécutés de manière asynchrone.
 */

@SuppressWarnings("unused")
public abstract class TaskBase {
    /**
     * Used only by toString(). onError and onFinish below are no-op defaults that satisfy
     * ErrorCallback for subclasses that implement a job interface.
     */
    protected final String name;

    /**
     * @param n nom de la tâche, renvoyé par toString()
     */
    public TaskBase(final String n) {
        name = n;
    }

    /**
     * Indiquer si une erreur est survenue durant l'exécution de la tâche
     * @param e erreur
     */
    public void onError(final Throwable e) {}

    /** Appelé après la fin de la tâche en cas de succès. */
    public void onFinish() {}

    /** Tâche visible en format chaine */
    @Override
    public String toString() {
        return name;
    }
}
