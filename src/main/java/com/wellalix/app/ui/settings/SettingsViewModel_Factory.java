/*
 * Assembles SettingsViewModel for Dagger from four providers: AppPreferences, ChatRepository,
 * AuthRepository and QchatApi. get reads one value from each provider and passes them to
 * newInstance, which calls the constructor. The static create builds a factory from the same four
 * providers, given in the same order as the constructor parameters.
 */
package com.wellalix.app.ui.settings;

import com.wellalix.app.data.api.QchatApi;
import com.wellalix.app.data.local.AppPreferences;
import com.wellalix.app.data.repository.AuthRepository;
import com.wellalix.app.data.repository.ChatRepository;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class SettingsViewModel_Factory implements Factory<SettingsViewModel> {
  /**
   * Each field is assigned once in the constructor and never changes, so a factory stays tied to
   * the providers it was created with.
   */
  private final Provider<AppPreferences> prefsProvider;

  private final Provider<ChatRepository> chatRepoProvider;

  private final Provider<AuthRepository> authRepoProvider;

  private final Provider<QchatApi> apiProvider;

  public SettingsViewModel_Factory(Provider<AppPreferences> prefsProvider,
      Provider<ChatRepository> chatRepoProvider, Provider<AuthRepository> authRepoProvider,
      Provider<QchatApi> apiProvider) {
    this.prefsProvider = prefsProvider;
    this.chatRepoProvider = chatRepoProvider;
    this.authRepoProvider = authRepoProvider;
    this.apiProvider = apiProvider;
  }

  @Override
  public SettingsViewModel get() {
    // The providers are read in constructor order (prefs, chat repo, auth repo, api) on each call,
    // so every view model gets freshly resolved dependencies according to each binding's scope. If
    // a provider throws, no view model is built.
    return newInstance(prefsProvider.get(), chatRepoProvider.get(), authRepoProvider.get(), apiProvider.get());
  }

  public static SettingsViewModel_Factory create(Provider<AppPreferences> prefsProvider,
      Provider<ChatRepository> chatRepoProvider, Provider<AuthRepository> authRepoProvider,
      Provider<QchatApi> apiProvider) {
    return new SettingsViewModel_Factory(prefsProvider, chatRepoProvider, authRepoProvider, apiProvider);
  }

  /**
   * Callers must keep this argument order; the parameters are distinct types, so a mismatch fails
   * to compile rather than swapping values silently.
   */
  public static SettingsViewModel newInstance(AppPreferences prefs, ChatRepository chatRepo,
      AuthRepository authRepo, QchatApi api) {
    return new SettingsViewModel(prefs, chatRepo, authRepo, api);
  }
}
