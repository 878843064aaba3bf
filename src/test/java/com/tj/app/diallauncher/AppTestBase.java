package com.tj.app.diallauncher;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.tj.app.diallauncher.base.common.network.NetworkUtil;
import com.tj.app.diallauncher.data.UPnPDeviceListSingleton;
import com.tj.app.diallauncher.ssdp.OnSSDPPacketHandler;
import com.tj.app.diallauncher.ssdp.SSDPPacket;
import com.tj.app.diallauncher.upnp.UPnPBlackHole;
import com.tj.app.diallauncher.upnp.UPnPConstants;
import com.tj.app.diallauncher.upnp.UPnPDevice;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

import dialdevice.DialDevice;

/**
 * Starts MainActivity as Robolectric's host starts it, and the DIAL device stand-in on this
 * machine's address; both are stopped after each test.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected ActivityController<MainActivity> controller;
    protected MainActivity activity;
    protected DialDevice tv;

    protected void startApp() {
        // The list outlives an activity in the process; a test starts with none found.
        UPnPDeviceListSingleton.getInstance().setDevices(new ArrayList<UPnPDevice>());
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    protected DialDevice newTv(String name, String... apps) throws Exception {
        tv = new DialDevice(NetworkUtil.getIPAddress(true), 8090, name, apps);
        return tv;
    }

    /** Starts the stand-in, then the app, whose M-SEARCH finds it; waits for its row. */
    protected void startAppWithTv() throws Exception {
        newTv("Living Room TV", "YouTube").start();
        startApp();
        waitFor(() -> rows().size() == 1);
    }

    @After
    public void stopAll() {
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        if (tv != null) {
            tv.stop();
        }
    }

    /** Runs the main looper until the condition holds, for ten seconds at most. */
    protected static void waitFor(Callable<Boolean> condition) throws Exception {
        waitFor(condition, true);
    }

    private static void waitFor(Callable<Boolean> condition, boolean runMainLooper) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            if (runMainLooper) {
                shadowOf(Looper.getMainLooper()).idle();
            }
            Thread.sleep(20);
        }
    }

    /**
     * Waits, without running the main looper, until the Handler in owner's field "handler" has a
     * message what queued.
     */
    protected static void waitForQueued(Object owner, int what) throws Exception {
        Field field = owner.getClass().getDeclaredField("handler");
        field.setAccessible(true);
        Handler handler = (Handler) field.get(owner);
        waitFor(() -> handler.hasMessages(what), false);
    }

    /** Sends M-SEARCH probes until the SSDP receiver of upnp, which binds on its own thread, hears one. */
    protected static void waitUntilListening(UPnPBlackHole upnp) throws Exception {
        final List<SSDPPacket> heard = new CopyOnWriteArrayList<>();
        OnSSDPPacketHandler probeHandler = heard::add;
        upnp.registerOnSSDPPacketHandler(probeHandler);
        final byte[] probe = ("M-SEARCH * HTTP/1.1\r\nHOST: 239.255.255.250:1900\r\nMAN: \"ssdp:discover\"\r\n"
                + "MX: 1\r\nST: urn:test:probe\r\n\r\n").getBytes();
        try (DatagramSocket socket = new DatagramSocket()) {
            waitFor(() -> {
                socket.send(new DatagramPacket(probe, probe.length, UPnPConstants.getBroadcastAddress()));
                return !heard.isEmpty();
            });
        }
        upnp.unregisterOnSSDPPacketHandler(probeHandler);
    }

    protected RecyclerView list() {
        return (RecyclerView) activity.findViewById(R.id.list);
    }

    /** The shown rows as "title | subtitle". */
    protected List<String> rows() {
        List<String> rows = new ArrayList<>();
        RecyclerView list = list();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            rows.add(((TextView) row.findViewById(R.id.text)).getText() + " | "
                    + ((TextView) row.findViewById(R.id.subtitle)).getText());
        }
        return rows;
    }
}
