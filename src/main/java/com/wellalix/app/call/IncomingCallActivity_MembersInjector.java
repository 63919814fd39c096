/*
 * Sets the callManager field of an IncomingCallActivity that already exists, taking the value from
 * the provider each time injectMembers runs. The field is assigned directly rather than through a
 * constructor.
 */
package com.wellalix.app.call;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class IncomingCallActivity_MembersInjector implements MembersInjector<IncomingCallActivity> {
  private final Provider<CallManager> callManagerProvider;

  public IncomingCallActivity_MembersInjector(Provider<CallManager> callManagerProvider) {
    this.callManagerProvider = callManagerProvider;
  }

  public static MembersInjector<IncomingCallActivity> create(
      Provider<CallManager> callManagerProvider) {
    return new IncomingCallActivity_MembersInjector(callManagerProvider);
  }

  @Override
  public void injectMembers(IncomingCallActivity instance) {
    injectCallManager(instance, callManagerProvider.get());
  }

  /**
   * Usable without a provider when a CallManager is already at hand.
   */
  public static void injectCallManager(IncomingCallActivity instance, CallManager callManager) {
    instance.callManager = callManager;
  }
}
