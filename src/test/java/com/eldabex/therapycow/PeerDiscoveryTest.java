/*
 * Checks that Bluetooth discovery turns nearby phones into chat peers. Home names its adapter
 * BT_PREFIX plus its chat id. A found device whose name is BT_PREFIX plus another client's id
 * becomes a peer, is counted in parentheses in the title, and receives sent messages. The test
 * feeds ACTION_FOUND and ACTION_DISCOVERY_FINISHED broadcasts by hand. A peer survives the scan in
 * which it was found and is dropped after the next full scan that misses it.
 */
package com.eldabex.therapycow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothDevice;

/** In a JVM of its own (surefire forks one for each test class): no other Home scans here. */
@RunWith(RobolectricTestRunner.class)
public class PeerDiscoveryTest extends ChatHarness {

    @Test
    public void foundPhonesBecomePeersUntilAScanMissesThem() throws Exception {
        Home home = startHome();
        connectOther();
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // Home's discovery runs only once the adapter reports itself enabled, so the test waits
        // for isDiscovering after turning it on.
        shadowOf(adapter).setEnabled(true);
        waitFor(adapter::isDiscovering);
        assertEquals(Home.BT_PREFIX + home.getChatUserId(), adapter.getName());

        // A device whose name lacks the prefix is ignored and adds nothing to the count.
        home.sendBroadcast(found("00:00:00:00:00:01", "Headset"));
        home.sendBroadcast(found("00:00:00:00:00:02", Home.BT_PREFIX + otherId));
        home.sendBroadcast(found("00:00:00:00:00:02", Home.BT_PREFIX + otherId)); // seen twice: one peer
        String appName = home.getString(R.string.app_name);
        waitFor(() -> (appName + " (1)").equals(home.getSupportActionBar().getTitle()));
        send(home, "near");
        assertEquals("near", otherGot.poll(10, TimeUnit.SECONDS).getString("text"));

        // The scan that found the peer ends without dropping it, so the title stays at (1).
        finishScan(home, adapter);
        assertEquals(appName + " (1)", home.getSupportActionBar().getTitle());
        // The next scan finishes without the peer having been found, so it is removed and the
        // count falls to (0).
        finishScan(home, adapter);
        assertEquals(appName + " (0)", home.getSupportActionBar().getTitle());
        send(home, "gone");
        // With no peer left, the server relays nothing, so nothing arrives within a second.
        assertNull(otherGot.poll(1, TimeUnit.SECONDS));
    }

    /** Ends the running scan and waits for the next one. */
    private static void finishScan(Home home, BluetoothAdapter adapter) throws Exception {
        // cancelDiscovery clears the adapter's discovering state. The waitFor below then passes
        // only once Home starts a new scan in response to the finished broadcast.
        adapter.cancelDiscovery();
        home.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        waitFor(adapter::isDiscovering);
    }

    private static Intent found(String address, String name) {
        // The device gets the given address. setName sets the name that the found-device receiver
        // reads from the intent's EXTRA_DEVICE.
        BluetoothDevice device = ShadowBluetoothDevice.newInstance(address);
        shadowOf(device).setName(name);
        return new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device);
    }
}
