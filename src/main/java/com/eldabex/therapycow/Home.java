/*
 * Runs the chat screen: it loads the saved handle and avatar, builds the message list and input,
 * and opens a Socket.IO connection while a progress dialog is shown. When the server's
 * "connection" event delivers this user's id, the activity asks to be Bluetooth-discoverable and,
 * on the first connection only, starts a PeerDiscovery loop. That loop reports nearby app
 * instances through addPeer and setPeers, which keep the shared peer set and relay each change to
 * the server as "addPeer" or "removePeer" events. Incoming "message" events and locally sent
 * messages both reach the adapter on the UI thread. On disconnect a new socket is built and the
 * known peers and any non-default channel are sent again.
 */
package com.eldabex.therapycow;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.github.nkzawa.emitter.Emitter;
import com.github.nkzawa.socketio.client.IO;
import com.github.nkzawa.socketio.client.Socket;

import java.net.URISyntaxException;
import java.util.HashSet;

import org.json.JSONException;
import org.json.JSONObject;

public class Home extends ActionBarActivity {
    private static final String TAG = "Home";
    private static final String SHARED_PREFS_NAME = "therapy_cow";
    private static final String KEY_HANDLE = "handle";
    private static final String KEY_AVATAR = "avatar";

    /**
     * Marks the Bluetooth names of other app instances; PeerDiscovery strips it off to get the
     * peer's id.
     */
    public static final String BT_PREFIX = "TC-";

    /**
     * Stays null until the first "connection" event, and that null is how the handler tells the
     * first connection from a reconnect.
     */
    private String userId;

    private String handle = "anonymous";
    private int avatar = 0;

    /**
     * Button ids in the avatar picker; index i here matches image i in AVATAR_IMAGES, and that
     * index is what gets saved and sent with messages.
     */
    public static final int[] AVATARS = new int[] {
            R.id.avatar0, R.id.avatar1, R.id.avatar2,
            R.id.avatar3, R.id.avatar4, R.id.avatar5,
            R.id.avatar6, R.id.avatar7, R.id.avatar8,
            R.id.avatar9, R.id.avatar10, R.id.avatar11
    };

    public static final int[] AVATAR_IMAGES = new int[] {
            R.mipmap.guydefblue, R.mipmap.guyhatblue, R.mipmap.guynerdblue,
                    R.mipmap.guydefred, R.mipmap.guyhatred, R.mipmap.guynerdred,
                    R.mipmap.girldefblue, R.mipmap.girlflowblue, R.mipmap.girlnerdblue,
                    R.mipmap.girldefred, R.mipmap.girlflowred, R.mipmap.girlnerdred
    };

    private ProgressDialog workDialog;
    
    private CustomAdapter messageAdapter;
    private ListView messageView;
    private EditText messageInput;
    private ImageButton sendButton;
    
    private Socket socket;

    public static final String SERVER_ADDRESS = "http://chat-server.example:34404";

    /**
     * Touched by the discovery thread and by socket callbacks, so every access synchronizes on the
     * set itself.
     */
    private HashSet<Peer> peers = new HashSet<Peer>();

