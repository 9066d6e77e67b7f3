/*
 * Runs the added modules one after another on its own thread, in the order they were added, and
 * reports start, progress, each completion and the end through its ListenerDispatcher. Events a
 * module posts are counted in a Phaser, so the end is dispatched only after all of them reach the
 * listeners. pause and resumeManager hold the run between modules.
 */
package com.welvelia.android.app.module;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import com.welvelia.android.app.module.Module.ModuleId;

public class ModuleManager extends Thread {
	private static final String TAG = "[AppMgrModule "
			+ ModuleManager.class.getSimpleName() + "]";

	private static boolean sDefaultFlag = true;

	/**
	 * Set when run begins and -1 before; ModuleEventForwarder times the NPS notice from it.
	 */
	private long startTime = -1;

	/** Events posted by the modules and not yet handed to the listeners. */
	final java.util.concurrent.Phaser pendingEvents = new java.util.concurrent.Phaser(1);
	private boolean destroyed = false;
	private boolean paused = false;
	private Object lock = new Object();

	private List<Module> modules = null;
	private ListenerDispatcher listeners = null;
	private boolean waitForModule = false;
	private Class<?extends Module> moduleClass; 

	
	public long getStartTime(){
		return startTime;
	}
	
	public ModuleManager() {
		setName(ModuleManager.class.getSimpleName() + "_" + System.currentTimeMillis());
		this.modules = new ArrayList<Module>(1);
		this.listeners = new ListenerDispatcher();
	}

	private void waitIfPaused() {
		synchronized (lock) {
			try {
				while (paused) lock.wait();	// a resume that came before this wait is not lost
			} catch (InterruptedException e) {
			}
		}
	}

	private void notifyResume() {
		synchronized (lock) {
			lock.notifyAll();
		}
	}

	/**
	 * Matches by canonical class name and returns the first hit, so a subclass does not match its
	 * parent's class. Throws ModuleException after destroy and NoClassDefFoundError when none
	 * matches.
	 */
	public Module getModule(Class<?extends Module> clazz) throws NoClassDefFoundError, ModuleException {
		if (destroyed) throw new ModuleException(ModuleManager.class.getSimpleName() + " isDestroyed=" + destroyed);
		for (Module module : modules) {
			if (module.getClass().getCanonicalName().equals(clazz.getCanonicalName())) {
				return module;
			}
		}
		
		throw new NoClassDefFoundError("No module named : "
				+ clazz.getCanonicalName());		
	}

	public ListenerDispatcher getDispatcher() {
		return listeners;
	}

	/**
	 * run holds the modules lock for the whole chain, so a call from another thread during a run
	 * waits until the last module finishes.
	 */
	public void addModule(Module module) {
		module.setManager(this);
		synchronized (modules) {
			if (!modules.contains(module))
				modules.add(module);
		}
	}

	/**
	 * After 5 ms on a Timer thread, the public fields of type SortableName on each module's class
	 * are read statically; the first module with one equal to event gets onEvent, and no other
	 * module is told.
	 */
	public void postOuterEvent(final SortableName event, final Object... params) {
		if (!destroyed) {
			final Timer timer = new Timer("OuterModuleEvent_" + event.getName());
			TimerTask t = new TimerTask() {
				public void run() {
					for (Module module : modules) {

						final Class<? extends Module> cl = module.getClass();
						Field[] fl = cl.getFields();
						for (Field field : fl) {
							Class<?> typ = field.getType();
							boolean toNotify = typ == SortableName.class;
							if (toNotify) {
								try {
									SortableName ev = (SortableName) field.get(null);
									if (ev.equals(event)) {
										module.onEvent(event, params);
										timer.cancel();
										return;
									}

								} catch (IllegalArgumentException e) {
								} catch (IllegalAccessException e) {
								}
							}
						}
					}
					timer.cancel();
				}
			};
			timer.schedule(t, 5);
		}
	}

	/**
	 * Marking each as APPLICATION_MODULE lets ModuleEventForwarder pass its completions and events
	 * through to the application listener.
	 */
	public void addModules(List<Module> modules) {
		for (Module module : modules) {
			module.setModuleId(ModuleId.APPLICATION_MODULE);
			addModule(module);
		}
	}

	public void destroy() {
		listeners.clearListeners();
		modules.clear();
		modules = null;
		destroyed = true;
	}

	/**
	 * Takes effect only after the module in progress finishes, when run checks the flag.
	 */
	public void pause() {
		paused = sDefaultFlag;
	}

	public void resumeManager() {
		paused = false;
		notifyResume();
	}

	@Override
	protected void finalize() throws Throwable {
		super.finalize();
	}

	@Override
	public void run() {
		startTime = System.currentTimeMillis();
		getDispatcher().dispatchStart();
		synchronized (modules) {

			Module[] fl = modules.toArray(new Module[0]);
			// Starting at 2, with currentOrder at 1, keeps the last module below 100 percent:
			// orders 1, 2, 3 give maxOrder 8 and progress 0, 25, 50 and 87 before the final 100.
			int maxOrder = 2;
			for (Module module : fl) {
				maxOrder += module.getOrder();
			}

			getDispatcher().dispatchProgress(
					0,
					maxOrder,
					ModuleId.APP_MANAGER_INITIAL_CHECK_MODULE,
					"Initialisation ...");

			int currentOrder = 1;
			for (Module module : fl) {
				boolean b = true;
				if(waitForModule){
					b = module.getClass().getCanonicalName().equals(moduleClass.getCanonicalName());
					if(b)
						waitForModule = false;
				}
				
				if(b){
					currentOrder += module.getOrder();
					getDispatcher().dispatchProgress(currentOrder, maxOrder,module.getModuleId(), module.getName());
					module.execute();
					getDispatcher().dispatchModuleDone(module);
					if (paused) {
						waitIfPaused();
					}
				}
			}
			getDispatcher().dispatchProgress(maxOrder, maxOrder,	ModuleId.APP_MANAGER_FINAL_CHECK_MODULE, "...");
		}

		if(waitForModule){
		}
		// the events the modules posted reach the listeners before the end does
		pendingEvents.arriveAndAwaitAdvance();
		// The Phaser began with one party for run; each postEvent registers another that its Timer
		// task drops after dispatching, so the wait above lasts until every posted event is
		// delivered.
		getDispatcher().dispatchEnd();
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();

		return sb.toString();
	}

}
