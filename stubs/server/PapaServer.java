// Stand-in for the app's server (its CGI programs and its image server), which can't be had here.
// JDK only, state in memory, images in a folder. Every reply is '0' followed by one JSON object.
// Run: java stubs/server/PapaServer.java PORT IMAGE_FOLDER    (tests start it in-process on port 0)
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.function.Predicate;
import java.util.function.ToLongFunction;

public class PapaServer {
    static final String GUEST = "游客";
    static final int PAGE = 10;

    static class User {
        String password, city = "", email = "", desc = "", mainArea = "", secondArea = "";
        int sex = 1;
        long regTime;
        double lat, lng;
    }

    public static class Article {
        public int id, imgCount, viewed, saved;
        public String author, title, content, mainArea, secondArea;
        public long postTime, uptTime;
        public boolean deleted;
    }

    /** an article comment or a message-board entry */
    static class Comment {
        int id, up, down;
        String key, author, content;
        long postTime;
        Set<String> voters = new HashSet<>();
    }

    static class Event {
        String content;
        long sendTime;
        boolean notified, read;
    }

    final File imgDir;
    final HttpServer http;
    final Map<String, User> users = new HashMap<>();
    final Map<String, Long> sessions = new HashMap<>();
    final List<Article> articles = new ArrayList<>();
    final Map<String, List<Integer>> saves = new HashMap<>();
    final List<Comment> comments = new ArrayList<>(); // key "art<id>" or "msg<user>"
    public final List<String> reports = new ArrayList<>();
    final Map<String, List<Map<String, Object>>> chats = new HashMap<>();
    final Map<String, List<Event>> events = new HashMap<>();
    final SecureRandom random = new SecureRandom();
    int maxArtDay = 5;
    long lastTick;

    public PapaServer(int port, File imgDir) throws IOException {
        this.imgDir = imgDir;
        http = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        http.createContext("/cgi-bin/", this::cgi);
        http.createContext("/img/", this::image);
        http.setExecutor(Executors.newCachedThreadPool());
        http.start();
    }

