package replacement;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.InflaterInputStream;

import fr.torralio.android.dictionnaires.contribs.decrypt.DecryptingInputStream;

/**
 * The contribution sync of the replacement server (not app code): POST server_push_url?q4, coded as the
 * app's PayloadBuilder writes the request and SyncClient reads the answer (zlib, then the byte transform of
 * DecryptingInputStream, which undoes itself). It issues the account names and session ids, keeps each
 * account's notes (its bookmark lists among them, dictionary 988) and every public note with a stable id and
 * a rising revision, and answers each install with what it does not have yet, a page at a time.
 * Installed by a test: server.sync = new SyncServer(server.received); each sync is recorded there as
 * "sync <account> <rows sent>".
 */
public final class SyncServer implements ReplacementServer.Endpoint {
    private static final String END = "15477560306b";
    private static final String REMOVED = "<!--DICC:RMTAG-->";
    private static final int BOOKMARKS = 988;
    /** The most notes one answer carries in each of its two lists; "more" asks the app to come back. */
    private static final int PAGE = 16;

    private final List<String> received;
    private final Map<String, Account> accounts = new HashMap<>();
    private final Map<String, Account> users = new HashMap<>();
    private final Map<String, Note> notes = new HashMap<>();
    private long revision = 0;
    private int ids = 0;
    private int sessions = 0;

    private static final class Account {
        String name;
        String user;
        String author = "";
        final Set<String> sessions = new HashSet<>();
    }

    private static final class Note {
        Account owner;
        String word;
        int dicId;
        int id;
        boolean open;
        boolean published;
        String author;
        String text;
        long rev;
    }

    public SyncServer(final List<String> received) {
        this.received = received;
    }

    @Override
    public synchronized byte[] answer(final String query, final byte[] body) throws IOException {
        // request lines: account, push address, contributor, info, version, user revision, api,
        // ";ids;|;revisions;", language, user, "token;?;name", session, row count, 4 lines a row, end
        final String[] f = decode(body).split("\n", -1);
        final int rows = Integer.parseInt(f[12].trim());
        if (!END.equals(f[13 + 4 * rows])) return null;
        final Account acc = account(f[0], f[10].contains(";?;") ? f[10].substring(0, f[10].indexOf(";?;")) : "");
        final boolean known = acc.sessions.contains(f[11]);
        final String session = known ? f[11] : "s" + ++sessions;
        acc.sessions.add(session);
        final long since = known ? parseLong(f[5]) : 0;
        if (!f[2].equals(acc.author)) {
            acc.author = f[2];
            for (Note n : notes.values()) {
                if (n.owner == acc && n.published) {
                    n.author = acc.author;
                    n.rev = ++revision;
                }
            }
        }
        final StringBuilder statuses = new StringBuilder();
        for (int i = 0; i < rows; i++) {
            statuses.append(i == 0 ? "" : " ").append(store(acc, f[13 + 4 * i], parseLong(f[14 + 4 * i]),
                    "1".equals(f[15 + 4 * i]), f[16 + 4 * i]));
        }
        received.add("sync " + acc.name + " " + rows);
        boolean more = rows == 32;

        int count = 0;
        final List<Note> own = new ArrayList<>();
        for (Note n : notes.values()) {
            if (n.owner == acc && n.open) count++;
            if (n.owner == acc && n.rev > since) own.add(n);
        }
        final StringBuilder out = new StringBuilder("OK " + session + " " + acc.name + " " + count + "\n");
        out.append(statuses).append('\n');
        sorted(own);
        more |= own.size() > PAGE;
        long userRev = since;
        out.append(Math.min(own.size(), PAGE)).append('\n');
        for (Note n : own.subList(0, Math.min(own.size(), PAGE))) {
            out.append(n.word).append('\n').append(n.dicId).append('\n').append(n.open ? 1 : 0).append('\n')
                    .append(n.text).append('\n');
            userRev = n.rev;
        }
        out.append(userRev).append('\n');

        final List<Note> pub = new ArrayList<>();
        final String[] dics = f[7].split("\\|");
        final String[] dicIds = dics[0].split(";");
        final String[] dicRevs = dics.length > 1 ? dics[1].split(";") : new String[0];
        for (int i = 1; i < dicIds.length && i < dicRevs.length && pub.size() <= PAGE; i++) {
            final long rev = parseLong(dicRevs[i]);
            final List<Note> dic = new ArrayList<>();
            for (Note n : notes.values()) {
                if (rev >= 0 && n.owner != acc && n.published && n.dicId == parseLong(dicIds[i]) && n.rev > rev) {
                    dic.add(n);
                }
            }
            pub.addAll(sorted(dic));
        }
        more |= pub.size() > PAGE;
        out.append(Math.min(pub.size(), PAGE)).append('\n');
        for (Note n : pub.subList(0, Math.min(pub.size(), PAGE))) {
            out.append(n.word).append('\n').append(n.dicId).append('\n').append(n.id).append('\n').append(n.author)
                    .append('\n').append(n.open ? n.text : REMOVED).append('\n').append(n.rev).append('\n');
        }
        out.append(more ? 1 : 0).append('\n').append(END).append('\n');
        return encode(out.toString());
    }

    /** The signed-in user's account, else the install's own (a new one for a new install or after a sign-out). */
    private Account account(final String name, final String user) {
        Account acc = users.get(user);
        if (acc == null) {
            acc = accounts.get(name);
            if (acc == null || (acc.user != null && !acc.user.equals(user))) {
                acc = new Account();
                acc.name = "acct" + (accounts.size() + 1);
                accounts.put(acc.name, acc);
            }
            if (!user.isEmpty()) {
                acc.user = user;
                users.put(user, acc);
            }
        }
        return acc;
    }

    /** Stores one submitted row under the account and answers its status: 0 accepted, 1 refused (no word or dictionary). */
    private int store(final Account acc, final String word, final long dicId, final boolean open, final String text) {
        if (word.trim().isEmpty() || dicId <= 0) return 1;
        final String key = acc.name + "/" + dicId + "/" + word;
        Note n = notes.get(key);
        if (n == null) {
            n = new Note();
            n.owner = acc;
            n.word = word;
            n.dicId = (int) dicId;
            n.id = ++ids;
            notes.put(key, n);
        }
        n.text = text;
        n.open = open && dicId != BOOKMARKS && !REMOVED.equals(text);
        n.published |= n.open;
        n.author = acc.author;
        n.rev = ++revision;
        return 0;
    }

    private static List<Note> sorted(final List<Note> list) {
        Collections.sort(list, (a, b) -> Long.compare(a.rev, b.rev));
        return list;
    }

    private static long parseLong(final String s) {
        try {
            return Long.parseLong(s.trim());
        } catch (RuntimeException e) {
            return 0;
        }
    }

    private static String decode(final byte[] body) throws IOException {
        DecryptingInputStream.decrypt(body, body.length);
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (InputStream in = new InflaterInputStream(new ByteArrayInputStream(body))) {
            final byte[] buf = new byte[8192];
            for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    private static byte[] encode(final String text) throws IOException {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (DeflaterOutputStream z = new DeflaterOutputStream(out)) {
            z.write(text.getBytes(StandardCharsets.UTF_8));
        }
        final byte[] answer = out.toByteArray();
        DecryptingInputStream.decrypt(answer, answer.length);
        return answer;
    }
}
