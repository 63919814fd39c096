/*
 * Produces CallsViewModel instances from four providers: AppPreferences, a ChatRepository, an
 * AuthRepository and a CallManager. get resolves each provider in field order and passes the
 * results to newInstance, which calls the CallsViewModel constructor with the same positions.
 * create is a static route to the constructor, and between calls the factory holds nothing but
 * these four provider references.
 */
package com.wellalix.app.ui.calls;

import com.wellalix.app.call.CallManager;
import com.wellalix.app.data.local.AppPreferences;
import com.wellalix.app.data.repository.AuthRepository;
import com.wellalix.app.data.repository.ChatRepository;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class CallsViewModel_Factory implements Factory<CallsViewModel> {
  /**
   * Each provider is queried only inside get, never in the constructor, so the dependencies are
   * resolved when a view model is requested.
   */
  private final Provider<AppPreferences> prefsProvider;

  private final Provider<ChatRepository> chatRepoProvider;

  private final Provider<AuthRepository> authRepoProvider;

  private final Provider<CallManager> callManagerProvider;

  public CallsViewModel_Factory(Provider<AppPreferences> prefsProvider,
      Provider<ChatRepository> chatRepoProvider, Provider<AuthRepository> authRepoProvider,
      Provider<CallManager> callManagerProvider) {
    this.prefsProvider = prefsProvider;
    this.chatRepoProvider = chatRepoProvider;
    this.authRepoProvider = authRepoProvider;
    this.callManagerProvider = callManagerProvider;
  }

  @Override
  public CallsViewModel get() {
    // Builds a new CallsViewModel on every call; a provider that throws stops construction before
    // the view model exists.
    return newInstance(prefsProvider.get(), chatRepoProvider.get(), authRepoProvider.get(), callManagerProvider.get());
  }

  public static CallsViewModel_Factory create(Provider<AppPreferences> prefsProvider,
      Provider<ChatRepository> chatRepoProvider, Provider<AuthRepository> authRepoProvider,
      Provider<CallManager> callManagerProvider) {
    return new CallsViewModel_Factory(prefsProvider, chatRepoProvider, authRepoProvider, callManagerProvider);
  }

  /**
   * Lets code that already holds the four dependencies build the view model directly, in
   * constructor order.
   */
  public static CallsViewModel newInstance(AppPreferences prefs, ChatRepository chatRepo,
      AuthRepository authRepo, CallManager callManager) {
    return new CallsViewModel(prefs, chatRepo, authRepo, callManager);
  }
}
