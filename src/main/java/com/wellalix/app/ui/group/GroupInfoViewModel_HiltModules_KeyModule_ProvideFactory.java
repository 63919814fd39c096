package com.wellalix.app.ui.group;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

/**
 * Stateless, so all callers share one instance.
 */
public final class GroupInfoViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<String> {
  @Override
  public String get() {
    return provide();
  }

  public static GroupInfoViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static String provide() {
    // Throws if provide() returns null instead of passing null on.
    return Preconditions.checkNotNullFromProvides(GroupInfoViewModel_HiltModules.KeyModule.provide());
  }

  /**
   * The holder idiom creates INSTANCE lazily, and JVM class initialisation makes that thread-safe.
   */
  private static final class InstanceHolder {
    private static final GroupInfoViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new GroupInfoViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
