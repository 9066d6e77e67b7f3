package com.welvelia.android.d.task;

/**
 * The job contracts TaskExecutor casts to. onCancel runs on a new thread when the task is
 * cancelled. onStop and the other callbacks run later on the executor's Handler thread, followed
 * by subscribe(null).
 */
public interface Callbacks {
	/**
	 * Implémenté par ce que l'on souhaite fournir un recepteur de resultat.
	 * Un recepteur de résultat est une extrémité qui traite
	 * des resultats provenant d'une autre partie.<br>
	 * @see ProgressJob
	 */
	public interface ResultReceiver<T> {
		/**
		 * implémenter le traitement a effectuer sur le tableau resultat
		 * @param result le tableau de resultat.
		 */
		public void onResult(final T... result) throws Exception;
	}

	/**
	 * Implémenté par ce que l'on souhaite fournir une cible de subscription
	 * @see ResultReceiver
	 * @see ProgressJob
	 * @see TaskExecutor
	 */
	public interface Subscriber<M> {
		/**
		 * S'y abonner
		 * @param kr le recepteur à enregistrer
		 */
		public void subscribe(final ResultReceiver<M> kr);
	}

	/**
	 * Interface donnant accès aux callbacks de fin de tâche
	 * @see IntegerTaskBase
	 * @see TaskBase
	 * @see ProgressJob
	 */
	public interface ErrorCallback {
		/**
		 * Indique si une erreur est survenue durant l'exécution de la tâche
		 * @param error Erreur
		 */
		public void onError(final Throwable error);

		/** Appelé après la fin de la tâche en cas de succès. */
		public void onFinish();

	}

	/**
	 * L'interface par defaut des tâches pour TaskExecutor, les tâches sont
	 * exécutée une fois qu'elles sont envoyées au TaskExecutor
	 * @see IntegerTaskBase
	 * @see ResultReceiver
	 * @see Subscriber
	 * @see ErrorCallback
	 * @see Cancellable
	 */
	public interface IntegerJob extends Subscriber<Integer>, Cancellable, ErrorCallback {
        /**
         * Runs on a worker thread. true leads to onFinish(), false to onError(null), and a thrown
         * exception to onError(e). An InterruptedException, or a cancelled task, reports nothing.
         */
        public boolean call() throws Exception;
    }

   /**
	 * L'interface par defaut des tâches pour TaskExecutor
     * les tâches sont exécutée une fois qu'elles sont envoyées au
     * TaskExecutor.
	 * @see ResultReceiver
	 * @see ErrorCallback
	 * @see Subscriber
     * @see Cancellable
	 */
    public interface ProgressJob<I, R> extends Subscriber<R>, ResultReceiver<R>, Cancellable, ErrorCallback {
        /**
         * Before this runs, the executor subscribes itself. Results it receives are re-posted to
         * the Handler thread and handed to this job's onResult, unless the task was cancelled by
         * then.
         */
        public boolean doInBackground(I... params) throws Exception;
    }

    /**
     * Interface donnant accès aux callbacks d'annulation
     * @see ProgressJob
     */
    public interface Cancellable {
        /** Appelé une fois l'annulation effectuée. */
        public void onStop();
        /** Appelé lors de l'annulation de la tâche. */
        public void onCancel();
    }
}
