/*
 * Wraps android.util.Log so that nothing is logged unless App.isDebugging() is true and a null
 * message is logged as a fixed placeholder. The error overloads all end in e(tag, msg); the Thread
 * and stack-trace forms first add a method name to the tag.
 */
package com.zalvovo.app.utils.filelog;

import android.util.Log;

import com.zalvovo.app.App;

public class CustomLog {

  public static void e(String tag, String msg) {
    if (App.isDebugging()) {
      Log.e(tag, msg == null ? "msg is null" : msg);
    }
  }

  /**
   * A null exception logs nothing, while an exception without a message logs the placeholder.
   */
  public static void e(String tag, Exception e) {
    if (e != null) {
      e(tag, e.getMessage());
    }
  }

  public static void e(String tag, Exception e, Thread t) {
    if (e != null) {
      e(tag, e.getMessage(), t);
    }
  }

  public static void e(String tag, String msg, Thread t) {
    if (t == null) {
      e(tag, msg);
    } else {
      e(tag, msg, t.getStackTrace());
    }
  }

  public static void e(String tag, String msg, StackTraceElement[] traceElements) {
    // The array needs at least three entries. For Thread.currentThread().getStackTrace() built in
    // some method m, entry 0 is getStackTrace, entry 1 is m and entry 2 is the method that called
    // m.
    e(tag + "(" + traceElements[2].getMethodName() + ")", msg);
  }

  public static void i(String tag, String msg) {
    if (App.isDebugging()) {
      Log.i(tag, msg == null ? "msg is null" : msg);
    }
  }

  public static void v(String tag, String msg) {
    if (App.isDebugging()) {
      int start = 0;
      final int STEPS = 4000;
      // Long messages are logged in chunks
      if (msg != null && msg.length() > STEPS) {
        // A 9000-character message, for example, is logged as three parts of 4000, 4000 and 1000
        // characters.
        for (int i = start; i < msg.length(); i += STEPS) {
          int end = Math.min(i + STEPS, msg.length());
          String part = msg.substring(i, end);

          Log.v(tag, part);
        }
      } else {
        Log.v(tag, msg == null ? "msg is null" : msg);
      }
    }
  }

  public static void w(String tag, String msg) {
    if (App.isDebugging()) {
      Log.w(tag, msg == null ? "msg is null" : msg);
    }
  }
}
