/*
 * Defines the app's Dagger component tree, with SingletonC as the only root @Component. Each
 * builder module hangs one child under whichever component lists it. That gives SingletonC over
 * ActivityRetainedC and ServiceC, ActivityRetainedC over ActivityC and ViewModelC, ActivityC over
 * FragmentC and ViewC, and FragmentC over ViewWithFragmentC. Each component carries one scope, so
 * a binding with that scope is created once per instance of that component. The injector and
 * entry-point interfaces each component implements decide which injection methods and accessors
 * that level exposes.
 */
package com.wellalix.app;

import com.wellalix.app.call.CallManagerEntryPoint;
import com.wellalix.app.call.GroupCallControllerEntryPoint;
import com.wellalix.app.call.IncomingCallActionReceiver_GeneratedInjector;
import com.wellalix.app.call.IncomingCallActivity_GeneratedInjector;
import com.wellalix.app.call.IncomingCallRingService_GeneratedInjector;
import com.wellalix.app.data.gif.GifRepository;
import com.wellalix.app.di.AppModule;
import com.wellalix.app.media.MediaGallerySaverEntryPoint;
import com.wellalix.app.notify.MessageNotifyActionReceiver_GeneratedInjector;
import com.wellalix.app.notify.QchatFirebaseMessagingService_GeneratedInjector;
import com.wellalix.app.notify.QchatWsService_GeneratedInjector;
import com.wellalix.app.ui.auth.AuthViewModel_HiltModules;
import com.wellalix.app.ui.calls.CallsViewModel_HiltModules;
import com.wellalix.app.ui.chat.ChatViewModel_HiltModules;
import com.wellalix.app.ui.chats.ChatsViewModel_HiltModules;
import com.wellalix.app.ui.clips.ClipsViewModel_HiltModules;
import com.wellalix.app.ui.components.IncomingShareDeps;
import com.wellalix.app.ui.favorites.FavoritesViewModel_HiltModules;
import com.wellalix.app.ui.gallery.GalleryApiEntryPoint;
import com.wellalix.app.ui.group.CreateGroupViewModel_HiltModules;
import com.wellalix.app.ui.group.GroupInfoViewModel_HiltModules;
import com.wellalix.app.ui.qpay.QpayViewModel_HiltModules;
import com.wellalix.app.ui.search.SearchViewModel_HiltModules;
import com.wellalix.app.ui.settings.AboutViewModel_HiltModules;
import com.wellalix.app.ui.settings.ProfileShowcaseEditorViewModel_HiltModules;
import com.wellalix.app.ui.settings.SessionsViewModel_HiltModules;
import com.wellalix.app.ui.settings.SettingsViewModel_HiltModules;
import com.wellalix.app.ui.stories.CreateStoryViewModel_HiltModules;
import com.wellalix.app.ui.stories.StoryViewerViewModel_HiltModules;
import com.wellalix.app.update.ApkUpdateOfferStore;
import com.wellalix.app.update.ApkUpdateOfferViewModel_HiltModules;

