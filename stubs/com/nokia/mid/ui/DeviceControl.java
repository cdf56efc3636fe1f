/*
 * Stand-in for Nokia's UI API class com.nokia.mid.ui.DeviceControl, which no package registry
 * serves. On a phone startVibra drives the device's vibra motor; this machine has none, so the
 * call does nothing. The MIDP vibration (Display.vibrate) is still called by the game.
 */
package com.nokia.mid.ui;

public class DeviceControl {
	public static void startVibra(int frequency, long duration) {
	}
}
