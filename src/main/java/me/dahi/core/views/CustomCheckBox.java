/*
 * An image view that works as a checkbox. Each touch-down flips the checked state, swaps between
 * the filled and empty check images, and passes the new state to the listener if one is set.
 * setChecked sets the state and the image without calling the listener. isSelected reports this
 * state in place of the view's own selection.
 */
package me.dahi.core.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import me.dahi.core.R;

public class CustomCheckBox extends ImageView implements View.OnTouchListener{

    boolean selected = false;
    OnCheckedChangeListener listener;

    public CustomCheckBox(Context context) {
        super(context);
        // Each constructor registers the view as its own touch listener, so toggling works no
        // matter how the view is created.
        setOnTouchListener(this);
    }

    public CustomCheckBox(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnTouchListener(this);
    }

    public CustomCheckBox(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setOnTouchListener(this);
    }

    public void setChecked(boolean value) {
        selected = value;
        if (selected) {
            setImageResource(R.mipmap.check_filled);
        } else {
            setImageResource(R.mipmap.check_empty);
        }
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
            if (selected) {
                setImageResource(R.mipmap.check_empty);
                selected = false;
            } else {
                setImageResource(R.mipmap.check_filled);
                selected = true;
            }

            if (listener!=null) {
                listener.onChange(selected);
            }
        }

        // Returning false leaves the event unconsumed, so the view's normal touch handling still
        // receives it.
        return false;
    }

    public void setOnCheckedChangeListener(OnCheckedChangeListener listener) {
        this.listener = listener;
    }

    public interface OnCheckedChangeListener {
        public void onChange(boolean isChecked);
    }

    @Override
    public boolean isSelected() {
        return selected;
    }
}
