/*
 * Declares the hook a component calls to inject a MessageNotifyActionReceiver.
 */
package com.wellalix.app.notify;

public interface MessageNotifyActionReceiver_GeneratedInjector {
  void injectMessageNotifyActionReceiver(MessageNotifyActionReceiver broadcastReceiver);
}
