package replacement;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPOutputStream;

/**
 * The replacement for the app's dictionary server (not app code), on localhost at the addresses the app's
 * resources name (server_dl_mirrors, server_push_url, server_font_url). It works from its data folder,
 * stubs/server/data: it builds the dictionaries of catalogue.txt from their word lists, serves the catalogue
 * made from them, each dictionary and the font gzipped, and records the votes, ratings, reports and acks it
 * is sent. Started in-process by the tests and by the start command (under Robolectric, which the
 * dictionary builder's SQLite needs).
 */
public final class ReplacementServer {
    public static final int PORT = 8089;
    public static final String BASE = "http://localhost:" + PORT;

    private final HttpServer http;
    private final File dir;
    /** Each dictionary served: its id, meta and gzipped file. */
    private final Map<Integer, Map<String, String>> dics = new LinkedHashMap<>();
    private final Map<Integer, File> files = new HashMap<>();
    private final List<String> metas = new ArrayList<>();
    private final List<String[]> cats = new ArrayList<>();
    private final Map<Integer, String[]> warns = new HashMap<>();
    private final Map<Integer, List<Integer>> votes = new HashMap<>();
    /** What the server was sent, one line a request: "vote 101 4", "rating 5", "report 7", "ack /ack?x". */
    public final List<String> received = Collections.synchronizedList(new ArrayList<String>());
    /** When set, a dictionary download waits for it before answering (a test's slow network). */
    public volatile java.util.concurrent.CountDownLatch hold;
    /** Handles POST server_push_url?q4 (the contribution sync); a test may set another. */
    public volatile Endpoint sync = new SyncServer(received);

    /** One request handler: the body and query in, the answer's bytes out. */
    public interface Endpoint {
        byte[] answer(String query, byte[] body) throws IOException;
    }

    private ReplacementServer(final File dir) throws IOException {
        this.dir = dir;
        for (String line : Files.readAllLines(new File(DictionaryBuilder.DATA, "catalogue.txt").toPath())) {
            final String[] w = line.split(" ", 4);
            if (w[0].equals("dic")) {
                final Map<String, String> meta = new LinkedHashMap<>();
                DictionaryBuilder.read(w[1], meta, new LinkedHashMap<String, String>());
                final int id = Integer.parseInt(meta.get("id"));
                dics.put(id, meta);
                files.put(id, gzip(DictionaryBuilder.build(w[1], dir), new File(dir, id + ".ddb.gz")));
            } else if (w[0].equals("meta")) {
                metas.add("<meta id=\"" + w[1] + "\">" + w[2] + "</meta>");
            } else if (w[0].equals("cat")) {
                cats.add(new String[]{w[1], w[2], w[3]});
            } else if (w[0].equals("warn")) {
                warns.put(Integer.parseInt(w[1]), new String[]{w[2], w[3]});
            }
        }
        files.put(0, gzip(new File(DictionaryBuilder.DATA, "alt_font.ttf"), new File(dir, "font.gz")));
        http = HttpServer.create(new InetSocketAddress("localhost", PORT), 0);
        http.createContext("/", this::handle);
        http.start();
    }

    /** Builds the data folder into a new temporary folder and starts serving it. */
    public static ReplacementServer start() throws IOException {
        return new ReplacementServer(Files.createTempDirectory("dicserver").toFile());
    }

    public void stop() {
        http.stop(0);
    }

    /** The folder of the built dictionaries (dic_<id>.ddb), which a test or the start may copy. */
    public File getDir() {
        return dir;
    }

    private static File gzip(final File from, final File to) throws IOException {
        try (OutputStream out = new GZIPOutputStream(Files.newOutputStream(to.toPath()))) {
            Files.copy(from.toPath(), out);
        }
        return to;
    }

