package me.dahi.core;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import me.dahi.core.engine.Phone;
import me.dahi.core.entities.Card;
import me.dahi.core.entities.Line;
import me.dahi.core.lib.Application;
import me.dahi.core.views.CardViewHolder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Static helpers shared by the activity, the views and the background services.
 */
public class AppStaticFunctions {

    private static final String PREFS = "dahi.demons.prefs";
    private static final String FAVORITES_KEY = "contacts.shortname";

    /**
     * Reads a boolean stored as {"type":"boolean","value":b} (the form setBooleanPreference
     * writes); def when the pref is missing or not in that form.
     */
    public static boolean readBooleanPref(SharedPreferences prefs, String key, boolean def) {
        try {
            String stored = prefs.getString(key, "");
            if (stored.contentEquals("")) {
                return def;
            }
            return new JSONObject(stored).getBoolean("value");
        } catch (Exception e) {
            return def;
        }
    }

    /** True while a call is ringing or going on. */
    public static boolean checkCallScreen(Context context) {
        TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        return manager.getCallState() != TelephonyManager.CALL_STATE_IDLE;
    }

    /**
     * True while DahiActivity is alive in this process (created and neither finishing nor
     * destroyed). The receivers that ask run in the same process, so the static reference tells.
     */
    public static boolean checkAppRunning(Context context) {
        DahiActivity activity = AppStaticVariables.activity;
        return activity != null && !activity.isFinishing() && !activity.isDestroyed();
    }

    /** Remembers value (a number) for the spoken name tag, in the favorites list. */
    public static void addFavorite(String tag, String value) {
        SharedPreferences prefs = AppStaticVariables.context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        try {
            JSONArray favorites = new JSONArray(prefs.getString(FAVORITES_KEY, "[]"));
            JSONObject favorite = null;
            for (int i = 0; i < favorites.length(); i++) {
                if (tag.equalsIgnoreCase(favorites.getJSONObject(i).getString("tag"))) {
                    favorite = favorites.getJSONObject(i);
                    break;
                }
            }
            if (favorite == null) {
                favorite = new JSONObject();
                favorites.put(favorite);
            }
            favorite.put("value", value);
            favorite.put("tag", tag);
            prefs.edit().putString(FAVORITES_KEY, favorites.toString()).apply();
        } catch (JSONException e) {
            Log.e("addFavorite", e.getMessage());
        }
    }

    /** The value stored for tag, or "" when there is none. */
    public static String getFavorite(String tag) {
        SharedPreferences prefs = AppStaticVariables.context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        try {
            JSONArray favorites = new JSONArray(prefs.getString(FAVORITES_KEY, "[]"));
            for (int i = 0; i < favorites.length(); i++) {
                JSONObject favorite = favorites.getJSONObject(i);
                if (tag.equalsIgnoreCase(favorite.getString("tag"))) {
                    return favorite.getString("value");
                }
            }
        } catch (JSONException e) {
            Log.e("getFavorite", e.getMessage());
        }
        return "";
    }

    /**
     * Marks "selected":true on the entry whose text, value or key equals selected and clears the
     * mark on the others. With no such entry, {text: selected, selected: true} is added.
     */
    public static JSONArray setSelected(JSONArray values, String selected) {
        if (values == null) {
            values = new JSONArray();
        }
        boolean found = false;
        for (int i = 0; i < values.length(); i++) {
            JSONObject item = values.optJSONObject(i);
            if (item == null) {
                continue;
            }
            item.remove("selected");
            if (!found && selected != null && (selected.equals(item.optString("text", null))
                    || selected.equals(item.optString("value", null))
                    || selected.equals(item.optString("key", null)))) {
                found = true;
                try {
                    item.put("selected", true);
                } catch (JSONException ignored) {
                }
            }
        }
        if (!found && selected != null) {
            try {
                JSONObject item = new JSONObject();
                item.put("text", selected);
                item.put("selected", true);
                values.put(item);
            } catch (JSONException ignored) {
            }
        }
        return values;
    }

