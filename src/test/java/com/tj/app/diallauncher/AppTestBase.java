package com.tj.app.diallauncher;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.tj.app.diallauncher.base.common.network.NetworkUtil;
import com.tj.app.diallauncher.data.UPnPDeviceListSingleton;
import com.tj.app.diallauncher.upnp.UPnPDevice;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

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

    protected DialDevice startTv(String name, String... apps) throws Exception {
        tv = new DialDevice(NetworkUtil.getIPAddress(true), 8090, name, apps);
        tv.start();
        return tv;
    }

    /** Starts both and waits for the stand-in's row. */
    protected void startAppWithTv() throws Exception {
        startApp();
        startTv("Living Room TV", "YouTube");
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
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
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
