// Stand-in server (host side, JDK only): the reminders API at http://server.example/api/mc/ . Categories
// come from stubs/data/categories.json; saved reminders ("clips") are kept per user in memory. The request
// bodies and replies are listed at the top of StubServer.java.
package server;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

final class Mindclip {

    private static final Map<String, List<Map<String, Object>>> clipsByUser = new HashMap<>();
    private static int nextId = 1;

    private Mindclip() {
    }

    static synchronized StubServer.Resp handle(StubServer.Req r, String name) throws IOException {
        if (name.equals("category")) {
            Object data = StubServer.data("categories.json");
            List<Object> list = data instanceof Map ? Json.arr(Json.obj(data).get("result")) : Json.arr(data);
            return StubServer.json(Json.map("result", list));
        }
        if (!name.equals("savePush") && !name.equals("editPush") && !name.equals("deletePush") && !name.equals("callUserPush")) {
            return StubServer.notFound(r);
        }
        if (!r.method.equals("POST")) return StubServer.text(405, "POST only");
        Map<String, Object> body = Json.obj(Json.tryParse(r.bodyText()));
        if (body == null) return StubServer.text(400, "JSON object body expected");
        String user = Json.str(body.get("userId"));
        if (user.isEmpty()) return StubServer.text(400, "userId missing");
        List<Map<String, Object>> clips = clipsByUser.computeIfAbsent(user, u -> new ArrayList<>());
        Map<String, Object> clip = Json.obj(body.get("clip"));
        switch (name) {
            case "savePush": {
                if (clip == null) return StubServer.text(400, "clip missing");
                String id = "clip-" + nextId++;
                Map<String, Object> saved = Json.obj(Json.copy(clip));
                saved.put("id", id);
                clips.add(saved);
                return StubServer.text(200, id);
            }
            case "editPush": {
                if (clip == null) return StubServer.text(400, "clip missing");
                int at = indexOf(clips, Json.str(clip.get("id")));
                if (at < 0) return StubServer.text(200, "false");
                clips.set(at, Json.obj(Json.copy(clip)));
                return StubServer.text(200, "true");
            }
            case "deletePush": {
                String id = Json.str(body.get("id"));
                int at = indexOf(clips, id);
                if (at < 0) return StubServer.text(200, "false");
                clips.remove(at);
                return StubServer.text(200, "true");
            }
            default:
                return StubServer.json(new ArrayList<Object>(clips));
        }
    }

    private static int indexOf(List<Map<String, Object>> clips, String id) {
        if (id.isEmpty()) return -1;
        for (int k = 0; k < clips.size(); k++) if (id.equals(Json.str(clips.get(k).get("id")))) return k;
        return -1;
    }
}
