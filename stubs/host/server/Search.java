// Stand-in server (host side, JDK only): the web search at https://www.google.com/search?q=..&hl=.. .
// A plain search over stubs/data/search.json: the documents containing every content word of the query,
// an info box for an entity the query names, and that entity's carousel when the query also names one of
// its carousel tags; written in the HTML shape the app's parser reads (results: div class="r" / h3
// class="LC20lb" / span class="st"; info box: div id="rhs" with div class="mod" rows, data-md 16/50/17,
// a class="bia" image link, div class="Ss2Faf" tags; carousel: g-scrolling-carousel / a class="klitem" /
// kltat / ellip klmeta).
package server;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class Search {

    private static final Set<String> STOP = new HashSet<>(Arrays.asList("ne", "nedir", "kim", "kimdir", "nasıl",
            "nerede", "nereye", "mi", "mı", "mu", "mü", "bir", "ve", "ile", "için", "da", "de", "ki", "bu", "şu", "o",
            "kaç", "hangi", "neler", "nelerdir", "hakkında", "bilgi", "ver", "göster"));

    private Search() {
    }

    static StubServer.Resp search(StubServer.Req r) throws IOException {
        String q = r.query.getOrDefault("q", "");
        String hl = r.query.getOrDefault("hl", "tr");
        List<String> words = words(q);
        String nq = Dialog.normalize(q);
        Map<String, Object> data = Json.obj(StubServer.data("search.json"));

        StringBuilder h = new StringBuilder();
        h.append("<!DOCTYPE html><html lang=\"").append(esc(hl)).append("\"><head><meta charset=\"utf-8\"><title>")
                .append(esc(q)).append(" - Google'da Ara</title></head><body><div id=\"main\"><div id=\"center_col\">")
                .append("<div id=\"search\"><div id=\"rso\">");
        int found = 0;
        if (!words.isEmpty()) {
            for (Object o : Json.arr(data.get("documents"))) {
                Map<String, Object> d = Json.obj(o);
                String hay = Dialog.normalize(Json.str(d.get("title")) + " " + Json.str(d.get("text")));
                boolean all = true;
                for (String w : words) all &= hay.contains(w);
                if (!all) continue;
                found++;
                String text = Json.str(d.get("text"));
                if (text.length() > 200) text = text.substring(0, text.lastIndexOf(' ', 197)) + " ...";
                h.append("<div class=\"g\"><div class=\"r\"><a href=\"").append(esc(Json.str(d.get("url"))))
                        .append("\"><h3 class=\"LC20lb\">").append(esc(Json.str(d.get("title"))))
                        .append("</h3></a></div><div class=\"s\"><span class=\"st\">").append(esc(text))
                        .append("</span></div></div>");
            }
        }
        if (found == 0) {
            h.append("<p>Aramanız - ").append(esc(q)).append(" - hiçbir dokümanla eşleşmedi.</p>");
        }
        h.append("</div></div></div>");

        Map<String, Object> box = infoBox(data, words);
        if (box != null) {
            StringBuilder panel = new StringBuilder();
            panel.append("<div id=\"rhs\"><div class=\"kp-blk\">");
            panel.append("<div class=\"kp-hc\"><a class=\"bia\" href=\"/imgres?imgurl=")
                    .append(URLEncoder.encode(Json.str(box.get("image")), "UTF-8"))
                    .append("&amp;imgrefurl=").append(URLEncoder.encode(Json.str(box.get("url")), "UTF-8"))
                    .append("\"><img src=\"").append(esc(Json.str(box.get("image")))).append("\"></a></div>");
            List<String> mods = new ArrayList<>();
            mods.add("<div class=\"mod\" data-attrid=\"title\"><div class=\"kno-ecr-pt\"><h2>"
                    + esc(Json.str(box.get("title"))) + "</h2></div></div>");
            if (box.containsKey("subtitle")) {
                mods.add("<div class=\"mod\" data-md=\"16\"><span class=\"YhemCb\">" + esc(Json.str(box.get("subtitle")))
                        + "</span></div>");
            }
            if (box.containsKey("description")) {
                mods.add("<div class=\"mod\" data-md=\"50\"><span class=\"kno-rdesc\">" + esc(Json.str(box.get("description")))
                        + "</span></div>");
            }
            List<Object> details = Json.arr(box.get("details"));
            if (details != null) {
                for (Object o : details) {
                    Map<String, Object> row = Json.obj(o);
                    String value = esc(Json.str(row.get("value")));
                    List<Object> links = Json.arr(row.get("links"));
                    if (links != null) {
                        for (Object l : links) {
                            String link = esc(Json.str(l));
                            value = value.replace(link, "<a class=\"fl\" href=\"/search?q="
                                    + URLEncoder.encode(Json.str(l), "UTF-8") + "\">" + link + "</a>");
                        }
                    }
                    mods.add("<div class=\"mod\" data-attrid=\"kc\"><span class=\"w8qArf\">" + esc(Json.str(row.get("key")))
                            + ": </span><span class=\"LrzXr\">" + value + "</span></div>");
                }
            }
            if (box.containsKey("imdb")) {
                mods.add("<div class=\"mod\" data-md=\"17\"><span class=\"IZACzd\">" + esc(Json.str(box.get("imdb")))
                        + "</span></div>");
            }
            int longest = 0;
            for (String m : mods) {
                panel.append(m);
                longest = Math.max(longest, m.length());
            }
            Map<String, Object> carousel = Json.obj(box.get("carousel"));
            if (carousel != null) {
                panel.append("<div class=\"kp-tags\">");
                for (String tag : carousel.keySet()) {
                    panel.append("<div class=\"Ss2Faf zbA8Me\">").append(esc(tag)).append("</div>");
                }
                panel.append("</div>");
            }
            panel.append(trailer(longest)).append("</div></div>");
            h.append(panel).append(trailer(panel.length()));
            if (carousel != null) {
                for (Map.Entry<String, Object> e : carousel.entrySet()) {
                    if (!nq.contains(Dialog.normalize(e.getKey()))) continue;
                    StringBuilder car = new StringBuilder("<g-scrolling-carousel><div class=\"klcar\">");
                    longest = 0;
                    for (Object o : Json.arr(e.getValue())) {
                        Map<String, Object> item = Json.obj(o);
                        String a = "<a class=\"klitem\" href=\"/search?q=" + URLEncoder.encode(Json.str(item.get("title")), "UTF-8")
                                + "\"><div class=\"klic\"><img data-key=\"" + esc(Json.str(item.get("image")))
                                + "\" alt=\"\"></div><div class=\"kltat\">" + esc(Json.str(item.get("title")))
                                + "</div><div class=\"ellip klmeta\">" + esc(Json.str(item.get("year"))) + "</div></a>";
                        car.append(a);
                        longest = Math.max(longest, a.length());
                    }
                    car.append(trailer(longest)).append("</div></g-scrolling-carousel>");
                    h.append(car).append(trailer(car.length()));
                    break;
                }
            }
        }
        h.append("</div></body></html>");
        return StubServer.html(200, h.toString());
    }

    /** Content words of the query: lower case, suffix after an apostrophe cut, stop words dropped. */
    static List<String> words(String q) {
        List<String> out = new ArrayList<>();
        for (String w : Dialog.normalize(q).split("[^\\p{L}\\p{N}']+")) {
            int ap = w.indexOf('\'');
            if (ap >= 0) w = w.substring(0, ap);
            if (w.length() < 2 || STOP.contains(w) || out.contains(w)) continue;
            out.add(w);
        }
        return out;
    }

    /** The first info box one of whose key phrases has all its words in the query. */
    private static Map<String, Object> infoBox(Map<String, Object> data, List<String> words) {
        List<Object> boxes = Json.arr(data.get("infoboxes"));
        if (boxes == null) return null;
        for (Object o : boxes) {
            Map<String, Object> box = Json.obj(o);
            for (Object k : Json.arr(box.get("keys"))) {
                List<String> kw = words(Json.str(k));
                if (!kw.isEmpty() && words.containsAll(kw)) return box;
            }
        }
        return null;
    }

    /**
     * Filler after a block the app's parser cuts out of the page: its tag walk (GoogleParser
     * getDataFromTags / getDataFromTagsAsList) stops once it has read more characters than are left
     * after its position, so a block is found only when at least as much text follows it, as it
     * always does on a real results page.
     */
    private static String trailer(int blockLength) {
        StringBuilder b = new StringBuilder("<!--");
        for (int k = 0; k < 2 * blockLength + 64; k++) b.append(' ');
        return b.append("-->").toString();
    }

    static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
