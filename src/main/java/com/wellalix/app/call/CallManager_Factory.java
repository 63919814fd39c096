/*
 * Builds CallManager objects for Dagger from six providers, one for each constructor argument. The
 * providers are stored when the factory is made and are only asked for values when get() runs, so
 * making the factory resolves nothing. get() hands each provider's value to newInstance, which
 * calls the CallManager constructor with the same argument order. create() is the static entry
 * point that wraps the providers in a new factory.
 */
package com.wellalix.app.call;

import android.content.Context;

import com.wellalix.app.data.local.AppPreferences;
import com.wellalix.app.data.local.TokenStorage;
import com.wellalix.app.data.repository.AuthRepository;
import com.wellalix.app.data.repository.ChatRepository;
import com.wellalix.app.data.ws.WebSocketClient;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class CallManager_Factory implements Factory<CallManager> {
  private final Provider<Context> contextProvider;

  private final Provider<ChatRepository> chatRepoProvider;

  private final Provider<AuthRepository> authRepoProvider;

  private final Provider<WebSocketClient> wsClientProvider;

  private final Provider<TokenStorage> tokenStorageProvider;

  private final Provider<AppPreferences> appPreferencesProvider;

  /**
   * The providers are kept as given and none is called here, so a dependency that cannot be built
   * fails only at get().
   */
  public CallManager_Factory(Provider<Context> contextProvider,
      Provider<ChatRepository> chatRepoProvider, Provider<AuthRepository> authRepoProvider,
      Provider<WebSocketClient> wsClientProvider, Provider<TokenStorage> tokenStorageProvider,
      Provider<AppPreferences> appPreferencesProvider) {
    this.contextProvider = contextProvider;
    this.chatRepoProvider = chatRepoProvider;
    this.authRepoProvider = authRepoProvider;
    this.wsClientProvider = wsClientProvider;
    this.tokenStorageProvider = tokenStorageProvider;
    this.appPreferencesProvider = appPreferencesProvider;
  }

  @Override
  public CallManager get() {
    // Each call takes a fresh value from all six providers and constructs a new CallManager; this
    // method keeps no cached instance.
    return newInstance(contextProvider.get(), chatRepoProvider.get(), authRepoProvider.get(), wsClientProvider.get(), tokenStorageProvider.get(), appPreferencesProvider.get());
  }

  public static CallManager_Factory create(Provider<Context> contextProvider,
      Provider<ChatRepository> chatRepoProvider, Provider<AuthRepository> authRepoProvider,
      Provider<WebSocketClient> wsClientProvider, Provider<TokenStorage> tokenStorageProvider,
      Provider<AppPreferences> appPreferencesProvider) {
    return new CallManager_Factory(contextProvider, chatRepoProvider, authRepoProvider, wsClientProvider, tokenStorageProvider, appPreferencesProvider);
  }

  /**
   * Values pass straight through by position, so this parameter order must match the CallManager
   * constructor.
   */
  public static CallManager newInstance(Context context, ChatRepository chatRepo,
      AuthRepository authRepo, WebSocketClient wsClient, TokenStorage tokenStorage,
      AppPreferences appPreferences) {
    return new CallManager(context, chatRepo, authRepo, wsClient, tokenStorage, appPreferences);
  }
}
