/*
 * Fills the callManager and chatRepo fields of an IncomingCallActionReceiver that has already been
 * constructed, taking each value from its provider at injection time. The static inject methods
 * write the fields directly, so those fields must be visible within this package.
 */
package com.wellalix.app.call;

import com.wellalix.app.data.repository.ChatRepository;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class IncomingCallActionReceiver_MembersInjector implements MembersInjector<IncomingCallActionReceiver> {
  private final Provider<CallManager> callManagerProvider;

  private final Provider<ChatRepository> chatRepoProvider;

  public IncomingCallActionReceiver_MembersInjector(Provider<CallManager> callManagerProvider,
      Provider<ChatRepository> chatRepoProvider) {
    this.callManagerProvider = callManagerProvider;
    this.chatRepoProvider = chatRepoProvider;
  }

  public static MembersInjector<IncomingCallActionReceiver> create(
      Provider<CallManager> callManagerProvider, Provider<ChatRepository> chatRepoProvider) {
    return new IncomingCallActionReceiver_MembersInjector(callManagerProvider, chatRepoProvider);
  }

  @Override
  public void injectMembers(IncomingCallActionReceiver instance) {
    // The call manager is set before the chat repository, and each provider is queried once per
    // injectMembers call.
    injectCallManager(instance, callManagerProvider.get());
    injectChatRepo(instance, chatRepoProvider.get());
  }

  public static void injectCallManager(IncomingCallActionReceiver instance,
      CallManager callManager) {
    instance.callManager = callManager;
  }

  public static void injectChatRepo(IncomingCallActionReceiver instance, ChatRepository chatRepo) {
    instance.chatRepo = chatRepo;
  }
}
