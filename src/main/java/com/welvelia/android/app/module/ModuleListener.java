/*
 * Notifications ListenerDispatcher fans out: onStart before any module, progress and completion
 * per module, posted events, then onEnd.
 */
package com.welvelia.android.app.module;

import java.util.EventListener;

import com.welvelia.android.app.module.Module.ModuleId;

public interface ModuleListener extends EventListener {
	void onStart(); 
	void onProgress(int percent, ModuleId id, String description);
	void onModuleDone(final Module module);
	void onModuleEvent(Module module, ModuleEvent event, Object... params);
	void onEnd();
}
