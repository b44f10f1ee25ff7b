/*
 * Reads a server response by wrapping the stream in DecryptingInputStream and an inflater, then
 * parsing lines in a fixed order that a small state machine enforces. Callers must go through
 * start, startUserNotes, startPublicNotes and finish in that order, then close. Each step checks
 * the state it expects and throws IllegalStateException otherwise. All steps share one reader, so
 * a section's notes must be consumed before the next section. startPublicNotes and finish skip any
 * notes left unread.
 */
package fr.torralio.android.dictionnaires.contribs.decrypt;

import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.Iterator;
import java.util.zip.InflaterInputStream;

public class SyncClient {
    /**
     * Listed in the only order transition allows; no state can be left except to the next one.
     */
    enum State {
        NOT_STARTED, STATUS, USER_NOTE_SYNC, PUBLIC_NOTE_SYNC, DONE
    }

    private State state = State.NOT_STARTED;
    /**
     * Words of the first line: [0] must be "OK", [1] session id, [2] account name, [3] note count.
     */
    private String[] statusFields;
    private BufferedReader reader;
    private String[] noteStatuses;
    private NoteIterator currentIterator;
    private boolean updated;

    /**
     * The state becomes STATUS before anything is read, so it stays there even when this returns
     * false. A missing first line splits to an empty array, which fails the length check.
     */
    public boolean start(InputStream payload) throws IOException {
        transition(State.NOT_STARTED, State.STATUS);

        InflaterInputStream iis = new InflaterInputStream(new DecryptingInputStream(payload));
        reader = new BufferedReader(new InputStreamReader(iis));

        statusFields = TextUtils.splitWords(reader.readLine());
        if (statusFields.length < 3 || !"OK".equals(statusFields[0])) {
            Log.d("EXAMPLE_DICO", "unexpected answer " + Arrays.toString(statusFields));
            return false;
        }

        // Second line: one status word per entry, read later through getNoteStatus.
        noteStatuses = TextUtils.splitWords(reader.readLine());
        return true;
    }

    public NoteIterator startUserNotes() throws IOException {
        transition(State.STATUS, State.USER_NOTE_SYNC);
        currentIterator = new NoteIterator(State.USER_NOTE_SYNC);
        return currentIterator;
    }

    /**
     * Leftover user notes and the user trailer line must be consumed here, or their lines would be
     * read as the public section's count line.
     */
    public NoteIterator startPublicNotes() throws IOException {
        if (currentIterator != null) {
            // skip any remaining notes in stream
            currentIterator.skipRemaining();

        }
        transition(State.USER_NOTE_SYNC, State.PUBLIC_NOTE_SYNC);
        currentIterator = new NoteIterator(State.PUBLIC_NOTE_SYNC);
        return currentIterator;
    }

    public boolean finish() throws IOException {
        if (currentIterator != null) {
            // skip any remaining notes in stream
            currentIterator.skipRemaining();
        }
        currentIterator = null;
        transition(State.PUBLIC_NOTE_SYNC, State.DONE);
        // A missing or non-numeric line counts as 0, meaning not updated.
        updated = TextUtils.parseIntOrDefault(reader.readLine(), 0) != 0;
        String key = reader.readLine();
        // True only if the next line is exactly the end marker, which shows that every preceding
        // line was read in step.
        return "15477560306b".equals(key);
    }

    public void close() {
        try {
            if (reader != null) {
                reader.close();
            }
        } catch (IOException e) {
            Log.d("EXAMPLE_DICO", "rpc", e);
        }
    }

    /**
     * Used by the getters, which are valid in any state after start.
     */
    private void requireNotState(State invalidState) {
        if (state == invalidState) {
            throw new IllegalStateException(invalidState.name() + " state is invalid");
        }
    }

    private void requireState(State requiredState) {
        if (state != requiredState) {
            throw new IllegalStateException(requiredState.name() + " state expected");
        }
    }

    private void transition(State fromState, State toState) {
        requireState(fromState);
        state = toState;
    }

    public int getNoteCount() {
        requireNotState(State.NOT_STARTED);
        int cnt = 0;
        try {
            // start accepts three fields, so index 3 may be absent; that, a missing start or a
            // non-number all leave 0.
            cnt = Integer.parseInt(statusFields[3]);
        } catch (Throwable t) { }
        return cnt;
    }

