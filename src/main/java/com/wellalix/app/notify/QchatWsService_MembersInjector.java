/*
 * Field-injects a QchatWsService with a WebSocketClient, a TokenStorage and a ChatRepository taken
 * from three providers. injectMembers fetches each value and passes it to a static setter for that
 * field. Nothing else is stored, so the injector can be reused for many service instances.
 */
package com.wellalix.app.notify;

import com.wellalix.app.data.local.TokenStorage;
import com.wellalix.app.data.repository.ChatRepository;
import com.wellalix.app.data.ws.WebSocketClient;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class QchatWsService_MembersInjector implements MembersInjector<QchatWsService> {
  private final Provider<WebSocketClient> wsClientProvider;

  private final Provider<TokenStorage> tokenStorageProvider;

  private final Provider<ChatRepository> chatRepoProvider;

  public QchatWsService_MembersInjector(Provider<WebSocketClient> wsClientProvider,
      Provider<TokenStorage> tokenStorageProvider, Provider<ChatRepository> chatRepoProvider) {
    this.wsClientProvider = wsClientProvider;
    this.tokenStorageProvider = tokenStorageProvider;
    this.chatRepoProvider = chatRepoProvider;
  }

  public static MembersInjector<QchatWsService> create(Provider<WebSocketClient> wsClientProvider,
      Provider<TokenStorage> tokenStorageProvider, Provider<ChatRepository> chatRepoProvider) {
    return new QchatWsService_MembersInjector(wsClientProvider, tokenStorageProvider, chatRepoProvider);
  }

  @Override
  public void injectMembers(QchatWsService instance) {
    // Assigns wsClient, then tokenStorage, then chatRepo. If a provider fails, the earlier fields
    // keep their new values and the later ones are left untouched.
    injectWsClient(instance, wsClientProvider.get());
    injectTokenStorage(instance, tokenStorageProvider.get());
    injectChatRepo(instance, chatRepoProvider.get());
  }

  /**
   * Plain assignment that replaces whatever the field held. It can also be called on its own to
   * set only the socket client.
   */
  public static void injectWsClient(QchatWsService instance, WebSocketClient wsClient) {
    instance.wsClient = wsClient;
  }

  public static void injectTokenStorage(QchatWsService instance, TokenStorage tokenStorage) {
    instance.tokenStorage = tokenStorage;
  }

  public static void injectChatRepo(QchatWsService instance, ChatRepository chatRepo) {
    instance.chatRepo = chatRepo;
  }
}
