/*
 * Fragment base class with a refreshContent hook that does nothing by default. Callers can ask any
 * subclass to reload without knowing its type.
 */
package me.dahi.core.mindclip.views;

import android.support.v4.app.Fragment;

public class AdapterFragment extends Fragment {

    public void refreshContent() { }
}
