// Stand-in server (host side, JDK only): the dialogue service at http://server.example/api/dialog
// (and /callCommon) and the start service at template.example. Replies come from stubs/data/rules.json:
// each rule maps a regular expression on the sent text to a reply template; the template is filled from
// the request (the text's groups, "info", the node sent to /callCommon) and the small data files.
//
// rules.json: {"rules":[{"note":..., "endpoint":"dialog"|"callCommon" (default dialog), "pattern":regex,
//   "follows":flow (dialog: only while this flow waits for an answer), "flow":name (dialog: an unfinished
//   reply starts this flow), "intent":name (callCommon: only for a node whose "intent" is this),
//   "require":[template...] (every one must come out non-empty), "reply":template}, ...]}
// The sent text is trimmed and lower-cased the Turkish way; patterns are matched with find(),
// case-insensitively, and are written in lower case.
// Template strings: $1..$9 (the text's groups), $text (the whole text), ${fn:arg|arg...} (see Fn.call());
// a string that starts with "=" is filled and then read as JSON (numbers, booleans, arrays, objects).
// A flow is kept per recipientId: while it waits, its "follows" rules get the next text first and see
// the unfinished reply's detail as the node, so ${param:...} reads its values; with "clearIntent" (a typed
// command) the other rules come first and the flow takes the text only when none of them matches.
package server;

