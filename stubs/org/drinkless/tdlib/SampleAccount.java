/*
 * Part of the TDLib stand-in (see Client): the "server" side. It reads the sample account from
 * account.json in the data folder (BuildConfig.TDLIB_DATA_DIR) and keeps what the server would
 * keep while the process lives: membership, chat list, mute settings and hidden topics. One
 * instance per data folder is shared by every Client, as all sessions talk to the same server.
 */
package org.drinkless.tdlib;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

final class SampleAccount {

    /** TDLib message ids are the server message id shifted left by 20 bits. */
    static final int MESSAGE_ID_SHIFT = 20;

    static final class FileEntry {
        final int id;
        final java.io.File source;
        final long size;
        /** "video", "document", "thumbnail" or "photo": where the file is referenced. */
        String type = "document";

        FileEntry(int id, java.io.File source) {
            this.id = id;
            this.source = source;
            this.size = source.length();
        }
    }

    static final class MessageEntry {
        long id;
        int topicId;
        String kind;
        int fileId;
        String fileName = "";
        String mimeType = "";
        int duration;
        int thumbnailFileId;
        String text = "";
    }

    static final class TopicEntry {
        int id;
        String name;
        int color;
        long customEmojiId;
        boolean isGeneral;
        volatile boolean hidden;
    }

    static final class ChatEntry {
        long id;
        String title;
        /** "channel", "forum" (a supergroup with topics) or "group" (a basic group). */
        String kind;
        int photoFileId;
        String inviteLink = "";
        /** "creator", "member" or "left". */
        String status;
        /** "main" or "archive". */
        String list;
        int muteFor;
        /** Newest first. */
        final List<MessageEntry> messages = new ArrayList<>();
        final List<TopicEntry> topics = new ArrayList<>();

        boolean isSupergroup() {
            return !"group".equals(kind);
        }

        boolean isMember() {
            return !"left".equals(status);
        }

        long supergroupId() {
            return -id - 1_000_000_000_000L;
        }
    }

    private static final Map<String, SampleAccount> LOADED = new HashMap<>();

    final long userId;
    final String firstName;
    final String username;
    final String phoneNumber;
    final String code;
    final String password;
    final String passwordHint;
    final long qrConfirmDelayMs;
    final int downloadChunkBytes;
    final long downloadChunkDelayMs;
    final Map<Integer, FileEntry> files = new LinkedHashMap<>();
    final List<ChatEntry> chats = new ArrayList<>();

    static synchronized SampleAccount load(String dataDir) {
        SampleAccount account = LOADED.get(dataDir);
        if (account == null) {
            java.io.File dir = new java.io.File(dataDir);
            try (Reader reader = Files.newBufferedReader(new java.io.File(dir, "account.json").toPath(),
                StandardCharsets.UTF_8)) {
                account = new SampleAccount(dir, JsonParser.parseReader(reader).getAsJsonObject());
            } catch (IOException e) {
                throw new IllegalStateException("No se pudo leer la cuenta de ejemplo en " + dir.getAbsolutePath(), e);
            }
            LOADED.put(dataDir, account);
        }
        return account;
    }

