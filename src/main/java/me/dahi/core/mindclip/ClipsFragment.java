/*
 * Lists saved reminders (clips). refreshContent reads them from SettingsFragment.current.getClips
 * as a JSON array string and gives each object's JSON text to a ClipAdapter. It may also start one
 * AsyncUserPost, guarded by AppStaticVariables.check_clips; that task's onResult stores the
 * returned array and refreshes again. deleteResult removes a clip locally only when its result
 * flag is true, and refreshes in either case. The static current field lets CategoryFragment
 * refresh this list after a save.
 */
package me.dahi.core.mindclip;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import com.devspark.appmsg.AppMsg;

import java.util.ArrayList;
import java.util.List;

import me.dahi.core.AppStaticVariables;
import me.dahi.core.R;
import me.dahi.core.SettingsFragment;
import me.dahi.core.mindclip.utils.AsyncDeletePost;
import me.dahi.core.mindclip.utils.AsyncUserPost;
import me.dahi.core.mindclip.views.AdapterFragment;
import me.dahi.core.mindclip.views.ClipAdapter;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ClipsFragment extends AdapterFragment implements AsyncDeletePost.IDeleteNotif, AsyncUserPost.ITaskCallback {

    /**
     * Assigned in onCreateView to the instance that last built its view. It is never cleared in
     * this class.
     */
    public static ClipsFragment current;

    private ImageButton BackButton;
    private RecyclerView ClipRecycler;

    public static ClipsFragment newInstance() {
        ClipsFragment fragment = new ClipsFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {}
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        current = this;
        View view = inflater.inflate(R.layout.fragment_clips, container, false);
        this.BackButton = (ImageButton)view.findViewById(R.id.button_back_category);
        this.ClipRecycler = (RecyclerView)view.findViewById(R.id.clips_recycler);
        this.ClipRecycler.setLayoutManager(new LinearLayoutManager(getActivity()));
        this.ClipRecycler.setAdapter(new ClipAdapter());

        BackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().getSupportFragmentManager().popBackStack();
            }
        });

        refreshContent();

        return view;
    }

    @Override
    public void refreshContent() {
        // Does nothing until onCreateView has bound the recycler, even though deleteResult and
        // onResult call this directly.
        if(ClipRecycler != null){
            List<String> clips = new ArrayList<>();
            try {
                // Each object is re-serialized with toString, so the adapter receives one JSON
                // text per clip. A malformed clips string is logged, and the list keeps only the
                // objects parsed before the error, possibly none.
                JSONArray array = new JSONArray(SettingsFragment.current.getClips());
                for (int i = 0; i < array.length(); i++){
                    JSONObject object = array.getJSONObject(i);
                    clips.add(object.toString());
                }
            } catch (JSONException e) {
                Log.e("Read clips failed", e.getMessage());
            }
            ClipAdapter adapter = (ClipAdapter)ClipRecycler.getAdapter();
            // The adapter is cleared before refilling, so a repeated refresh replaces the rows
            // instead of duplicating them.
            adapter.clearData();
            adapter.addData(clips);
            // The flag is cleared before the task starts, so the refreshContent call inside
            // onResult does not start another task. No further sync starts until something sets
            // the flag again.
            if(AppStaticVariables.check_clips){
                AppStaticVariables.check_clips = false;
                new AsyncUserPost(this).execute();
            }
        }
    }

    @Override
    public void deleteResult(boolean result, JSONObject to_delete) {
        if(SettingsFragment.current != null){
            if(result){
                SettingsFragment.current.deleteClip(to_delete);
            }else{
                AppMsg msg = AppMsg.makeText(getActivity(), "Bir hata oluştu", AppMsg.STYLE_ALERT).setLayoutGravity(Gravity.BOTTOM);
                msg.setDuration(3000);
                msg.show();
            }
            // Refreshes after a failed delete as well, so the list always matches the stored
            // clips.
            refreshContent();
        }
    }

    @Override
    public void onResult(JSONArray clips) {
        if(SettingsFragment.current != null){
            // Stores the fetched array first, so the refresh that follows reads the new clips from
            // SettingsFragment.current.
            SettingsFragment.current.saveClips(clips);
            refreshContent();
        }
    }
}
