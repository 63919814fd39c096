/*
 * Supplies QpayViewModel objects. The factory stores providers for QchatApi and TokenStorage, and
 * get fetches one value from each and forwards them to newInstance, the one place that calls the
 * constructor.
 */
package com.wellalix.app.ui.qpay;

import com.wellalix.app.data.api.QchatApi;
import com.wellalix.app.data.local.TokenStorage;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class QpayViewModel_Factory implements Factory<QpayViewModel> {
  private final Provider<QchatApi> apiProvider;

  private final Provider<TokenStorage> tokenStorageProvider;

  public QpayViewModel_Factory(Provider<QchatApi> apiProvider,
      Provider<TokenStorage> tokenStorageProvider) {
    this.apiProvider = apiProvider;
    this.tokenStorageProvider = tokenStorageProvider;
  }

  @Override
  public QpayViewModel get() {
    // A new QpayViewModel is built on every call, and nothing here keeps the result.
    return newInstance(apiProvider.get(), tokenStorageProvider.get());
  }

  public static QpayViewModel_Factory create(Provider<QchatApi> apiProvider,
      Provider<TokenStorage> tokenStorageProvider) {
    return new QpayViewModel_Factory(apiProvider, tokenStorageProvider);
  }

  public static QpayViewModel newInstance(QchatApi api, TokenStorage tokenStorage) {
    return new QpayViewModel(api, tokenStorage);
  }
}
