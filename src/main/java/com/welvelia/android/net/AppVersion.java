/*
 * Parses a version string such as "1.2.3 beta" into numeric parts plus a label, compares versions
 * by their numbers, and prints them back.
 */
package com.welvelia.android.net;

public class AppVersion {

	public int major = 0;
	public int minor = 0;
	public int patch = 0;
	public String label = "";

	public AppVersion(String version) {
		if (version != null) {
			try {
				// parse and check label after
				String [] versionLabel = version.split(" ");
				String [] parts;
				// Only exactly one space yields a label. "1.2 rc 1" keeps the whole string, and
				// the parse below fails, leaving all numbers at 0.
				switch (versionLabel.length) {
					case 2:
						label = versionLabel[1];
						version = versionLabel[0];
					default:
						break;
				}
				// parse version digits
				parts = version.split("\\.");
				// Falls through from the highest part down, so a bad part leaves itself and every
				// more significant part at 0: "1.x.3" gives 0.0.3. A fourth part replaces any
				// label taken from after the space.
				switch (parts.length) {
					default:
						label = parts[3];					
					case 3:
						patch = Integer.parseInt(parts[2]);
					case 2:
						minor = Integer.parseInt(parts[1]);
					case 1:
						major = Integer.parseInt(parts[0]);
					case 0:
						break;
				}
			} catch (Exception e) { }
		}
	}

	/**
	 * Compares major, then minor, then patch. Labels are ignored, so equal numbers or a null
	 * argument give false.
	 */
	public boolean isNewerThan(AppVersion old) {
		boolean newer = false;
		if (old != null) {
			if (major >= old.major) {
				if (major>old.major) {
					newer = true;
				} else {
					if (minor >= old.minor) {
						if (minor>old.minor) {
							newer = true;
						} else {
							if (patch >= old.patch) {
								if (patch > old.patch) {
									newer = true;
								}
							}
						}
					}
				}
			}
		}
		return newer;
	}

	@Override
	public String toString() {
		return (label.length() > 0 ?
				major + "." + minor + "." +patch + " " + label
				: major + "." + minor + "." +patch);
	}
}