import dagger.Binds;
import dagger.Component;
import dagger.Subcomponent;
import dagger.hilt.android.components.ActivityComponent;
import dagger.hilt.android.components.ActivityRetainedComponent;
import dagger.hilt.android.components.FragmentComponent;
import dagger.hilt.android.components.ServiceComponent;
import dagger.hilt.android.components.ViewComponent;
import dagger.hilt.android.components.ViewModelComponent;
import dagger.hilt.android.components.ViewWithFragmentComponent;
import dagger.hilt.android.flags.FragmentGetContextFix;
import dagger.hilt.android.flags.HiltWrapper_FragmentGetContextFix_FragmentGetContextFixModule;
import dagger.hilt.android.internal.builders.ActivityComponentBuilder;
import dagger.hilt.android.internal.builders.ActivityRetainedComponentBuilder;
import dagger.hilt.android.internal.builders.FragmentComponentBuilder;
import dagger.hilt.android.internal.builders.ServiceComponentBuilder;
import dagger.hilt.android.internal.builders.ViewComponentBuilder;
import dagger.hilt.android.internal.builders.ViewModelComponentBuilder;
import dagger.hilt.android.internal.builders.ViewWithFragmentComponentBuilder;
import dagger.hilt.android.internal.lifecycle.DefaultViewModelFactories;
import dagger.hilt.android.internal.lifecycle.HiltViewModelFactory;
import dagger.hilt.android.internal.lifecycle.HiltWrapper_DefaultViewModelFactories_ActivityModule;
import dagger.hilt.android.internal.lifecycle.HiltWrapper_HiltViewModelFactory_ActivityCreatorEntryPoint;
import dagger.hilt.android.internal.lifecycle.HiltWrapper_HiltViewModelFactory_ViewModelModule;
import dagger.hilt.android.internal.managers.ActivityComponentManager;
import dagger.hilt.android.internal.managers.FragmentComponentManager;
import dagger.hilt.android.internal.managers.HiltWrapper_ActivityRetainedComponentManager_ActivityRetainedComponentBuilderEntryPoint;
import dagger.hilt.android.internal.managers.HiltWrapper_ActivityRetainedComponentManager_ActivityRetainedLifecycleEntryPoint;
import dagger.hilt.android.internal.managers.HiltWrapper_ActivityRetainedComponentManager_LifecycleModule;
import dagger.hilt.android.internal.managers.HiltWrapper_SavedStateHandleModule;
import dagger.hilt.android.internal.managers.ServiceComponentManager;
import dagger.hilt.android.internal.managers.ViewComponentManager;
import dagger.hilt.android.internal.modules.ApplicationContextModule;
import dagger.hilt.android.internal.modules.HiltWrapper_ActivityModule;
import dagger.hilt.android.scopes.ActivityRetainedScoped;
import dagger.hilt.android.scopes.ActivityScoped;
import dagger.hilt.android.scopes.FragmentScoped;
import dagger.hilt.android.scopes.ServiceScoped;
import dagger.hilt.android.scopes.ViewModelScoped;
import dagger.hilt.android.scopes.ViewScoped;
import dagger.hilt.components.SingletonComponent;
import dagger.hilt.internal.GeneratedComponent;

import javax.inject.Singleton;

public final class QchatApp_HiltComponents {
  /**
   * Only holds nested component types, so it is never instantiated.
   */
  private QchatApp_HiltComponents() {
  }

  /**
   * Its only parent is ActivityC, so its bindings can reach activity-level and higher objects but
   * not fragment-scoped ones.
   */
  @Subcomponent
  @ViewScoped
  public abstract static class ViewC implements ViewComponent, GeneratedComponent {
    /**
     * Has no members of its own; ViewCBuilderModule exposes it under ViewComponentBuilder, which
     * is the type ActivityC hands out through its view builder entry point.
     */
    @Subcomponent.Builder
    interface Builder extends ViewComponentBuilder {
    }
  }

  /**
   * Has the same scope as ViewC but hangs under FragmentC, so it can also reach fragment-scoped
   * objects. The two view components are separate and never share scoped instances.
   */
  @Subcomponent
  @ViewScoped
  public abstract static class ViewWithFragmentC implements ViewWithFragmentComponent,
      GeneratedComponent {
    @Subcomponent.Builder
    interface Builder extends ViewWithFragmentComponentBuilder {
    }
  }

  /**
   * Built from ActivityRetainedC, and installs FragmentC and ViewC as its children. Because it
   * implements the MainActivity and IncomingCallActivity injectors, both activities get their
   * fields here, from activity, activity-retained and singleton bindings. For MainActivity these
   * are the two fields MainActivity_MembersInjector writes.
   */
  @Subcomponent(modules = {
      HiltWrapper_ActivityModule.class,
      HiltWrapper_DefaultViewModelFactories_ActivityModule.class,
      FragmentCBuilderModule.class,
      ViewCBuilderModule.class
  })
  @ActivityScoped
  public abstract static class ActivityC implements MainActivity_GeneratedInjector,
      IncomingCallActivity_GeneratedInjector,
      ActivityComponent,
      DefaultViewModelFactories.ActivityEntryPoint,
      HiltWrapper_HiltViewModelFactory_ActivityCreatorEntryPoint,
      FragmentComponentManager.FragmentComponentBuilderEntryPoint,
      ViewComponentManager.ViewComponentBuilderEntryPoint,
      GeneratedComponent {
    @Subcomponent.Builder
    interface Builder extends ActivityComponentBuilder {
    }
  }

