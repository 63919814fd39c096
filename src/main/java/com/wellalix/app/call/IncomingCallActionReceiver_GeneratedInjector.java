package com.wellalix.app.call;

/**
 * Generated entry point for a broadcast receiver.
 */
public interface IncomingCallActionReceiver_GeneratedInjector {
  /**
   * Fills the receiver's injected fields, which stay null until this runs.
   */
  void injectIncomingCallActionReceiver(IncomingCallActionReceiver incomingCallActionReceiver);
}
