/*
 * Adds ChatsViewModel to Hilt's ViewModel map. KeyModule puts true under the class key in the
 * key-set map, and BindsModule maps the same key to the injected ChatsViewModel exposed as a
 * ViewModel.
 */
package com.wellalix.app.ui.chats;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.hilt.android.internal.lifecycle.HiltViewModelMap;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class ChatsViewModel_HiltModules {
  /**
   * Never instantiated; only the nested modules are used.
   */
  private ChatsViewModel_HiltModules() {
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoMap
    @LazyClassKey(ChatsViewModel.class)
    @HiltViewModelMap.KeySet
    public static boolean provide() {
      return true;
    }
  }

  @dagger.Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    @Binds
    @IntoMap
    @LazyClassKey(ChatsViewModel.class)
    @HiltViewModelMap
    public abstract ViewModel binds(ChatsViewModel vm);
  }
}
