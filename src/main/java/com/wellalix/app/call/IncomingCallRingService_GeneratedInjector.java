package com.wellalix.app.call;

/**
 * Generated entry point for a service.
 */
public interface IncomingCallRingService_GeneratedInjector {
  /**
   * Fills the service's injected fields, which stay null until this runs.
   */
  void injectIncomingCallRingService(IncomingCallRingService incomingCallRingService);
}
