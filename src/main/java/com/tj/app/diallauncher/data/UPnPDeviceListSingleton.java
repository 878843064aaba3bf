/*
 * Process-wide holder of the discovered UPnP device list, created eagerly when the class loads.
 */
package com.tj.app.diallauncher.data;

import com.tj.app.diallauncher.upnp.UPnPDevice;

import java.util.ArrayList;
import java.util.List;

public class UPnPDeviceListSingleton {
    private static UPnPDeviceListSingleton instance = new UPnPDeviceListSingleton();
    private List<UPnPDevice> devices;

    public UPnPDeviceListSingleton() {
        devices = new ArrayList<UPnPDevice>();
    }

    public static UPnPDeviceListSingleton getInstance() {
        return instance;
    }

    public List<UPnPDevice> getDevices() {
        return devices;
    }

    /**
     * Replaces the contents in place under the list's own lock, so the list object returned by
     * getDevices stays the same and sees the new devices.
     */
    public void setDevices(List<UPnPDevice> devices) {
        synchronized (this.devices) {
            this.devices.clear();
            this.devices.addAll(devices);
        }
    }

    /**
     * Returns the first device whose uuid equals the given one, or null when none matches.
     */
    public UPnPDevice getDeviceByUuid(String uuid) {
        synchronized (devices) {
            for (UPnPDevice device : devices) {
                if (device.getUuid().equals(uuid)) {
                    return device;
                }
            }
        }
        return null;
    }
}
