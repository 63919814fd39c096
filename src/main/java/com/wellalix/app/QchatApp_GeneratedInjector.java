/*
 * Declares the method a component implements to inject QchatApp's fields.
 */
package com.wellalix.app;

public interface QchatApp_GeneratedInjector {
  void injectQchatApp(QchatApp qchatApp);
}
