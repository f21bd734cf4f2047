/*
 * A drawer fragment that builds a fixed menu of NavigationItem rows and reports clicks to its host
 * activity through NavigationDrawerCallbacks. It also starts a settings screen from a button. The
 * host must call setUp with the DrawerLayout before setController, because setController closes
 * the drawer at once. openDrawer and the close listener swap which child of ContentFrame is on
 * top. The selected row position survives recreation through the saved instance state.
 */
package me.dahi.core.views;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.DrawerLayout;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import me.dahi.core.AppStaticVariables;
import me.dahi.core.R;
import me.dahi.core.SettingsFragment;
import me.dahi.core.entities.NavigationItem;

public class NavigationDrawerFragment extends Fragment{

    /**
     * Shared preference tracking whether the user has already seen the drawer; until then
     * the drawer is opened on setup.
     */
    private static final String PREF_USER_LEARNED_DRAWER = "navigation_drawer_learned";

    /**
     * A pointer to the current callbacks instance (the Activity).
     */
    private NavigationDrawerCallbacks mCallbacks;

    private DrawerLayout mDrawerLayout;

    private ListView mDrawerListView;
    private View mFragmentContainerView;

    /**
     * Restored in onCreate, written back in onSaveInstanceState, and re-checked on the list in
     * onCreateView.
     */
    private int mCurrentSelectedPosition = 0;

    /**
     * Read once in onCreate. When false, setUp opens the drawer automatically unless the fragment
     * is being restored.
     */
    private boolean mUserLearnedDrawer;

