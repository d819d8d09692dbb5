package com.dalralix.thewalk;

import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.Window;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.dalralix.thewalk.ui.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.android.util.concurrent.InlineExecutorService;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app's start command (see README): Robolectric is the phone. This class does the host's
 * part only: the store leaves the expansion file in the OBB folder, the launcher starts
 * MainActivity, the system runs the services the app starts and binds, and the screen, touch,
 * sensors, clock and media decoder are the phone's. Then it carries out the steps given in
 * -Dsteps (separated by ';'), saving a PNG of the screen after each one and printing the texts
 * on the screen and the status bar's notifications. The app's storage is left in target/storage
 * for a run with -Dreopen=true.
 * Surefire runs it only when it is asked for by name (-Dtest=Start).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp", shadows = Start.PhoneServices.class, application = Start.PhoneProcess.class,
        instrumentedPackages = {"com.dalralix.thewalk", "com.google.android.gms"})
public class Start {

    // Both folders live under the buildDir property, or under target when it is not set.
    private static final File SCREENS = new File(System.getProperty("buildDir", "target"), "screens");
    private static final File STORAGE = new File(System.getProperty("buildDir", "target"), "storage");

    private WalkApplication app;
    private ActivityController<MainActivity> launched;
    private MainActivity activity;
    private SensorManager sensors;
    private Sensor accelerometer;
    private Sensor stepDetector;
    private int screenNumber;

    @Test
    public void start() throws Exception {
        app = (WalkApplication) RuntimeEnvironment.getApplication();
        phone();
        // A reopened run keeps the OBB folder that the last run left, so the expansion file is not
        // placed again.
        if (!Boolean.getBoolean("noExpansion") && !Boolean.getBoolean("reopen")) {
            CoreTestBase.placeExpansionFile();
        }
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(app, MainActivity.class.getName());
        // setup takes the activity through create, start and resume.
        launched = Robolectric.buildActivity(MainActivity.class, launcher).setup();
        activity = launched.get();
        settle();
        show("launch");

        // With no steps given, only the launch screen is saved. Blank steps are skipped.
        for (String step : System.getProperty("steps", "").split(";")) {
            step = step.trim();
            if (!step.isEmpty()) {
                carryOut(step);
                settle();
                show(step);
            }
        }
        // Copied after the last step, so that a run with -Dreopen=true starts from this storage.
        copy(app.getDataDir().toPath(), new File(STORAGE, "data").toPath());
        copy(app.getObbDir().toPath(), new File(STORAGE, "obb").toPath());
    }

    /** The phone's hardware: sensors, alarms that go off, background threads, a media decoder. */
    private void phone() {
        sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        stepDetector = ShadowSensor.newInstance(Sensor.TYPE_STEP_DETECTOR);
        shadowOf(sensors).addSensor(accelerometer);
        shadowOf(sensors).addSensor(stepDetector);
        // Alarms go off when the clock moves past their time.
        ShadowAlarmManager.setAutoSchedule(true);
        // Background work ends within the main thread's next turn, as it does within a second on the phone.
        ShadowPausedAsyncTask.overrideExecutor(new InlineExecutorService());
        // The phone's media decoder: the expansion file's recordings each last a second.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
    }

