/*
 * Application entry point that wires the app-wide singletons and tracks live activities. onCreate
 * publishes this instance as a static context and hands it to MirrorPreferenceHelper and
 * CtrlCenter. It then builds MainManager and DeviceUpdateManage, starts MainService, and installs
 * CtrlCenter callbacks. Those callbacks open the update screen, start update checks and downloads,
 * broadcast device-state changes and forward device logs to SGLog. A lifecycle listener keeps
 * activityStack in creation order and records the last resumed activity, which the static helpers
 * read. getResources forces the default font scale.
 */
package com.galdalor.mirror;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;

import com.galdalor.mirror.manager.DeviceUpdateManage;
import com.galdalor.mirror.manager.MainManager;
import com.galdalor.mirror.ui.UpdateInfoActivity;
import com.galdalor.screenrecorder.CtrlCenter;
import com.galdalor.screenrecorder.MainService;
import com.galdalor.screenrecorder.MirrorPreferenceHelper;
import com.galdalor.screenrecorder.SGLog;
import com.galdalor.screenrecorder.util.PhoneScreenUtil;

import java.lang.ref.WeakReference;
import java.util.Stack;

public class MainApplication extends Application {

    private CtrlCenter ctrlCenter;
    private static MainApplication application;
    private static Context context;
    /**
     * Held weakly so a resumed activity that is later destroyed can still be collected, after
     * which getCurrentActivity yields null.
     */
    private static WeakReference<Activity> sCurrentActivityWeakRef;
    /**
     * Ordered by creation: onActivityCreated appends and onActivityDestroyed removes, so the last
     * element is the newest live activity.
     */
    private static Stack<Activity> activityStack;

