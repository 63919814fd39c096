/*
 * Fills the chatRepo field of an already built MessageNotifyActionReceiver with a ChatRepository
 * taken from a Provider. injectMembers pulls one value per call and hands it to the static
 * injectChatRepo, which other code can also call directly with its own repository.
 */
package com.wellalix.app.notify;

import com.wellalix.app.data.repository.ChatRepository;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class MessageNotifyActionReceiver_MembersInjector implements MembersInjector<MessageNotifyActionReceiver> {
  private final Provider<ChatRepository> chatRepoProvider;

  public MessageNotifyActionReceiver_MembersInjector(Provider<ChatRepository> chatRepoProvider) {
    this.chatRepoProvider = chatRepoProvider;
  }

  public static MembersInjector<MessageNotifyActionReceiver> create(
      Provider<ChatRepository> chatRepoProvider) {
    return new MessageNotifyActionReceiver_MembersInjector(chatRepoProvider);
  }

  @Override
  public void injectMembers(MessageNotifyActionReceiver instance) {
    // The provider is asked again on every call, so whether receivers share one repository depends
    // on the provider's scope.
    injectChatRepo(instance, chatRepoProvider.get());
  }

  public static void injectChatRepo(MessageNotifyActionReceiver instance, ChatRepository chatRepo) {
    // Direct field write: chatRepo must be visible from this package, and any earlier value is
    // replaced.
    instance.chatRepo = chatRepo;
  }
}
