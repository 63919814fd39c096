/*
 * Supplies GroupCallController instances to Dagger from four providers: context, chat repository,
 * WebSocket client and token storage. Values are pulled from the providers only inside get(),
 * which forwards them in constructor order to newInstance. create() simply wraps the providers in
 * a new factory.
 */
package com.wellalix.app.call;

import android.content.Context;

import com.wellalix.app.data.local.TokenStorage;
import com.wellalix.app.data.repository.ChatRepository;
import com.wellalix.app.data.ws.WebSocketClient;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class GroupCallController_Factory implements Factory<GroupCallController> {
  private final Provider<Context> contextProvider;

  private final Provider<ChatRepository> chatRepoProvider;

  private final Provider<WebSocketClient> wsClientProvider;

  private final Provider<TokenStorage> tokenStorageProvider;

  public GroupCallController_Factory(Provider<Context> contextProvider,
      Provider<ChatRepository> chatRepoProvider, Provider<WebSocketClient> wsClientProvider,
      Provider<TokenStorage> tokenStorageProvider) {
    this.contextProvider = contextProvider;
    this.chatRepoProvider = chatRepoProvider;
    this.wsClientProvider = wsClientProvider;
    this.tokenStorageProvider = tokenStorageProvider;
  }

  @Override
  public GroupCallController get() {
    // Each call builds a new GroupCallController from fresh provider values; nothing is cached
    // here.
    return newInstance(contextProvider.get(), chatRepoProvider.get(), wsClientProvider.get(), tokenStorageProvider.get());
  }

  public static GroupCallController_Factory create(Provider<Context> contextProvider,
      Provider<ChatRepository> chatRepoProvider, Provider<WebSocketClient> wsClientProvider,
      Provider<TokenStorage> tokenStorageProvider) {
    return new GroupCallController_Factory(contextProvider, chatRepoProvider, wsClientProvider, tokenStorageProvider);
  }

  /**
   * Lets callers build a controller directly, without providers, when all four dependencies are
   * already at hand.
   */
  public static GroupCallController newInstance(Context context, ChatRepository chatRepo,
      WebSocketClient wsClient, TokenStorage tokenStorage) {
    return new GroupCallController(context, chatRepo, wsClient, tokenStorage);
  }
}
