/*
 * Adds QpayViewModel to Hilt's view-model registry in two parts. BindsModule maps its class key to
 * the injected instance typed as ViewModel. KeyModule maps the same key to true in the key-set
 * map.
 */
package com.wellalix.app.ui.qpay;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.hilt.android.internal.lifecycle.HiltViewModelMap;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class QpayViewModel_HiltModules {
  private QpayViewModel_HiltModules() {
  }

  @dagger.Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    @Binds
    @IntoMap
    @LazyClassKey(QpayViewModel.class)
    @HiltViewModelMap
    public abstract ViewModel binds(QpayViewModel vm);
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoMap
    @LazyClassKey(QpayViewModel.class)
    @HiltViewModelMap.KeySet
    public static boolean provide() {
      return true;
    }
  }
}
