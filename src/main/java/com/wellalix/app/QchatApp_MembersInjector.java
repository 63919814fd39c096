/*
 * Fills QchatApp's chat repository, token storage and presence lifecycle fields. injectMembers
 * resolves the three providers in that fixed order and passes each result to a static setter that
 * writes the field directly.
 */
package com.wellalix.app;

import com.wellalix.app.data.local.TokenStorage;
import com.wellalix.app.data.repository.ChatRepository;
import com.wellalix.app.notify.PresenceLifecycle;

import dagger.MembersInjector;

import javax.inject.Provider;

@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava",
    "cast",
    "deprecation",
    "nullness:initialization.field.uninitialized"
})
public final class QchatApp_MembersInjector implements MembersInjector<QchatApp> {
  private final Provider<ChatRepository> chatRepoProvider;

  private final Provider<TokenStorage> tokenStorageProvider;

  private final Provider<PresenceLifecycle> presenceLifecycleProvider;

  // Stores providers rather than values, so nothing is resolved until injectMembers runs.
  public QchatApp_MembersInjector(Provider<ChatRepository> chatRepoProvider,
      Provider<TokenStorage> tokenStorageProvider,
      Provider<PresenceLifecycle> presenceLifecycleProvider) {
    this.chatRepoProvider = chatRepoProvider;
    this.tokenStorageProvider = tokenStorageProvider;
    this.presenceLifecycleProvider = presenceLifecycleProvider;
  }

  public static MembersInjector<QchatApp> create(Provider<ChatRepository> chatRepoProvider,
      Provider<TokenStorage> tokenStorageProvider,
      Provider<PresenceLifecycle> presenceLifecycleProvider) {
    return new QchatApp_MembersInjector(chatRepoProvider, tokenStorageProvider, presenceLifecycleProvider);
  }

  // A provider that throws stops the sequence, leaving the fields after it unset; each later call
  // asks every provider again.
  @Override
  public void injectMembers(QchatApp instance) {
    injectChatRepo(instance, chatRepoProvider.get());
    injectTokenStorage(instance, tokenStorageProvider.get());
    injectPresenceLifecycle(instance, presenceLifecycleProvider.get());
  }

  // Assigns directly from another class in the package, so these QchatApp fields cannot be
  // private.
  public static void injectChatRepo(QchatApp instance, ChatRepository chatRepo) {
    instance.chatRepo = chatRepo;
  }

  public static void injectTokenStorage(QchatApp instance, TokenStorage tokenStorage) {
    instance.tokenStorage = tokenStorage;
  }

  public static void injectPresenceLifecycle(QchatApp instance,
      PresenceLifecycle presenceLifecycle) {
    instance.presenceLifecycle = presenceLifecycle;
  }
}
