/*
 * Turns a Google search results page into one JSON object. getResults calls distSearchResult,
 * which fetches the page through getGooglePage (encodeGoogleQuery builds the URL and
 * downloadHtmlPage reads it). The right-hand panel is cut out with the balanced-tag scanner
 * getDataFromTags, and testGetResults and rowPrettyData turn its rows into key/value lists. A
 * second search may run to collect carousel items. makeJsonSearchData then merges the panel rows,
 * the carousel and the ordinary result links from getResultArray. All methods are static and keep
 * no fields, so calls share no state beyond the default CookieHandler that a followed redirect
 * installs.
 */
package me.dahi.core.engine;

import android.net.Uri;
import android.text.Html;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class GoogleParser {

    /**
     * Builds the search result object for a query; if a page cannot be downloaded or the assembled
     * text cannot be parsed as JSON, an empty object is returned instead of an exception.
     */
    public static JSONObject getResults(String textToSearch, String language) {
        JSONObject result;
        try {
            result = new JSONObject(distSearchResult(textToSearch, language));
        } catch (org.json.JSONException | NullPointerException e) {
            result = new JSONObject();
        }
        return result;
    }

    /* Divides Google Search Results into seperate results information panel, carousel panel and search results */
    public static String distSearchResult(String searchKey, String searchLang) throws JSONException {

        // Stays empty unless the second search finds carousel items, so the "extra" entry always
        // holds a values array.
        JSONArray carouselR = new JSONArray();

        // A failed download returns null here, so toString() throws and getResults answers an
        // empty object rather than parsing an empty page.
        String searchData = getGooglePage(searchKey, searchLang).toString();

        // The panel is the whole balanced div starting at the first id="rhs" tag, or "" when the
        // page has none; then testGetResults returns no rows and getExtraSearchTags finds nothing.
        String infoPanel = getDataFromTags("<div id=\"rhs\"", "div", searchData);
        List<List<String>> infoPanelResult = testGetResults(infoPanel);

        // The whole match (group 0), div tags included, is used and html2text strips the tags, so
        // only the visible tag title remains.
        String[] tagPatterns = {"<div class=\"Ss2Faf(.*?)</div>"};
        List<String> searchTags = getExtraSearchTags(infoPanel, tagPatterns);

        String searchTag = "";
        // A second request is made only when the panel offers at least two tags, and only the
        // first tag is used: query "foo" with tag "Cast" searches "foo Cast", and that page's
        // first carousel supplies the extra values.
        if (searchTags.size() > 1) {
            searchTag = searchTags.get(0);
            String subSearchData = getGooglePage(searchKey + " " + searchTag, searchLang).toString();
            String carouselPanel = getDataFromTags("<g-scrolling-carousel", "g-scrolling-carousel", subSearchData);
            List<JSONArray> carouselResult = getCarouselResults(carouselPanel);
            // getCarouselResults returns at most one array, and returns an empty list when the
            // page had no carousel element.
            if (carouselResult.size() > 0)
                carouselR = carouselResult.get(0);
        }

        return makeJsonSearchData(searchKey, searchLang, searchData, infoPanelResult, carouselR, searchTag);
    }

    /**
     * Assembles searchkeys (a one-element array holding the whole query), searchlang, extra (one
     * entry with the carousel under the tag title), details (a table of plain key/value rows),
     * searchresults and extrainfo, then serialises the object so that getResults can parse it
     * again.
     */
    public static String makeJsonSearchData(String searchKey, String searchLang, String searchData, List<List<String>> infoPanelResult, JSONArray carouselResult, String searchTag) throws JSONException {

        JSONArray jArr = new JSONArray();
        JSONObject jObject = new JSONObject();
        JSONArray extraInfojArr = new JSONArray();
        jObject.put("searchkeys", new JSONArray().put(searchKey));
        jObject.put("searchlang", searchLang);

        JSONArray extraJsonArr = new JSONArray();
        JSONObject extraJObj = new JSONObject();
        extraJObj.put("title", searchTag);
        extraJObj.put("type", "array");
        extraJObj.put("values", carouselResult);
        extraJsonArr.put(extraJObj);
        jObject.put("extra", extraJsonArr);

        JSONObject jObj;

        // Each item's first element is its key and its second element is its value; further
        // elements are ignored. A row with fewer than two elements throws inside the try and is
        // skipped after its stack trace is printed.
        for (List item : infoPanelResult) {
            try {
                // Keys with an underscore but no "~#~" marker become top-level fields with every
                // underscore removed, e.g. "_title" → "title" and "_imageurl" → "imageurl". A
                // later row with the same key overwrites the earlier one.
                if (item.get(0).toString().contains("_") && !item.get(0).toString().contains("~#~")) {
                    jObject.put(item.get(0).toString().replace("_", ""), item.get(1));
                } else if (item.get(0).toString().contains("_") && item.get(0).toString().contains("~#~")) {
                    JSONObject exjObj = new JSONObject();
                    exjObj.put("key", item.get(0).toString().replace("_", "").replaceFirst("~#~", ""));
                    exjObj.put("value", item.get(1));
                    extraInfojArr.put(exjObj);
                } else {
                    // Every other key becomes a row of the details table, in panel order.
                    jObj = new JSONObject();
                    jObj.put("key", item.get(0));
                    jObj.put("value", item.get(1));
                    jArr.put(jObj);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        JSONObject detailsJObj = new JSONObject();
        detailsJObj.put("type", "table");
        detailsJObj.put("values", jArr);
        jObject.put("details", detailsJObj);

        // Organic results are read from the first page only, never from the tag-search page.
        jObject.put("searchresults", getResultArray(searchData));
        jObject.put("extrainfo", extraInfojArr);

        return jObject.toString();
    }

    /* tests new and old results panel with splitter and modulater (column based tables) */
    public static List<List<String>> testGetResults(String infoPanelHtml) {

        // Returns an empty list for an empty panel. Otherwise each panel row with span content
        // becomes one list from rowPrettyData, and the lists may be framed by a _title row in
        // front and an _imageurl row at the end.
        List<List<String>> rows = new ArrayList<>();

        if (infoPanelHtml.length() > 0) {

            boolean lastRow = false;
            int rowCounter = 0;
            String qTitle = "";
            List<String> rrows = new ArrayList<>();

            // Known panel class variants are renamed to the plain "mod" class so a single start
            // tag below matches all of them.
            if (infoPanelHtml.contains("<div class=\"_tN _U1i mod\""))
                infoPanelHtml = infoPanelHtml.replace("<div class=\"_tN _U1i mod\"", "<div class=\"mod\"");
            if (infoPanelHtml.contains("<div class=\"NFQFxe mod\""))
                infoPanelHtml = infoPanelHtml.replace("<div class=\"NFQFxe mod\"", "<div class=\"mod\"");
            if (infoPanelHtml.contains("<div class=\"_U1i mod\""))
                infoPanelHtml = infoPanelHtml.replace("<div class=\"_U1i mod\"", "<div class=\"mod\"");

            // The list scanner restarts inside each match, so nested mod divs appear again as
            // separate entries after their parent.
            rrows.addAll(getDataFromTagsAsList("<div class=\"mod\"", "div", infoPanelHtml));

            for (String row : rrows) {
                // qTitle takes the trimmed text of the first row with visible text, provided no
                // span row was added before it; that row may itself be a span row.
                if (!html2text(row).trim().isEmpty() && qTitle.contentEquals("") && rowCounter == 0)
                    qTitle = html2text(row).trim();

                // Rows without a span tag only feed the title and never become data rows.
                if (row.contains("<span")) {
                    rows.add(rowPrettyData(row));
                    rowCounter++;
                }

                if (lastRow)
                    break;
            }

            // Title and image rows are added only when there are at least two data rows and the
            // first of them has a value element.
            if (rows.size() > 1) {
                ArrayList<String> temp = (ArrayList<String>) rows.get(0);
                if (temp.size() > 1) {
                    // If the first row's value occurs in the title, its first occurrence is cut
                    // out. Pattern.quote makes replaceFirst treat it literally, e.g. title "Name
                    // Sub" with desc "Sub" becomes "Name".
                    String desc = temp.get(1);
                    if (qTitle.contains(desc))
                        qTitle = qTitle.replaceFirst(Pattern.quote(desc), "").trim();
                    List<List<String>> tempA = new ArrayList<>();

                    ArrayList<String> titleInfo = new ArrayList<>();
                    titleInfo.add("_title");
                    titleInfo.add(qTitle);
                    tempA.add(titleInfo);

                    tempA.addAll(rows);
                    rows = tempA;

                    ArrayList<String> searchImageInfo = new ArrayList<>();
                    // The image link is the imgurl query value inside the first anchor with
                    // class="bia". getSearchImage gives "" when there is none, and Uri.decode
                    // turns percent escapes such as %2F back into characters.
                    String searchImgUrl = getSearchImage(getDataFromTags("class=\"bia\"", "a", infoPanelHtml), "imgurl=(.*?)&");
                    Log.d("parser", searchImgUrl);
                    if (searchImgUrl != null && searchImgUrl != "")
                        searchImgUrl = Uri.decode(searchImgUrl);

                    searchImageInfo.add("_imageurl");
                    searchImageInfo.add(searchImgUrl);
                    rows.add(searchImageInfo);
                }
            }
        }
        return rows;
    }

    /* parse a carousel element to create array of carousel data */
    public static List<JSONArray> getCarouselResults(String carouselFrame) throws JSONException {

        // Yields one JSONArray of items for a non-empty frame and an empty list for "", which
        // distSearchResult reads as no carousel.
        List<JSONArray> resultList = new ArrayList<>();

        if (!carouselFrame.contentEquals(""))
        {

            Pattern urlPattern = Pattern.compile("<img data-key=\"(.*?)\"");
            Pattern alterUrlPattern = Pattern.compile("<img data-src=\"(.*?)\"");
            Pattern titlePattern = Pattern.compile("<div class=\"kltat\">(.*?)</div>");
            Pattern publishYearPattern = Pattern.compile("<div class=\"ellip klmeta\">(.*?)</div>");
            Matcher urlMatch, alterUrlMatch, titleMatch, publishYearMatch;

            JSONArray jArray = new JSONArray();

            // Each klitem anchor, nested ones included, becomes one object. imgurl comes from
            // data-key, else from data-src, and is left out when neither exists; title and year
            // fall back to "".
            for (String myStr : GoogleParser.getDataFromTagsAsList("<a class=\"klitem\"", "a", carouselFrame)) {
                urlMatch = urlPattern.matcher(myStr);
                alterUrlMatch = alterUrlPattern.matcher(myStr);
                titleMatch = titlePattern.matcher(myStr);
                publishYearMatch = publishYearPattern.matcher(myStr);

                JSONObject jObj = new JSONObject();

                if (urlMatch.find())
                    jObj.put("imgurl", urlMatch.group(1));
                else if (alterUrlMatch.find())
                    jObj.put("imgurl", alterUrlMatch.group(1));

                if (titleMatch.find()) {
                    jObj.put("title", html2text(titleMatch.group(1)));
                } else
                    jObj.put("title", "");

                if (publishYearMatch.find())
                    jObj.put("year", html2text(publishYearMatch.group(1)));
                else
                    jObj.put("year", "");

                jArray.put(jObj);
            }
            resultList.add(jArray);
        }
        return resultList;
    }

    /* receives search tags from a category and returns a list of contained tag titles */
    public static List<String> getExtraSearchTags(String frameData, String[] pattern) {
        // Each pattern runs over the whole frame in array order and all its matches are appended,
        // so a tag seen twice appears twice.
        List<String> result = new ArrayList<>();
        for (String tagPattern : pattern) {
            Pattern tPattern = Pattern.compile(tagPattern);
            Matcher tMatch = tPattern.matcher(frameData);
            while (tMatch.find()) {
                result.add(html2text(tMatch.group(0)));
            }
        }
        return result;
    }

    /* This method returns from any type of tag, which can have repetitive content. Only based on HTML Tags.
    It also return array when same tags within it, which is quite different from below one
    (broken stuff as array, used for repetitive content) */
    public static List<String> getDataFromTagsAsList(String startTag, String tagName, String data) {

        // Finds startTag, then counts each further "<"+tagName as an opening and each
        // "</"+tagName+">" as a closing until the count returns to zero. The text from the start
        // tag through that closing tag is recorded.
        String startTagStr = "<" + tagName;
        String endTagStr = "</" + tagName + ">";

        List<String> outputList = new ArrayList<>();
        String sbStr, sbStrTemp;

        // Each pass searches the text left after the previous match's opening "<"+tagName, so
        // elements nested in a found element are found again as their own entries. The loop ends
        // once startTag no longer occurs.
        while (true) {
            int stackTotal = 1;
            int divStartIndex = data.indexOf(startTag);
            sbStr = data.substring(startTagStr.length() + divStartIndex);
            sbStrTemp = sbStr;
            if (data.contains(startTag)) {
                for (int i = 0; i < sbStr.length(); ) {
                    int startTagIndex = sbStr.indexOf(startTagStr);
                    int endTagIndex = sbStr.indexOf(endTagStr);

                    // A tag that is missing gets a large sentinel, so the tag that is present wins
                    // the comparison.
                    if (startTagIndex == -1)
                        startTagIndex = 9999999;
                    else if (endTagIndex == -1)
                        endTagIndex = 9999999;

                    if (startTagIndex < endTagIndex) {
                        stackTotal++;
                        startTagIndex = startTagIndex + startTagStr.length();
                        i = i + startTagIndex;
                        sbStr = sbStr.substring(startTagIndex);
                    } else {
                        stackTotal--;
                        endTagIndex = endTagIndex + endTagStr.length();
                        i = i + endTagIndex;
                        sbStr = sbStr.substring(endTagIndex);
                    }
                    if (stackTotal == 0) {
                        // i counts characters consumed after the opening "<"+tagName. Adding
                        // divStartIndex and that prefix length gives the index just past the
                        // matching closing tag.
                        int endInd = i + divStartIndex + startTagStr.length();
                        String output = data.substring(divStartIndex, endInd);
                        outputList.add(output);
                        break;
                    }
                }
                data = sbStrTemp;
            } else
                break;
        }

        return outputList;
    }


    /* extracts an image url with the given pattern and cuts it after its .png or .jpg extension */
    public static String getSearchImage(String data, String pattern) {
        // Takes group 1 of the first match and cuts the url after its last ".png", or after its
        // last ".jpg" if there is no ".png", e.g. "a.jpg?w=1" → "a.jpg". A url that ends with the
        // extension or has none stays unchanged, and no match gives "".
        String url = "";
        Pattern tPattern = Pattern.compile(pattern);
        Matcher tMatch = tPattern.matcher(data);
        if (tMatch.find()) {
            url = tMatch.group(1);
        }

        String ext = ".png";
        int ind = url.lastIndexOf(ext);
        if (ind == -1) {
            ext = ".jpg";
            ind = url.lastIndexOf(ext);
        }
        if (ind != -1 && url.length() > ind + ext.length())
            url = url.substring(0, ind + ext.length());
        return url;
    }

    /* This method returns from any type of tag, which can have repetitive content. Only based on HTML Tags. */
    public static String getDataFromTags(String startTag, String tagName, String data) {
        // Returns only the first matching element. For startTag "<div id="x"" in "<div
        // id="x"><div>a</div></div>z", the count goes 2 at the inner opening, 1 at its closing and
        // 0 at the outer closing, so the result ends at the second "</div>" and leaves out "z".
        // Returns "" when startTag is absent or no balance is reached.
        int stackTotal = 1;
        String startTagStr = "<" + tagName;
        String endTagStr = "</" + tagName + ">";

        int divStartIndex = data.indexOf(startTag);

        String sbStr;
        sbStr = data.substring(startTagStr.length() + divStartIndex);

        if (divStartIndex != -1) {
            for (int i = 0; i < sbStr.length(); ) {
                if (stackTotal <= 0)
                    break;
                int startTagIndex = sbStr.indexOf(startTagStr);
                int endTagIndex = sbStr.indexOf(endTagStr);

                // A tag that is missing gets a large sentinel, so the tag that is present wins the
                // comparison.
                if (startTagIndex == -1)
                    startTagIndex = 9999999;
                else if (endTagIndex == -1)
                    endTagIndex = 9999999;

                if (startTagIndex < endTagIndex) {
                    stackTotal++;
                    startTagIndex = startTagIndex + startTagStr.length();
                    i = i + startTagIndex;
                    sbStr = sbStr.substring(startTagIndex);
                } else {
                    stackTotal--;
                    endTagIndex = endTagIndex + endTagStr.length();
                    i = i + endTagIndex;
                    sbStr = sbStr.substring(endTagIndex);
                }

                if (stackTotal == 0) {
                    int endInd = i + divStartIndex + startTagStr.length();
                    String output = data.substring(divStartIndex, endInd);
                    return output;
                }
            }
        } else
            return "";

        return "";

    }

    /**
     * The word is compiled as a regular expression, so its metacharacters act as syntax, and
     * matches don't overlap: "aa" in "aaaa" counts 2.
     */
    public static int getWordCount(String str, String word) {
        int result = 0;
        Pattern tPattern = Pattern.compile(word);
        Matcher tMatch = tPattern.matcher(str);

        while (tMatch.find()) {
            result++;
        }
        return result;
    }

    /* returns html rows from information panel of Google Search Results */
    public static ArrayList<String> rowPrettyData(String row) {
        // Splits one panel row into the visible texts of its span elements, in order. Each step
        // takes the next "<span" and the next "</span>" without balancing, so a nested span ends
        // the outer one at its own closing tag.
        ArrayList<String> results = new ArrayList<>();

        int divStartIndex, divEndIndex = 0, elementCounter = 0;
        String sbStr;
        String jsonTag = "";

        // The data-md attribute picks a marker key that is added before every kept text, so a
        // marked row looks like ["_subtitle", "text", ...]; makeJsonSearchData reads only the
        // first two elements.
        if (row.contains("data-md=\"16\""))
            jsonTag = "_subtitle";
        else if (row.contains("data-md=\"50\""))
            jsonTag = "_description";
        else if (row.contains("data-md=\"17\""))
            jsonTag = "_IMDb~#~";


        // divEndIndex holds the position after the last consumed "</span>", so each pass scans
        // only the rest of the row; the loop stops once no "<span" remains.
        for (int i = 0; i < row.length(); ) {

            sbStr = row.substring(divEndIndex);

            divStartIndex = sbStr.indexOf("<span") + divEndIndex;
            divEndIndex = sbStr.indexOf("</span>") + divEndIndex + "</span>".length();

            i = divEndIndex;

            if (!sbStr.contains("<span"))
                break;

            // Spans whose text turns out empty are counted too, so "from the second span on" below
            // goes by position, not by kept texts.
            elementCounter++;

            String spanHtml = "";
            for (int j = divStartIndex; j < divEndIndex && row.length() > j; j++) {
                spanHtml += row.charAt(j);
            }

            String hStr = html2text(spanHtml).trim();

            if (!hStr.isEmpty()) {
                // drop a trailing colon from the first element
                if (results.size() == 0 && hStr.indexOf(":") == hStr.length() - 1)
                    hStr = hStr.substring(0, hStr.length() - 1);

                if (jsonTag != "")
                    results.add(jsonTag);

                // From the second span on, the text of each fl anchor in the span is wrapped in
                // <s>…</s> wherever it appears, e.g. "X, Y" with anchors X and Y becomes
                // "<s>X</s>, <s>Y</s>".
                if (elementCounter > 1) {
                    List<String> tempElements = getDataFromTagsAsList("<a class=\"fl\"", "a", spanHtml);
                    for (String item : tempElements) {
                        String cleanItem = html2text(item);
                        hStr = hStr.replace(cleanItem, "<s>" + cleanItem + "</s>");
                    }
                }
                results.add(hStr);
            }
        }
        return results;
    }

    /* returns result row elements returned from a Google Search in array */
    public static JSONArray getResultArray(String html) {

        // Builds one {text, url, title} object for each pair from parseGoogleLinks, in page order.
        // The url is the first href in the title block, and the title is the text after the LC20lb
        // class up to "</h3>".
        JSONArray array = new JSONArray();

        try {
            Map<String, String> links = parseGoogleLinks(html);
            for (String s : links.keySet()) {

                // A block where these lookups throw is skipped silently, so the array may hold
                // fewer entries than the map.
                try {
                    int res1 = s.indexOf("<a href=\"");
                    int start1 = res1 + "<a href=\"".length();
                    int end1 = s.indexOf("\"", start1);
                    String link = s.substring(start1, end1);

                    int res2 = s.indexOf("class=\"LC20lb\">");
                    int start2 = res2 + "class=\"LC20lb\">".length();
                    int end2 = s.indexOf("</h3>", start2);
                    String head = s.substring(start2, end2);

                    String content = links.get(s);

                    JSONObject object = new JSONObject();
                    object.put("text", html2text(content));
                    object.put("url", link);
                    object.put("title", html2text(head));
                    array.put(object);
                } catch (Exception e) {
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        return array;
    }

    /* filter html elements */
    public static String html2text(String html) {
        // Html.fromHtml drops tags and turns entities into characters. The result is not trimmed,
        // so callers trim it where needed.
        return Html.fromHtml(html).toString();
    }

    /* Parses Google links from html content */
    private static Map<String, String> parseGoogleLinks(String html) throws IOException {
        // Each result's title block is paired with the next snippet span, in order. A
        // LinkedHashMap keeps the page's order; identical title blocks collapse into one entry.
        Map<String, String> resultMap = new LinkedHashMap<String, String>();
        // linkIndex and contentIndex are separate cursors. Each pass pairs the next title block
        // with the next snippet after the previous one, and the loop ends when either runs out.
        int linkIndex = 0;
        try {
            int contentIndex = 0;
            linkIndex = html.indexOf("<div class=\"r\">", linkIndex);
            contentIndex = html.indexOf("<span class=\"st\">", contentIndex);

            // indexOf returns -1 if the String is not found
            while ((linkIndex = html.indexOf("<div class=\"r\">", linkIndex)) != -1) {
                if ((contentIndex = html.indexOf("<span class=\"st\">", contentIndex)) == -1) break;

                int linkResult = html.indexOf("<div class=\"r\">", linkIndex);
                int linkUrlStart = linkResult + "<div class=\"r\">".length();
                // A title block ends at its first "</div>", so it keeps only the text before the
                // first inner closing div.
                int linkUrlEnd = html.indexOf("</div>", linkUrlStart);
                String linkUrlText = html.substring(linkUrlStart, linkUrlEnd);

                linkIndex = linkUrlEnd + "</div>".length();

                int contentResult = html.indexOf("<span class=\"st\">", contentIndex);
                int contentUrlStart = contentResult + "<span class=\"st\">".length();
                // A snippet ends at the first "</span></div>" after its start.
                int contentUrlEnd = html.indexOf("</span></div>", contentUrlStart);
                String contentUrlText = html.substring(contentUrlStart, contentUrlEnd);

                contentIndex = contentUrlEnd + "</span></div>".length();

                resultMap.put(linkUrlText, contentUrlText);
            }
        } catch (IndexOutOfBoundsException e) {
            // A block without its closing tag or snippet end stops the parse; the results read
            // before it are kept.
        }
        return resultMap;
    }

    /* Returns html content from URL */
    public static StringBuffer getGooglePage(String inputText, String language) {
        // Splitting on single spaces turns repeated spaces into empty terms, so "a  b" is sent as
        // "a++b". Leading empty terms remain, and split drops trailing ones.
        URL url = encodeGoogleQuery(inputText.split(" "), language);
        return (downloadHtmlPage(url));
    }


    /* turns String[]{} into readable google query form */
    public static URL encodeGoogleQuery(String[] args, String language) {
        try {
            StringBuilder localAddress = new StringBuilder();
            // Each term is UTF-8 percent-encoded and terms are joined by "+", e.g. {"çay","sat"} →
            // "q=%C3%A7ay+sat". The language is appended unencoded as the hl parameter.
            localAddress.append("/search?q=");
            for (int i = 0; i < args.length; i++) {
                String encoding = URLEncoder.encode(args[i], "UTF-8");
                localAddress.append(encoding);
                if (i + 1 < args.length) {
                    localAddress.append("+");
                }
            }
            return (new URL("https", "www.google.com",
                    localAddress.toString() + "&hl=" + language));
        } catch (IOException e) {
            e.printStackTrace();
            // Should never happen.
            throw new RuntimeException(
                    "An error occurred while encoding the query arguments.");
        }
    }


    /* Downloads an HTML web page. Just like the 'curl' shell command. */
    public static StringBuffer downloadHtmlPage(URL url) {
        // Create an empty string as output
        StringBuffer html = new StringBuffer();

        // Create a HttpURLConnection to read the page
        try {
            // Only a 5-second read timeout is set; the connect timeout stays at the platform
            // default.
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setReadTimeout(5000);
            // Accept-Language is fixed whatever the language argument is; that argument reaches
            // the server only through hl.
            conn.addRequestProperty("Accept-Language", "tr-TR,tr;q=0.8");
            conn.addRequestProperty(
                    "User-Agent",
                    "Mozilla/5.0 (Windows NT 6.1) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/28.0.1500.72 Safari/537.36");
            conn.addRequestProperty("Referer", "google.com");

            boolean redirect = false;

            // normally, 3xx is redirect
            int status = conn.getResponseCode();
            // Only 301, 302 and 303 count as redirects, and only one hop is followed. Any other
            // non-200 status goes on to getInputStream, which throws for 4xx and 5xx statuses and
            // so makes the result null.
            if (status != HttpURLConnection.HTTP_OK) {
                if (status == HttpURLConnection.HTTP_MOVED_TEMP
                        || status == HttpURLConnection.HTTP_MOVED_PERM
                        || status == HttpURLConnection.HTTP_SEE_OTHER)
                    redirect = true;
            }

            if (redirect) {
                // get redirect url from "location" header field
                String newUrl = conn.getHeaderField("Location");

                // get the cookie if needed
                String cookies = conn.getHeaderField("Set-Cookie");

                // open the new connnection again
                CookieHandler.setDefault(new CookieManager());
                // setDefault just above installs a fresh process-wide cookie manager on every
                // redirect and replaces any earlier one.
                conn = (HttpURLConnection) new URL(newUrl).openConnection();
                // The first response's Set-Cookie value, which may be null, is sent back unchanged
                // as the Cookie header.
                conn.setRequestProperty("Cookie", cookies);
                conn.addRequestProperty("Accept-Language", "tr-TR,tr;q=0.8");
                conn.setRequestProperty("Content-Type",
                        "text/plain; charset=utf-8");
                conn.setRequestProperty("Expect", "100-continue");
                conn.addRequestProperty(
                        "User-Agent",
                        "Mozilla/5.0 (Windows NT 6.1) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/27.0.1453.116 Safari/537.36;");
                conn.addRequestProperty("Referer", "google.com");
            }

            // readLine strips line terminators and lines are appended without separators, so the
            // page becomes one line and the (.*?) patterns elsewhere never meet a newline.
            BufferedReader in = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));
            String inputLine;
            try {
                while ((inputLine = in.readLine()) != null) {
                    html.append(inputLine);
                }
            } finally {
                // The close calls sit in finally, so the stream and connection are released even
                // when reading fails midway; the exception still reaches the catches below.
                in.close();
                conn.disconnect();
            }
        } catch (IOException e) {
            e.printStackTrace();
            // Content read before a failure is thrown away, so the result is the full page or
            // null, never a partial page.
            html = null;
        } catch (Exception e) {
            e.printStackTrace();
            html = null;
        }

        return html;
    }
}
