package com.wellalix.app.ui.qpay;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import dagger.multibindings.IntoSet;
import dagger.multibindings.StringKey;

public final class QpayViewModel_HiltModules {
  private QpayViewModel_HiltModules() {
  }

  @dagger.Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    /**
     * The key must equal KeyModule's string, otherwise lookup by class name fails.
     */
    @Binds
    @IntoMap
    @StringKey("com.wellalix.app.ui.qpay.QpayViewModel")
    public abstract ViewModel binds(QpayViewModel vm);
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoSet
    public static String provide() {
      // If the class is moved or renamed, keep this string in step with the BindsModule key.
      return "com.wellalix.app.ui.qpay.QpayViewModel";
    }
  }
}
