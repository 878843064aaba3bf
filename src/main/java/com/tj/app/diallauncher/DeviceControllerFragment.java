/*
 * Lets the user drive a DIAL application on one UPnP device, chosen by the uuid argument. A status
 * button sends GET, a launch dialog sends POST with an optional body, and a stop dialog sends
 * DELETE to a path merged onto the app URL. Each target URL is the device's application URL
 * followed by the app name typed in the edit box. Requests go through a client pool that runs from
 * onCreateView to onDestroyView, and its callbacks post to a Handler that updates the response
 * view, toasts and snackbars. The app name, POST body and relative path are written to one
 * preferences file on every edit and restored when the view or dialog is built again.
 */
package com.tj.app.diallauncher;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.tj.app.diallauncher.base.common.http.HttpConstants;
import com.tj.app.diallauncher.base.common.http.HttpHeader;
import com.tj.app.diallauncher.base.common.http.HttpParseException;
import com.tj.app.diallauncher.base.common.http.HttpUrl;
import com.tj.app.diallauncher.base.common.http.HttpUtil;
import com.tj.app.diallauncher.base.common.http.MultipleHttpClientManager;
import com.tj.app.diallauncher.base.dialog.AlertDialogFragment;
import com.tj.app.diallauncher.data.UPnPDeviceListSingleton;
import com.tj.app.diallauncher.dial.DialContants;
import com.tj.app.diallauncher.upnp.UPnPDevice;

import java.net.SocketAddress;

public class DeviceControllerFragment extends Fragment {
    /**
     * Keys in the private preferences file that keeps the last app name, POST body and relative
     * path between views and dialogs.
     */
    private static final String PREF_NAME = "dial-launcher.pref";
    private static final String KEY_APP_NAME = "dial.appname";
    private static final String KEY_POST_PARAM = "dial.post.param";
    private static final String KEY_REL_PATH = "dial.relpath";
    private static final String ARG_UUID = "uuid";
    private static final int CONNECTION_TIMEOUT = 10000;
    private static final int SO_TIMEOUT = 5000;
    /**
     * Message what codes read by handler: senders put the text in obj and, for toasts and
     * snackbars, a length in arg1.
     */
    private static final int UID_SET_HTML_RESPONSE = 0;
    private static final int UID_TOAST = 1;
    private static final int UID_SNACKBAR = 2;
    /**
     * Ids that select the dialog built by openAlertDialog; any other id shows nothing.
     */
    private static final int DLG_POST = 0;
    private static final int DLG_DELETE = 1;
    private static final int DLG_EDIT = 2;
    private String uuid;
    private UPnPDevice device;
    private EditText appNameEdit;
    private TextView appUrl;
    private TextView responseText;
    private Button launchButton;
    private Button statusButton;
    private Button stopButton;
    private TextView appNamePreviewText;

    /**
     * Created once per fragment instance, started in onCreateView and stopped in onDestroyView;
     * every request goes through it.
     */
    private MultipleHttpClientManager clients;

    /**
     * Built without a Looper, so handleMessage runs on the thread that constructs the fragment;
     * network callbacks send messages here instead of touching views from their own thread.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // A request still running when the view went posts after onDestroyView: drop it.
            if (getView() == null) {
                return;
            }
            switch (msg.what) {
                case UID_SET_HTML_RESPONSE:
                    // obj holds markup from formatHttpResponse, whose escaping keeps response text
                    // from being read as tags.
                    responseText.setText(Html.fromHtml((String) msg.obj));
                    break;

                case UID_TOAST:
                    // arg1 == Toast.LENGTH_LONG means a long toast; any other value, including the 0
                    // every caller passes, gives a short one.
                    Toast.makeText(getContext(), (String) msg.obj, msg.arg1 == Toast.LENGTH_LONG ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show();
                    break;

                case UID_SNACKBAR:
                    // An arg1 matching neither Snackbar length shows an indefinite snackbar.
                    Snackbar.make(getView(), (String) msg.obj,
                            msg.arg1 == Snackbar.LENGTH_LONG ? Snackbar.LENGTH_LONG :
                                    (msg.arg1 == Snackbar.LENGTH_SHORT ? Snackbar.LENGTH_SHORT :
                                            Snackbar.LENGTH_INDEFINITE)).show();
                    break;
            }
        }
    };

    /**
     * The uuid travels in the arguments bundle, so onCreate can read it again when the system
     * recreates the fragment.
     */
    public static DeviceControllerFragment newInstance(String uuid) {
        DeviceControllerFragment fragment = new DeviceControllerFragment();
        Bundle args = new Bundle();
        args.putString(ARG_UUID, uuid);
        fragment.setArguments(args);
        return fragment;
    }

