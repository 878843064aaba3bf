/*
 * Finds UPnP devices on the network, keeps those that offer a DIAL Application-URL, and shows them
 * in a list whose rows open a controller for one device. The work is split across threads: a
 * MessagingThread carries M-SEARCH requests, IconLoadThread fetches device icons, and the Handler
 * on the UI thread rebuilds the list. UPnPBlackHole device events and icon results never touch
 * views directly; they post UID_ messages to that Handler. onCreate starts the network thread
 * before the UPnP stack because startUPnPBlackhole queues a search on it, and onDestroy tears both
 * down along with the icon loader.
 */
package com.tj.app.diallauncher;

import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.tj.app.diallauncher.base.Base;
import com.tj.app.diallauncher.base.action.ActivityUtil;
import com.tj.app.diallauncher.base.common.MessagingThread;
import com.tj.app.diallauncher.base.common.http.HttpUrl;
import com.tj.app.diallauncher.base.common.xml.Node;
import com.tj.app.diallauncher.base.dialog.AlertDialogFragment;
import com.tj.app.diallauncher.base.log.Logger;
import com.tj.app.diallauncher.data.UPnPDeviceListSingleton;
import com.tj.app.diallauncher.dial.DialContants;
import com.tj.app.diallauncher.image.IconLoadThread;
import com.tj.app.diallauncher.upnp.UPnPBlackHole;
import com.tj.app.diallauncher.upnp.UPnPConstants;
import com.tj.app.diallauncher.upnp.UPnPDevice;
import com.tj.app.diallauncher.upnp.logging.UPnPLogging;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Receives row selections and refresh requests from DeviceListFragment, and finished icons from
 * IconLoadThread.
 */
public class MainActivity extends AppCompatActivity implements DeviceListFragment.OnDeviceListEventListener, IconLoadThread.OnIconUpdatedListener {

    public static final String TAG = "MainActivity";

    /**
     * Request codes for networkThread. The UID_ codes below are for the UI handler, and the two
     * sets share values, so a code must go only to its own queue.
     */
    private static final int NID_SEND_MSEARCH = 0;
    private static final int NID_RESTART_UPNP = 1;

    private static final int UID_REFRESH_DEVICE_LIST = 0;
    private static final int UID_ADD_LOG_TO_THE_VIEWER = 1;
    private static final int UID_STOP_REFRESH = 2;
    private static final int UID_ICON_UPDATED = 3;
    private static final int UID_TOAST = 4;

    private UPnPBlackHole upnp;

    /**
     * Search target sent in every M-SEARCH; it defaults to root devices.
     */
    private String searchType = UPnPConstants.UPNP_ROOT_DEVICE;
    private MessagingThread networkThread;
    private IconLoadThread iconLoader;
    private DeviceListFragment deviceListFragment;

    /**
     * Created with no Looper argument while the activity is built, so it runs on the main thread
     * and each case may touch views. Other threads reach it only through posted messages.
     */
    private Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            // onDestroy nulls iconLoader: a request still in flight may post after it, and its
            // message must not reach the destroyed views.
            if (iconLoader == null) {
                return;
            }
            // UID_STOP_REFRESH and UID_ADD_LOG_TO_THE_VIEWER are accepted but change nothing.
            switch (msg.what){
                case UID_REFRESH_DEVICE_LIST:
                    refreshDeviceList();
                    // This runs after refreshDeviceList has stored the filtered list, so the
                    // loader is synced to the same DIAL-only devices the list shows.
                    iconLoader.syncList(UPnPDeviceListSingleton.getInstance().getDevices());
                    break;
                case UID_STOP_REFRESH:
                    break;
                case UID_ADD_LOG_TO_THE_VIEWER:
                    break;
                case UID_ICON_UPDATED:
                    Log.d(TAG, "UID_ICON_UPDATED");
                    // Icons are already set on the device objects, so the list only needs a
                    // redraw.
                    deviceListFragment.notifyDataSetChanged();
                    break;
                case UID_TOAST:
                    // arg1 == Toast.LENGTH_LONG selects a long toast; any other value gives a short
                    // one.
                    Toast.makeText(MainActivity.this, (String)msg.obj, msg.arg1 == Toast.LENGTH_LONG ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show();
                    break;
            }
        }

