/*
 * Builds AboutViewModel instances for Dagger from two injected providers, one for AuthRepository
 * and one for AppUpdateManager. Each get call pulls a value from both providers and hands them to
 * newInstance, which calls the view model constructor directly. The static create method only
 * wraps the providers.
 */
package com.wellalix.app.ui.settings;

import com.wellalix.app.data.repository.AuthRepository;
import com.wellalix.app.update.AppUpdateManager;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class AboutViewModel_Factory implements Factory<AboutViewModel> {
  private final Provider<AuthRepository> authRepositoryProvider;

  private final Provider<AppUpdateManager> updateManagerProvider;

  public AboutViewModel_Factory(Provider<AuthRepository> authRepositoryProvider,
      Provider<AppUpdateManager> updateManagerProvider) {
    this.authRepositoryProvider = authRepositoryProvider;
    this.updateManagerProvider = updateManagerProvider;
  }

  @Override
  public AboutViewModel get() {
    // Both providers are asked again on every call, so whether the repository and update manager
    // are shared or fresh depends on how they are scoped. They are passed in constructor order:
    // auth first, then update manager.
    return newInstance(authRepositoryProvider.get(), updateManagerProvider.get());
  }

  public static AboutViewModel_Factory create(Provider<AuthRepository> authRepositoryProvider,
      Provider<AppUpdateManager> updateManagerProvider) {
    return new AboutViewModel_Factory(authRepositoryProvider, updateManagerProvider);
  }

  public static AboutViewModel newInstance(AuthRepository authRepository,
      AppUpdateManager updateManager) {
    return new AboutViewModel(authRepository, updateManager);
  }
}
