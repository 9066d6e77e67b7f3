package com.welvelia.android.app.module;

/**
 * Mutable launch-state flags with no synchronisation, so sharing one instance across threads needs
 * outside coordination.
 */
public class AppStatus {
	
	private boolean registered = false;
	private com.welvelia.android.appmanager2.AppStatus firstLaunchInfo = null;
	private boolean updated = false;
	private boolean unusedFlag = false;
	private boolean blocked = false;
	private boolean wizardDone = false;
	private boolean networkOk = false;
	private boolean timeOk = false;
	private boolean wifiOk = false;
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
	public boolean isFirstLaunch2() throws Exception {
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

	public void setSplashShown(boolean blocked) {
		this.blocked = blocked;
	}

	public boolean isBlocked() {
		return blocked;
	}

	public void setWizardDone(boolean wizardDone) {
		this.wizardDone = wizardDone;
	}

	public boolean isWizardDone() {
		return wizardDone;
	}

	public void setNetworkOk(boolean networkOk) {
		this.networkOk = networkOk;
	}

	public boolean isNetworkOk() {
		return networkOk;
	}

	public void setTimeOk(boolean timeOk) {
		this.timeOk = timeOk;
	}

	public boolean isTimeOk() {
		return timeOk;
	}

	public void setWifiOk(boolean wifiOk) {
		this.wifiOk = wifiOk;
	}

	public boolean isWifiOk() {
		return wifiOk;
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
