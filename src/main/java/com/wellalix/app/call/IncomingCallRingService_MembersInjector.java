/*
 * Injects a CallManager into an existing IncomingCallRingService by writing its callManager field,
 * which must therefore be reachable from this package.
 */
package com.wellalix.app.call;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class IncomingCallRingService_MembersInjector implements MembersInjector<IncomingCallRingService> {
  private final Provider<CallManager> callManagerProvider;

  public IncomingCallRingService_MembersInjector(Provider<CallManager> callManagerProvider) {
    this.callManagerProvider = callManagerProvider;
  }

  public static MembersInjector<IncomingCallRingService> create(
      Provider<CallManager> callManagerProvider) {
    return new IncomingCallRingService_MembersInjector(callManagerProvider);
  }

  @Override
  public void injectMembers(IncomingCallRingService instance) {
    // The provider is asked again on every injection, so each service instance receives whatever
    // the provider returns at that time.
    injectCallManager(instance, callManagerProvider.get());
  }

  public static void injectCallManager(IncomingCallRingService instance, CallManager callManager) {
    instance.callManager = callManager;
  }
}