    public DeviceControllerFragment() {
        this.clients = new MultipleHttpClientManager(10, CONNECTION_TIMEOUT, SO_TIMEOUT);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments uuid stays null, and the lookup in onCreateView then decides what is
        // shown.
        if (getArguments() != null) {
            uuid = getArguments().getString(ARG_UUID);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_device_controller, container, false);

        appNameEdit = (EditText) root.findViewById(R.id.appNameEdit);
        appUrl = (TextView) root.findViewById(R.id.uuid);
        statusButton = (Button)root.findViewById(R.id.statusButton);
        launchButton = (Button)root.findViewById(R.id.launchButton);
        stopButton = (Button)root.findViewById(R.id.stopButton);
        responseText = (TextView) root.findViewById(R.id.responseResult);
        appNamePreviewText = (TextView) root.findViewById(R.id.appNamePreview);

        // Looked up again each time the view is created; with no device the placeholders are
        // shown, and getAppUrl drops the device part.
        device = UPnPDeviceListSingleton.getInstance().getDeviceByUuid(uuid);

        if (device == null) {
            appUrl.setText("(Empty)");
            getActivity().setTitle("(Empty)");
        } else {
            appUrl.setText(device.getExtras().getIgnoreCase(DialContants.EXTRA_APPLICATION_URL));
            getActivity().setTitle(device.getProperty("friendlyName"));
        }

        responseText.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                openAlertDialog(DLG_EDIT, inflater);
                // Returning false leaves the long click unconsumed.
                return false;
            }
        });

        String appName = getContext().getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
                .getString(KEY_APP_NAME, "");
        // Restored before the watcher is attached, so setting the saved text does not write it
        // straight back to the preferences.
        appNameEdit.setText(appName);
        updateAppNamePreview(appName);

        appNameEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                SharedPreferences.Editor editor = getContext().getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).edit();
                editor.putString(KEY_APP_NAME, editable.toString());
                // commit writes synchronously on every keystroke; the stored value only seeds the
                // box the next time the view is created.
                editor.commit();

                updateAppNamePreview(editable.toString());
            }
        });



        statusButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String url = getAppUrl();

                Snackbar.make(view, "GET : " + url, Snackbar.LENGTH_LONG).show();

                Log.d(MainActivity.TAG, "GET " + url);
                // GET carries no body; a URL that HttpUrl cannot parse raises HttpParseException,
                // which is reported as a toast through the handler.
                try {
                    sendHttpRequest(url, "GET", null);
                } catch (HttpParseException e) {
                    e.printStackTrace();
                    handler.sendMessage(handler.obtainMessage(UID_TOAST, 0, 0, "Error occurred..."));
                }
            }
        });
        launchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openAlertDialog(DLG_POST, inflater);
            }
        });

        stopButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openAlertDialog(DLG_DELETE, inflater);
            }
        });

        // Paired with stopWork in onDestroyView, so the pool works only while the view exists.
        clients.startWork();

        return root;
    }

    /**
     * Parses url, builds an HTTP/1.1 packet from the method and the URL's path and query, and
     * queues it on the pool with a callback. A null or empty parameter sends no body; otherwise
     * the body is the parameter's bytes in the platform default charset. Parse failures throw
     * before anything is queued; network failures arrive later in onError.
     */
    private void sendHttpRequest(String url, String method, String parameter) throws HttpParseException {
        HttpUrl httpUrl = new HttpUrl(url);
        clients.request(
                httpUrl.getInetSocketAddress(),
                HttpUrl.generateRequestPacket(httpUrl,
                        method,
                        httpUrl.getPathWithQuery(),
                        HttpConstants.VERSION_1_1,
                        null,
                        parameter == null || parameter.isEmpty() ? null : parameter.getBytes()),
                new MultipleHttpClientManager.HttpResponseHandler<Object>(null) {
                    @Override
                    public void onResponse(SocketAddress address, HttpHeader header, String body) {
                        // Callbacks run on the pool's thread, so results are posted: first the
                        // formatted response, then a toast with the status line.
                        StringBuffer sb = formatHttpResponse(header, body);

                        handler.sendMessage(
                                handler.obtainMessage(UID_SET_HTML_RESPONSE, sb.toString()));
                        handler.sendMessage(
                                handler.obtainMessage(UID_TOAST, 0, 0,  header.getFirstLine()));
                    }

                    @Override
                    public void onError(SocketAddress address, Throwable error) {
                        handler.sendMessage(
                                handler.obtainMessage(UID_TOAST, 0, 0, "Error occurred..."));
                        // The toast stays generic; the cause only reaches the log.
                        Log.e(MainActivity.TAG, "Http Request Error", error);
                    }
                }
        );
    }

    /**
     * Without a device the URL is the app name alone, which fails to parse, so a request reports
     * an error instead of being sent.
     */
    @NonNull
    private String getAppUrl() {
        return (device == null ? "" : device.getExtras().getIgnoreCase(DialContants.EXTRA_APPLICATION_URL))
                + appNameEdit.getEditableText().toString();
    }

    @NonNull
    private StringBuffer formatHttpResponse(HttpHeader header, String body) {
        StringBuffer sb = new StringBuffer();
        sb.append(HttpUtil.escapeXml(header.getFirstLine()));
        sb.append("<br />");
        for (String key : header.getFields().keySet()) {
            String value = header.getHeaderField(key);
            sb.append("<b>" + HttpUtil.escapeXml(key) + "</b>: ");
            sb.append(HttpUtil.escapeXml(value));
            sb.append("<br />");

        }
        sb.append("<br />");
        // Escape the body before inserting markup, or the added &nbsp; and <br /> would be escaped
        // too. Spaces and newlines are replaced because Html.fromHtml collapses whitespace; "a
        // b\nc" becomes "a&nbsp;&nbsp;b<br />c".
        sb.append(HttpUtil.escapeXml(body)
                .replaceAll(" ", "&nbsp;")
                .replaceAll("\n", "<br />")
        );
        return sb;
    }

    private void updateAppNamePreview(String value) {
        // An empty or null name shows the placeholder $(app name) instead of a blank preview.
        if (value == null || value.isEmpty())
            appNamePreviewText.setText("$(app name)");
        else
            appNamePreviewText.setText(value);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Drop queued UI messages first; handleMessage drops those that come later, so late
        // responses never touch destroyed views. Then stop the clients that onCreateView started.
        handler.removeCallbacksAndMessages(null);
        clients.stopWork();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }


    /**
     * Builds and shows one of three dialogs under the tag dlg, inflating with the inflater that
     * onCreateView received. An unknown id matches no case and shows nothing.
     */
    public void openAlertDialog(final int id, final LayoutInflater inflater) {
        switch (id) {
            case DLG_POST: {
                final AlertDialogFragment dialog = AlertDialogFragment.newInstance(getContext());
                dialog.setTitle("DIAL Launch");

                View view = inflater.inflate(R.layout.layout_dlg_post_parameter, null);
                final TextView label = (TextView) view.findViewById(R.id.label);
                final EditText parameter = (EditText) view.findViewById(R.id.parameter);
                final TextView textCount = (TextView) view.findViewById(R.id.textCount);

                label.setText("Parameter:");
                // Restored before the watcher is added, so the saved body is not rewritten, and
                // the counter starts at its length, for example 5 for hello.
                parameter.setText(getContext().getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
                        .getString(KEY_POST_PARAM, ""));
                textCount.setText("Length: " + parameter.length());

                parameter.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {}

                    @Override
                    public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {}

                    @Override
                    public void afterTextChanged(Editable editable) {
                        textCount.setText("Length: " + editable.length());

                        getContext().getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).edit()
                                .putString(KEY_POST_PARAM, editable.toString()).commit();
                    }
                });
                dialog.setView(view);

                dialog.setPositiveButton("Launch", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        String url = getAppUrl();

                        // The snackbar goes through the handler with LENGTH_SHORT in arg1, so it
                        // is shown after this click handler returns.
                        handler.sendMessage( handler.obtainMessage(UID_SNACKBAR, Snackbar.LENGTH_SHORT, 0, "POST : " + url));

                        try {
                            // An empty parameter sends the POST without a body.
                            sendHttpRequest(url, "POST", parameter.getEditableText().toString());
                        } catch (HttpParseException e) {
                            e.printStackTrace();
                            handler.sendMessage(handler.obtainMessage(UID_TOAST, 0, 0, "Error occurred..."));
                        }
                        dialogInterface.dismiss();
                    }
                });

                dialog.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                    }
                });

                dialog.show(getFragmentManager(), "dlg");
                break;
            }

            case DLG_DELETE: {
                final AlertDialogFragment dialog = AlertDialogFragment.newInstance(getContext());
                dialog.setTitle("DIAL Stop");
                // Reuses the POST layout with the counter hidden; the field holds a path that is
                // merged onto the app URL.
                View view = inflater.inflate(R.layout.layout_dlg_post_parameter, null);
                final TextView label = (TextView) view.findViewById(R.id.label);
                final EditText parameter = (EditText) view.findViewById(R.id.parameter);
                final TextView textCount = (TextView) view.findViewById(R.id.textCount);

                label.setText("Relative path (<link ... href=\"THIS VALUE\"> in status):");
                parameter.setText(getContext().getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
                        .getString(KEY_REL_PATH, ""));
                textCount.setVisibility(View.GONE);

                parameter.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                    }

                    @Override
                    public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                    }

                    @Override
                    public void afterTextChanged(Editable editable) {
                        getContext().getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).edit()
                                .putString(KEY_REL_PATH, editable.toString()).commit();
                    }
                });

                dialog.setView(view);

                dialog.setPositiveButton("Stop", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // The typed path is resolved against the app URL by mergeUrl, so it may be
                        // absolute or relative.
                        String url = mergeUrl(getAppUrl(), parameter.getEditableText().toString());

                        handler.sendMessage( handler.obtainMessage(UID_SNACKBAR, Snackbar.LENGTH_SHORT, 0, "DELETE : " + url));

                        try {
                            sendHttpRequest(url, "DELETE", null);
                        } catch (HttpParseException e) {
                            e.printStackTrace();
                            handler.sendMessage(handler.obtainMessage(UID_TOAST, 0, 0, "Error occurred..."));
                        }
                        dialogInterface.dismiss();
                    }
                });

                dialog.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                    }
                });

                dialog.show(getFragmentManager(), "dlg");
                break;
            }

            case DLG_EDIT: {
                final AlertDialogFragment dialog = AlertDialogFragment.newInstance(getContext());

                EditText edit = new EditText(getContext());
                // setTextIsSelectable exists from API 11; with the key listener cleared, the copy
                // can be selected but not typed into. Older versions get a plain editable field,
                // and its edits never reach responseText because only the text was copied.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    edit.setKeyListener(null);
                    edit.setTextIsSelectable(true);
                }
                edit.setText(responseText.getText());
                // Converts 10 dp to pixels; at density 2.0 this gives 20 px, and the cast
                // truncates any fraction.
                int px = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getResources().getDisplayMetrics());
                edit.setPadding(px, px, px, px);
                dialog.setView(edit);

                dialog.setPositiveButton("Close", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                    }
                });

                dialog.show(getFragmentManager(), "dlg");
                break;
            }
        }
    }

    public String mergeUrl(String url, String param) {
        String u = url;
        if (param.startsWith("/")) {
            // an absolute path replaces everything after the host part
            int schemeEnd = url.indexOf("://");
            int i = url.indexOf('/', schemeEnd >= 0 ? schemeEnd + 3 : 0);
            if (i >= 0) {
                u = url.substring(0, i) + param;
            } else {
                u = url + param;
            }
        } else {
            if (url.endsWith("/")) {
                u = url + param;
            } else {
                u = url + "/" + param;
            }
        }

        return u;
    }
}
