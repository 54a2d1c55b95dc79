/*
 * Logging entry points whose bodies are empty, so every call returns at once without writing
 * anything.
 */
package com.zenvivex.patephone.helpers;

public final class Logger {
  public static void logVerbose(final Object origin, final String message) {
  }

  public static void logInfo(final Object origin, final String message) {
  }

  public static void logWarning(final Object origin, final String message) {
  }
}
