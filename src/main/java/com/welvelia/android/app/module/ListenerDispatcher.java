/*
 * Fans each module-run notification out to the registered ModuleListeners in registration order.
 * Every dispatch copies the list under its lock and calls the listeners while still holding it. A
 * RuntimeException from one listener is swallowed, so the rest still get the call. ModuleManager
 * calls the dispatch methods from its run, and Module.postEvent calls dispatchModuleEvent from
 * Timer threads.
 */
package com.welvelia.android.app.module;

import java.util.ArrayList;
import java.util.List;

import com.welvelia.android.app.module.Module.ModuleId;

public class ListenerDispatcher {

	private static final String TAG = "[AppMgrModule "
			+ ListenerDispatcher.class.getSimpleName() + "]";
	private List<ModuleListener> listeners = null;

	public ListenerDispatcher() {
		super();
		listeners = new ArrayList<ModuleListener>(1);
	}

	public void dispatchStart() {
		synchronized (listeners) {
			ModuleListener[] fl = listeners.toArray(new ModuleListener[0]);
			for (ModuleListener listener : fl) {
				try {
					listener.onStart();
				} catch (RuntimeException e) {
				}
			}
		}
	}

	public void dispatchEnd(){
		synchronized (listeners) {
			ModuleListener[] fl = listeners.toArray(new ModuleListener[0]);
			for (ModuleListener listener : fl) {
				try {
					listener.onEnd();
				} catch (RuntimeException e) {
				}
			}

		}
	}

	public void dispatchModuleEvent(Module module, ModuleEvent moduleEvent, Object... params) {
		synchronized (listeners) {
			ModuleListener[] fl = listeners.toArray(new ModuleListener[0]);
			for (ModuleListener listener : fl) {
				try {
					listener.onModuleEvent(module, moduleEvent, params);
				} catch (RuntimeException e) {
				}
			}
		}
	}

	public void dispatchModuleDone(Module module) {
		synchronized (listeners) {
			ModuleListener[] fl = listeners.toArray(new ModuleListener[0]);
			for (ModuleListener listener : fl) {
				try {
					listener.onModuleDone(module);
				} catch (RuntimeException e) {
				}
			}
		}
	}
	
	/**
	 * Integer division happens before Math.round, so the percent is truncated: 3 of 7 gives 300/7
	 * = 42. A totalOrder of 0 throws ArithmeticException; ModuleManager starts it at 2.
	 */
	public void dispatchProgress(int currentOrder, int totalOrder, ModuleId id, String description) {
		int percent = Math.round(currentOrder * 100/totalOrder);
		synchronized (listeners) {
			ModuleListener[] fl = listeners.toArray(new ModuleListener[0]);
			for (ModuleListener listener : fl) {
				try {
					listener.onProgress(percent, id, description);
				} catch (RuntimeException e) {
				}
			}
		}
	}

	
	@Override
	protected void finalize() throws Throwable {
		super.finalize();
	}

	/**
	 * Duplicates by equals are ignored, so a listener added twice is called once.
	 */
	public void addListener(ModuleListener listener) {
		synchronized(listeners) {
			if (!listeners.contains(listener))
				listeners.add(listener);
		}
	}
	
	public void clearListeners(){
		listeners.clear();
	}
}
