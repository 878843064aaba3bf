package com.tj.app.diallauncher;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.tj.app.diallauncher.data.UPnPDeviceListSingleton;
import com.tj.app.diallauncher.upnp.UPnPDevice;

/**
 * Shows UPnPDeviceListSingleton's list, one column as a list and more as a grid. Pulling it down
 * asks the hosting activity, an {@link OnDeviceListEventListener}, for a new search.
 */
public class DeviceListFragment extends Fragment {

    private static final String ARG_COLUMN_COUNT = "column-count";
    private int columnCount = 1;
    private OnDeviceListEventListener listener;
    private RecyclerView.Adapter<?> adapter;

    public interface OnDeviceListEventListener {
        void onDeviceSelected(UPnPDevice device);
        void onRequestRefreshList();
    }

    public static DeviceListFragment newInstance(int columnCount) {
        DeviceListFragment fragment = new DeviceListFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_COLUMN_COUNT, columnCount);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            columnCount = getArguments().getInt(ARG_COLUMN_COUNT);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_device_list, container, false);
        RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.list);
        recyclerView.setLayoutManager(columnCount <= 1 ? new LinearLayoutManager(getContext())
                : new GridLayoutManager(getContext(), columnCount));
        adapter = new UPnPDeviceRecyclerViewAdapter(getContext(),
                UPnPDeviceListSingleton.getInstance().getDevices(), listener);
        recyclerView.setAdapter(adapter);

        final SwipeRefreshLayout refresh = (SwipeRefreshLayout) view.findViewById(R.id.refresh);
        refresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // The search answers later through device events, so the indicator stops here.
                listener.onRequestRefreshList();
                refresh.setRefreshing(false);
            }
        });
        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        listener = (OnDeviceListEventListener) context;
    }

    /**
     * Does nothing before the view exists.
     */
    public void notifyDataSetChanged() {
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }
}