    private SampleAccount(java.io.File dir, JsonObject root) {
        JsonObject me = root.getAsJsonObject("me");
        userId = me.get("id").getAsLong();
        firstName = me.get("firstName").getAsString();
        username = me.get("username").getAsString();
        phoneNumber = digits(me.get("phoneNumber").getAsString());
        code = me.get("code").getAsString();
        password = me.has("password") ? me.get("password").getAsString() : "";
        passwordHint = me.has("passwordHint") ? me.get("passwordHint").getAsString() : "";
        qrConfirmDelayMs = root.get("qrConfirmDelayMs").getAsLong();
        downloadChunkBytes = root.get("downloadChunkBytes").getAsInt();
        downloadChunkDelayMs = root.get("downloadChunkDelayMs").getAsLong();

        for (Map.Entry<String, JsonElement> e : root.getAsJsonObject("files").entrySet()) {
            int id = Integer.parseInt(e.getKey());
            files.put(id, new FileEntry(id, new java.io.File(dir, e.getValue().getAsString())));
        }
        for (JsonElement element : root.getAsJsonArray("chats")) {
            JsonObject c = element.getAsJsonObject();
            ChatEntry chat = new ChatEntry();
            chat.id = c.get("id").getAsLong();
            chat.title = c.get("title").getAsString();
            chat.kind = c.get("kind").getAsString();
            chat.status = c.get("status").getAsString();
            chat.list = c.has("list") ? c.get("list").getAsString() : "main";
            if (c.has("photo")) {
                chat.photoFileId = c.get("photo").getAsInt();
                typeOf(chat.photoFileId, "photo");
            }
            if (c.has("inviteLink")) chat.inviteLink = c.get("inviteLink").getAsString();
            if (c.has("topics")) {
                for (JsonElement t : c.getAsJsonArray("topics")) {
                    JsonObject o = t.getAsJsonObject();
                    TopicEntry topic = new TopicEntry();
                    topic.id = o.get("id").getAsInt();
                    topic.name = o.get("name").getAsString();
                    topic.isGeneral = topic.id == 1;
                    if (o.has("iconColor")) topic.color = o.get("iconColor").getAsInt();
                    chat.topics.add(topic);
                }
            }
            for (JsonElement m : c.getAsJsonArray("messages")) chat.messages.add(message(m.getAsJsonObject()));
            chat.messages.sort((a, b) -> Long.compare(b.id, a.id));
            chats.add(chat);
        }
    }

    private MessageEntry message(JsonObject m) {
        MessageEntry msg = new MessageEntry();
        msg.id = m.get("id").getAsLong() << MESSAGE_ID_SHIFT;
        if (m.has("topic")) msg.topicId = m.get("topic").getAsInt();
        if (m.has("caption")) msg.text = m.get("caption").getAsString();
        if (m.has("text")) {
            msg.kind = "text";
            msg.text = m.get("text").getAsString();
            return msg;
        }
        msg.kind = m.has("video") ? "video" : "document";
        JsonObject media = m.getAsJsonObject(msg.kind);
        msg.fileId = media.get("file").getAsInt();
        msg.fileName = media.get("name").getAsString();
        msg.mimeType = media.get("mime").getAsString();
        if (media.has("duration")) msg.duration = media.get("duration").getAsInt();
        typeOf(msg.fileId, msg.kind);
        if (media.has("thumb")) {
            msg.thumbnailFileId = media.get("thumb").getAsInt();
            typeOf(msg.thumbnailFileId, "thumbnail");
        }
        return msg;
    }

    private void typeOf(int fileId, String type) {
        FileEntry file = files.get(fileId);
        if (file == null) throw new IllegalStateException("account.json: archivo " + fileId + " sin ruta");
        file.type = type;
    }

    static String digits(String phone) {
        return phone.replaceAll("[^0-9]", "");
    }

    synchronized ChatEntry chat(long chatId) {
        for (ChatEntry chat : chats) {
            if (chat.id == chatId) return chat;
        }
        return null;
    }

    synchronized ChatEntry chatBySupergroup(long supergroupId) {
        for (ChatEntry chat : chats) {
            if (chat.isSupergroup() && chat.supergroupId() == supergroupId) return chat;
        }
        return null;
    }

    /**
     * Accepts the forms an invite link is written in: https://t.me/+HASH, t.me/joinchat/HASH,
     * tg://join?invite=HASH or the bare hash.
     */
    synchronized ChatEntry chatByInviteLink(String link) {
        String hash = inviteHash(link);
        if (hash.isEmpty()) return null;
        for (ChatEntry chat : chats) {
            if (!chat.inviteLink.isEmpty() && inviteHash(chat.inviteLink).equals(hash)) return chat;
        }
        return null;
    }

