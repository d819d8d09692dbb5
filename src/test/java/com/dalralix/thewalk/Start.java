package com.dalralix.thewalk;

import android.app.Dialog;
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
import android.widget.AdapterView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.dalralix.thewalk.ui.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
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
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app's start command (see README): Robolectric is the phone. This class does the host's
 * part only: the store leaves the expansion file in the OBB folder, the launcher starts
 * MainActivity, the system runs the services the app starts and binds, and the screen, touch,
 * sensors, clock and media decoder are the phone's. Then it carries out the steps given in
 * -Dsteps (separated by ';'), saving a PNG of the screen after each one and printing the texts
 * on the screen.
 * Surefire runs it only when it is asked for by name (-Dtest=Start).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp", shadows = Start.PhoneServices.class)
public class Start {

    private static final File SCREENS = new File(System.getProperty("buildDir", "target"), "screens");

    private WalkApplication app;
    private MainActivity activity;
    private SensorManager sensors;
    private Sensor accelerometer;
    private Sensor stepDetector;
    private int screenNumber;

    @Test
    public void start() throws Exception {
        app = (WalkApplication) RuntimeEnvironment.getApplication();
        phone();
        if (!Boolean.getBoolean("noExpansion")) {
            CoreTestBase.placeExpansionFile();
        }
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(app, MainActivity.class.getName());
        activity = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
        settle();
        show("launch");

        for (String step : System.getProperty("steps", "").split(";")) {
            step = step.trim();
            if (!step.isEmpty()) {
                carryOut(step);
                settle();
                show(step);
            }
        }
    }

    /** The phone's hardware: shared storage, sensors, alarms that go off, a media decoder. */
    private void phone() {
        if (app.getObbDir() == null) {
            ShadowEnvironment.addExternalDir("sdcard");
        }
        sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        stepDetector = ShadowSensor.newInstance(Sensor.TYPE_STEP_DETECTOR);
        shadowOf(sensors).addSensor(accelerometer);
        shadowOf(sensors).addSensor(stepDetector);
        ShadowAlarmManager.setAutoSchedule(true);
        // The phone's media decoder: the expansion file's recordings each last a second.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
    }

    private void carryOut(String step) {
        if (step.equals("back")) {
            activity.onBackPressed();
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
     * The phone carried walking: about two steps a second for the step detector, and while the
     * accelerometer is listened to, 60 samples a second of a walker's vertical bounce.
     */
    private void walk(int minutes) {
        long end = SystemClock.elapsedRealtime() + minutes * 60000L;
        while (SystemClock.elapsedRealtime() < end) {
            for (int half = 0; half < 2; half++) {
                shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                        .setSensor(stepDetector).setValues(new float[]{1f})
                        .setTimestamp(SystemClock.elapsedRealtimeNanos()).build());
                if (isListenedTo(accelerometer)) {
                    for (int i = 0; i < 30; i++) {
                        double t = SystemClock.elapsedRealtime() / 1000.0;
                        float bounce = (float) (9.81 + 3 * Math.sin(2 * Math.PI * t));
                        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                                .setSensor(accelerometer).setValues(new float[]{0f, 0f, bounce})
                                .setTimestamp(SystemClock.elapsedRealtimeNanos()).build());
                        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofNanos(1000000000L / 60));
                    }
                } else {
                    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
                }
            }
        }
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
        long down = SystemClock.uptimeMillis();
        for (int i = 0; i < points.length; i++) {
            String[] xy = points[i].split(",");
            int action = i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE;
            dispatch(down, action, Float.parseFloat(xy[0]), Float.parseFloat(xy[1]));
            if (i == points.length - 1) {
                dispatch(down, MotionEvent.ACTION_UP, Float.parseFloat(xy[0]), Float.parseFloat(xy[1]));
            }
        }
    }

    private void dispatch(long downTime, int action, float x, float y) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(30));
        MotionEvent event = MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, x, y, 0);
        activity.dispatchTouchEvent(event);
        event.recycle();
    }

    /** Taps what shows the text: a dialog's button, a view, a list row, or a menu entry. */
    private boolean tapText(String text) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing() && tapView(dialog.getWindow().getDecorView(), text)) {
            return true;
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
        List<TextView> shown = new ArrayList<TextView>();
        collect(root, shown);
        for (TextView view : shown) {
            if (!text.equalsIgnoreCase(view.getText().toString().trim())) {
                continue;
            }
            View row = view;
            for (ViewParent parent = view.getParent(); parent instanceof View; parent = parent.getParent()) {
                if (parent instanceof AdapterView) {
                    AdapterView<?> list = (AdapterView<?>) parent;
                    int position = list.getPositionForView(row);
                    return list.performItemClick(row, position, list.getItemIdAtPosition(position));
                }
                row = (View) parent;
            }
            for (View clickable = view; clickable != null;
                 clickable = clickable.getParent() instanceof View ? (View) clickable.getParent() : null) {
                if (clickable.isClickable() && clickable.isEnabled()) {
                    return clickable.performClick();
                }
            }
        }
        return false;
    }

    /** The text views that are on the screen (not scrolled off it), in drawing order. */
    private static void collect(View view, List<TextView> into) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0 && view.getGlobalVisibleRect(new Rect())) {
            into.add((TextView) view);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), into);
            }
        }
    }

    /** Lets the main thread and the app's background work run until nothing is left to do. */
    private void settle() throws InterruptedException {
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(5);
        }
    }

    /** Saves the screen as a PNG and prints its texts. */
    private void show(String step) throws IOException {
        View decor = activity.getWindow().getDecorView();
        Bitmap screen = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(screen);
        decor.draw(canvas);
        List<TextView> texts = new ArrayList<TextView>();
        collect(decor, texts);

        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            View dialogView = dialog.getWindow().getDecorView();
            canvas.drawColor(Color.argb(128, 0, 0, 0));
            canvas.save();
            canvas.translate((decor.getWidth() - dialogView.getWidth()) / 2f, (decor.getHeight() - dialogView.getHeight()) / 2f);
            dialogView.draw(canvas);
            canvas.restore();
            collect(dialogView, texts);
        }

        SCREENS.mkdirs();
        String name = String.format("%02d-%s.png", screenNumber++, step.replaceAll("[^A-Za-z0-9]+", "_"));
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
        for (TextView text : texts) {
            shown.append("   ").append(text.getText().toString().replace('\n', ' ')).append('\n');
        }
        System.out.print(shown);
    }

    /**
     * The system's part in the services: the app's startService and bindService reach a running
     * instance of the service, created on first use, as on the phone.
     */
    @Implements(className = ShadowContextImpl.CLASS_NAME)
    public static class PhoneServices extends ShadowContextImpl {
        private static final Map<String, ServiceController<? extends Service>> running = new HashMap<>();
        private static int startId;

        @Implementation
        @Override
        protected ComponentName startService(final Intent intent) {
            final ComponentName name = intent.getComponent();
            new Handler(Looper.getMainLooper()).post(() -> running(name).withIntent(intent).startCommand(0, ++startId));
            return name;
        }

        @Implementation
        @Override
        protected boolean bindService(final Intent intent, final ServiceConnection connection, int flags) {
            final ComponentName name = intent.getComponent();
            new Handler(Looper.getMainLooper()).post(() -> {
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