    static {
        activityStack = new Stack<>();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Assigned first because MainManager.instance() below initialises itself with
        // getContext(), which would otherwise return null.
        context = this;
        MirrorPreferenceHelper.setContext(this);
        ctrlCenter = CtrlCenter.getInstance();
        ctrlCenter.setContext(this);
        application = this;
        MirrorPreferenceHelper.isAoAMirror = true;
        MirrorPreferenceHelper.APPVER = PhoneScreenUtil.getVersionName();
        MirrorPreferenceHelper.APPCODE = PhoneScreenUtil.getVersionCode();
        // Registered before any activity starts, so every activity created afterwards lands in
        // activityStack.
        registerActivityListener();
        MainManager.instance();
        // Runs after MainManager exists, since init takes its UpdateInfoManager from
        // MainManager.instance().
        DeviceUpdateManage.getInstance().init(this);
        Intent intent_service = new Intent(this, MainService.class);
        // From API 26 a service started while the app may be in the background must use
        // startForegroundService; older versions use startService.
        if (Build.VERSION.SDK_INT >= 26) {
            startForegroundService(intent_service);
        } else {
            startService(intent_service);
        }

        CrashHandler.getInstance().init(this);
        ctrlCenter.setBackHomeActivityInterface(new CtrlCenter.BackHomeActivityInterface() {
            @Override
            public void goToHome(Context context) {

            }

            @Override
            public void openUpdateInfo(Context context) {
                Intent intent_info = new Intent(context, UpdateInfoActivity.class);
                // FLAG_ACTIVITY_NEW_TASK is needed because the activity is started from the
                // application rather than from an activity.
                intent_info.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent_info);
            }

            @Override
            public void checkAppUpdate(Context context) {
                // Both null checks skip the check silently when the manager or its
                // UpdateInfoManager is not available yet.
                if (MainManager.instance() != null && MainManager.instance().getUpdateAppManager() != null) {
                    MainManager.instance().getUpdateAppManager().checkAppIsUpdate(false, context);
                }

            }
        });
        ctrlCenter.setChangeDeviceStateInterface(new CtrlCenter.ChangeDeviceStateInterface() {
            @Override
            public void setDeviceState() {
                // The broadcast carries no extras; receivers only learn that the device state
                // changed.
                Intent intent_state = new Intent(MirrorPreferenceHelper.DEVICESTATEACTION);
                sendBroadcast(intent_state);
            }

            @Override
            public void setDeviceInfo() {
                if (MainManager.instance() != null && MainManager.instance().getUpdateAppManager() != null) {
                    MainManager.instance().getUpdateAppManager().downloadNewDeviceUpdatePackage();
                }
            }
        });
        ctrlCenter.registerDeviceLogListener(new CtrlCenter.DeviceLogListener() {
            @Override
            public void onReceive(String log) {
                SGLog.msg(log);
            }
        });
    }

    public static Context getContext(){
        return context;
    }

    public static MainApplication getApplication() {
        return application;
    }

    /**
     * Calls finish on every tracked activity; removal from the stack happens later in
     * onActivityDestroyed, not here.
     */
    public static void finishAllActivity() {
        if (activityStack != null && !activityStack.isEmpty()) {
            for (Activity activity : activityStack) {
                activity.finish();
            }
        }
    }

    /**
     * Stack.lastElement throws NoSuchElementException when nothing is tracked, so callers need at
     * least one live activity.
     */
    public Activity getLastActivity() {
        return activityStack.lastElement();
    }

    public int getActivityTaskSize() {
        return activityStack.size();
    }

    /**
     * Matches the exact runtime class with equals, so subclasses of cls keep running; every
     * matching instance is finished.
     */
    public void finishActivity(Class<?> cls) {
        if (activityStack != null && !activityStack.isEmpty()) {
            for (Activity activity : activityStack) {
                if (activity.getClass().equals(cls)) {
                    activity.finish();
                }
            }
        }
    }

    public boolean isHaveActivity(Activity activity) {
        return activityStack != null && activityStack.size() > 0 && activityStack.contains(activity);
    }

    public static Activity getCurrentActivity() {
        return sCurrentActivityWeakRef != null ? sCurrentActivityWeakRef.get() : null;
    }

    public void setCurrentActivity(Activity activity) {
        sCurrentActivityWeakRef = new WeakReference<>(activity);
    }

    /**
     * Finishes every tracked activity except the newest one, and stops at the first null entry it
     * meets.
     */
    public void finishUnMainActivity() {
        if (activityStack != null && activityStack.size() > 0) {
            for (int i = 0; i < activityStack.size(); i++) {
                Activity activity = activityStack.get(i);
                if (activity == null)
                    break;
                // Index size()-1 is the newest activity and is skipped; with three tracked
                // activities, indices 0 and 1 are finished and 2 stays.
                if ((activityStack.size() - 1) != i) {
                    activity.finish();
                }
            }
        }
    }

    private void registerActivityListener() {
        // registerActivityLifecycleCallbacks only exists from API level 14.
        if (Build.VERSION.SDK_INT >= 14) {
            registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {

                @Override
                public void onActivityCreated(Activity activity, Bundle bundle) {
                    if (activityStack == null) {
                        return;
                    }
                    activityStack.add(activity);
                }

                @Override
                public void onActivityStarted(Activity activity) {
                }

                @Override
                public void onActivityResumed(Activity activity) {
                    // Each resume replaces the weak reference, so getCurrentActivity reports the
                    // last activity to resume, even after it pauses.
                    setCurrentActivity(activity);
                }

                @Override
                public void onActivityPaused(Activity activity) {
                }

                @Override
                public void onActivityStopped(Activity activity) {
                }

                @Override
                public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {

                }

                @Override
                public void onActivityDestroyed(Activity activity) {
                    // Returns early only when the activity is null and the stack is also empty;
                    // every other case falls through to the contains check.
                    if (activity == null && activityStack.isEmpty()) {
                        return;
                    }
                    if (activityStack.contains(activity)) {
                        activityStack.remove(activity);
                    }
                }
            });
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // A non-default font scale triggers getResources, which resets the configuration before
        // the superclass handles the change.
        if(newConfig.fontScale != 1){
            getResources();
        }

        super.onConfigurationChanged(newConfig);
    }

    @Override
    public Resources getResources() {
        Resources resources = super.getResources();
        // When fontScale differs from 1, the configuration is replaced by a default Configuration,
        // which resets fontScale to 1 along with every other field. Text is then laid out at scale
        // 1.0 whatever the user's font-size setting. For example, a fontScale of 1.3 becomes 1.0
        // on this call.
        if (resources.getConfiguration().fontScale != 1){
            Configuration newConfig = new Configuration();
            newConfig.setToDefaults();
            resources.updateConfiguration(newConfig,resources.getDisplayMetrics());
        }
        return resources;
    }
}
