package com.welvelia.android.d.task;

/**
 * Dispatcher des tâches asynchrone
 */
public interface TaskDispatcher {
	/** Démarrer les tâches. */
    public void start();

	/** Mettre en queue une tâche. */
	public void submit(Callbacks.IntegerJob task, int group, int priority);
}
