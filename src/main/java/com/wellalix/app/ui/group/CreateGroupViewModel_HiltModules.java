package com.wellalix.app.ui.group;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import dagger.multibindings.IntoSet;
import dagger.multibindings.StringKey;

public final class CreateGroupViewModel_HiltModules {
  private CreateGroupViewModel_HiltModules() {
  }

  @dagger.Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    /**
     * The key must equal the string in KeyModule. Otherwise the ViewModel cannot be found by its
     * class name.
     */
    @Binds
    @IntoMap
    @StringKey("com.wellalix.app.ui.group.CreateGroupViewModel")
    public abstract ViewModel binds(CreateGroupViewModel vm);
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoSet
    public static String provide() {
      // If the class is renamed or moved, change this string together with the BindsModule key.
      return "com.wellalix.app.ui.group.CreateGroupViewModel";
    }
  }
}
