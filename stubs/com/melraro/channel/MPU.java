// Stand-in for the video platform SDK's process-wide start-up and clean-up of its native layer; there is none here.
package com.melraro.channel;

public class MPU {
	public static void startUp() {
	}

	public static void cleanUp() {
	}
}
