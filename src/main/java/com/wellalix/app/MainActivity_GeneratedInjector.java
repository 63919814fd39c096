/*
 * Declares the method a component implements to inject MainActivity's fields.
 */
package com.wellalix.app;

public interface MainActivity_GeneratedInjector {
  void injectMainActivity(MainActivity mainActivity);
}
