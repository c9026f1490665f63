/*
 * Gives each test a running ChatServer, launches the app's launcher activity under Robolectric,
 * and acts as a second client over its own socket.io connection. startServer runs before each
 * test. stopAll runs after it and tears down every launched activity, then the second socket, then
 * the server. startHome and connectOther block in waitFor until the server has handed out an id,
 * pumping the main looper so that work posted there can run. Messages the second client receives
 * pile up in otherGot for tests to poll.
 */
package com.eldabex.therapycow;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import chatserver.ChatServer;
import com.github.nkzawa.socketio.client.IO;
import com.github.nkzawa.socketio.client.Socket;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Runs the chat-server stand-in for each test, starts Home as Android does and plays the other phone. */
public abstract class ChatHarness {
    /**
     * The port is parsed from the app's own server address, so the server listens where Home
     * connects. URI.getPort gives -1 if that address names no port.
     */
    static final int PORT = URI.create(Home.SERVER_ADDRESS).getPort();

    /**
     * This field is not final because a test may swap in a fresh server on the same port, and
     * stopAll stops whichever server is current.
     */
    ChatServer server = new ChatServer(PORT);
    final List<ActivityController<? extends Activity>> homes = new ArrayList<>();
    Socket other;
    /**
     * The value is written from the socket's event callback and read on the test thread by
     * waitFor, hence volatile.
     */
    volatile String otherId;
    final BlockingQueue<JSONObject> otherGot = new LinkedBlockingQueue<>();

    @Before
    public void startServer() {
        server.start();
    }

    @After
    public void stopAll() {
        for (ActivityController<? extends Activity> home : homes) {
            // pause, stop and destroy mirror the lifecycle Android runs when an activity closes,
            // in that order.
            home.pause().stop().destroy();
        }
        close(other);
        server.stop();
    }

    private static void close(Socket socket) {
        if (socket != null) {
            socket.off();
            socket.close();
        }
    }

    /** Home from the app's launcher entry, once the server has given it its id. */
    Home startHome() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> activity =
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        // setup() drives the activity through create, start and resume. The controller is kept so
        // that stopAll can wind it down.
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(activity, launch).setup();
        homes.add(controller);
        Home home = (Home) controller.get();
        // The id is known only after the server's connection event arrives, so a freshly set-up
        // Home is not yet usable for chat.
        waitFor(() -> home.getChatUserId() != null);
        return home;
    }

    /** A second client, as another phone of the app, with its own connection. */
    void connectOther() throws Exception {
        IO.Options options = new IO.Options();
        // forceNew gives this client a connection of its own instead of sharing a manager with
        // Home's socket to the same address.
        options.forceNew = true;
        other = IO.socket(Home.SERVER_ADDRESS, options);
        // The server's connection event carries this client's session id as its first argument.
        other.on("connection", args -> otherId = (String) args[0]);
        other.on("message", args -> otherGot.add((JSONObject) args[0]));
        other.connect();
        waitFor(() -> otherId != null);
    }

    /** Types the text and presses the send button. */
    static void send(Home home, String text) {
        ((EditText) home.findViewById(R.id.messageInput)).setText(text);
        home.findViewById(R.id.messageSend).performClick();
    }

    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // There is a 20-second deadline. Each round sleeps 20 ms and then idles the paused main
        // looper, so callbacks posted there get to run before the condition is checked again.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        shadowOf(Looper.getMainLooper()).idle(); // what was posted before the condition came true
    }
}
