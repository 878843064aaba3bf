package com.tj.app.diallauncher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.Fragment;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;

import com.google.android.gms.ads.AdView;

import org.junit.Test;

import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class MainActivityTest extends AppTestBase {
    @Test
    public void startShowsEmptyListActionBarMenuAndAdAndSearches() throws Exception {
        Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        List<Throwable> thrown = new CopyOnWriteArrayList<>();
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> thrown.add(e));
        try (MulticastSocket group = new MulticastSocket(1900)) {
            group.joinGroup(InetAddress.getByName("239.255.255.250"));
            group.setSoTimeout(10000);
            startApp();
            Fragment pane = activity.getSupportFragmentManager().findFragmentById(R.id.pane1);
            assertTrue(pane instanceof DeviceListFragment);
            RecyclerView list = (RecyclerView) pane.getView().findViewById(R.id.list);
            assertEquals(0, list.getAdapter().getItemCount());
            assertTrue(activity.getSupportActionBar().isShowing());
            PopupMenu menu = new PopupMenu(activity, list);
            activity.onCreateOptionsMenu(menu.getMenu());
            assertNotNull(menu.getMenu().findItem(R.id.menu_about));
            assertTrue(activity.findViewById(R.id.adView) instanceof AdView);

            // The stack is up and searches for root devices.
            byte[] buf = new byte[4096];
            String search;
            do {
                DatagramPacket packet = new DatagramPacket(buf, buf.length);
                group.receive(packet);
                search = new String(buf, 0, packet.getLength());
            } while (!search.startsWith("M-SEARCH"));
            assertTrue(search, search.contains("upnp:rootdevice"));

            controller.pause().stop().destroy();
            controller = null;
            assertEquals("[]", thrown.toString());
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(previous);
        }
    }
}