    private String catalogue() {
        final StringBuilder x = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<answer>\n");
        for (String m : metas) x.append(m).append('\n');
        x.append("<cats>");
        for (String[] c : cats) x.append("<cat id=\"").append(c[0]).append("\" mainlg=\"").append(c[1]).append("\">")
                .append(c[2]).append("</cat>");
        x.append("</cats>\n<dics>\n");
        for (Map.Entry<Integer, Map<String, String>> d : dics.entrySet()) {
            final int id = d.getKey();
            final Map<String, String> m = d.getValue();
            x.append("<dic id=\"").append(id).append("\" version=\"").append(m.get("version")).append("\">")
                    .append("<name>").append(m.get("name")).append("</name>")
                    .append("<copyright>").append(m.get("copyright")).append("</copyright>")
                    .append("<size>").append(files.get(id).length()).append("</size>")
                    .append("<entryCount>").append(m.get("entryCount")).append("</entryCount>")
                    .append("<url prb=\"3\">").append(BASE).append("/dic/").append(id).append(".ddb.gz</url>")
                    .append("<url>").append(BASE).append("/mirror/dic/").append(id).append(".ddb.gz</url>")
                    .append("<note>").append(note(id)).append("</note>")
                    .append("<langFrom>").append(m.get("langFrom")).append("</langFrom>")
                    .append("<langTo>").append(m.get("langTo")).append("</langTo>");
            if (warns.containsKey(id)) {
                x.append("<warn id=\"").append(warns.get(id)[0]).append("\">").append(warns.get(id)[1]).append("</warn>");
            }
            for (String[] c : cats) {
                if (c[1].equals(m.get("langFrom")) || c[1].equals(m.get("langTo"))) {
                    x.append("<cat>").append(c[0]).append("</cat>");
                }
            }
            x.append("</dic>\n");
        }
        return x.append("</dics>\n</answer>\n").toString();
    }

    /** The rating shown in the catalogue: the mean of the votes received, 3 without any. */
    private synchronized int note(final int id) {
        final List<Integer> v = votes.get(id);
        if (v == null) return 3;
        int sum = 0;
        for (int n : v) sum += n;
        return Math.round((float) sum / v.size());
    }

    private synchronized void vote(final int id, final int vote) {
        if (!votes.containsKey(id)) votes.put(id, new ArrayList<Integer>());
        votes.get(id).add(vote);
    }

    private void handle(final HttpExchange ex) throws IOException {
        final String path = ex.getRequestURI().getPath();
        final String query = ex.getRequestURI().getRawQuery();
        byte[] answer = null;
        try {
            if (path.equals("/list.xml")) {
                answer = catalogue().getBytes(StandardCharsets.UTF_8);
            } else if (path.startsWith("/dic/") || path.startsWith("/mirror/dic/")) {
                final File f = files.get(Integer.parseInt(path.substring(path.lastIndexOf('/') + 1, path.indexOf('.'))));
                if (hold != null) try {
                    hold.await(5, java.util.concurrent.TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    return;
                }
                if (f != null) answer = Files.readAllBytes(f.toPath());
            } else if (path.equals("/font.gz")) {
                answer = Files.readAllBytes(files.get(0).toPath());
            } else if (path.equals("/push") && query != null) {
                answer = push(query, readAll(ex.getRequestBody()));
            } else if (path.equals("/ack")) {
                received.add("ack " + ex.getRequestURI());
                answer = new byte[0];
            }
        } catch (RuntimeException e) {
            answer = null;
        }
        if (answer == null) {
            ex.sendResponseHeaders(404, -1);
        } else {
            ex.sendResponseHeaders(200, answer.length == 0 ? -1 : answer.length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(answer);
            }
        }
        ex.close();
    }

    private byte[] push(final String query, final byte[] body) throws IOException {
        if (query.startsWith("v=")) {
            final String[] v = query.substring(2).split(";|%3B");
            vote(Integer.parseInt(v[0]), Integer.parseInt(v[1]));
            received.add("vote " + v[0] + " " + v[1]);
            return new byte[0];
        } else if (query.startsWith("r=")) {
            received.add("rating " + query.substring(2));
            return new byte[0];
        } else if (query.startsWith("s=")) {
            received.add("report " + query.substring(2));
            return new byte[0];
        } else if (query.startsWith("q4")) {
            return sync == null ? null : sync.answer(query, body);
        }
        received.add("push " + query);
        return new byte[0];
    }

    private static byte[] readAll(final InputStream in) throws IOException {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        final byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return out.toByteArray();
    }
}
