/*
 * Sets the order of a test's life: before it, the first values of the app's non-final statics are
 * recorded once and a back end and host are started; after it, the app's threads stop, those
 * values go back, and static collections and maps are emptied.
 */
package com.galmevan;

import android.os.Handler;
import android.os.Looper;

import backend.StubBackend;

import com.base.net.http.HttpManager;
import com.valnetec.push.service.PushConnection;

import host.Host;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Each test is a new start of the app's process against a new back end: the app's statics go back
 * to their first values, its worker threads end, and the engine's output (System.out) is kept.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    private static Map<Field, Object> firstValues;
    protected StubBackend backend;
    protected Host host;
    protected final ByteArrayOutputStream out = new ByteArrayOutputStream();
    private PrintStream systemOut;

    @Before
    public void startProcess() throws Exception {
        // firstValues is static, so it is filled only at the first test, before any field has
        // changed; final fields are skipped because they cannot be set back.
        if (firstValues == null) {
            firstValues = new HashMap<>();
            for (Field field : staticFields()) {
                if (!Modifier.isFinal(field.getModifiers())) {
                    firstValues.put(field, field.get(null));
                }
            }
        }
        backend = StubBackend.start();
        host = new Host();
        systemOut = System.out;
        System.setOut(new PrintStream(out, true));
    }

    @After
    public void endProcess() throws Exception {
        // System.out is restored first, so it is back even if restarting the app throws.
        System.setOut(systemOut);
        restartProcess();
        // The back end stops last, once the app's threads and queued requests are done.
        backend.stop();
    }

    /** Ends the app's process: its worker threads end and its statics go back to their first values. */
    protected void restartProcess() throws Exception {
        for (Field field : firstValues.keySet()) {
            Object value = field.get(null);
            // A static Handler off the main looper has its looper quit and its thread given up to
            // 5 s to end, so it handles no more messages once fields are reset.
            if (value instanceof Handler && ((Handler) value).getLooper() != Looper.getMainLooper()) {
                ((Handler) value).getLooper().quit();
                ((Handler) value).getLooper().getThread().join(5000);
            }
        }
        for (Field field : firstValues.keySet()) {
            Object value = field.get(null);
            // Static PushConnection instances are shut down and waited on for up to 5 s each.
            if (value instanceof PushConnection) {
                ((PushConnection) value).shutdown();
                ((PushConnection) value).join(5000);
            }
        }
        Field http = HttpManager.class.getDeclaredField("executor"); // requests on their way end first
        // The private executor is read by reflection, and an empty task is submitted and waited on
        // for up to 40 s; a timeout throws and fails the teardown.
        http.setAccessible(true);
        ((ExecutorService) http.get(HttpManager.getInstance())).submit(() -> { }).get(40, TimeUnit.SECONDS);
        // Fields are reset only once the threads have stopped, so no worker writes a field again
        // after its reset.
        for (Field field : firstValues.keySet()) {
            field.set(null, firstValues.get(field));
        }
        // A second scan also covers final fields, whose collections and maps cannot be replaced
        // but are emptied; a non-final collection put back above is the same object that was
        // recorded, so clearing it empties the restored value too.
        for (Field field : staticFields()) {
            if (field.get(null) instanceof Collection) {
                ((Collection<?>) field.get(null)).clear();
            } else if (field.get(null) instanceof Map) {
                ((Map<?, ?>) field.get(null)).clear();
            }
        }
    }

    /** The static fields of the app's own classes (target/classes, less the stand-ins). */
    private static Iterable<Field> staticFields() throws Exception {
        // Walks the compiled classes, skipping those under org/cocos2dx/lib and com/base;
        // Class.forName also runs each class's static initializer, and the map serves as a set of
        // fields.
        Path classes = Paths.get("target/classes");
        Map<Field, Boolean> fields = new HashMap<>();
        try (Stream<Path> files = Files.walk(classes)) {
            for (Path file : (Iterable<Path>) files::iterator) {
                String name = classes.relativize(file).toString();
                if (!name.endsWith(".class") || name.startsWith("org/cocos2dx/lib") || name.startsWith("com/base")) {
                    continue;
                }
                Class<?> type = Class.forName(name.replace(".class", "").replace(File.separatorChar, '.'));
                for (Field field : type.getDeclaredFields()) {
                    if (Modifier.isStatic(field.getModifiers()) && !field.isSynthetic()) {
                        field.setAccessible(true);
                        fields.put(field, Boolean.TRUE);
                    }
                }
            }
        }
        return fields.keySet();
    }
}
