/*
 * Wraps a root view and looks up its descendants by id, returning them already cast to common
 * widget types so callers avoid repeated findViewById casts.
 */
package com.tj.app.diallauncher.base.view;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

public class ViewHolder {
    private View base;

    public ViewHolder(View base) {
        this.base = base;
    }

    public View findView(int id) {
        return this.base.findViewById(id);
    }

    /**
     * Each typed finder returns null when no view has the id, and throws ClassCastException when
     * the view found is not of the requested type.
     */
    public ViewGroup findViewGroup(int id) {
        return (ViewGroup) (this.base.findViewById(id));
    }

    public EditText findEditText(int id) {
        return (EditText) (this.base.findViewById(id));
    }

    public TextView findTextView(int id) {
        return (TextView) (this.base.findViewById(id));
    }

    public Button findButton(int id) {
        return (Button) (this.base.findViewById(id));
    }

    public CheckBox findCheckBox(int id) {
        return (CheckBox) (this.base.findViewById(id));
    }

    public Spinner findSpinner(int id) {
        return (Spinner) (this.base.findViewById(id));
    }

    public SeekBar findSeekBar(int id) {
        return (SeekBar) (this.base.findViewById(id));
    }

    public View getBase() {
        return base;
    }
}