        // Rebuilds the shown list from a fresh snapshot of UPnPBlackHole's devices. It runs on
        // every add, update or remove event, so repeating it must be harmless.
        public void refreshDeviceList(){
            List<UPnPDevice>devices = new ArrayList<>();
            upnp.getDeviceList(devices);

            // Keep only DIAL devices (those that advertise an Application-URL).
            Iterator<UPnPDevice>iter = devices.iterator();
            while(iter.hasNext()){
                UPnPDevice device = iter.next();
                String appUrl = device.getExtras().getIgnoreCase(DialContants.EXTRA_APPLICATION_URL);

                if(appUrl == null){
                    // Removing through the iterator avoids a ConcurrentModificationException while
                    // the list is being walked.
                    iter.remove();
                }
            }

            // Load icon.
            for(UPnPDevice device : devices){
                // Devices without a parsed description node get no icon request.
                Node root = device.getDeviceNode();
                if(root != null){
                    // Skips devices whose icon is already loaded or queued, so repeated refreshes
                    // do not fetch it again.
                    if(!iconLoader.hasIconNodeOrJob(device)) {
                        Node iconListNode = root.findNodeByTagName("iconList", true, 1);

                        if (iconListNode != null) {
                            // If iconList is missing or empty, nothing is queued and the row keeps
                            // the default drawable.
                            List<Node> iconList = iconListNode.findNodesByTagName("icon", true, 1);
                            if (iconList != null && iconList.size() > 0) {
                                for (Node icon : iconList) {
                                    // Every icon element of the description is queued, not just
                                    // the first.
                                    String iconUrl = icon.getProperty("url");
                                    // rewrite as absolute address if relative address
                                    iconUrl = device.manipulateUrl(iconUrl);

                                    iconLoader.requestIcon(device, iconUrl );
                                }
                            }
                        }
                    }
                }
            }

            // The filtered list replaces the shared one before the fragment is told to redraw.
            UPnPDeviceListSingleton.getInstance().setDevices(devices);
            deviceListFragment.notifyDataSetChanged();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Runs before super.onCreate so Base.logger is set before any other setup.
        enableLogger();
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Must come before startUPnPBlackhole, which queues NID_SEND_MSEARCH on networkThread and
        // would fail while it is null.
        startNetworkMessageThread();

        startUPnPBlackhole();
        // All three events trigger the same full rebuild; the device argument is not used.
        upnp.registerOnDeviceEventHandler(new UPnPBlackHole.OnDeviceEventHandler() {
            @Override
            public void onDeviceAdded(UPnPDevice device) {
                handler.sendEmptyMessage(UID_REFRESH_DEVICE_LIST);
            }

            @Override
            public void onDeviceUpdated(UPnPDevice device) {
                handler.sendEmptyMessage(UID_REFRESH_DEVICE_LIST);
            }

            @Override
            public void onDeviceRemoved(UPnPDevice device) {
                handler.sendEmptyMessage(UID_REFRESH_DEVICE_LIST);
            }
        });
        upnp.getUpnpLogging().setLoggingEventHandler(new UPnPLogging.UPnPLogEventHandler() {
            @Override
            public void updated(UPnPLogging logging, UPnPLogging.UPnPLog log) {
                // The log entry travels in obj, but the handler's UID_ADD_LOG_TO_THE_VIEWER case
                // takes no action with it.
                handler.sendMessage(handler.obtainMessage(UID_ADD_LOG_TO_THE_VIEWER, 0,0, log));
            }
        });

        // Creates deviceListFragment, which the handler and onBackPressed rely on.
        openDeviceList();
        Log.d(TAG, "icon loader start");
        // Until this line iconLoader is null, so the handler drops any message posted before it.
        iconLoader = new IconLoadThread(new ArrayList(), this);
        iconLoader.start();

        // google admob
        MobileAds.initialize(getApplicationContext(), "ca-app-pub-XXXXXXXXXXXXXXXX~XXXXXXXXXX");
        // Loads one banner ad into the layout's adView.
        AdView mAdView = (AdView) findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

    }

    /**
     * Always false: the single pane1 container holds both the list and the controller.
     */
    public boolean useDualPane(){
        return false;
    }

    /**
     * Event from {@link DeviceListFragment}
     * @param device selected device
     */
    @Override
    public void onDeviceSelected(final UPnPDevice device) {
        openDeviceController(device);
    }

    @Override
    public void onRequestRefreshList() {
        // Sending is network I/O, so it is queued on networkThread rather than run on the UI
        // thread.
        networkThread.sendEmptyRequest(NID_SEND_MSEARCH);
    }

    @Override
    public void onIconUpdated(UPnPDevice device, Bitmap icon) {
        // The icon is stored on the device at once, but the redraw is posted so that it runs on
        // the handler's thread.
        device.setIcon(icon);
        handler.sendEmptyMessage(UID_ICON_UPDATED);
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pending messages are dropped first; later ones find iconLoader null and are ignored.
        handler.removeCallbacksAndMessages(null);
        stopNetworkMessageThread();
        // quit comes before nulling; the null then tells the handler that the activity is gone.
        iconLoader.quit();
        iconLoader = null;

        stopUPnPBlackhole();
    }

