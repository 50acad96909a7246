/*
 * Plain settings bean behind the heap block, holding a boolean flag that starts false and a Gradle
 * log level that starts unset; the functional tests set the level to DEBUG to see tool commands
 * echoed.
 */
package com.briravik.android.gradle;

import org.gradle.api.logging.LogLevel;

/** The {@code heap} extension of the project that applies the plugin. */
public class HeapPluginExtension {
  private boolean overrideOsCheck = false;
  private LogLevel gradlePluginLogLevel = null;

  public boolean getOverrideOsCheck() {
    return overrideOsCheck;
  }

  public void setOverrideOsCheck(boolean overrideOsCheck) {
    this.overrideOsCheck = overrideOsCheck;
  }

  public LogLevel getGradlePluginLogLevel() {
    return gradlePluginLogLevel;
  }

  public void setGradlePluginLogLevel(LogLevel gradlePluginLogLevel) {
    this.gradlePluginLogLevel = gradlePluginLogLevel;
  }
}