    private void carryOut(String step) {
        Dialog dialog = shownDialog();
        // While a dialog shows, back goes to the dialog and not to the activity.
        if (step.equals("back") && dialog != null) {
            dialog.onBackPressed();
        } else if (step.equals("back")) {
            activity.onBackPressed();
        } else if (step.equals("home")) {
            // Leaving for the home screen: pause, save the state, stop. "open" restarts and
            // resumes the activity.
            launched.pause().saveInstanceState(new Bundle()).stop();
        } else if (step.equals("open")) {
            launched.restart().resume();
        } else if (step.startsWith("walk:")) {
            walk(Integer.parseInt(step.substring(5)));
        } else if (step.startsWith("wait:")) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(Integer.parseInt(step.substring(5))));
        } else if (step.matches("[0-9.]+,[0-9.]+(>[0-9.]+,[0-9.]+)*")) {
            touch(step.split(">"));
        } else if (!tapText(step)) {
            System.out.println("!! nothing on the screen shows \"" + step + "\"");
        }
    }

    /**
     * The phone carried walking: two steps a second for the step detector, and while the
     * accelerometer is listened to, 60 samples a second of a walker's vertical bounce.
     */
    private void walk(int minutes) {
        long start = SystemClock.elapsedRealtimeNanos();
        // 60 samples for each second: 2 minutes give 7200 samples.
        for (int sample = 0; sample < minutes * 60 * 60; sample++) {
            // The multiplication is done in long before the division, so sample 90 falls at 1.5
            // seconds.
            long time = start + sample * 1000000000L / 60;
            // Every 30th sample is a step, so there are two steps a second.
            boolean step = sample % 30 == 0;
            // Samples that are neither a step nor listened to are skipped without moving the
            // clock.
            if (step || isListenedTo(accelerometer)) {
                idleUntil(time);
                if (step) {
                    sense(stepDetector, time, 1f);
                }
                if (isListenedTo(accelerometer)) {
                    // Gravity of 9.81 m/s² on the vertical axis, plus or minus 3, with a period of
                    // one second.
                    sense(accelerometer, time, 0f, 0f, (float) (9.81 + 3 * Math.sin(2 * Math.PI * time / 1e9)));
                }
            }
        }
        // Ends the walk at exactly its length in time: 60000000000 nanoseconds per minute.
        idleUntil(start + minutes * 60000000000L);
    }

    private void idleUntil(long elapsedRealtimeNanos) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofNanos(elapsedRealtimeNanos - SystemClock.elapsedRealtimeNanos()));
    }

    private void sense(Sensor sensor, long time, float... values) {
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(sensor).setValues(values).setTimestamp(time).build(), sensor);
    }

    private boolean isListenedTo(Sensor sensor) {
        ShadowSensorManager shadow = shadowOf(sensors);
        for (android.hardware.SensorEventListener listener : shadow.getListeners()) {
            if (shadow.hasListener(listener, sensor)) {
                return true;
            }
        }
        return false;
    }

    /** A finger on the screen at each point in turn: a tap, or a drag through the points. */
    private void touch(String[] points) {
        // Every event of one gesture shares the down time of its first point.
        long down = SystemClock.uptimeMillis();
        for (int i = 0; i < points.length; i++) {
            String[] xy = points[i].split(",");
            // The first point goes down and the others move. The last point also lifts, so a
            // single point is a tap.
            int action = i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE;
            dispatch(down, action, Float.parseFloat(xy[0]), Float.parseFloat(xy[1]));
            if (i == points.length - 1) {
                dispatch(down, MotionEvent.ACTION_UP, Float.parseFloat(xy[0]), Float.parseFloat(xy[1]));
            }
        }
    }

    private void dispatch(long downTime, int action, float x, float y) {
        // 30 ms pass before each event, so events get different times and posted work runs between
        // them.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(30));
        MotionEvent event = MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, x, y, 0);
        Dialog dialog = shownDialog();
        if (dialog != null) {
            View decor = activity.getWindow().getDecorView();
            View dialogView = dialog.getWindow().getDecorView();
            // The dialog is drawn centred and is smaller than the screen, so screen points are
            // shifted into its window. For example, a 300-wide dialog on a 360-wide screen shifts
            // x by -30.
            event.offsetLocation((dialogView.getWidth() - decor.getWidth()) / 2f, (dialogView.getHeight() - decor.getHeight()) / 2f);
            dialog.dispatchTouchEvent(event);
        } else {
            activity.dispatchTouchEvent(event);
        }
        // The event came from the shared pool, so it goes back once it has been dispatched.
        event.recycle();
    }

    /** Taps what shows the text: a dialog's button, a view, a list row, or a menu entry. */
    private boolean tapText(String text) {
        Dialog dialog = shownDialog();
        if (dialog != null) {
            // While a dialog shows, only the dialog is searched.
            return tapView(dialog.getWindow().getDecorView(), text);
        }
        if (tapView(activity.getWindow().getDecorView(), text)) {
            return true;
        }
        // The overflow menu, as the phone opens it: the activity's and its fragments' entries
        Menu menu = new PopupMenu(activity, activity.getWindow().getDecorView()).getMenu();
        activity.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
        activity.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, menu);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (item.isVisible() && item.getTitle() != null && text.equalsIgnoreCase(item.getTitle().toString())) {
                return activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, item);
            }
        }
        return false;
    }

    private static boolean tapView(View root, String text) {
        List<View> shown = new ArrayList<View>();
        collect(root, shown);
        for (View view : shown) {
            // The text matches ignoring case and surrounding spaces; the first match in drawing
            // order is tried first.
            if (!(view instanceof TextView) || !text.equalsIgnoreCase(textOf(view).trim())) {
                continue;
            }
            View row = view;
            // Inside a list, the item click goes to the list's direct child that holds the text.
            for (ViewParent parent = view.getParent(); parent instanceof View; parent = parent.getParent()) {
                if (parent instanceof AdapterView) {
                    AdapterView<?> list = (AdapterView<?>) parent;
                    int position = list.getPositionForView(row);
                    return list.performItemClick(row, position, list.getItemIdAtPosition(position));
                }
                row = (View) parent;
            }
            // Otherwise the nearest clickable, enabled view, starting with the text itself. If
            // none is found, the next match is tried.
            for (View clickable = view; clickable != null;
                 clickable = clickable.getParent() instanceof View ? (View) clickable.getParent() : null) {
                if (clickable.isClickable() && clickable.isEnabled()) {
                    return clickable.performClick();
                }
            }
        }
        return false;
    }

    /** The text and web views that are on the screen (not scrolled off it), in drawing order. */
    private static void collect(View view, List<View> into) {
        // A hidden view hides its whole subtree.
        if (!view.isShown()) {
            return;
        }
        // A web view has no size under Robolectric, which renders no pages.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0 && view.getGlobalVisibleRect(new Rect())
                || view instanceof WebView) {
            into.add(view);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), into);
            }
        }
    }

    /** A text view's text, or the text of a web view's page. */
    private static String textOf(View view) {
        if (view instanceof WebView) {
            ShadowWebView.LoadDataWithBaseURL page = shadowOf((WebView) view).getLastLoadDataWithBaseURL();
            // Drops the head and every tag, then collapses whitespace to single spaces.
            return page == null ? "" : page.data.replaceAll("(?s)<head>.*</head>|<[^>]*>", " ").replaceAll("\\s+", " ").trim();
        }
        return ((TextView) view).getText().toString();
    }

    private static Dialog shownDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Only the latest dialog is considered, and only while it is showing.
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    /** Lets the main thread and the app's background work run until nothing is left to do. */
    private void settle() throws InterruptedException {
        // 20 turns of 20 ms on the main clock, 400 ms in all.
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            // Real time for threads that do not run on the main looper.
            Thread.sleep(5);
        }
    }

    /** Saves the screen as a PNG and prints its texts. */
    private void show(String step) throws IOException {
        View decor = activity.getWindow().getDecorView();
        Bitmap screen = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(screen);
        decor.draw(canvas);
        List<View> texts = new ArrayList<View>();
        collect(decor, texts);

        Dialog dialog = shownDialog();
        if (dialog != null) {
            View dialogView = dialog.getWindow().getDecorView();
            // Dims the screen with half-transparent black, then draws the dialog centred over it.
            canvas.drawColor(Color.argb(128, 0, 0, 0));
            canvas.save();
            canvas.translate((decor.getWidth() - dialogView.getWidth()) / 2f, (decor.getHeight() - dialogView.getHeight()) / 2f);
            dialogView.draw(canvas);
            canvas.restore();
            collect(dialogView, texts);
        }

        SCREENS.mkdirs();
        String named = step.replaceAll("[^A-Za-z0-9]+", "_");
        // A two-digit counter keeps the files in step order; the step name is cut to 40
        // characters, so "walk:5" as the fourth screen gives "03-walk_5.png".
        String name = String.format("%02d-%s.png", screenNumber++, named.substring(0, Math.min(named.length(), 40)));
        File file = new File(SCREENS, name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            screen.compress(Bitmap.CompressFormat.PNG, 100, out);
        }

        StringBuilder shown = new StringBuilder();
        CharSequence title = activity.getActionBar() != null ? activity.getActionBar().getTitle() : null;
        shown.append("== ").append(step).append(" -> ").append(file.getPath()).append('\n');
        if (title != null) {
            shown.append("   [").append(title).append("]\n");
        }
        for (View text : texts) {
            shown.append("   ").append(textOf(text).replace('\n', ' ')).append('\n');
        }
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        for (Notification notification : shadowOf(notifications).getAllNotifications()) {
            shown.append("   (notification) ").append(notification.extras.getCharSequence(Notification.EXTRA_TITLE))
                    .append(" | ").append(notification.extras.getCharSequence(Notification.EXTRA_TEXT))
                    .append(" | opens ").append(shadowOf(notification.contentIntent).getSavedIntent().getComponent().getShortClassName())
                    .append('\n');
        }
        System.out.print(shown);
    }

    /** Puts a copy of the folder from in place of the folder to. */
    private static void copy(Path from, Path to) {
        try {
            if (Files.exists(to)) {
                try (Stream<Path> old = Files.walk(to)) {
                    // Deepest paths first, so each folder is empty by the time it is deleted.
                    old.sorted(Comparator.reverseOrder()).forEach(path -> path.toFile().delete());
                }
            }
            Files.createDirectories(to.getParent());
            try (Stream<Path> files = Files.walk(from)) {
                for (Path file : (Iterable<Path>) files::iterator) {
                    // The walk starts with from itself, so the folder to is made before the files
                    // are copied into it.
                    Files.copy(file, to.resolve(from.relativize(file)), StandardCopyOption.COPY_ATTRIBUTES);
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * The app's process as the phone starts it: its clock reads the real date, and with
     * -Dreopen=true its storage is what the last run left.
     */
    public static class PhoneProcess extends WalkApplication {
        @Override
        public void onCreate() {
            // Sets the clock to the real date and time before the app reads it.
            SystemClock.setCurrentTimeMillis(new Date().getTime());
            // Gives the app an OBB folder; without external storage getObbDir gives null.
            ShadowEnvironment.addExternalDir("sdcard");
            if (Boolean.getBoolean("reopen")) {
                // Restored before super.onCreate, so the app opens with the last run's storage.
                copy(new File(STORAGE, "data").toPath(), getDataDir().toPath());
                copy(new File(STORAGE, "obb").toPath(), getObbDir().toPath());
            }
            super.onCreate();
        }
    }

    /**
     * The system's part in the services: the app's startService and bindService reach a running
     * instance of the service, created on first use, as on the phone.
     */
    @Implements(className = ShadowContextImpl.CLASS_NAME)
    public static class PhoneServices extends ShadowContextImpl {
        /**
         * One running instance per service class, found by class name.
         */
        private static final Map<String, ServiceController<? extends Service>> running = new HashMap<>();
        /**
         * Shared by all starts: the first start gets 1.
         */
        private static int startId;

        @Implementation
        @Override
        protected ComponentName startService(final Intent intent) {
            final ComponentName name = intent.getComponent();
            // Posted to the main thread, so the start command arrives after startService returns,
            // as on the phone.
            new Handler(Looper.getMainLooper()).post(() -> running(name).withIntent(intent).startCommand(0, ++startId));
            return name;
        }

        @Implementation
        @Override
        protected boolean bindService(final Intent intent, final ServiceConnection connection, int flags) {
            final ComponentName name = intent.getComponent();
            new Handler(Looper.getMainLooper()).post(() -> {
                // Binding creates the service if it is not running; the flags are not looked at.
                IBinder binder = running(name).get().onBind(intent);
                connection.onServiceConnected(name, binder);
            });
            return true;
        }

        @Implementation
        @Override
        protected void unbindService(ServiceConnection connection) {
        }

        @Implementation
        @Override
        protected boolean stopService(Intent intent) {
            // Forgotten as well as destroyed, so the next start or bind creates a new instance.
            // The result tells whether one was running.
            ServiceController<? extends Service> service = running.remove(intent.getComponent().getClassName());
            if (service != null) {
                service.destroy();
            }
            return service != null;
        }

        @SuppressWarnings("unchecked")
        private static ServiceController<? extends Service> running(ComponentName name) {
            ServiceController<? extends Service> service = running.get(name.getClassName());
            if (service == null) {
                try {
                    service = Robolectric.buildService((Class<? extends Service>) Class.forName(name.getClassName()));
                } catch (ClassNotFoundException e) {
                    throw new IllegalStateException("No service " + name, e);
                }
                // Kept before it is created: creating runs the main thread, which may bind again.
                running.put(name.getClassName(), service);
                service.create();
            }
            return service;
        }
    }
}
