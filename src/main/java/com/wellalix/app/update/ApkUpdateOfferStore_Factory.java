/*
 * Builds ApkUpdateOfferStore objects for Dagger. Each get() call takes a Context from the injected
 * provider and passes it to the store constructor, so every call returns a new store.
 */
package com.wellalix.app.update;

import android.content.Context;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class ApkUpdateOfferStore_Factory implements Factory<ApkUpdateOfferStore> {
  private final Provider<Context> contextProvider;

  public ApkUpdateOfferStore_Factory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public ApkUpdateOfferStore get() {
    return newInstance(contextProvider.get());
  }

  public static ApkUpdateOfferStore_Factory create(Provider<Context> contextProvider) {
    return new ApkUpdateOfferStore_Factory(contextProvider);
  }

  /**
   * Builds a store straight from a Context that is already at hand, without going through the
   * provider.
   */
  public static ApkUpdateOfferStore newInstance(Context context) {
    return new ApkUpdateOfferStore(context);
  }
}
