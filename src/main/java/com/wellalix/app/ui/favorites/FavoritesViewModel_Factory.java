/*
 * Builds FavoritesViewModel instances from a single ChatRepository Provider, asking it for a value
 * on every get() call.
 */
package com.wellalix.app.ui.favorites;

import com.wellalix.app.data.repository.ChatRepository;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class FavoritesViewModel_Factory implements Factory<FavoritesViewModel> {
  private final Provider<ChatRepository> chatRepoProvider;

  public FavoritesViewModel_Factory(Provider<ChatRepository> chatRepoProvider) {
    this.chatRepoProvider = chatRepoProvider;
  }

  @Override
  public FavoritesViewModel get() {
    return newInstance(chatRepoProvider.get());
  }

  public static FavoritesViewModel_Factory create(Provider<ChatRepository> chatRepoProvider) {
    return new FavoritesViewModel_Factory(chatRepoProvider);
  }

  /**
   * get() uses this method, and callers that already hold a ChatRepository can also build the
   * ViewModel directly here.
   */
  public static FavoritesViewModel newInstance(ChatRepository chatRepo) {
    return new FavoritesViewModel(chatRepo);
  }
}
