/*
 * Builds GroupInfoViewModel objects from five providers: the chat and auth repositories, token
 * storage, a WebSocket client and QchatApi. The graph creates one factory through create. Each get
 * call then draws one value from every provider and passes them to newInstance. Because
 * newInstance only calls the constructor, code outside the graph can also build the view model
 * from objects it already has.
 */
package com.wellalix.app.ui.group;

import com.wellalix.app.data.api.QchatApi;
import com.wellalix.app.data.local.TokenStorage;
import com.wellalix.app.data.repository.AuthRepository;
import com.wellalix.app.data.repository.ChatRepository;
import com.wellalix.app.data.ws.WebSocketClient;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class GroupInfoViewModel_Factory implements Factory<GroupInfoViewModel> {
  private final Provider<ChatRepository> chatRepoProvider;

  private final Provider<AuthRepository> authRepoProvider;

  private final Provider<TokenStorage> tokenStorageProvider;

  private final Provider<WebSocketClient> wsClientProvider;

  private final Provider<QchatApi> apiProvider;

  public GroupInfoViewModel_Factory(Provider<ChatRepository> chatRepoProvider,
      Provider<AuthRepository> authRepoProvider, Provider<TokenStorage> tokenStorageProvider,
      Provider<WebSocketClient> wsClientProvider, Provider<QchatApi> apiProvider) {
    this.chatRepoProvider = chatRepoProvider;
    this.authRepoProvider = authRepoProvider;
    this.tokenStorageProvider = tokenStorageProvider;
    this.wsClientProvider = wsClientProvider;
    this.apiProvider = apiProvider;
  }

  @Override
  public GroupInfoViewModel get() {
    // The get calls follow the constructor's parameter order. The five types all differ, so a
    // mismatch would not compile. A new constructor parameter must be added to the fields, the
    // constructor, create and newInstance together.
    return newInstance(chatRepoProvider.get(), authRepoProvider.get(), tokenStorageProvider.get(), wsClientProvider.get(), apiProvider.get());
  }

  public static GroupInfoViewModel_Factory create(Provider<ChatRepository> chatRepoProvider,
      Provider<AuthRepository> authRepoProvider, Provider<TokenStorage> tokenStorageProvider,
      Provider<WebSocketClient> wsClientProvider, Provider<QchatApi> apiProvider) {
    return new GroupInfoViewModel_Factory(chatRepoProvider, authRepoProvider, tokenStorageProvider, wsClientProvider, apiProvider);
  }

  public static GroupInfoViewModel newInstance(ChatRepository chatRepo, AuthRepository authRepo,
      TokenStorage tokenStorage, WebSocketClient wsClient, QchatApi api) {
    return new GroupInfoViewModel(chatRepo, authRepo, tokenStorage, wsClient, api);
  }
}
