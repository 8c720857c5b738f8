// Stand-in for Android's service manager in Robolectric runs: a service the app's manifest
// declares is created for real when it is started or bound (onCreate, then onStartCommand or
// onBind, posted to the main looper like on a device) and destroyed by stopService. Robolectric
// itself only records such calls.
package com.zendelix.standin.android;

import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ResolveInfo;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowContextImpl;

@Implements(className = "android.app.ContextImpl", isInAndroidSdk = false)
public class ShadowServiceHost extends ShadowContextImpl {

  private static final Map<String, ServiceController<? extends Service>> RUNNING = new HashMap<>();
  private static int startId;
  /** The application the running services belong to; a test's new one starts with none. */
  private static Object application;

  @Resetter
  public static void reset() {
    RUNNING.clear();
    startId = 0;
  }

  /** The running service of a declared component, created on first use; null for others. */
  private static ServiceController<? extends Service> controllerFor(Intent intent) {
    ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveService(intent, 0);
    if (info == null || info.serviceInfo == null
        || !RuntimeEnvironment.getApplication().getPackageName().equals(info.serviceInfo.packageName)) {
      return null;
    }
    if (application != RuntimeEnvironment.getApplication()) {
      RUNNING.clear();
      application = RuntimeEnvironment.getApplication();
    }
    String name = info.serviceInfo.name;
    ServiceController<? extends Service> controller = RUNNING.get(name);
    if (controller == null) {
      try {
        controller = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent);
      } catch (ClassNotFoundException e) {
        return null;
      }
      // Known before onCreate runs: create() idles the main looper, where a start may wait.
      RUNNING.put(name, controller);
      controller.create();
    }
    return controller;
  }

  private static void post(Runnable runnable) {
    new Handler(Looper.getMainLooper()).post(runnable);
  }

  private static void start(Intent intent) {
    int id = ++startId;
    post(() -> {
      ServiceController<? extends Service> controller = controllerFor(intent);
      if (controller != null) controller.withIntent(intent).startCommand(0, id);
    });
  }

  @Implementation
  protected ComponentName startService(Intent intent) {
    ComponentName component = super.startService(intent);
    start(intent);
    return component;
  }

  @Implementation
  protected ComponentName startForegroundService(Intent intent) {
    ComponentName component = super.startForegroundService(intent);
    start(intent);
    return component;
  }

  @Implementation
  protected boolean stopService(Intent intent) {
    ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveService(intent, 0);
    ServiceController<? extends Service> controller = info == null ? null : RUNNING.remove(info.serviceInfo.name);
    if (controller == null) return super.stopService(intent);
    controller.destroy();
    return true;
  }

  @Implementation
  protected boolean bindService(Intent intent, ServiceConnection connection, int flags) {
    ServiceController<? extends Service> controller = controllerFor(intent);
    if (controller == null) return super.bindService(intent, connection, flags);
    IBinder binder = controller.get().onBind(intent);
    ComponentName component = new ComponentName(RuntimeEnvironment.getApplication(), controller.get().getClass());
    post(() -> connection.onServiceConnected(component, binder));
    return true;
  }

  @Implementation
  protected void unbindService(ServiceConnection connection) {}
}
