/*
 * Creates SearchViewModel objects from four providers: the chat and auth repositories, token
 * storage and QchatApi. The graph builds the factory once through create. Every get call asks each
 * provider once, in constructor order, and hands the results to newInstance. Since newInstance
 * only performs the constructor call, it can also be used with objects obtained elsewhere.
 */
package com.wellalix.app.ui.search;

import com.wellalix.app.data.api.QchatApi;
import com.wellalix.app.data.local.TokenStorage;
import com.wellalix.app.data.repository.AuthRepository;
import com.wellalix.app.data.repository.ChatRepository;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class SearchViewModel_Factory implements Factory<SearchViewModel> {
  private final Provider<ChatRepository> chatRepoProvider;

  private final Provider<AuthRepository> authRepoProvider;

  private final Provider<TokenStorage> tokenStorageProvider;

  private final Provider<QchatApi> apiProvider;

  public SearchViewModel_Factory(Provider<ChatRepository> chatRepoProvider,
      Provider<AuthRepository> authRepoProvider, Provider<TokenStorage> tokenStorageProvider,
      Provider<QchatApi> apiProvider) {
    this.chatRepoProvider = chatRepoProvider;
    this.authRepoProvider = authRepoProvider;
    this.tokenStorageProvider = tokenStorageProvider;
    this.apiProvider = apiProvider;
  }

  @Override
  public SearchViewModel get() {
    // No provider result is kept, so each call yields a separate view model. Whether its
    // dependencies are shared depends on the scopes of their bindings.
    return newInstance(chatRepoProvider.get(), authRepoProvider.get(), tokenStorageProvider.get(), apiProvider.get());
  }

  public static SearchViewModel_Factory create(Provider<ChatRepository> chatRepoProvider,
      Provider<AuthRepository> authRepoProvider, Provider<TokenStorage> tokenStorageProvider,
      Provider<QchatApi> apiProvider) {
    return new SearchViewModel_Factory(chatRepoProvider, authRepoProvider, tokenStorageProvider, apiProvider);
  }

  public static SearchViewModel newInstance(ChatRepository chatRepo, AuthRepository authRepo,
      TokenStorage tokenStorage, QchatApi api) {
    return new SearchViewModel(chatRepo, authRepo, tokenStorage, api);
  }
}
