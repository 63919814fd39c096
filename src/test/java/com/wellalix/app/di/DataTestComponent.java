package com.wellalix.app.di;

import android.app.Application;
import com.wellalix.app.data.api.QchatApi;
import com.wellalix.app.data.local.AppPreferences;
import com.wellalix.app.data.local.TokenStorage;
import com.wellalix.app.data.repository.AuthRepository;
import com.wellalix.app.data.repository.ChatRepository;
import com.wellalix.app.data.ws.WebSocketClient;
import com.wellalix.app.media.MediaDownloadManager;
import com.wellalix.app.media.MediaGallerySaver;
import com.wellalix.app.media.ProfileMusicUploadManager;
import com.wellalix.app.ui.auth.AuthViewModel;
import com.wellalix.app.update.AppUpdateManager;
import dagger.Component;
import dagger.hilt.android.internal.modules.ApplicationContextModule;
import javax.inject.Singleton;

/**
 * The data layer's part of the app's singleton graph (AppModule, Hilt's ApplicationContextModule and
 * the @Inject classes), for tests while QchatApp's whole component is not in the build yet.
 * dagger-compiler writes DaggerDataTestComponent in the test javac step, after kotlinc: Kotlin
 * tests reach it through [create].
 */
@Singleton
@Component(modules = {AppModule.class, ApplicationContextModule.class})
public interface DataTestComponent {
  TokenStorage tokenStorage();

  AppPreferences appPreferences();

  QchatApi api();

  ChatRepository chatRepository();

  AuthRepository authRepository();

  WebSocketClient webSocketClient();

  AuthViewModel authViewModel();

  ProfileMusicUploadManager profileMusicUploadManager();

  AppUpdateManager appUpdateManager();

  MediaDownloadManager mediaDownloadManager();

  MediaGallerySaver mediaGallerySaver();

  static DataTestComponent create(Application app) {
    return DaggerDataTestComponent.builder()
        .applicationContextModule(new ApplicationContextModule(app))
        .build();
  }
}
