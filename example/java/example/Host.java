/*
 * Implements CordovaInterface on top of a Robolectric activity, and every plugin initialised
 * through plugin shares it and one web view. The constructor starts the local server, points the
 * JVM's HTTP proxy properties at it, registers the phone contacts provider, and redirects
 * AsyncTask execution to a real thread pool tracked by pendingAsyncTasks. idle is the settling
 * step that the other methods end with: it waits for that count to reach zero, drains the main
 * looper, then runs each started service until it stops itself. The device methods feed
 * broadcasts, alarms, location fixes and phone contacts into the app. close must come last, to
 * stop the pools and the server and clear the proxy properties.
 */
package example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ContentProviderOperation;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;

import java.time.Duration;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.cordova.CordovaWebView;
import org.apache.cordova.api.CallbackContext;
import org.apache.cordova.api.CordovaInterface;
import org.apache.cordova.api.CordovaPlugin;
import org.apache.cordova.api.PluginResult;
import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import stubs.PhoneContactsProvider;
import stubs.RedBeanServer;

/**
 * Does Cordova's part for the plugins, and Android's where Robolectric does not: it runs the
 * services the app starts and plays the device's events. Under Robolectric only.
 */
public class Host implements CordovaInterface {
    public static final String TOKEN = "example-token";
    /**
     * Limits both how long call waits for one answer and how long idle waits for each started
     * service to stop itself.
     */
    private static final long TIMEOUT_MILLIS = 30000;

    public final RedBeanServer server;
    /**
     * setup moves the activity to resumed, so the app can start activities and services from it
     * and Robolectric records those requests.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    /**
     * Handed to plugins through getThreadPool. These tasks are not counted, so idle never waits
     * for them, which is why call polls for the answer.
     */
    private final ExecutorService threadPool = Executors.newCachedThreadPool();
    /**
     * AsyncTasks run here on real threads, so they can block on network I/O without holding up the
     * main looper.
     */
    private final ExecutorService asyncTasks = Executors.newCachedThreadPool();
    /** The app's AsyncTasks handed to asyncTasks and not yet done. */
    private final AtomicInteger pendingAsyncTasks = new AtomicInteger();
    /**
     * One web view is shared by every plugin that plugin initialises.
     */
    private final CordovaWebView webView = new CordovaWebView();

    /**
     * Starts the server stand-in, points the HTTP proxy setting at it for Baidu's service, and
     * puts the phone's contacts stand-in in place.
     */
    public Host() throws Exception {
        server = new RedBeanServer(TOKEN);
        // These are JVM-wide settings, so HTTP connections made through the standard URL classes
        // anywhere in the process go to the local server until close clears them.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.port()));
        Robolectric.setupContentProvider(PhoneContactsProvider.class, ContactsContract.AUTHORITY);
        // The count rises before the task is queued, so idle cannot observe zero between
        // submission and start. The finally block lowers it even when the task throws.
        ShadowPausedAsyncTask.overrideExecutor(task -> {
            pendingAsyncTasks.incrementAndGet();
            asyncTasks.execute(() -> {
                try {
                    task.run();
                } finally {
                    pendingAsyncTasks.decrementAndGet();
                }
            });
        });
    }

    public void close() {
        // shutdownNow interrupts tasks still running in both pools rather than waiting for them.
        threadPool.shutdownNow();
        asyncTasks.shutdownNow();
        server.stop();
        // Clearing the proxy properties makes later connections in the same JVM go direct again.
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
    }

    @Override
    public Activity getActivity() {
        return activity;
    }

    @Override
    public ExecutorService getThreadPool() {
        return threadPool;
    }

    /** Creates a plugin as Cordova does. */
    public <T extends CordovaPlugin> T plugin(T plugin) {
        // Hands the plugin this host and the shared web view before any execute call reaches it.
        plugin.initialize(this, webView);
        return plugin;
    }

