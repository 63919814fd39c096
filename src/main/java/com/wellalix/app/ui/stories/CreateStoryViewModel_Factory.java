/*
 * Builds CreateStoryViewModel for Dagger from a ChatRepository provider and a QchatApi provider.
 * get resolves both and passes them to newInstance, which calls the view model constructor. create
 * wraps the providers in a new factory without resolving them.
 */
package com.wellalix.app.ui.stories;

import com.wellalix.app.data.api.QchatApi;
import com.wellalix.app.data.repository.ChatRepository;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class CreateStoryViewModel_Factory implements Factory<CreateStoryViewModel> {
  private final Provider<ChatRepository> chatRepoProvider;

  private final Provider<QchatApi> apiProvider;

  public CreateStoryViewModel_Factory(Provider<ChatRepository> chatRepoProvider,
      Provider<QchatApi> apiProvider) {
    this.chatRepoProvider = chatRepoProvider;
    this.apiProvider = apiProvider;
  }

  @Override
  public CreateStoryViewModel get() {
    // Providers are read on every call, chat repo first and then api, so a failure while resolving
    // either one stops construction before the view model exists.
    return newInstance(chatRepoProvider.get(), apiProvider.get());
  }

  public static CreateStoryViewModel_Factory create(Provider<ChatRepository> chatRepoProvider,
      Provider<QchatApi> apiProvider) {
    return new CreateStoryViewModel_Factory(chatRepoProvider, apiProvider);
  }

  /**
   * This lets callers that already hold both dependencies skip the providers entirely.
   */
  public static CreateStoryViewModel newInstance(ChatRepository chatRepo, QchatApi api) {
    return new CreateStoryViewModel(chatRepo, api);
  }
}
