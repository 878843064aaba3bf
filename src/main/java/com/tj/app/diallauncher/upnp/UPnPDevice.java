/*
 * Models a device tree built from a description document: updateDeviceDescription finds the first
 * device tag, reads its UDN into a uuid, builds a service for each service tag, and recursively
 * builds a child device for each device tag in its deviceList. Children keep a parent link, and
 * SSDP reads and base URLs go to the root by walking that chain. Properties read and write the
 * device's XML node and are empty or null until a node is set. Helpers flatten embedded devices
 * depth-first, gather services across the tree, and join relative paths to the root's address.
 */
package com.tj.app.diallauncher.upnp;

import android.graphics.Bitmap;

import com.tj.app.diallauncher.base.common.http.HttpUrl;
import com.tj.app.diallauncher.base.common.text.StringMap;
import com.tj.app.diallauncher.base.common.xml.Node;
import com.tj.app.diallauncher.base.common.xml.XmlDocument;
import com.tj.app.diallauncher.base.props.Props;
import com.tj.app.diallauncher.ssdp.SSDPMessage;
import com.tj.app.diallauncher.uuid.UUID;

import java.util.ArrayList;
import java.util.List;

public class UPnPDevice extends Props {
	/**
	 * Only the root's copy is read by the getters below, so a message set on a child device is
	 * never returned.
	 */
	private SSDPMessage ssdp = new SSDPMessage();
	private XmlDocument description = new XmlDocument();
	private String uuid;
	private UPnPDevice parent;
	private Node deviceNode;
	private Bitmap icon;
	private List<UPnPDevice> embeddedDevices = new ArrayList<UPnPDevice>();
	private List<UPnPService> services = new ArrayList<UPnPService>();
	private StringMap extras = new StringMap();
	
	public UPnPDevice(UPnPDevice parent) {
		this.parent = parent;
	}
	
	public UPnPDevice() {
		this(null);
	}
	
	public void setSsdpMessage(SSDPMessage ssdp) {
		this.ssdp = ssdp;
	}
	
	public SSDPMessage getSsdpMessage() {
		return getRootDevice().ssdp;
	}
	
	public String getSsdpValue(String name) {
		return getRootDevice().ssdp.getValue(name);
	}
	
	public String getSsdpValueIgnoreCase(String name) {
		return getRootDevice().ssdp.getValueIgnoreCase(name);
	}
	
	public void setDescription(XmlDocument description) {
		this.description = description;
	}
	
	public void updateDeviceDescription(XmlDocument description) {
		this.description = description;
		// If the document has no device tag, only the description is stored and no services or
		// children are built.
		Node deviceNode = description.findNodeByTagName("device", true, 1);
		if (deviceNode != null) {
			updateDevice(deviceNode);
		}
	}
	
	/**
	 * Adds to the existing services and embedded devices without clearing them, so a second call
	 * on the same device lists each service and child again.
	 */
	public void updateDevice(Node deviceNode) {
		this.deviceNode = deviceNode;
		String udn = deviceNode.getProperty("UDN");
		uuid = UUID.getUuid(udn);
		Node serviceListNode = this.deviceNode.findNodeByTagName("serviceList", true, 1);
		if (serviceListNode != null) {
			List<Node> serviceNodes = serviceListNode.findNodesByTagName("service", true, 1);
			if (serviceNodes != null && serviceNodes.size() > 0) {
				for (Node serviceNode : serviceNodes) {
					UPnPService service = new UPnPService(this, serviceNode);
					services.add(service);
				}
			}
		}
		
		Node embeddedDeviceListNode = deviceNode.findNodeByTagName("deviceList", true, 1);
		if (embeddedDeviceListNode != null) {
			List<Node> embeddedDeviceNodes = embeddedDeviceListNode.findNodesByTagName("device", true, 1);
			if (embeddedDeviceNodes != null && embeddedDeviceNodes.size() > 0) {
				for (Node embeddedDeviceNode : embeddedDeviceNodes) {
					// The child gets this device as parent before updateDevice runs, so its own
					// children can already reach the root; it also shares this device's
					// description document.
					UPnPDevice embeddedDevice = new UPnPDevice(this);
					embeddedDevice.updateDevice(embeddedDeviceNode);
					embeddedDevice.setDescription(description);
					embeddedDevices.add(embeddedDevice);
				}
			}
		}
	}

	public String getUuid() {
		return uuid;
	}

	public void setUuid(String uuid) {
		this.uuid = uuid;
	}
	
	public int getEmbeddedDeviceCount() {
		return embeddedDevices.size();
	}
	
