package com.tj.app.diallauncher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.Fragment;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;

import com.google.android.gms.ads.AdView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void startShowsEmptyListActionBarMenuAndAd() throws Exception {
        List<Throwable> thrown = new CopyOnWriteArrayList<>();
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> thrown.add(e));
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        Fragment pane = activity.getSupportFragmentManager().findFragmentById(R.id.pane1);
        assertTrue(pane instanceof DeviceListFragment);
        RecyclerView list = (RecyclerView) pane.getView().findViewById(R.id.list);
        assertEquals(0, list.getAdapter().getItemCount());
        assertTrue(activity.getSupportActionBar().isShowing());
        PopupMenu menu = new PopupMenu(activity, list);
        activity.onCreateOptionsMenu(menu.getMenu());
        assertNotNull(menu.getMenu().findItem(R.id.menu_about));
        assertTrue(activity.findViewById(R.id.adView) instanceof AdView);
        Thread.sleep(500);
        controller.destroy();
        assertEquals("[]", thrown.toString());
    }
}
