/*
 * Part of the TDLib stand-in (see Client): the file cache of one client. "Downloading" copies the
 * bytes of the sample account's media, chunk by chunk, into the files directory given by
 * SetTdlibParameters: first into temp/<id>.part at their own offsets, and once every byte is there
 * into videos/, documents/, thumbnails/ or profile_photos/ under the file's name, as TDLib does.
 * It keeps which byte ranges are on disk, so prefix sizes and ReadFilePart answer from real data.
 * Only used from the client's thread.
 */
package org.drinkless.tdlib;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

final class LocalFiles {

    private static final class State {
        /** Downloaded byte ranges, start -> end (exclusive), merged. */
        final TreeMap<Long, Long> ranges = new TreeMap<>();
        boolean completed;
        boolean active;
        long downloadOffset;
        /** End of the requested part; 0 = the whole file, starting at downloadOffset. */
        long limit;
        /** Bumped on every new request, cancel or delete, so stale chunk steps stop. */
        int generation;
        long completedAt;
    }

    private final SampleAccount account;
    private final java.io.File filesDir;
    private final Map<Integer, State> states = new HashMap<>();
    long maxFilesSize;

    LocalFiles(SampleAccount account, java.io.File filesDir) {
        this.account = account;
        this.filesDir = filesDir;
        // What a previous session finished is still on disk; partial temp files are not reused.
        for (SampleAccount.FileEntry entry : account.files.values()) {
            java.io.File done = finalFile(entry);
            if (done.isFile() && done.length() == entry.size) {
                State state = state(entry.id);
                state.completed = true;
                state.completedAt = done.lastModified();
                state.ranges.put(0L, entry.size);
            }
            tempFile(entry).delete();
        }
    }

    boolean exists(int fileId) {
        return account.files.containsKey(fileId);
    }

    private State state(int fileId) {
        return states.computeIfAbsent(fileId, id -> new State());
    }

    private java.io.File finalFile(SampleAccount.FileEntry entry) {
        String dir;
        switch (entry.type) {
            case "video": dir = "videos"; break;
            case "thumbnail": dir = "thumbnails"; break;
            case "photo": dir = "profile_photos"; break;
            default: dir = "documents";
        }
        return new java.io.File(new java.io.File(filesDir, dir), entry.source.getName());
    }

    private java.io.File tempFile(SampleAccount.FileEntry entry) {
        return new java.io.File(new java.io.File(filesDir, "temp"), entry.id + ".part");
    }

    TdApi.File file(int fileId) {
        SampleAccount.FileEntry entry = account.files.get(fileId);
        State state = state(fileId);
        TdApi.File file = new TdApi.File();
        file.id = fileId;
        file.size = entry.size;
        file.expectedSize = entry.size;
        file.local = new TdApi.LocalFile();
        java.io.File onDisk = state.completed ? finalFile(entry) : tempFile(entry);
        // Files removed behind the cache's back (cache cleaning) count as not downloaded.
        if (!state.ranges.isEmpty() && !onDisk.isFile()) {
            state.ranges.clear();
            state.completed = false;
        }
        file.local.path = state.active || !state.ranges.isEmpty() ? onDisk.getAbsolutePath() : "";
        file.local.isDownloadingActive = state.active;
        file.local.isDownloadingCompleted = state.completed;
        file.local.downloadOffset = state.downloadOffset;
        file.local.downloadedPrefixSize = prefix(fileId, state.downloadOffset);
        long total = 0;
        for (Map.Entry<Long, Long> r : state.ranges.entrySet()) total += r.getValue() - r.getKey();
        file.local.downloadedSize = total;
        return file;
    }

    /** Length of the downloaded run of bytes that starts at offset. */
    long prefix(int fileId, long offset) {
        Map.Entry<Long, Long> r = state(fileId).ranges.floorEntry(offset);
        return r != null && r.getValue() > offset ? r.getValue() - offset : 0;
    }

    /** Starts (or re-aims) the download and returns the generation its steps must carry. */
    int start(int fileId, long offset, long limit) {
        State state = state(fileId);
        state.generation++;
        if (state.completed) return state.generation;
        state.active = true;
        state.downloadOffset = Math.max(0, Math.min(offset, account.files.get(fileId).size));
        state.limit = limit;
        return state.generation;
    }

    static final int STALE = 0, COPIED = 1, FINISHED = 2;

