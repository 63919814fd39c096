/*
 * Builds StoryViewerViewModel for Dagger from providers for a SavedStateHandle, a ChatRepository
 * and a TokenStorage. get resolves all three and passes them to newInstance, which calls the
 * constructor. The SavedStateHandle is injected like the other dependencies, so the view model's
 * saved state comes from whatever handle its provider supplies.
 */
package com.wellalix.app.ui.stories;

import androidx.lifecycle.SavedStateHandle;

import com.wellalix.app.data.local.TokenStorage;
import com.wellalix.app.data.repository.ChatRepository;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class StoryViewerViewModel_Factory implements Factory<StoryViewerViewModel> {
  /**
   * The provider is kept rather than a handle, so each get call can receive the handle belonging
   * to the view model being built.
   */
  private final Provider<SavedStateHandle> savedStateHandleProvider;

  private final Provider<ChatRepository> chatRepoProvider;

  private final Provider<TokenStorage> tokenStorageProvider;

  public StoryViewerViewModel_Factory(Provider<SavedStateHandle> savedStateHandleProvider,
      Provider<ChatRepository> chatRepoProvider, Provider<TokenStorage> tokenStorageProvider) {
    this.savedStateHandleProvider = savedStateHandleProvider;
    this.chatRepoProvider = chatRepoProvider;
    this.tokenStorageProvider = tokenStorageProvider;
  }

  @Override
  public StoryViewerViewModel get() {
    // Arguments are resolved in constructor order (saved state, chat repo, token storage), and all
    // three providers are queried again on every call.
    return newInstance(savedStateHandleProvider.get(), chatRepoProvider.get(), tokenStorageProvider.get());
  }

  /**
   * create only stores the three providers; nothing is resolved until get runs.
   */
  public static StoryViewerViewModel_Factory create(
      Provider<SavedStateHandle> savedStateHandleProvider,
      Provider<ChatRepository> chatRepoProvider, Provider<TokenStorage> tokenStorageProvider) {
    return new StoryViewerViewModel_Factory(savedStateHandleProvider, chatRepoProvider, tokenStorageProvider);
  }

  /**
   * Bypasses the providers for callers that already hold a SavedStateHandle and both dependencies.
   */
  public static StoryViewerViewModel newInstance(SavedStateHandle savedStateHandle,
      ChatRepository chatRepo, TokenStorage tokenStorage) {
    return new StoryViewerViewModel(savedStateHandle, chatRepo, tokenStorage);
  }
}
