package com.wellalix.app.di;

import android.content.Context;
import com.wellalix.app.call.CallManager;
import com.wellalix.app.call.GroupCallController;
import com.wellalix.app.data.local.AppPreferences;
import com.wellalix.app.data.local.TokenStorage;
import com.wellalix.app.data.repository.AuthRepository;
import com.wellalix.app.data.repository.ChatRepository;
import com.wellalix.app.data.ws.WebSocketClient;
import com.wellalix.app.ui.calls.CallsViewModel;
import dagger.Component;
import dagger.hilt.android.internal.modules.ApplicationContextModule;
import javax.inject.Singleton;

/**
 * One user's app for the call tests: the data layer and the call classes (AppModule, Hilt's
 * ApplicationContextModule and the @Inject classes) over [context], so that two users' apps can
 * run side by side in one test, each with its own session. dagger-compiler writes
 * DaggerCallsTestComponent in the test javac step.
 */
@Singleton
@Component(modules = {AppModule.class, ApplicationContextModule.class})
public interface CallsTestComponent {
  TokenStorage tokenStorage();

  AppPreferences appPreferences();

  ChatRepository chatRepository();

  AuthRepository authRepository();

  WebSocketClient webSocketClient();

  CallManager callManager();

  GroupCallController groupCallController();

  CallsViewModel callsViewModel();

  static CallsTestComponent create(Context context) {
    return DaggerCallsTestComponent.builder()
        .applicationContextModule(new ApplicationContextModule(context))
        .build();
  }
}