    public void openDeviceList(){
        deviceListFragment = DeviceListFragment.newInstance(1);
        getSupportFragmentManager().beginTransaction().replace(R.id.pane1, deviceListFragment).commit();
    }

    public void openDeviceController(UPnPDevice device){
        // Only the UUID is handed to the fragment.
        String id = device.getUuid();
        DeviceControllerFragment fragment = DeviceControllerFragment.newInstance(id);

        FragmentTransaction t = getSupportFragmentManager().beginTransaction();

        t.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        t.replace(R.id.pane1, fragment);

        // The back-stack entry lets the back key return from the controller to the list; see
        // onBackPressed.
        t.addToBackStack(null);
        t.commit();
    }

    public void startUPnPBlackhole(){
        upnp = new UPnPBlackHole();
        upnp.start();
        // Precondition: networkThread must already exist.
        networkThread.sendEmptyRequest(NID_SEND_MSEARCH);
    }

    public void stopUPnPBlackhole(){
        upnp.stop();
    }

    public void startNetworkMessageThread(){
        // Calling this again while the thread runs does nothing.
        if(networkThread == null){
            networkThread = new MessagingThread();
            networkThread.registerMessgeHandler(networkMessageHandler);
            networkThread.start();
        }
    }

    public void stopNetworkMessageThread(){
        if(networkThread != null){
            networkThread.quit();
            // Clearing the field lets startNetworkMessageThread create a new thread later.
            networkThread = null;
        }
    }

    /**
     * Handles the requests queued on networkThread.
     */
    private MessagingThread.MessageHandler networkMessageHandler = new MessagingThread.MessageHandler() {
        @Override
        public void handleMessage(MessagingThread.Msg msg) {
            switch (msg.what){
                case NID_SEND_MSEARCH:
                    try {
                        upnp.printServerStatus();
                        upnp.sendMSearchBroadcast(searchType, 3000L, HttpUrl.USER_AGENT);
                    } catch (IOException e) {
                        // A failed send is only logged, and the list keeps its current devices.
                        loge(TAG, "", e);
                    }
                    break;
                case NID_RESTART_UPNP:
                    upnp.restart();
                    // After a restart a fresh search is queued so that devices are found again.
                    networkThread.sendEmptyRequest(NID_SEND_MSEARCH);
                    break;
            }
        }
    };

    static void loge(String tag, String msg, Throwable t){
        Log.e(tag, msg, t);
    }

    public void enableLogger(){
        // Routes the shared Base.logger to android.util.Log. The varargs methods expand msg with
        // String.format before logging.
        Base.logger = new Logger() {
            @Override
            public void d(String tag, String msg, Object... args) {
                Log.d(tag, String.format(msg, args));
            }

            @Override
            public void w(String tag, String msg, Object... args) {
                Log.w(tag, String.format(msg, args));
            }

            @Override
            public void v(String tag, String msg, Object... args) {
                Log.v(tag, String.format(msg, args));
            }

            @Override
            public void i(String tag, String msg, Object... args) {
                Log.i(tag, String.format(msg, args));
            }

            @Override
            public void e(String tag, String msg, Object... args) {
                Log.e(tag, String.format(msg, args));
            }

            @Override
            public void e(String tag, String msg, Throwable e) {
                Log.e(tag, msg, e);
            }
        };
    }

    @Override
    public void onBackPressed() {

        // On the list screen, back asks the user to confirm exit. On the controller, the default
        // behavior pops the back stack to the list.
        if(deviceListFragment.isVisible()) {
            AlertDialogFragment f = AlertDialogFragment.newInstance(this);
            f.setTitle("Exit");
            f.setMessage("Are you sure?");
            f.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    finish();
                }
            });
            f.setNegativeButton("No", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    dialogInterface.dismiss();
                }
            });

            f.show(getSupportFragmentManager(), "dlg");
        }else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_options, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()){
            case R.id.menu_about:
                AlertDialogFragment f = AlertDialogFragment.newInstance(this);
                f.setTitle("About");
                f.setMessage("DIAL launcher for developer");
                f.setPositiveButton("Close", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                    }
                });
                f.show(getSupportFragmentManager(), "dlg");

                break;

            case R.id.menu_dial_ref:
                ActivityUtil.openLink(this, "http://www.dial-multiscreen.org/dial-protocol-specification");

                break;

            case R.id.menu_dial_names:
                ActivityUtil.openLink(this, "http://www.dial-multiscreen.org/dial-registry/namespace-database");

                break;
        }

        // Handled items still fall through to the superclass, whose result is returned.
        return super.onOptionsItemSelected(item);
    }
}