    /**
     * Only read on reconnect, where any value other than "default" is joined again.
     */
    private String channel = "default";
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);

        initPrefs();
        initUI();

        try {
            initSocket();
        } catch (URISyntaxException e) {
            e.printStackTrace();
        }

        // Dismissed by the "connection" handler once the server answers.
        workDialog = new ProgressDialog(this);
        workDialog.setMessage("Connecting to server...");
        workDialog.setIndeterminate(true);
        workDialog.show();
        socket.connect();
    }

    private void initPrefs() {
        // Falls back to avatar 0 and the handle "anonymous" when nothing has been saved yet.
        SharedPreferences sp = this.getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE);
        avatar = sp.getInt(KEY_AVATAR, 0);
        handle = sp.getString(KEY_HANDLE, "anonymous");
    }

    private void initUI() {
        messageView = findViewById(R.id.messageView);
        messageAdapter = new CustomAdapter(this);
        messageView.setAdapter(messageAdapter);
        // Touching the list hides the keyboard; returning false leaves the touch to the list, so
        // scrolling still works.
        messageView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                hideSoftKeyboard();
                return false;
            }
        });

        messageInput = findViewById(R.id.messageInput);
        messageInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                // Checking actionId first means event, which can be null for soft-keyboard
                // actions, is read only for the Enter key; matching ACTION_DOWN alone sends once
                // per key press rather than on both down and up.
                if (actionId == EditorInfo.IME_NULL
                        && event.getAction() == KeyEvent.ACTION_DOWN) {
                    sendMessage();
                    handled = true;
                }
                return handled;
            }
        });

        sendButton = findViewById(R.id.messageSend);
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendMessage();
            }
        });
    }

    private void initSocket() throws URISyntaxException {
        IO.Options options = new IO.Options();
        // Builds a new connection manager each time instead of reusing a cached one, which matters
        // because the disconnect handler calls this again to build a fresh socket.
        options.forceNew = true;
        socket = IO.socket(SERVER_ADDRESS, options);

        // Socket callbacks run off the UI thread; the first argument is this user's id as a
        // string.
        socket.on("connection", new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                workDialog.dismiss();
                // Read before userId is overwritten, so a reconnect refreshes discoverability but
                // does not start a second discovery loop, since the running one restarts itself.
                boolean firstConnection = userId == null;
                userId = (String) args[0];
                broadcastBluetooth();
                if (firstConnection) {
                    startPeerDiscovery();
                }
            }
        });

        socket.on("message", new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                try {
                    showMessage(Message.fromJSON((JSONObject) args[0]));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });

        socket.on(Socket.EVENT_DISCONNECT, new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                // The old socket is closed and replaced; the new one gets all three handlers from
                // initSocket before it connects.
                socket.close();
                try {
                    initSocket();
                } catch (URISyntaxException e) {
                    e.printStackTrace();
                }
                socket.connect();

                // The new connection is told of every peer known so far, under the same lock that
                // addPeer and setPeers use.
                synchronized (peers) {
                    for (Peer peer : peers) {
                        socket.emit("addPeer", peer.getId());
                    }
                }
                synchronized (channel) {
                    if (!channel.equals("default")) {
                        socket.emit("joinChannel", channel);
                    }
                }
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Listeners are removed before closing, so closing cannot reach the disconnect handler and
        // open a new socket.
        socket.off();
        socket.close();
    }

    private void hideSoftKeyboard() {
        InputMethodManager inputMethodManager = (InputMethodManager)
                getSystemService(INPUT_METHOD_SERVICE);
        View focus = getCurrentFocus();
        if (focus != null) {
            inputMethodManager.hideSoftInputFromWindow(focus.getWindowToken(), 0);
        }
    }

    public void broadcastBluetooth() {
        // Only prompts when the device is not already connectable and discoverable; a duration of
        // 0 asks to stay discoverable with no time limit.
        if (BluetoothAdapter.getDefaultAdapter().getScanMode() !=
                BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE) {
            Intent discoverableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE);
            discoverableIntent.putExtra(BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION, 0);
            discoverableIntent.putExtra(BluetoothAdapter.EXTRA_LOCAL_NAME, userId);
            startActivity(discoverableIntent);
        }
    }

    public String getBluetoothName() {
        // For a userId of "abc" this gives "TC-abc", which PeerDiscovery gives to the local
        // adapter.
        return BT_PREFIX + userId;
    }

    public void startPeerDiscovery() {
        // Runs on the thread pool so the endless scan loop does not hold up other AsyncTasks on
        // the default serial executor.
        new PeerDiscovery(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Replaces the peer set with one scan's results and sends only the differences; for example,
     * with old {A, B} and new {B, C} it emits addPeer C and removePeer A, then stores {B, C}.
     */
    public void setPeers(HashSet<Peer> peers) {
        synchronized (this.peers) {
            for (final Peer peer : peers) {
                if (!this.peers.contains(peer)) {
                    socket.emit("addPeer", peer.getId());
                }
            }
            for (final Peer peer : this.peers) {
                if (!peers.contains(peer)) {
                    socket.emit("removePeer", peer.getId());
                }
            }
            Log.d(TAG, "Updating peers: " + peers.size());
            this.peers.clear();
            this.peers.addAll(peers);
        }
        // The action bar can only be changed on the UI thread, so the count is shown in the title
        // from a posted Runnable.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, "Set title bar: " + peers.size());
                getSupportActionBar().setTitle(getString(R.string.app_name) + " ("
                        + peers.size() + ")");
            }
        });
    }

    public void addPeer(Peer peer) {
        // Read inside the lock, so the title shows the size right after this add even if another
        // thread changes the set before the Runnable runs.
        int peersSize;
        synchronized (peers) {
            if (!peers.contains(peer)) {
                Log.d(TAG, "Adding peer: " + peer.getId());
                peers.add(peer);
                socket.emit("addPeer", peer.getId());
            }
            peersSize = peers.size();
        }
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, "Set title bar: " + peers.size());
                getSupportActionBar().setTitle(getString(R.string.app_name) + " ("
                        + peersSize + ")");
            }
        });
    }

    /**
     * Called from the socket thread, so adding to the adapter is posted to the UI thread.
     */
    public void showMessage(final Message message) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {            
                messageAdapter.addMessage(message);
                fullScrollDown();
            }
        });
        Log.d(TAG, "SHOWING MESSAGE: " + message);
    }

    private void fullScrollDown()
    {
        // Posting waits until the list has taken in the new row, then selects the last index so
        // the newest message is visible.
        messageView.post(new Runnable()
        {
            @Override
            public void run()
            {
                messageView.setSelection(messageAdapter.getCount() - 1);
            }
        });
    }

    private void sendMessage() {
        String message = messageInput.getText().toString();
        sendMessage(avatar, handle, message);
    }

    /**
     * Blank text such as "   " is dropped. Otherwise the message is marked local, the input is
     * cleared and the message shown on the UI thread, and it is sent to the server from the
     * calling thread.
     */
    public void sendMessage(int avatar, String handle, String text) {
        if (text == null || text.trim().isEmpty()) {
            return;
        }

        final Message m = new Message(userId, avatar, handle, text, true);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                messageInput.setText("");
                messageAdapter.addMessage(m);
                fullScrollDown();
            }
        });

        try {
            socket.emit("message", m.toJSON());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public String getChatUserId() {
        return userId;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_home, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The settings item edits the handle; the avatar item opens the picker below.
        if (id == R.id.action_settings) {
            final AlertDialog.Builder alert = new AlertDialog.Builder(this);
            LayoutInflater li = this.getLayoutInflater();
            View v = li.inflate(R.layout.handle_picker, null);
            final EditText input = v.findViewById(R.id.handleInput);
            alert.setTitle("Enter handle");

            alert.setView(v);

            alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    String value = input.getText().toString();
                    // Stored as typed, without trimming; the adapter trims it when drawing rows,
                    // and an empty value is accepted.
                    handle = value;
                    SharedPreferences sp = getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE);
                    SharedPreferences.Editor editor = sp.edit();
                    editor.putString(KEY_HANDLE, value);
                    // commit writes to disk before returning, so the new handle is saved when the
                    // dialog closes.
                    editor.commit();
                }
            });

            alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {}
            });

            alert.show();
            return true;
        } else if (id == R.id.action_avatar) {
            LayoutInflater li = this.getLayoutInflater();
            View v = li.inflate(R.layout.avatar_picker, null);
            final AlertDialog.Builder alert = new AlertDialog.Builder(this);
            alert.setView(v);
            alert.setTitle("Pick avatar");

            alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {}
            });
            // The dialog is created and shown before the buttons are wired; the buttons are looked
            // up in v, the view given to the dialog.
            final AlertDialog a = alert.create();
            a.show();
            for (int i = 0; i < AVATARS.length; i ++) {
                // Copies the loop index into a final local so each click listener keeps its own
                // index.
                final int j = i;
                ImageButton btn = v.findViewById(AVATARS[i]);
                btn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Only messages sent after this use the new avatar; rows already shown
                        // keep theirs.
                        avatar = j;
                        SharedPreferences sp = getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE);
                        SharedPreferences.Editor editor = sp.edit();
                        editor.putInt(KEY_AVATAR, avatar);
                        editor.commit();
                        a.dismiss();
                    }
                });
            }
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
