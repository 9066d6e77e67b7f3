/*
 * Base for one step of a module run. ModuleManager calls execute on its thread, which runs
 * checkPrecondition, init, action and complete in that order and records the matching state; a
 * false precondition posts PRECONDITION_NOT_MET instead. Subclasses report results through
 * postEvent and can block their thread with waitFor until another thread calls wakeUp. They get
 * outer events through onEvent.
 */
package com.welvelia.android.app.module;

import java.util.Timer;
import java.util.TimerTask;

public abstract class Module {
	private static final String TAG = "[AppMgrModule " + Module.class.getSimpleName() + "]";

	public enum ModuleState {
		WAITING, PRECONDITION_STATE, INIT_STATE, ACTION_STATE, COMPLETED_STATE, ERROR_STATE
	};

	public enum ModuleId {
		APP_MANAGER_INITIAL_CHECK_MODULE, APP_MANAGER_NETWORK_MODULE, APP_MANAGER_TIME_AND_SETTINGS_MODULE, APP_MANAGER_COMPATIBILITY_AND_VERSION_MODULE, APP_MANAGER_WIFI_MODULE, APPLICATION_MODULE, APP_MANAGER_ALERT_MODULE, APP_MANAGER_FINAL_CHECK_MODULE
	};

	public static final ModuleEvent PRECONDITION_NOT_MET = new ModuleEvent(
			"PRECONDITION_NOT_MET");

	/**
	 * Weight of this step in the progress ModuleManager reports; larger values take a bigger
	 * share.
	 */
	private int order = 0;

	private String name = null;
	private ModuleState state = ModuleState.WAITING;

	private ModuleId moduleId = ModuleId.APP_MANAGER_INITIAL_CHECK_MODULE;
	private ModuleManager manager = null;

	private Object lock = new Object();

	public int getOrder() {
		return order;
	}

	protected Module(ModuleId moduleId, int order, String name) {
		super();
		this.moduleId = moduleId;
		this.order = order;
		this.name = name;
	}

	/**
	 * A ms of 0 waits with no timeout. The call also returns on timeout or interrupt, with the
	 * interrupt swallowed, and a wakeUp that comes before the wait starts is not remembered.
	 */
	protected final void waitFor(long ms) {
		synchronized (lock) {
			try {
				if (ms == 0)
					lock.wait();
				else
					lock.wait(ms);
			} catch (InterruptedException e) {
			}
		}
	}

	/**
	 * Hands the event to the dispatcher 50 ms later on a new Timer thread, so the call returns at
	 * once and listeners never run on the module's thread. The manager must be set by then; it
	 * hands on its end only after every posted event.
	 */
	protected final void postEvent(final ModuleEvent event,
			final Object... params) {
		long ts = System.currentTimeMillis();
		manager.pendingEvents.register();
		final Timer innerEventTimer = new Timer("InnerModuleEvent_"
				+ event.getEventName() + "_" + ts);
		TimerTask innerEventTask = new TimerTask() {
			@Override
			public void run() {
				try {
					manager.getDispatcher().dispatchModuleEvent(Module.this, event,
							params);
				} finally {
					manager.pendingEvents.arriveAndDeregister();
					innerEventTimer.cancel();
				}
			}
		};
		innerEventTimer.schedule(innerEventTask, 50);
	}

	protected void setModuleId(ModuleId moduleId) {
		this.moduleId = moduleId;
	}

	protected void setManager(ModuleManager manager) {
		this.manager = manager;
	}

	/**
	 * Receives events from ModuleManager.postOuterEvent on a Timer thread; the default ignores
	 * them.
	 */
	protected void onEvent(SortableName event, Object... params) {

	}

	public String getName() {
		return name;
	}

	public ModuleId getModuleId() {
		return moduleId;
	}

	protected ModuleManager getManager() {
		return manager;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();

		return sb.toString();
	}

	/**
	 * An exception from any step skips the later ones, complete included, leaves ERROR_STATE and
	 * is not rethrown, so the manager goes on to the next module.
	 */
	public void execute() {
		try {
			state = ModuleState.PRECONDITION_STATE;
			if (checkPrecondition()) {

				this.state = ModuleState.INIT_STATE;
				init();

				state = ModuleState.ACTION_STATE;
				action();

				state = ModuleState.COMPLETED_STATE;
				complete();
			} else {
				postEvent(PRECONDITION_NOT_MET, this.getClass().getSimpleName());
			}
		} catch (RuntimeException e) {
			state = ModuleState.ERROR_STATE;
		} catch (ModuleException e) {
			state = ModuleState.ERROR_STATE;
		}
	}

	protected final void wakeUp() {
		synchronized (lock) {
			lock.notifyAll();
		}

	}

	public abstract boolean checkPrecondition() throws ModuleException;

	public abstract void init();

	public abstract void action();

	public abstract void complete();

}
