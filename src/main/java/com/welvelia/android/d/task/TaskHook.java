package com.welvelia.android.d.task;

/** Indique l'état de l'exécution des tâches. */
public interface TaskHook {

    /** Appelé quand l'exécution des tâches commence. */
    public void start();

    /** Appelé quand l'exécution des tâches est terminée. */
    public void stop();
}
