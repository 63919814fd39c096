/*
 * Builds ProfileShowcaseEditorViewModel for Dagger from a single QchatApi provider. get fetches
 * the api and passes it to newInstance, which calls the constructor. create is the static entry
 * that wraps the provider.
 */
package com.wellalix.app.ui.settings;

import com.wellalix.app.data.api.QchatApi;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class ProfileShowcaseEditorViewModel_Factory implements Factory<ProfileShowcaseEditorViewModel> {
  private final Provider<QchatApi> apiProvider;

  public ProfileShowcaseEditorViewModel_Factory(Provider<QchatApi> apiProvider) {
    this.apiProvider = apiProvider;
  }

  @Override
  public ProfileShowcaseEditorViewModel get() {
    // A new view model is built on every get call, and the provider is queried each time, so the
    // api instance's lifetime follows its own binding scope.
    return newInstance(apiProvider.get());
  }

  public static ProfileShowcaseEditorViewModel_Factory create(Provider<QchatApi> apiProvider) {
    return new ProfileShowcaseEditorViewModel_Factory(apiProvider);
  }

  public static ProfileShowcaseEditorViewModel newInstance(QchatApi api) {
    return new ProfileShowcaseEditorViewModel(api);
  }
}
