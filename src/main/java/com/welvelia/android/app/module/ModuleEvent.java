/*
 * Named event that modules post; ModuleEventForwarder matches events by identity against shared
 * constants, while compareTo orders them by name.
 */
package com.welvelia.android.app.module;

public class ModuleEvent implements Comparable {
	private String name;

	public ModuleEvent(String name) {
		super();
		this.name = name;
	}

	public int compareByName(ModuleEvent event) {
		return name.compareTo(event.getEventName());
	}

	protected String getEventName() {
		return name;
	}

	@Override
	public int compareTo(Object anotherEvent) {
		return compareByName((ModuleEvent) anotherEvent);
	}

	@Override
	public String toString() {
		return name;
	}

}
