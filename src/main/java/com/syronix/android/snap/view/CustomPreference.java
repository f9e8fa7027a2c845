/*
 * Every setter stores its value and calls notifyChanged, so onBindView runs again and rebuilds the
 * row's look from the fields. The switch is visible only when a CheckedChangeListener is set. That
 * listener sets the switch's state at bind time, and the ToggleListener then gets the user's later
 * changes. The loading flag swaps the summary text for the spinner.
 */
package com.syronix.android.snap.view;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;

import com.syronix.android.snap.R;

/**
 * A settings row: title, an optional switch (shown once a CheckedChangeListener is set, which
 * gives it its state when the row is bound), a summary text on the right, a loading spinner in
 * its place while loading, a "new" badge, and an optional link opened in the browser.
 */
public class CustomPreference extends Preference {

    public interface CheckedChangeListener {
        /**
         * Called on every bind with the row's key as tag, so the owner can set the switch's
         * checked state from its own store.
         */
        void onBindSwitch(Switch view, String tag);
    }

    public interface ToggleListener {
        void onToggle(boolean on);
    }

    private CheckedChangeListener checkedChangeListener;
    private ToggleListener toggleListener;
    private String summaryText;
    private String url;
    private boolean loading;
    private boolean newBadge;

    public CustomPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        setLayoutResource(R.layout.custom_preference);
    }

    public void setCheckedChangeListener(CheckedChangeListener listener) {
        checkedChangeListener = listener;
        notifyChanged();
    }

    public void setToggleListener(ToggleListener listener) {
        // No notifyChanged here: the toggle listener is only read when the switch changes, not at
        // bind time.
        toggleListener = listener;
    }

    public void setUrl(String url) {
        this.url = url;
        notifyChanged();
    }

    public void setSummaryText(String text) {
        summaryText = text;
        notifyChanged();
    }

    public boolean isLoading() {
        return loading;
    }

    public void showLoading() {
        loading = true;
        notifyChanged();
    }

    public void hideLoading() {
        loading = false;
        notifyChanged();
    }

    public void showNewBadge() {
        newBadge = true;
        notifyChanged();
    }

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);
        Switch switchView = (Switch) view.findViewById(R.id.pref_switch);
        // The old listener is removed before onBindSwitch sets the state, so restoring a recycled
        // row's checked value does not reach the toggle listener.
        switchView.setOnCheckedChangeListener(null);
        if (checkedChangeListener != null) {
            switchView.setVisibility(View.VISIBLE);
            checkedChangeListener.onBindSwitch(switchView, getKey());
            // Attached after the state is set, so only later changes, such as the user's taps,
            // call onToggle.
            switchView.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (toggleListener != null) {
                        toggleListener.onToggle(isChecked);
                    }
                }
            });
        } else {
            switchView.setVisibility(View.GONE);
        }
        TextView summary = (TextView) view.findViewById(R.id.pref_summary);
        summary.setText(summaryText);
        // The summary and the spinner share one place: exactly one of them is visible.
        summary.setVisibility(loading ? View.GONE : View.VISIBLE);
        view.findViewById(R.id.pref_loading).setVisibility(loading ? View.VISIBLE : View.GONE);
        view.findViewById(R.id.pref_badge).setVisibility(newBadge ? View.VISIBLE : View.GONE);
        View link = view.findViewById(R.id.pref_url);
        link.setVisibility(url == null ? View.GONE : View.VISIBLE);
        link.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The url is read when the link is tapped, so it is the value from the last
                // setUrl.
                v.getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
            }
        });
    }
}