  /**
   * Lists no class-specific injector interface, so it declares no injection method for any
   * particular fragment. Its one module installs ViewWithFragmentC.
   */
  @Subcomponent(modules = ViewWithFragmentCBuilderModule.class)
  @FragmentScoped
  public abstract static class FragmentC implements FragmentComponent,
      DefaultViewModelFactories.FragmentEntryPoint,
      ViewComponentManager.ViewWithFragmentComponentBuilderEntryPoint,
      GeneratedComponent {
    @Subcomponent.Builder
    interface Builder extends FragmentComponentBuilder {
    }
  }

  /**
   * A child of ActivityRetainedC. Each BindsModule supplies the provider for one view model, and
   * HiltViewModelFactory reads them through ViewModelFactoriesEntryPoint. The seventeen view
   * models here are the same seventeen whose KeyModule is listed in ActivityRetainedC, so keep
   * both lists in step when adding or removing one.
   */
  @Subcomponent(modules = {
      AboutViewModel_HiltModules.BindsModule.class,
      ApkUpdateOfferViewModel_HiltModules.BindsModule.class,
      AuthViewModel_HiltModules.BindsModule.class,
      CallsViewModel_HiltModules.BindsModule.class,
      ChatViewModel_HiltModules.BindsModule.class,
      ChatsViewModel_HiltModules.BindsModule.class,
      ClipsViewModel_HiltModules.BindsModule.class,
      CreateGroupViewModel_HiltModules.BindsModule.class,
      CreateStoryViewModel_HiltModules.BindsModule.class,
      FavoritesViewModel_HiltModules.BindsModule.class,
      GroupInfoViewModel_HiltModules.BindsModule.class,
      HiltWrapper_HiltViewModelFactory_ViewModelModule.class,
      ProfileShowcaseEditorViewModel_HiltModules.BindsModule.class,
      QpayViewModel_HiltModules.BindsModule.class,
      SearchViewModel_HiltModules.BindsModule.class,
      SessionsViewModel_HiltModules.BindsModule.class,
      SettingsViewModel_HiltModules.BindsModule.class,
      StoryViewerViewModel_HiltModules.BindsModule.class
  })
  @ViewModelScoped
  public abstract static class ViewModelC implements ViewModelComponent,
      HiltViewModelFactory.ViewModelFactoriesEntryPoint,
      GeneratedComponent {
    @Subcomponent.Builder
    interface Builder extends ViewModelComponentBuilder {
    }
  }

  @Subcomponent(modules = {
      AboutViewModel_HiltModules.KeyModule.class,
      ApkUpdateOfferViewModel_HiltModules.KeyModule.class,
      AuthViewModel_HiltModules.KeyModule.class,
      CallsViewModel_HiltModules.KeyModule.class,
      ChatViewModel_HiltModules.KeyModule.class,
      ChatsViewModel_HiltModules.KeyModule.class,
      ClipsViewModel_HiltModules.KeyModule.class,
      CreateGroupViewModel_HiltModules.KeyModule.class,
      CreateStoryViewModel_HiltModules.KeyModule.class,
      FavoritesViewModel_HiltModules.KeyModule.class,
      GroupInfoViewModel_HiltModules.KeyModule.class,
      HiltWrapper_ActivityRetainedComponentManager_LifecycleModule.class,
      HiltWrapper_SavedStateHandleModule.class,
      ProfileShowcaseEditorViewModel_HiltModules.KeyModule.class,
      ActivityCBuilderModule.class,
      ViewModelCBuilderModule.class,
      QpayViewModel_HiltModules.KeyModule.class,
      SearchViewModel_HiltModules.KeyModule.class,
      SessionsViewModel_HiltModules.KeyModule.class,
      SettingsViewModel_HiltModules.KeyModule.class,
      StoryViewerViewModel_HiltModules.KeyModule.class
  })
  @ActivityRetainedScoped
  public abstract static class ActivityRetainedC implements ActivityRetainedComponent,
      ActivityComponentManager.ActivityComponentBuilderEntryPoint,
      HiltWrapper_ActivityRetainedComponentManager_ActivityRetainedLifecycleEntryPoint,
      GeneratedComponent {
    @Subcomponent.Builder
    interface Builder extends ActivityRetainedComponentBuilder {
    }
  }

