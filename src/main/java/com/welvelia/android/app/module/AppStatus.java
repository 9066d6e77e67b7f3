/*
 * Holds the flags of one app-manager run, such as registration, splash and dialog display,
 * init-app result and module-chain end, as plain fields read and written through getters and
 * setters. Every flag starts false; first-launch status is instead taken from a separate status
 * object that must be supplied before it is asked.
 */
package com.welvelia.android.app.module;

public class AppStatus {
	
	private boolean registered = false;
	/**
	 * Status of the same simple name from the appmanager2 package, hence the full name;
	 * isFirstLaunch reads its firstLaunch field, and null means the answer is not yet known.
	 */
	private com.welvelia.android.appmanager2.AppStatus firstLaunchInfo = null;
	private boolean updated = false;
	private boolean unusedFlag = false;
	private boolean splashShown = false;
	private boolean blockingDialogShown = false;
	private boolean initAppResultReceived = false;
	private boolean nextScreenLaunched = false;
	private boolean moduleChainEnded = false;
	private boolean alertShown = false;

	public com.welvelia.android.appmanager2.AppStatus getFirstLaunchInfo() {
		return firstLaunchInfo;
	}

	public void setFirstLaunchInfo(
			com.welvelia.android.appmanager2.AppStatus firstLaunchInfo) {
		this.firstLaunchInfo = firstLaunchInfo;
	}

	public void setRegistered(boolean registered) {
		this.registered = registered;
	}

	/**
	 * Throws until setFirstLaunchInfo has been given a non-null status, so it must be set
	 * before this is asked.
	 */
	public boolean isFirstLaunch() throws Exception {
		if (this.firstLaunchInfo == null)
			throw new Exception("isFirstLaunch() ERROR: value cannot be determined");
		return firstLaunchInfo.firstLaunch;
	}

	public void setUpdated(boolean updated) {
		this.updated = updated;
	}

	public boolean isRegistered() {
		return registered;
	}

	public void setSplashShown(boolean splashShown) {
		this.splashShown = splashShown;
	}

	public boolean isSplashShown() {
		return splashShown;
	}

	public void setBlockingDialogShown(boolean blockingDialogShown) {
		this.blockingDialogShown = blockingDialogShown;
	}

	public boolean isBlockingDialogShown() {
		return blockingDialogShown;
	}

	public void setInitAppResultReceived(boolean initAppResultReceived) {
		this.initAppResultReceived = initAppResultReceived;
	}

	public boolean isInitAppResultReceived() {
		return initAppResultReceived;
	}

	public void setNextScreenLaunched(boolean nextScreenLaunched) {
		this.nextScreenLaunched = nextScreenLaunched;
	}

	public boolean isNextScreenLaunched() {
		return nextScreenLaunched;
	}

	public void setModuleChainEnded(boolean moduleChainEnded) {
		this.moduleChainEnded = moduleChainEnded;
	}

	public boolean isModuleChainEnded() {
		return moduleChainEnded;
	}

	public void setAlertShown(boolean alertShown) {
		this.alertShown = alertShown;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();

		return sb.toString();
	}
}