	public void getEmbeddedDevices(List<UPnPDevice> embeddedDevices) {
		embeddedDevices.addAll(this.embeddedDevices);
	}
	
	public UPnPDevice getEmbeddedDevice(int index) {
		return embeddedDevices.get(index);
	}
	
	/**
	 * Depth-first preorder: for children A (which has child A1) and B, the list gets A, A1, B;
	 * this device itself is not added.
	 */
	public void getAllExpandedEmbeddedDevices(List<UPnPDevice> embeddedDevices) {
		for (int i = 0; i < this.embeddedDevices.size(); i++) {
			UPnPDevice upnpDevice = this.embeddedDevices.get(i);
			recurseAdd(embeddedDevices, upnpDevice);
		}
	}
	
	private void recurseAdd(List<UPnPDevice> embeddedDevices, UPnPDevice device) {
		embeddedDevices.add(device);
		for (int i = 0; i < device.getEmbeddedDeviceCount(); i++) {
			UPnPDevice upnpDevice = device.getEmbeddedDevice(i);
			recurseAdd(embeddedDevices, upnpDevice);
		}
	}
	
	public void clearEmbeddedDevices() {
		embeddedDevices.clear();
	}

	public void removeEmbeddedDevice(UPnPDevice embeddedDevice) {
		embeddedDevices.remove(embeddedDevice);
	}

	public void addEmbeddedDevice(UPnPDevice embeddedDevice) {
		embeddedDevices.add(embeddedDevice);
	}
	
	public int getServiceCount() {
		return services.size();
	}
	
	public int getServices(List<UPnPService> services) {
		services.addAll(this.services);
		return this.services.size();
	}
	
	/**
	 * Returns the total added across this device and every descendant, for example 2 services here
	 * plus 1 in a single child gives 3.
	 */
	public int getServicesRecursive(List<UPnPService> services) {
		int ret = this.getServices(services);
		for (UPnPDevice embeddedDevice : embeddedDevices) {
			ret += embeddedDevice.getServicesRecursive(services);
		}
		return ret;
	}
	
	public void clearServices() {
		services.clear();
	}

	public void removeService(UPnPService service) {
		services.remove(service);
	}

	public void addService(UPnPService service) {
		services.add(service);
	}
	
	public void setProperty(String name, String value) {
		if (deviceNode != null) {
			deviceNode.setProperty(name, value);
		}
	}

	public String getProperty(String name) {
		return (deviceNode == null ? null : deviceNode.getProperty(name, true));
	}
	
	public StringMap getProperties() {
		return (deviceNode == null ? new StringMap() : deviceNode.getProperties());
	}
	
	public UPnPDevice getParent() {
		return parent;
	}
	
	/**
	 * Counts the steps up to the root: 0 for a root device, 1 for its direct child, 2 for a
	 * grandchild.
	 */
	public int getParentCount() {
		int ret = 0;
		UPnPDevice p = getParent();
		while (p != null) {
			ret++;
			p = p.getParent();
		}
		return ret;
	}
	
	/**
	 * Starts from this device, so it never returns null; a device without a parent is its own
	 * root.
	 */
	public UPnPDevice getRootDevice() {
		UPnPDevice p = this;
		while (p.getParent() != null) {
			p = p.getParent();
		}
		return p;
	}
	
	public Node getDeviceNode() {
		return deviceNode;
	}
	
	public HttpUrl getUrl() {
		HttpUrl url = null;
		UPnPDevice rootDevice = getRootDevice();
		if (rootDevice != null) {
			SSDPMessage ssdp = rootDevice.getSsdpMessage();
			if (ssdp != null) {
				url = ssdp.getUrl();
			}
		}
		return url;
	}
	
	public String manipulateUrl(String pathname) {
		String result = "";
		HttpUrl url = getUrl();
		if (pathname.startsWith("http://") || pathname.startsWith("https://")) {
			// an absolute address stays as it is
			result = pathname;
		} else if (url != null) {
			String path = pathname;
			if (!path.startsWith("/")) {
				path = "/" + path;
			}
			result = String.format("http://%s:%s%s", url.getHostname(), url.getPort(), path);
		}
		return result;
	}
	
	/**
	 * A free string map carried with the device; nothing in this class reads or fills it.
	 */
	public StringMap getExtras() {
		return extras;
	}
	
	public void setExtras(StringMap extras) {
		this.extras = extras;
	}
	
	public Bitmap getIcon() {
		return icon;
	}

	public void setIcon(Bitmap icon) {
		this.icon = icon;
	}
}
