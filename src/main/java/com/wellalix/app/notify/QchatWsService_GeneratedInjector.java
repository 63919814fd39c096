/*
 * Declares the hook a component calls to inject a QchatWsService.
 */
package com.wellalix.app.notify;

public interface QchatWsService_GeneratedInjector {
  void injectQchatWsService(QchatWsService service);
}
