/*
 * Wraps a platform AlertDialog in a support-library DialogFragment so it can be shown through a
 * fragment manager. Callers fill in the title, message, icon, custom view and up to two buttons
 * through the setters. onCreateDialog then copies whatever was set onto a fresh
 * AlertDialog.Builder and creates the dialog. Values have to be set before the fragment creates
 * its dialog, because later setter calls do not touch a dialog that already exists.
 */
package com.tj.app.diallauncher.base.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;
import android.view.View;

public class AlertDialogFragment extends DialogFragment {

    private CharSequence title;
    private CharSequence message;
    private int iconId;
    private Drawable iconDrawable;
    private ButtonInfo positive;
    private ButtonInfo negative;
    private View view;

    /**
     * Pairs the text and click listener for one dialog button until the builder applies them.
     */
    public static class ButtonInfo {
        public String text;
        public DialogInterface.OnClickListener listener;
    }

    public AlertDialogFragment() {
    }

    public static AlertDialogFragment newInstance(Context context) {
        return new AlertDialogFragment();
    }

    public static AlertDialogFragment newInstance(Context context, int builderType) {
        return new AlertDialogFragment();
    }

    /**
     * Uses the hosting activity as the context, so it only works while the fragment is attached,
     * as it is during onCreateDialog.
     */
    private AlertDialog.Builder createBuilder() {
        return new AlertDialog.Builder(getActivity());
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = createBuilder();

        return buildCustom(builder);
    }

    /**
     * Applies only the parts that were set: an empty or null title or message is skipped, and so
     * are a zero icon id and a null drawable, view or button. When both icon forms were set, the
     * drawable is applied second and so replaces the resource icon.
     */
    private Dialog buildCustom(AlertDialog.Builder builder) {
        if (!TextUtils.isEmpty(title)) {
            builder.setTitle(title);
        }
        if (!TextUtils.isEmpty(message)) {
            builder.setMessage(message);
        }
        if (iconId != 0) {
            builder.setIcon(iconId);
        }
        if (iconDrawable != null) {
            builder.setIcon(iconDrawable);
        }
        if (view != null) {
            builder.setView(view);
        }
        if (positive != null) {
            builder.setPositiveButton(positive.text, positive.listener);
        }
        if (negative != null) {
            builder.setNegativeButton(negative.text, negative.listener);
        }

        return builder.create();
    }

    public void setTitle(CharSequence title) {
        this.title = title;
    }

    public void setMessage(CharSequence message) {
        this.message = message;
    }

    /**
     * Each call replaces any earlier positive button with a new ButtonInfo; setNegativeButton
     * works the same way.
     */
    public void setPositiveButton(String text, DialogInterface.OnClickListener listener) {
        positive = new ButtonInfo();
        positive.text = text;
        positive.listener = listener;
    }

    public void setNegativeButton(String text, DialogInterface.OnClickListener listener) {
        negative = new ButtonInfo();
        negative.text = text;
        negative.listener = listener;
    }

    public void setIcon(int resourceId) {
        this.iconId = resourceId;
    }

    public void setIcon(Drawable drawable) {
        this.iconDrawable = drawable;
    }

    public void setView(View view) {
        this.view = view;
    }
}
