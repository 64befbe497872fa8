// Stand-in for the navigation engine's route-guide state machine: current state and last message run.
package com.baidu.navisdk.ui.routeguide.fsm;

public class RouteGuideFSM {
	private static final RouteGuideFSM soInstance = new RouteGuideFSM();
	public String msState;
	public String msLastRun;

	public static RouteGuideFSM getInstance() {
		return soInstance;
	}

	public void run(String psMsg) {
		msLastRun = psMsg;
	}

	public String getCurrentState() {
		return msState;
	}
}
