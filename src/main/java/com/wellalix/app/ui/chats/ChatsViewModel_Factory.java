/*
 * Builds ChatsViewModel instances for dependency injection. It holds six Providers and, on each
 * get(), takes one value from each and passes them through newInstance to the ChatsViewModel
 * constructor. The Providers are only read in get(), so creating the factory resolves nothing.
 */
package com.wellalix.app.ui.chats;

import android.content.Context;

import com.wellalix.app.data.api.QchatApi;
import com.wellalix.app.data.local.TokenStorage;
import com.wellalix.app.data.repository.AuthRepository;
import com.wellalix.app.data.repository.ChatRepository;
import com.wellalix.app.data.ws.WebSocketClient;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class ChatsViewModel_Factory implements Factory<ChatsViewModel> {
  private final Provider<ChatRepository> chatRepoProvider;

  private final Provider<AuthRepository> authRepoProvider;

  private final Provider<WebSocketClient> wsClientProvider;

  private final Provider<TokenStorage> tokenStorageProvider;

  private final Provider<QchatApi> apiProvider;

  private final Provider<Context> appContextProvider;

  /**
   * The parameter order mirrors the ChatsViewModel constructor: the repositories and
   * WebSocketClient come before TokenStorage, QchatApi and Context. Callers of create must keep
   * the same order.
   */
  public ChatsViewModel_Factory(Provider<ChatRepository> chatRepoProvider,
      Provider<AuthRepository> authRepoProvider, Provider<WebSocketClient> wsClientProvider,
      Provider<TokenStorage> tokenStorageProvider, Provider<QchatApi> apiProvider,
      Provider<Context> appContextProvider) {
    this.chatRepoProvider = chatRepoProvider;
    this.authRepoProvider = authRepoProvider;
    this.wsClientProvider = wsClientProvider;
    this.tokenStorageProvider = tokenStorageProvider;
    this.apiProvider = apiProvider;
    this.appContextProvider = appContextProvider;
  }

  @Override
  public ChatsViewModel get() {
    // Each call yields a new ChatsViewModel. The six Providers are invoked left to right, so an
    // exception from one skips the rest.
    return newInstance(chatRepoProvider.get(), authRepoProvider.get(), wsClientProvider.get(), tokenStorageProvider.get(), apiProvider.get(), appContextProvider.get());
  }

  public static ChatsViewModel_Factory create(Provider<ChatRepository> chatRepoProvider,
      Provider<AuthRepository> authRepoProvider, Provider<WebSocketClient> wsClientProvider,
      Provider<TokenStorage> tokenStorageProvider, Provider<QchatApi> apiProvider,
      Provider<Context> appContextProvider) {
    return new ChatsViewModel_Factory(chatRepoProvider, authRepoProvider, wsClientProvider, tokenStorageProvider, apiProvider, appContextProvider);
  }

  /**
   * Direct construction path for callers that already hold the six dependencies.
   */
  public static ChatsViewModel newInstance(ChatRepository chatRepo, AuthRepository authRepo,
      WebSocketClient wsClient, TokenStorage tokenStorage, QchatApi api, Context appContext) {
    return new ChatsViewModel(chatRepo, authRepo, wsClient, tokenStorage, api, appContext);
  }
}
