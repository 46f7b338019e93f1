package com.galdalor.host;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.view.View;

import com.galdalor.mirror.R;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: stands in for Android running the app on a phone (the host's part only). Robolectric
 * makes MainApplication from the manifest; this opens the launcher activity, builds and runs each
 * service the app starts (startService, startForegroundService; bindService reaches that instance, and a
 * service that is only bound is Robolectric's real binding, made on bind and destroyed on unbind as on a
 * phone) and each activity it starts, runs the main looper in real time, sends the log to stdout, and after
 * -Dstart.seconds saves each shown activity's screen as target/screens/NAME.png.
 * Not a test (its name does not end in Test); run it with the command in README.md.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = {ShadowSurfaceEncoder.class, ScreenCaptureGrant.class, ShadowRealDownloadManager.class, StartApp.StartedServices.class})
public class StartApp {
    private final Application app = RuntimeEnvironment.getApplication();
    private final Map<String, ServiceController<? extends Service>> services = new LinkedHashMap<>();
    private final List<ActivityController<? extends Activity>> activities = new ArrayList<>();

    @BeforeClass
    public static void updateServer() throws Exception {
        UpdateServer.start(new File("stubs/data"), 443, 8342);
        System.setProperty("robolectric.bindRealServices", "true");
    }

    @Test
    public void run() throws Exception {
        ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath());
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            System.out.println(item.tag + ": " + item.msg);
        }
        ShadowLog.stream = System.out;
        silentTrack(app);
        long end = System.currentTimeMillis() + 1000L * Integer.getInteger("start.seconds", 30);
        startComponents();
        open(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        long last = System.currentTimeMillis();
        while (System.currentTimeMillis() < end) {
            startComponents();
            Thread.sleep(10);
            long now = System.currentTimeMillis();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - last));
            last = now;
        }
        for (ActivityController<? extends Activity> c : activities) {
            save(c.get());
        }
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t.getName().startsWith("ctrlCenter timer")) {
                t.interrupt(); // Android would end the process; here the sandbox is torn down under this display poller
            }
        }
        System.out.println("start: ran " + Integer.getInteger("start.seconds", 30) + " s, screens in target/screens/");
    }

    /** MainService plays R.raw.silent looping; Robolectric's MediaPlayer knows a resource only once told its length. */
    public static void silentTrack(Context context) {
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://" + context.getPackageName() + "/" + R.raw.silent),
                new ShadowMediaPlayer.MediaInfo(3600000, 0)); // an hour: each end of a looping track doubles the looper's queue
    }

    /** Robolectric lists bound intents among the started services too: this keeps only what the app starts. */
    @Implements(className = "android.app.ContextImpl")
    public static class StartedServices extends ShadowContextImpl {
        static final Queue<Intent> started = new ConcurrentLinkedQueue<>();

        @Implementation
        @Override
        protected ComponentName startService(Intent service) {
            started.add(service);
            return super.startService(service);
        }
    }

    private void startComponents() throws Exception {
        Intent intent;
        while ((intent = StartedServices.started.poll()) != null) {
            String name = intent.getComponent().getClassName();
            ServiceController<? extends Service> c = services.get(name);
            if (c == null) {
                System.out.println("start: service " + name);
                c = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create();
                services.put(name, c);
                shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, name), c.get().onBind(intent));
            }
            c.withIntent(intent).startCommand(0, 1);
        }
        while ((intent = shadowOf(app).getNextStartedActivity()) != null) {
            open(intent);
        }
        for (ActivityController<? extends Activity> c : activities) {
            ScreenCaptureGrant.answer(c.get(), true);
        }
        for (ActivityController<? extends Activity> c : new ArrayList<>(activities)) {
            if (c.get().isFinishing()) {
                save(c.get());
                c.pause().stop().destroy();
                activities.remove(c);
                if (!activities.isEmpty()) {
                    activities.get(activities.size() - 1).restart().resume();
                }
            }
        }
    }

    private void open(Intent intent) throws Exception {
        if (intent.getComponent() == null || !intent.getComponent().getPackageName().equals(app.getPackageName())) {
            System.out.println("start: no activity here for " + intent);
            return;
        }
        String name = intent.getComponent().getClassName();
        for (ActivityController<? extends Activity> c : activities) {
            if (c.get().getClass().getName().equals(name)) {
                return; // already shown: Android brings its task to the front
            }
        }
        System.out.println("start: activity " + name);
        if (!activities.isEmpty()) {
            activities.get(activities.size() - 1).pause().stop();
        }
        activities.add(Robolectric.buildActivity(Class.forName(name).asSubclass(Activity.class), intent).setup());
    }

    private void save(Activity activity) throws Exception {
        new File("target/screens").mkdirs();
        View view = activity.getWindow().getDecorView();
        if (view.getWidth() == 0) {
            return;
        }
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        File file = new File("target/screens/" + activity.getClass().getSimpleName() + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("start: saved " + file);
    }
}
