/*
 * Stand-in for the maker's com.aldavio.library.util.StateMachine (not served): runs named states one
 * after another, each state's decision naming the next one.
 */
package com.aldavio.library.util;

import com.indigo.utils.Log;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

public class StateMachine {

	public interface State {
		void run(Object input, StatusListener statusListener);
	}

	/**
	 * Names the state to run after a state's outcome; null ends the machine with that outcome.
	 */
	public interface StateChangeDecision {
		StateInfo nextStateOnSuccess(Object result);

		StateInfo nextStateOnFailure(Object message, Throwable exception);
	}

	public static class StateInfo {
		private String name;
		private Object input;

		public StateInfo(String name, Object input) {
			this.name = name;
			this.input = input;
		}
	}

	/**
	 * Logs each step of the machine and hands it on.
	 */
	public static class LogStatusListener extends Util.StatusListenerDelegate {
		private StateMachine stateMachine;

		public LogStatusListener(StateMachine stateMachine, StatusListener delegate) {
			super(delegate);
			this.stateMachine = stateMachine;
		}

		@Override
		public void started(Object message) {
			Log.info(getClass().getName(), "started", stateMachine.currentState + " : " + message);
			super.started(message);
		}

		@Override
		public void succeeded(Object result) {
			Log.info(getClass().getName(), "succeeded", "State machine ended at " + stateMachine.currentState);
			super.succeeded(result);
		}

		@Override
		public void failed(Object message, Throwable e) {
			Log.error(getClass().getName(), "failed", "State machine failed at " + stateMachine.currentState + " : " + message);
			super.failed(message, e);
		}
	}

	private Map<String, State> states = new HashMap<String, State>();
	private Map<String, StateChangeDecision> decisions = new HashMap<String, StateChangeDecision>();
	private String initialState;
	private volatile String currentState;

	public void addState(String name, State state, StateChangeDecision decision) {
		states.put(name, state);
		decisions.put(name, decision);
	}

	public void setInitialState(String name) {
		initialState = name;
	}

	public void run(Object input, StatusListener listener) {
		runState(initialState, input, listener);
	}

	private void runState(final String name, Object input, final StatusListener listener) {
		currentState = name;
		final StateChangeDecision decision = decisions.get(name);
		// Only the first outcome of a state counts.
		final AtomicBoolean reported = new AtomicBoolean();
		states.get(name).run(input, new StatusListener() {
			public void started(Object message) {
				listener.started(message);
			}

			public void succeeded(Object result) {
				if (reported.compareAndSet(false, true)) {
					StateInfo next = decision.nextStateOnSuccess(result);
					if (next == null) {
						listener.succeeded(result);
					} else {
						runState(next.name, next.input, listener);
					}
				}
			}

			public void failed(Object message, Throwable e) {
				if (reported.compareAndSet(false, true)) {
					StateInfo next = decision.nextStateOnFailure(message, e);
					if (next == null) {
						listener.failed(message, e);
					} else {
						runState(next.name, next.input, listener);
					}
				}
			}
		});
	}
}
