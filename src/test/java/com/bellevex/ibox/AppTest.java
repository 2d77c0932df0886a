package com.bellevex.ibox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.os.Looper;
import android.os.Parcel;
import android.widget.ListView;

import com.bellevex.ibox.helper.Helper;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Base of the app's tests: starts screens as the phone does, from intents resolved through the
 * manifest, and waits for the app's worker threads and the main looper.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected Application app;
    private Set<Thread> before;
    private final Map<Activity, Intent> origins = new HashMap<Activity, Intent>();

    @Before
    public void setUpApp() {
        app = RuntimeEnvironment.getApplication();
        before = new HashSet<Thread>(Thread.getAllStackTraces().keySet());
        newProcess();
    }

    /** The app's process starts anew: Helper's static unlock state is as a fresh start has it. */
    protected static void newProcess() {
        ReflectionHelpers.setStaticField(Helper.class, "HAS_UNLOCKED", false);
        ReflectionHelpers.setStaticField(Helper.class, "PASSWORD", null);
        ((List<?>) ReflectionHelpers.getStaticField(Helper.class, "listeners")).clear();
    }

    /** The stored form of an entry body: the text marshalled in a Parcel. */
    protected static byte[] marshal(CharSequence body) {
        Parcel p = Parcel.obtain();
        p.writeValue(body);
        byte[] b = p.marshall();
        p.recycle();
        return b;
    }

    /** The password as the app stores it: the SHA-256 hex hash. */
    protected static String hash(String password) {
        try {
            return Helper.hex(MessageDigest.getInstance("SHA-256").digest(password.getBytes()));
        } catch (NoSuchAlgorithmException e) {
            throw new AssertionError(e);
        }
    }

    /** Starts the app as a launcher does: the package's launch intent, resolved from the manifest. */
    protected BoxesView launch() {
        return (BoxesView) start(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
    }

    /** Starts the screen that the manifest resolves for the intent, through create, start and resume. */
    @SuppressWarnings("unchecked")
    protected Activity start(Intent intent) {
        Intent resolved = new Intent(intent);
        if (resolved.getData() != null && resolved.getType() == null) {
            resolved.setDataAndType(resolved.getData(), resolved.resolveType(app));
        }
        ResolveInfo info = app.getPackageManager().resolveActivity(resolved, 0);
        if (info == null) {
            throw new AssertionError("no screen for " + resolved);
        }
        try {
            Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(info.activityInfo.name);
            // The screen gets its own copy, as on the phone: one that changes its intent (the
            // editor sets its new row's URI) must not change the one its caller's result is keyed on.
            Activity activity = Robolectric.buildActivity(cls, new Intent(intent)).setup().get();
            origins.put(activity, intent);
            settle();
            return activity;
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Starts the screen that the activity started last, as the phone would. */
    protected Activity follow(Activity from) {
        Intent next = shadowOf(from).getNextStartedActivity();
        if (next == null) {
            throw new AssertionError("nothing started by " + from);
        }
        return start(next);
    }

    /** Hands a finished screen's result back to the screen that started it for a result. */
    protected void returnResult(Activity child, Activity parent) {
        shadowOf(parent).receiveResult(origins.get(child), shadowOf(child).getResultCode(),
                shadowOf(child).getResultIntent());
        settle();
    }

    /** Waits for the list's filter, which runs on its own thread, to leave {@code n} rows. */
    protected void awaitCount(ListView lv, int n) throws InterruptedException {
        for (int i = 0; i < 300 && lv.getCount() != n; i++) {
            Thread.sleep(10);
            settle();
        }
        assertEquals(n, lv.getCount());
    }

    /** As the phone does when a screen comes back to the front: each cursor it manages requeries. */
    protected static void assertManagedCursorsRequery(Activity a) {
        for (Cursor c : shadowOf(a).getManagedCursors()) {
            assertFalse(c.isClosed());
            assertTrue(c.requery());
        }
    }

    /** Waits for the app's worker threads and runs the main looper until both are quiet. */
    protected void settle() {
        boolean busy = true;
        while (busy) {
            shadowOf(Looper.getMainLooper()).idle();
            busy = false;
            for (Thread t : Thread.getAllStackTraces().keySet()) {
                if (!before.contains(t) && t.isAlive() && t.getName().startsWith("Thread-")) {
                    try {
                        t.join(20000);
                    } catch (InterruptedException e) {
                        throw new AssertionError(e);
                    }
                    if (t.isAlive()) {
                        throw new AssertionError("still running: " + t);
                    }
                    busy = true;
                }
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
