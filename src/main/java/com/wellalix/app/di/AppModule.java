package com.wellalix.app.di;

import android.content.Context;
import com.wellalix.app.data.api.QchatApi;
import com.wellalix.app.data.local.AppPreferences;
import com.wellalix.app.data.local.ChatDao;
import com.wellalix.app.data.local.MessageDao;
import com.wellalix.app.data.local.PendingDao;
import com.wellalix.app.data.local.QchatDatabase;
import com.wellalix.app.data.local.TokenStorage;
import dagger.Module;
import dagger.Provides;
import dagger.hilt.InstallIn;
import dagger.hilt.android.qualifiers.ApplicationContext;
import dagger.hilt.components.SingletonComponent;
import javax.inject.Singleton;
import kotlinx.serialization.json.Json;
import okhttp3.OkHttpClient;

/**
 * The app-wide objects that are no @Inject class: HTTP client, API, JSON, Room and preferences.
 * In Java: dagger-compiler runs in javac only and writes no AppModule_*Factory for a Kotlin module
 * it sees only on the class path. The building is done in AppProviders.
 */
@Module
@InstallIn(SingletonComponent.class)
public final class AppModule {
  private AppModule() {
  }

  @Provides
  @Singleton
  static Json provideJson() {
    return AppProviders.INSTANCE.json();
  }

  @Provides
  @Singleton
  static OkHttpClient provideOkHttp(TokenStorage tokenStorage, Json json) {
    return AppProviders.INSTANCE.okHttp(tokenStorage, json);
  }

  @Provides
  @Singleton
  static QchatApi provideApi(OkHttpClient client, Json json) {
    return AppProviders.INSTANCE.api(client, json);
  }

  @Provides
  @Singleton
  static QchatDatabase provideDatabase(@ApplicationContext Context context) {
    return AppProviders.INSTANCE.database(context);
  }

  @Provides
  static ChatDao provideChatDao(QchatDatabase db) {
    return db.chatDao();
  }

  @Provides
  static MessageDao provideMessageDao(QchatDatabase db) {
    return db.messageDao();
  }

  @Provides
  static PendingDao providePendingDao(QchatDatabase db) {
    return db.pendingDao();
  }

  @Provides
  @Singleton
  static AppPreferences provideAppPreferences(@ApplicationContext Context context) {
    return AppProviders.INSTANCE.appPreferences(context);
  }
}
