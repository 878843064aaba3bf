/*
 * Turns a list of UPnP devices into RecyclerView rows, each showing the device icon, its
 * friendlyName and its DIAL Application-URL. The adapter keeps the list object it is given, not a
 * copy, so the owner changes that list and then calls a notify method to redraw. Row clicks go to
 * the OnDeviceListEventListener, and a per-row popup menu opens the root device's SSDP location
 * link. ViewHolder caches the row's views and the device bound to it, and the click handlers read
 * that device when they fire.
 */
package com.tj.app.diallauncher;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.tj.app.diallauncher.base.action.ActivityUtil;
import com.tj.app.diallauncher.dial.DialContants;
import com.tj.app.diallauncher.upnp.UPnPDevice;

import java.util.List;

/**
 * {@link RecyclerView.Adapter} that can display a {@link UPnPDevice}.
 */
public class UPnPDeviceRecyclerViewAdapter extends RecyclerView.Adapter<UPnPDeviceRecyclerViewAdapter.ViewHolder> {

    /**
     * This is the same list object the caller passed in, and its size drives getItemCount.
     */
    private final List<UPnPDevice> devices;
    private final DeviceListFragment.OnDeviceListEventListener listener;
    private final Context context;

    public UPnPDeviceRecyclerViewAdapter(Context c, List<UPnPDevice> items, DeviceListFragment.OnDeviceListEventListener listener) {
        this.context = c;
        devices = items;
        this.listener = listener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.layout_listview_item, parent, false);
        return new ViewHolder(view);
    }

    /**
     * Called each time a row appears or is recycled, so every view and listener is reset here.
     */
    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {

        // Icons are scaled to a 32dp height; the width keeps the aspect ratio,
        // is capped at twice the height, and falls back to a square when it is 0.
        Bitmap icon = devices.get(position).getIcon();
        if(icon != null){
            // 32dp in pixels
            int fixed_height = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                    32,
                    context.getResources().getDisplayMetrics());

            // float cast avoids integer division
            int fixed_width = (int)(((float)fixed_height / icon.getHeight()) * icon.getWidth());

            // Example: at 2x density the height is 64 px. A 100x50 icon gives 128 and is kept; a
            // 300x50 icon gives 384 and is capped at 128; a 1x200 icon gives 0.32, which truncates
            // to 0 and becomes 64.
            if(fixed_width > 2 * fixed_height){
                fixed_width = 2 * fixed_height;
            }else if(fixed_width == 0){
                fixed_width = fixed_height;
            }

            // Scaling is redone on every bind, with filtering on for smoother edges.
            Bitmap scaled = Bitmap.createScaledBitmap(icon, fixed_width, fixed_height, true);
            holder.getIconImageView().setImageBitmap(scaled);
        }else{
            holder.getIconImageView().setImageResource(R.drawable.device_icon);// using device icon
        }

        // The click listeners read the holder's device when the click happens, so a recycled
        // holder always reports the device it currently shows.
        holder.setDevice(devices.get(position));
        holder.getTitle().setText(devices.get(position).getProperty("friendlyName"));
        // The subtitle is the Application-URL that MainActivity requires of every listed device.
        holder.getSubtitle().setText(devices.get(position).getExtras().getIgnoreCase(DialContants.EXTRA_APPLICATION_URL));
        holder.getBase().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onDeviceSelected(holder.getDevice());
            }
        });
        holder.getSubIconImageButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The menu is built anew on each tap, anchored to the tapped button.
                PopupMenu menu = new PopupMenu(context, v);
                MenuInflater inflater = menu.getMenuInflater();
                inflater.inflate(R.menu.menu_device, menu.getMenu());
                menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        boolean handled = false;

                        switch (item.getItemId()) {
                            case R.id.menu_description:
                                // The URL comes from the root device's SSDP location header,
                                // looked up case-insensitively. An empty or missing value opens
                                // nothing but still counts as handled.
                                String location = holder.getDevice().getRootDevice().getSsdpValueIgnoreCase("location");
                                if(!TextUtils.isEmpty(location)) {
                                    ActivityUtil.openLink(context, location);
                                }

                                handled = true;
                                break;
                        }

                        // Any other item returns false, reporting it as not handled.
                        return handled;
                    }
                });

                menu.show();
            }
        });
    }

    @Override
    public int getItemCount() {
        return devices.size();
    }

    /**
     * Holds the row's views, found once, and the device last bound to the row. Each view's tag
     * points back to this holder.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        private View base;
        private TextView title;
        private TextView subtitle;
        private ImageView iconImageView;
        private ImageButton subIconImageButton;

        private UPnPDevice device;

        public ViewHolder(View base) {
            super(base);
            this.base = base;

            title = (TextView) base.findViewById(R.id.text);
            subtitle = (TextView) base.findViewById(R.id.subtitle);
            iconImageView = (ImageView) base.findViewById(R.id.iconImage);
            subIconImageButton = (ImageButton) base.findViewById(R.id.subIconImage);

            base.setTag(this);
            title.setTag(this);
            subtitle.setTag(this);
            iconImageView.setTag(this);
            subIconImageButton.setTag(this);

            // Keeps the menu button from taking focus.
            subIconImageButton.setFocusable(false);
        }

        public View getBase() {
            return base;
        }

        public void setBase(View base) {
            this.base = base;
        }

        public TextView getTitle() {
            return title;
        }

        public void setTitle(TextView title) {
            this.title = title;
        }

        public TextView getSubtitle() {
            return subtitle;
        }

        public void setSubtitle(TextView subtitle) {
            this.subtitle = subtitle;
        }

        public ImageView getIconImageView() {
            return iconImageView;
        }

        public void setIconImageView(ImageView iconImageView) {
            this.iconImageView = iconImageView;
        }

        public ImageButton getSubIconImageButton() {
            return subIconImageButton;
        }

        public void setSubIconImageButton(ImageButton subIconImageButton) {
            this.subIconImageButton = subIconImageButton;
        }

        public UPnPDevice getDevice() {
            return device;
        }

        public void setDevice(UPnPDevice device) {
            this.device = device;
        }
    }
}
