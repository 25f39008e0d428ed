/*
 * Binds a checkbox preference as usual, then switches its title view out of single-line mode so a
 * long title wraps instead of being cut off.
 */
package com.ObdaVik.AttackonTitan.Mp3Lyrics;

import android.content.Context;
import android.support.v7.preference.CheckBoxPreference;
import android.support.v7.preference.PreferenceViewHolder;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A {@link CheckBoxPreference} whose title may span several lines.
 */
public class CustomCheckboxPreference extends CheckBoxPreference {
    /**
     * Each constructor passes its arguments unchanged to the matching CheckBoxPreference
     * constructor, so this class can be created in code or inflated from XML like the base class.
     */
    public CustomCheckboxPreference(Context context) {
        super(context);
    }

    public CustomCheckboxPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomCheckboxPreference(Context context,
                                    AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public CustomCheckboxPreference(Context context,
                                    AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    public final void onBindViewHolder(PreferenceViewHolder holder) {
        // The base binding runs first, so the title is changed only after the base class has bound
        // the view.
        super.onBindViewHolder(holder);
        TextView titleView = ((TextView)holder.findViewById(android.R.id.title));
        // A layout without android.R.id.title yields null here, and the title is then left as it
        // is.
        if (titleView != null) {
            titleView.setSingleLine(false);
        }
    }
}
