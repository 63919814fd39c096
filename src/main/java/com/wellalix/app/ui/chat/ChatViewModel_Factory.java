/*
 * Builds ChatViewModel instances for dependency injection. The constructor only stores ten
 * Providers. Each call to get() pulls one value from every Provider and hands them to newInstance,
 * which calls the ChatViewModel constructor. Nothing is resolved until get() runs, so the factory
 * can exist before its dependencies are ready. create is a static equivalent of the constructor,
 * and newInstance lets callers that already hold the dependencies skip the Providers.
 */
package com.wellalix.app.ui.chat;

import android.content.Context;

import androidx.lifecycle.SavedStateHandle;

import com.wellalix.app.data.api.QchatApi;
import com.wellalix.app.data.local.TokenStorage;
import com.wellalix.app.data.repository.AuthRepository;
import com.wellalix.app.data.repository.ChatRepository;
import com.wellalix.app.data.ws.WebSocketClient;
import com.wellalix.app.media.MediaDownloadManager;
import com.wellalix.app.media.MediaGallerySaver;
import com.wellalix.app.update.AppUpdateManager;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class ChatViewModel_Factory implements Factory<ChatViewModel> {
  /**
   * Each Provider field is read only inside get(). The Providers are kept rather than their
   * values, so every get() asks them afresh.
   */
  private final Provider<SavedStateHandle> savedStateHandleProvider;

  private final Provider<ChatRepository> chatRepoProvider;

  private final Provider<AuthRepository> authRepoProvider;

  private final Provider<QchatApi> apiProvider;

  private final Provider<WebSocketClient> wsClientProvider;

  private final Provider<TokenStorage> tokenStorageProvider;

  private final Provider<AppUpdateManager> updateManagerProvider;

  private final Provider<MediaDownloadManager> downloadManagerProvider;

  private final Provider<MediaGallerySaver> gallerySaverProvider;

  private final Provider<Context> appContextProvider;

  /**
   * Takes the Providers in the same order as the ChatViewModel constructor's parameters. Nothing
   * is checked here, so a null Provider only fails when get() dereferences it.
   */
  public ChatViewModel_Factory(Provider<SavedStateHandle> savedStateHandleProvider,
      Provider<ChatRepository> chatRepoProvider, Provider<AuthRepository> authRepoProvider,
      Provider<QchatApi> apiProvider, Provider<WebSocketClient> wsClientProvider,
      Provider<TokenStorage> tokenStorageProvider,
      Provider<AppUpdateManager> updateManagerProvider,
      Provider<MediaDownloadManager> downloadManagerProvider,
      Provider<MediaGallerySaver> gallerySaverProvider, Provider<Context> appContextProvider) {
    this.savedStateHandleProvider = savedStateHandleProvider;
    this.chatRepoProvider = chatRepoProvider;
    this.authRepoProvider = authRepoProvider;
    this.apiProvider = apiProvider;
    this.wsClientProvider = wsClientProvider;
    this.tokenStorageProvider = tokenStorageProvider;
    this.updateManagerProvider = updateManagerProvider;
    this.downloadManagerProvider = downloadManagerProvider;
    this.gallerySaverProvider = gallerySaverProvider;
    this.appContextProvider = appContextProvider;
  }

  @Override
  public ChatViewModel get() {
    return newInstance(savedStateHandleProvider.get(), chatRepoProvider.get(), authRepoProvider.get(), apiProvider.get(), wsClientProvider.get(), tokenStorageProvider.get(), updateManagerProvider.get(), downloadManagerProvider.get(), gallerySaverProvider.get(), appContextProvider.get());
  }

  /**
   * Static entry point that returns a new factory on every call, holding the Providers exactly as
   * given.
   */
  public static ChatViewModel_Factory create(Provider<SavedStateHandle> savedStateHandleProvider,
      Provider<ChatRepository> chatRepoProvider, Provider<AuthRepository> authRepoProvider,
      Provider<QchatApi> apiProvider, Provider<WebSocketClient> wsClientProvider,
      Provider<TokenStorage> tokenStorageProvider,
      Provider<AppUpdateManager> updateManagerProvider,
      Provider<MediaDownloadManager> downloadManagerProvider,
      Provider<MediaGallerySaver> gallerySaverProvider, Provider<Context> appContextProvider) {
    return new ChatViewModel_Factory(savedStateHandleProvider, chatRepoProvider, authRepoProvider, apiProvider, wsClientProvider, tokenStorageProvider, updateManagerProvider, downloadManagerProvider, gallerySaverProvider, appContextProvider);
  }

  /**
   * The argument order here must follow the ChatViewModel constructor. Because get() goes through
   * this method, a change to that constructor must be mirrored in the parameter lists of this
   * method, create and the factory constructor.
   */
  public static ChatViewModel newInstance(SavedStateHandle savedStateHandle,
      ChatRepository chatRepo, AuthRepository authRepo, QchatApi api, WebSocketClient wsClient,
      TokenStorage tokenStorage, AppUpdateManager updateManager,
      MediaDownloadManager downloadManager, MediaGallerySaver gallerySaver, Context appContext) {
    return new ChatViewModel(savedStateHandle, chatRepo, authRepo, api, wsClient, tokenStorage, updateManager, downloadManager, gallerySaver, appContext);
  }
}