    /**
     * Reads param.values into {Integer index of the selected entry or -1, String selected text
     * or "", List<String> texts, List<String> values}. The values list holds only the entries
     * that have a "value", so it is shorter than texts when some lack one. For a non-"array"
     * param with no selected entry, the text is the first value's text.
     */
    public static Object[] getSelected(JSONObject param) {
        int index = -1;
        String selected = "";
        List<String> texts = new ArrayList<>();
        List<String> keys = new ArrayList<>();
        JSONArray values = param.optJSONArray("values");
        if (values != null) {
            for (int i = 0; i < values.length(); i++) {
                JSONObject item = values.optJSONObject(i);
                String text = item != null ? item.optString("text", "") : values.optString(i, "");
                texts.add(text);
                if (item != null && item.has("value")) {
                    keys.add(item.optString("value", ""));
                }
                if (index == -1 && item != null && item.optBoolean("selected", false)) {
                    index = i;
                    selected = text;
                }
            }
            if (index == -1 && !"array".equals(param.optString("type")) && texts.size() > 0) {
                selected = texts.get(0);
            }
        }
        return new Object[]{index, selected, texts, keys};
    }

    /** Replaces every from with to in the node's JSON text and parses it again. */
    public static JSONObject replace(JSONObject node, String from, String to) throws JSONException {
        return new JSONObject(node.toString().replace(from, to));
    }

    /** Name of the first account of that type, or "" when there is none. */
    public static String getAccount(Context context, String type) {
        Account[] accounts = AccountManager.get(context).getAccountsByType(type);
        if (accounts.length > 0) {
            return accounts[0].name;
        }
        return "";
    }

    /**
     * Writes the questions asked once on a card at start (dahi.demons.prefs.asks), keyed by the
     * pref they fill; the card's button runs savePreference with [pref, type, answer].
     */
    public static void createAskPrefs(SharedPreferences prefs) {
        try {
            JSONObject asks = new JSONObject();

            JSONObject birth = new JSONObject();
            birth.put("pref", "dahi.demons.prefs.birth");
            birth.put("type", "date");
            birth.put("button_text", "Kaydet");
            birth.put("method", "savePreference");
            birth.put("question", "Doğum tarihiniz nedir?");
            asks.put("dahi.demons.prefs.birth", birth);

            JSONObject team = new JSONObject();
            team.put("pref", "dahi.demons.prefs.team");
            team.put("type", "array");
            team.put("button_text", "Kaydet");
            team.put("method", "savePreference");
            team.put("question", "Hangi takımı tutuyorsunuz?");
            team.put("array", "Galatasaray,Fenerbahçe,Beşiktaş,Trabzonspor,Bursaspor,Başakşehir");
            asks.put("dahi.demons.prefs.team", team);

            prefs.edit().putString("dahi.demons.prefs.asks", asks.toString()).apply();
        } catch (JSONException e) {
            Log.e("createAskPrefs", e.getMessage());
        }
    }

    /**
     * Fills AppStaticVariables.contacts ({text: lowercased name, phoneNumber}) and apps
     * ({text: package, otherText: [label]}), which go to the server with each command.
     */
    public static void fillExtra(Context context) {
        try {
            JSONArray contacts = new JSONArray();
            Phone phone = new Phone(context);
            Map<String, String> contactList = phone.getContactList();
            for (Map.Entry<String, String> entry : contactList.entrySet()) {
                JSONObject contact = new JSONObject();
                contact.put("text", entry.getKey().toLowerCase());
                contact.put("phoneNumber", entry.getValue());
                contacts.put(contact);
            }
            AppStaticVariables.contacts = contacts;

            JSONArray apps = new JSONArray();
            Application application = new Application(context);
            for (Application.PInfo pInfo : application.getInstalledApps(false)) {
                JSONObject app = new JSONObject();
                app.put("text", pInfo.pname);
                JSONArray nameArray = new JSONArray();
                nameArray.put(pInfo.appname);
                app.put("otherText", nameArray);
                apps.put(app);
            }
            AppStaticVariables.apps = apps;
        } catch (JSONException e) {
            Log.e("fillExtra", e.getMessage());
        }
    }

    /** A number as shown on the currency card: Turkish separators, two or three decimals. */
    public static String formatCurrency(String number) {
        try {
            DecimalFormat format = new DecimalFormat("#,##0.00#", new DecimalFormatSymbols(new Locale("tr", "TR")));
            return format.format(Double.parseDouble(number));
        } catch (NumberFormatException e) {
            return number;
        }
    }