    public static void main(String[] args) throws IOException {
        PapaServer s = new PapaServer(Integer.parseInt(args[0]), new File(args.length > 1 ? args[1] : "img"));
        System.out.println("PapaServer on http://localhost:" + s.port() + "/cgi-bin/");
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    /** Adds an article as if `author` had posted it at `postTime`; returns its id. */
    public synchronized int addArticle(String author, String title, String content, int imgCount, long postTime) {
        Article a = new Article();
        a.id = articles.size() + 1;
        a.author = author;
        a.title = title;
        a.content = content;
        a.imgCount = imgCount;
        a.postTime = a.uptTime = postTime;
        User u = users.get(author);
        a.mainArea = u == null ? "" : u.mainArea;
        a.secondArea = u == null ? "" : u.secondArea;
        articles.add(a);
        return a.id;
    }

    /** seconds, strictly increasing, so that times work as cursors and image names */
    synchronized long tick() {
        lastTick = Math.max(System.currentTimeMillis() / 1000, lastTick + 1);
        return lastTick;
    }

    // ---------------------------------------------------------------- HTTP

    void image(HttpExchange ex) throws IOException {
        String path = URLDecoder.decode(ex.getRequestURI().getRawPath().substring("/img/".length()), StandardCharsets.UTF_8);
        path = path.replaceAll("/+", "/").replaceAll("^/", "");
        File f = new File(imgDir, path);
        if (path.contains("..") || !f.isFile()) {
            send(ex, 404, new byte[0]);
        } else {
            send(ex, 200, Files.readAllBytes(f.toPath()));
        }
    }

    void cgi(HttpExchange ex) throws IOException {
        try {
            String name = ex.getRequestURI().getPath().substring("/cgi-bin/".length());
            Map<String, String> p = new HashMap<>();
            Map<String, byte[]> files = new HashMap<>();
            parseForm(ex.getRequestURI().getRawQuery(), p);
            byte[] body = ex.getRequestBody().readAllBytes();
            String type = ex.getRequestHeaders().getFirst("Content-Type");
            if (type != null && type.startsWith("multipart/form-data")) {
                parseMultipart(body, type.substring(type.indexOf("boundary=") + 9), p, files);
            } else {
                parseForm(new String(body, StandardCharsets.UTF_8), p);
            }
            Map<String, Object> reply;
            synchronized (this) {
                reply = handle(name, p, files, ex.getRequestHeaders().getFirst("Host"));
            }
            if (reply == null) {
                send(ex, 404, new byte[0]);
            } else {
                send(ex, 200, ("0" + json(reply)).getBytes(StandardCharsets.UTF_8));
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            send(ex, 500, new byte[0]);
        }
    }

    static void send(HttpExchange ex, int code, byte[] data) throws IOException {
        ex.sendResponseHeaders(code, data.length == 0 ? -1 : data.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(data);
        }
    }

    static void parseForm(String s, Map<String, String> into) {
        if (s == null || s.isEmpty()) return;
        for (String pair : s.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                into.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
    }

    static void parseMultipart(byte[] body, String boundary, Map<String, String> fields, Map<String, byte[]> files) {
        byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, delim, 0);
        while (pos >= 0) {
            int start = pos + delim.length + 2; // past "\r\n"
            int next = indexOf(body, delim, start);
            if (next < 0) break;
            int headEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            String head = new String(body, start, headEnd - start, StandardCharsets.UTF_8);
            byte[] data = java.util.Arrays.copyOfRange(body, headEnd + 4, next - 2);
            String name = head.replaceAll("(?s).*?; name=\"([^\"]*)\".*", "$1");
            if (head.contains("filename=")) {
                files.put(name, data);
            } else {
                fields.put(name, new String(data, StandardCharsets.UTF_8));
            }
            pos = next;
        }
    }

    static int indexOf(byte[] hay, byte[] needle, int from) {
        outer:
        for (int i = from; i <= hay.length - needle.length; i++) {
            for (int j = 0; j < needle.length; j++) {
                if (hay[i + j] != needle[j]) continue outer;
            }
            return i;
        }
        return -1;
    }

    static String json(Object o) {
        if (o == null) return "\"\"";
        if (o instanceof Number || o instanceof Boolean) return o.toString();
        if (o instanceof Map) {
            StringBuilder sb = new StringBuilder("{");
            for (Map.Entry<?, ?> e : ((Map<?, ?>) o).entrySet()) {
                if (sb.length() > 1) sb.append(',');
                sb.append(json(e.getKey().toString())).append(':').append(json(e.getValue()));
            }
            return sb.append('}').toString();
        }
        if (o instanceof List) {
            StringBuilder sb = new StringBuilder("[");
            for (Object item : (List<?>) o) {
                if (sb.length() > 1) sb.append(',');
                sb.append(json(item));
            }
            return sb.append(']').toString();
        }
        StringBuilder sb = new StringBuilder("\"");
        for (char c : o.toString().toCharArray()) {
            if (c == '"' || c == '\\') sb.append('\\').append(c);
            else if (c < 0x20) sb.append(String.format("\\u%04x", (int) c));
            else sb.append(c);
        }
        return sb.append('"').toString();
    }

    static Map<String, Object> obj(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    static Map<String, Object> result(int result) {
        return obj("status", 0, "result", result);
    }

    static long num(Map<String, String> p, String key, long dflt) {
        try {
            return Long.parseLong(p.get(key).trim());
        } catch (RuntimeException e) {
            return dflt;
        }
    }

    static boolean empty(String s) {
        return s == null || s.isEmpty();
    }

    // ---------------------------------------------------------------- the CGI programs

    boolean session(Map<String, String> p) {
        Long key = sessions.get(p.get("UserName"));
        return key != null && key == num(p, "SessionKey", -1);
    }

    public synchronized Article article(long id) {
        return id >= 1 && id <= articles.size() ? articles.get((int) id - 1) : null;
    }

    void event(String user, String content) {
        Event e = new Event();
        e.content = content;
        e.sendTime = System.currentTimeMillis() / 1000;
        events.computeIfAbsent(user, k -> new ArrayList<>()).add(e);
    }

    boolean hasUnread(String user) {
        return events.getOrDefault(user, List.of()).stream().anyMatch(e -> !e.read);
    }

    /** the first page (up to PAGE) of the items that pass, in the key's order */
    static <T> List<T> page(List<T> items, Predicate<T> keep, ToLongFunction<T> key, boolean descending) {
        Comparator<T> order = Comparator.comparingLong(key);
        return items.stream().filter(keep).sorted(descending ? order.reversed() : order).limit(PAGE).toList();
    }

    Map<String, Object> handle(String name, Map<String, String> p, Map<String, byte[]> files, String host) throws IOException {
        String user = p.get("UserName");
        switch (name) {
        case "papa_dyn_dir":
            return obj("status", 0, "serv_ip", host, "img_ip", "http://" + host + "/img/");
        case "papa_global_set": {
            File bak = new File(imgDir, "default_bak");
            return obj("status", 0, "limit_comm_ins", "该文章已被禁止评论", "limit_view_ins", "该文章已被禁止查看",
                    "about_ins", "爬爬：一个分享文章、评论和私信的社区。", "max_art_day", maxArtDay,
                    "last_update_time", bak.isFile() ? bak.lastModified() / 1000 : 0);
        }
        case "papa_reg": {
            String pass = p.get("Password");
            if (empty(user) || empty(pass) || user.length() > 10 || pass.length() > 12) return result(2);
            if (users.containsKey(user)) return result(3);
            User u = new User();
            u.password = pass;
            u.regTime = System.currentTimeMillis() / 1000;
            users.put(user, u);
            return result(1);
        }
        case "papa_login": {
            if (empty(user) || empty(p.get("Password"))) return result(2);
            User u = users.get(user);
            if (u == null) return result(3);
            if (!u.password.equals(p.get("Password"))) return result(4);
            if (!empty(p.get("MainArea")) && !empty(p.get("SecondArea"))) {
                u.mainArea = p.get("MainArea");
                u.secondArea = p.get("SecondArea");
                u.lat = Double.parseDouble(p.getOrDefault("Lat", "0"));
                u.lng = Double.parseDouble(p.getOrDefault("Lng", "0"));
            }
            long key = 1 + random.nextInt(Integer.MAX_VALUE - 1);
            sessions.put(user, key);
            return obj("status", 0, "result", 1, "session_key", key, "new_info", hasUnread(user) ? 1 : 0);
        }
        case "papa_logout":
            if (!session(p)) return result(2);
            sessions.remove(user);
            return result(1);
        case "papa_art_ground":
            return artGround((int) num(p, "Opt", 1), num(p, "Value", Long.MAX_VALUE), p.get("MainArea"));
        case "papa_view_article": {
            Article a = article(num(p, "ArtId", 0));
            if (a == null || a.deleted) return result(2);
            if (num(p, "Viewed", 0) == 0) a.viewed++;
            long commCount = comments.stream().filter(c -> c.key.equals("art" + a.id)).count();
            return obj("status", 0, "result", 1, "author", a.author, "viewed", a.viewed, "saved", a.saved,
                    "title", a.title, "limit_type", 0, "limit_time", 0, "content", a.content, "img_count", a.imgCount,
                    "post_time", a.postTime, "update_time", a.uptTime, "comm_count", commCount);
        }
        case "papa_save_art": {
            Article a = article(num(p, "ArtId", 0));
            if (!session(p) || a == null) return result(2);
            List<Integer> mine = saves.computeIfAbsent(user, k -> new ArrayList<>());
            boolean saved = mine.contains(a.id);
            if (num(p, "Opt", 0) == 1) {
                if (saved) return result(3);
                if (a.deleted) return result(2);
                mine.add(0, a.id);
                a.saved++;
                event(a.author, "@" + user + " 收藏了你的文章《" + a.title + "》");
                return obj("status", 0, "result", 1, "title", a.title);
            }
            if (!saved) return result(3);
            mine.remove(Integer.valueOf(a.id));
            a.saved--;
            return result(1);
        }
        case "papa_report_art":
            if (!session(p) || article(num(p, "ArtId", 0)) == null) return result(2);
            reports.add(p.get("ArtId") + ":" + user + ":" + p.get("Content"));
            return result(1);
        case "papa_fetch_art_comment":
            return comments("art" + num(p, "ArtId", 0), num(p, "LatestTime", 0));
        case "papa_do_art_comment": {
            Article a = article(num(p, "ArtId", 0));
            boolean guest = GUEST.equals(user);
            if (a == null || a.deleted || empty(p.get("CommentContent")) || !(guest || session(p))) return result(2);
            addComment("art" + a.id, user, p.get("CommentContent"));
            if (!a.author.equals(user)) event(a.author, "@" + user + " 评论了你的文章《" + a.title + "》");
            return result(1);
        }
        case "papa_opt_comment": {
            long id = num(p, "CommentId", 0);
            Comment c = comments.stream().filter(x -> x.id == id).findFirst().orElse(null);
            long opt = num(p, "Opt", 0);
            if (!session(p) || c == null || (opt != 1 && opt != 2)) return result(2);
            if (!c.voters.add(user)) return result(3);
            if (opt == 1) c.up++;
            else c.down++;
            if (!c.author.equals(GUEST) && !c.author.equals(user)) {
                event(c.author, "@" + user + " " + (opt == 1 ? "赞" : "踩") + "了你的评论：" + c.content);
            }
            return result(1);
        }
        case "papa_upload_article": {
            String title = p.get("Title");
            if (!session(p) || empty(title) || empty(p.get("Content"))) return result(2);
            if (articles.stream().anyMatch(a -> !a.deleted && a.title.equals(title))) return result(3);
            long dayStart = LocalDate.now().atStartOfDay(ZoneId.systemDefault()).toEpochSecond();
            if (articles.stream().filter(a -> a.author.equals(user) && a.postTime >= dayStart).count() >= maxArtDay) {
                return result(4);
            }
            int count = (int) Math.min(6, num(p, "ImgCount", 0));
            Article a = article(addArticle(user, title, p.get("Content"), count, tick()));
            saveImages(a, files);
            return result(1);
        }
        case "papa_update_art": {
            Article a = article(num(p, "ArtId", 0));
            if (!session(p) || a == null || a.deleted || !a.author.equals(user) || a.postTime != num(p, "PostTime", 0)
                    || empty(p.get("Content"))) {
                return result(2);
            }
            a.content = p.get("Content");
            a.imgCount = (int) Math.min(6, num(p, "ImgCount", a.imgCount));
            a.uptTime = tick();
            saveImages(a, files);
            return result(1);
        }
        case "papa_posted_art": {
            String target = p.get("TargetName");
            long latest = num(p, "LatestTime", Long.MAX_VALUE);
            List<Map<String, Object>> items = new ArrayList<>();
            for (Article a : page(articles, x -> !x.deleted && x.author.equals(target) && x.postTime < latest, x -> x.postTime, true)) {
                items.add(obj("id", a.id, "viewed", a.viewed, "saved", a.saved, "title", a.title, "post_time", a.postTime));
            }
            return obj("status", 0, "item_list", items);
        }
        case "papa_del_art": {
            Article a = article(num(p, "ArtId", 0));
            if (!session(p) || a == null || a.deleted || !a.author.equals(user)) return result(2);
            a.deleted = true;
            return result(1);
        }
        case "papa_saved_art": {
            if (!session(p)) return result(2);
            List<Map<String, Object>> items = new ArrayList<>();
            for (int id : saves.getOrDefault(user, List.of())) {
                Article a = article(id);
                items.add(obj("id", a.id, "viewed", a.viewed, "saved", a.saved, "author", a.author, "title", a.title,
                        "del", a.deleted ? 1 : 0, "post_time", a.postTime));
            }
            return obj("status", 0, "item_list", items);
        }
        case "papa_user_info": {
            String target = p.get("TargetName");
            User u = users.get(target);
            if (u == null) return result(2);
            return obj("status", 0, "result", 1, "sex", u.sex,
                    "art_count", articles.stream().filter(a -> !a.deleted && a.author.equals(target)).count(),
                    "msg_count", comments.stream().filter(c -> c.key.equals("msg" + target)).count(),
                    "online", sessions.containsKey(target) ? 1 : 0,
                    "saved_count", saves.getOrDefault(target, List.of()).size(), "reg_time", u.regTime,
                    "main_area", u.mainArea, "second_area", u.secondArea, "city", u.city, "email", u.email,
                    "self_desc", u.desc);
        }
        case "papa_send_chat": {
            String to = p.get("RecverName");
            if (!session(p) || !users.containsKey(to) || empty(p.get("ChatContent"))) return result(2);
            chats.computeIfAbsent(to, k -> new ArrayList<>()).add(obj("recver", to, "sender", user,
                    "content", p.get("ChatContent"), "send_time", num(p, "SendTime", System.currentTimeMillis() / 1000)));
            return result(sessions.containsKey(to) ? 1 : 3);
        }
        case "papa_fetch_chat": {
            if (!session(p)) return obj("status", 1);
            List<Map<String, Object>> items = chats.remove(user);
            return obj("status", 0, "has_new_info", hasUnread(user) ? 1 : 0, "item_list", items == null ? List.of() : items);
        }
        case "papa_get_new_info": {
            if (!session(p)) return obj("status", 1);
            long fresh = 0;
            for (Event e : events.getOrDefault(user, List.of())) {
                if (!e.notified) fresh++;
                e.notified = true;
            }
            return obj("status", 0, "result", fresh == 0 ? "" : "您有" + fresh + "条新的状态");
        }
        case "papa_new_info_detail": {
            if (!session(p)) return result(2);
            List<Event> mine = new ArrayList<>(events.getOrDefault(user, List.of()));
            java.util.Collections.reverse(mine);
            List<Map<String, Object>> items = new ArrayList<>();
            for (Event e : mine) {
                e.read = e.notified = true;
                items.add(obj("content", e.content, "send_time", e.sendTime));
            }
            return obj("status", 0, "item_list", items);
        }
        case "papa_fetch_msg":
            return comments("msg" + p.get("TargetName"), num(p, "LatestTime", 0));
        case "papa_do_msg": {
            String target = p.get("TargetName");
            if (!session(p) || !users.containsKey(target) || empty(p.get("Content"))) return result(2);
            addComment("msg" + target, user, p.get("Content"));
            if (!target.equals(user)) event(target, "@" + user + " 给你留言了：" + p.get("Content"));
            return result(1);
        }
        case "papa_update_self": {
            if (!session(p)) return result(2);
            User u = users.get(user);
            u.sex = (int) num(p, "Sex", u.sex);
            u.city = p.getOrDefault("City", u.city);
            u.email = p.getOrDefault("Email", u.email);
            u.desc = p.getOrDefault("Desc", u.desc);
            return result(1);
        }
        default:
            return null;
        }
    }

    Map<String, Object> artGround(int opt, long value, String mainArea) {
        List<Article> found;
        switch (opt) {
        case 2:
            found = page(articles, a -> !a.deleted && heat(a) < value, PapaServer::heat, true);
            break;
        case 3:
            found = page(articles, a -> !a.deleted && a.mainArea.equals(mainArea) && a.postTime < value, a -> a.postTime, true);
            break;
        case 4:
            found = page(articles, a -> !a.deleted && a.uptTime < value, a -> a.uptTime, true);
            break;
        default:
            found = page(articles, a -> !a.deleted && a.postTime < value, a -> a.postTime, true);
        }
        List<Map<String, Object>> items = new ArrayList<>();
        for (Article a : found) {
            items.add(obj("id", a.id, "type", 0, "img_count", a.imgCount, "post_time", a.postTime, "upt_time", a.uptTime,
                    "score", 0.0, "scored", 0, "viewed", a.viewed, "saved", a.saved, "author", a.author, "title", a.title,
                    "is_top", 0, "second_area", a.secondArea));
        }
        return obj("status", 0, "item_list", items);
    }

    static long heat(Article a) {
        return 3L * a.viewed + 7L * a.saved;
    }

    void addComment(String key, String author, String content) {
        Comment c = new Comment();
        c.id = comments.size() + 1;
        c.key = key;
        c.author = author;
        c.content = content;
        c.postTime = tick();
        comments.add(c);
    }

    Map<String, Object> comments(String key, long latest) {
        List<Map<String, Object>> items = new ArrayList<>();
        for (Comment c : page(comments, x -> x.key.equals(key) && x.postTime > latest, x -> x.postTime, false)) {
            items.add(obj("commenter", c.author, "post_time", c.postTime, "content", c.content, "id", c.id,
                    "up", c.up, "down", c.down));
        }
        return obj("status", 0, "item_list", items);
    }

    void saveImages(Article a, Map<String, byte[]> files) throws IOException {
        File dir = new File(imgDir, a.author);
        dir.mkdirs();
        for (int i = 0; i < a.imgCount; i++) {
            byte[] data = files.get("file" + i);
            if (data != null) Files.write(new File(dir, "_" + a.postTime + "_" + i).toPath(), data);
        }
    }
}
