/*
 * Discovers UPnP devices over SSDP, fetches their description and SCPD documents over HTTP, and
 * sends SOAP actions and event SUBSCRIBE/UNSUBSCRIBE requests to them. Packets from
 * SSDPReceiverThread or SSDPMsearchSender reach the handlers in ssdpPacketHandlers. The default
 * one turns a root-device search reply or NOTIFY into a description GET through queryDescription.
 * The parsed UPnPDevice is stored by addDevice, whose device handlers then request the SCPD of
 * every service. Incoming event messages fan out to eventingListeners, and all traffic is recorded
 * through logUpnp. start() must run first, since sendMSearch returns silently while the SSDP
 * receiver thread is not alive.
 */
package com.tj.app.diallauncher.upnp;

import android.text.TextUtils;

import com.tj.app.diallauncher.base.Base;
import com.tj.app.diallauncher.base.common.MessagingThread;
import com.tj.app.diallauncher.base.common.MessagingThread.Msg;
import com.tj.app.diallauncher.base.common.ThreadUtil;
import com.tj.app.diallauncher.base.common.http.HttpConstants;
import com.tj.app.diallauncher.base.common.http.HttpHeader;
import com.tj.app.diallauncher.base.common.http.HttpParseException;
import com.tj.app.diallauncher.base.common.http.HttpUrl;
import com.tj.app.diallauncher.base.common.http.MultipleHttpClientManager;
import com.tj.app.diallauncher.base.common.http.MultipleHttpClientManager.HttpResponseHandler;
import com.tj.app.diallauncher.base.common.network.NetworkUtil;
import com.tj.app.diallauncher.base.common.text.StringMap;
import com.tj.app.diallauncher.base.common.text.StringUtil;
import com.tj.app.diallauncher.base.common.xml.Node;
import com.tj.app.diallauncher.base.common.xml.XmlDocument;
import com.tj.app.diallauncher.base.common.xml.XmlParseException;
import com.tj.app.diallauncher.base.log.Logger;
import com.tj.app.diallauncher.ssdp.OnSSDPPacketHandler;
import com.tj.app.diallauncher.ssdp.SSDPConstants;
import com.tj.app.diallauncher.ssdp.SSDPMessage;
import com.tj.app.diallauncher.ssdp.SSDPMsearchSender;
import com.tj.app.diallauncher.ssdp.SSDPPacket;
import com.tj.app.diallauncher.ssdp.SSDPReceiverThread;
import com.tj.app.diallauncher.text.XmlDocumentStringer;
import com.tj.app.diallauncher.upnp.event.EventMessageReceiver;
import com.tj.app.diallauncher.upnp.event.EventMessageReceiver.EventMessage;
import com.tj.app.diallauncher.upnp.event.EventMessageReceiver.EventingListener;
import com.tj.app.diallauncher.upnp.logging.UPnPLogging;
import com.tj.app.diallauncher.uuid.UUID;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class UPnPBlackHole {
    private static final String TAG = "UPnPBlackHole";
    
    /**
     * Both 5000 values are passed unchanged to every MultipleHttpClientManager built in the
     * constructor.
     */
    private static final int SO_TIMEOUT = 5000;
    private static final int CONNECTION_TIMEOUT = 5000;
    /**
     * Default port for startEventReceiver(); subscribe puts eventReceiver.getPort() into the
     * CALLBACK URL, so it reports whichever port the receiver was actually started on.
     */
    private static final int EVENTING_RECEIVER_PORT = 8081;
    
    private static Logger logger = Base.logger;
    
    private SSDPReceiverThread ssdpReceiverThread;
    private EventMessageReceiver eventReceiver;
    private MessagingThread networkThread;
    
    private SSDPMsearchSender ssdpMsearchSender;
    
    /**
     * Every logUpnp call writes here; clearUPnPLog, getUpnpLog and getUpnpLogging expose the same
     * object.
     */
    private UPnPLogging upnpLogging = new UPnPLogging(1000);
    
    /**
     * Keyed by each device's "udn" property and guarded by synchronizing on the map itself.
     * LinkedHashMap keeps the order of first insertion, and replacing an existing key keeps its
     * place. The SSDP handlers test for "uuid:" plus the UUID taken from the USN, so a stored
     * device counts as known only when its udn has that form.
     */
    private final Map<String, UPnPDevice> deviceList = new LinkedHashMap<String, UPnPDevice>();
    
    /**
     * addDevice calls onDeviceAdded for a new udn and onDeviceUpdated for one already stored;
     * removeDevice calls onDeviceRemoved. All three run on the caller's thread, outside the
     * deviceList lock.
     */
    public interface OnDeviceEventHandler {
        void onDeviceAdded(UPnPDevice added);
        void onDeviceRemoved(UPnPDevice removed);
        void onDeviceUpdated(UPnPDevice updated);
    }
    
    /**
     * The same list object is handed to each SSDPReceiverThread and SSDPMsearchSender this class
     * creates; it is not synchronized here.
     */
    private final List<OnSSDPPacketHandler> ssdpPacketHandlers
        = new ArrayList<OnSSDPPacketHandler>();
    /**
     * Guarded by synchronizing on the list. The constructor's fan-out iterates it with a for-each
     * loop, so a listener must not register or unregister listeners from inside onEvent.
     */
    private final List<EventingListener> eventingListeners
        = new ArrayList<EventingListener>();
    /**
     * Iterated by addDevice and removeDevice without a lock.
     */
    private final List<OnDeviceEventHandler> deviceEventHandlers
        = new ArrayList<UPnPBlackHole.OnDeviceEventHandler>();
    
    // Manages http requests for UPnP devices.
    private MultipleHttpClientManager descriptionRequestManager;
    /**
     * One manager per kind of request; each is started and stopped together with the others in
     * start() and stop().
     */
    private MultipleHttpClientManager scpdRequestManager;
    private MultipleHttpClientManager eventSubscriptionRequestManager;
    private MultipleHttpClientManager actionInvokeRequestManager;
    
    /**
     * Builds the request managers and the event receiver but starts nothing; start() must be
     * called before any request or packet is handled.
     */
    public UPnPBlackHole() {
        // Create http request managers.
        descriptionRequestManager
            = new MultipleHttpClientManager(10, CONNECTION_TIMEOUT, SO_TIMEOUT);
        scpdRequestManager
            = new MultipleHttpClientManager(10, CONNECTION_TIMEOUT, SO_TIMEOUT);
        eventSubscriptionRequestManager
            = new MultipleHttpClientManager(10, CONNECTION_TIMEOUT, SO_TIMEOUT);
        actionInvokeRequestManager
            = new MultipleHttpClientManager(10, CONNECTION_TIMEOUT, SO_TIMEOUT);
        
        // Each incoming event message goes to every registered listener in list order while the
        // list lock is held.
        eventReceiver = new EventMessageReceiver(new EventMessageReceiver.EventingListener() {
            @Override
            public void onEvent(EventMessage eventMessage) {
                synchronized (eventingListeners) {
                    for(EventingListener listener : eventingListeners) {
                        listener.onEvent(eventMessage);
                    }
                }
            }
        });
        
        // Register default handlers
        ssdpPacketHandlers.add(defaultSSDPPacketHandler);
        // The default handlers are added first, so in the event and device loops shown here they
        // run before any handler registered later.
        eventingListeners.add(defaultEventPacketHandler);
        deviceEventHandlers.add(defaultDeviceEventHandler);
    }
    
    /**
     * Every message falls through to the default branch, so anything posted to networkThread is
     * handled without effect.
     */
    private MessagingThread.MessageHandler handler = new MessagingThread.MessageHandler() {
        @Override
        public void handleMessage(Msg msg) {
            switch(msg.what) {
            default:
                break;
            }
        }
    };
    
    
    public String booleanString(boolean b, String t, String f) {
        return b ? t : f;
    }

    public String runningString(boolean b) {
        return booleanString(b, "Running", "Stopped");
    }
    
    /**
     * Logs at debug level whether the SSDP receiver, the event receiver and each of the four
     * managers are running.
     */
    public void printServerStatus() {
        logger.d(TAG, "===============[RECEIVER RUNNING STATUS]===============");
        logger.d(TAG, "SSDP receiver : %s", runningString(ThreadUtil.isAlive(ssdpReceiverThread)));
        logger.d(TAG, "Event receiver : %s", runningString(eventReceiver.isWorking()));
        logger.d(TAG, "===============[MANAGERS RUNNING STATUS]===============");
        logger.d(TAG, "descriptionRequestManager: %s", runningString(descriptionRequestManager.isWorking()));
        logger.d(TAG, "scpdRequestManager: %s", runningString(scpdRequestManager.isWorking()));
        logger.d(TAG, "eventRequestManager: %s", runningString(eventSubscriptionRequestManager.isWorking()));
        logger.d(TAG, "actionInvokeRequestManager: %s", runningString(actionInvokeRequestManager.isWorking()));
    }
    
    /**
     * True only when the SSDP receiver thread is alive, the event receiver is working and all four
     * managers are working. It prints the status first as a side effect. networkThread and the
     * M-SEARCH sender are not checked.
     */
    public boolean isRunning() {
        printServerStatus();
        return ThreadUtil.isAlive(ssdpReceiverThread) && eventReceiver.isWorking() &&
                descriptionRequestManager.isWorking() && scpdRequestManager.isWorking() &&
                eventSubscriptionRequestManager.isWorking() && actionInvokeRequestManager.isWorking();
    }
    
    /**
     * The managers are started before the receivers, so a packet that arrives at once finds a
     * running manager to queue its description request on. The message thread and SSDP receiver
     * are only created when not already alive. The boolean from startEventReceiver() is dropped
     * here.
     */
    public void start() {
        // Start http request managers.
        descriptionRequestManager.startWork();
        scpdRequestManager.startWork();
        eventSubscriptionRequestManager.startWork();
        actionInvokeRequestManager.startWork();
        
        // Start message handler thread.
        if(!ThreadUtil.isAlive(networkThread)) {
            networkThread = new MessagingThread();
            networkThread.registerMessgeHandler(handler);
            networkThread.start();
        }
        
        // Start servers.
        startSSDPServer();
        startEventReceiver();
    }
    
    /**
     * Reverse of start(): the receivers stop first, so no new request is queued on a manager that
     * is shutting down. Stored devices and subscriptions are left as they are.
     */
    public void stop() {
        // Stop servers.
        stopSSDPServer();
        stopEventReceiver();
        
        // Stop http request managers.
        descriptionRequestManager.stopWork();
        scpdRequestManager.stopWork();
        eventSubscriptionRequestManager.stopWork();
        actionInvokeRequestManager.stopWork();
        
        // Stop message handler thread.
        if(ThreadUtil.isAlive(networkThread)) {
            networkThread.quit();
        }
    }
    
    /**
     * Waits 100 ms between stop and start. If the sleep is interrupted, start() is skipped and
     * false is returned, which leaves everything stopped.
     */
    public boolean restart() {
        stop();
        boolean result = true;
        try {
            Thread.sleep(100);
            start();
        } catch(InterruptedException e) {
            logger.e(TAG, "", e);
            result = false;
        }
        return result;
    }
    
    public void startSSDPServer() {
        startSSDPServer(UPnPConstants.UPNP_PORT);
    }
    
    /**
     * A new thread is created only when the previous one is not alive. While one is alive, the
     * port argument is ignored.
     */
    public void startSSDPServer(int port) {
        if(!ThreadUtil.isAlive(ssdpReceiverThread)) {
            ssdpReceiverThread = new SSDPReceiverThread(port, ssdpPacketHandlers);
            ssdpReceiverThread.start(); 
        }
    }
    
    /**
     * Only asks the thread to quit; the reference is kept, and the ThreadUtil.isAlive checks
     * elsewhere decide whether it still counts as running.
     */
    public void stopSSDPServer() {
        if(ThreadUtil.isAlive(ssdpReceiverThread)) {
            ssdpReceiverThread.quit();
        }
    }
    
    public boolean startEventReceiver() {
        return startEventReceiver(EVENTING_RECEIVER_PORT);
    }
    
    /**
     * Returns whatever eventReceiver.start reports for the given port.
     */
    public boolean startEventReceiver(int port) {
        return eventReceiver.start(port);
    }
    
    public void stopEventReceiver() {
        eventReceiver.stop();
    }
    
    
    /**
     * Sends a GET for the location URL's path and query. On status 200, the body is parsed into a
     * new UPnPDevice, every response header is copied into its extras, and the device is passed to
     * addDevice. A non-200 status and an XML parse failure are only logged. onError is empty, so
     * connection failures produce neither a log nor a device.
     */
    public void queryDescription(final SSDPMessage ssdp) {
        HttpUrl url = ssdp.getUrl();
        // An invalid URL is dropped here, which is why the SSDP handlers call parseLocation before
        // coming here.
        if(!url.isValid()) {
            logger.e(TAG, "queryDescription/invalid url");
            return ;
        }
        logger.d(TAG, "query description: {%s}", url);
        byte[] b = HttpUrl.generateRequestPacket(url, "GET", url.getPathWithQuery(), HttpConstants.VERSION_1_1, null, null);
        
        HttpResponseHandler<SSDPMessage> responseHandler = new HttpResponseHandler<SSDPMessage>(ssdp) {
            @Override
            public void onError(SocketAddress target, Throwable tr) {
            }
            
            @Override
            public void onResponse(SocketAddress client, HttpHeader header, String body) {
                // The context is the same SSDPMessage given to the handler's constructor; it
                // shadows the outer parameter.
                SSDPMessage ssdp = getContext();
                int status = header.getStatus();
                if(status != 200) {
                    logger.e(TAG, "HTTP Response status: %d", status);
                    logUpnp(UPnPLogging.LOG_LEVEL_ERROR, client, "UPnP", "Description",
                            header.getRawString() + body, null);
                } else {
                    logUpnp(UPnPLogging.LOG_LEVEL_DEBUG, client, "UPnP", "Description",
                            header.getRawString() + body, null);
                    
                    try {
                        XmlDocument xml = new XmlDocument(body);
                        UPnPDevice device = new UPnPDevice();
                        device.setSsdpMessage(ssdp);
                        device.updateDeviceDescription(xml);
                        
                        // Copying the headers makes fields such as the server header of the
                        // description response readable later through getExtras.
                        StringMap m = header.getProperties();
                        for(String key : m.keySet()) {
                            device.getExtras().put(key, header.getProperty(key));
                        }
                        
                        logger.d(TAG, "Device added[%s, %s, %s]",
                                device.getProperty("friendlyName"), ssdp.getProperty("location"), ssdp.getUrl());
                        
                        addDevice(device);
                    } catch(XmlParseException e) {
                        logger.e(TAG, "", e);
                    }
                }
            }
        };
        
        descriptionRequestManager.request(url.getInetSocketAddress(), b, responseHandler);
    }
    
    /**
     * The host comes from service.getRepresentiveUrl(), while the SCPDURL is used unchanged as the
     * request path. An empty SCPDURL sends nothing. On status 200 the parsed XML goes to
     * updateServiceScpd; other statuses and parse errors are only logged, and transport errors are
     * ignored.
     */
    public void queryScpd(UPnPService service) {
        String scpdurl = service.getScpdUrl();
        if(TextUtils.isEmpty(scpdurl)) {
            logger.e(TAG, "queryScpd/SCPDURL is empty");
            return ;
        }
        
        HttpUrl url = service.getRepresentiveUrl();
        byte[] b = HttpUrl.generateRequestPacket(url, "GET", scpdurl, HttpConstants.VERSION_1_1, null, null);
        
        HttpResponseHandler<UPnPService> responseHandler = new HttpResponseHandler<UPnPService>(service) {
            @Override
            public void onError(SocketAddress target, Throwable tr) {
            }
            
            @Override
            public void onResponse(SocketAddress client, HttpHeader header, String body) {
                int status = header.getStatus();
                if(status != 200) {
                    logger.e(TAG, "HTTP Response status: %d", status);
                    logUpnp(UPnPLogging.LOG_LEVEL_ERROR, client, "UPnP", "SCPD",
                            header.toString() + body, null);
                } else {
                    logUpnp(UPnPLogging.LOG_LEVEL_DEBUG, client, "UPnP", "SCPD",
                            header.toString() + body, null);
                    
                    try {
                        XmlDocument xml = new XmlDocument(body);
                        getContext().updateServiceScpd(xml);
                    } catch(XmlParseException e) {
                        logger.e(TAG, "", e);
                    }
                }
            }
        };
        
        scpdRequestManager.request(url.getInetSocketAddress(), b, responseHandler);
    }
    
    /**
     * The new object replaces any stored one outright rather than being merged into it. A null udn
     * is a valid LinkedHashMap key, so all devices lacking one share a single slot: the first
     * fires onDeviceAdded, later ones fire onDeviceUpdated.
     */
    public void addDevice(UPnPDevice device) {
        String udn = device.getProperty("udn");
        
        UPnPDevice dev = null;
        
        // Read and replace happen under one lock, so two threads adding the same udn cannot both
        // see it as new.
        synchronized (deviceList) {
            dev = deviceList.get(udn);
            deviceList.put(udn, device);
        }
        
        if(dev == null) {
            for(OnDeviceEventHandler eh : deviceEventHandlers) {
                eh.onDeviceAdded(device);
            }
        } else {
            for(OnDeviceEventHandler eh : deviceEventHandlers) {
                eh.onDeviceUpdated(device);
            }
        }
    }
    
    /**
     * Clears the map without calling any onDeviceRemoved handler.
     */
    public void removeAllDevices() {
        synchronized (deviceList) {
            deviceList.clear();
        }
    }
    
    /**
     * Handlers fire only when an entry was actually removed, so a byebye for an unknown device
     * does nothing.
     */
    public void removeDevice(String udn) {
        UPnPDevice device;
        synchronized (deviceList) {
            device = deviceList.remove(udn);
        }
        if(device != null) {
            for(OnDeviceEventHandler eh : deviceEventHandlers) {
                eh.onDeviceRemoved(device);
            }
        }
    }
    
    public UPnPDevice getUpnpDevice(String udn) {
        synchronized (deviceList) {
            return deviceList.get(udn);
        }
    }
    
    /**
     * Appends references to outList in insertion order without clearing it first; the copy is
     * taken under the lock, so later map changes do not affect it.
     */
    public void getDeviceList(List<UPnPDevice> outList) {
        synchronized (deviceList) {
            Iterator<String> iter = deviceList.keySet().iterator();
            while(iter.hasNext()) {
                String key = iter.next();
                outList.add(deviceList.get(key));
            }
        }
    }
    
    /**
     * When no receiver thread is alive, only the list is changed; the next startSSDPServer passes
     * that list to its new thread.
     */
    public void registerOnSSDPPacketHandler(OnSSDPPacketHandler handler) {
        ssdpPacketHandlers.add(handler);
        if(ThreadUtil.isAlive(ssdpReceiverThread)) {
            ssdpReceiverThread.registerHandler(handler);
        }
    }
    
    public void unregisterOnSSDPPacketHandler(OnSSDPPacketHandler handler) {
        ssdpPacketHandlers.remove(handler);
        if(ThreadUtil.isAlive(ssdpReceiverThread)) {
            ssdpReceiverThread.unregisterHandler(handler);
        }
    }
    
    public void registerEventingListener(EventingListener listener) {
        synchronized (eventingListeners) {
            eventingListeners.add(listener);
        }
    }
    
    public void unregisterOnEventPacketHandler(EventingListener listener) {
        synchronized (eventingListeners) {
            eventingListeners.remove(listener);
        }
    }
    
    /**
     * Not synchronized, unlike the eventing listener methods.
     */
    public void registerOnDeviceEventHandler(OnDeviceEventHandler handler) {
        deviceEventHandlers.add(handler);
    }
    
    public void unregisterOnDeviceEventHandler(OnDeviceEventHandler handler) {
        deviceEventHandlers.remove(handler);
    }
    
    
    /**
     * Parses each packet's HTTP header, wraps it in an SSDPMessage and dispatches on its type. A
     * packet that fails to parse is logged and dropped.
     */
    final private OnSSDPPacketHandler defaultSSDPPacketHandler = new OnSSDPPacketHandler() {
        @Override
        public void onSSDPReceived(SSDPPacket packet) {
            try {
                HttpHeader httpHeader = packet.parseHttpHeader();
                SSDPMessage ssdp = new SSDPMessage(packet);
                
                switch(ssdp.getType()) {
                case MSEARCH:
                    onMsearch(packet);
                    break;
                case HTTP_RESPONSE:
                    onHttpResponse(packet, httpHeader, ssdp);
                    break;
                case NOTIFY:
                    onNotify(packet, httpHeader, ssdp);
                    break;
                default:
                    logger.d(TAG, "Unknown error... in onSSDPReceived");
                    break;
                }
            } catch (HttpParseException e) {
                logger.e(TAG, "", e);
            }
        }

        // Search requests from other hosts are only logged; no reply is sent.
        private void onMsearch(SSDPPacket packet) {
            logUpnp(UPnPLogging.LOG_LEVEL_DEBUG, packet.clientAddress, "SSDP", "Search",
                    packet.rawPacket, null);
        }
        
        // Only a 2xx reply counts (for example a status part of "200" passes and "404" returns
        // early), and only when ST equals the root-device constant. Known devices are skipped. Two
        // replies that arrive before the first description finishes both start a query, and the
        // second addDevice then fires onDeviceUpdated.
        private void onHttpResponse(SSDPPacket packet, HttpHeader httpHeader, SSDPMessage ssdp) throws HttpParseException {
            String code = httpHeader.getSecondPart();
            if(code == null || !code.startsWith("2")) {
                return ;
            }
            
            String st = httpHeader.getValueIgnoreCase("ST");
            String usn = httpHeader.getValueIgnoreCase("USN");
            String uuid = UUID.getUuid(usn);
            if(st != null && st.length() > 0 && st.equals(UPnPConstants.UPNP_ROOT_DEVICE)) {
                logUpnp(UPnPLogging.LOG_LEVEL_DEBUG, packet.clientAddress, "SSDP", "Search",
                        packet.rawPacket, null);
                // queryDescription reads ssdp.getUrl(), so the location has to be parsed first.
                ssdp.parseLocation();
                
                boolean hasKey;
                
                synchronized (deviceList) {
                    hasKey = deviceList.containsKey("uuid:"+uuid);
                }
                
                // When the USN yields no UUID, the lookup above used "uuid:null"; this uuid null
                // test then sends the reply to the ignore branch.
                if(uuid != null && !hasKey) {
                    queryDescription(ssdp);
                } else {
                    logger.d(TAG, "Ignore USN: %s", usn);
                }
            }
        }
        
        // All of NTS, NT, USN and a UUID taken from the USN are required. Only notifications whose
        // NT is the root-device constant change anything. alive queries unknown devices, update
        // always queries again (reaching onDeviceUpdated for a known device), byebye removes the
        // device, and any other NTS value is only logged.
        private void onNotify(SSDPPacket packet, HttpHeader httpHeader, SSDPMessage ssdp) throws HttpParseException {
            String nts = httpHeader.getValueIgnoreCase("NTS");
            String nt = httpHeader.getValueIgnoreCase("NT");
            String usn = httpHeader.getValueIgnoreCase("USN");
            String uuid = UUID.getUuid(usn);
            
            if(nts == null || nt == null || usn == null || uuid == null) {
                logger.e(TAG, "NTS:%s/NT:%s/USN:%s/UUID:%s", nts, nt, usn, uuid);
                return ;
            }
            
            logUpnp(UPnPLogging.LOG_LEVEL_DEBUG, packet.clientAddress, "SSDP", "Notify",
                    packet.rawPacket, null);
            
            if(nts.equalsIgnoreCase(SSDPConstants.SSDP_NTS_ALIVE)) {
                ssdp.parseLocation();
                if(nt.equalsIgnoreCase(UPnPConstants.UPNP_ROOT_DEVICE)) {
                    boolean hasKey;
                    synchronized (deviceList) {
                        hasKey = deviceList.containsKey("uuid:"+uuid); 
                    }
                    if(!hasKey) {
                        queryDescription(ssdp);
                    } else {
                        logger.d(TAG, "Ignore \"%s\" USN: %s", SSDPConstants.SSDP_NTS_ALIVE, usn);
                    }
                }
            } else if(nts.equalsIgnoreCase(SSDPConstants.SSDP_NTS_UPDATE)) {
                ssdp.parseLocation();
                if(nt.equalsIgnoreCase(UPnPConstants.UPNP_ROOT_DEVICE)) {
                    queryDescription(ssdp);
                }
            } else if(nts.equalsIgnoreCase(SSDPConstants.SSDP_NTS_BYEBYE)) {
                if(nt.equalsIgnoreCase(UPnPConstants.UPNP_ROOT_DEVICE)) {
                    removeDevice("uuid:"+uuid);
                }
            }
        }
        
    };
    
    
    
    /**
     * Logs each event's raw header and body under "Event"/"propchange".
     */
    final private EventingListener defaultEventPacketHandler = new EventingListener() {
        @Override
        public void onEvent(EventMessage eventMessage) {
            String packet = eventMessage.header.getRawString() + eventMessage.content;
            logUpnp(UPnPLogging.LOG_LEVEL_DEBUG, eventMessage.clientAddr,
                "Event", "propchange", packet, null);
        }
    };
    
    /**
     * On add and update, requests the SCPD of every service of the device and of its embedded
     * devices. Removal does nothing here.
     */
    final private OnDeviceEventHandler defaultDeviceEventHandler = new OnDeviceEventHandler() {
        @Override
        public void onDeviceAdded(UPnPDevice device) {
            requestEveryScpd(device);
        }

        @Override
        public void onDeviceUpdated(UPnPDevice updated) {
            requestEveryScpd(updated);
        }

        @Override
        public void onDeviceRemoved(UPnPDevice removed) {
        }
        
        // The root device goes in first, and then the list is handed to
        // getAllExpandedEmbeddedDevices. services is cleared for each device, so each round holds
        // only what getServices filled for that device.
        private void requestEveryScpd(UPnPDevice device) {
            List<UPnPDevice> devices = new ArrayList<UPnPDevice>();
            List<UPnPService> services = new ArrayList<UPnPService>();
            devices.add(device);
            device.getAllExpandedEmbeddedDevices(devices);
            for(UPnPDevice d : devices) {
                services.clear();
                d.getServices(services);
                for(UPnPService service : services) {
                    queryScpd(service);
                }
            }
        }
    };
    
    
    /**
     * Sends to the address returned by UPnPConstants.getBroadcastAddress().
     */
    public void sendMSearchBroadcast(String serviceType, long maxTimetout, String userAgent) throws IOException {
        sendMSearchBroadcast(UPnPConstants.getBroadcastAddress(),
                serviceType, maxTimetout, userAgent);
    }
    
    /**
     * MX is the timeout in whole seconds by integer division, for example 3500 gives "3" and
     * anything under 1000 gives "0". The full millisecond value is also passed on as the sender's
     * timeout. USER-AGENT is sent only when it is not null.
     */
    public void sendMSearchBroadcast(InetSocketAddress targetAddr, String serviceType,
                long maxTimetout, String userAgent) throws IOException {
        StringMap map = new StringMap();
        // InetSocketAddress.getHostName may do a reverse name lookup when the address was built
        // from a raw IP.
        String host = String.format("%s:%d", targetAddr.getHostName(), targetAddr.getPort());
        map.put("HOST", host);
        map.put("MAN", "\"" + SSDPConstants.SSDP_DISCOVERY + "\"");
        map.put("MX", Long.toString(maxTimetout/1000));
        map.put("ST", serviceType);
        if(userAgent != null) {
            map.put("USER-AGENT", userAgent);
        }
        
        sendMSearch(targetAddr, maxTimetout, map);
    }
    
    /**
     * Returns without sending when the SSDP receiver thread is not alive. Otherwise it builds the
     * request line and then one "key: value" line per field, in the map's iteration order, ending
     * with a blank line.
     */
    public void sendMSearch(InetSocketAddress targetAddr, long timeout, Map<String, String> fields) throws IOException {
        if(!ThreadUtil.isAlive(ssdpReceiverThread)) {
            return ;
        }
        
        StringBuilder sb = new StringBuilder();
        sb.append("M-SEARCH * HTTP/1.1\r\n");
        Iterator<String> iter = fields.keySet().iterator();
        while(iter.hasNext()) {
            String key = iter.next();
            String value = fields.get(key);
            sb.append(String.format("%s: %s\r\n", key, value));
        }
        sb.append("\r\n");
        
        // Only one sender runs at a time; a search still waiting for replies is quit before the
        // new one starts.
        if(ThreadUtil.isAlive(ssdpMsearchSender)) {
            ssdpMsearchSender.quit();
        }
        
        ssdpMsearchSender = new SSDPMsearchSender(sb.toString(), timeout, targetAddr, ssdpPacketHandlers);
        ssdpMsearchSender.start();
    }
    
    
    /**
     * The target host comes from the device's SSDP location URL, and the path is the service's
     * control URL. SOAPACTION is the quoted "serviceType#actionName". Each argument becomes a
     * child element of the action node, holding its value, in the arguments map's iteration order.
     */
    public void invokeAction(UPnPAction action, StringMap arguments,
            HttpResponseHandler<?> outerHandler) {
        UPnPService service = action.getService();
        HttpUrl targetUrl = service.getDevice().getSsdpMessage().getUrl();
        InetSocketAddress target = targetUrl.getInetSocketAddress();
        
        StringMap fields = new StringMap();
        fields.put("Content-Type", "text/xml; charset=\"utf-8\"");
        fields.put("SOAPACTION", String.format("\"%s#%s\"", action.getService().getProperty("serviceType"),
                action.getProperty("name")));
        
        XmlDocument xml = new XmlDocument();
        // Builds the nesting s:Envelope, then s:Body, then u:ActionName, with the u prefix bound
        // to the service type.
        Node actionNode = xml.createRootNode("s:Envelope", StringUtil.map(
                "xmlns:s", "http://schemas.xmlsoap.org/soap/envelope/",
                "s:encodingStyle", "http://schemas.xmlsoap.org/soap/encoding/"))
                .addNode("s:Body")
                .addNode("u:"+action.getProperty("name"),
                        StringUtil.map("xmlns:u", action.getService().getProperty("serviceType")));
        Iterator<String> iter = arguments.keySet().iterator();
        while(iter.hasNext()) {
            String key = iter.next();
            String value = arguments.get(key);
            actionNode.addNode(key, value);
        }
        
        String packet = XmlDocumentStringer.toString(xml);
        
        byte[] requestPacket = HttpUrl.generateRequestPacket(targetUrl, "POST",
                service.getControlUrl(), HttpConstants.VERSION_1_1, fields, packet.getBytes());
        
        // The wrapper's context is null. On a response it first calls callNestedHandler and only
        // then logs by status. An error is passed to callNestedErrorHandler without being logged.
        HttpResponseHandler<?> handlerWrapper = new HttpResponseHandler<Object>(null) {
            @Override
            public void onResponse(SocketAddress client, HttpHeader header, String responsePacket) {
                callNestedHandler(client, header, responsePacket);
                
                if(header.getStatus() != 200) {
                    logUpnp(UPnPLogging.LOG_LEVEL_ERROR, client, "UPnP", "Action",
                            header.getRawString() + responsePacket, null);
                } else {
                    logUpnp(UPnPLogging.LOG_LEVEL_DEBUG, client, "UPnP", "Action",
                            header.getRawString() + responsePacket, null);
                }
            }
            @Override
            public void onError(SocketAddress target, Throwable tr) {
                callNestedErrorHandler(target, tr);
            }
        };
        handlerWrapper.wrap(outerHandler);
        
        // The outgoing request is logged with a null source before it is queued.
        logUpnp(UPnPLogging.LOG_LEVEL_DEBUG, null, "UPnP", "Action",
                new String(requestPacket), null);
        
        actionInvokeRequestManager.request(target, requestPacket, handlerWrapper);
    }
    
    
    public void subscribe(
            final UPnPService service,
            final int timeout,
            final HttpResponseHandler<?> outerHandler) {
        if(eventReceiver.getCallback(service) != null) {
            logger.e(TAG, "Service(%s) already subscribing...",
                    service.getProperty("serviceType"));
            return;
        }
        
        service.setSid(null);
        
        // No event URL sends nothing, and the caller's handler is never called.
        String uri = service.getEventSubUrl();
        logger.d(TAG, "URI:%s", uri);
        if(!TextUtils.isEmpty(uri)) {
            HttpUrl targetUrl = service.getDevice().getSsdpMessage().getUrl();
            StringMap fields = new StringMap();
            fields.put("NT", UPnPConstants.UPNP_NT_EVENT);
            fields.put("TIMEOUT", "Second-"+timeout);
            
            String callback = eventReceiver.assignCallback(service);
            fields.put("CALLBACK", String.format("<http://%s:%d%s>",
                    NetworkUtil.getIPAddress(true),
                    eventReceiver.getPort(),
                    callback));
            
            // The CALLBACK string has already been formatted by now, but returning here means it
            // is never sent.
            if(callback == null) {
                logger.e(TAG, "assign callback is failed");
                return ;
            }
            
            HttpResponseHandler<UPnPService> handler = new HttpResponseHandler<UPnPService>(service) {
                @Override
                public void onResponse(SocketAddress client, HttpHeader header, String responsePacket) {
                    // callNestedHandler runs before the SID is stored, so at that moment the
                    // service's SID is still null.
                    callNestedHandler(client, header, responsePacket);
                    UPnPService service = getContext();
                    // A non-200 status or a missing SID removes the callback, so a later subscribe
                    // is not refused. Only a 200 with a SID stores it, which renewSubscribtion and
                    // unsubscribe both require.
                    if(header.getStatus() != 200) {
                        logUpnp(UPnPLogging.LOG_LEVEL_ERROR, client, "UPnP", "Eventing",
                                header.getRawString() + responsePacket, null);
                        eventReceiver.removeCallback(service);
                    } else {
                        String sid = header.getProperty("SID");
                        if(TextUtils.isEmpty(sid)) {
                            logUpnp(UPnPLogging.LOG_LEVEL_ERROR, client, "UPnP", "Eventing",
                                    header.getRawString() + responsePacket, null);
                            eventReceiver.removeCallback(service);
                        } else {
                            logUpnp(UPnPLogging.LOG_LEVEL_DEBUG, client, "UPnP", "Eventing",
                                    header.getRawString() + responsePacket, null);
                            service.setSid(sid);
                        }
                    }
                }
                @Override
                public void onError(SocketAddress target, Throwable tr) {
                    // An unreachable device drops the callback too, and the caller is told.
                    eventReceiver.removeCallback(getContext());
                    callNestedErrorHandler(target, tr);
                }
            };
            handler.wrap(outerHandler);
            
            byte[] data = HttpUrl.generateRequestPacket(targetUrl,
                    "SUBSCRIBE", uri, HttpConstants.VERSION_1_1, fields, null);
            
            logUpnp(UPnPLogging.LOG_LEVEL_DEBUG, null, "UPnP", "Eventing",
                    new String(data), "Subscribe");
            eventSubscriptionRequestManager.request(targetUrl.getInetSocketAddress(),
                    data, handler);
        }
    }
    
    /**
     * Needs both an assigned callback and a stored SID. The renewal SUBSCRIBE carries SID and
     * TIMEOUT but no NT or CALLBACK. A non-200 status removes the callback but leaves the SID set,
     * so unsubscribe, which checks only the SID, can still be sent. Transport errors keep the
     * callback, unlike in subscribe.
     */
    public void renewSubscribtion(
            final UPnPService service,
            final int timeout,
            final HttpResponseHandler<?> outerHandler) {
        if(eventReceiver.getCallback(service) == null) {
            logger.e(TAG, "Service(%s) is not subscribing...",
                    service.getProperty("serviceType"));
            return ;
        }
        
        if(TextUtils.isEmpty(service.getSid())) {
            logger.e(TAG, "Service(%s) has no SID...", service.getSid());
            return ;
        }
        
        String uri = service.getEventSubUrl();
        // Only a null URI is skipped here, while subscribe also skips an empty one.
        if(uri != null) {
            HttpUrl targetUrl = service.getDevice().getSsdpMessage().getUrl();
            StringMap fields = new StringMap();
            fields.put("SID", service.getSid());
            fields.put("TIMEOUT", "Second-"+timeout);
            
            HttpResponseHandler<UPnPService> handler = new HttpResponseHandler<UPnPService>(service) {
                @Override
                public void onResponse(SocketAddress client, HttpHeader header, String responsePacket) {
                    callNestedHandler(client, header, responsePacket);
                    UPnPService service = getContext();
                    if(header.getStatus() != 200) {
                        logUpnp(UPnPLogging.LOG_LEVEL_ERROR, client, "UPnP", "Eventing",
                                header.getRawString() + responsePacket,
                                "Renew Subscription : Failed");
                        eventReceiver.removeCallback(service);
                    } else {
                        logUpnp(UPnPLogging.LOG_LEVEL_DEBUG, client, "UPnP", "Eventing",
                                header.getRawString() + responsePacket,
                                "Renew Subscription : Success");
                    }
                }
                @Override
                public void onError(SocketAddress target, Throwable tr) {
                    callNestedErrorHandler(target, tr);
                }
            };
            handler.wrap(outerHandler);
            
            byte[] data = HttpUrl.generateRequestPacket(targetUrl,
                    "SUBSCRIBE", uri, HttpConstants.VERSION_1_1, fields, null);
            logUpnp(UPnPLogging.LOG_LEVEL_DEBUG, null, "UPnP", "Eventing",
                    new String(data), null);
            eventSubscriptionRequestManager.request(targetUrl.getInetSocketAddress(),
                    data, handler);
        }
    }
    
    /**
     * Needs a stored SID. Only a 200 clears the SID and removes the callback; any other status, or
     * a transport error, leaves both in place so the unsubscribe can be retried.
     */
    public void unsubscribe(final UPnPService service, final HttpResponseHandler<?> outerHandler) {
        String sid = service.getSid();
        if(TextUtils.isEmpty(sid)) {
            logger.e(TAG, "No SID found");
            return ;
        }
        
        String uri = service.getEventSubUrl();
        if(uri != null) {
            HttpUrl targetUrl = service.getDevice().getSsdpMessage().getUrl();
            StringMap fields = new StringMap();
            fields.put("SID", sid);
            
            HttpResponseHandler<UPnPService> handler = new HttpResponseHandler<UPnPService>(service) {
                @Override
                public void onResponse(SocketAddress client, HttpHeader header, String responsePacket) {
                    callNestedHandler(client, header, responsePacket);
                    UPnPService service = getContext();
                    if(header.getStatus() != 200) {
                        logUpnp(UPnPLogging.LOG_LEVEL_ERROR, client, "UPnP", "Eventing",
                                header.getRawString() + responsePacket,
                                "Unsubscribe");
                    } else {
                        logUpnp(UPnPLogging.LOG_LEVEL_DEBUG, client, "UPnP", "Eventing",
                                header.getRawString() + responsePacket,
                                "Unsubscribe");
                        service.setSid(null);
                        eventReceiver.removeCallback(service);
                    }
                }
                @Override
                public void onError(SocketAddress target, Throwable tr) {
                    callNestedErrorHandler(target, tr);
                }
            };
            handler.wrap(outerHandler);
            
            byte[] data = HttpUrl.generateRequestPacket(targetUrl,
                    "UNSUBSCRIBE", uri, HttpConstants.VERSION_1_1, fields, null);
            logUpnp(UPnPLogging.LOG_LEVEL_DEBUG, null, "UPnP", "Eventing",
                    new String(data), "Unsubscribe");
            eventSubscriptionRequestManager.request(targetUrl.getInetSocketAddress(),
                    data, handler);
        }
    }
    
    /**
     * The callers in this class use LOG_LEVEL_ERROR for failed responses and LOG_LEVEL_DEBUG for
     * normal traffic.
     */
    public void logUpnp(int level, SocketAddress from,
            String tag, String subTag, String message, String description) {
        upnpLogging.log(level, from, tag, subTag, message, description);
    }
    
    public void clearUPnPLog() {
        upnpLogging.clearLogs();
    }
    
    /**
     * Fills the caller's list from the shared log buffer.
     */
    public void getUpnpLog(List<UPnPLogging.UPnPLog> logList) {
        upnpLogging.getLogs(logList);
    }
    
    /**
     * Returns the shared logging object itself, so changes the caller makes to it affect all later
     * logUpnp calls.
     */
    public UPnPLogging getUpnpLogging() {
        return upnpLogging;
    }
    
}