    /**
     * Runs one call as Cordova does and waits for its answer, then for what the call posted to
     * the main thread.
     *
     * @return the answer, or null when the plugin rejects the action
     */
    public PluginResult call(CordovaPlugin plugin, String action, JSONArray args) throws Exception {
        CallbackContext callback = new CallbackContext();
        // A false return from execute means the plugin does not know the action, so there is
        // nothing to wait for.
        if (!plugin.execute(action, args, callback)) {
            return null;
        }
        long end = System.currentTimeMillis() + TIMEOUT_MILLIS;
        // Each idle runs one round of AsyncTasks, main-thread posts and services. An answer sent
        // from a threadPool task may take several rounds to appear.
        while (callback.getResult() == null) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError(action + " did not answer");
            }
            idle();
        }
        // One more idle after the answer lets follow-up work the plugin posted finish, so the next
        // line starts from a settled state.
        idle();
        return callback.getResult();
    }

    /**
     * Waits for the app's AsyncTasks, runs what was posted to the main thread, then the services
     * the app started.
     */
    public void idle() throws Exception {
        // Polls every 5 ms with no time limit until every redirected AsyncTask has finished.
        while (pendingAsyncTasks.get() > 0) {
            Thread.sleep(5);
        }
        // Runs everything queued on the main looper, including AsyncTask onPostExecute calls
        // posted by the finished tasks.
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent;
        // Services run one at a time, in the order they were started. Each is created and given a
        // single start command with flags 0 and start id 1.
        while ((intent = shadowOf(activity.getApplication()).getNextStartedService()) != null) {
            System.out.println("started service " + intent.getComponent().getShortClassName());
            // The intent's component class must be a Service subclass; asSubclass throws
            // ClassCastException otherwise.
            Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
            ServiceController<? extends Service> service = Robolectric.buildService(type, intent).create().startCommand(0, 1);
            long end = System.currentTimeMillis() + TIMEOUT_MILLIS;
            // Waits up to TIMEOUT_MILLIS for the service to call stopSelf. It is destroyed either
            // way, so work still running after that time is cut off.
            while (!shadowOf(service.get()).isStoppedBySelf() && System.currentTimeMillis() < end) {
                Thread.sleep(10);
            }
            service.destroy();
            // Drains what the service and its destruction posted to the main thread before the
            // next service starts.
            shadowOf(Looper.getMainLooper()).idle();
        }
        // A final 10 ms pause gives untracked threads, such as threadPool tasks, time to progress
        // before the caller checks again.
        Thread.sleep(10);
    }

    /** The activities the app asked Android to start. */
    public Intent nextStartedActivity() {
        // Takes and removes the next recorded activity intent, or answers null when none is left.
        return shadowOf(activity.getApplication()).getNextStartedActivity();
    }

    public void broadcast(String action) throws Exception {
        // Sent through the application, so receivers registered in the app get it. idle then runs
        // whatever they started.
        activity.getApplication().sendBroadcast(new Intent(action));
        idle();
    }

    /** Fires the app's scheduled repeating alarm. */
    public void alarm() throws Exception {
        // The app must already have scheduled an alarm. Otherwise getNextScheduledAlarm answers
        // null and reading operation throws NullPointerException.
        AlarmManager alarms = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
        PendingIntent operation = shadowOf(alarms).getNextScheduledAlarm().operation;
        // Sending the PendingIntent does what the alarm would have done when it fired.
        operation.send();
        idle();
    }

    /** Delivers a fix as the device would, a second after the one before, and answers it. */
    public Location location(double lat, double lng, float accuracy, String provider) throws Exception {
        // Advancing the main looper clock by one second runs tasks due within that second. It also
        // moves SystemClock forward, so consecutive fixes are at least one second apart in elapsed
        // time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Location location = new Location(provider);
        location.setLatitude(lat);
        location.setLongitude(lng);
        location.setAccuracy(accuracy);
        // Both times are set, so code that checks the age of a fix by either clock sees a fresh
        // one.
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        LocationManager manager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        // simulateLocation passes the fix to the manager's registered listeners, and idle then
        // runs the work they start.
        shadowOf(manager).simulateLocation(location);
        idle();
        return location;
    }

    /**
     * Puts a contact on the phone the way Android's API writes one.
     *
     * @param contact {name, phone, email}, each optional
     */
    public void phoneContact(JSONObject contact) throws Exception {
        // The first operation inserts a raw contact with no account. Every data row refers back to
        // result 0, so it attaches to that new raw contact, which only works inside a single
        // applyBatch.
        ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
        ops.add(ContentProviderOperation.newInsert(RawContacts.CONTENT_URI)
                .withValue(RawContacts.ACCOUNT_TYPE, null).withValue(RawContacts.ACCOUNT_NAME, null).build());
        addData(ops, CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE, CommonDataKinds.StructuredName.GIVEN_NAME, contact.optString("name", null));
        addData(ops, CommonDataKinds.Phone.CONTENT_ITEM_TYPE, CommonDataKinds.Phone.NUMBER, contact.optString("phone", null));
        addData(ops, CommonDataKinds.Email.CONTENT_ITEM_TYPE, CommonDataKinds.Email.ADDRESS, contact.optString("email", null));
        activity.getContentResolver().applyBatch(ContactsContract.AUTHORITY, ops);
    }

    /**
     * Adds nothing for a null value, so {"name": "A"} produces two operations: the raw contact and
     * its name row.
     */
    private static void addData(ArrayList<ContentProviderOperation> ops, String mimetype, String column, String value) {
        if (value != null) {
            ops.add(ContentProviderOperation.newInsert(Data.CONTENT_URI).withValueBackReference(Data.RAW_CONTACT_ID, 0)
                    .withValue(Data.MIMETYPE, mimetype).withValue(column, value).build());
        }
    }
}
