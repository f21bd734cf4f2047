package me.dahi.core.entities;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.List;

/**
 * One line of a Card. Each constructor form builds one kind of line; AppStaticFunctions.bindCard
 * reads the kind and the kept arguments and calls the matching CardViewHolder.create* method.
 */
public class Line {

    public static final String SEPARATOR = "separator";
    public static final String LOCATION = "location";
    public static final String TITLE = "title";
    public static final String BUTTON = "button";
    public static final String CONFIRM = "confirm";
    public static final String PARAM = "param";
    public static final String DESCRIPTION = "description";
    public static final String INFO = "info";
    public static final String TEXT = "text";
    public static final String NOTIF = "notif";

    /** Line kind: one of the constants above, or the kind string given to the constructor. */
    public String kind;

    /** Appended to a picked value before it is posted (horizontal pick lines). */
    public String tail = "";
    public String url = "";

    public int max_lines;
    public int seconds;
    public String title;
    public String subtitle;
    public String text;
    public String image_url;
    public String item_url;
    public String latitude;
    public String longitude;

    public String method;
    public List<Object> inputs;
    public boolean send_server;

    public String yes_method;
    public String no_method;
    public boolean show_check;
    public List<Object> yes_inputs;
    public List<Object> no_inputs;

    public String label;
    public String key;
    public Object[] content;
    public String input_type;

    public JSONObject data;
    public JSONArray buttons;

    /** Separator. */
    public Line() {
        kind = SEPARATOR;
    }

    /** Small map image of a location. */
    public Line(String latitude, String longitude) {
        kind = LOCATION;
        this.latitude = latitude;
        this.longitude = longitude;
    }

    /** Title; a null url is kept as "" (no link). */
    public Line(int max_lines, String title, String url) {
        kind = TITLE;
        this.max_lines = max_lines;
        this.title = title;
        this.url = url == null ? "" : url;
    }

    /** Action button. */
    public Line(String text, String method, List<Object> inputs, boolean send_server) {
        kind = BUTTON;
        this.text = text;
        this.method = method;
        this.inputs = inputs;
        this.send_server = send_server;
    }

    /** Yes / No buttons, with an optional "don't ask again" check box. */
    public Line(String yes_method, String no_method, boolean show_check, List<Object> yes_inputs, List<Object> no_inputs) {
        kind = CONFIRM;
        this.yes_method = yes_method;
        this.no_method = no_method;
        this.show_check = show_check;
        this.yes_inputs = yes_inputs;
        this.no_inputs = no_inputs;
    }

    /**
     * Parameter input. content is the AppStaticFunctions.getSelected shape
     * ({index, text, texts, values}), or {param} for "currency"; type picks the input view.
     */
    public Line(String label, String key, Object[] content, String type) {
        kind = PARAM;
        this.label = label;
        this.key = key;
        this.content = content;
        this.input_type = type;
    }

    /** Description text with an optional image at its left. */
    public Line(String image_url, String desc, boolean flag) {
        kind = DESCRIPTION;
        this.image_url = image_url;
        this.text = desc;
    }

    /** Description that opens item_url when tapped. */
    public Line(String image_url, String desc, boolean flag, String item_url) {
        this(image_url, desc, flag);
        this.item_url = item_url;
    }

    /**
     * (message, link, "notif", false): notification line;
     * (key, value, "", true): "key : value" text line;
     * (title, subtitle, image_url, false): information header.
     */
    public Line(String a, String b, String c, boolean d) {
        if (NOTIF.equals(c)) {
            kind = NOTIF;
            this.text = a;
            this.url = b == null ? "" : b;
        } else if (d) {
            kind = TEXT;
            this.label = a;
            this.text = b;
        } else {
            kind = INFO;
            this.title = a;
            this.subtitle = b;
            this.image_url = c;
        }
    }

    /** "ad" (banner) or "url" (link; set the url field). */
    public Line(String kind) {
        this.kind = kind;
    }

    /** "timer" or "recorder" running for the given seconds. */
    public Line(String kind, int seconds) {
        this.kind = kind;
        this.seconds = seconds;
    }

    /** JSON-driven line: weather, clock, horizontalmenu, map, a_table, s_table, carousel, film_detail, film, player ("text" read aloud). */
    public Line(JSONObject data, String kind) {
        this.kind = kind;
        this.data = data;
    }

    /** Row of server buttons ("buttons"). */
    public Line(JSONArray buttons, String kind) {
        this.kind = kind;
        this.buttons = buttons;
    }
}
