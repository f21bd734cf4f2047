/*
 * Moves and fades an overlay view as a RecyclerView scrolls. It calls expanded() once the total
 * scroll reaches expand_height, and collapsed() once it falls back to collapse_height.
 * runStartAnim runs a 40-step AsyncTask that scrolls the list and raises the overlay's bottom
 * margin, then enlarges a trailing blank view so the content fills the screen. reset returns the
 * scroll state to its starting values for reuse.
 */
package me.dahi.core.views;

import android.os.AsyncTask;
import android.support.v7.widget.RecyclerView;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import me.dahi.core.AppStaticVariables;
import me.dahi.core.R;

public abstract  class OnBottomListener extends RecyclerView.OnScrollListener {


    /**
     * The caller sets FadeView and the three heights before scrolling starts.
     */
    public FrameLayout FadeView;
    public int current_offset = 0;
    public int collapse_height;
    public int expand_height;
    public int fade_out_height;

    /**
     * Running total of vertical scroll in pixels, which every threshold is compared against.
     */
    int scroll_sum = 0;
    int initial_margin;
    boolean expanded = false;
    boolean collapsed = false;
    boolean init = true;

    @Override
    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        super.onScrolled(recyclerView, dx, dy);
        scroll_sum = scroll_sum + dy;

        // The collapse check is skipped until init has been cleared. collapsed() fires only once
        // until reset, and it is passed whether expansion had already happened.
        if(!init){
            if(scroll_sum <= collapse_height) {
                if(!collapsed) {
                    collapsed = true;
                    FadeView.findViewById(R.id.button_action).setEnabled(true);
                    collapsed(expanded);
                }
            }
        }

        // After either callback has fired, the overlay stops tracking the scroll.
        if(expanded || collapsed)
            return;

        // Moves the overlay opposite to the scroll and records the total shift in current_offset.
        FadeView.offsetTopAndBottom(-dy);
        current_offset = current_offset - dy;

        // Above fade_out_height the overlay is invisible and its button is disabled. At
        // expand_height the button is re-enabled and expanded() fires once.
        if(scroll_sum > fade_out_height) {
            FadeView.setAlpha(0f);
            FadeView.findViewById(R.id.button_action).setEnabled(false);
            if(scroll_sum >= expand_height) {
                expanded = true;
                FadeView.findViewById(R.id.button_action).setEnabled(true);
                expanded();
            }
        }
        else {
            if(scroll_sum > fade_out_height - 100){
                // Linear fade across the last 100 pixels: with fade_out_height 500 and scroll_sum
                // 450, alpha is 0.5. The first pass through this band only clears init and leaves
                // the button enabled.
                float alpha =  (float) (fade_out_height - scroll_sum) / (float) 100;
                FadeView.setAlpha(alpha);
                if(init) {
                    init = false;
                }
                else{
                    FadeView.findViewById(R.id.button_action).setEnabled(false);
                }
            }
            else { FadeView.findViewById(R.id.button_action).setEnabled(true); FadeView.setAlpha(1f);}
        }

    }
    public abstract void expanded();
    public abstract void collapsed(boolean expand);

    /**
     * Splits VisibleHeight into 40 integer steps. For example, 1000 gives 25 per step, while 1010
     * also gives 25, losing the remainder.
     */
    public void runStartAnim(int VisibleHeight, RecyclerView recyclerView, FrameLayout.LayoutParams fade_params,RelativeLayout last_blank) {
        StartTask task = new StartTask();
        task.bound = 40;
        task.margin = VisibleHeight / task.bound;
        task.fade_params = fade_params;
        task.last_blank = last_blank;
        task.recyclerView = recyclerView;
        task.manager = (PreCachingLayoutManager) recyclerView.getLayoutManager();
        task.execute();
    }

    class StartTask extends AsyncTask {
        int step = 0;
        int bound = 0;
        int margin = 0;
        RecyclerView recyclerView;
        FrameLayout.LayoutParams fade_params;
        RelativeLayout last_blank;
        PreCachingLayoutManager manager;

        @Override
        protected Object doInBackground(Object[] params) {
            // Sleeps 10 ms per step, about 400 ms in total, and ignores interrupts.
            while (step < bound)
            {
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                }
                step ++;
                publishProgress();
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(Object[] values) {
            // Runs on the UI thread. It scrolls item 0 to an offset taken from the current step
            // and adds one step's margin to the overlay.
            manager.scrollToPositionWithOffset(0, -(step * margin));
            fade_params.bottomMargin = fade_params.bottomMargin + margin;
            super.onProgressUpdate(values);
        }

        @Override
        protected void onPostExecute(Object o) {
            initial_margin = fade_params.bottomMargin;

            int height = 0;

            // Sums the heights of the laid-out children. If the sum is below screen height plus
            // list height minus the blank's height, the blank grows by the shortfall: with screen
            // 1920, list 1600, blank 200 and children totalling 3000, it grows by 320.
            for(int i =0;i<manager.getChildCount();i++) {
                height = height + manager.getChildAt(i).getHeight();
            }

            int optimal_height = (int) (AppStaticVariables.ScreenHeight +recyclerView.getHeight()) - last_blank.getHeight();

            if(height < optimal_height) {
                int add = optimal_height - height;
                last_blank.getLayoutParams().height = last_blank.getLayoutParams().height + add;
            }

            super.onPostExecute(o);
        }
    }

    /**
     * Clears the scroll state so a new scroll sequence starts from the init phase. The public
     * heights and FadeView are kept.
     */
    public void reset(){
        current_offset = 0;
        scroll_sum = 0;
        initial_margin = 0;
        expanded = false;
        collapsed = false;
        init = true;
    }
}
