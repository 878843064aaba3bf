package com.tj.app.diallauncher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.widget.ImageView;
import android.widget.ListView;

import com.tj.app.diallauncher.data.UPnPDeviceListSingleton;
import com.tj.app.diallauncher.upnp.UPnPBlackHole;
import com.tj.app.diallauncher.upnp.UPnPDevice;
import com.tj.app.diallauncher.upnp.test.FakeDevice;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

public class DiscoveryTest extends AppTestBase {
    @Test
    public void startSearchesAndTheReplyBecomesARow() throws Exception {
        newTv("Living Room TV", "YouTube").start();
        startApp();
        waitFor(() -> rows().size() == 1);
        assertEquals("Living Room TV | " + tv.getApplicationUrl(), rows().get(0));
    }

    @Test
    public void rowShowsTheIconScaledTo32dpHighAndAtMostTwiceAsWide() throws Exception {
        startAppWithTv();
        waitFor(() -> shownIcon() != null);
        // 120x40 scales to 96x32 at mdpi, capped at 64.
        assertEquals(32, shownIcon().getHeight());
        assertEquals(64, shownIcon().getWidth());
    }

    @Test
    public void anAbsoluteIconUrlIsFetchedAsItIs() throws Exception {
        newTv("Living Room TV", "YouTube").useAbsoluteIconUrl();
        tv.start();
        startApp();
        waitFor(() -> shownIcon() != null);
        assertTrue(tv.requests().contains("GET /icon.png"));
    }

    @Test
    public void deviceWithoutIconsShowsThePlaceholder() throws Exception {
        newTv("Kitchen TV", "YouTube").removeIcon();
        tv.start();
        startApp();
        waitFor(() -> rows().size() == 1);
        assertEquals(R.drawable.device_icon, shadowOf(iconOfFirstRow()).getCreatedFromResId());
    }

    @Test
    public void byebyeRemovesTheRowAndPullingDownFindsItAgain() throws Exception {
        startAppWithTv();
        // Sent again until seen, as a device repeats its NOTIFYs.
        waitFor(() -> {
            tv.announce("ssdp:byebye");
            return rows().isEmpty();
        });

        SwipeRefreshLayout refresh = (SwipeRefreshLayout) activity.findViewById(R.id.refresh);
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        refresh.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(refresh)).onRefresh();
        assertFalse(refresh.isRefreshing());
        waitFor(() -> rows().size() == 1);
    }

    @Test
    public void updateFetchesTheDescriptionAgain() throws Exception {
        startAppWithTv();
        UPnPDevice before = UPnPDeviceListSingleton.getInstance().getDevices().get(0);
        waitFor(() -> {
            tv.announce("ssdp:update");
            return UPnPDeviceListSingleton.getInstance().getDevices().get(0) != before;
        });
        assertEquals(before.getUuid(), UPnPDeviceListSingleton.getInstance().getDevices().get(0).getUuid());
        assertEquals(1, rows().size());
    }

    @Test
    public void overflowDescriptionOpensTheLocation() throws Exception {
        startAppWithTv();
        list().getChildAt(0).findViewById(R.id.subIconImage).performClick();
        ListView menu = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        assertEquals("description", menu.getAdapter().getItem(0).toString());
        menu.performItemClick(null, 0, 0);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(tv.getLocation(), intent.getDataString());
    }

    @Test
    public void fakeDeviceIsFoundAndRemovedButMakesNoRow() throws Exception {
        startApp();
        final List<String> events = new ArrayList<>();
        UPnPBlackHole upnp = new UPnPBlackHole();
        upnp.registerOnDeviceEventHandler(new UPnPBlackHole.OnDeviceEventHandler() {
            public void onDeviceAdded(UPnPDevice d) { events.add("added " + d.getProperty("friendlyName")); }
            public void onDeviceRemoved(UPnPDevice d) { events.add("removed " + d.getProperty("friendlyName")); }
            public void onDeviceUpdated(UPnPDevice d) { events.add("updated"); }
        });
        upnp.start();
        FakeDevice fake = new FakeDevice(RuntimeEnvironment.getApplication(), "/etc/linuxigd/gatedesc.xml");
        try {
            waitUntilListening(upnp);
            assertTrue(fake.start());
            waitFor(() -> events.contains("added Fake Gateway"));
            waitFor(() -> UPnPDeviceListSingleton.getInstance().getDevices().isEmpty());
            assertTrue(rows().isEmpty());
            fake.stop();
            waitFor(() -> events.contains("removed Fake Gateway"));
        } finally {
            fake.stop();
            upnp.stop();
        }
    }

    /** The first row's icon when it is a fetched one, not the placeholder. */
    private Bitmap shownIcon() {
        android.graphics.drawable.Drawable icon = iconOfFirstRow();
        return icon instanceof BitmapDrawable && shadowOf(icon).getCreatedFromResId() != R.drawable.device_icon
                ? ((BitmapDrawable) icon).getBitmap() : null;
    }

    private android.graphics.drawable.Drawable iconOfFirstRow() {
        List<String> rows = rows();
        return rows.isEmpty() ? null : ((ImageView) list().getChildAt(0).findViewById(R.id.iconImage)).getDrawable();
    }
}
