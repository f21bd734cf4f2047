/*
 * Builds and drives the rows of one card in a RecyclerView. Each create method inflates a row
 * layout, fills it from strings, lists or JSON, and adds it to CardContent, either at the top
 * (index 0) or at the bottom. Input rows register their widget in ViewsMap under a param key.
 * buttonAction later walks that map to validate the values and either write them into the
 * activity's CurrentNode before a common post, or append them to an inputs array passed to
 * applyOperation. Clicks become calls on the activity held in AppStaticVariables, such as
 * callAction, applyOperation or opening a WebFragment, usually after stopFlow. The holder also
 * keeps per-card state for a countdown timer run by TimerService, read-aloud rows played one after
 * another through Voice callbacks, and film rows whose async request reports back through respond.
 */
package me.dahi.core.views;

import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.text.InputType;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.UnderlineSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.VideoView;

import com.devspark.appmsg.AppMsg;
import com.fourmob.datetimepicker.date.DatePickerDialog;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.pnikosis.materialishprogress.ProgressWheel;
import com.sleepbot.datetimepicker.time.TimePickerDialog;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import me.dahi.core.AppStaticFunctions;
import me.dahi.core.AppStaticVariables;
import me.dahi.core.ContactFragment;
import me.dahi.core.R;
import me.dahi.core.WebFragment;
import me.dahi.core.demons.TimerService;
import me.dahi.core.engine.AsyncMoviePost;
import me.dahi.core.engine.DahiNode;
import me.dahi.core.engine.Phone;
import me.dahi.core.engine.Voice;
import me.dahi.core.entities.Card;
import me.dahi.core.entities.ImageCache;
import me.dahi.core.entities.Line;
import me.dahi.core.lib.Recorder;

import org.apmem.tools.layouts.FlowLayout;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds one card's views and reacts to them through three roles. As the touch listener it clears a
 * pending confirmation and stops the flow when an input row is pressed. As the voice listener it
 * receives done callbacks that step through the read-aloud rows. As the movie responder it
 * receives the film details fetched after a film row's click. The create methods are called one
 * row at a time, so the order of calls decides the order of rows, because most rows go to index 0
 * and the rest are appended.
 */
