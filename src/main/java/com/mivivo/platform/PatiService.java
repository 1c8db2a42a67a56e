package com.mivivo.platform;

/**
 * Whether the game's main activity is in the foreground: MilcActivity sets it on start and clears
 * it on stop and destroy; push and download notifications read it.
 */
public class PatiService {

	private static volatile boolean msIsMainActivityForeground = false;

	public static void setIsMainActivityForeground(boolean foreground) {
		msIsMainActivityForeground = foreground;
	}

	public static boolean getIsMainActivityForeground() {
		return msIsMainActivityForeground;
	}
}
