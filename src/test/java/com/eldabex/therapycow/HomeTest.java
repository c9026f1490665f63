/*
 * Drives Home through its views, its menu and a real socket connection. The tests cover launch and
 * connection, sending and receiving chat rows, choosing a handle and an avatar, and reconnecting
 * after the server restarts. Each test calls startHome, and most also call connectOther, then
 * either emits events as the other phone or polls otherGot for what Home sent. The server relays a
 * message only to ids in its sender's peer set, so each side must add the other before anything
 * gets through. The helpers at the end build and check message JSON, reach the message list and
 * its rows, and read which resource an ImageView's drawable came from.
 */
package com.eldabex.therapycow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import chatserver.ChatServer;
import com.github.nkzawa.socketio.client.Socket;

import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class HomeTest extends ChatHarness {

    @Test
    public void startShowsChatConnectsAndStartsDiscovery() throws Exception {
        Home home = startHome();
        assertTrue(home.findViewById(R.id.messageView).isShown());
        assertTrue(home.findViewById(R.id.messageInput).isShown());
        assertTrue(home.findViewById(R.id.messageSend).isShown());
        assertEquals(home.getString(R.string.app_name), home.getSupportActionBar().getTitle());

        // The first dialog shown is the connecting progress dialog. The test then waits for it to
        // close once the connection is made.
        Dialog connecting = ShadowDialog.getShownDialogs().get(0);
        assertEquals("Connecting to server...",
                shadowOf((ProgressDialog) connecting).getMessage());
        waitFor(() -> !connecting.isShowing());

        // After connecting, Home asks to be made discoverable and registers exactly one receiver
        // for found devices.
        assertEquals(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE,
                shadowOf(home).getNextStartedActivity().getAction());
        waitFor(() -> scans() == 1);

        Socket first = ReflectionHelpers.getField(home, "socket");
        // After recreate, home still refers to the first activity instance. The test checks that
        // its socket disconnects and that, half a second later, the field still holds that same
        // socket object.
        homes.get(0).recreate(); // as on rotation
        waitFor(() -> !first.connected());
        Thread.sleep(500);
        assertSame(first, ReflectionHelpers.getField(home, "socket"));
    }

    @Test
    public void sendShowsOwnMessageAndReachesPeerByButtonAndEnter() throws Exception {
        Home home = startHome();
        connectOther();
        // The other client is added as a peer directly, without Bluetooth discovery, so the server
        // relays Home's messages to it.
        home.addPeer(new Peer(otherId));
        EditText input = home.findViewById(R.id.messageInput);

        // Whitespace-only input adds no row.
        send(home, "   ");
        assertEquals(0, list(home).getCount());

        send(home, "hello");
        assertEquals("", input.getText().toString());
        View row = row(home, 0);
        assertEquals("hello", ((TextView) row.findViewById(R.id.message)).getText().toString());
        // Rows for Home's own messages get the lblue background, while received rows have none.
        assertEquals(home.getColor(R.color.lblue), ((ColorDrawable) row.getBackground()).getColor());
        // A fresh start sends avatar 0 and the handle anonymous, along with Home's current chat
        // id.
        assertMessage(otherGot.poll(10, TimeUnit.SECONDS), home.getChatUserId(), 0, "anonymous", "hello");

        input.setText("by enter");
        // Pressing Enter in the input must send just like the button does, clearing the field and
        // adding a second row.
        input.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        assertEquals("", input.getText().toString());
        assertEquals(2, list(home).getCount());
        assertMessage(otherGot.poll(10, TimeUnit.SECONDS), home.getChatUserId(), 0, "anonymous", "by enter");
    }

    @Test
    public void receivedMessagesShowWithHandleTextAndAvatar() throws Exception {
        Home home = startHome();
        connectOther();
        // The other client must list Home as its peer before the server relays its messages to
        // Home.
        other.emit("addPeer", home.getChatUserId());
        other.emit("message", message(otherId, 4, "bob", "hi there"));
        // 99 has no entry in AVATAR_IMAGES. The second row's check expects it to fall back to
        // image 0.
        other.emit("message", message(otherId, 99, "bob", "odd avatar"));
        waitFor(() -> list(home).getCount() == 2);

        View row = row(home, 0);
        assertEquals("bob", ((TextView) row.findViewById(R.id.handle)).getText().toString());
        assertEquals("hi there", ((TextView) row.findViewById(R.id.message)).getText().toString());
        assertEquals(Home.AVATAR_IMAGES[4], imageOf(row.findViewById(R.id.avatar)));
        assertNull(row.getBackground());
        assertEquals(Home.AVATAR_IMAGES[0], imageOf(row(home, 1).findViewById(R.id.avatar)));
    }

    @Test
    public void handleFromMenuIsSentAndKept() throws Exception {
        Home home = startHome();
        connectOther();
        shadowOf(home).clickMenuItem(R.id.action_settings);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.handleInput)).setText("Zed");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling runs whatever the positive button's click posted to the main looper before the
        // next send.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("Zed", sendToOther(home, "one").getString("handle"));
        // A second Home started afterwards also sends Zed, so the chosen handle outlives the first
        // activity.
        assertEquals("Zed", sendToOther(startHome(), "two").getString("handle"));
    }

    @Test
    public void avatarFromMenuIsSentAndKept() throws Exception {
        Home home = startHome();
        connectOther();
        shadowOf(home).clickMenuItem(R.id.action_avatar);
        Dialog dialog = ShadowDialog.getLatestDialog();
        for (int i = 0; i < Home.AVATARS.length; i++) {
            // Button i of the picker shows AVATAR_IMAGES[i], so the index clicked below is the
            // avatar value that gets sent.
            assertEquals(Home.AVATAR_IMAGES[i], imageOf(dialog.findViewById(Home.AVATARS[i])));
        }
        ((ImageButton) dialog.findViewById(Home.AVATARS[7])).performClick();
        // Choosing an avatar closes the picker dialog.
        assertFalse(dialog.isShowing());

        assertEquals(7, sendToOther(home, "one").getInt("avatar"));
        // As with the handle, a second Home started afterwards still sends avatar 7.
        assertEquals(7, sendToOther(startHome(), "two").getInt("avatar"));
    }

    @Test
    public void reconnectsOnceAfterServerComesBack() throws Exception {
        Home home = startHome();
        connectOther();
        String firstId = home.getChatUserId();
        String otherFirstId = otherId;
        server.stop();
        // The server stays down for three seconds, then a new one starts on the same port. Its ids
        // are fresh session ids, so both clients must end up with ids different from their first
        // ones.
        Thread.sleep(3000);
        server = new ChatServer(PORT);
        server.start();
        waitFor(() -> !firstId.equals(home.getChatUserId()) && !otherFirstId.equals(otherId));

        // The new server keeps no peer sets, so the other client adds Home again under its new id.
        other.emit("addPeer", home.getChatUserId());
        other.emit("message", message(otherId, 1, "bob", "back again"));
        waitFor(() -> list(home).getCount() > 0);
        // The test waits a little past the first row and drains the looper, then expects exactly
        // one row and one found-device receiver. This catches a duplicated listener or scan after
        // the reconnect.
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, list(home).getCount());
        assertEquals(1, scans());
    }

    /** Discovery scans waiting for their devices. */
    static long scans() {
        // Counts the application's registered receivers whose filter includes ACTION_FOUND.
        return shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().stream()
                .filter(r -> r.intentFilter.hasAction(BluetoothDevice.ACTION_FOUND)).count();
    }

    private JSONObject sendToOther(Home home, String text) throws Exception {
        // Home is added as the other client's peer before each send, since a second Home connects
        // under a new id.
        home.addPeer(new Peer(otherId));
        send(home, text);
        return otherGot.poll(10, TimeUnit.SECONDS);
    }

    static JSONObject message(String id, int avatar, String handle, String text) throws Exception {
        return new Message(id, avatar, handle, text, false).toJSON();
    }

    static void assertMessage(JSONObject json, String id, int avatar, String handle, String text)
            throws Exception {
        assertEquals(id, json.getString("id"));
        assertEquals(avatar, json.getInt("avatar"));
        assertEquals(handle, json.getString("handle"));
        assertEquals(text, json.getString("text"));
    }

    static ListView list(Home home) {
        return home.findViewById(R.id.messageView);
    }

    static View row(Home home, int position) {
        // Builds a fresh row from the adapter, with a null convertView, instead of reading one
        // from the laid-out list.
        return list(home).getAdapter().getView(position, null, list(home));
    }

    static int imageOf(View image) {
        // Gives the resource id the ImageView's drawable was loaded from, as recorded by
        // Robolectric.
        return shadowOf(((ImageView) image).getDrawable()).getCreatedFromResId();
    }
}
