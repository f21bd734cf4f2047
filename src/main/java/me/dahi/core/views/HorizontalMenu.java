/*
 * A scrolling row of tappable cells built from lists of texts and image paths. Setting either list
 * rebuilds every cell at once as text, image or icon-and-text cells, depending on which lists hold
 * entries. A tap selects that cell, unselects the others, gives the listener the index and a tag
 * string, and then stores the index in current_index. Images load through the shared Picasso
 * instance and are scaled to the carousel height with their aspect ratio kept. Tags starts unset,
 * so setTags must be called before a tap reaches a cell while a listener is set.
 */
package me.dahi.core.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.squareup.picasso.Transformation;

import java.util.ArrayList;
import java.util.List;

import me.dahi.core.AppStaticVariables;
import me.dahi.core.R;

/**
 * Class for horizontal menu
 */
public class HorizontalMenu extends HorizontalScrollView {

    /**
     * linearlayout with all content
     */
    private LinearLayout layout;

    /**
     * arrays with images paths as values
     */
    private List<String> Images;

    /**
     * array with strings as values
     */
    private List<String> Texts;

    /**
     * array with tags
     */
    private List<String> Tags;

    /**
     * context
     */
    private Context context;

    /**
     * listener for item
     */
    private OnItemSelectedListener listener;

    /**
     * current selected index
     */
    public int current_index;

    /**
     * Turns on the indicator under the selected cell and the dimming of unselected cells. It is
     * read at each selection change.
     */
    public boolean show_indicator = false;

    /**
     * Added after a space to the tag passed to the listener: tag "a" with tail "b" gives "a b".
     */
    public String tag_tail = "";

    /**
     * Built once in init and used by every image load.
     */
    private Transformation transformation;

    /**
     * constructor;
     */
    public HorizontalMenu(Context context) {
        super(context);
        init(context);
    }

