/*
 * Shows a scrolling list of category names. If SettingsFragment.current already holds a non-empty
 * category list, that list is used; otherwise an AsyncCategoryPost task loads the names and
 * returns them through onResult. onCreateView binds the recycler and progress view before calling
 * refreshContent, which uses both directly. A loaded result fills the adapter and is also cached
 * on SettingsFragment.current, so later visits can skip the load.
 */
package me.dahi.core.mindclip;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import com.github.rahatarmanahmed.cpv.CircularProgressView;

import java.util.List;

import me.dahi.core.R;
import me.dahi.core.SettingsFragment;
import me.dahi.core.mindclip.utils.AsyncCategoryPost;
import me.dahi.core.mindclip.views.AdapterFragment;
import me.dahi.core.mindclip.views.CategoryAdapter;

public class CategoriesFragment extends AdapterFragment implements AsyncCategoryPost.ITaskCallback {
    /**
     * Set in onCreateView. onResult checks both this and TaskProgress for null before using them.
     */
    RecyclerView CategoryRecycler;
    CircularProgressView TaskProgress;

    private ImageButton BackButton;

    public static CategoriesFragment newInstance() {
        CategoriesFragment fragment = new CategoriesFragment();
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
        View view = inflater.inflate(R.layout.fragment_categories, container, false);

        CategoryRecycler = (RecyclerView)view.findViewById(R.id.categories_recycler);
        CategoryRecycler.setLayoutManager(new LinearLayoutManager(getActivity()));
        CategoryAdapter adapter = new CategoryAdapter();
        CategoryRecycler.setAdapter(adapter);

        this.BackButton = (ImageButton)view.findViewById(R.id.button_back_category);
        this.TaskProgress = (CircularProgressView)view.findViewById(R.id.progress_task);

        BackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().getSupportFragmentManager().popBackStack();
            }
        });

        // Must come after the recycler and progress view are bound, because refreshContent uses
        // them without checking.
        refreshContent();

        return view;
    }

    @Override
    public void onResult(List<String> categories) {
        if(TaskProgress != null)
            TaskProgress.setVisibility(View.INVISIBLE);
        // Clearing before adding means a repeated result replaces the list instead of appending to
        // it.
        if(CategoryRecycler != null){
            CategoryAdapter adapter = (CategoryAdapter)CategoryRecycler.getAdapter();
            adapter.clearData();
            adapter.addData(categories);
        }
        // Caching here means the next refreshContent finds a non-empty list and shows it without
        // starting another task.
        if(SettingsFragment.current != null){
            SettingsFragment.current.categories = categories;
        }
    }

    @Override
    public void refreshContent(){
        CategoryRecycler.setLayoutManager(new LinearLayoutManager(getActivity()));
        // With a non-empty cache, the spinner is hidden and a fresh adapter filled from the cache
        // replaces the current one. With an empty cache, the load starts, and the progress view is
        // hidden only once onResult runs.
        if(SettingsFragment.current.categories.size() > 0){
            TaskProgress.setVisibility(View.INVISIBLE);
            CategoryAdapter adapter = new CategoryAdapter();
            adapter.addData(SettingsFragment.current.categories);
            CategoryRecycler.setAdapter(adapter);
        }else{
            new AsyncCategoryPost(this).execute();
        }
    }
}
