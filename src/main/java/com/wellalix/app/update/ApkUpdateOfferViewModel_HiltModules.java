package com.wellalix.app.update;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import dagger.multibindings.IntoSet;
import dagger.multibindings.StringKey;

public final class ApkUpdateOfferViewModel_HiltModules {
  private ApkUpdateOfferViewModel_HiltModules() {
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoSet
    public static String provide() {
      return "com.wellalix.app.update.ApkUpdateOfferViewModel";
    }
  }

  @dagger.Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    @Binds
    @IntoMap
    @StringKey("com.wellalix.app.update.ApkUpdateOfferViewModel")
    public abstract ViewModel binds(ApkUpdateOfferViewModel vm);
  }
}