    /**
     * Copies the next chunk of the running download: COPIED while there may be more to copy,
     * FINISHED once the requested part (or the whole file) is on disk, STALE if the download was
     * re-aimed, cancelled or deleted since.
     */
    int step(int fileId, int generation) throws IOException {
        State state = state(fileId);
        if (state.generation != generation || !state.active) return STALE;
        SampleAccount.FileEntry entry = account.files.get(fileId);
        long end = state.limit > 0 ? Math.min(entry.size, state.downloadOffset + state.limit) : entry.size;
        long pos = gap(state, state.downloadOffset, end);
        if (pos < 0 && state.limit == 0) {
            end = state.downloadOffset;
            pos = gap(state, 0, end);
        }
        if (pos < 0) {
            finish(entry, state);
            return FINISHED;
        }
        long chunkEnd = Math.min(end, pos + account.downloadChunkBytes);
        byte[] bytes = new byte[(int) (chunkEnd - pos)];
        try (RandomAccessFile in = new RandomAccessFile(entry.source, "r")) {
            in.seek(pos);
            in.readFully(bytes);
        }
        java.io.File temp = tempFile(entry);
        temp.getParentFile().mkdirs();
        try (RandomAccessFile out = new RandomAccessFile(temp, "rw")) {
            out.seek(pos);
            out.write(bytes);
        }
        add(state, pos, chunkEnd);
        return COPIED;
    }

    private static long gap(State state, long from, long to) {
        long pos = from;
        while (pos < to) {
            Map.Entry<Long, Long> r = state.ranges.floorEntry(pos);
            if (r == null || r.getValue() <= pos) return pos;
            pos = r.getValue();
        }
        return -1;
    }

    private static void add(State state, long start, long end) {
        Map.Entry<Long, Long> before = state.ranges.floorEntry(start);
        if (before != null && before.getValue() >= start) {
            start = before.getKey();
            end = Math.max(end, before.getValue());
        }
        Map.Entry<Long, Long> next = state.ranges.ceilingEntry(start);
        while (next != null && next.getKey() <= end) {
            end = Math.max(end, next.getValue());
            state.ranges.remove(next.getKey());
            next = state.ranges.ceilingEntry(start);
        }
        state.ranges.put(start, end);
    }

    private void finish(SampleAccount.FileEntry entry, State state) throws IOException {
        state.active = false;
        if (gap(state, 0, entry.size) >= 0) return;
        java.io.File done = finalFile(entry);
        done.getParentFile().mkdirs();
        java.io.File temp = tempFile(entry);
        if (temp.isFile()) {
            Files.move(temp.toPath(), done.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } else {
            // An empty file has no bytes to copy, so nothing was written to temp.
            done.createNewFile();
        }
        state.completed = true;
        state.completedAt = System.currentTimeMillis();
    }

    /** Stops the running download, keeping what is already on disk. */
    boolean cancel(int fileId) {
        State state = state(fileId);
        state.generation++;
        boolean wasActive = state.active;
        state.active = false;
        return wasActive;
    }

    void delete(int fileId) {
        SampleAccount.FileEntry entry = account.files.get(fileId);
        State state = state(fileId);
        cancel(fileId);
        state.ranges.clear();
        state.completed = false;
        tempFile(entry).delete();
        finalFile(entry).delete();
    }

    /** The downloaded bytes [offset, offset + count), count 0 = the whole run from offset. */
    byte[] read(int fileId, long offset, long count) throws IOException {
        SampleAccount.FileEntry entry = account.files.get(fileId);
        long available = prefix(fileId, offset);
        long wanted = count == 0 ? available : Math.min(count, entry.size - offset);
        if (offset >= entry.size && entry.size > 0 || wanted > available || wanted < 0) return null;
        State state = state(fileId);
        byte[] bytes = new byte[(int) wanted];
        try (RandomAccessFile in = new RandomAccessFile(state.completed ? finalFile(entry) : tempFile(entry), "r")) {
            in.seek(offset);
            in.readFully(bytes);
        }
        return bytes;
    }

    /**
     * Deletes the cached copies of the given types ("video", "document"), skipping running
     * downloads; returns the ids whose state changed.
     */
    List<Integer> optimize(List<String> types) {
        List<Integer> changed = new ArrayList<>();
        for (SampleAccount.FileEntry entry : account.files.values()) {
            State state = states.get(entry.id);
            if (state == null || state.active || state.ranges.isEmpty() || !types.contains(entry.type)) continue;
            delete(entry.id);
            changed.add(entry.id);
        }
        return changed;
    }

    /**
     * With storage_max_files_size set, deletes the oldest finished files (not the one just
     * finished) until the cache fits; returns the ids deleted.
     */
    List<Integer> trim(int keepFileId) {
        List<Integer> deleted = new ArrayList<>();
        if (maxFilesSize <= 0) return deleted;
        while (true) {
            long total = 0;
            State oldest = null;
            int oldestId = 0;
            for (Map.Entry<Integer, State> e : states.entrySet()) {
                for (Map.Entry<Long, Long> r : e.getValue().ranges.entrySet()) total += r.getValue() - r.getKey();
                State s = e.getValue();
                if (s.completed && !s.active && e.getKey() != keepFileId
                    && (oldest == null || s.completedAt < oldest.completedAt)) {
                    oldest = s;
                    oldestId = e.getKey();
                }
            }
            if (total <= maxFilesSize || oldest == null) return deleted;
            delete(oldestId);
            deleted.add(oldestId);
        }
    }
}
