package com.wellalix.app.call;

/**
 * Generated entry point for an activity.
 */
public interface IncomingCallActivity_GeneratedInjector {
  /**
   * Fills the activity's injected fields, which stay null until this runs.
   */
  void injectIncomingCallActivity(IncomingCallActivity incomingCallActivity);
}
