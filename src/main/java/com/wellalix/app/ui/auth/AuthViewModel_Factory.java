/*
 * Produces AuthViewModel instances from five providers: an AuthRepository, a ChatRepository, a
 * TokenStorage, a WebSocketClient and an Android Context. get draws a value from each provider and
 * forwards them to newInstance, which calls the AuthViewModel constructor with the same positional
 * order. create wraps the constructor, and the object keeps only the five provider references
 * between calls.
 */
package com.wellalix.app.ui.auth;

import android.content.Context;

import com.wellalix.app.data.local.TokenStorage;
import com.wellalix.app.data.repository.AuthRepository;
import com.wellalix.app.data.repository.ChatRepository;
import com.wellalix.app.data.ws.WebSocketClient;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class AuthViewModel_Factory implements Factory<AuthViewModel> {
  private final Provider<AuthRepository> authRepoProvider;

  private final Provider<ChatRepository> chatRepoProvider;

  private final Provider<TokenStorage> tokenStorageProvider;

  private final Provider<WebSocketClient> wsClientProvider;

  /**
   * Named for the application context; this factory passes on whatever Context the provider
   * returns and does not check it.
   */
  private final Provider<Context> appContextProvider;

  public AuthViewModel_Factory(Provider<AuthRepository> authRepoProvider,
      Provider<ChatRepository> chatRepoProvider, Provider<TokenStorage> tokenStorageProvider,
      Provider<WebSocketClient> wsClientProvider, Provider<Context> appContextProvider) {
    this.authRepoProvider = authRepoProvider;
    this.chatRepoProvider = chatRepoProvider;
    this.tokenStorageProvider = tokenStorageProvider;
    this.wsClientProvider = wsClientProvider;
    this.appContextProvider = appContextProvider;
  }

  @Override
  public AuthViewModel get() {
    // Every call resolves all five providers and builds a new view model, so providers that are
    // not scoped hand fresh dependencies to each instance.
    return newInstance(authRepoProvider.get(), chatRepoProvider.get(), tokenStorageProvider.get(), wsClientProvider.get(), appContextProvider.get());
  }

  public static AuthViewModel_Factory create(Provider<AuthRepository> authRepoProvider,
      Provider<ChatRepository> chatRepoProvider, Provider<TokenStorage> tokenStorageProvider,
      Provider<WebSocketClient> wsClientProvider, Provider<Context> appContextProvider) {
    return new AuthViewModel_Factory(authRepoProvider, chatRepoProvider, tokenStorageProvider, wsClientProvider, appContextProvider);
  }

  /**
   * Builds the view model without any providers; the argument order mirrors the AuthViewModel
   * constructor.
   */
  public static AuthViewModel newInstance(AuthRepository authRepo, ChatRepository chatRepo,
      TokenStorage tokenStorage, WebSocketClient wsClient, Context appContext) {
    return new AuthViewModel(authRepo, chatRepo, tokenStorage, wsClient, appContext);
  }
}
