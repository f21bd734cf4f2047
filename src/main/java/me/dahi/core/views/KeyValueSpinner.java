package me.dahi.core.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Spinner;

/**
 * Spinner used with a KeyValueAdapter: it shows the values, and the adapter maps each position
 * to its key.
 */
public class KeyValueSpinner extends Spinner {

    public KeyValueSpinner(Context context) {
        super(context);
    }

    public KeyValueSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public KeyValueSpinner(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
