/*
 * Supplies SessionsViewModel to Dagger from one ChatRepository provider. get takes a repository
 * from the provider and passes it to newInstance, which calls the view model constructor. create
 * only wraps the provider in a new factory.
 */
package com.wellalix.app.ui.settings;

import com.wellalix.app.data.repository.ChatRepository;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class SessionsViewModel_Factory implements Factory<SessionsViewModel> {
  private final Provider<ChatRepository> chatRepoProvider;

  public SessionsViewModel_Factory(Provider<ChatRepository> chatRepoProvider) {
    this.chatRepoProvider = chatRepoProvider;
  }

  @Override
  public SessionsViewModel get() {
    // The provider is read on each call, so each view model gets whatever ChatRepository instance
    // its binding scope yields.
    return newInstance(chatRepoProvider.get());
  }

  public static SessionsViewModel_Factory create(Provider<ChatRepository> chatRepoProvider) {
    return new SessionsViewModel_Factory(chatRepoProvider);
  }

  public static SessionsViewModel newInstance(ChatRepository chatRepo) {
    return new SessionsViewModel(chatRepo);
  }
}