    /**
     * ControllerImage, OtherContainer and ContentFrame are all set by setController. ContentFrame
     * is the parent whose child order decides whether the drawer or OtherContainer is drawn on
     * top.
     */
    private ImageView ControllerImage;
    private FrameLayout OtherContainer;
    private FrameLayout ContentFrame;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //     Read in the flag indicating whether or not the user has demonstrated awareness of
        //     the drawer. See PREF_USER_LEARNED_DRAWER for details.
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
        mUserLearnedDrawer = sp.getBoolean(PREF_USER_LEARNED_DRAWER, false);
        // A restored instance also sets mFromSavedInstanceState, which stops setUp from
        // auto-opening the drawer after a rotation.
        if(savedInstanceState != null) {
            mCurrentSelectedPosition = savedInstanceState.getInt(STATE_SELECTED_POSITION);
            mFromSavedInstanceState = true;
        }

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Indicate that this fragment would like to influence the set of actions in the action bar.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        RelativeLayout drawer = (RelativeLayout) inflater.inflate(R.layout.fragment_navigation_drawer, container, false);
        mDrawerListView = (ListView) drawer.findViewById(R.id.drawer_list_view);
        // Passes the adapter's object, a NavigationItem, to selectItem, which then goes to the
        // host callback.
        mDrawerListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                selectItem(position,parent.getItemAtPosition(position));
            }
        });

        // Resources come from the shared activity reference, not from getActivity().
        Resources res = AppStaticVariables.activity.getResources();
        List<NavigationItem> menuItemList = new ArrayList<NavigationItem>();

        // Contact and message rows are added only when a SIM is present. Without one, every later
        // row moves up two positions, so positions do not identify a menu entry.
        if(AppStaticVariables.sim_exist) {
            menuItemList.add(new NavigationItem(R.mipmap.ic_call,res.getString(R.string.title_contact),res.getString(R.string.command_contact),0));
            menuItemList.add(new NavigationItem(R.mipmap.ic_messaging,res.getString(R.string.title_message),res.getString(R.string.command_message),1));
        }
        menuItemList.add(new NavigationItem(R.mipmap.ic_action_node,res.getString(R.string.title_social),res.getString(R.string.command_social),2));
        menuItemList.add(new NavigationItem(R.mipmap.ic_news,res.getString(R.string.title_news),res.getString(R.string.command_news),4));
        menuItemList.add(new NavigationItem(R.mipmap.ic_weather,res.getString(R.string.title_weather),res.getString(R.string.command_weather),5));
        menuItemList.add(new NavigationItem(R.mipmap.ic_coins,res.getString(R.string.title_currency),res.getString(R.string.command_currency),6));
        menuItemList.add(new NavigationItem(R.mipmap.ic_bell,res.getString(R.string.title_alarm),res.getString(R.string.command_alarm),7));
        menuItemList.add(new NavigationItem(R.mipmap.ic_alarm,res.getString(R.string.title_timer),res.getString(R.string.command_timer),9));
        menuItemList.add(new NavigationItem(R.mipmap.ic_clapper_board,"Etkinlik Ekle","etkinlik ekle",17));
        menuItemList.add(new NavigationItem(R.mipmap.ic_repeat_all,res.getString(R.string.title_translate),res.getString(R.string.command_translate),10));
        menuItemList.add(new NavigationItem(R.mipmap.ic_map_location,res.getString(R.string.title_poi),res.getString(R.string.command_poi),11));
        menuItemList.add(new NavigationItem(R.mipmap.ic_clapper_board,res.getString(R.string.title_film),res.getString(R.string.command_film),12));
        menuItemList.add(new NavigationItem(R.mipmap.ic_view_medium,res.getString(R.string.title_apps),res.getString(R.string.command_apps),3));
        menuItemList.add(new NavigationItem(R.mipmap.ic_clapper_board,"Bluetooth A\u00e7","bluetooth a\u00e7",13));
        menuItemList.add(new NavigationItem(R.mipmap.ic_clapper_board,"Foto\u011fraf \u00c7ek","foto\u011fraf \u00e7ek",14));
        menuItemList.add(new NavigationItem(R.mipmap.ic_clapper_board,"Selfie \u00c7ek","selfie \u00e7ek",15));
        menuItemList.add(new NavigationItem(R.drawable.ic_flash_light,"Fener A\u00e7","fener a\u00e7",16));
        menuItemList.add(new NavigationItem(R.mipmap.ic_clapper_board,"GPS A\u00e7","gps a\u00e7",17));
        menuItemList.add(new NavigationItem(R.mipmap.ic_alarm_clock,res.getString(R.string.title_clock),res.getString(R.string.command_clock),8));

        try
        {
            Random randomizer = new Random();
            // Picks an index from 0 to 12. The list always holds at least 17 entries (19 with a
            // SIM), so the index is in range. The chosen entry's command becomes the activity's
            // hint text.
            int num = randomizer.nextInt(13);
            NavigationItem item = menuItemList.get(num);
            String hint_text = item.command;
            AppStaticVariables.activity.hint_text = hint_text;
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        mDrawerListView.setAdapter(new NavigationAdapter(menuItemList));
        // Marks the restored or default position as checked once the adapter exists.
        mDrawerListView.setItemChecked(mCurrentSelectedPosition, true);

        LinearLayout SettingButton = (LinearLayout) drawer.findViewById(R.id.button_setting);
        // Calls stopFlow on the activity before swapping screens. It then replaces frame_content
        // with a SettingsFragment tagged SETTING_TAG, using custom animations. The transaction
        // goes on the back stack so Back returns to the previous screen.
        SettingButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppStaticVariables.activity.stopFlow(false, true);
                SettingsFragment fragment = SettingsFragment.newInstance();
                FragmentManager sfragmentManager = AppStaticVariables.activity.getSupportFragmentManager();
                FragmentTransaction fragmentTransaction = sfragmentManager.beginTransaction();
                fragmentTransaction.setCustomAnimations(R.anim.enter,R.anim.exit,R.anim.pop_enter,R.anim.pop_exit);
                fragmentTransaction.replace(R.id.frame_content,fragment,"SETTING_TAG");
                fragmentTransaction.addToBackStack(null);
                fragmentTransaction.commit();
            }
        });

        return drawer;
    }

    /**
     * Returns false until setUp has supplied the DrawerLayout.
     */
    public boolean isDrawerOpen() {
        return mDrawerLayout != null && mDrawerLayout.isDrawerOpen(mFragmentContainerView);
    }

    /**
     * Users of this fragment must call this method to set up the navigation drawer interactions.
     *
     * @param fragmentId   The android:id of this fragment in its activity's layout.
     * @param drawerLayout The DrawerLayout containing this fragment's UI.
     */
    public void setUp(int fragmentId, DrawerLayout drawerLayout) {
        // Needs the activity's view hierarchy to exist. The view found here is the one opened and
        // closed by every drawer call in this class.
        mFragmentContainerView = getActivity().findViewById(fragmentId);
        mDrawerLayout = drawerLayout;

        if(!mUserLearnedDrawer && !mFromSavedInstanceState) {
            mDrawerLayout.openDrawer(mFragmentContainerView);
        }
        // Any touch on the DrawerLayout closes the drawer. Returning false leaves the touch
        // unconsumed, so normal handling continues.
        mDrawerLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                mDrawerLayout.closeDrawer(mFragmentContainerView);
                return false;
            }
        });

        mDrawerLayout.setDrawerListener(new DrawerLayout.DrawerListener() {
            @Override
            public void onDrawerSlide(View view, float v) {

            }

            @Override
            public void onDrawerOpened(View view) {

            }

            @Override
            public void onDrawerClosed(View view) {
                // Puts OtherContainer back on top after the drawer closes, undoing openDrawer,
                // which raised mDrawerLayout. It relies on setController having set ContentFrame.
                ContentFrame.bringChildToFront(OtherContainer);
            }

            @Override
            public void onDrawerStateChanged(int i) {

            }
        });
    }
    private boolean mFromSavedInstanceState;
    private static final String STATE_SELECTED_POSITION = "selected_navigation_drawer_position";

    /**
     * Records the position, checks the row, closes the drawer, then notifies the host. The null
     * checks let it run before setUp or after detach without failing.
     */
    private void selectItem(int position,Object item) {
        mCurrentSelectedPosition = position;
        if (mDrawerListView != null) {
            mDrawerListView.setItemChecked(position, true);
        }
        if (mDrawerLayout != null) {
            mDrawerLayout.closeDrawer(mFragmentContainerView);
        }
        if (mCallbacks != null) {
            mCallbacks.onNavigationDrawerItemSelected(item);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // A host that does not implement the callback interface fails at attach time with this
            // message.
            mCallbacks = (NavigationDrawerCallbacks) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException("Activity must implement NavigationDrawerCallbacks.");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so that selections after detach do not reach the old activity.
        mCallbacks = null;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(STATE_SELECTED_POSITION, mCurrentSelectedPosition);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    public interface NavigationDrawerCallbacks {
        /**
         * Called when an item in the navigation drawer is selected.
         */
        void onNavigationDrawerItemSelected(Object item);
    }

    /**
     * Requires setUp to have run first, because closeDrawer uses mDrawerLayout and
     * mFragmentContainerView. The controller's touch listener toggles the drawer on each touch
     * event it receives, and it returns false so the event is not consumed.
     */
    public void setController(ImageView controller,FrameLayout OtherContainer,FrameLayout ContentFrame){
        this.ControllerImage = controller;
        this.ContentFrame= ContentFrame;
        this.OtherContainer = OtherContainer;
        closeDrawer();
        ControllerImage.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if(isDrawerOpen())
                    closeDrawer();
                else
                    openDrawer(v);
                return false;
            }
        });

    }

    /**
     * Raises the DrawerLayout inside ContentFrame before opening, so the drawer appears above
     * OtherContainer. It then hides the keyboard using the window token of the touched view.
     */
    public void openDrawer(View v)
    {
        ContentFrame.bringChildToFront(mDrawerLayout);
        mDrawerLayout.openDrawer(mFragmentContainerView);
        AppStaticVariables.activity.closeKeyboard(v.getWindowToken());
    }

    public void closeDrawer(){
        mDrawerLayout.closeDrawer(mFragmentContainerView);
    }
}
