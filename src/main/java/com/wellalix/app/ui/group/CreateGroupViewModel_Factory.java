/*
 * Builds CreateGroupViewModel objects for the dependency graph. The graph holds one factory made
 * through create, and each get call takes a ChatRepository and a TokenStorage from the stored
 * providers and passes them to newInstance, which runs the constructor.
 */
package com.wellalix.app.ui.group;

import com.wellalix.app.data.local.TokenStorage;
import com.wellalix.app.data.repository.ChatRepository;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class CreateGroupViewModel_Factory implements Factory<CreateGroupViewModel> {
  private final Provider<ChatRepository> chatRepoProvider;

  private final Provider<TokenStorage> tokenStorageProvider;

  public CreateGroupViewModel_Factory(Provider<ChatRepository> chatRepoProvider,
      Provider<TokenStorage> tokenStorageProvider) {
    this.chatRepoProvider = chatRepoProvider;
    this.tokenStorageProvider = tokenStorageProvider;
  }

  @Override
  public CreateGroupViewModel get() {
    // The providers are asked in constructor-parameter order, chat repository first. Whether they
    // return shared or new objects depends on how those types are bound.
    return newInstance(chatRepoProvider.get(), tokenStorageProvider.get());
  }

  public static CreateGroupViewModel_Factory create(Provider<ChatRepository> chatRepoProvider,
      Provider<TokenStorage> tokenStorageProvider) {
    return new CreateGroupViewModel_Factory(chatRepoProvider, tokenStorageProvider);
  }

  public static CreateGroupViewModel newInstance(ChatRepository chatRepo,
      TokenStorage tokenStorage) {
    return new CreateGroupViewModel(chatRepo, tokenStorage);
  }
}
