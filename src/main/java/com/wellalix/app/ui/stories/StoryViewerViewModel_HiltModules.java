/*
 * Makes StoryViewerViewModel available to Hilt's view model lookup. BindsModule places the
 * injected view model into the ViewModel map under its class key. KeyModule places true under that
 * same key in the key set.
 */
package com.wellalix.app.ui.stories;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.hilt.android.internal.lifecycle.HiltViewModelMap;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

/**
 * Supporting classes to bind StoryViewerViewModel into the Hilt view model map.
 */
public final class StoryViewerViewModel_HiltModules {
  private StoryViewerViewModel_HiltModules() {
  }

  @dagger.Module
  public static abstract class BindsModule {
    private BindsModule() {
    }

    @Binds
    @IntoMap
    @LazyClassKey(StoryViewerViewModel.class)
    @HiltViewModelMap
    public abstract ViewModel binds(StoryViewerViewModel vm);
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoMap
    @LazyClassKey(StoryViewerViewModel.class)
    @HiltViewModelMap.KeySet
    public static boolean provide() {
      // The true value is a fixed marker; the entry's class key is what the key set records.
      return true;
    }
  }
}