    public String getAccountName() {
        requireNotState(State.NOT_STARTED);
        // Relies on start having returned true, which guarantees at least three fields.
        return statusFields[2];
    }

    public String getSessionId() {
        requireNotState(State.NOT_STARTED);
        return statusFields[1];
    }

    /**
     * One instance per iterator is refilled for every note, so callers must copy fields before
     * reading the next.
     */
    public class Note {
        public String word;
        public int dicId;
        public int type;
        public boolean isPublic;
        public String label;
        public String detail;
        public long timestamp;

        /**
         * Fields a section does not read keep these defaults; user notes never set type, so it
         * stays -1.
         */
        public void reset() {
            word = null;
            dicId = -1;
            type = -1;
            isPublic = false;
            label = null;
            detail = null;
            timestamp = 0;
        }
    }

    public int getNoteStatusCount() {
        requireNotState(State.NOT_STARTED);
        return noteStatuses == null ? 0 : noteStatuses.length;
    }

    public int getNoteStatus(int num) {
        requireNotState(State.NOT_STARTED);
        // An entry that does not parse as an integer falls back to 61456.
        return TextUtils.parseIntOrDefault(noteStatuses[num], 61456);
    }

    public boolean isUpdated() {
        requireState(State.DONE);
        return updated;
    }

    /**
     * Reads one section. iterator returns this same object, so the notes can be walked only once.
     */
    public class NoteIterator implements Iterable<Note>, Iterator {
        private final Note currentNote;
        private final State syncType;

        private int index;
        private int count;

        private NoteIterator(State syncType) throws IOException {
            this.syncType = syncType;
            currentNote = new Note();
            index = 0;
            // The count line is read at once. A user section with count 0 also reads its trailer
            // timestamp here.
            count = TextUtils.parseIntOrDefault(reader.readLine(), 0);
            readTrailer();
        }

        @Override
        public boolean hasNext() {
            return index < count;
        }

        public Note readNote() {
            Note note = null;
            // Throws once the client has moved on, for example when a user-note iterator is read
            // after startPublicNotes.
            requireState(syncType);
            if (hasNext()) {
                try {
                    currentNote.reset();
                    currentNote.word = reader.readLine();
                    currentNote.dicId = TextUtils.parseIntOrDefault(reader.readLine(), 0);
                    // User notes use four lines (word, dicId, isPublic, detail). Public notes use
                    // six (word, dicId, type, label, detail, timestamp).
                    if (syncType == State.USER_NOTE_SYNC) {
                        currentNote.isPublic = TextUtils.parseIntOrDefault(reader.readLine(), 0) != 0;
                        currentNote.label = "::la";
                        currentNote.detail = reader.readLine();
                    } else { // syncType == State.PUBLIC_NOTE_SYNC
                        currentNote.isPublic = true;
                        currentNote.type = TextUtils.parseIntOrDefault(reader.readLine(), 0);
                        currentNote.label = reader.readLine();
                        currentNote.detail = reader.readLine();
                        currentNote.timestamp = TextUtils.parseLongOrDefault(reader.readLine(), 0);
                    }
                    index++;
                    // Runs after the increment, so a user section's trailer is read right after
                    // its last note.
                    readTrailer();
                    note = currentNote;
                } catch (IOException e) {
                    // Returns null and ends the section, since the stream can no longer be read in
                    // step; hasNext is then false, so skipRemaining stops.
                    count = index;
                    Log.d("EXAMPLE_DICO", "it_"+syncType.name(), e);
                }
            }
            return note;
        }

        private void readTrailer() throws IOException {
            // Only the user section has a trailer: one timestamp line after its last note. With
            // count 2 the section runs count, four note lines, four note lines, timestamp.
            if (syncType == State.USER_NOTE_SYNC && index == count) {
                long timestamp = TextUtils.parseLongOrDefault(reader.readLine(), 0);
                currentNote.timestamp = timestamp;
            }
        }

        /**
         * After a user section is read to the end this is the trailer timestamp. For a public
         * section it is the last note's timestamp.
         */
        public long getTimestamp() {
            return currentNote.timestamp;
        }

        @Override
        public void remove() {
            throw new UnsupportedOperationException();
        }

        @Override
        public Object next() {
           // Returns null rather than throwing when no notes are left or a read fails.
           return readNote();
        }

        public void skipRemaining() {
            while (hasNext()) {
                readNote();
            }
        }

        @Override
        public Iterator<Note> iterator() {
            return this;
        }
    }
}
