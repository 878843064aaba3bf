/*
 * Collects the bitmaps downloaded for one UPnPDevice and picks among them by height. Every method
 * here that reads or adds icons locks the icon list, so the loader thread can add bitmaps while
 * other threads read.
 */
package com.tj.app.diallauncher.image;

import android.graphics.Bitmap;

import com.tj.app.diallauncher.upnp.UPnPDevice;

import java.util.ArrayList;
import java.util.List;

public class IconNode {
    private UPnPDevice device;
    private List<Bitmap> icons = new ArrayList<Bitmap>();

    public IconNode(UPnPDevice device) {
        this.device = device;
    }

    public int getIconCount() {
        synchronized (icons) {
            return icons.size();
        }
    }

    /**
     * Returns null instead of throwing when idx is negative or past the end.
     */
    public Bitmap getIconBitmap(int idx) {
        synchronized (icons) {
            return ((idx >= 0 && icons.size() > idx) ? icons.get(idx) : null);
        }
    }

    /**
     * Linear scan by height in which ties keep the earlier bitmap, and an empty list gives null.
     * For heights 48, 32 and 32, the first 32-pixel icon wins.
     */
    public Bitmap getSmallestIconBitmap() {
        Bitmap result = null;
        synchronized (icons) {
            for (Bitmap icon : icons) {
                if (result == null) {
                    result = icon;
                } else {
                    if (result.getHeight() > icon.getHeight()) {
                        result = icon;
                    }
                }
            }
        }
        return result;
    }

    public Bitmap getLargestIconBitmap() {
        Bitmap result = null;
        synchronized (icons) {
            for (Bitmap icon : icons) {
                if (result == null) {
                    result = icon;
                } else {
                    if (result.getHeight() < icon.getHeight()) {
                        result = icon;
                    }
                }
            }
        }
        return result;
    }

    /**
     * Returns the live list itself, so a caller that iterates it has to lock it the way the other
     * methods do.
     */
    public List<Bitmap> getIconBitmapList() {
        return icons;
    }

    public void addIconBitmap(Bitmap icon) {
        synchronized (icons) {
            icons.add(icon);
        }
    }

    public UPnPDevice getDevice() {
        return device;
    }

    public void setDevice(UPnPDevice device) {
        this.device = device;
    }
}
