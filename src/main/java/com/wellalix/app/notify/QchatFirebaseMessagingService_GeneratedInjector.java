/*
 * Declares the hook a component calls to inject a QchatFirebaseMessagingService.
 */
package com.wellalix.app.notify;

public interface QchatFirebaseMessagingService_GeneratedInjector {
  void injectQchatFirebaseMessagingService(QchatFirebaseMessagingService service);
}
