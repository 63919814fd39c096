/*
 * Supplies ApkUpdateOfferViewModel to Dagger. On each get() it resolves three providers
 * (AuthRepository, ApkUpdateOfferStore and AppUpdateManager) and hands the results to the view
 * model constructor, so every call builds a new view model. The static newInstance does the same
 * work from values that are already resolved.
 */
package com.wellalix.app.update;

import com.wellalix.app.data.repository.AuthRepository;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class ApkUpdateOfferViewModel_Factory implements Factory<ApkUpdateOfferViewModel> {
  private final Provider<AuthRepository> authRepoProvider;

  private final Provider<ApkUpdateOfferStore> storeProvider;

  private final Provider<AppUpdateManager> updateManagerProvider;

  public ApkUpdateOfferViewModel_Factory(Provider<AuthRepository> authRepoProvider,
      Provider<ApkUpdateOfferStore> storeProvider,
      Provider<AppUpdateManager> updateManagerProvider) {
    this.authRepoProvider = authRepoProvider;
    this.storeProvider = storeProvider;
    this.updateManagerProvider = updateManagerProvider;
  }

  @Override
  public ApkUpdateOfferViewModel get() {
    // The argument order must match the constructor: auth repository first, then store, then
    // update manager.
    return newInstance(authRepoProvider.get(), storeProvider.get(), updateManagerProvider.get());
  }

  public static ApkUpdateOfferViewModel_Factory create(Provider<AuthRepository> authRepoProvider,
      Provider<ApkUpdateOfferStore> storeProvider,
      Provider<AppUpdateManager> updateManagerProvider) {
    return new ApkUpdateOfferViewModel_Factory(authRepoProvider, storeProvider, updateManagerProvider);
  }

  public static ApkUpdateOfferViewModel newInstance(AuthRepository authRepo,
      ApkUpdateOfferStore store, AppUpdateManager updateManager) {
    return new ApkUpdateOfferViewModel(authRepo, store, updateManager);
  }
}
