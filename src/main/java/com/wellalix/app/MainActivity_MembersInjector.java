/*
 * Fills MainActivity's two call-related fields from Dagger providers. injectMembers takes one
 * value from each provider and passes it to the matching static setter, which writes the field
 * directly.
 */
package com.wellalix.app;

import com.wellalix.app.call.CallManager;
import com.wellalix.app.call.GroupCallController;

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
public final class MainActivity_MembersInjector implements MembersInjector<MainActivity> {
  private final Provider<CallManager> callManagerProvider;

  private final Provider<GroupCallController> groupCallControllerProvider;

  public MainActivity_MembersInjector(Provider<CallManager> callManagerProvider,
      Provider<GroupCallController> groupCallControllerProvider) {
    this.callManagerProvider = callManagerProvider;
    this.groupCallControllerProvider = groupCallControllerProvider;
  }

  public static MembersInjector<MainActivity> create(Provider<CallManager> callManagerProvider,
      Provider<GroupCallController> groupCallControllerProvider) {
    return new MainActivity_MembersInjector(callManagerProvider, groupCallControllerProvider);
  }

  // Calls get on each provider once per injection. Scoped bindings return their shared instance,
  // and unscoped ones build a new object each time this runs.
  @Override
  public void injectMembers(MainActivity instance) {
    injectCallManager(instance, callManagerProvider.get());
    injectGroupCallController(instance, groupCallControllerProvider.get());
  }

  // Assigns the field directly from another class in the same package, so MainActivity's field
  // cannot be private. It can also be called on its own with a value obtained elsewhere.
  public static void injectCallManager(MainActivity instance, CallManager callManager) {
    instance.callManager = callManager;
  }

  public static void injectGroupCallController(MainActivity instance,
      GroupCallController groupCallController) {
    instance.groupCallController = groupCallController;
  }
}
