package com.dalralix.thewalk.ui;

import android.app.Fragment;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dalralix.thewalk.R;
import com.dalralix.thewalk.WalkApplication;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * What the phone does around MainActivity in the Ui tests: the store's expansion file, the
 * launcher's start, the main thread running on.
 */
abstract class UiTestBase {

    static WalkApplication app() {
        return (WalkApplication) RuntimeEnvironment.getApplication();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The phone's shared storage, which holds the apps' OBB folders. */
    private static void mountSharedStorage() {
        if (app().getObbDir() == null) {
            ShadowEnvironment.addExternalDir("sdcard");
        }
    }

    private static File expansionFile() {
        mountSharedStorage();
        return new File(app().getObbDir(), "main.24." + app().getPackageName() + ".obb");
    }

    /** A phone without the expansion file (the shared storage outlives a test). */
    static void removeExpansionFile() {
        expansionFile().delete();
    }

    /**
     * Writes the expansion file where the store leaves it: a zip holding the given entries, each a
     * name followed by its bytes.
     */
    static void placeExpansionFile(Object... namesAndBytes) throws IOException {
        ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(expansionFile()));
        putStored(zip, "readme.txt", "expansion".getBytes());
        for (int i = 0; i < namesAndBytes.length; i += 2) {
            putStored(zip, (String) namesAndBytes[i], (byte[]) namesAndBytes[i + 1]);
        }
        zip.close();
    }

    /** Uncompressed, as the file's audio must be for a file descriptor on it. */
    private static void putStored(ZipOutputStream zip, String name, byte[] bytes) throws IOException {
        ZipEntry entry = new ZipEntry(name);
        CRC32 crc = new CRC32();
        crc.update(bytes);
        entry.setMethod(ZipEntry.STORED);
        entry.setSize(bytes.length);
        entry.setCrc(crc.getValue());
        zip.putNextEntry(entry);
        zip.write(bytes);
    }

    /** Creates the service as the system would, so that the app's bindService reaches it. */
    static <T extends Service> ServiceController<T> prepareService(Class<T> serviceClass) {
        ServiceController<T> controller = Robolectric.buildService(serviceClass).create();
        Intent intent = new Intent(app(), serviceClass);
        shadowOf(app()).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(app(), serviceClass), controller.get().onBind(intent));
        return controller;
    }

    /** Delivers the next intent the app passed to startService for that service; fails without one. */
    static void deliverStart(ServiceController<?> controller) {
        String service = controller.get().getClass().getName();
        Intent started;
        do {
            started = shadowOf(app()).getNextStartedService();
            assertNotNull(service + " was not started", started);
        } while (!service.equals(started.getComponent().getClassName()));
        controller.withIntent(started).startCommand(0, 1);
        idle();
    }

    /** Starts MainActivity as the launcher does and lets the main thread settle. */
    static MainActivity launch() {
        Intent intent = new Intent(Intent.ACTION_MAIN)
                .addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(app(), MainActivity.class.getName());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        idle();
        return activity;
    }

    /** A returning player: the expansion file in place and the tutorial done. */
    static MainActivity launchToMenu() throws IOException {
        placeExpansionFile();
        app().setTutorialComplete();
        return launch();
    }

    static Fragment screen(MainActivity activity) {
        return activity.getFragmentManager().findFragmentById(R.id.content_frame);
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    static void click(View view) {
        view.performClick();
        idle();
    }

    /** The first view in the tree that is of the given class, or null. */
    static <T extends View> T find(View root, Class<T> type) {
        if (type.isInstance(root)) {
            return type.cast(root);
        }
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                T found = find(group.getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