import java.io.IOException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class Dialog {

    static final Locale TR = Locale.forLanguageTag("tr");

    /** Taksim, used when the request carries no position. */
    static final double DEFAULT_LAT = 41.0370, DEFAULT_LNG = 28.9850;

    private static final Map<String, Session> sessions = new ConcurrentHashMap<>();
    private static final AtomicInteger flowCounter = new AtomicInteger();

    private static final class Session {
        String flow, id;
        Map<String, Object> node;
    }

    private Dialog() {
    }

    // ------------------------------------------------------------------ endpoints

    /** POST /api/dialog: R-Main. */
    static StubServer.Resp main(StubServer.Req r) throws IOException {
        Map<String, Object> body = Json.obj(Json.tryParse(r.bodyText()));
        if (body == null) return StubServer.text(400, "JSON body expected");
        String raw = Json.str(Json.path(body, "message.text"));
        String text = normalize(raw);
        Map<String, Object> info = Json.obj(body.get("info"));
        String who = Json.str(body.get("recipientId"));
        if (who.isEmpty()) who = "-";
        boolean clear = Boolean.TRUE.equals(body.get("clearIntent"));
        Session session = sessions.get(who);

        // A waiting flow takes the answer first; a request that clears the intent (the app sends
        // clearIntent after a typed command) still gives the answer to the waiting flow when no
        // other rule wants it.
        List<Map<String, Object>> rules = rules();
        Object reply = null;
        Map<String, Object> used = null;
        Ctx ctx = null;
        for (int pass = 0; pass < 3 && reply == null; pass++) {
            boolean followUps = pass != 1;
            if (followUps && (session == null || (pass == 0) == clear)) continue;
            String flowId = followUps ? session.id : "f" + flowCounter.incrementAndGet();
            for (Map<String, Object> rule : rules) {
                if (!isEndpoint(rule, "dialog")) continue;
                if (followUps ? !session.flow.equals(Json.str(rule.get("follows"))) : rule.containsKey("follows")) continue;
                ctx = new Ctx(text, info, followUps ? session.node : null, flowId);
                reply = tryRule(rule, ctx);
                if (reply != null) {
                    used = rule;
                    break;
                }
            }
        }
        if (reply == null) {
            sessions.remove(who);
            return StubServer.json(Json.map("result", Json.map(
                    "messages", Json.list(Json.map("type", "text", "text", "Bunu henüz bilmiyorum: " + raw.trim())),
                    "tag", Json.list("unknown", "finish"),
                    "detail", Json.map())));
        }
        Map<String, Object> result = Json.obj(Json.obj(reply).get("result"));
        List<Object> tags = result == null ? null : Json.arr(result.get("tag"));
        boolean finished = tags == null || tags.isEmpty() || "finish".equals(Json.str(tags.get(tags.size() - 1)));
        if (!finished && used.containsKey("flow")) {
            Session s = new Session();
            s.flow = Json.str(used.get("flow"));
            s.id = ctx.flowId;
            s.node = Json.obj(Json.copy(result.get("detail")));
            sessions.put(who, s);
        } else if (finished) {
            sessions.remove(who);
        }
        return StubServer.json(reply);
    }

    /** POST /api/dialog/callCommon: R-Common, from the sent text and the node ("detail") sent with it. */
    static StubServer.Resp common(StubServer.Req r) throws IOException {
        Map<String, Object> body = Json.obj(Json.tryParse(r.bodyText()));
        if (body == null) return StubServer.text(400, "JSON body expected");
        String raw = Json.str(Json.path(body, "message.text"));
        String text = normalize(raw);
        Map<String, Object> node = Json.obj(body.get("detail"));
        String intent = node == null ? "" : Json.str(node.get("intent"));
        for (Map<String, Object> rule : rules()) {
            if (!isEndpoint(rule, "callCommon")) continue;
            if (rule.containsKey("intent") && !Json.str(rule.get("intent")).equals(intent)) continue;
            Object reply = tryRule(rule, new Ctx(text, null, node, ""));
            if (reply != null) return StubServer.json(reply);
        }
        return StubServer.json(Json.map("result", Json.map(
                "action", Json.map("message", Json.list(Json.map("type", "custom", "text", Json.map(
                        "method", "read", "inputs", Json.list("Bunu henüz bilmiyorum: " + raw.trim(), "tr"))))),
                "params", Json.map())));
    }

    /** POST template.example start service: R-Begin from welcome.json (by the data.tag query, default "general"). */
    static StubServer.Resp beginning(StubServer.Req r) throws IOException {
        Map<String, Object> welcome = Json.obj(StubServer.data("welcome.json"));
        String tag = r.query.getOrDefault("data.tag", "general");
        Object groups = welcome.containsKey(tag) ? welcome.get(tag) : welcome.get("general");
        Object filled = fill(Json.copy(groups), new Ctx("", null, null, ""));
        return StubServer.json(Json.map("result", filled));
    }

    // ------------------------------------------------------------------ rules

    private static List<Map<String, Object>> rules() throws IOException {
        Object data = StubServer.data("rules.json");
        List<Object> list = data instanceof Map ? Json.arr(Json.obj(data).get("rules")) : Json.arr(data);
        List<Map<String, Object>> out = new ArrayList<>();
        for (Object o : list) out.add(Json.obj(o));
        return out;
    }

    private static boolean isEndpoint(Map<String, Object> rule, String endpoint) {
        String e = Json.str(rule.get("endpoint"));
        return (e.isEmpty() ? "dialog" : e).equals(endpoint);
    }

    /** The filled reply when the rule matches, else null. */
    private static Object tryRule(Map<String, Object> rule, Ctx ctx) {
        Pattern p = Pattern.compile(Json.str(rule.get("pattern")),
                Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE | Pattern.UNICODE_CHARACTER_CLASS);
        Matcher m = p.matcher(ctx.text);
        if (!m.find()) return null;
        ctx.m = m;
        List<Object> require = Json.arr(rule.get("require"));
        if (require != null) {
            for (Object req : require) {
                if (ctx.eval(Json.str(req)).trim().isEmpty()) return null;
            }
        }
        return fill(Json.copy(rule.get("reply")), ctx);
    }

    /** Fills every string of a template tree. */
    @SuppressWarnings("unchecked")
    static Object fill(Object t, Ctx ctx) {
        if (t instanceof Map) {
            Map<String, Object> m = (Map<String, Object>) t;
            for (Map.Entry<String, Object> e : m.entrySet()) e.setValue(fill(e.getValue(), ctx));
            return m;
        }
        if (t instanceof List) {
            List<Object> l = (List<Object>) t;
            for (int k = 0; k < l.size(); k++) l.set(k, fill(l.get(k), ctx));
            return l;
        }
        if (t instanceof String) {
            String s = (String) t;
            if (s.startsWith("=")) {
                String v = ctx.eval(s.substring(1));
                Object parsed = Json.tryParse(v);
                return parsed != null ? parsed : v;
            }
            return ctx.eval(s);
        }
        return t;
    }

    /** Trimmed, single-spaced, lower case the Turkish way (I -> ı, İ -> i). */
    static String normalize(String s) {
        if (s == null) return "";
        s = s.replace('I', 'ı').replace('İ', 'i').toLowerCase(TR).replace("\u0307", "");
        s = s.replace('’', '\'');
        return s.trim().replaceAll("\\s+", " ");
    }

    // ------------------------------------------------------------------ filling

    static final class Ctx {
        final String text;
        final Map<String, Object> info;
        final Map<String, Object> node;
        final String flowId;
        Matcher m;

        Ctx(String text, Map<String, Object> info, Map<String, Object> node, String flowId) {
            this.text = text;
            this.info = info;
            this.node = node;
            this.flowId = flowId;
        }

        String group(int n) {
            if (m == null || n > m.groupCount()) return "";
            String g = m.group(n);
            return g == null ? "" : g.trim();
        }

        String eval(String s) {
            StringBuilder out = new StringBuilder();
            int i = 0;
            while (i < s.length()) {
                char c = s.charAt(i);
                if (c == '$' && i + 1 < s.length()) {
                    char n = s.charAt(i + 1);
                    if (n >= '0' && n <= '9') {
                        out.append(group(n - '0'));
                        i += 2;
                        continue;
                    }
                    if (s.startsWith("$text", i)) {
                        out.append(text);
                        i += 5;
                        continue;
                    }
                    if (n == '{') {
                        int end = closing(s, i + 1);
                        out.append(call(s.substring(i + 2, end)));
                        i = end + 1;
                        continue;
                    }
                }
                out.append(c);
                i++;
            }
            return out.toString();
        }

        /** Index of the '}' closing the '{' at open. */
        private static int closing(String s, int open) {
            int depth = 0;
            for (int k = open; k < s.length(); k++) {
                char c = s.charAt(k);
                if (c == '{') depth++;
                else if (c == '}' && --depth == 0) return k;
            }
            throw new IllegalArgumentException("unclosed ${ in template: " + s);
        }

        /** Splits at top-level separators (outside nested ${...}). */
        private static List<String> split(String s, char sep, int limit) {
            List<String> parts = new ArrayList<>();
            int depth = 0, start = 0;
            for (int k = 0; k < s.length(); k++) {
                char c = s.charAt(k);
                if (c == '{') depth++;
                else if (c == '}') depth--;
                else if (c == sep && depth == 0 && (limit <= 0 || parts.size() < limit - 1)) {
                    parts.add(s.substring(start, k));
                    start = k + 1;
                }
            }
            parts.add(s.substring(start));
            return parts;
        }

        private String call(String expr) {
            List<String> head = split(expr, ':', 2);
            String fn = head.get(0).trim();
            List<String> args = new ArrayList<>();
            if (head.size() > 1) for (String a : split(head.get(1), '|', 0)) args.add(eval(a));
            String a0 = args.isEmpty() ? "" : args.get(0);
            try {
                return Fn.call(this, fn, a0, args);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }

        double lat() {
            return Json.num(info == null ? null : info.get("muser_lat"), DEFAULT_LAT);
        }

        double lng() {
            return Json.num(info == null ? null : info.get("muser_lng"), DEFAULT_LNG);
        }

        String info(String key) {
            return info == null ? "" : Json.str(info.get(key));
        }
    }

    // ------------------------------------------------------------------ template functions

    static final class Fn {

        private static final String[] DAY_NAMES = {"pazar", "pazartesi", "salı", "çarşamba", "perşembe", "cuma", "cumartesi"};
        private static final String[] MONTHS = {"Ocak", "Şubat", "Mart", "Nisan", "Mayıs", "Haziran", "Temmuz",
                "Ağustos", "Eylül", "Ekim", "Kasım", "Aralık"};
        private static final Map<String, Integer> NUMBERS = new LinkedHashMap<>();

        static {
            String[] w = {"sıfır", "bir", "iki", "üç", "dört", "beş", "altı", "yedi", "sekiz", "dokuz"};
            for (int k = 0; k < w.length; k++) NUMBERS.put(w[k], k);
            String[] t = {"on", "yirmi", "otuz", "kırk", "elli", "altmış", "yetmiş", "seksen", "doksan"};
            for (int k = 0; k < t.length; k++) NUMBERS.put(t[k], (k + 1) * 10);
            NUMBERS.put("yüz", 100);
        }

        private static final List<String> SUFFIXES = java.util.Arrays.asList("", "de", "da", "te", "ta", "e", "a",
                "ye", "ya", "i", "ı", "u", "ü", "yi", "yı", "yu", "yü", "lık", "lik", "luk", "lük", "dır", "dir");

        static String call(Ctx c, String fn, String a, List<String> args) throws IOException {
            switch (fn) {
                case "cap": return cap(a);
                case "up": return a.isEmpty() ? a : cap(a.substring(0, 1)) + a.substring(1);
                case "num": { Integer n = number(a); return n == null ? "" : String.valueOf(n); }
                case "digits": return a.replaceAll("[^0-9+]", "");
                case "pad": return a.length() == 1 ? "0" + a : a;
                case "url": return URLEncoder.encode(a, "UTF-8");
                case "stem": return stem(a);
                case "or":
                    for (String s : args) if (!s.trim().isEmpty()) return s;
                    return "";
                case "time": return time(a);
                case "day": return day(a);
                case "date": return date(a);
                case "today": return new SimpleDateFormat("yyyy-MM-dd").format(new Date());
                case "daypicks": return Json.write(dayPicks());
                case "clock": return Json.write(clock());
                case "clocktext": return "Saat " + new SimpleDateFormat("HH:mm").format(new Date()) + ".";
                case "datetext": return dateText();
                case "greeting": return greeting();
                case "flow": return c.flowId;
                case "info": return c.info(a);
                case "lat": return String.valueOf(c.lat());
                case "lng": return String.valueOf(c.lng());
                case "param": return param(c, a);
                case "picked": return Json.write(picked(c, a));
                case "bool": return bool(a);
                case "onoff": { String b = bool(a); return b.equals("true") ? "açılıyor" : b.equals("false") ? "kapatılıyor" : ""; }
                case "feature": return feature(a);
                case "app": return app(c, a);
                case "lang": return lang(a);
                case "translate": return translate(a, args.size() > 1 ? args.get(1) : "");
                case "cityname": return cityName(a);
                case "weather": return Json.write(weather(a));
                case "weathertext": return weatherText(a, args.size() > 1 ? args.get(1) : "bugün");
                case "places": return Json.write(places(c, a));
                case "points": return Json.write(points(c, a));
                case "nearest": return nearest(c, a);
                case "placename": { Map<String, Object> p = place(a); return p == null ? "" : Json.str(p.get("name")); }
                case "path": return path(c, a);
                case "venues": return Json.write(venues(c, a));
                case "currency": return Json.write(currency());
                case "currencytext": return currencyText(a);
                case "table": return Json.write(table());
                case "news": return Json.write(StubServer.newsValues());
                case "films": return Json.write(films());
                case "menu": return StubServer.readData("menu.json");
                case "contacts": return Json.write(contactValues(c, a));
                default: throw new IllegalArgumentException("unknown template function: " + fn);
            }
        }

        // -------------------------------------------------- words

        static String cap(String s) {
            StringBuilder b = new StringBuilder();
            boolean start = true;
            for (char ch : s.toCharArray()) {
                if (start && Character.isLetter(ch)) {
                    b.append(ch == 'i' ? 'İ' : ch == 'ı' ? 'I' : Character.toUpperCase(ch));
                    start = false;
                } else {
                    b.append(ch);
                    if (ch == ' ') start = true;
                }
            }
            return b.toString();
        }

        private static String[] words(String s) {
            return normalize(s).split("[^\\p{L}\\p{N}:.]+");
        }

        /** A number word ("beş", "on beş", "yedide") or digits in the text, the first run of them. */
        static Integer number(String s) {
            Integer total = null;
            for (String w : words(s)) {
                if (w.isEmpty()) continue;
                Integer n = null;
                Matcher d = Pattern.compile("^(\\d+)").matcher(w);
                if (d.find()) {
                    if (total != null) break;
                    return Integer.parseInt(d.group(1));
                }
                String best = null;
                for (String nw : NUMBERS.keySet()) {
                    if (w.startsWith(nw) && SUFFIXES.contains(w.substring(nw.length()).replace("'", ""))
                            && (best == null || nw.length() > best.length())) best = nw;
                }
                if (best != null) n = NUMBERS.get(best);
                if (n == null) {
                    if (total != null) break;
                    continue;
                }
                total = total == null ? n : total + n;
            }
            return total;
        }

        /** "HH:mm" from "07:30", "7.30", "saat 7'de", "sabah yedide", "akşam sekiz buçukta"; "" when none. */
        static String time(String s) {
            String t = normalize(s);
            int h, min = 0;
            Matcher hm = Pattern.compile("(\\d{1,2})[:.](\\d{2})").matcher(t);
            if (hm.find()) {
                h = Integer.parseInt(hm.group(1));
                min = Integer.parseInt(hm.group(2));
            } else {
                String rest = t.replaceAll("\\b(dakika|saniye)\\S*", " ");
                Integer n = number(rest);
                if (n == null) return "";
                h = n;
                if (t.contains("buçuk")) min = 30;
                else if (t.contains("çeyrek geçe")) min = 15;
            }
            if (h < 12 && (t.contains("akşam") || t.contains("öğleden sonra") || (t.contains("gece") && h >= 8))) h += 12;
            if (h > 23 || min > 59) return "";
            return String.format("%02d:%02d", h, min);
        }

        /** The day word in the text: bugün, yarın, öbür gün or a week day; "" when none. */
        static String day(String s) {
            String t = " " + normalize(s) + " ";
            if (t.contains(" öbür gün") || t.contains(" ertesi gün")) return "öbür gün";
            for (String w : words(s)) {
                if (w.startsWith("bugün")) return "bugün";
                if (w.startsWith("yarın")) return "yarın";
            }
            String found = "";
            for (String w : words(s)) {
                for (String d : DAY_NAMES) {
                    if (w.startsWith(d) && d.length() > found.length()) found = d;
                }
                if (!found.isEmpty()) return found;
            }
            return "";
        }

        /** yyyy-MM-dd from a date in the text or from its day word; "" when none. */
        static String date(String s) {
            String t = normalize(s);
            Matcher iso = Pattern.compile("(\\d{4})-(\\d{2})-(\\d{2})").matcher(t);
            if (iso.find()) return iso.group();
            Matcher dmy = Pattern.compile("(\\d{1,2})[./](\\d{1,2})[./](\\d{4})").matcher(t);
            if (dmy.find()) return String.format("%s-%02d-%02d", dmy.group(3), Integer.parseInt(dmy.group(2)), Integer.parseInt(dmy.group(1)));
            String d = day(s);
            if (d.isEmpty()) return "";
            Calendar cal = Calendar.getInstance();
            switch (d) {
                case "bugün": break;
                case "yarın": cal.add(Calendar.DAY_OF_MONTH, 1); break;
                case "öbür gün": cal.add(Calendar.DAY_OF_MONTH, 2); break;
                default:
                    int target = java.util.Arrays.asList(DAY_NAMES).indexOf(d) + 1;
                    int ahead = (target - cal.get(Calendar.DAY_OF_WEEK) + 7) % 7;
                    cal.add(Calendar.DAY_OF_MONTH, ahead);
            }
            return new SimpleDateFormat("yyyy-MM-dd").format(cal.getTime());
        }

        /** bugün (selected), yarın and the next five week days, for a horizontal pick. */
        static List<Object> dayPicks() {
            List<Object> out = new ArrayList<>();
            out.add(Json.map("text", "bugün", "selected", true));
            out.add(Json.map("text", "yarın"));
            Calendar cal = Calendar.getInstance();
            cal.add(Calendar.DAY_OF_MONTH, 2);
            for (int k = 0; k < 5; k++) {
                out.add(Json.map("text", DAY_NAMES[cal.get(Calendar.DAY_OF_WEEK) - 1]));
                cal.add(Calendar.DAY_OF_MONTH, 1);
            }
            return out;
        }

        static Map<String, Object> clock() {
            Calendar cal = Calendar.getInstance();
            return Json.map("hour", (long) cal.get(Calendar.HOUR_OF_DAY), "minute", (long) cal.get(Calendar.MINUTE),
                    "day", String.valueOf(cal.get(Calendar.DAY_OF_MONTH)), "monthName", MONTHS[cal.get(Calendar.MONTH)],
                    "dayName", cap(DAY_NAMES[cal.get(Calendar.DAY_OF_WEEK) - 1]));
        }

        static String dateText() {
            Calendar cal = Calendar.getInstance();
            return "Bugün " + cal.get(Calendar.DAY_OF_MONTH) + " " + MONTHS[cal.get(Calendar.MONTH)] + " "
                    + cal.get(Calendar.YEAR) + ", " + cap(DAY_NAMES[cal.get(Calendar.DAY_OF_WEEK) - 1]) + ".";
        }

        static String greeting() {
            int h = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
            if (h >= 5 && h < 11) return "Günaydın";
            if (h >= 11 && h < 18) return "İyi günler";
            if (h >= 18 && h < 23) return "İyi akşamlar";
            return "İyi geceler";
        }

        static String bool(String s) {
            String t = normalize(s);
            for (String on : new String[]{"aç", "yak", "artır", "arttır", "yükselt", "etkinleştir", "aktif", "evet", "true"}) {
                if (t.startsWith(on)) return "true";
            }
            for (String off : new String[]{"kapat", "kapa", "söndür", "kıs", "azalt", "düşür", "pasif", "hayır", "false"}) {
                if (t.startsWith(off)) return "false";
            }
            return "";
        }

        static String feature(String s) {
            String t = normalize(s);
            if (t.contains("fener") || t.contains("flaş")) return "flashlight";
            if (t.contains("wifi") || t.contains("wi-fi") || t.contains("kablosuz")) return "kablosuz";
            if (t.contains("bluetooth")) return "bluetooth";
            if (t.contains("gps") || t.contains("konum")) return "gps";
            return "";
        }

        // -------------------------------------------------- node (callCommon / flows)

        /**
         * The value of a node parameter: the value whose text the sent text names (the tail of the
         * param's onclick cut off), else the selected one, else "". A value's "value" wins over its "text".
         */
        static String param(Ctx c, String name) {
            Map<String, Object> p = Json.obj(Json.path(c.node, "params." + name));
            if (p == null) return "";
            List<Object> values = Json.arr(p.get("values"));
            if (values == null) return "";
            Map<String, Object> hit = named(c, p, values);
            if (hit == null) {
                for (Object v : values) {
                    Map<String, Object> value = Json.obj(v);
                    if (value != null && value.containsKey("selected") && !Boolean.FALSE.equals(value.get("selected"))) hit = value;
                }
            }
            if (hit == null) return "";
            String value = Json.str(hit.get("value"));
            return value.isEmpty() ? Json.str(hit.get("text")) : value;
        }

        private static Map<String, Object> named(Ctx c, Map<String, Object> p, List<Object> values) {
            String t = c.text;
            String tail = normalize(Json.str(Json.path(p, "onclick.tail")));
            if (!tail.isEmpty() && t.endsWith(tail)) t = t.substring(0, t.length() - tail.length()).trim();
            if (t.isEmpty()) return null;
            Map<String, Object> best = null;
            int bestLen = 0;
            for (Object v : values) {
                Map<String, Object> value = Json.obj(v);
                if (value == null) continue;
                String vt = normalize(Json.str(value.get("text")));
                if (vt.isEmpty()) continue;
                boolean hit = t.equals(vt) || Pattern.compile("(^|\\s)" + Pattern.quote(vt) + "(\\s|$|')").matcher(t).find();
                if (hit && vt.length() > bestLen) {
                    best = value;
                    bestLen = vt.length();
                }
            }
            return best;
        }

        /** The param's values with "selected" moved to the one param() chose. */
        static List<Object> picked(Ctx c, String name) {
            Map<String, Object> p = Json.obj(Json.copy(Json.path(c.node, "params." + name)));
            List<Object> values = p == null ? null : Json.arr(p.get("values"));
            if (values == null) return new ArrayList<>();
            Map<String, Object> hit = named(c, p, values);
            if (hit != null) {
                for (Object v : values) {
                    Map<String, Object> value = Json.obj(v);
                    if (value == null) continue;
                    if (value == hit) value.put("selected", true);
                    else value.remove("selected");
                }
            }
            return values;
        }

        // -------------------------------------------------- apps, languages

        static String app(Ctx c, String name) throws IOException {
            String n = normalize(name);
            if (n.isEmpty()) return "";
            List<Object> apps = c.info == null ? null : Json.arr(c.info.get("app"));
            if (apps != null) {
                for (Object o : apps) {
                    Map<String, Object> a = Json.obj(o);
                    if (a == null) continue;
                    List<Object> labels = Json.arr(a.get("otherText"));
                    if (labels != null) {
                        for (Object l : labels) if (normalize(Json.str(l)).equals(n)) return Json.str(a.get("text"));
                    }
                }
            }
            Map<String, Object> known = Json.obj(StubServer.data("apps.json"));
            return Json.str(known.get(n));
        }

        static String lang(String word) {
            String w = normalize(word);
            String[][] map = {{"ingilizce", "en"}, {"almanca", "de"}, {"fransızca", "fr"}, {"ispanyolca", "es"},
                    {"italyanca", "it"}, {"rusça", "ru"}};
            for (String[] m : map) if (w.startsWith(m[0])) return m[1];
            return "";
        }

        static String translate(String lang, String word) throws IOException {
            Map<String, Object> dict = Json.obj(StubServer.data("dictionary.json"));
            Map<String, Object> l = Json.obj(dict.get(lang));
            return l == null ? "" : Json.str(l.get(normalize(word)));
        }

        // -------------------------------------------------- weather

        private static Map<String, Object> city(String name) throws IOException {
            Map<String, Object> all = Json.obj(StubServer.data("weather.json"));
            String n = normalize(name);
            if (n.isEmpty()) return null;
            for (Map.Entry<String, Object> e : all.entrySet()) {
                if (normalize(e.getKey()).equals(n) || normalize(Json.str(Json.obj(e.getValue()).get("name"))).equals(n)) {
                    return Json.obj(e.getValue());
                }
            }
            return null;
        }

        static String cityName(String name) throws IOException {
            Map<String, Object> c = city(name);
            return c == null ? "" : Json.str(c.get("name"));
        }

        /** Three days (today first) in the shape createWeatherLine and showWeather read. */
        static List<Object> weather(String name) throws IOException {
            Map<String, Object> c = city(name);
            List<Object> out = new ArrayList<>();
            if (c == null) return out;
            Calendar cal = Calendar.getInstance();
            for (Object d : Json.arr(c.get("days"))) {
                Map<String, Object> day = Json.obj(d);
                out.add(Json.map(
                        "dt", new SimpleDateFormat("yyyy-MM-dd").format(cal.getTime()),
                        "dayName", cap(DAY_NAMES[cal.get(Calendar.DAY_OF_WEEK) - 1]),
                        "temp", Json.map("day", Json.str(day.get("day")) + "°", "max", Json.str(day.get("max")) + "°",
                                "min", Json.str(day.get("min")) + "°"),
                        "weather", Json.list(Json.map("icon", day.get("icon"), "description", day.get("description")))));
                cal.add(Calendar.DAY_OF_MONTH, 1);
            }
            return out;
        }

        static String weatherText(String name, String when) throws IOException {
            Map<String, Object> c = city(name);
            if (c == null) return "";
            List<Object> days = Json.arr(c.get("days"));
            int idx = normalize(when).startsWith("yarın") ? 1 : normalize(when).startsWith("öbür") ? 2 : 0;
            Map<String, Object> d = Json.obj(days.get(Math.min(idx, days.size() - 1)));
            String w = idx == 0 ? "bugün" : idx == 1 ? "yarın" : "öbür gün";
            return Json.str(c.get("name")) + " için " + w + " hava " + Json.str(d.get("description")) + ", sıcaklık "
                    + Json.str(d.get("min")) + " ile " + Json.str(d.get("max")) + " derece arasında.";
        }

        // -------------------------------------------------- places

        private static String category(String word) {
            String w = normalize(word);
            if (w.startsWith("eczane")) return "eczane";
            if (w.startsWith("hastane")) return "hastane";
            if (w.startsWith("benzin")) return "benzinlik";
            if (w.startsWith("restoran") || w.startsWith("lokanta")) return "restoran";
            if (w.startsWith("kafe") || w.startsWith("kahve")) return "kafe";
            if (w.startsWith("atm") || w.startsWith("banka")) return "atm";
            return w;
        }

        private static List<Map<String, Object>> nearby(Ctx c, String word) throws IOException {
            String cat = category(word);
            List<Map<String, Object>> out = new ArrayList<>();
            for (Object o : Json.arr(StubServer.data("places.json"))) {
                Map<String, Object> p = Json.obj(o);
                if (cat.equals(Json.str(p.get("category")))) out.add(p);
            }
            final double lat = c.lat(), lng = c.lng();
            out.sort((a, b) -> Double.compare(dist(a, lat, lng), dist(b, lat, lng)));
            return out.size() > 3 ? out.subList(0, 3) : out;
        }

        private static double dist(Map<String, Object> p, double lat, double lng) {
            return Geo.distance(lat, lng, Json.num(p.get("lat"), 0), Json.num(p.get("lng"), 0));
        }

        /** "found" values: lat, lng, name, address, phone, nearest first. */
        static List<Object> places(Ctx c, String word) throws IOException {
            List<Object> out = new ArrayList<>();
            for (Map<String, Object> p : nearby(c, word)) {
                out.add(Json.map("lat", p.get("lat"), "lng", p.get("lng"), "name", p.get("name"),
                        "address", p.get("address"), "phone", p.get("phone")));
            }
            return out;
        }

        /** showPlacesInMap inputs: lat, lng, desc. */
        static List<Object> points(Ctx c, String word) throws IOException {
            List<Object> out = new ArrayList<>();
            for (Map<String, Object> p : nearby(c, word)) out.add(Json.map("lat", p.get("lat"), "lng", p.get("lng"), "desc", p.get("name")));
            return out;
        }

        static String nearest(Ctx c, String word) throws IOException {
            List<Map<String, Object>> l = nearby(c, word);
            if (l.isEmpty()) return "";
            Map<String, Object> p = l.get(0);
            return "En yakın " + category(word) + " " + Json.str(p.get("name")) + ", "
                    + Geo.spoken(dist(p, c.lat(), c.lng())) + " uzaklıkta.";
        }

        /** The text before an apostrophe ("taksim'e" -> "taksim"). */
        static String stem(String s) {
            int ap = s.indexOf('\'');
            return ap < 0 ? s : s.substring(0, ap);
        }

        /**
         * The place named by the text, with a Turkish case ending allowed ("kadıköye", "galata kulesine",
         * "taksim'e"); a name may be given by its first words ("taksim" -> Taksim Meydanı).
         */
        static Map<String, Object> place(String name) throws IOException {
            String n = normalize(stem(name));
            if (n.isEmpty()) return null;
            List<String> tries = new ArrayList<>();
            tries.add(n);
            for (String end : new String[]{"ya", "ye", "na", "ne", "a", "e", "dan", "den", "tan", "ten"}) {
                if (n.endsWith(end) && n.length() > end.length() + 2) tries.add(n.substring(0, n.length() - end.length()));
            }
            List<Object> all = Json.arr(StubServer.data("places.json"));
            for (String t : tries) {
                Map<String, Object> prefix = null;
                for (Object o : all) {
                    Map<String, Object> p = Json.obj(o);
                    String pn = normalize(Json.str(p.get("name")));
                    if (pn.equals(t)) return p;
                    if (prefix == null && pn.startsWith(t + " ")) prefix = p;
                }
                if (prefix != null) return prefix;
            }
            return null;
        }

        /** showPathInMap inputs: from the sender's position to the named place; "" when unknown. */
        static String path(Ctx c, String name) throws IOException {
            Map<String, Object> p = place(name);
            if (p == null) return "";
            return Json.write(Json.list(
                    Json.map("lat", c.lat(), "lng", c.lng(), "desc", "Konumunuz"),
                    Json.map("lat", p.get("lat"), "lng", p.get("lng"), "desc", p.get("name"))));
        }

        /** horizontalscrollarray values with buttons (call, map, route) for the nearest venues. */
        static List<Object> venues(Ctx c, String word) throws IOException {
            List<Object> out = new ArrayList<>();
            for (Map<String, Object> p : nearby(c, word)) {
                String name = Json.str(p.get("name"));
                out.add(Json.map(
                        "title", name,
                        "subtitle", Json.str(p.get("address")) + " · " + Geo.spoken(dist(p, c.lat(), c.lng())),
                        "image_url", p.get("image"),
                        "buttons", Json.list(
                                Json.map("type", "custom", "title", "Ara",
                                        "action", Json.map("method", "call", "inputs", Json.list(p.get("phone")))),
                                Json.map("type", "web_url", "title", "Trafik",
                                        "url", "action://showTraffic?lat=" + Json.str(p.get("lat")) + "&lng=" + Json.str(p.get("lng")) + "&zoom=16"),
                                Json.map("type", "postback", "title", "Yol Tarifi",
                                        "payload", normalize(name) + " yol tarifi"))));
            }
            return out;
        }

        // -------------------------------------------------- currency

        static List<Object> currency() throws IOException {
            List<Object> out = new ArrayList<>();
            for (Map.Entry<String, Object> e : Json.obj(StubServer.data("currency.json")).entrySet()) {
                Map<String, Object> v = Json.obj(e.getValue());
                out.add(Json.map("text", v.get("name"), "sembol", e.getKey(), "alis", v.get("alis"),
                        "satis", v.get("satis"), "yuzde", v.get("yuzde")));
            }
            return out;
        }

        static String currencyText(String word) throws IOException {
            String w = normalize(word);
            String code = w.startsWith("dolar") ? "usd" : w.startsWith("euro") || w.startsWith("avro") ? "eur"
                    : w.startsWith("sterlin") || w.startsWith("pound") ? "gbp" : w.startsWith("frank") ? "chf"
                    : w.startsWith("altın") ? "altin" : "";
            Map<String, Object> v = Json.obj(Json.obj(StubServer.data("currency.json")).get(code));
            if (v == null) return "";
            return Json.str(v.get("name")) + " alış " + money(v.get("alis")) + ", satış " + money(v.get("satis")) + " lira.";
        }

        private static String money(Object v) {
            return String.format(TR, "%.2f", Json.num(v, 0));
        }

        /** s_table rows: sembol, text and three columns. */
        static List<Object> table() throws IOException {
            List<Object> out = new ArrayList<>();
            for (Map.Entry<String, Object> e : Json.obj(StubServer.data("currency.json")).entrySet()) {
                Map<String, Object> v = Json.obj(e.getValue());
                double pct = Json.num(v.get("yuzde"), 0);
                out.add(Json.map("sembol", e.getKey(), "text", v.get("name"), "Alış", money(v.get("alis")),
                        "Satış", money(v.get("satis")), "Değişim", (pct >= 0 ? "+" : "") + String.format(TR, "%.2f", pct) + "%"));
            }
            return out;
        }

        // -------------------------------------------------- films, contacts

        /** verticalarray values for the films; each also carries the fields a film line reads. */
        static List<Object> films() throws IOException {
            List<Object> out = new ArrayList<>();
            for (Object o : Json.arr(Json.obj(StubServer.data("films.json")).get("films"))) {
                Map<String, Object> f = Json.obj(o);
                out.add(Json.map(
                        "title", f.get("name"),
                        "subtitle", "Yönetmen: " + Json.str(f.get("director")) + " · " + Json.str(f.get("type"))
                                + " · IMDb " + Json.str(f.get("rating")),
                        "image_url", f.get("image"),
                        "id", f.get("id"), "name", f.get("name"), "orgName", f.get("orgName"), "image", f.get("image"),
                        "director", f.get("director"), "type", f.get("type"), "rating", f.get("rating")));
            }
            return out;
        }

        /**
         * Values for a contact choice from the request's info.contacts ({text|name, phoneNumber|number|value}),
         * the one matching the spoken name selected; just the name when the request has no contacts.
         */
        static List<Object> contactValues(Ctx c, String name) {
            String n = normalize(name);
            List<Object> out = new ArrayList<>();
            List<Object> contacts = c.info == null ? null : Json.arr(c.info.get("contacts"));
            boolean selected = false;
            if (contacts != null) {
                for (Object o : contacts) {
                    Map<String, Object> ct = Json.obj(o);
                    if (ct == null) continue;
                    String text = Json.str(ct.get("text"));
                    if (text.isEmpty()) text = Json.str(ct.get("name"));
                    String number = "";
                    for (String k : new String[]{"phoneNumber", "number", "value"}) {
                        if (number.isEmpty()) number = Json.str(ct.get(k));
                    }
                    Map<String, Object> v = Json.map("text", cap(text));
                    if (!number.isEmpty()) v.put("value", number);
                    String nt = normalize(text);
                    if (!selected && (nt.equals(n) || nt.startsWith(n + " "))) {
                        v.put("selected", true);
                        selected = true;
                    }
                    out.add(v);
                }
            }
            if (!selected) out.add(0, Json.map("text", cap(n), "selected", true));
            return out;
        }
    }
}
