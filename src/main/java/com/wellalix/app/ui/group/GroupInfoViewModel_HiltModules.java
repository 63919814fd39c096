package com.wellalix.app.ui.group;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import dagger.multibindings.IntoSet;
import dagger.multibindings.StringKey;

public final class GroupInfoViewModel_HiltModules {
  private GroupInfoViewModel_HiltModules() {
  }

  @dagger.Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    /**
     * The key must match KeyModule's string exactly, or lookup by class name finds nothing.
     */
    @Binds
    @IntoMap
    @StringKey("com.wellalix.app.ui.group.GroupInfoViewModel")
    public abstract ViewModel binds(GroupInfoViewModel vm);
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoSet
    public static String provide() {
      // If the class is renamed or moved, update this string together with the BindsModule key.
      return "com.wellalix.app.ui.group.GroupInfoViewModel";
    }
  }
}
