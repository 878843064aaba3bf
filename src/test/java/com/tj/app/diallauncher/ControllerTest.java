package com.tj.app.diallauncher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.widget.EditText;
import android.widget.TextView;

import com.tj.app.diallauncher.data.UPnPDeviceListSingleton;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class ControllerTest extends AppTestBase {

    private void openController() throws Exception {
        startAppWithTv();
        list().getChildAt(0).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private TextView view(int id) {
        return (TextView) activity.findViewById(id);
    }

    private AlertDialog latestDialog() {
        shadowOf(Looper.getMainLooper()).idle();
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    private void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void savePreference(String key, String value) {
        activity.getSharedPreferences("dial-launcher.pref", Context.MODE_PRIVATE).edit().putString(key, value).commit();
    }

    @Test
    public void tappingARowOpensTheControllerAndBackReturnsToTheList() throws Exception {
        openController();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.pane1) instanceof DeviceControllerFragment);
        assertEquals("Living Room TV", activity.getTitle().toString());
        assertEquals(tv.getApplicationUrl(), view(R.id.uuid).getText().toString());

        activity.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.pane1) instanceof DeviceListFragment);
        assertNull(ShadowAlertDialog.getLatestDialog());
    }

    @Test
    public void appNameIsSavedPreviewedAndComesBack() throws Exception {
        openController();
        assertEquals("$(app name)", view(R.id.appNamePreview).getText().toString());
        view(R.id.appNameEdit).setText("YouTube");
        assertEquals("YouTube", view(R.id.appNamePreview).getText().toString());

        activity.onBackPressed();
        waitFor(() -> rows().size() == 1);
        list().getChildAt(0).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("YouTube", view(R.id.appNameEdit).getText().toString());
        assertEquals("YouTube", view(R.id.appNamePreview).getText().toString());
    }

    @Test
    public void statusShowsTheFormattedResponseAndToastsTheStatusLine() throws Exception {
        openController();
        view(R.id.appNameEdit).setText("YouTube");
        activity.findViewById(R.id.statusButton).performClick();
        waitFor(() -> "HTTP/1.1 200 OK".equals(ShadowToast.getTextOfLatestToast()));

        Spanned response = (Spanned) view(R.id.responseResult).getText();
        String text = response.toString();
        assertTrue(text.startsWith("HTTP/1.1 200 OK\nContent-Type: "));
        // The body's markup is escaped, its indentation and line breaks kept.
        assertTrue(text.contains("\n<service\u00a0xmlns=\"urn:dial-multiscreen-org:schemas:dial\"\u00a0dialVer=\"1.7\">\n\u00a0\u00a0<name>YouTube</name>\n"));
        StyleSpan bold = response.getSpans(0, text.length(), StyleSpan.class)[0];
        assertEquals(Typeface.BOLD, bold.getStyle());
        assertEquals("Content-Type", text.substring(response.getSpanStart(bold), response.getSpanEnd(bold)));
    }

    @Test
    public void aResponseAfterBackTouchesNoDestroyedView() throws Exception {
        openController();
        tv.hold("/apps/");
        view(R.id.appNameEdit).setText("YouTube");
        activity.findViewById(R.id.statusButton).performClick();
        waitFor(() -> tv.requests().contains("GET /apps/YouTube"));
        DeviceControllerFragment controller = (DeviceControllerFragment)
                activity.getSupportFragmentManager().findFragmentById(R.id.pane1);
        activity.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();

        tv.release();
        // UID_TOAST, posted when the late response comes in.
        waitForQueued(controller, 1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, ShadowToast.shownToastCount());
    }

    @Test
    public void unreachableDeviceToastsAnError() throws Exception {
        openController();
        tv.stop();
        activity.findViewById(R.id.statusButton).performClick();
        waitFor(() -> "Error occurred...".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void aControllerForADeviceNotInTheListToastsAnErrorInsteadOfCrashing() throws Exception {
        startApp();
        activity.getSupportFragmentManager().beginTransaction()
                .replace(R.id.pane1, DeviceControllerFragment.newInstance("gone")).commit();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("(Empty)", activity.getTitle().toString());
        activity.findViewById(R.id.statusButton).performClick();
        waitFor(() -> "Error occurred...".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void launchPostsTheSavedParameter() throws Exception {
        openController();
        savePreference("dial.post.param", "v=abc");
        view(R.id.appNameEdit).setText("YouTube");
        activity.findViewById(R.id.launchButton).performClick();
        AlertDialog dialog = latestDialog();
        assertEquals("v=abc", ((EditText) dialog.findViewById(R.id.parameter)).getText().toString());
        assertEquals("Length: 5", ((TextView) dialog.findViewById(R.id.textCount)).getText().toString());

        click(dialog, AlertDialog.BUTTON_POSITIVE);
        waitFor(() -> view(R.id.responseResult).getText().toString().startsWith("HTTP/1.1 201 Created"));
        assertTrue(tv.status("YouTube").contains("<state>running</state>"));
        assertTrue(tv.status("YouTube").contains("<parameter>v=abc</parameter>"));
    }

    @Test
    public void stopDeletesTheSavedRelativePath() throws Exception {
        openController();
        savePreference("dial.relpath", "run");
        view(R.id.appNameEdit).setText("YouTube");
        activity.findViewById(R.id.launchButton).performClick();
        click(latestDialog(), AlertDialog.BUTTON_POSITIVE);
        waitFor(() -> tv.status("YouTube").contains("running"));

        activity.findViewById(R.id.stopButton).performClick();
        AlertDialog dialog = latestDialog();
        assertEquals("run", ((EditText) dialog.findViewById(R.id.parameter)).getText().toString());
        click(dialog, AlertDialog.BUTTON_POSITIVE);
        waitFor(() -> tv.status("YouTube").contains("<state>stopped</state>"));
        waitFor(() -> view(R.id.responseResult).getText().toString().startsWith("HTTP/1.1 200 OK"));
    }

    @Test
    public void mergeUrlReplacesThePathForAnAbsoluteOneAndAppendsARelativeOne() {
        DeviceControllerFragment f = new DeviceControllerFragment();
        assertEquals("http://tv:80/apps/YouTube/run", f.mergeUrl("http://tv:80/apps/YouTube", "run"));
        assertEquals("http://tv:80/apps/YouTube/run", f.mergeUrl("http://tv:80/apps/YouTube/", "run"));
        assertEquals("http://tv:80/x/run", f.mergeUrl("http://tv:80/apps/YouTube", "/x/run"));
        assertEquals("http://tv:80/x", f.mergeUrl("http://tv:80", "/x"));
    }

    @Test
    public void longPressCopiesTheResponseIntoASelectableReadOnlyText() throws Exception {
        openController();
        view(R.id.responseResult).setText("HTTP/1.1 200 OK");
        view(R.id.responseResult).performLongClick();
        EditText copy = (EditText) shadowOf(latestDialog()).getView();
        assertEquals("HTTP/1.1 200 OK", copy.getText().toString());
        assertTrue(copy.isTextSelectable());
        assertNull(copy.getKeyListener());
        assertEquals("Close", latestDialog().getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
    }

    @Test
    public void optionsMenuOpensAboutAndTheDialLinks() throws Exception {
        startApp();
        shadowOf(activity).clickMenuItem(R.id.menu_about);
        assertEquals("About", shadowOf(latestDialog()).getTitle().toString());

        shadowOf(activity).clickMenuItem(R.id.menu_dial_ref);
        Intent spec = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, spec.getAction());
        assertEquals("http://www.dial-multiscreen.org/dial-protocol-specification", spec.getDataString());
        shadowOf(activity).clickMenuItem(R.id.menu_dial_names);
        assertEquals("http://www.dial-multiscreen.org/dial-registry/namespace-database",
                shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void backOnTheListAsksAndOnlyYesFinishesAndThenNoEventReachesTheViews() throws Exception {
        // The description is answered only after Exit.
        newTv("Living Room TV", "YouTube").hold("/dd.xml");
        tv.start();
        startApp();
        waitFor(() -> tv.requests().contains("GET /dd.xml"));
        activity.onBackPressed();
        AlertDialog dialog = latestDialog();
        assertEquals("Exit", shadowOf(dialog).getTitle().toString());
        assertEquals("Are you sure?", shadowOf(dialog).getMessage().toString());
        click(dialog, AlertDialog.BUTTON_NEGATIVE);
        assertFalse(activity.isFinishing());

        activity.onBackPressed();
        click(latestDialog(), AlertDialog.BUTTON_POSITIVE);
        assertTrue(activity.isFinishing());

        controller.pause().stop().destroy();
        controller = null;
        tv.release();
        // UID_REFRESH_DEVICE_LIST, posted when the late description comes in.
        waitForQueued(activity, 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(UPnPDeviceListSingleton.getInstance().getDevices().isEmpty());
    }
}
