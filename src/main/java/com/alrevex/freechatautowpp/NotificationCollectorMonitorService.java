/*
 * Started service that, when created, checks whether the EscutaNotif listener runs in this app's
 * process and, if not, disables and re-enables that component. All the work happens once in
 * onCreate. Later start commands only return START_STICKY, so the check runs again only when the
 * system recreates the service.
 */
package com.alrevex.freechatautowpp;

import android.app.ActivityManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.IBinder;
import android.util.Log;

import java.util.List;

public class NotificationCollectorMonitorService extends Service {

    private static final String TAG = "NotifiCollectorMonitor";

    public NotificationCollectorMonitorService() {
    }

    @Override
    public IBinder onBind(final Intent intent) {
        // Returns no binder, so the service can be started but not bound.
        return null;
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // We want this service to continue running until it is explicitly
        // stopped, so return sticky.
        return START_STICKY;
    }


    @Override
    public void onCreate() {
        super.onCreate();

        Log.d(TAG, "onCreate() called");

        ensureCollectorRunning();

    }

    // Checks whether the notification listener is running in this process
    // and, if not, tries to revive it.
    private void ensureCollectorRunning() {
        ComponentName collectorComponent = new ComponentName(this, EscutaNotif.class);
        Log.v(TAG, "ensureCollectorRunning collectorComponent: " + collectorComponent);
        boolean collectorRunning = false;
        ActivityManager manager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        // Integer.MAX_VALUE asks for every entry the system will give. A null list ends the check
        // without trying a revival.
        List<ActivityManager.RunningServiceInfo> runningServices = manager.getRunningServices(Integer.MAX_VALUE);
        if (runningServices == null) {
            Log.w(TAG, "ensureCollectorRunning() runningServices is NULL");
            return;
        }
        for (ActivityManager.RunningServiceInfo service : runningServices) {
            if (service.service.equals(collectorComponent)) {
                Log.w(TAG, "ensureCollectorRunning service - pid: " + service.pid + ", currentPID: " + android.os.Process.myPid() + ", clientPackage: " + service.clientPackage + ", clientCount: " + service.clientCount
                        + ", clientLabel: " + ((service.clientLabel == 0) ? "0" : "(" + getResources().getString(service.clientLabel) + ")"));
                // A matching entry counts only when its pid equals this process, so a copy in
                // another process still leads to a revival.
                if (service.pid == android.os.Process.myPid())
                    collectorRunning = true;
            }
        }
        if (collectorRunning) {
            Log.d(TAG, "ensureCollectorRunning: collector is running");
            return;
        }

        Log.d(TAG, "ensureCollectorRunning: collector not running, reviving...");

        toggleNotificationListenerService();
    }

    // Disables and immediately re-enables the notification listener component
    // so the system rebinds it.
    private void toggleNotificationListenerService() {
        Log.d(TAG, "toggleNotificationListenerService() called");
        ComponentName thisComponent = new ComponentName(this, EscutaNotif.class);

        PackageManager pm = getPackageManager();

        // DONT_KILL_APP keeps the app process alive across both state changes. The order, disabled
        // then enabled, is what makes the system drop and rebind the listener.
        pm.setComponentEnabledSetting(thisComponent,
                PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);

        pm.setComponentEnabledSetting(thisComponent,
                PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
    }
}