    /**
     * constructor
     */
    public HorizontalMenu(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public HorizontalMenu(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    /**
     * method for init components
     * @param context context
     */
    private void init(Context context) {
        this.context=context;

        setHorizontalScrollBarEnabled(false);

        // Texts and Images start empty so dataSetChanged can read their sizes before any setter
        // runs. Tags is not created here.
        Texts = new ArrayList<String>();
        Images = new ArrayList<String>();

        layout = new LinearLayout(context);
        layout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        layout.setOrientation(LinearLayout.HORIZONTAL);


        transformation = new Transformation() {

            @Override
            public Bitmap transform(Bitmap source) {
                int targetHeight = (int)getResources().getDimension(R.dimen.carousel_image_height);

                // The width follows the height through the source's ratio. A 200 by 100 source has
                // a ratio of 0.5, so a target height of 60 gives a width of 120.
                double aspectRatio = source.getHeight() / (double) source.getWidth();
                int targetWidth = (int) (targetHeight / aspectRatio);

                Log.d("Picasso", "targetWidth -- " + targetWidth);
                Log.d("Picasso", "aspectRatio -- " + aspectRatio);
                Log.d("Picasso", "targetHeight -- " + targetHeight);

                float relativity = targetHeight / source.getHeight() * (targetWidth / source.getWidth());

                Log.d("Picasso", "relativity -- " + relativity);

                Bitmap result = Bitmap.createScaledBitmap(source, targetWidth, targetHeight, false);
                if (result != source) {
                    // Same bitmap is returned if sizes are the same
                    source.recycle();
                }
                return result;
            }

            @Override
            public String key() {
                // Picasso uses this key to tell this transformation's results apart in its cache.
                return "transformation desiredWidth";
            }
        };

        // The scroll view holds only this inner layout, whose children are the cells in index
        // order.
        this.addView(layout);
    }

    /**
     * listener for click on item
     */
    public static interface OnItemSelectedListener {
        public void itemSelected(HorizontalMenu picker, int index, String tag);
    }

    /**
     * set up array of strings
     * @param texts array of strings
     */
    public void setTexts(List<String> texts) {
        // The list is kept by reference, and the row is rebuilt from it at once.
        this.Texts = texts;
        dataSetChanged();
    }

    /**
     * set up array of images paths
     * @param images array of images paths
     */
    public void setImages(List<String> images) {
        this.Images = images;
        dataSetChanged();
    }

    /**
     * set tags for items
     * @param tags array of tags
     */
    public void setTags(List<String> tags) {
        // Only stored, with no rebuild, because tags are read when a cell is tapped.
        this.Tags = tags;
    }

    /**
     * update data of items
     */
    private void dataSetChanged() {
        // Mode 0 means both lists are empty, 1 means texts only, 2 images only and 3 both. Mode 0
        // matches no case, so the row is just emptied.
        int mode = 0;

        if (Texts.size() > 0) {
            mode = 1;
            if (Images.size() > 0)
                mode = 3;
        } else {
            if (Images.size() > 0)
                mode = 2;
        }

        layout.removeAllViews();
        LayoutInflater inflater;
        switch (mode) {
            case 1:
                inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                for (int i = 0; i < Texts.size(); i++) {
                    inflateTextCell(Texts.get(i), inflater, i);
                }
                break;
            case 2:
                inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                for (int i = 0; i < Images.size(); i++) {
                    inflateImageCell(Images.get(i), inflater, i);
                }
                break;
            case 3:
                inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                // With both lists, cells pair text and image up to the shorter length, and the
                // rest come from the longer list alone. Three texts and one image give one
                // icon-and-text cell followed by two text cells.
                if (Texts.size()>Images.size()) {
                    for (int i = 0; i < Texts.size(); i++) {
                        if (i<Images.size()) {
                            inflateIconTextCell(Texts.get(i),Images.get(i),inflater, i);
                        } else {
                            inflateTextCell(Texts.get(i),inflater, i);
                        }
                    }
                } else {
                    for (int i = 0; i < Images.size(); i++) {
                        if (i<Texts.size()) {
                            inflateIconTextCell(Texts.get(i),Images.get(i),inflater, i);
                        } else {
                            inflateImageCell(Images.get(i),inflater, i);
                        }
                    }
                }
                break;
        }
    }

    /**
     * inflate cell with text as string
     * @param text text
     * @param inflater inflater
     * @param index index
     */
    private void inflateTextCell(String text, LayoutInflater inflater, int index) {
        RelativeLayout ClickLayout = (RelativeLayout)inflater.inflate(R.layout.cell_text, null, false);
        TextView ValueText = (TextView)ClickLayout.findViewById(R.id.text_value);

        ValueText.setText(text);

        setClickIndex(ClickLayout, index);

        // Each cell is compared with current_index as it is built, so setting current_index before
        // the lists decides which cell starts highlighted.
        if (index==current_index) {
            setSelected(ClickLayout);
        }

        layout.addView(ClickLayout);
    }

    /**
     * inflate cell with image
     * @param link link to image
     * @param inflater inflater
     * @param index index
     */
    private void inflateImageCell(String link, LayoutInflater inflater, int index) {
        RelativeLayout ClickLayout = (RelativeLayout)inflater.inflate(R.layout.cell_image, null, false);
        ImageView IconImage = (ImageView)ClickLayout.findViewById(R.id.image_icon);

        // An empty path skips Picasso and leaves the icon blank. An IllegalArgumentException from
        // a load is only logged, and the cell stays without an image.
        if (!link.contentEquals("")) {
            try {
                AppStaticVariables.picasso
                        .load(link)
                        .transform(transformation)
                        .into(IconImage);

            } catch (IllegalArgumentException e) {
                Log.e("picker picasso", e.getMessage());
            }
        }

        setClickIndex(ClickLayout, index);

        if (index==current_index) {
            setSelected(ClickLayout);
        }

        layout.addView(ClickLayout);
    }

    /**
     * inflate cell that contains icon and text
     * @param text text
     * @param link link to icon
     * @param inflater inflater
     * @param index index
     */
    private void inflateIconTextCell(String text, String link, LayoutInflater inflater, int index) {
        RelativeLayout ClickLayout = (RelativeLayout)inflater.inflate(R.layout.cell_icon_text, null, false);
        ImageView IconImage = (ImageView)ClickLayout.findViewById(R.id.image_icon);

        if (!link.contentEquals("")) {
            try {
                AppStaticVariables.picasso
                        .load(link)
                        .transform(transformation)
                        .into(IconImage);

            } catch (IllegalArgumentException e) {
                Log.e("picker picasso", e.getMessage());
            }
        }

        TextView ValueText = (TextView)ClickLayout.findViewById(R.id.text_value);

        ValueText.setText(text);

        setClickIndex(ClickLayout, index);

        layout.addView(ClickLayout);
    }

    /**
     * method for set index for item
     * @param ClickLayout layout to set index on
     * @param index index
     */
    private void setClickIndex(RelativeLayout ClickLayout, int index) {
        // The index is kept in the view tag and read back when the cell is clicked.
        ClickLayout.setTag(index);
        ClickLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                int index = (Integer)view.getTag();
                // Child order equals cell index, so the loop selects the tapped cell and unselects
                // every other one.
                for (int i=0;i<layout.getChildCount();i++) {
                    if (i==index) {
                        setSelected(layout.getChildAt(i));
                    } else {
                        setNotSelected(layout.getChildAt(i));
                    }
                }

                if (listener!=null) {
                    // Cells past the end of Tags report an empty tag.
                    if (index<Tags.size()) {
                        listener.itemSelected(HorizontalMenu.this, index, Tags.get(index)+" "+tag_tail);
                    } else {
                        listener.itemSelected(HorizontalMenu.this, index, "");
                    }
                }

                // Updated after the listener runs, so inside itemSelected current_index still
                // holds the previous selection.
                current_index = index;
            }
        });
    }

    /**
     * method for set alpha for item
     * @param ClickLayout layout
     */
    private void setSelected(View ClickLayout) {
        ImageView IconImage = (ImageView)ClickLayout.findViewById(R.id.image_icon);
        TextView ValueText = (TextView)ClickLayout.findViewById(R.id.text_value);

        View indicator = ClickLayout.findViewById(R.id.indicator);

        // A cell may have no icon or no text, hence the null checks.
        if (IconImage!=null) {
            IconImage.setAlpha(1f);
        }

        if (ValueText!=null) {
            ValueText.setAlpha(1f);
        }

        if (show_indicator) {
            indicator.setVisibility(VISIBLE);
        }
    }

    /**
     * method for set alpha
     * @param ClickLayout layout
     */
    private void setNotSelected(View ClickLayout) {
        ImageView IconImage = (ImageView)ClickLayout.findViewById(R.id.image_icon);
        TextView ValueText = (TextView)ClickLayout.findViewById(R.id.text_value);
        View indicator = ClickLayout.findViewById(R.id.indicator);

        // With show_indicator off, unselected cells keep their current alpha.
        if (show_indicator) {
            if (IconImage != null) {
                IconImage.setAlpha(0.5f);
            }

            if (ValueText != null) {
                ValueText.setAlpha(0.5f);
            }
        }


        // The indicator is hidden whatever show_indicator is set to.
        indicator.setVisibility(INVISIBLE);
    }

    /**
     * set up listener
     * @param listener listener
     */
    public void setOnItemSelectedListener(OnItemSelectedListener listener) {
        this.listener=listener;
    }

    public View getViewForIndex(int index) {
        // Returns the cell at that index in display order, or null when the index is outside the
        // row, as ViewGroup.getChildAt does.
        return layout.getChildAt(index);
    }
}
