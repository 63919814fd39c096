/*
 * Builds PresenceLifecycle objects for Dagger from three providers: a WebSocketClient, a
 * TokenStorage and a ChatRepository. get resolves each provider in turn and passes the results to
 * newInstance, which calls the constructor in that fixed order. create is a static alternative to
 * the constructor, and the factory holds no state beyond the three providers.
 */
package com.wellalix.app.notify;

import com.wellalix.app.data.local.TokenStorage;
import com.wellalix.app.data.repository.ChatRepository;
import com.wellalix.app.data.ws.WebSocketClient;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class PresenceLifecycle_Factory implements Factory<PresenceLifecycle> {
  private final Provider<WebSocketClient> wsClientProvider;

  private final Provider<TokenStorage> tokenStorageProvider;

  private final Provider<ChatRepository> chatRepoProvider;

  public PresenceLifecycle_Factory(Provider<WebSocketClient> wsClientProvider,
      Provider<TokenStorage> tokenStorageProvider, Provider<ChatRepository> chatRepoProvider) {
    this.wsClientProvider = wsClientProvider;
    this.tokenStorageProvider = tokenStorageProvider;
    this.chatRepoProvider = chatRepoProvider;
  }

  @Override
  public PresenceLifecycle get() {
    // Providers are read in constructor order, and a new PresenceLifecycle is created on every
    // call.
    return newInstance(wsClientProvider.get(), tokenStorageProvider.get(), chatRepoProvider.get());
  }

  public static PresenceLifecycle_Factory create(Provider<WebSocketClient> wsClientProvider,
      Provider<TokenStorage> tokenStorageProvider, Provider<ChatRepository> chatRepoProvider) {
    return new PresenceLifecycle_Factory(wsClientProvider, tokenStorageProvider, chatRepoProvider);
  }

  /**
   * Lets callers that already hold the dependencies skip the providers; the argument order matches
   * PresenceLifecycle's constructor.
   */
  public static PresenceLifecycle newInstance(WebSocketClient wsClient,
      TokenStorage tokenStorage, ChatRepository chatRepo) {
    return new PresenceLifecycle(wsClient, tokenStorage, chatRepo);
  }
}
