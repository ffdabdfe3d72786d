/*
 * Reads a text file of commands and sends each line either to one of four Cordova plugins, looked
 * up by class simple name, or to a set of host and device commands, printing one answer per line.
 * Every plugin shares one Host. Before an answer is read, the Host runs background tasks,
 * main-thread posts and started services, so each printed result reflects everything the line
 * caused. After each line, every activity the app asked Android to start is drained and printed,
 * so the output keeps events in order.
 */
package example;

import android.content.Intent;
import android.net.Uri;

import com.dorlenor.redbean.mobile.app.AppPlugin;
import com.dorlenor.redbean.mobile.cache.CachePlugin;
import com.dorlenor.redbean.mobile.cache.remote.BizcardConnectionAdapter;
import com.dorlenor.redbean.mobile.contacts.ContactCacheEstablishedNotification;
import com.dorlenor.redbean.mobile.contacts.ContactDeltaHandler;
import com.dorlenor.redbean.mobile.contacts.ContactPlugin;
import com.dorlenor.redbean.mobile.contacts.models.Contact;
import com.dorlenor.redbean.mobile.geolocation.GeolocationPlugin;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.cordova.api.CallbackContext;
import org.apache.cordova.api.CordovaPlugin;
import org.apache.cordova.api.PluginResult;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: creates the four plugins as Cordova does and runs the lines of a calls file against
 * them, printing each answer. Run it with: mvn -q test -Pexample -Dcalls=example/calls.txt
 *
 * <p>A line is "&lt;Plugin&gt; &lt;action&gt; &lt;JSON array of args&gt;", ${host} standing for
 * the server's URL, or one of the host's own: pause, resume, isOnline, "image &lt;url&gt;",
 * "setupStore &lt;delta&gt;", "sendToServer &lt;url&gt; &lt;token&gt; &lt;JSON&gt;", and the
 * device's: "broadcast &lt;action&gt;", alarm, "location &lt;lat&gt; &lt;lng&gt; &lt;accuracy&gt;
 * &lt;provider&gt;", "phone-contact {name, phone, email}".
 */
@RunWith(RobolectricTestRunner.class)
public class Example {

    @Test
    public void run() throws Exception {
        Host host = new Host();
        Map<String, CordovaPlugin> plugins = new LinkedHashMap<String, CordovaPlugin>();
        for (CordovaPlugin plugin : new CordovaPlugin[] {
                new AppPlugin(), new CachePlugin(), new ContactPlugin(), new GeolocationPlugin()}) {
            // Keys are simple class names such as "AppPlugin", which the first word of a plugin
            // line must match exactly. The LinkedHashMap keeps creation order, so pause and resume
            // reach the plugins in that order.
            plugins.put(plugin.getClass().getSimpleName(), host.plugin(plugin));
        }
        // The file path comes from the system property calls and falls back to example/calls.txt,
        // relative to the working directory.
        for (String line : Files.readAllLines(Paths.get(System.getProperty("calls", "example/calls.txt")))) {
            // Substitution happens before trimming and the comment test, so a ${host} inside a
            // comment line does nothing.
            line = line.replace("${host}", host.server.url()).trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            // The limit of 3 keeps the JSON argument array whole even when it contains spaces:
            // "CachePlugin list [1, 2]" splits into "CachePlugin", "list" and "[1, 2]".
            String[] words = line.split(" ", 3);
            // rest is everything after the first word. Host commands use it for free text such as
            // a JSON object or a broadcast action.
            String rest = line.substring(words[0].length()).trim();
            CordovaPlugin plugin = plugins.get(words[0]);
            if (plugin != null) {
                // A plugin line needs at least an action word. When no argument array follows, an
                // empty array is passed.
                PluginResult result = host.call(plugin, words[1], new JSONArray(words.length > 2 ? words[2] : "[]"));
                // Host.call answers null when execute rejects the action, which is printed as an
                // error.
                System.out.println(words[0] + " " + words[1] + " -> " + (result == null ? "error invalid action" : answer(result)));
            } else {
                System.out.println(line + " -> " + hostLine(host, plugins, words[0], rest));
            }
            Intent activity;
            // The loop takes and removes each recorded activity intent until none remain, so an
            // activity is printed under the line that started it.
            while ((activity = host.nextStartedActivity()) != null) {
                System.out.println("started activity " + activity.getAction() + " " + activity.getData() + " " + activity.getType());
            }
        }
        host.close();
    }

    /**
     * Only an OK status counts as success. Every other status, NO_RESULT included, is printed as
     * an error, followed by the result's message.
     */
    private static String answer(PluginResult result) {
        return (result.getStatus() == PluginResult.Status.OK ? "success " : "error ") + result.getMessage();
    }

    /**
     * Returns the text printed after the arrow. Commands that only cause effects answer "done",
     * and an unrecognised first word answers "unknown line".
     */
    private static String hostLine(Host host, Map<String, CordovaPlugin> plugins, String command, String rest) throws Exception {
        // Splits on single spaces, so the location and sendToServer arguments must be separated by
        // exactly one space.
        String[] args = rest.split(" ");
        if (command.equals("pause") || command.equals("resume")) {
            for (CordovaPlugin plugin : plugins.values()) {
                if (command.equals("pause")) {
                    plugin.onPause(false);
                } else {
                    plugin.onResume(false);
                }
            }
        } else if (command.equals("isOnline")) {
            // The cast relies on the "AppPlugin" key put into the map by run.
            return String.valueOf(((AppPlugin) plugins.get("AppPlugin")).isOnline());
        } else if (command.equals("image")) {
            // Contact.getImageUri turns the rest of the line into a content URI resolved through
            // the app's providers. Reading every byte shows the image opened and gives its size.
            InputStream in = host.getActivity().getContentResolver().openInputStream(Uri.parse(Contact.getImageUri(rest)));
            byte[] bytes = in.readAllBytes();
            in.close();
            return bytes.length + " bytes";
        } else if (command.equals("setupStore")) {
            // The one-element array lets the anonymous callback hand out its result. If
            // established has not fired by the time idle returns, the answer printed is "null".
            final String[] outcome = new String[1];
            ContactDeltaHandler.setupStore(host.getActivity(), new JSONObject(rest), new ContactCacheEstablishedNotification() {
                public void established(boolean succ) {
                    outcome[0] = "established " + succ;
                }
            });
            // idle runs the background work and posted callbacks, so established has normally been
            // called before outcome is read.
            host.idle();
            return outcome[0];
        } else if (command.equals("sendToServer")) {
            // The CallbackContext only holds the first result that ok or fail passes to it.
            final CallbackContext answer = new CallbackContext();
            new BizcardConnectionAdapter() {
                public void ok(JSONObject result) {
                    answer.success(result);
                }

                public void fail(JSONObject error) {
                    answer.error(error);
                }
            }.sendToServer(args[0], new JSONObject(rest.split(" ", 3)[2]), args[1]);
            // This wait has no time limit, unlike Host.call.
            while (answer.getResult() == null) {
                host.idle();
            }
            return answer(answer.getResult());
        } else if (command.equals("broadcast")) {
            host.broadcast(rest);
        } else if (command.equals("alarm")) {
            host.alarm();
        } else if (command.equals("location")) {
            host.location(Double.parseDouble(args[0]), Double.parseDouble(args[1]), Float.parseFloat(args[2]), args[3]);
        } else if (command.equals("phone-contact")) {
            host.phoneContact(new JSONObject(rest));
        } else {
            return "unknown line";
        }
        return "done";
    }
}