    /**
     * Renders the card's lines into the holder, walking the list from first to last. Most
     * create* methods put their line on top and the others at the bottom; the card builders
     * order their lists for exactly this walk.
     */
    public static void bindCard(Card card, CardViewHolder holder) {
        for (Line line : card.lines) {
            switch (line.kind) {
                case Line.SEPARATOR:
                    holder.createSeperator();
                    break;
                case Line.LOCATION:
                    holder.createMapLine(line.latitude, line.longitude);
                    break;
                case Line.TITLE:
                    holder.createTitleLine(line.title, line.url, line.max_lines);
                    break;
                case Line.BUTTON:
                    holder.createButtonLine(line.text, line.method, line.inputs, line.send_server, false);
                    break;
                case Line.CONFIRM:
                    holder.createButtonConfirmLine(line.yes_method, line.no_method, line.show_check, line.yes_inputs, line.no_inputs);
                    break;
                case Line.PARAM:
                    bindParam(line, holder);
                    break;
                case Line.DESCRIPTION:
                    if (line.item_url != null) {
                        holder.createDescLine(line.text, line.image_url, line.item_url);
                    } else {
                        holder.createDescLine(line.text, line.image_url);
                    }
                    break;
                case Line.INFO:
                    holder.createInfoLine(line.title, line.subtitle, line.image_url);
                    break;
                case Line.TEXT:
                    holder.createTextLine(line.label, new Object[]{-1, line.text});
                    break;
                case Line.NOTIF:
                    holder.createNotifLine(line.text, line.url);
                    break;
                case "ad":
                    holder.createAdvertisement();
                    break;
                case "url":
                    // the result's title line already shows its link
                    break;
                case "timer":
                    holder.createTimerLine(line.seconds);
                    break;
                case "recorder":
                    holder.createRecorderLine(line.seconds);
                    break;
                case "weather":
                    holder.createWeatherLine(line.data);
                    break;
                case "clock":
                    holder.createClockLine(line.data);
                    break;
                case "horizontalmenu":
                    holder.createHorizontalMenuLine(line.data);
                    break;
                case "map":
                    holder.createMapLine(line.data);
                    break;
                case "a_table":
                    holder.createAdvancedTableLine(line.data);
                    break;
                case "s_table":
                    holder.createSimpleTableLine(line.data);
                    break;
                case "carousel":
                    holder.createCarouselLine(line.data);
                    break;
                case "film_detail":
                    holder.createFilmDetailLine(line.data);
                    break;
                case "film":
                    holder.createFilmLine(line.data);
                    break;
                case "player":
                    holder.createPlayerLine(line.data.optString("text"));
                    break;
                case "buttons":
                    holder.createButtonsLine(line.buttons);
                    break;
                default:
                    Log.w("bindCard", "unknown line kind " + line.kind);
                    break;
            }
        }
    }

    /**
     * Parameter lines by input type; a type with no own view is a plain text input. An "info"
     * param is no input: its values show as the card's own lines (clock, weather, places).
     */
    private static void bindParam(Line line, CardViewHolder holder) {
        String type = line.input_type == null ? "" : line.input_type;
        switch (type) {
            case "date":
                holder.createDateLine(line.label, line.content, line.key);
                break;
            case "array":
                holder.createSpinnerLine(line.label, line.content, line.key);
                break;
            case "currency":
                holder.createCurrencyLine((JSONObject) line.content[0]);
                break;
            case "time":
                holder.createTimeLine(line.label, line.content, line.key);
                break;
            case "datetime":
                holder.createDateTimeLine(line.label, line.content, line.key);
                break;
            case "number":
                holder.createNumberLine(line.label, line.content, line.key);
                break;
            case "phone":
                holder.createPhoneLine(line.label, line.content, line.key);
                break;
            case "search":
                holder.createSearchLine(line.label, line.content, line.key);
                break;
            case "horizontal":
                holder.createHorizontalPickLine(line.tail, line.content, line.key);
                break;
            case "info":
                break;
            default:
                holder.createEditLine(line.label, line.content, line.key);
                break;
        }
    }
}
