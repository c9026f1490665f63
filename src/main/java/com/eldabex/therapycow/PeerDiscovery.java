/*
 * Runs one Bluetooth scan round on a background thread and then starts the next, so scanning
 * repeats for as long as the activity runs. It registers a receiver, checks once a second until
 * Bluetooth is on, gives the adapter the prefixed user id as its name, starts discovery and then
 * checks every second until the receiver reports that discovery has finished. Each device whose
 * name carries the prefix is passed to Home.addPeer at once and also gathered, and at the end the
 * whole set goes to Home.setPeers, which drops peers not seen in this round.
 */
package com.eldabex.therapycow;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.util.Log;

import java.util.HashSet;

public class PeerDiscovery extends AsyncTask<Void, Void, String[]> {
    private static final String TAG = "PeerDiscovery";
    private Home parentContext;
    private HashSet<Peer> tempPeers;
    /**
     * Set by the receiver on the main thread and read by the waiting background thread, so it is
     * volatile to make the write visible.
     */
    private volatile boolean done;

    public PeerDiscovery(Home parentContext) {
        this.parentContext = parentContext;
        this.tempPeers = new HashSet<>();
    }

    @Override
    protected String[] doInBackground(Void... params) {

        // Register the BroadcastReceiver
        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothDevice.ACTION_FOUND);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        // Registered before discovery starts, so no found device or finished event can arrive
        // unheard.
        parentContext.registerReceiver(mReceiver, filter);

        // Wait for bluetooth to start up
        while (!BluetoothAdapter.getDefaultAdapter().isEnabled()) {
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        Log.d(TAG, "bluetooth scan started");
        BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        mBluetoothAdapter.setName(parentContext.getBluetoothName());
        // Reset before startDiscovery, so only the end of this round's scan stops the wait below.
        this.done = false;
        mBluetoothAdapter.startDiscovery();

        while (!this.done) {
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        // The gathered set replaces Home's peers, which removes anyone not found in this round.
        parentContext.setPeers(this.tempPeers);
        // Unregister the receiver now that the scan is done.
        parentContext.unregisterReceiver(mReceiver);

        // Starts a new task for the next round instead of looping inside this one.
        parentContext.startPeerDiscovery();
        return null;
    }

    private static long TIMEOUT = 10000;

    // Receives found devices and the end of the discovery scan
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // When discovery finds a device
            if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                // Get the BluetoothDevice object from the Intent
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                // A device named "TC-abc" gives the peer id "abc"; devices with no name or without
                // the prefix are ignored.
                if (device != null && device.getName() != null && device.getName().startsWith(Home.BT_PREFIX)) {
                    Log.d(TAG, "found matching peer: " + device.getName());
                    Peer peer = new Peer(device.getName().substring(Home.BT_PREFIX.length()));
                    // Reported at once, so the title count and the server are updated before the
                    // scan ends.
                    parentContext.addPeer(peer);
                    tempPeers.add(peer);
                }
            } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
                done = true;
                Log.d(TAG, "bt scan done");
            }
        }
    };
}