public class CardViewHolder extends RecyclerView.ViewHolder implements View.OnTouchListener ,
        Voice.VoiceListener, AsyncMoviePost.IMovieResponder{

    /**
     * The card's root view, cast from the item view; onFinish runs the shake animation on it.
     */
    public RelativeLayout CardLayout;
    /**
     * Container that every create method adds its row to. removeConfirmationBlock,
     * createConfirmationBlock and onPlay locate rows by child index in it, so the child order
     * matters.
     */
    public LinearLayout CardContent;
    /**
     * Set together with recorder by createRecorderLine; cleanUp does not reset either, so they
     * only change when the holder is constructed again.
     */
    public boolean is_recorder;
    public Recorder recorder;
    /**
     * When true, done starts the next read-aloud row after the current one finishes. It is set
     * false by a press on a label, by the stop press on a play button, by lost focus, by reaching
     * the last row and by cancelAutoPlay.
     */
    public boolean auto_play = false;
    /**
     * Input widgets keyed by param name, filled by the create methods and read by buttonAction.
     * The LinkedHashMap keeps insertion order, which buttonAction walks backwards. Putting a
     * second widget under the same key replaces the first but keeps the key's original position.
     */
    public Map<String, Object> ViewsMap;
    /**
     * Read-aloud labels in top-to-bottom order. createPlayerLine inserts both the label and its
     * row at index 0, so list index 0 is the topmost player row. The list is null until the first
     * player row, and cleanUp empties it rather than nulling it.
     */
    public List<TextView> PlayTexts;
    /**
     * Position that buttonAction removes from the adapter when hide_after_action is set; it starts
     * at 0 and is set from outside this class.
     */
    public int adapter_position;
    public boolean hide_after_action;
    /**
     * Arguments of the latest createButtonLine call, kept so removeConfirmationBlock can rebuild
     * the same button after a confirmation block is dismissed. createButtonConfirmLine also clears
     * send_server.
     */
    private String method;
    private boolean send_server;
    private List<Object> inputs;
    private String text;
    /**
     * Film row state shared by every film row of this card: the poster container currently hidden,
     * its progress wheel and the request in flight. A new film click cancels the old request and
     * restores the old row before taking the new one, so one card runs at most one request at a
     * time.
     */
    private ProgressWheel SpinningWheel;
    private RelativeLayout SpinningContainer;
    private AsyncMoviePost SpinningPost;
    /**
     * Index into PlayTexts of the row being read; done ignores callbacks whose voice_id differs
     * from it.
     */
    private int current = 0;
    private Button recorder_button;
    private TextView recorder_text;
    private Button timer_button;
    private TextView timer_text;
    /**
     * Guards every timer method, because timer_button and timer_text are set only by
     * createTimerLine.
     */
    private boolean is_timer;
    /**
     * True between createConfirmationBlock and removeConfirmationBlock, while the card's last
     * child is the confirmation block instead of the button row.
     */
    private boolean confirm_active;

    /**
     * Coordinates kept by the coordinate form of createMapLine.
     */
    String latitude;
    String longitude;

    /**
     * Row type given to the constructor and stored as is.
     */
    int type;

    // CardViewHolder initialization
    public CardViewHolder(View itemLayoutView, boolean setListeners, int type) {
        // The flags start cleared because a new holder has no timer, recorder, confirmation or
        // player rows; the create methods turn these on later.
        super(itemLayoutView);
        // If the item view is not a RelativeLayout, or card_content is not a LinearLayout, a cast
        // throws and the catch only logs it. ViewsMap is already set by then, but CardContent
        // stays null.
        try {
            this.type = type;
            is_timer = false;
            is_recorder = false;
            recorder = null;
            confirm_active = false;
            PlayTexts = null;
            ViewsMap = new LinkedHashMap<>();
            CardLayout = (RelativeLayout) itemLayoutView;
            CardContent = (LinearLayout) CardLayout.findViewById(R.id.card_content);
            // Without setListeners the card and its content get no touch listener, so touching
            // them neither closes the keyboard nor runs onTouch; input rows still attach their own
            // listeners.
            if (setListeners) {
                CardLayout.setOnTouchListener(this);
                CardContent.setOnTouchListener(this);
            }
            hide_after_action = false;
            adapter_position = 0;
        } catch (Exception e) {
            Log.i("CardViewHolder", "Unrecognized view");
        }
    }

    // create line for advance information type card
    //icon , title_text , desc_text
    public void createInfoLine(String title , String subtitle , String image){
        // Adds a header row at the very top of the card. The title is cut to its first line, the
        // subtitle is shown as is, and the image is loaded asynchronously when given. image must
        // not be null, and an empty string skips the load.
        LinearLayout NewLine = (LinearLayout) AppStaticVariables.inflater.inflate(R.layout.line_info_header, null);
        TextView TitleText = (TextView) NewLine.findViewById(R.id.text_title_info);
        TextView SubText = (TextView) NewLine.findViewById(R.id.text_sub_info);
        ImageView Photo = (ImageView) NewLine.findViewById(R.id.image_info);
        TitleText.setText(title.split("\n")[0]);
        SubText.setText(subtitle);
        if(!image.contentEquals("")) {
            try {
                // A path the loader rejects throws IllegalArgumentException, which is logged and
                // leaves the image view as the layout defines it.
                AppStaticVariables.picasso.load(image).into(Photo);
            } catch (IllegalArgumentException ie) {
                Log.e("info table picasso", ie.getMessage());

            }
        }
        // Index 0 puts the header above rows added earlier, so this should be called after the
        // other top-inserted rows to keep it first.
        CardContent.addView(NewLine,0);
    }

    // create line for text with clickable <s>...</s> parts
    public void createTextLine(String label, Object[] content) {

        // content[1] holds the text. Segments wrapped in <s>…</s> become underlined links and the
        // rest plain text, each as its own TextView in a FlowLayout so they wrap together.
        String value = (String)content[1];

        LinearLayout NewLine = (LinearLayout) AppStaticVariables.inflater.inflate(R.layout.line_text, null);
        final TextView LabelText = (TextView) NewLine.findViewById(R.id.text_label);
        FlowLayout TextFlow = (FlowLayout) NewLine.findViewById(R.id.text_flow);

        LabelText.setText(label + " : ");


        // The match is non-greedy, so each <s>…</s> pair is matched on its own rather than one
        // span from the first <s> to the last </s>.
        Pattern p = Pattern.compile("<s>(.*?)</s>");
        Matcher m = p.matcher(value);

        // Maps segment text to its clickable flag, in text order. Because the text is the key, a
        // segment equal to an earlier one keeps the earlier position and takes the latest flag.
        Map<String, Boolean> TextMap = new LinkedHashMap<>();

        // Each match cuts the text before the tag into a plain segment and the tag's content into
        // a clickable one, and value keeps only the rest. Example: for "Go to <s>home</s> now" the
        // match is "<s>home</s>". The last branch splits into "Go to " and " now", adds "Go to "
        // as plain and "home" as a link, and sets value to " now". After the loop " now" is added
        // as plain text.
        while (m.find()) {
            try {
                String click = m.group();
                String name = click.replace("<s>","");
                name = name.replace("</s>","");

                // The four branches differ only in whether a plain part exists before the tag and
                // whether text remains after it. When the tag ends the text, value is emptied so
                // nothing is added again after the loop.
                if (value.contentEquals(click)) {
                    value = "";
                    TextMap.put(name, true);
                } else if (value.startsWith(click)) {
                    String[] split = value.split(Pattern.quote(click));
                    value = split[1];
                    TextMap.put(name, true);
                } else if (value.endsWith(click)) {
                    String[] split = value.split(Pattern.quote(click));
                    TextMap.put(split[0], false);
                    TextMap.put(name, true);
                    value = "";
                } else {
                    String[] split = value.split(Pattern.quote(click));
                    TextMap.put(split[0], false);
                    TextMap.put(name, true);
                    value = split[1];
                }
                value = value.replace(click,name);
            }
            catch (Exception e){
                e.printStackTrace();
            }
        }
        // Text left after the last tag is added as plain. With no tags at all the whole text is
        // added, even when empty, so the row always gets at least one TextView.
        if (TextMap.size() == 0 || !value.isEmpty()) {
            TextMap.put(value, false);
        }

        for (String text : TextMap.keySet()) {
            boolean clickable = TextMap.get(text);
            TextView textView = new TextView(AppStaticVariables.activity);
            if (clickable) {
                textView.setClickable(true);
                SpannableString spanString = new SpannableString(text);
                spanString.setSpan(new UnderlineSpan(), 0, spanString.length(), 0);
                textView.setTextColor(AppStaticVariables.activity.getResources().getColor(R.color.main_blue_dark));
                textView.setText(spanString);
                // Clicking a link shows the activity's views, then sends the link's displayed
                // text, without the tags, to callAction.
                textView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        TextView tv = (TextView) v;
                        AppStaticVariables.activity.showViews();
                        AppStaticVariables.activity.callAction(tv.getText().toString());
                    }
                });
            } else {
                textView.setText(text);
            }
            TextFlow.addView(textView);
        }

        CardContent.addView(NewLine);
    }


    public void createCarouselLine(JSONObject object){

        // Builds an image carousel from object.values, where each entry needs both imgurl and
        // title. The title is used as caption and as tag, so the selected title itself is what
        // callAction receives.
        LinearLayout NewLine = (LinearLayout) AppStaticVariables.inflater.inflate(R.layout.line_carousel, null);

        TextView LabelText = (TextView) NewLine.findViewById(R.id.text_extra_name);
        HorizontalMenu carousel = (HorizontalMenu) NewLine.findViewById(R.id.carousel);

        try {
            if (object.has("values")) {
                List<String> links = new ArrayList<>();
                List<String> tags = new ArrayList<>();
                JSONArray values = object.getJSONArray("values");
                for (int i = 0 ; i < values.length() ; i++) {
                    JSONObject value = values.getJSONObject(i);
                    links.add(value.getString("imgurl"));
                    tags.add(value.getString("title"));
                }
                carousel.setImages(links);
                carousel.setTexts(tags);
                carousel.setTags(tags);
                carousel.setOnItemSelectedListener(new HorizontalMenu.OnItemSelectedListener() {
                    @Override
                    public void itemSelected(HorizontalMenu carousel, int index, String tag) {
                        if(!tag.contentEquals("")) {
                            // The listener is dropped on the first non-empty selection, so one
                            // carousel fires at most one action; items with an empty tag do
                            // nothing.
                            carousel.setOnItemSelectedListener(null);
                            AppStaticVariables.activity.showViews();
                            AppStaticVariables.activity.callAction(tag);
                        }
                    }
                });
            }
            // The label is set after the carousel, so an entry lacking imgurl or title throws a
            // JSONException that skips both the carousel setup and the label. The row is still
            // added below.
            LabelText.setText(object.getString("title").replace("\n",""));
        } catch (JSONException e) {
            Log.e("Carousel line", e.getMessage());
        }

        CardContent.addView(NewLine);
    }

    public void createHorizontalMenuLine(JSONObject object){

        // Uses the same carousel layout, but image_url is optional per entry, and the label comes
        // from intent_name of DahiNode.realNode and is hidden when absent. links gets an entry
        // only for items with an image, so its positions line up with tags only when every item or
        // no item has one.
        LinearLayout NewLine = (LinearLayout) AppStaticVariables.inflater.inflate(R.layout.line_carousel, null);

        TextView LabelText = (TextView) NewLine.findViewById(R.id.text_extra_name);
        HorizontalMenu carousel = (HorizontalMenu) NewLine.findViewById(R.id.carousel);

        try {
            if (object.has("values")) {
                List<String> links = new ArrayList<>();
                List<String> tags = new ArrayList<>();
                JSONArray values = object.getJSONArray("values");
                for (int i = 0 ; i < values.length() ; i++) {
                    JSONObject value = values.getJSONObject(i);
                    if(value.has("image_url")) {
                        links.add(value.getString("image_url"));
                    }
                    tags.add(value.getString("title"));
                }
                carousel.setImages(links);
                carousel.setTexts(tags);
                carousel.setTags(tags);
                carousel.setOnItemSelectedListener(new HorizontalMenu.OnItemSelectedListener() {
                    @Override
                    public void itemSelected(HorizontalMenu carousel, int index, String tag) {
                        if(!tag.contentEquals("")) {
                            carousel.setOnItemSelectedListener(null);
                            AppStaticVariables.activity.showViews();
                            AppStaticVariables.activity.callAction(tag);
                        }
                    }
                });
            }
            // A JSONException here is caught below after the carousel is already filled, so only
            // the label is affected.
            if (DahiNode.realNode.has("intent_name"))
                LabelText.setText(DahiNode.realNode.getString("intent_name"));
            else
                LabelText.setVisibility(View.GONE);
        } catch (JSONException e) {
            Log.e("Carousel line", e.getMessage());
        }

        CardContent.addView(NewLine);
    }

    public void createHorizontalPickLine(String tail, Object[] content,String key) {

        // Builds a scrollable picker with an indicator. content[0] is the selected index and
        // content[2] the displayed texts. content[3] supplies the tags only when it is as long as
        // the texts; otherwise the texts double as tags. tail is handed to the menu as tag_tail.
        LinearLayout NewLine = (LinearLayout) AppStaticVariables.inflater.inflate(R.layout.line_carousel_text, null);

        final HorizontalMenu ValueMenu = (HorizontalMenu) NewLine.findViewById(R.id.carousel);

        List<String> values = (List<String>) content[2];
        List<String> othervalues = (List<String>) content[3];

        ValueMenu.show_indicator = true;

        ValueMenu.current_index = (int)content[0];

        ValueMenu.setTexts(values);

        if(othervalues.size() == values.size())
            ValueMenu.setTags(othervalues);
        else
            ValueMenu.setTags(values);

        ValueMenu.tag_tail = tail;

        ValueMenu.setOnItemSelectedListener(new HorizontalMenu.OnItemSelectedListener() {
            @Override
            public void itemSelected(HorizontalMenu menu, int index, String tag) {
                // Selecting a non-empty tag drops the listener, shows the views, stops the flow
                // and posts the tag through callCommonPost, so the choice goes straight to the
                // post path instead of through buttonAction.
                if(!tag.contentEquals("")) {
                    menu.setOnItemSelectedListener(null);
                    AppStaticVariables.activity.showViews();
                    AppStaticVariables.activity.stopFlow(true, true);
                    AppStaticVariables.activity.callCommonPost(true, tag);
                }
            }
        });

        // Posted so it runs after layout, when child positions are known; it scrolls so the
        // selected item is centered. Example: ScreenWidth 1080, item left 900 and width 200 give
        // 900 − 540 + 100 = 460. An item near the start gives a negative value, which is clamped
        // to 0. If no view exists for the index, the scroll stays as it is.
        ValueMenu.post(new Runnable() {
            @Override
            public void run() {
                View view = ValueMenu.getViewForIndex(ValueMenu.current_index);
                if (view == null) {
                    return;
                }
                int scroll = view.getLeft() - (int)(AppStaticVariables.ScreenWidth / 2.0);
                scroll += view.getWidth() / 2;
                if(scroll < 0) {
                    scroll = 0;
                }
                ValueMenu.scrollTo(scroll,0);
            }
        });

        // Stored under key alongside the card's other input widgets.
        ViewsMap.put(key, ValueMenu);

        CardContent.addView(NewLine, 0);
    }

    // remove confirmation block
    public void removeConfirmationBlock() {
        // Does nothing unless a confirmation block is showing. It removes the last child, which
        // createConfirmationBlock left there, and appends the button row rebuilt from the saved
        // fields. It must therefore run before any other row is appended after the block.
        if(confirm_active) {
            confirm_active = false;
            CardContent.removeViewAt(CardContent.getChildCount() - 1);
            // This call saves the same arguments again and appends the button at the bottom, where
            // the original button row was replaced.
            createButtonLine(text, method, inputs, send_server,false);
        }
    }

    // create line for buttons for card line
    public void createButtonLine(String text, String method, List<Object> inputs, boolean send_server,boolean place_top) {

        // Saved so removeConfirmationBlock can rebuild this button; each later call overwrites
        // them, so only the most recent button row can be rebuilt.
        this.text = text;
        this.method = method;
        this.inputs = inputs;
        this.send_server = send_server;

        RelativeLayout NewLine = (RelativeLayout) AppStaticVariables.inflater.inflate(R.layout.line_button, null);
        final Button LineButton = (Button) NewLine.findViewById(R.id.button_line);
        LineButton.setText(text);
        // The click handler reads the method, the flag and the inputs from the button's tags
        // rather than from the holder fields, so each button keeps its own arguments after the
        // fields change.
        LineButton.setTag(R.id.METHOD_ID, method);
        LineButton.setTag(R.id.SEND_ID, send_server);
        LineButton.setTag(R.id.INPUTS_ID, inputs);
        LineButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                AppStaticVariables.activity.closeKeyboard(v.getWindowToken());

                // The stored list is copied into a new JSONArray on each click, so the values
                // buttonAction appends never pile up in the list across clicks.
                JSONArray array = new JSONArray();
                List<Object> list = (List<Object>) v.getTag(R.id.INPUTS_ID);
                for (Object item : list) {
                    array.put(item);
                }
                // A button press is passed to buttonAction as not speech and with no text.
                buttonAction((String) v.getTag(R.id.METHOD_ID), array, (Boolean) v.getTag(R.id.SEND_ID), false, "");
            }
        });
        if(place_top)
            CardContent.addView(NewLine, 0);
        else
            CardContent.addView(NewLine);
    }

    // create line for confirmation message
    public void createConfirmationBlock(String firsttext,String secondtext,String thirdtext,String method,JSONArray inputs,int ConfirmIcon) {
        // Replaces the card's last child, expected to be the button row from createButtonLine,
        // with a ConfirmationBlock built on CardContent from the three texts, the method, its
        // inputs and the icon. confirm_active lets removeConfirmationBlock undo this. A second
        // call in a row removes another row, so each call should be paired with a removal.
        confirm_active = true;
        CardContent.removeViewAt(CardContent.getChildCount()-1);
        new ConfirmationBlock(CardContent, firsttext, secondtext,thirdtext,method,inputs,ConfirmIcon);
    }

    // create line for text input
    public void createEditLine(String label, Object[] content,String key) {
        // Adds a labelled text field at the top, prefilled from content[1]. The holder is its
        // touch listener, so pressing it dismisses a confirmation and stops the flow. The field is
        // registered under key for buttonAction to read.
        LinearLayout NewLine = (LinearLayout) AppStaticVariables.inflater.inflate(R.layout.line_edit, null);
        TextView LabelText = (TextView) NewLine.findViewById(R.id.text_label);
        EditText ValueEdit = (EditText) NewLine.findViewById(R.id.edit_value);
        LabelText.setText(label + " : ");
        ValueEdit.setText((String) content[1]);
        ValueEdit.setOnTouchListener(this);
        ViewsMap.put(key,ValueEdit);
        CardContent.addView(NewLine, 0);
    }

   // create line for number type card
    public void createNumberLine(String label, Object[] content,String key) {
        // Works like createEditLine, but the keyboard is limited to numbers; the value is still
        // read back as text.
        LinearLayout NewLine = (LinearLayout) AppStaticVariables.inflater.inflate(R.layout.line_edit, null);
        TextView LabelText = (TextView) NewLine.findViewById(R.id.text_label);
        EditText ValueEdit = (EditText) NewLine.findViewById(R.id.edit_value);
        ValueEdit.setInputType(InputType.TYPE_CLASS_NUMBER);
        LabelText.setText(label + " : ");
        ValueEdit.setText((String) content[1]);
        ValueEdit.setOnTouchListener(this);
        ViewsMap.put(key,ValueEdit);
        CardContent.addView(NewLine, 0);
    }

    // create line for phone no type card
    public void createPhoneLine(String label, Object[] content,String key) {
        // Works like createEditLine, with a phone number keyboard.
        LinearLayout NewLine = (LinearLayout) AppStaticVariables.inflater.inflate(R.layout.line_edit, null);
        TextView LabelText = (TextView) NewLine.findViewById(R.id.text_label);
        EditText ValueEdit = (EditText) NewLine.findViewById(R.id.edit_value);
        ValueEdit.setInputType(InputType.TYPE_CLASS_PHONE);
        LabelText.setText(label + " : ");
        ValueEdit.setText((String) content[1]);
        ValueEdit.setOnTouchListener(this);
        ViewsMap.put(key,ValueEdit);
        CardContent.addView(NewLine,0);
    }

    // create line for spinner type card
    public void createSpinnerLine(String label, Object[] content,String key) {
        // Adds a spinner whose label is shown only when non-empty. content[0] is the selected
        // index (−1 for none), content[2] holds the displayed values and content[3] the matching
        // other values.
        LinearLayout NewLine = (LinearLayout) AppStaticVariables.inflater.inflate(R.layout.line_spinner, null);
        if(label.length() > 0) {
            TextView LabelText = (TextView) NewLine.findViewById(R.id.text_label);
            LabelText.setText(label + " : ");
        }
        final KeyValueSpinner ValueSpinner = (KeyValueSpinner) NewLine.findViewById(R.id.spinner_value);

        List<String> values = (List<String>)content[2];
        List<String> othervalues = (List<String>)content[3];

        // A blank first item is added so the spinner can show no choice, which buttonAction
        // rejects when the param is required. The lists in content are changed in place, so the
        // same content bound again already starts with a blank and gets no second one.
        if(values.size() > 0) {
            if (!values.get(0).contentEquals("")) {
                values.add(0,"");
                othervalues.add(0,"");
                // the selected index moves with its list, so a card bound again keeps its pick
                if ((int)content[0] != -1)
                    content[0] = (int)content[0] + 1;
            }
        }

        KeyValueAdapter dataAdapter;
        // When the two lists differ in length, values is passed for both lists.
        if(othervalues.size() == values.size())
            dataAdapter = new KeyValueAdapter(AppStaticVariables.context, R.layout.spinner_top_item, othervalues, values);
        else
            dataAdapter = new KeyValueAdapter(AppStaticVariables.context, R.layout.spinner_top_item, values, values);


        final int index = (int)content[0];

        ValueSpinner.setAdapter(dataAdapter);
        // setSelection is posted so it runs after the spinner is laid out, and an out-of-range
        // index that still reaches it is only logged. An index of −1, or one past the adapter's
        // count, leaves the first item showing.
        if (index != -1 && index < dataAdapter.getCount()){
            ValueSpinner.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        ValueSpinner.setSelection(index);
                    } catch (IndexOutOfBoundsException ie){
                        Log.e("Spinner","IndexOutOfBoundsException");
                    }
                }
            });
        }

        ValueSpinner.setOnTouchListener(this);
        ViewsMap.put(key,ValueSpinner);
        CardContent.addView(NewLine, 0);
    }

    // create line for search text
    public void createSearchLine(String label, Object[] content,String key) {
        // Adds a search field that opens a list fragment when touched instead of being typed into.
        // content holds the selected index, the displayed values and the values to report.
        LinearLayout NewLine = (LinearLayout) AppStaticVariables.inflater.inflate(R.layout.line_search, null);

        if(label.length() > 0) {
            TextView LabelText = (TextView) NewLine.findViewById(R.id.text_label);
            LabelText.setText(label + " : ");
        }

        final SearchTextView ValueText = (SearchTextView) NewLine.findViewById(R.id.search_value);

        List<String> values = (List<String>)content[2];
        List<String> othervalues = (List<String>)content[3];

        // The other list is used only when it pairs one-to-one with the displayed values;
        // otherwise each value reports itself.
        if(othervalues.size() != values.size()) {
            othervalues = values;
        }

        int index = (int)content[0];

        // A valid preselected index fills the field with its text and value through
        // contactSelected.
        if (index != -1 && index < values.size()){
            ValueText.contactSelected(values.get(index),othervalues.get(index));
        }

        // The picker data is a JSON array of {text, value} objects. Example: values [a, b] with
        // other values [1, 2] give [{text:a, value:1}, {text:b, value:2}].
        JSONArray data = new JSONArray();
        for (int i = 0 ; i < values.size() ; i++) {
            JSONObject object = new JSONObject();
            try {
                object.put("text",values.get(i));
                object.put("value",values.get(i));
                if(othervalues != null && othervalues.size() > 0)
                    object.put("value",othervalues.get(i));
                data.put(object);
            } catch (JSONException e) {
                Log.e("SearchText", e.getMessage());
            }
        }

        ValueText.data = data;

        // Every touch first goes to the holder's onTouch. It then opens ContactFragment over
        // frame_content, with the data and the field as callback, and adds it to the back stack so
        // Back closes it. A commit after the activity has saved its state throws
        // IllegalStateException, which is logged. Returning false lets the field handle the touch
        // as well.
        ValueText.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                CardViewHolder.this.onTouch(v, event);
                SearchTextView textview = (SearchTextView)v;

                ContactFragment contactFragment = ContactFragment.newInstance();
                contactFragment.values = textview.data;
                contactFragment.callback = textview;
                FragmentTransaction transaction = AppStaticVariables.activity.getSupportFragmentManager().beginTransaction();
                transaction.add(R.id.frame_content, contactFragment,"SEARCH_TAG");
                transaction.addToBackStack(null);
                try {
                    transaction.commit();
                } catch (IllegalStateException e) {
                    Log.e("CardViewHolder", "IllegalStateException");
                }

                return false;
            }
        });
        ViewsMap.put(key,ValueText);
        CardContent.addView(NewLine, 0);
    }


    public void createDateTimeLine(String label, Object[] content,String key) {
        // Adds a date-time field. An empty content[1] is replaced by the current moment formatted
        // by DateTimeTextView, whose argument order is month, day, year, hour, minute.
        LinearLayout NewLine = (LinearLayout) AppStaticVariables.inflater.inflate(R.layout.line_date_time, null);

        if(label.length() > 0) {
            TextView LabelText = (TextView) NewLine.findViewById(R.id.text_label);
            LabelText.setText(label + " : ");
        }

        DateTimeTextView ValueText = (DateTimeTextView) NewLine.findViewById(R.id.time_value);
        String text = (String)content[1];
        if(text.contentEquals("")) {
            Calendar calendar = Calendar.getInstance();
            String value_string = DateTimeTextView.getFormattedText(calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH), calendar.get(Calendar.YEAR), calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE));
            ValueText.setText(value_string);
        } else
            ValueText.setText(text);

        // On touch, the text is parsed as yyyy-MM-dd HH:mm to seed a date picker. Calendar months
        // are zero-based, which is what the picker receives, matching the minus one in
        // createDateLine. If parsing fails, day 0, month 0 and year 1970 are passed. Only a date
        // is picked here, and the field itself receives the result as listener.
        ValueText.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                CardViewHolder.this.onTouch(v, event);
                DateTimeTextView textview = (DateTimeTextView)v;

                String text = textview.getText().toString();

                int day = 0;
                int month = 0;
                int year = 1970;

                DateFormat formatter ;
                formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm");
                Date date ;
                try {
                    date = formatter.parse(text);
                    Calendar calendar = new GregorianCalendar();
                    calendar.setTime(date);
                    day = calendar.get(Calendar.DAY_OF_MONTH);
                    month = calendar.get(Calendar.MONTH);
                    year = calendar.get(Calendar.YEAR);
                }
                catch (ParseException e) {
                    Log.e("DateTimeText",e.getMessage());
                }


                DatePickerDialog datePickerDialog = DatePickerDialog.newInstance(null, year,month,day, false);
                datePickerDialog.setOnDateSetListener(textview);
                datePickerDialog.show(AppStaticVariables.activity.getSupportFragmentManager(), "DateDialog");

                return false;
            }
        });
        ViewsMap.put(key,ValueText);
        CardContent.addView(NewLine, 0);
    }

    public void createTimeLine(String label, Object[] content,String key) {
        // Adds a labelled time field that shows the current hour and minute when content[1] is
        // empty.
        LinearLayout NewLine = (LinearLayout) AppStaticVariables.inflater.inflate(R.layout.line_time, null);
        TextView LabelText = (TextView) NewLine.findViewById(R.id.text_label);
        TimeTextView ValueText = (TimeTextView) NewLine.findViewById(R.id.time_value);
        LabelText.setText(label + " : ");
        String text = (String)content[1];
        if(text.contentEquals("")) {
            Calendar calendar = Calendar.getInstance();
            ValueText.setText(TimeTextView.getFormattedText(calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE)));
        } else
            ValueText.setText(text);

        ValueText.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                CardViewHolder.this.onTouch(v, event);
                TimeTextView textview = (TimeTextView)v;

                String text = textview.getText().toString();
                // The field text is split at the colon, and anything without exactly two parts
                // falls back to the current time. Example: "09:30" gives hour 9 and minute 30 for
                // the picker. The picker then writes its result back through the field as
                // listener.
                String[] HourAndMinute = text.split(":");
                if (text == null || text.isEmpty() || HourAndMinute.length != 2) {
                    SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
                    String now = sdf.format(new Date());
                    HourAndMinute = now.split(Pattern.quote(":"));
                }

                int hour = Integer.parseInt(HourAndMinute[0]);
                int minute = Integer.parseInt(HourAndMinute[1]);

                TimePickerDialog timePickerDialog = TimePickerDialog.newInstance(null,hour,minute,true,false);
                timePickerDialog.setOnTimeSetListener(textview);
                timePickerDialog.show(AppStaticVariables.activity.getSupportFragmentManager(), "TimeDialog");


                return false;
            }
        });
        ViewsMap.put(key,ValueText);
        CardContent.addView(NewLine,0);
    }


    public void createDateLine(String label, Object[] content,String key) {
        // Adds a date field whose text is in yyyy-MM-dd form, defaulting to today when content[1]
        // is empty.
        LinearLayout NewLine = (LinearLayout) AppStaticVariables.inflater.inflate(R.layout.line_date, null);
        if(label.length() > 0) {
            TextView LabelText = (TextView) NewLine.findViewById(R.id.text_label);
            LabelText.setText(label + " : ");
        }

        DateTextView ValueText = (DateTextView) NewLine.findViewById(R.id.time_value);
        String text = (String)content[1];
        if(text.contentEquals("")) {
            Calendar calendar = Calendar.getInstance();
            String value_string = DateTextView.getFormattedText(calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH), calendar.get(Calendar.YEAR));
            ValueText.setText(value_string);
        } else
            ValueText.setText(text);

        ValueText.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                CardViewHolder.this.onTouch(v, event);
                DateTextView textview = (DateTextView)v;

                String text = textview.getText().toString();

                // The text is split at hyphens into year, month and day; anything other than three
                // parts falls back to today's date in the same form.
                String[] date = text.split(Pattern.quote("-"));

                if (date.length != 3 || text == null || text.isEmpty() ) {
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
                    String now = sdf.format(new Date());
                    date = now.split(Pattern.quote("-"));
                }

                int day = Integer.parseInt(date[2]);
                // The picker takes zero-based months, so a month part of 12 becomes 11.
                int month = Integer.parseInt(date[1]) - 1;
                int year = Integer.parseInt(date[0]);

                DatePickerDialog datePickerDialog = DatePickerDialog.newInstance(null, year,month,day, false);
                datePickerDialog.setOnDateSetListener(textview);

                datePickerDialog.show(AppStaticVariables.activity.getSupportFragmentManager(), "DateDialog");

                return false;
            }
        });
        ViewsMap.put(key,ValueText);
        CardContent.addView(NewLine,0);
    }

    // create a timer line
    public void createTimerLine(int value) {
        // Adds a countdown row and starts TimerService right away with the count in milliseconds,
        // where value is in seconds. Example: 150 shows 2 and 30 through TimeTextView's formatter
        // and sends 150000. The service later drives the row through setTimerText, pauseTimer,
        // continueTimer and onFinish.
        LinearLayout NewLine = (LinearLayout) AppStaticVariables.inflater.inflate(R.layout.line_timer, null);
        timer_text = (TextView) NewLine.findViewById(R.id.text_timer);
        timer_text.setText(TimeTextView.getFormattedText(value / 60, value % 60));
        Intent intent = new Intent(Intent.ACTION_SYNC, null, AppStaticVariables.activity, TimerService.class);
        intent.putExtra("action", "start");
        intent.putExtra("count", value * 1000);
        AppStaticVariables.activity.startService(intent);

        timer_button = (Button) NewLine.findViewById(R.id.button_timer);
        timer_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The first press pauses. pauseTimer then swaps the listener to continue, and
                // continueTimer swaps it back.
                pauseTimer(true);
            }
        });
        // Set only after timer_text and timer_button exist, so the guarded timer methods can use
        // them.
        is_timer = true;
        CardContent.addView(NewLine);
    }

    // create a recorder line
    public void createRecorderLine(int value) {
        // Adds a recorder row and hands its progress bar to a new Recorder with value. The button
        // does not record itself; it forwards the click to the activity's top card layout.
        LinearLayout NewLine = (LinearLayout) AppStaticVariables.inflater.inflate(R.layout.line_recorder, null);
        recorder = new Recorder(value, (ProgressBar) NewLine.findViewById(R.id.progress_record));
        is_recorder = true;
        recorder_text = (TextView) NewLine.findViewById(R.id.text_title_recorder);
        recorder_button = (Button) NewLine.findViewById(R.id.button_recorder);
        recorder_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppStaticVariables.activity.TopCardLayout.callOnClick();
            }
        });

        CardContent.addView(NewLine);
    }


    // create a title for line

    public void createTitleLine(String title, final String url, int max_lines) {
        // Adds a title row at the top with <b> and </b> removed and at most max_lines lines. A
        // non-empty url is shown under the title and opens in a WebFragment when the title is
        // clicked; the url travels in the title's tag. url must not be null.
        LinearLayout NewLine = (LinearLayout) AppStaticVariables.inflater.inflate(R.layout.line_title, null);
        TextView TitleText = (TextView) NewLine.findViewById(R.id.text_title_result);
        TextView urlText = (TextView) NewLine.findViewById(R.id.text_url);
        TitleText.setMaxLines(max_lines);
        TitleText.setText(title.replace("<b>", "").replace("</b>", ""));

        if (!url.contentEquals("")) {
            urlText.setText(url);
            TitleText.setTag(url);
            TitleText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AppStaticVariables.activity.stopFlow(false, true);
                    WebFragment webFragment = WebFragment.newInstance((String) v.getTag());
                    FragmentTransaction transaction = AppStaticVariables.activity.getSupportFragmentManager().beginTransaction();
                    transaction.add(R.id.frame_content, webFragment, "web");
                    transaction.addToBackStack(null);
                    try {
                        transaction.commit();
                    } catch (IllegalStateException e) {
                        Log.e("CardViewHolder", "IllegalStateException");
                    }
                }
            });
        } else
        {
            // With no url, the url text gets zero height, leaving only the title.
            ViewGroup.LayoutParams params = urlText.getLayoutParams();
            params.height = 0;
        }
        CardContent.addView(NewLine, 0);
    }

    //line description
    public void createDescLine(String desc,String image_url) {
        // Adds a description row at the top. The HTML desc is wrapped around an image box a third
        // of the screen width wide and a quarter of it high, for example 360 × 270 on a screen
        // 1080 pixels wide.
        LinearLayout NewLine = (LinearLayout) AppStaticVariables.inflater.inflate(R.layout.line_description, null);
        TextView DescText = (TextView) NewLine.findViewById(R.id.text_desc_result);
        ImageView TitleImage = (ImageView) NewLine.findViewById(R.id.image_result);
        int width = (int) AppStaticVariables.ScreenWidth / 3;
        int height = (int) AppStaticVariables.ScreenWidth / 4;

        TitleImage.getLayoutParams().width = width;
        TitleImage.getLayoutParams().height = height;

        if(image_url != null) {
            if (!image_url.contentEquals("")) {

                SpannableString ss = new SpannableString(Html.fromHtml(desc));

                // The number of indented lines is the box height divided by the text size, rounded
                // up, minus two when above two. Example: 270 / 42 = 6.43 gives 7, so 5 lines are
                // indented by 360 + 10 = 370 pixels through MyLeadingMarginSpan.
                float textLineHeight = DescText.getPaint().getTextSize();
                int lines = (int) Math.ceil(height / textLineHeight);

                if (lines > 2) {
                    lines -= 2;
                }

                ss.setSpan(new MyLeadingMarginSpan(lines, width + 10), 0, ss.length(), 0);
                DescText.setText(ss);
            }else
                DescText.setText(Html.fromHtml(desc));
        }else
            DescText.setText(Html.fromHtml(desc));
        // The load runs even for a null or empty URL, with the placeholder shown in the box. If
        // the call throws, the box collapses to zero size. For a null or empty URL no margin span
        // was added, so the text then uses the full width.
        try {
            AppStaticVariables.picasso.load(image_url).placeholder(R.mipmap.empty).into(TitleImage);
        }
        catch (Exception e) {
            Log.i("Picasso",e.getMessage());
            ViewGroup.LayoutParams params = TitleImage.getLayoutParams();
            params.width = 0;
            params.height = 0;
        }

        CardContent.addView(NewLine, 0);
    }

    // linedescription line
    public void createDescLine(String desc,String image_url, final String item_url) {
        // Builds the same row as the two-argument createDescLine, but clicking anywhere on the row
        // stops the flow and opens item_url in a WebFragment.
        LinearLayout NewLine = (LinearLayout) AppStaticVariables.inflater.inflate(R.layout.line_description, null);
        TextView DescText = (TextView) NewLine.findViewById(R.id.text_desc_result);
        ImageView TitleImage = (ImageView) NewLine.findViewById(R.id.image_result);
        int width = (int) AppStaticVariables.ScreenWidth / 3;
        int height = (int) AppStaticVariables.ScreenWidth / 4;
        TitleImage.getLayoutParams().width = width;
        TitleImage.getLayoutParams().height = height;

        NewLine.setTag(item_url);
        NewLine.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AppStaticVariables.activity.stopFlow(false, true);
                WebFragment webFragment = WebFragment.newInstance((String) view.getTag());
                FragmentTransaction transaction = AppStaticVariables.activity.getSupportFragmentManager().beginTransaction();
                transaction.add(R.id.frame_content, webFragment, "web");
                transaction.addToBackStack(null);
                try {
                    transaction.commit();
                } catch (IllegalStateException ise) {
                    ise.printStackTrace();
                    Log.e("CardViewHolder", "IllegalStateException");
                }
            }
        });

        if(image_url != null) {
            if (!image_url.contentEquals("")) {
                SpannableString ss = new SpannableString(Html.fromHtml(desc));
                float textLineHeight = DescText.getPaint().getTextSize();
                int lines = (int) Math.ceil(height / textLineHeight);
                if (lines > 2) {
                    lines -= 2;
                }
                ss.setSpan(new MyLeadingMarginSpan(lines, width + 10), 0, ss.length(), 0);
                DescText.setText(ss);
            }else
                DescText.setText(Html.fromHtml(desc));
        }else
            DescText.setText(Html.fromHtml(desc));
        try {
            AppStaticVariables.picasso.load(image_url).placeholder(R.mipmap.empty).into(TitleImage);
        }
        catch (Exception e) {
            Log.i("Picasso",e.getMessage());
            ViewGroup.LayoutParams params = TitleImage.getLayoutParams();
            params.width = 0;
            params.height = 0;
        }

        CardContent.addView(NewLine, 0);
    }

    public void createNotifLine(String message,String link) {
        // Appends a message row. A non-empty link shows the go arrow and makes the click area open
        // the link in a WebFragment; link must not be null.
        LinearLayout NewLine = (LinearLayout) AppStaticVariables.inflater.inflate(R.layout.line_notif, null);
        TextView MessageText = (TextView) NewLine.findViewById(R.id.text_message);
        ImageView GoView = (ImageView) NewLine.findViewById(R.id.image_go);
        RelativeLayout ClickLayout = (RelativeLayout) NewLine.findViewById(R.id.layout_click);

        MessageText.setText(message);

        if (!link.contentEquals("")) {
            GoView.setVisibility(View.VISIBLE);
            ClickLayout.setTag(link);
            ClickLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AppStaticVariables.activity.stopFlow(false, true);
                    WebFragment webFragment = WebFragment.newInstance((String) v.getTag());
                    FragmentTransaction transaction = AppStaticVariables.activity.getSupportFragmentManager().beginTransaction();
                    transaction.add(R.id.frame_content, webFragment, "web");
                    transaction.addToBackStack(null);
                    try {
                        transaction.commit();
                    } catch (IllegalStateException e) {
                        Log.e("CardViewHolder", "IllegalStateException");
                    }
                }
            });
        }
          CardContent.addView(NewLine);

    }

    public void createWeatherLine(JSONObject object) {
        // Adds a weather row at the top from object. The icon resource is looked up by name as "_"
        // plus the first weather entry's icon value, and temp supplies day, max and min. A missing
        // key stops the filling at that point, and the partly filled row is still added.
        LinearLayout NewLine = (LinearLayout) AppStaticVariables.inflater.inflate(R.layout.line_weather, null);
        try {
            JSONObject tempObject = object.getJSONObject("temp");
            JSONObject weatherObject = object.getJSONArray("weather").getJSONObject(0);
            ImageView WeatherIcon = (ImageView) NewLine.findViewById(R.id.image_weather);
            // getIdentifier returns 0 when no resource of that name exists.
            int resId = AppStaticVariables.activity.getResources().getIdentifier("_" + weatherObject.getString("icon"), "mipmap", AppStaticVariables.activity.getPackageName());
            WeatherIcon.setImageResource(resId);

            TextView DescText = (TextView) NewLine.findViewById(R.id.description_weather);
            DescText.setText(weatherObject.getString("description"));
            TextView TempText = (TextView) NewLine.findViewById(R.id.text_temp);
            TempText.setText(tempObject.getString("day"));
            TextView MaxTempText = (TextView) NewLine.findViewById(R.id.text_max_temp);
            MaxTempText.setText(tempObject.getString("max"));
            TextView MinTempText = (TextView) NewLine.findViewById(R.id.text_min_temp);
            MinTempText.setText(tempObject.getString("min"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        CardContent.addView(NewLine, 0);
    }

    public void createClockLine(JSONObject object) {
        // Appends a clock row: the hour and minute through TimeTextView's formatter, then day with
        // monthName, then dayName. A missing key leaves the later fields as the layout defines
        // them.
        LinearLayout NewLine = (LinearLayout) AppStaticVariables.inflater.inflate(R.layout.line_clock, null);
        try {
            TextView ClockText = (TextView) NewLine.findViewById(R.id.text_clock);
            ClockText.setText(TimeTextView.getFormattedText(object.getInt("hour"), object.getInt("minute")));

            TextView DateText = (TextView) NewLine.findViewById(R.id.text_date);
            DateText.setText(object.getString("day") + " " + object.getString("monthName"));

            TextView DayText = (TextView) NewLine.findViewById(R.id.text_day);
            DayText.setText(object.getString("dayName"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        CardContent.addView(NewLine);
    }

    public void createFilmLine(JSONObject object) {
        // Adds a film row at the top with the poster, the name with orgName in parentheses when
        // the two differ, and the director, type and rating. Clicking the poster area fetches
        // details for the movie id stored in its tag.
        LinearLayout NewLine = (LinearLayout) AppStaticVariables.inflater.inflate(R.layout.line_film, null);
        try {
            final RelativeLayout Container = (RelativeLayout) NewLine.findViewById(R.id.layout_film);
            Container.setTag(R.id.MOVIE_ID,object.getString("id"));
            Container.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Any earlier request is cancelled and its row restored first. Then this row's
                    // container and the progress wheel beside it in the parent FrameLayout become
                    // the shared spinning state.
                    if (SpinningPost != null) {
                        SpinningPost.cancel(true);
                    }
                    if(SpinningWheel != null) {
                        SpinningWheel.setVisibility(View.INVISIBLE);
                    }
                    if(SpinningContainer != null) {
                        SpinningContainer.setVisibility(View.VISIBLE);
                    }
                    SpinningContainer = (RelativeLayout)v;
                    SpinningWheel = (ProgressWheel)((FrameLayout)v.getParent()).findViewById(R.id.progress_movie_post);

                    SpinningContainer.setVisibility(View.INVISIBLE);
                    SpinningWheel.setVisibility(View.VISIBLE);
                    // Location is sent only when setLocations reports it is available; otherwise
                    // empty strings are sent. THREAD_POOL_EXECUTOR runs the request in parallel
                    // with other AsyncTasks instead of queuing it behind them, and the result
                    // arrives in respond.
                    if(AppStaticVariables.activity.setLocations())
                        SpinningPost = new AsyncMoviePost(CardViewHolder.this, (String)v.getTag(R.id.MOVIE_ID),AppStaticVariables.latitude,AppStaticVariables.longitude);
                    else
                        SpinningPost = new AsyncMoviePost(CardViewHolder.this, (String)v.getTag(R.id.MOVIE_ID),"","");
                    SpinningPost.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,null);
                }
            });

            ProgressWheel wheel = (ProgressWheel) NewLine.findViewById(R.id.progress_movie_post);
            // Pressing the wheel cancels the request and shows the poster area again without
            // starting a new one.
            wheel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (SpinningPost != null) {
                        SpinningPost.cancel(true);
                    }
                    v.setVisibility(View.INVISIBLE);
                    if(SpinningContainer != null) {
                        SpinningContainer.setVisibility(View.VISIBLE);
                    }
                }
            });


            ImageView Poster = (ImageView) NewLine.findViewById(R.id.image_poster);
            String image_url = object.getString("image");
            AppStaticVariables.picasso.load(image_url).into(Poster);

            TextView TitleText = (TextView) NewLine.findViewById(R.id.text_film_name);
            String name = object.getString("name");
            String org_name = object.getString("orgName");
            if (name.contentEquals(org_name))
                TitleText.setText(name);
            else
                TitleText.setText(name + " (" + org_name + ")");

            TextView DirectorText = (TextView) NewLine.findViewById(R.id.text_film_director);
            // append keeps the text the layout already holds before the value.
            DirectorText.append(object.getString("director"));

            TextView TypeText = (TextView) NewLine.findViewById(R.id.text_film_type);
            TypeText.append(object.getString("type"));

            TextView RatingText = (TextView) NewLine.findViewById(R.id.text_film_imdb);
            RatingText.append(object.getString("rating"));

        } catch (JSONException e) {
            e.printStackTrace();
        }
        CardContent.addView(NewLine, 0);
    }

    public void createFilmDetailLine(JSONObject object) {
        // Appends a film detail row, built from the response that respond wraps in a Line. With a
        // null object only a no-info title remains, because the six children after the first are
        // removed. The close button is hidden in every case.
        LinearLayout NewLine = (LinearLayout) AppStaticVariables.inflater.inflate(R.layout.line_film_detail, null);
        try {
            ImageButton closeButton = (ImageButton) NewLine.findViewById(R.id.button_close);
            closeButton.setVisibility(View.INVISIBLE);
            JSONObject movie = object == null ? null : object.getJSONObject("movie");

            TextView TitleText = (TextView) NewLine.findViewById(R.id.text_film_detail_name);
            if (movie == null) {
                TitleText.setText(R.string.no_film_info);
                NewLine.removeViews(1, 6);
            } else {
                String name = movie.getString("name");
                String org_name = movie.getString("orgName");
                if (name.contentEquals(org_name))
                    TitleText.setText(name);
                else
                    TitleText.setText(name + " (" + org_name + ")");

                VideoView TrailerView = (VideoView) NewLine.findViewById(R.id.video_film_detail);
                // The trailer keeps a 16:9 shape: (ScreenWidth − 16) × 0.5625, for example (1080 −
                // 16) × 0.5625 = 598 pixels high. The height is left alone while the screen width
                // is 0.
                if(AppStaticVariables.ScreenWidth != 0)
                    TrailerView.getLayoutParams().height = (int) ((AppStaticVariables.ScreenWidth - 16) * 0.5625);
                TrailerView.setVideoPath(movie.getString("trailerUrl"));


                TextView SummaryText = (TextView) NewLine.findViewById(R.id.text_film_detail_summary);
                SummaryText.setText(movie.getString("summary"));

                // Playback starts as soon as the path is set, before the seance section is built.
                TrailerView.start();
                if (object.has("nearSeance")) {
                    try {
                        JSONObject nearSeance = object.getJSONObject("nearSeance");
                        if (nearSeance.has("cinema")) {
                            TextView CinemaText = (TextView) NewLine.findViewById(R.id.text_nearest_cinema);
                            CinemaText.setText(nearSeance.getJSONObject("cinema").getString("name"));
                        }
                        if (nearSeance.has("seances")) {
                            FlowLayout RedLayout = (FlowLayout) NewLine.findViewById(R.id.red_seances);
                            FlowLayout BlueLayout = (FlowLayout) NewLine.findViewById(R.id.blue_seances);


                            Calendar calendar = Calendar.getInstance();
                            int system_hour = calendar.get(Calendar.HOUR_OF_DAY);
                            int system_minute = calendar.get(Calendar.MINUTE);

                            JSONArray seance_array = nearSeance.getJSONArray("seances");
                            // Seances are listed in order: times up to now go to the red layout
                            // and later ones to the blue layout. passed flips at the first later
                            // time, and from then on each time goes to blue without being parsed.
                            boolean passed = false;
                            // Example: at 18:30 with 14:00, 18:30, 20:00 and 22:15, the first two
                            // go red because equal is not later. 20:00 flips passed and is run
                            // again into blue, and 22:15 goes blue.
                            for (int i = 0; i < seance_array.length(); i++) {
                                FlowLayout.LayoutParams params = new FlowLayout.LayoutParams(FlowLayout.LayoutParams.WRAP_CONTENT, FlowLayout.LayoutParams.WRAP_CONTENT);
                                params.topMargin = 8;
                                params.rightMargin = 8;
                                if (passed) {
                                    TextView seance_text = new TextView(AppStaticVariables.activity);
                                    seance_text.setLayoutParams(params);
                                    seance_text.setText(" " + seance_array.getString(i) + " ");
                                    seance_text.setTextSize(16);
                                    seance_text.setTextColor(AppStaticVariables.activity.getResources().getColor(R.color.white));
                                    seance_text.setBackgroundColor(AppStaticVariables.activity.getResources().getColor(R.color.main_blue_dark));
                                    BlueLayout.addView(seance_text);
                                } else {
                                    String[] time_values = seance_array.getString(i).split(":");
                                    int hour = Integer.parseInt(time_values[0]);
                                    int minute = Integer.parseInt(time_values[1]);

                                    // first upcoming seance: re-run this index as an upcoming one
                                    if (hour > system_hour || (hour == system_hour && minute > system_minute)) {
                                        passed = true;
                                        i--;
                                    } else {
                                        TextView seance_text = new TextView(AppStaticVariables.activity);
                                        seance_text.setLayoutParams(params);
                                        seance_text.setText(" " + seance_array.getString(i) + " ");
                                        seance_text.setTextSize(16);
                                        seance_text.setTextColor(AppStaticVariables.activity.getResources().getColor(R.color.white));
                                        seance_text.setBackgroundColor(AppStaticVariables.activity.getResources().getColor(R.color.main_red));
                                        RedLayout.addView(seance_text);
                                    }
                                }
                            }
                        }
                    } catch (JSONException e) {
                        // If the seance data cannot be read, the five children from index 2 on are
                        // removed, keeping the parts above them; the same happens below when
                        // nearSeance is absent.
                        for (int i = 0; i < 5; i++) {
                            NewLine.removeViewAt(2);
                        }
                    }
                } else {
                    for (int i = 0; i < 5; i++) {
                        NewLine.removeViewAt(2);
                    }
                }

            }
        } catch (JSONException e) {
            Log.e("Film detail" , e.getMessage());
        }

        CardContent.addView(NewLine);
    }


    public void createCurrencyLine(JSONObject param) {

        try {
            JSONArray values = param.getJSONArray("values");

            LinearLayout HeaderLine = (LinearLayout) AppStaticVariables.inflater.inflate(R.layout.line_currency_header, null);
            CardContent.addView(HeaderLine);

            for(int i = 0; i < values.length(); i++) {

                JSONObject value = values.getJSONObject(i);

                LinearLayout CurrencyLine = (LinearLayout) AppStaticVariables.inflater.inflate(R.layout.line_currency_row, null);

                ImageView CurrencyIcon = (ImageView) CurrencyLine.findViewById(R.id.image_currency_icon);
                int ResId = AppStaticVariables.activity.getResources().getIdentifier(value.getString("sembol").toLowerCase(), "mipmap", AppStaticVariables.activity.getPackageName());
                CurrencyIcon.setImageResource(ResId);

                double buy = value.getDouble("alis");
                buy = Math.round(buy * 1000) / 1000d;
                TextView BuyValue = (TextView) CurrencyLine.findViewById(R.id.text_currency_buy);
                BuyValue.setText(AppStaticFunctions.formatCurrency(String.valueOf(buy)));

                double sell = value.getDouble("satis");
                sell = Math.round(sell * 1000) / 1000d;
                TextView SellValue = (TextView) CurrencyLine.findViewById(R.id.text_currency_sell);
                SellValue.setText(AppStaticFunctions.formatCurrency(String.valueOf(sell)));

                // A negative yuzde colours both values red; zero or positive colours them green.
                if (value.getDouble("yuzde") < 0) {
                    int MainRed = AppStaticVariables.activity.getResources().getColor(R.color.main_red);
                    BuyValue.setTextColor(MainRed);
                    SellValue.setTextColor(MainRed);
                } else {
                    int MainGreen = AppStaticVariables.activity.getResources().getColor(R.color.main_green);
                    BuyValue.setTextColor(MainGreen);
                    SellValue.setTextColor(MainGreen);
                }

                // Rows are added as they are built, so a JSONException part way through leaves the
                // header and the earlier rows in place.
                CardContent.addView(CurrencyLine);
            }
        } catch (JSONException e) {
            Log.e("createCurrencyLine", e.getMessage());
        }
    }

    public void createAdvancedTableLine(JSONObject param) {
    }

    public void createSimpleTableLine(JSONObject param) {

        try {
            // Builds a table whose columns come from the keys of the first entry, with one header
            // row and one row per entry. Each row has weight 1 in a layout whose weight sum is the
            // entry count plus one.
            LinearLayout NewLine = (LinearLayout) AppStaticVariables.inflater.inflate(R.layout.line_table, null);

            JSONArray values = param.getJSONArray("values");

            NewLine.setWeightSum(values.length() + 1);

            List<String> keylist = new ArrayList<>();

            for(int i = 0; i < values.length(); i ++) {
                JSONObject value = values.getJSONObject(i);
                if(i == 0) {
                    LinearLayout row = new LinearLayout(AppStaticVariables.activity);
                    row.setOrientation(LinearLayout.HORIZONTAL);
                    LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.MATCH_PARENT,
                            LinearLayout.LayoutParams.WRAP_CONTENT);
                    layoutParams.weight = 1;
                    row.setLayoutParams(layoutParams);

                    // Column order: sembol goes first and removes text; text goes first only when
                    // sembol is absent; selected is skipped; other keys follow in the order keys()
                    // yields them. Example: keys text, sembol, alis, selected give [sembol, alis],
                    // and keys text, a, b give [text, a, b].
                    Iterator<String> keys = value.keys();
                    while(keys.hasNext()) {
                        String key = keys.next();
                        if(key.contentEquals("sembol")) {
                            if(keylist.contains("text")) {
                                keylist.remove("text");
                            }
                            keylist.add(0,key);
                        } else if (key.contentEquals("text")) {
                            if(!keylist.contains("sembol")) {
                                keylist.add(0, key);
                            }
                        } else if (!key.contentEquals("selected")) {
                            keylist.add(key);
                        }
                    }

                    int horizontal_weight_sum = keylist.size();

                    row.setWeightSum(horizontal_weight_sum);


                    for (int k = 0; k < keylist.size(); k++ ) {
                        String key = keylist.get(k);
                        // Over the text or sembol column the header holds an empty cell. The text
                        // column gets weight 2, and the row's weight sum grows by 1 to match.
                        if(key.contentEquals("text") || key.contentEquals("sembol")) {
                            LinearLayout layout = new LinearLayout(AppStaticVariables.activity);
                            LinearLayout.LayoutParams subParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT);
                            if(key.contentEquals("text")) {
                                subParams.weight = 2;
                                row.setWeightSum(horizontal_weight_sum + 1);
                            } else {
                                subParams.weight = 1;
                            }
                            layout.setLayoutParams(subParams);
                            row.addView(layout);
                        } else {
                            TextView text = new TextView(AppStaticVariables.activity);
                            LinearLayout.LayoutParams subParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT);
                            subParams.weight = 1;
                            text.setLayoutParams(subParams);
                            text.setMaxLines(1);
                            text.setEllipsize(TextUtils.TruncateAt.END);
                            text.setTypeface(null, Typeface.BOLD);
                            text.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
                            text.setText(key);
                            row.addView(text);
                        }
                    }
                    NewLine.addView(row);
                }

                LinearLayout row = new LinearLayout(AppStaticVariables.activity);
                row.setOrientation(LinearLayout.HORIZONTAL);
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT);
                layoutParams.weight = 1;
                layoutParams.topMargin = 8;
                row.setLayoutParams(layoutParams);

                // Every entry is read with the first entry's keys, so each entry needs all of
                // them. A sembol cell shows the mipmap with that lowercase name at 60 pixels high,
                // and a text cell is bold and twice as wide.
                for (int k = 0; k < keylist.size(); k++ ) {

                    final String key = keylist.get(k);

                    if(key.contentEquals("sembol")) {
                        ImageView icon = new ImageView(AppStaticVariables.activity);
                        LinearLayout.LayoutParams subParams = new LinearLayout.LayoutParams(0, 60);
                        subParams.weight = 1;
                        icon.setLayoutParams(subParams);
                        icon.setScaleType(ImageView.ScaleType.CENTER_INSIDE);

                        int ResId = AppStaticVariables.activity.getResources().getIdentifier(value.getString(key).toLowerCase(), "mipmap", AppStaticVariables.activity.getPackageName());
                        icon.setImageResource(ResId);

                        row.addView(icon);
                    } else  {
                        TextView text = new TextView(AppStaticVariables.activity);
                        LinearLayout.LayoutParams subParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT);
                        if(key.contentEquals("text")) {
                            subParams.weight = 2;
                            text.setTypeface(null, Typeface.BOLD);
                        } else {
                            subParams.weight = 1;
                            text.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
                        }
                        text.setMaxLines(1);
                        text.setEllipsize(TextUtils.TruncateAt.END);
                        text.setLayoutParams(subParams);
                        text.setText(value.getString(key));
                        row.addView(text);
                    }
                }

                NewLine.addView(row);
            }



                // The table is added only after every row is built, so a JSONException in any
                // entry drops the whole table.
                CardContent.addView(NewLine);

        } catch(JSONException ex) {
            ex.printStackTrace();
            Log.e("s_table", ex.getMessage());
        }
    }


    public void createSeperator() {
        // Adds a separator row at the top of the card.
        LinearLayout NewLine = (LinearLayout) AppStaticVariables.inflater.inflate(R.layout.line_seperator, null);
        CardContent.addView(NewLine, 0);
    }


    public void createAdvertisement(){
         // Adds an ad row at the top and starts loading it with a default AdRequest.
         LinearLayout NewLine = (LinearLayout) AppStaticVariables.inflater.inflate(R.layout.line_ad, null);

        AdView mAdView = (AdView) NewLine.findViewById(R.id.adView);

        AdRequest adRequest = new AdRequest.Builder()
                .build();

        mAdView.loadAd(adRequest);
        CardContent.addView(NewLine, 0);
    }


    public void createPlayerLine(String text) {
        // Adds a read-aloud row at the top. Its label and play button both carry the text to read
        // in their tags, and the label goes to index 0 of PlayTexts to match its place among the
        // player rows.
        LinearLayout NewLine = (LinearLayout) AppStaticVariables.inflater.inflate(R.layout.line_player, null);
        if(PlayTexts == null) {
            PlayTexts = new ArrayList<>();
        }
        TextView PlayText = (TextView)NewLine.findViewById(R.id.text_play);
        PlayTexts.add(0, PlayText);
        PlayText.setTag(R.id.TEXT_ID,text);
        PlayText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppStaticVariables.activity.stopFlow(false,true);
                TextView textView = (TextView)v;
                // Pressing the label while it reads stop only resets the label and auto play.
                // Otherwise the press makes this row current and reads it through onPlay, whose
                // voice_id lets done recognise the callback.
                if(textView.getText().toString().contentEquals(AppStaticVariables.activity.getString(R.string.stop))) {
                    textView.setText(AppStaticVariables.activity.getString(R.string.read));
                    auto_play = false;
                } else {
                    auto_play = false;
                    current = PlayTexts.indexOf(textView);
                    onPlay(textView,false);
                }
            }
        });
        ImageButton PlayButton = (ImageButton)NewLine.findViewById(R.id.button_play);
        PlayButton.setTag(R.id.TEXT_ID,text);
        PlayButton.setTag(R.id.STATE_ID,PlayText);
        // The button keeps the label in its tag so it can switch it between read and stop.
        // Starting resets every label, marks this one stop and speaks the text with a new Voice
        // directly, without changing current.
        PlayButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppStaticVariables.activity.stopFlow(false,true);
                TextView state = (TextView)v.getTag(R.id.STATE_ID);
                if(state.getText().toString().contentEquals(AppStaticVariables.activity.getString(R.string.stop))) {
                    state.setText(AppStaticVariables.activity.getString(R.string.read));
                    auto_play = false;
                } else {
                    for(TextView item : PlayTexts)
                        item.setText(AppStaticVariables.activity.getString(R.string.read));
                    state.setText(AppStaticVariables.activity.getString(R.string.stop));
                    Voice voice = new Voice(AppStaticVariables.activity,CardViewHolder.this);
                    voice.speak((String) v.getTag(R.id.TEXT_ID), false, true);
                }
            }
        });
        CardContent.addView(NewLine, 0);
    }

    public void createMapLine(String latitude, String longitude) {
        // Stores the coordinates and fills the map image through ImageCache from a static map
        // image URL centered on and marked at them, scaled by width_rate 0.66. The view is
        // registered under "map".
        this.latitude = latitude;
        this.longitude = longitude;
        LinearLayout NewLine = (LinearLayout) AppStaticVariables.inflater.inflate(R.layout.line_map, null);
        ImageView map = (ImageView) NewLine.findViewById(R.id.small_map);
        ViewsMap.put("map",map);

        ImageCache cache = new ImageCache();
        cache.imageView = map;
        cache.url = "http://maps.googleapis.com/maps/api/staticmap?center=" + latitude + "," + longitude + "&zoom=16&size=600x400&maptype=roadmap&markers=color:red%7C" + latitude + "," + longitude + "&sensor=false";
        cache.width_rate = 0.66f;

        cache.download();

        CardContent.addView(NewLine,0);
    }

    // create line for map
    public void createMapLine(JSONObject data) {
        // Adds a map image at the top from data.image_url. Its click opens a URL in a WebFragment,
        // taken from default_action or else the first entry of buttons, and empty when neither
        // exists. Any exception while building skips the row.
        try {
            LinearLayout NewLine = (LinearLayout) AppStaticVariables.inflater.inflate(R.layout.line_map, null);
            ImageView map = (ImageView) NewLine.findViewById(R.id.small_map);


            JSONObject action = null;
            String action_url = "";
            if(data.has("default_action")) {
                action = data.getJSONObject("default_action");
            } else if(data.has("buttons")){
                action = data.getJSONArray("buttons").getJSONObject(0);
            }

            if(action != null) {
                action_url = action.getString("url");
            }

            map.setTag(action_url);

            map.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    AppStaticVariables.activity.stopFlow(false, true);
                    WebFragment webFragment = WebFragment.newInstance((String) view.getTag());
                    FragmentTransaction transaction = AppStaticVariables.activity.getSupportFragmentManager().beginTransaction();
                    transaction.add(R.id.frame_content, webFragment,"web");
                    transaction.addToBackStack(null);
                    transaction.commit();
                }
            });


            ViewsMap.put("map", map);



            ImageCache cache = new ImageCache();
            cache.imageView = map;
            cache.url = data.getString("image_url");
            cache.width_rate = 0.66f;

            cache.download();

            CardContent.addView(NewLine, 0);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }


    public void createButtonConfirmLine(String yes_method,String no_method,boolean show_check,List<Object> yes_inputs,List<Object> no_inputs) {
        // Appends yes and no buttons that call buttonAction with send_server false, so the card's
        // inputs are appended to the given list and the chosen method runs through applyOperation.
        // send_server is cleared here too, so a later rebuild by removeConfirmationBlock uses
        // false.
        send_server = false;
        RelativeLayout NewLine = (RelativeLayout) AppStaticVariables.inflater.inflate(R.layout.line_confirm_button, null);
        // The optional check box is registered under "check", and buttonAction appends the
        // opposite of its selected state.
        if(show_check) {
            RelativeLayout CheckLayout = (RelativeLayout) NewLine.findViewById(R.id.check_layout);
            CheckLayout.setVisibility(View.VISIBLE);
            CustomCheckBox AskCheck = (CustomCheckBox) NewLine.findViewById(R.id.check_askagain);
            ViewsMap.put("check",AskCheck);
        }
        Button YesButton = (Button) NewLine.findViewById(R.id.button_yes);
        YesButton.setTag(R.id.METHOD_ID, yes_method);
        YesButton.setTag(R.id.INPUTS_ID, yes_inputs);
        YesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                JSONArray array = new JSONArray();
                List<Object> list = (List<Object>) v.getTag(R.id.INPUTS_ID);
                for (Object item : list) {
                    array.put(item);
                }
                buttonAction((String) v.getTag(R.id.METHOD_ID), array, false, false, "");
            }
        });
        Button NoButton = (Button) NewLine.findViewById(R.id.button_no);
        NoButton.setTag(R.id.METHOD_ID, no_method);
        NoButton.setTag(R.id.INPUTS_ID, no_inputs);
        NoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                JSONArray array = new JSONArray();
                List<Object> list = (List<Object>) v.getTag(R.id.INPUTS_ID);
                for (Object item : list) {
                    array.put(item);
                }
                buttonAction((String) v.getTag(R.id.METHOD_ID), array, false, false, "");
            }
        });
        CardContent.addView(NewLine);
    }

    // create line for buttons from for line
    public void createButtonsLine(JSONArray buttons) {

        // Adds one row at the top with a button per entry of buttons, in array order. A postback
        // button passes its payload to callAction, a web_url button opens its url, and a custom
        // button runs action.method with action.inputs through applyOperation. Any other type gets
        // no click handler.
        if(buttons != null) {
            try {
                LinearLayout NewLine = (LinearLayout) AppStaticVariables.inflater.inflate(R.layout.line_buttons, null);
                int n = buttons.length();

                for (int i = 0; i < n; i++) {
                    RelativeLayout button_item = (RelativeLayout) AppStaticVariables.inflater.inflate(R.layout.item_button, null);
                    final Button button = (Button)button_item.findViewById(R.id.item_button);

                    JSONObject buttonObject = buttons.getJSONObject(i);

                    String type = buttonObject.getString("type");
                    String title = buttonObject.getString("title");

                    if(title != null) {
                        button.setText(title);
                    }

                    switch (type) {
                        case "postback" :
                            final String payload = buttonObject.getString("payload");
                            button.setTag(payload);
                            button.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    String payload = (String)view.getTag();
                                    AppStaticVariables.activity.callAction(payload);
                                }
                            });
                            break;
                        case "web_url" :
                            Log.d("CardViewHolder"," web_url");
                            final String url = buttonObject.getString("url");
                            button.setTag(url);
                            button.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        AppStaticVariables.activity.stopFlow(false, true);

                                        String url = (String)view.getTag();
                                        Uri uri = Uri.parse(url);
                                        String type = uri.getScheme();
                                        // action://method?arg=value links run a local operation
                                        if(type.contentEquals("action")) {
                                            String method = uri.getHost();
                                            Set<String> args = uri.getQueryParameterNames();
                                            JSONArray inputs = new JSONArray();
                                            for(String arg : args) {
                                                try {
                                                    inputs.put(uri.getQueryParameter(arg));
                                                } catch (Exception e) {
                                                    e.printStackTrace();
                                                }
                                            }
                                            AppStaticVariables.activity.applyOperation(method,inputs);
                                        } else if(type.contentEquals("http") || type.contentEquals("https")) {
                                            WebFragment webFragment = WebFragment.newInstance(url);
                                            FragmentTransaction transaction = AppStaticVariables.activity.getSupportFragmentManager().beginTransaction();
                                            transaction.add(R.id.frame_content, webFragment,"web");
                                            transaction.addToBackStack(null);
                                            transaction.commit();
                                        }
                                    }
                            });
                            break;
                        case "custom" :
                            JSONObject action = buttonObject.getJSONObject("action");

                            final String method = action.getString("method");
                            final JSONArray inputs  = action.getJSONArray("inputs");

                            button.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    AppStaticVariables.activity.applyOperation(method, inputs);
                                }
                            });
                            break;
                    }

                    NewLine.addView(button_item, i);
                }

                // The row is added only after the loop, so a JSONException drops the buttons
                // already built along with the row.
                CardContent.addView(NewLine, 0);
            } catch(JSONException e) {
                e.printStackTrace();
            } catch (IllegalStateException e) {
                e.printStackTrace();
                Log.e("CardViewHolder", "IllegalStateException");
            }
        }
    }



    public void buttonAction(String method, JSONArray inputs, boolean send_server, boolean isSpeech, String text) {

        // Collects the card's input values and runs the action, after first stopping the flow.
        // With send_server, the values are written into the activity's CurrentNode and posted
        // through callCommonPost. Otherwise they are appended to inputs and the method runs
        // through applyOperation. A failed required check shows an alert and runs nothing.
        AppStaticVariables.activity.stopFlow(true, true);
        Object[] keySet = ViewsMap.keySet().toArray();

        boolean validated = true;

        // Keys are walked from last added to first. The input rows are inserted at index 0, so
        // this visits them from the top of the card down, and inputs receives the values in
        // on-screen order.
        for(int i = keySet.length -1 ; i > -1 ; i--) {
            String key = (String) keySet[i];
            Object view = ViewsMap.get(key);
            if (send_server) {
                try {
                    // CurrentNode must hold params with an entry for the key, either as is or
                    // wrapped in braces. A missing entry throws JSONException, which is printed,
                    // and the loop moves on to the next key.
                    JSONObject params = AppStaticVariables.activity.CurrentNode.getJSONObject("params");
                    // the line's key is the param's key without braces
                    JSONObject param = params.has(key) ? params.getJSONObject(key) : params.getJSONObject("{" + key + "}");
                    // oldselected is the param's currently selected text; it decides whether a
                    // value is written into values or substituted in the node text. A param is
                    // required unless its extra has not_required.
                    String oldselected = (String) AppStaticFunctions.getSelected(param)[1];
                    boolean required = true;
                    if(param.has("extra")) {
                        JSONObject extra = param.getJSONObject("extra");
                        if (extra.has("not_required")) {
                            required = false;
                        }
                    }

                    // The branches are tested in order, so a view matching an earlier type never
                    // reaches a later branch.
                    if (view instanceof Spinner) {
                        Spinner spinner = (Spinner) view;
                        String selectedValue = (String) spinner.getSelectedItem();
                        // An empty required selection shows a 1.5-second alert at the bottom,
                        // clears validated and leaves the loop, so no later key is checked.
                        if(required && (selectedValue == null || selectedValue.contentEquals(""))) {
                            AppMsg.cancelAll();
                            AppMsg toast = AppMsg.makeText(AppStaticVariables.activity, R.string.please_select, AppMsg.STYLE_ALERT);
                            toast.setLayoutGravity(Gravity.BOTTOM);
                            toast.setDuration( 1500 );
                            toast.show();
                            validated = false;
                            break;
                        }
                        JSONArray newvalues = AppStaticFunctions.setSelected(param.getJSONArray("values"), selectedValue);
                        param.put("values", newvalues);
                    } else if (view instanceof EditText) {
                        EditText editText = (EditText) view;
                        String newText = editText.getText().toString();
                        // With nothing selected before, values becomes a single {text, selected:
                        // true} entry, so the typed text is the only choice. With a previous
                        // selection, that text is replaced by the new text across the whole node
                        // through AppStaticFunctions.replace.
                        if(oldselected.contentEquals("")) {
                            if(required && newText.contentEquals("")) {
                                AppMsg.cancelAll();
                                AppMsg toast = AppMsg.makeText(AppStaticVariables.activity, R.string.please_fill_text_area, AppMsg.STYLE_ALERT);
                                toast.setLayoutGravity(Gravity.BOTTOM);
                                toast.setDuration( 1500 );
                                toast.show();
                                validated = false;
                                break;
                            }
                            JSONArray newvalues = new JSONArray();
                            JSONObject newvalue = new JSONObject();
                            newvalue.put("text", newText);
                            newvalue.put("selected", true);
                            newvalues.put(0, newvalue);
                            param.put("values", newvalues);
                        } else {
                            AppStaticVariables.activity.CurrentNode = AppStaticFunctions.replace(AppStaticVariables.activity.CurrentNode, oldselected, newText);
                        }
                    }  else if (view instanceof TimeTextView) {
                        TimeTextView timeTextView = (TimeTextView) view;
                        // A time, date or date-time value replaces the {key} placeholder when
                        // nothing was selected, and otherwise the previous value.
                        if(oldselected.contentEquals(""))
                            AppStaticVariables.activity.CurrentNode = AppStaticFunctions.replace(AppStaticVariables.activity.CurrentNode, "{" + key + "}", timeTextView.getText().toString());
                        else
                            AppStaticVariables.activity.CurrentNode = AppStaticFunctions.replace(AppStaticVariables.activity.CurrentNode,oldselected, timeTextView.getText().toString()) ;
                    }
                    else if (view instanceof SearchTextView) {
                        SearchTextView searchTextView = (SearchTextView) view;
                        String selectedValue = searchTextView.key;
                        if(required && (selectedValue == null || selectedValue.contentEquals(""))) {
                            AppMsg.cancelAll();
                            AppMsg toast = AppMsg.makeText(AppStaticVariables.activity, R.string.please_select, AppMsg.STYLE_ALERT);
                            toast.setLayoutGravity(Gravity.BOTTOM);
                            toast.setDuration( 1500 );
                            toast.show();
                            validated = false;
                            break;
                        }
                        JSONArray newvalues = AppStaticFunctions.setSelected(param.getJSONArray("values"),selectedValue);
                        param.put("values", newvalues);
                    } else if (view instanceof DateTextView) {
                        DateTextView dateTextView = (DateTextView) view;

                        if(oldselected.contentEquals(""))
                            AppStaticVariables.activity.CurrentNode = AppStaticFunctions.replace(AppStaticVariables.activity.CurrentNode, "{" + key + "}", dateTextView.getText().toString());
                        else
                            AppStaticVariables.activity.CurrentNode = AppStaticFunctions.replace(AppStaticVariables.activity.CurrentNode,oldselected, dateTextView.getText().toString()) ;
                    } else if (view instanceof DateTimeTextView) {
                        DateTimeTextView dateTimeTextView = (DateTimeTextView) view;
                        if(oldselected.contentEquals(""))
                            AppStaticVariables.activity.CurrentNode = AppStaticFunctions.replace(AppStaticVariables.activity.CurrentNode, "{" + key + "}", dateTimeTextView.getText().toString());
                        else
                            AppStaticVariables.activity.CurrentNode = AppStaticFunctions.replace(AppStaticVariables.activity.CurrentNode,oldselected, dateTimeTextView.getText().toString()) ;
                    }


                } catch (JSONException ex) {
                    ex.printStackTrace();
                }
                catch (NullPointerException e){
                    // A NullPointerException in this block, such as from a missing CurrentNode,
                    // finishes the activity.
                    AppStaticVariables.activity.finish();
                }
            } else {
                // Without send_server, a spinner or search selection must be non-empty regardless
                // of params. Text, time and date values are appended as they are, even when empty.
                if (view instanceof Spinner) {
                    Spinner spinner = (Spinner) view;
                    String selectedValue = (String) spinner.getSelectedItem();
                    if (selectedValue != null && !selectedValue.contentEquals("")) {
                        inputs.put(selectedValue);
                    } else {
                        AppMsg.cancelAll();
                        AppMsg toast = AppMsg.makeText(AppStaticVariables.activity, R.string.please_select, AppMsg.STYLE_ALERT);
                        toast.setLayoutGravity(Gravity.BOTTOM);
                        toast.setDuration( 1500 );
                        toast.show();
                        validated = false;
                        break;
                    }
                } else if (view instanceof EditText) {
                    EditText editText = (EditText) view;
                    inputs.put(editText.getText().toString());
                } else if (view instanceof TimeTextView) {
                    TimeTextView timeTextView = (TimeTextView) view;
                    inputs.put(timeTextView.getText());
                } else if (view instanceof SearchTextView) {
                    SearchTextView searchTextView = (SearchTextView) view;
                    String selectedValue = searchTextView.key;
                    if (selectedValue != null && !selectedValue.contentEquals("")) {
                        inputs.put(selectedValue);
                    } else {
                        AppMsg.cancelAll();
                        AppMsg toast = AppMsg.makeText(AppStaticVariables.activity, R.string.please_select, AppMsg.STYLE_ALERT);
                        toast.setLayoutGravity(Gravity.BOTTOM);
                        toast.setDuration( 1500 );
                        toast.show();
                        validated = false;
                        break;
                    }
                } else if (view instanceof DateTextView) {
                    DateTextView dateTextView = (DateTextView) view;
                    inputs.put(dateTextView.getText());
                } else if (view instanceof DateTimeTextView) {
                    DateTimeTextView dateTimeTextView = (DateTimeTextView) view;
                    inputs.put(dateTimeTextView.getText());
                } else if (view instanceof CustomCheckBox) {
                    CustomCheckBox check = (CustomCheckBox) view;
                    // The check box appends the opposite of its selected state as a boolean.
                    inputs.put(!check.isSelected());
                }
            }
        }

        if (validated) {
            if (send_server) {
                AppStaticVariables.activity.callCommonPost(isSpeech, text);
            } else {
                // For sendMessage the inputs arrive as [message, recipient] and leave as [number,
                // message]. For call, the first input is the recipient and is replaced by its
                // number. A name that Phone cannot resolve is kept as is. Example: sendMessage
                // with ["hello", "home"] and no match gives ["home", "hello"].
                if(method.contentEquals("sendMessage") || method.contentEquals("call")) {
                    boolean mes = method.contentEquals("sendMessage");
                    int i = mes ? 1 : 0;
                    // With too few inputs, inputs.get throws a JSONException that is ignored, so
                    // the operation does not run.
                    try {
                        String nameornumber = inputs.get(i).toString();
                        String message = inputs.get(0).toString();
                        Phone phone = new Phone(AppStaticVariables.context);
                        String number = phone.getNumber(nameornumber);
                        if(number == null) {
                            number = nameornumber;
                        }
                        inputs.put(0, number);
                        if(mes) {
                            inputs.put(1, message);
                        }
                        AppStaticVariables.activity.applyOperation(method, inputs);
                    } catch (JSONException e) {}
                } else if(method.contentEquals("setAlarm")) {
                    // setAlarm gets its first two inputs swapped, from [time, date] to [date,
                    // time].
                    try {
                        String date = inputs.get(1).toString();
                        String time = inputs.get(0).toString();
                        inputs.put(0,date);
                        inputs.put(1,time);
                        AppStaticVariables.activity.applyOperation(method, inputs);
                    } catch (JSONException e) {}
                }
                else {
                    AppStaticVariables.activity.applyOperation(method, inputs);
                }
            }

            // After a successful action, a card marked hide_after_action removes itself from the
            // adapter at adapter_position.
            if(hide_after_action) {
                CardAdapter adapter = (CardAdapter) AppStaticVariables.activity.RecycleLayout.getAdapter();
                adapter.removeData(adapter_position);
            }
        }
    }

    // clean up
    public void cleanUp() {

        // Prepares the holder for new rows with a fresh PlayTexts and ViewsMap and an empty
        // CardContent. The timer, recorder and confirmation flags and the saved button arguments
        // are left as they are.
        PlayTexts = new ArrayList<>();
        ViewsMap = new LinkedHashMap<>();
        CardContent.removeAllViews();
    }

    // on touch listener
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // time_value is shared by the time, date and date-time rows. For input rows, a press
        // dismisses a pending confirmation and stops the flow; any other view closes the keyboard.
        // Returning false lets the view handle the event as usual.
        switch (v.getId()) {
            case R.id.time_value:
            case R.id.edit_value:
            case R.id.search_value:
            case R.id.spinner_value:
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    removeConfirmationBlock();
                    AppStaticVariables.activity.stopFlow(true, true);
                }
                break;
            default:
                AppStaticVariables.activity.closeKeyboard(v.getWindowToken());
                break;
        }
        return false;
    }

    @Override
    public void done(int voice_id,  boolean lost_focus) {
        // Only the callback for the current row counts. The labels reset to read, lost focus ends
        // auto play, and with auto play on the next row is read. Example with three rows: row 1
        // finishes, so row 2 is read; when row 2 finishes, current becomes 3, past the end, so it
        // resets to 0 and auto play ends.
        if(PlayTexts != null && voice_id == current) {
            stopAll();
            if(lost_focus)
                auto_play = false;
            else if(auto_play) {
                current++;
                if (current < PlayTexts.size())
                    onPlay(PlayTexts.get(current),false);
                else {
                    current = 0;
                    auto_play = false;
                }
            }
        }
    }

    private void stopAll() {
        // Sets every label back to read; PlayTexts must not be null.
        for (TextView item : PlayTexts)
            item.setText(AppStaticVariables.activity.getString(R.string.read));
    }


    public void cancelAutoPlay() {
        // Resets the labels when player rows exist and turns auto play off; it makes no call to
        // Voice.
        if(PlayTexts != null) {
            stopAll();
        }
        auto_play = false;
    }

    public void onPlay(TextView textView, boolean wait) {
        // Marks this label stop and tags a new Voice with the label's index so done can match it.
        // It then scrolls the card into view and reads the text, either right away or, when wait
        // is true, after the current speech through Voice.setNext.
        stopAll();
        textView.setText(AppStaticVariables.activity.getString(R.string.stop));
        Voice voice = new Voice(AppStaticVariables.activity, this);
        int index = PlayTexts.indexOf(textView);
        voice.voice_id = index;
        if (index == 0) {
            AppStaticVariables.activity.RecycleManager.scrollToPositionWithOffset(0, 0);
        } else {
            int height_sum = 0;
            // The offset places the row about a quarter of the screen below the top by summing the
            // heights of the children that come three or more positions before the row. Example:
            // row at child index 5 with heights of 100 each sums children 0 to 2 for 300; with
            // ScreenHeight 1920 the offset is 480 − 300 = 180.
            for (int i = 0; i < CardContent.getChildCount(); i++) {
                if (CardContent.indexOfChild((View) ((View) textView.getParent()).getParent()) <= i + 2)
                    break;
                height_sum += CardContent.getChildAt(i).getHeight();
            }
            AppStaticVariables.activity.RecycleManager.scrollToPositionWithOffset(1, (int) (AppStaticVariables.ScreenHeight / 4.0) - height_sum);
        }
        if (wait)
            Voice.setNext(voice, (String)textView.getTag(R.id.TEXT_ID),false,true);
        else
            voice.speak((String)textView.getTag(R.id.TEXT_ID), false, true);
    }


    @Override
    public void respond(JSONObject object) {
        // Restores the film row's poster area and hides its wheel, then shows the response as a
        // new top card holding one film_detail line.
        if(SpinningWheel != null) {
            SpinningWheel.setVisibility(View.INVISIBLE);
        }
        if(SpinningContainer != null) {
            SpinningContainer.setVisibility(View.VISIBLE);
        }
        Card card = new Card();

        card.lines.add(new Line(object,"film_detail"));
        AppStaticVariables.activity.createTopCard(card);
    }


    public void onFinish(boolean start_animation) {
        // Ends the timer row: the child at index 1 of the button's parent is removed, the text
        // shows 00:00, and the card shakes when start_animation is set. Nothing happens without a
        // timer row.
        if(is_timer) {
            ((LinearLayout) timer_button.getParent()).removeViewAt(1);
            timer_text.setText("00:00");
            if(start_animation) {
                Animation animation = AnimationUtils.loadAnimation(AppStaticVariables.activity, R.anim.shake);
                CardLayout.startAnimation(animation);
            }
        }
    }

    public void pauseTimer(boolean from_button) {
        // from_button tells whether the press came from this card, and only then is the service
        // told to pause, along with the time shown. Other calls only update the button, which
        // becomes a blue go-on button whose press continues.
        if(is_timer) {
            if(from_button) {
                Intent intent = new Intent(Intent.ACTION_SYNC, null, AppStaticVariables.activity, TimerService.class);
                intent.putExtra("action", "pause");
                intent.putExtra("text",timer_text.getText().toString());
                AppStaticVariables.activity.startService(intent);
            }
            timer_button.setText(R.string.go_on);
            timer_button.setBackgroundColor(AppStaticVariables.activity.getResources().getColor(R.color.main_blue));

            timer_button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    continueTimer(true);
                }
            });
        }
    }

    public void continueTimer(boolean from_button) {
        // Mirrors pauseTimer: a button press tells the service to continue from the time shown,
        // and the button turns red with stop and pauses on the next press.
        if(is_timer) {
            if(from_button) {
                Intent intent = new Intent(Intent.ACTION_SYNC, null, AppStaticVariables.activity, TimerService.class);
                intent.putExtra("action", "continue");
                intent.putExtra("text",timer_text.getText().toString());
                AppStaticVariables.activity.startService(intent);
            }
            timer_button.setText(R.string.stop);
            timer_button.setBackgroundColor(AppStaticVariables.activity.getResources().getColor(R.color.main_red));
            timer_button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    pauseTimer(true);
                }
            });
        }
    }

    public void setTimerText(String text) {
        // Updates the countdown text, which is ignored when the card has no timer row.
        if(is_timer)
            timer_text.setText(text);
    }
}
