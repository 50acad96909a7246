/*
 * Build failure that the plugin throws, carrying a message and, when given, the exception that
 * caused it.
 */
package com.briravik.android.gradle;

import org.gradle.api.GradleException;

public class HeapGradleException extends GradleException {
  public HeapGradleException(String message) {
    super(message);
  }

  public HeapGradleException(String message, Throwable cause) {
    super(message, cause);
  }
}
