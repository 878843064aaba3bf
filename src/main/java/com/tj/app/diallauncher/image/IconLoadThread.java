/*
 * Background worker that downloads device icons and files them under one IconNode per UPnPDevice.
 * Other threads queue URL jobs through requestIcon or requestIconNode, while run polls the queue,
 * fetches each URL with WebImageLoader and appends any decoded bitmap to the job's node before
 * notifying the listener. The node list and the job queue are shared across threads, and each is
 * guarded by locking on itself. Devices are matched by reference everywhere except in syncList.
 * The thread must be started with start and ends after quit.
 */
package com.tj.app.diallauncher.image;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.tj.app.diallauncher.upnp.UPnPDevice;

import java.util.Iterator;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;

public class IconLoadThread extends Thread {
    private static final String TAG = "IconLoadThread";
    /**
     * Nodes shared with the caller; every access in this class synchronizes on this list.
     */
    private final List<IconNode> iconList;
    /**
     * Pending downloads in FIFO order; code here also locks the queue object so scans and removals
     * see a stable set.
     */
    private final LinkedBlockingQueue<WorkingItem> queue = new LinkedBlockingQueue<WorkingItem>();
    private volatile boolean done;
    private OnIconUpdatedListener listener;

    private class WorkingItem {
        public IconNode iconNode;
        public String url;

        public WorkingItem(IconNode iconNode, String url) {
            this.iconNode = iconNode;
            this.url = url;
        }
    }

    public interface OnIconUpdatedListener {
        public void onIconUpdated(UPnPDevice device, Bitmap icon);
    }

    public IconLoadThread(List<IconNode> iconList) {
        this.iconList = iconList;
    }

    public IconLoadThread(
        List<IconNode> iconList,
        OnIconUpdatedListener listener)
    {
        this.iconList = iconList;
        this.listener = listener;
    }

    /**
     * The interrupt wakes run from its 10 ms sleep and ends the loop through InterruptedException.
     */
    public void quit() {
        done = true;
        interrupt();
    }

    public boolean hasIconNodeOrJob(UPnPDevice device) {
        synchronized (iconList) {
            for (IconNode iconNode : this.iconList) {
                if (iconNode.getDevice() == device) {
                    return true;
                }
            }
        }
        synchronized (queue) {
            for (WorkingItem workingItem : queue) {
                if (workingItem.iconNode.getDevice() == device) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Queues one job per URL, all for the same node, unless the device already has a node or a
     * pending job. The node is not added to iconList here, so getIconBitmap finds it only if it
     * was added elsewhere.
     */
    public void requestIconNode(IconNode iconNode, String[] url_list) {
        if (!hasIconNodeOrJob(iconNode.getDevice())) {
            synchronized (queue) {
                for (String url : url_list) {
                    queue.add(new WorkingItem(iconNode, url));
                }
            }
        }
    }

    /**
     * Drops only pending jobs for this exact node; a download that run has already taken still
     * completes and adds its bitmap.
     */
    public void cancelIconNode(IconNode iconNode) {
        synchronized (queue) {
            Iterator<WorkingItem> iter = queue.iterator();
            while (iter.hasNext()) {
                WorkingItem workingItem = iter.next();
                if (workingItem.iconNode == iconNode) {
                    iter.remove();
                }
            }
        }
    }

    /**
     * Keeps only nodes whose device is in the given list, and contains compares with equals rather
     * than by reference.
     */
    public void syncList(List<UPnPDevice> devices) {
        synchronized (iconList) {
            Iterator<IconNode> iter = iconList.iterator();
            while (iter.hasNext()) {
                IconNode iconNode = iter.next();
                if (!devices.contains(iconNode.getDevice())) {
                    iter.remove();
                }
            }
        }
    }

    /**
     * Reuses the device's node or creates and registers one, then always queues the URL, so
     * repeated calls with the same URL download it again.
     */
    public void requestIcon(UPnPDevice device, String url) {
        IconNode iconNode = null;

        synchronized (iconList) {
            for (IconNode node : iconList) {
                if (node.getDevice() == device) {
                    iconNode = node;
                    break;
                }
            }
            if (iconNode == null) {
                iconNode = new IconNode(device);
                iconList.add(iconNode);
            }
        }

        synchronized (queue) {
            WorkingItem workingItem = new WorkingItem(iconNode, url);
            queue.add(workingItem);
        }
    }

    public void removeIconNode(UPnPDevice device) {
        synchronized (iconList) {
            Iterator<IconNode> iter = iconList.iterator();
            while (iter.hasNext()) {
                IconNode iconNode = iter.next();
                if (iconNode.getDevice() == device) {
                    iter.remove();
                }
            }
        }
    }

    /**
     * Returns the shortest bitmap of the first node for the device, or null when there is no node
     * or it has no icons yet.
     */
    public Bitmap getIconBitmap(UPnPDevice device) {
        Bitmap result = null;

        synchronized (iconList) {
            for (IconNode iconNode : iconList) {
                if (iconNode.getDevice() == device) {
                    if (iconNode.getIconCount() > 0) {
                        result = iconNode.getSmallestIconBitmap();
                    }
                    break;
                }
            }
        }

        return result;
    }

    /**
     * Polls instead of blocking: it removes a job only when the queue is non-empty, because remove
     * throws on an empty queue, and otherwise it sleeps 10 ms. A failed or undecodable download is
     * only logged. interrupted clears the thread's interrupt flag, so an interrupt seen there
     * exits the loop quietly.
     */
    @Override
    public void run() {
        super.run();
        logd(TAG, " ++ start");
        try {
            while (!done && !interrupted()) {
                WorkingItem workingItem = null;
                synchronized (queue) {
                    if (queue.size() > 0) {
                        workingItem = queue.remove();
                    }
                }

                if (workingItem != null) {
                    logd(TAG, "try to get icon : %s", workingItem.url);
                    Bitmap bitmap = null;
                    BitmapFactory.Options opts = new BitmapFactory.Options();
                    opts.inSampleSize = 1;
                    try {
                        bitmap = WebImageLoader.loadBitmap(workingItem.url, opts);
                    } catch (Exception e) {
                        loge(TAG, "cannot load bitmap", e);
                    }
                    if (bitmap != null) {
                        workingItem.iconNode.addIconBitmap(bitmap);
                        // The listener runs on this worker thread, so code that touches views has
                        // to post back to the UI thread.
                        if (listener != null) {
                            listener.onIconUpdated(
                                workingItem.iconNode.getDevice(),
                                bitmap);
                        }
                    }
                } else {
                    Thread.sleep(10);
                }
            }
        } catch (InterruptedException e) {
            logd(TAG, "", e);
        }
    }

    public OnIconUpdatedListener getListener() {
        return listener;
    }

    public void setListener(OnIconUpdatedListener listener) {
        this.listener = listener;
    }

    public static void logd(String tag, String fmt, Object... args) {
    }

    public static void loge(String tag, String fmt, Throwable tr) {
    }
}
