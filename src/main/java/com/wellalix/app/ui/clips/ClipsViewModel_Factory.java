/*
 * Builds ClipsViewModel instances from four Providers. Each one is read only when get() is called,
 * and the values are passed through newInstance to the ClipsViewModel constructor.
 */
package com.wellalix.app.ui.clips;

import android.content.Context;

import com.wellalix.app.data.api.QchatApi;
import com.wellalix.app.data.local.AppPreferences;
import com.wellalix.app.data.local.TokenStorage;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class ClipsViewModel_Factory implements Factory<ClipsViewModel> {
  private final Provider<QchatApi> apiProvider;

  private final Provider<AppPreferences> prefsProvider;

  private final Provider<TokenStorage> tokenStorageProvider;

  private final Provider<Context> appContextProvider;

  /**
   * Only stores the Providers. The order api, prefs, token storage, context is the one that get()
   * and newInstance use.
   */
  public ClipsViewModel_Factory(Provider<QchatApi> apiProvider,
      Provider<AppPreferences> prefsProvider, Provider<TokenStorage> tokenStorageProvider,
      Provider<Context> appContextProvider) {
    this.apiProvider = apiProvider;
    this.prefsProvider = prefsProvider;
    this.tokenStorageProvider = tokenStorageProvider;
    this.appContextProvider = appContextProvider;
  }

  @Override
  public ClipsViewModel get() {
    // Every call asks all four Providers for a value and builds a new ClipsViewModel from them.
    return newInstance(apiProvider.get(), prefsProvider.get(), tokenStorageProvider.get(), appContextProvider.get());
  }

  public static ClipsViewModel_Factory create(Provider<QchatApi> apiProvider,
      Provider<AppPreferences> prefsProvider, Provider<TokenStorage> tokenStorageProvider,
      Provider<Context> appContextProvider) {
    return new ClipsViewModel_Factory(apiProvider, prefsProvider, tokenStorageProvider, appContextProvider);
  }

  /**
   * Keeps the constructor call in one place, so get() and outside callers build the ViewModel the
   * same way.
   */
  public static ClipsViewModel newInstance(QchatApi api, AppPreferences prefs,
      TokenStorage tokenStorage, Context appContext) {
    return new ClipsViewModel(api, prefs, tokenStorage, appContext);
  }
}