  @Component(
      modules = {
          AppModule.class,
          ApplicationContextModule.class,
          HiltWrapper_FragmentGetContextFix_FragmentGetContextFixModule.class,
          ActivityRetainedCBuilderModule.class,
          ServiceCBuilderModule.class
      }
  )
  @Singleton
  public abstract static class SingletonC implements QchatApp_GeneratedInjector,
      CallManagerEntryPoint,
      GroupCallControllerEntryPoint,
      IncomingCallActionReceiver_GeneratedInjector,
      GifRepository.ApiEntryPoint,
      MediaGallerySaverEntryPoint,
      MessageNotifyActionReceiver_GeneratedInjector,
      IncomingShareDeps,
      GalleryApiEntryPoint,
      ApkUpdateOfferStore.Ep,
      FragmentGetContextFix.FragmentGetContextFixEntryPoint,
      HiltWrapper_ActivityRetainedComponentManager_ActivityRetainedComponentBuilderEntryPoint,
      ServiceComponentManager.ServiceComponentBuilderEntryPoint,
      SingletonComponent,
      GeneratedComponent {
  }

  /**
   * Built from SingletonC. The three services it injects see service-scoped and singleton bindings
   * but nothing from the activity side of the tree.
   */
  @Subcomponent
  @ServiceScoped
  public abstract static class ServiceC implements IncomingCallRingService_GeneratedInjector,
      QchatFirebaseMessagingService_GeneratedInjector,
      QchatWsService_GeneratedInjector,
      ServiceComponent,
      GeneratedComponent {
    @Subcomponent.Builder
    interface Builder extends ServiceComponentBuilder {
    }
  }

  @dagger.Module(subcomponents = ViewWithFragmentC.class)
  interface ViewWithFragmentCBuilderModule {
    @Binds
    ViewWithFragmentComponentBuilder bind(ViewWithFragmentC.Builder builder);
  }

  /**
   * Listed by ActivityC, so every fragment component is built from an activity component.
   */
  @dagger.Module(subcomponents = FragmentC.class)
  interface FragmentCBuilderModule {
    @Binds
    FragmentComponentBuilder bind(FragmentC.Builder builder);
  }

  @dagger.Module(subcomponents = ViewC.class)
  interface ViewCBuilderModule {
    @Binds
    ViewComponentBuilder bind(ViewC.Builder builder);
  }

  /**
   * Listed by ActivityRetainedC, so view model bindings cannot draw on ActivityC's activity-scoped
   * objects.
   */
  @dagger.Module(subcomponents = ViewModelC.class)
  interface ViewModelCBuilderModule {
    @Binds
    ViewModelComponentBuilder bind(ViewModelC.Builder builder);
  }

  /**
   * Listed by ActivityRetainedC, so every activity component is a child of a retained component.
   */
  @dagger.Module(subcomponents = ActivityC.class)
  interface ActivityCBuilderModule {
    @Binds
    ActivityComponentBuilder bind(ActivityC.Builder builder);
  }

  @dagger.Module(subcomponents = ActivityRetainedC.class)
  interface ActivityRetainedCBuilderModule {
    @Binds
    ActivityRetainedComponentBuilder bind(ActivityRetainedC.Builder builder);
  }

  /**
   * Listed by SingletonC, making services siblings of the activity-retained branch.
   */
  @dagger.Module(subcomponents = ServiceC.class)
  interface ServiceCBuilderModule {
    @Binds
    ServiceComponentBuilder bind(ServiceC.Builder builder);
  }
}
