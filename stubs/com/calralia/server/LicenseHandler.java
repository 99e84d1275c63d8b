package com.calralia.server;

/**
 * Stand-in for the licence handler of the template server. There is no licence here: it always
 * answers that no licence is left, so no new session can be opened through it.
 */
public class LicenseHandler {

	/**
	 * Returns true when no licence is left for one more session: always.
	 */
	public boolean validateLicenses(int usedSessions) {
		return true;
	}
}
