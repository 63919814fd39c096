/*
 * Supplies an existing QchatFirebaseMessagingService with four dependencies after it has been
 * constructed: a ChatRepository, a CallManager, a WebSocketClient and a TokenStorage.
 * injectMembers draws one value from each Provider and routes it through a matching static setter,
 * and each setter assigns exactly one field. The injector keeps only the four providers, so one
 * injector can serve any number of service instances.
 */
package com.wellalix.app.notify;

import com.wellalix.app.call.CallManager;
import com.wellalix.app.data.local.TokenStorage;
import com.wellalix.app.data.repository.ChatRepository;
import com.wellalix.app.data.ws.WebSocketClient;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class QchatFirebaseMessagingService_MembersInjector implements MembersInjector<QchatFirebaseMessagingService> {
  private final Provider<ChatRepository> chatRepoProvider;

  private final Provider<CallManager> callManagerProvider;

  private final Provider<WebSocketClient> wsClientProvider;

  private final Provider<TokenStorage> tokenStorageProvider;

  public QchatFirebaseMessagingService_MembersInjector(Provider<ChatRepository> chatRepoProvider,
      Provider<CallManager> callManagerProvider, Provider<WebSocketClient> wsClientProvider,
      Provider<TokenStorage> tokenStorageProvider) {
    this.chatRepoProvider = chatRepoProvider;
    this.callManagerProvider = callManagerProvider;
    this.wsClientProvider = wsClientProvider;
    this.tokenStorageProvider = tokenStorageProvider;
  }

  public static MembersInjector<QchatFirebaseMessagingService> create(
      Provider<ChatRepository> chatRepoProvider, Provider<CallManager> callManagerProvider,
      Provider<WebSocketClient> wsClientProvider, Provider<TokenStorage> tokenStorageProvider) {
    return new QchatFirebaseMessagingService_MembersInjector(chatRepoProvider, callManagerProvider, wsClientProvider, tokenStorageProvider);
  }

  @Override
  public void injectMembers(QchatFirebaseMessagingService instance) {
    // Fields are assigned in the order chatRepo, callManager, wsClient, tokenStorage. If a
    // provider throws, the fields before it already hold new values and the rest keep whatever
    // they held before.
    injectChatRepo(instance, chatRepoProvider.get());
    injectCallManager(instance, callManagerProvider.get());
    injectWsClient(instance, wsClientProvider.get());
    injectTokenStorage(instance, tokenStorageProvider.get());
  }

  /**
   * Each static setter writes its field directly, so these fields must be visible from this
   * package. Because the setters are static, code other than injectMembers can set a single
   * dependency on its own.
   */
  public static void injectChatRepo(QchatFirebaseMessagingService instance, ChatRepository chatRepo) {
    instance.chatRepo = chatRepo;
  }

  public static void injectCallManager(QchatFirebaseMessagingService instance,
      CallManager callManager) {
    instance.callManager = callManager;
  }

  public static void injectWsClient(QchatFirebaseMessagingService instance,
      WebSocketClient wsClient) {
    instance.wsClient = wsClient;
  }

  public static void injectTokenStorage(QchatFirebaseMessagingService instance,
      TokenStorage tokenStorage) {
    // Plain assignment that replaces any earlier value; nothing here checks for null.
    instance.tokenStorage = tokenStorage;
  }
}
