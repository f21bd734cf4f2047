// Stand-in server (host side, JDK only): the Twitter API at https://api.twitter.com as twitter4j 4.0.x
// uses it (OAuth 1.0a): POST oauth/request_token (tokens made per request, the oauth_callback of the
// Authorization header or of the form kept), GET oauth/authenticate?oauth_token=.. (302 to the callback with oauth_token and
// oauth_verifier), POST oauth/access_token, POST 1.1/statuses/update.json (the status kept in memory and
// echoed as twitter4j reads it). Signatures are not checked; tokens, verifiers and statuses are.
package server;

import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class Twitter {

    private static final SecureRandom RANDOM = new SecureRandom();

    private static final class Pending {
        String secret, callback, verifier;
    }

    private static final class User {
        long id;
        String screenName, name;
        Date created = new Date();
    }

    private static final class Access {
        String secret;
        User user;
    }

    private static final Map<String, Pending> requestTokens = new HashMap<>();
    private static final Map<String, Access> accessTokens = new HashMap<>();
    private static final Map<String, User> usersByConsumer = new HashMap<>();
    private static final List<Map<String, Object>> statuses = new ArrayList<>();
    private static long nextUserId = 1180000000000000001L;
    private static long nextStatusId = 1200000000000000001L;

    private Twitter() {
    }

    static synchronized StubServer.Resp handle(StubServer.Req r) {
        // Only the oauth_* fields of the Authorization header are read; the signature is never
        // checked, so any request with a consumer key passes, whereas Twitter answers a bad
        // signature with 401 and code 32.
        Map<String, String> oauth = oauthHeader(r.header("authorization"));
        switch (r.path) {
            case "/oauth/request_token": {
                if (!r.method.equals("POST")) return StubServer.text(405, "POST only");
                if (oauth.getOrDefault("oauth_consumer_key", "").isEmpty()) return error(401, 32, "Could not authenticate you.");
                Pending p = new Pending();
                String token = "rt" + random(20);
                p.secret = random(32);
                String callback = oauth.get("oauth_callback");
                if (callback == null) callback = r.form().get("oauth_callback");
                p.callback = callback == null || callback.isEmpty() ? "oob" : callback;
                requestTokens.put(token, p);
                return form("oauth_token=" + token + "&oauth_token_secret=" + p.secret + "&oauth_callback_confirmed=true");
            }
            case "/oauth/authenticate":
            case "/oauth/authorize": {
                String token = r.query.get("oauth_token");
                Pending p = token == null ? null : requestTokens.get(token);
                if (p == null) return StubServer.html(400, "<html><body><h1>Bu sayfa geçersiz.</h1><p>oauth_token bilinmiyor.</p></body></html>");
                p.verifier = random(24);
                if (p.callback.equals("oob")) {
                    return StubServer.html(200, "<html><body><p>PIN: <code>" + p.verifier + "</code></p></body></html>");
                }
                String sep = p.callback.contains("?") ? "&" : "?";
                String location = p.callback + sep + "oauth_token=" + token + "&oauth_verifier=" + p.verifier;
                return StubServer.html(302, "<html><body><a href=\"" + Search.esc(location) + "\">devam</a></body></html>")
                        .header("Location", location);
            }
            case "/oauth/access_token": {
                if (!r.method.equals("POST")) return StubServer.text(405, "POST only");
                String token = oauth.get("oauth_token");
                String verifier = oauth.getOrDefault("oauth_verifier", r.form().get("oauth_verifier"));
                Pending p = token == null ? null : requestTokens.get(token);
                if (p == null || p.verifier == null || !p.verifier.equals(verifier)) {
                    return StubServer.text(401, "Invalid request token.");
                }
                requestTokens.remove(token);
                String consumer = oauth.getOrDefault("oauth_consumer_key", "");
                // Each consumer key maps to one made-up user, so every sign-in with the same app
                // key gets the same account, whatever account the person would choose on Twitter.
                User u = usersByConsumer.get(consumer);
                if (u == null) {
                    u = new User();
                    u.id = nextUserId++;
                    u.screenName = "dahi_kullanici" + (usersByConsumer.size() + 1);
                    u.name = "Dahi Kullanıcısı";
                    usersByConsumer.put(consumer, u);
                }
                Access a = new Access();
                a.secret = random(40);
                a.user = u;
                String access = u.id + "-" + random(30);
                accessTokens.put(access, a);
                return form("oauth_token=" + access + "&oauth_token_secret=" + a.secret + "&user_id=" + u.id
                        + "&screen_name=" + u.screenName);
            }
            case "/1.1/statuses/update.json": {
                if (!r.method.equals("POST")) return StubServer.text(405, "POST only");
                Access a = accessTokens.get(oauth.getOrDefault("oauth_token", ""));
                if (a == null) return error(401, 89, "Invalid or expired token.");
                String status = r.form().get("status");
                if (status == null || status.trim().isEmpty()) return error(403, 170, "Missing required parameter: status.");
                // Length is counted in plain code points, unlike Twitter, which weights text (URLs
                // count as 23, and many CJK characters as two), so some tweets it would reject
                // pass here and the other way round.
                if (status.codePointCount(0, status.length()) > 280) return error(403, 186, "Tweet needs to be a bit shorter.");
                for (Map<String, Object> s : statuses) {
                    if (status.equals(s.get("text")) && Json.path(s, "user.id").equals(a.user.id)) {
                        return error(403, 187, "Status is a duplicate.");
                    }
                }
                long id = nextStatusId++;
                Map<String, Object> s = new LinkedHashMap<>();
                s.put("created_at", twitterDate(new Date()));
                s.put("id", id);
                s.put("id_str", String.valueOf(id));
                s.put("text", status);
                s.put("truncated", false);
                s.put("source", "Dahi");
                s.put("user", Json.map("id", a.user.id, "id_str", String.valueOf(a.user.id), "name", a.user.name,
                        "screen_name", a.user.screenName, "created_at", twitterDate(a.user.created),
                        "statuses_count", (long) (countOf(a.user) + 1)));
                s.put("retweet_count", 0L);
                s.put("favorite_count", 0L);
                s.put("favorited", false);
                s.put("retweeted", false);
                // The language is fixed here, whereas Twitter detects it from the text of the
                // tweet.
                s.put("lang", "tr");
                statuses.add(s);
                System.out.println("stand-in twitter: @" + a.user.screenName + " tweeted: " + status);
                return StubServer.json(s);
            }
            default:
                return error(404, 34, "Sorry, that page does not exist.");
        }
    }

    private static int countOf(User u) {
        int n = 0;
        for (Map<String, Object> s : statuses) if (Json.path(s, "user.id").equals(u.id)) n++;
        return n;
    }

    /** The key="value" pairs of an "OAuth ..." Authorization header, percent-decoded. */
    private static Map<String, String> oauthHeader(String h) {
        Map<String, String> m = new LinkedHashMap<>();
        if (h == null || !h.startsWith("OAuth")) return m;
        Matcher x = Pattern.compile("([A-Za-z_]+)=\"([^\"]*)\"").matcher(h);
        while (x.find()) m.put(x.group(1), StubServer.decode(x.group(2).replace("+", "%2B")));
        return m;
    }

    private static StubServer.Resp form(String body) {
        return StubServer.text(200, body);
    }

    private static StubServer.Resp error(int status, int code, String message) {
        return StubServer.json(status, Json.map("errors", Json.list(Json.map("code", (long) code, "message", message))));
    }

    private static String twitterDate(Date d) {
        SimpleDateFormat f = new SimpleDateFormat("EEE MMM dd HH:mm:ss Z yyyy", Locale.ENGLISH);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(d);
    }

    private static String random(int n) {
        String abc = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
        StringBuilder b = new StringBuilder();
        for (int k = 0; k < n; k++) b.append(abc.charAt(RANDOM.nextInt(abc.length())));
        return b.toString();
    }
}
