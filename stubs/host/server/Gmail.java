// Stand-in server (host side, JDK only): the Gmail API v1 at https://www.googleapis.com/gmail/v1/users/<user>/
// as the app calls it through google-api-client: messages.list (q with is:/in: label terms, pageToken;
// pages of 3) and messages.get (the full message, cut to the asked fields), over the mailbox in
// stubs/data/mailbox.json. A request needs an "Authorization: Bearer <token>" header.
package server;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

final class Gmail {

    private static final int PAGE = 3;

    private Gmail() {
    }

    static StubServer.Resp handle(StubServer.Req r, String rest) throws IOException {
        String auth = r.header("authorization");
        // Any non-empty bearer token passes, unlike Gmail, which rejects tokens it cannot verify.
        if (auth == null || !auth.startsWith("Bearer ") || auth.substring(7).trim().isEmpty()) {
            return error(401, "Request is missing required authentication credential.", "UNAUTHENTICATED");
        }
        String[] parts = rest.split("/");
        if (parts.length < 2 || !parts[1].equals("messages")) return error(404, "Not Found", "NOT_FOUND");
        if (!r.method.equals("GET")) return error(405, "Method not allowed", "INVALID_ARGUMENT");
        List<Map<String, Object>> box = new ArrayList<>();
        for (Object o : Json.arr(Json.obj(StubServer.data("mailbox.json")).get("messages"))) box.add(Json.obj(o));
        if (parts.length == 2) return list(r, box);
        for (Map<String, Object> m : box) {
            if (Json.str(m.get("id")).equals(parts[2])) return get(r, m);
        }
        return error(404, "Requested entity was not found.", "NOT_FOUND");
    }

    private static StubServer.Resp list(StubServer.Req r, List<Map<String, Object>> box) {
        List<String> wantLabels = new ArrayList<>();
        // Only is: and in: terms filter the list and other search terms are ignored, unlike Gmail,
        // which applies its full query syntax.
        for (String term : r.query.getOrDefault("q", "").trim().split("\\s+")) {
            if (term.startsWith("is:") || term.startsWith("in:")) wantLabels.add(term.substring(3).toUpperCase(Locale.ROOT));
        }

        List<Map<String, Object>> hits = new ArrayList<>();
        for (Map<String, Object> m : box) {
            List<String> labels = new ArrayList<>();
            for (Object l : Json.arr(m.get("labelIds"))) labels.add(Json.str(l));
            if (labels.containsAll(wantLabels)) hits.add(m);
        }
        // maxResults is ignored, so pages hold 3 ids, unlike Gmail, whose default page size is
        // 100.
        int size = PAGE;
        int from = 0;
        String token = r.query.get("pageToken");
        if (token != null && !token.isEmpty()) {
            try {
                from = Integer.parseInt(token);
            } catch (NumberFormatException e) {
                return error(400, "Invalid pageToken", "INVALID_ARGUMENT");
            }
        }
        Map<String, Object> out = new LinkedHashMap<>();
        List<Object> page = new ArrayList<>();
        for (int k = from; k < Math.min(hits.size(), from + size); k++) {
            page.add(Json.map("id", hits.get(k).get("id"), "threadId", hits.get(k).get("threadId")));
        }
        if (!page.isEmpty()) out.put("messages", page);
        if (from + size < hits.size()) out.put("nextPageToken", String.valueOf(from + size));
        out.put("resultSizeEstimate", (long) hits.size());
        return StubServer.json(out);
    }

    private static StubServer.Resp get(StubServer.Req r, Map<String, Object> m) {
        List<Object> headers = Json.list(
                Json.map("name", "From", "value", m.get("from")),
                Json.map("name", "To", "value", m.get("to")),
                Json.map("name", "Subject", "value", m.get("subject")),
                Json.map("name", "Date", "value", m.get("date")));
        byte[] body = Json.str(m.get("body")).getBytes(StandardCharsets.UTF_8);
        Map<String, Object> payload = Json.map("mimeType", "text/plain", "headers", headers,
                "body", Json.map("size", (long) body.length, "data", Base64.getUrlEncoder().encodeToString(body)));
        Map<String, Object> full = Json.map("id", m.get("id"), "threadId", m.get("threadId"), "labelIds", m.get("labelIds"),
                "snippet", m.get("snippet"), "sizeEstimate", (long) (body.length + 400), "payload", payload);
        String fields = r.query.get("fields");
        if (fields == null || fields.trim().isEmpty()) return StubServer.json(full);
        // Only top-level fields are picked and id is always kept, unlike Gmail, which supports
        // nested field selectors and returns only the fields asked.
        Map<String, Object> out = Json.map("id", m.get("id"));
        for (String f : fields.split(",")) {
            String k = f.trim();
            if (full.containsKey(k)) out.put(k, full.get(k));
        }
        return StubServer.json(out);
    }

    private static StubServer.Resp error(int code, String message, String status) {
        return StubServer.json(code, Json.map("error", Json.map("code", (long) code, "message", message,
                "errors", Json.list(Json.map("message", message, "domain", "global", "reason", status.toLowerCase(Locale.ROOT))),
                "status", status)));
    }
}