    private static String inviteHash(String link) {
        String s = link.trim();
        int query = s.indexOf("invite=");
        if (query >= 0) s = s.substring(query + "invite=".length());
        s = s.replaceFirst("^(https?://)?(t\\.me|telegram\\.me)/(joinchat/|\\+)?", "");
        int end = s.indexOf('?');
        return end >= 0 ? s.substring(0, end) : s;
    }

    /** Member chats of a list ("main" or "archive"), the one with the newest message first. */
    synchronized List<ChatEntry> chatList(String list) {
        List<ChatEntry> result = new ArrayList<>();
        for (ChatEntry chat : chats) {
            if (chat.isMember() && chat.list.equals(list)) result.add(chat);
        }
        result.sort((a, b) -> Long.compare(newestId(b), newestId(a)));
        return result;
    }

    private static long newestId(ChatEntry chat) {
        return chat.messages.isEmpty() ? 0 : chat.messages.get(0).id;
    }

    synchronized void setStatus(ChatEntry chat, String status) {
        chat.status = status;
        if (!"left".equals(status)) chat.list = "main";
    }

    synchronized void setList(ChatEntry chat, String list) {
        chat.list = list;
    }

    synchronized void setMuteFor(ChatEntry chat, int muteFor) {
        chat.muteFor = muteFor;
    }

    synchronized void hideTopic(TopicEntry topic) {
        topic.hidden = true;
    }

    static TopicEntry topic(ChatEntry chat, int topicId) {
        for (TopicEntry topic : chat.topics) {
            if (topic.id == topicId) return topic;
        }
        return null;
    }

    static MessageEntry message(ChatEntry chat, long messageId) {
        for (MessageEntry msg : chat.messages) {
            if (msg.id == messageId) return msg;
        }
        return null;
    }

    /**
     * The messages of a chat (topicId 0) or of one topic, newest first, that pass the search
     * filter ("video", "document" or null for any) and contain the query, ignoring case.
     */
    static List<MessageEntry> select(ChatEntry chat, int topicId, String filter, String query) {
        String q = query == null ? "" : query.toLowerCase(Locale.ROOT);
        List<MessageEntry> result = new ArrayList<>();
        for (MessageEntry msg : chat.messages) {
            if (topicId != 0 && msg.topicId != topicId) continue;
            if (filter != null && !filter.equals(msg.kind)) continue;
            if (!q.isEmpty() && !(msg.text + " " + msg.fileName).toLowerCase(Locale.ROOT).contains(q)) continue;
            result.add(msg);
        }
        return result;
    }

    /**
     * One page of a newest-first list as TDLib pages history: from the first message older than
     * fromMessageId (0 = the newest message), moved by offset (negative = that many newer
     * messages as well), at most limit messages.
     */
    static List<MessageEntry> page(List<MessageEntry> newestFirst, long fromMessageId, int offset, int limit) {
        int start = 0;
        if (fromMessageId != 0) {
            while (start < newestFirst.size() && newestFirst.get(start).id >= fromMessageId) start++;
        }
        start = Math.max(0, start + offset);
        int end = Math.min(newestFirst.size(), start + Math.min(limit, 100));
        return start >= end ? new ArrayList<>() : new ArrayList<>(newestFirst.subList(start, end));
    }

    /** Topics of a forum that are still listed, the one with the newest message first. */
    static List<TopicEntry> listedTopics(ChatEntry chat) {
        List<TopicEntry> result = new ArrayList<>();
        for (TopicEntry topic : chat.topics) {
            if (!topic.hidden) result.add(topic);
        }
        result.sort((a, b) -> Long.compare(newestIn(chat, b.id), newestIn(chat, a.id)));
        return result;
    }

    static long newestIn(ChatEntry chat, int topicId) {
        for (MessageEntry msg : chat.messages) {
            if (msg.topicId == topicId) return msg.id;
        }
        return 0;
    }
}
