/*
 * Stand-in for TDLib's Java client (org.drinkless.tdlib.Client), which no registry serves and
 * whose servers can't be reached here. It serves one sample account read from the data folder
 * named by BuildConfig.TDLIB_DATA_DIR (account.json plus small media files made with ffmpeg/7z):
 * sign-in by phone number, code and 2FA password or by QR link (the "other device" confirms after
 * qrConfirmDelayMs), its chats, forum topics and messages with TDLib's paging, invite links,
 * join/leave/archive/mute, and a file cache in the files directory of SetTdlibParameters (see
 * LocalFiles). Like TDLib, every client answers on its own thread, results through the handler
 * given to send() and updates through the one given to create(). A finished sign-in is kept in
 * <databaseDirectory>/td.binlog, so a new client on the same directory starts signed in.
 * DownloadFile is always answered at once (the app never asks for synchronous downloads).
 */
package org.drinkless.tdlib;

import com.melritix.flipegramtv.BuildConfig;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public final class Client {

    public interface ResultHandler {
        void onResult(TdApi.Object object);
    }

    public interface ExceptionHandler {
        void onException(Throwable e);
    }

    private static final long STARTUP_MS = 50;

    private final ResultHandler updateHandler;
    private final ExceptionHandler updateExceptionHandler;
    private final ExceptionHandler defaultExceptionHandler;
    private final ScheduledThreadPoolExecutor thread;
    private final SampleAccount account;

    private TdApi.AuthorizationState state;
    /** Bumped on every sign-in step, so a QR confirmation still pending becomes void. */
    private int authGeneration;
    private boolean closed;
    private java.io.File databaseDirectory;
    private LocalFiles files;
    private long maxFilesSize;
    /** Chats the app has been told about (UpdateNewChat) and the list each was last placed in. */
    private final Map<Long, String> knownChats = new HashMap<>();

    private Client(ResultHandler updateHandler, ExceptionHandler updateExceptionHandler,
                   ExceptionHandler defaultExceptionHandler) {
        this.updateHandler = updateHandler;
        this.updateExceptionHandler = updateExceptionHandler;
        this.defaultExceptionHandler = defaultExceptionHandler;
        this.account = SampleAccount.load(BuildConfig.TDLIB_DATA_DIR);
        thread = new ScheduledThreadPoolExecutor(1, r -> {
            Thread t = new Thread(r, "TDLib stand-in");
            t.setDaemon(true);
            return t;
        });
        thread.setKeepAliveTime(10, TimeUnit.SECONDS);
        thread.allowCoreThreadTimeOut(true);
    }

    public static Client create(ResultHandler updateHandler, ExceptionHandler updateExceptionHandler,
                                ExceptionHandler defaultExceptionHandler) {
        Client client = new Client(updateHandler, updateExceptionHandler, defaultExceptionHandler);
        // Like TDLib, the first update comes once the client has started, after create() returned.
        client.later(() -> client.setState(new TdApi.AuthorizationStateWaitTdlibParameters()), STARTUP_MS);
        return client;
    }

    /** Synchronous requests: only the log level, which the stand-in has no use for. */
    public static TdApi.Object execute(TdApi.Function<?> function) {
        if (function instanceof TdApi.SetLogVerbosityLevel) return new TdApi.Ok();
        return new TdApi.Error(400, "The method can't be executed synchronously");
    }

    /** Hides a forum topic from the main topic list, synchronously on the caller's thread. */
    public TdApi.Object execute(TdApi.RemoveTopicFromList function) {
        SampleAccount.ChatEntry chat = account.chat(function.chatId);
        SampleAccount.TopicEntry topic = chat == null ? null : SampleAccount.topic(chat, function.forumTopicId);
        if (topic == null) return new TdApi.Error(400, "TOPIC_ID_INVALID");
        account.hideTopic(topic);
        return new TdApi.Ok();
    }

    public void send(TdApi.Function<?> function, ResultHandler resultHandler) {
        thread.execute(() -> {
            TdApi.Object result;
            try {
                result = closed ? new TdApi.Error(500, "Request aborted") : handle(function);
            } catch (IOException | RuntimeException e) {
                result = new TdApi.Error(500, e.toString());
            }
            deliver(resultHandler, result, defaultExceptionHandler);
        });
    }

    private static void deliver(ResultHandler handler, TdApi.Object object, ExceptionHandler exceptionHandler) {
        if (handler == null) return;
        try {
            handler.onResult(object);
        } catch (Throwable t) {
            if (exceptionHandler != null) exceptionHandler.onException(t); else t.printStackTrace();
        }
    }

    private void update(TdApi.Update update) {
        deliver(updateHandler, update, updateExceptionHandler);
    }

    private void later(Runnable step, long delayMs) {
        thread.schedule(step, delayMs, TimeUnit.MILLISECONDS);
    }

    private static TdApi.Error error(int code, String message) {
        return new TdApi.Error(code, message);
    }

    // ─── Sign-in ─────────────────────────────────────────────────────────────

    private void setState(TdApi.AuthorizationState newState) {
        authGeneration++;
        state = newState;
        TdApi.UpdateAuthorizationState u = new TdApi.UpdateAuthorizationState();
        u.authorizationState = newState;
        update(u);
    }

    private boolean in(Class<?>... states) {
        for (Class<?> c : states) {
            if (c.isInstance(state)) return true;
        }
        return false;
    }

    private java.io.File sessionFile() {
        return new java.io.File(databaseDirectory, "td.binlog");
    }

    private void signedIn() {
        try {
            Files.write(sessionFile().toPath(), Long.toString(account.userId).getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            // The session only lasts as long as this client then.
        }
        setState(new TdApi.AuthorizationStateReady());
    }

    private void askPasswordOrSignIn() {
        if (account.password.isEmpty()) {
            signedIn();
        } else {
            TdApi.AuthorizationStateWaitPassword wait = new TdApi.AuthorizationStateWaitPassword();
            wait.passwordHint = account.passwordHint;
            setState(wait);
        }
    }

    private TdApi.Object setParameters(TdApi.SetTdlibParameters p) throws IOException {
        if (!in(TdApi.AuthorizationStateWaitTdlibParameters.class)) return error(400, "Unexpected setTdlibParameters");
        if (p.databaseDirectory == null || p.databaseDirectory.isEmpty()) return error(400, "Database directory must be non-empty");
        databaseDirectory = new java.io.File(p.databaseDirectory);
        databaseDirectory.mkdirs();
        java.io.File filesDirectory = p.filesDirectory == null || p.filesDirectory.isEmpty()
            ? databaseDirectory : new java.io.File(p.filesDirectory);
        filesDirectory.mkdirs();
        files = new LocalFiles(account, filesDirectory);
        files.maxFilesSize = maxFilesSize;
        java.io.File session = sessionFile();
        boolean signedIn = session.isFile()
            && new String(Files.readAllBytes(session.toPath()), StandardCharsets.UTF_8).trim().equals(Long.toString(account.userId));
        thread.execute(() -> setState(signedIn ? new TdApi.AuthorizationStateReady() : new TdApi.AuthorizationStateWaitPhoneNumber()));
        return new TdApi.Ok();
    }

    private TdApi.Object setPhoneNumber(TdApi.SetAuthenticationPhoneNumber f) {
        if (!in(TdApi.AuthorizationStateWaitPhoneNumber.class, TdApi.AuthorizationStateWaitCode.class,
            TdApi.AuthorizationStateWaitPassword.class)) {
            return error(400, "Call to setAuthenticationPhoneNumber unexpected");
        }
        String digits = SampleAccount.digits(f.phoneNumber == null ? "" : f.phoneNumber);
        if (digits.length() < 7 || digits.length() > 15) return error(400, "PHONE_NUMBER_INVALID");
        if (!digits.equals(account.phoneNumber)) return error(400, "PHONE_NUMBER_UNOCCUPIED");
        TdApi.AuthorizationStateWaitCode wait = new TdApi.AuthorizationStateWaitCode();
        wait.codeInfo = new TdApi.AuthenticationCodeInfo();
        wait.codeInfo.phoneNumber = "+" + digits;
        thread.execute(() -> setState(wait));
        return new TdApi.Ok();
    }

    private TdApi.Object requestQrCode() {
        if (!in(TdApi.AuthorizationStateWaitPhoneNumber.class, TdApi.AuthorizationStateWaitCode.class,
            TdApi.AuthorizationStateWaitPassword.class)) {
            return error(400, "Call to requestQrCodeAuthentication unexpected");
        }
        byte[] token = new byte[24];
        new SecureRandom().nextBytes(token);
        TdApi.AuthorizationStateWaitOtherDeviceConfirmation wait = new TdApi.AuthorizationStateWaitOtherDeviceConfirmation();
        wait.link = "tg://login?token=" + Base64.getUrlEncoder().withoutPadding().encodeToString(token);
        thread.execute(() -> {
            setState(wait);
            // The signed-in phone scans the code a while later, unless the sign-in moved on.
            int generation = authGeneration;
            later(() -> {
                if (!closed && authGeneration == generation) askPasswordOrSignIn();
            }, account.qrConfirmDelayMs);
        });
        return new TdApi.Ok();
    }

    private TdApi.Object checkCode(TdApi.CheckAuthenticationCode f) {
        if (!in(TdApi.AuthorizationStateWaitCode.class)) return error(400, "Call to checkAuthenticationCode unexpected");
        if (!account.code.equals(f.code)) return error(400, "PHONE_CODE_INVALID");
        thread.execute(this::askPasswordOrSignIn);
        return new TdApi.Ok();
    }

    private TdApi.Object checkPassword(TdApi.CheckAuthenticationPassword f) {
        if (!in(TdApi.AuthorizationStateWaitPassword.class)) return error(400, "Call to checkAuthenticationPassword unexpected");
        if (!account.password.equals(f.password)) return error(400, "PASSWORD_HASH_INVALID");
        thread.execute(this::signedIn);
        return new TdApi.Ok();
    }

    private TdApi.Object close(boolean logOut) {
        thread.execute(() -> {
            if (logOut) {
                setState(new TdApi.AuthorizationStateLoggingOut());
                if (databaseDirectory != null) sessionFile().delete();
                if (files != null) {
                    for (int fileId : account.files.keySet()) files.delete(fileId);
                }
            }
            setState(new TdApi.AuthorizationStateClosing());
            closed = true;
            setState(new TdApi.AuthorizationStateClosed());
        });
        return new TdApi.Ok();
    }

    // ─── Requests ────────────────────────────────────────────────────────────

    private TdApi.Object handle(TdApi.Function<?> f) throws IOException {
        if (f instanceof TdApi.SetTdlibParameters) return setParameters((TdApi.SetTdlibParameters) f);
        if (f instanceof TdApi.SetAuthenticationPhoneNumber) return setPhoneNumber((TdApi.SetAuthenticationPhoneNumber) f);
        if (f instanceof TdApi.RequestQrCodeAuthentication) return requestQrCode();
        if (f instanceof TdApi.CheckAuthenticationCode) return checkCode((TdApi.CheckAuthenticationCode) f);
        if (f instanceof TdApi.CheckAuthenticationPassword) return checkPassword((TdApi.CheckAuthenticationPassword) f);
        if (f instanceof TdApi.LogOut) return close(true);
        if (f instanceof TdApi.Close) return close(false);
        if (f instanceof TdApi.SetLogVerbosityLevel) return new TdApi.Ok();
        if (f instanceof TdApi.SetOption) return setOption((TdApi.SetOption) f);
        if (files == null) return error(400, "Initialization parameters are needed: call setTdlibParameters first");
        if (!in(TdApi.AuthorizationStateReady.class)) return error(401, "Unauthorized");
        if (f instanceof TdApi.GetMe) return me();
        TdApi.Object result = handleFile(f);
        if (result == null) result = handleChat(f);
        if (result == null) result = handleMessages(f);
        return result != null ? result : error(400, "Method not supported by the stand-in: " + f.getClass().getSimpleName());
    }

    private TdApi.Object setOption(TdApi.SetOption f) {
        if ("storage_max_files_size".equals(f.name) && f.value instanceof TdApi.OptionValueInteger) {
            maxFilesSize = ((TdApi.OptionValueInteger) f.value).value;
            if (files != null) files.maxFilesSize = maxFilesSize;
        }
        return new TdApi.Ok();
    }

    private TdApi.User me() {
        TdApi.User user = new TdApi.User();
        user.id = account.userId;
        user.firstName = account.firstName;
        user.usernames = new TdApi.Usernames();
        user.usernames.activeUsernames = new String[]{account.username};
        return user;
    }

    // ─── Files ───────────────────────────────────────────────────────────────

    private void fileUpdate(int fileId) {
        TdApi.UpdateFile u = new TdApi.UpdateFile();
        u.file = files.file(fileId);
        update(u);
    }

    private TdApi.Object handleFile(TdApi.Function<?> f) throws IOException {
        int fileId;
        if (f instanceof TdApi.GetFile) fileId = ((TdApi.GetFile) f).fileId;
        else if (f instanceof TdApi.DownloadFile) fileId = ((TdApi.DownloadFile) f).fileId;
        else if (f instanceof TdApi.CancelDownloadFile) fileId = ((TdApi.CancelDownloadFile) f).fileId;
        else if (f instanceof TdApi.DeleteFile) fileId = ((TdApi.DeleteFile) f).fileId;
        else if (f instanceof TdApi.GetFileDownloadedPrefixSize) fileId = ((TdApi.GetFileDownloadedPrefixSize) f).fileId;
        else if (f instanceof TdApi.ReadFilePart) fileId = ((TdApi.ReadFilePart) f).fileId;
        else if (f instanceof TdApi.OptimizeStorage) return optimize((TdApi.OptimizeStorage) f);
        else return null;
        if (!files.exists(fileId)) return error(400, "Invalid file identifier");

        if (f instanceof TdApi.DownloadFile) {
            TdApi.DownloadFile d = (TdApi.DownloadFile) f;
            if (d.priority < 1 || d.priority > 32) return error(400, "Download priority must be between 1 and 32");
            if (d.offset < 0 || d.limit < 0) return error(400, "Parameters offset and limit must be non-negative");
            int generation = files.start(fileId, d.offset, d.limit);
            thread.execute(() -> downloadStep(fileId, generation));
            return files.file(fileId);
        }
        if (f instanceof TdApi.CancelDownloadFile) {
            if (!((TdApi.CancelDownloadFile) f).onlyIfPending || files.file(fileId).local.downloadedSize == 0) {
                if (files.cancel(fileId)) fileUpdate(fileId);
            }
            return new TdApi.Ok();
        }
        if (f instanceof TdApi.DeleteFile) {
            files.delete(fileId);
            fileUpdate(fileId);
            return new TdApi.Ok();
        }
        if (f instanceof TdApi.GetFileDownloadedPrefixSize) {
            TdApi.FileDownloadedPrefixSize size = new TdApi.FileDownloadedPrefixSize();
            size.size = files.prefix(fileId, ((TdApi.GetFileDownloadedPrefixSize) f).offset);
            return size;
        }
        if (f instanceof TdApi.ReadFilePart) {
            TdApi.ReadFilePart r = (TdApi.ReadFilePart) f;
            byte[] bytes = files.read(fileId, r.offset, r.count);
            if (bytes == null) return error(400, "There are not enough bytes available in the file");
            TdApi.Data data = new TdApi.Data();
            data.data = bytes;
            return data;
        }
        return files.file(fileId);
    }

    private void downloadStep(int fileId, int generation) {
        int step;
        try {
            step = files.step(fileId, generation);
        } catch (IOException e) {
            files.cancel(fileId);
            step = LocalFiles.FINISHED;
        }
        if (step == LocalFiles.STALE) return;
        fileUpdate(fileId);
        if (step == LocalFiles.COPIED) {
            later(() -> downloadStep(fileId, generation), account.downloadChunkDelayMs);
        } else {
            for (int deleted : files.trim(fileId)) fileUpdate(deleted);
        }
    }

    private TdApi.Object optimize(TdApi.OptimizeStorage f) {
        List<String> types = new ArrayList<>();
        if (f.fileTypes != null) {
            for (TdApi.FileType type : f.fileTypes) {
                if (type instanceof TdApi.FileTypeVideo) types.add("video");
                if (type instanceof TdApi.FileTypeDocument) types.add("document");
            }
        }
        for (int fileId : files.optimize(types)) fileUpdate(fileId);
        return new TdApi.Ok();
    }

    // ─── Chats ───────────────────────────────────────────────────────────────

    private static String listName(TdApi.ChatList list) {
        return list instanceof TdApi.ChatListArchive ? "archive" : "main";
    }

    private static TdApi.ChatList chatList(String name) {
        return "archive".equals(name) ? new TdApi.ChatListArchive() : new TdApi.ChatListMain();
    }

    private TdApi.ChatPhotoInfo photo(SampleAccount.ChatEntry chat) {
        if (chat.photoFileId == 0) return null;
        TdApi.ChatPhotoInfo photo = new TdApi.ChatPhotoInfo();
        photo.small = files.file(chat.photoFileId);
        return photo;
    }

    private TdApi.Chat chat(SampleAccount.ChatEntry entry) {
        TdApi.Chat chat = new TdApi.Chat();
        chat.id = entry.id;
        chat.title = entry.title;
        if (entry.isSupergroup()) {
            TdApi.ChatTypeSupergroup type = new TdApi.ChatTypeSupergroup();
            type.supergroupId = entry.supergroupId();
            chat.type = type;
        } else {
            chat.type = new TdApi.ChatTypeBasicGroup();
        }
        chat.photo = photo(entry);
        chat.lastMessage = entry.messages.isEmpty() ? null : message(entry, entry.messages.get(0));
        return chat;
    }

    /** Tells the app about a chat before any answer names it, as TDLib does. */
    private SampleAccount.ChatEntry known(SampleAccount.ChatEntry chat) {
        if (!knownChats.containsKey(chat.id)) {
            knownChats.put(chat.id, null);
            TdApi.UpdateNewChat u = new TdApi.UpdateNewChat();
            u.chat = chat(chat);
            update(u);
        }
        return chat;
    }

    private void position(SampleAccount.ChatEntry chat) {
        known(chat);
        knownChats.put(chat.id, chat.isMember() ? chat.list : null);
        TdApi.UpdateChatPosition u = new TdApi.UpdateChatPosition();
        u.chatId = chat.id;
        u.position = new TdApi.ChatPosition();
        u.position.list = chatList(chat.list);
        update(u);
    }

    private long chatIdOf(TdApi.Function<?> f) {
        if (f instanceof TdApi.GetChat) return ((TdApi.GetChat) f).chatId;
        if (f instanceof TdApi.GetChatMember) return ((TdApi.GetChatMember) f).chatId;
        if (f instanceof TdApi.JoinChat) return ((TdApi.JoinChat) f).chatId;
        if (f instanceof TdApi.LeaveChat) return ((TdApi.LeaveChat) f).chatId;
        if (f instanceof TdApi.AddChatToList) return ((TdApi.AddChatToList) f).chatId;
        if (f instanceof TdApi.OpenChat) return ((TdApi.OpenChat) f).chatId;
        if (f instanceof TdApi.CloseChat) return ((TdApi.CloseChat) f).chatId;
        if (f instanceof TdApi.SetChatNotificationSettings) return ((TdApi.SetChatNotificationSettings) f).chatId;
        return 0;
    }

    private TdApi.Object handleChat(TdApi.Function<?> f) {
        if (f instanceof TdApi.LoadChats) {
            TdApi.LoadChats l = (TdApi.LoadChats) f;
            if (l.limit <= 0) return error(400, "Parameter limit must be positive");
            String list = listName(l.chatList);
            int loaded = 0;
            for (SampleAccount.ChatEntry chat : account.chatList(list)) {
                if (loaded == l.limit) break;
                if (list.equals(knownChats.get(chat.id))) continue;
                position(chat);
                loaded++;
            }
            // TDLib answers 404 once the whole list has been loaded.
            return loaded == 0 ? error(404, "Not Found") : new TdApi.Ok();
        }
        if (f instanceof TdApi.GetChats) {
            TdApi.GetChats g = (TdApi.GetChats) f;
            List<SampleAccount.ChatEntry> chats = account.chatList(listName(g.chatList));
            TdApi.Chats result = new TdApi.Chats();
            result.chatIds = new long[Math.min(Math.max(g.limit, 0), chats.size())];
            for (int i = 0; i < result.chatIds.length; i++) result.chatIds[i] = known(chats.get(i)).id;
            return result;
        }
        if (f instanceof TdApi.GetSupergroup) {
            SampleAccount.ChatEntry chat = account.chatBySupergroup(((TdApi.GetSupergroup) f).supergroupId);
            if (chat == null) return error(400, "Supergroup not found");
            TdApi.Supergroup supergroup = new TdApi.Supergroup();
            supergroup.status = status(chat);
            supergroup.isForum = "forum".equals(chat.kind);
            return supergroup;
        }
        if (f instanceof TdApi.CheckChatInviteLink || f instanceof TdApi.JoinChatByInviteLink) {
            String link = f instanceof TdApi.CheckChatInviteLink
                ? ((TdApi.CheckChatInviteLink) f).inviteLink : ((TdApi.JoinChatByInviteLink) f).inviteLink;
            SampleAccount.ChatEntry chat = account.chatByInviteLink(link == null ? "" : link);
            if (chat == null) return error(400, "INVITE_HASH_INVALID");
            if (f instanceof TdApi.CheckChatInviteLink) {
                TdApi.ChatInviteLinkInfo info = new TdApi.ChatInviteLinkInfo();
                info.chatId = chat.id;
                info.photo = photo(chat);
                return info;
            }
            if (chat.isMember()) return error(400, "USER_ALREADY_PARTICIPANT");
            account.setStatus(chat, "member");
            position(chat);
            return chat(chat);
        }
        long chatId = chatIdOf(f);
        if (chatId == 0) return null;
        SampleAccount.ChatEntry chat = account.chat(chatId);
        if (chat == null) return error(400, "Chat not found");
        known(chat);
        if (f instanceof TdApi.GetChat) return chat(chat);
        if (f instanceof TdApi.GetChatMember) {
            TdApi.MessageSender member = ((TdApi.GetChatMember) f).memberId;
            if (!(member instanceof TdApi.MessageSenderUser) || ((TdApi.MessageSenderUser) member).userId != account.userId) {
                return error(400, "Member not found");
            }
            TdApi.ChatMember result = new TdApi.ChatMember();
            result.status = status(chat);
            return result;
        }
        if (f instanceof TdApi.JoinChat) {
            if (!chat.isMember()) {
                account.setStatus(chat, "member");
                position(chat);
            }
            return new TdApi.Ok();
        }
        if (f instanceof TdApi.LeaveChat) {
            if (!chat.isMember()) return error(400, "USER_NOT_PARTICIPANT");
            account.setStatus(chat, "left");
            position(chat);
            return new TdApi.Ok();
        }
        if (f instanceof TdApi.AddChatToList) {
            if (!chat.isMember()) return error(400, "Chat can't be added to the list");
            account.setList(chat, listName(((TdApi.AddChatToList) f).chatList));
            position(chat);
            return new TdApi.Ok();
        }
        if (f instanceof TdApi.SetChatNotificationSettings) {
            TdApi.ChatNotificationSettings s = ((TdApi.SetChatNotificationSettings) f).notificationSettings;
            account.setMuteFor(chat, s == null || s.useDefaultMuteFor ? 0 : s.muteFor);
        }
        return new TdApi.Ok();
    }

    private static TdApi.ChatMemberStatus status(SampleAccount.ChatEntry chat) {
        switch (chat.status) {
            case "creator": return new TdApi.ChatMemberStatusCreator();
            case "left": return new TdApi.ChatMemberStatusLeft();
            default: return new TdApi.ChatMemberStatusMember();
        }
    }

    // ─── Messages and forum topics ───────────────────────────────────────────

    private TdApi.File file(int fileId) {
        return files.file(fileId);
    }

    private TdApi.Thumbnail thumbnail(int fileId) {
        if (fileId == 0) return null;
        TdApi.Thumbnail thumbnail = new TdApi.Thumbnail();
        thumbnail.file = file(fileId);
        return thumbnail;
    }

    private TdApi.Message message(SampleAccount.ChatEntry chat, SampleAccount.MessageEntry entry) {
        TdApi.Message message = new TdApi.Message();
        message.id = entry.id;
        message.chatId = chat.id;
        message.topicId = entry.topicId == 0 ? null : new TdApi.MessageTopicForum(entry.topicId);
        TdApi.FormattedText text = new TdApi.FormattedText();
        text.text = entry.text;
        if ("text".equals(entry.kind)) {
            TdApi.MessageText content = new TdApi.MessageText();
            content.text = text;
            message.content = content;
        } else if ("video".equals(entry.kind)) {
            TdApi.MessageVideo content = new TdApi.MessageVideo();
            content.video = new TdApi.Video();
            content.video.duration = entry.duration;
            content.video.fileName = entry.fileName;
            content.video.mimeType = entry.mimeType;
            content.video.thumbnail = thumbnail(entry.thumbnailFileId);
            content.video.video = file(entry.fileId);
            content.caption = text;
            message.content = content;
        } else {
            TdApi.MessageDocument content = new TdApi.MessageDocument();
            content.document = new TdApi.Document();
            content.document.fileName = entry.fileName;
            content.document.mimeType = entry.mimeType;
            content.document.thumbnail = thumbnail(entry.thumbnailFileId);
            content.document.document = file(entry.fileId);
            content.caption = text;
            message.content = content;
        }
        return message;
    }

    private TdApi.Messages messages(SampleAccount.ChatEntry chat, List<SampleAccount.MessageEntry> entries) {
        TdApi.Messages result = new TdApi.Messages();
        result.messages = new TdApi.Message[entries.size()];
        for (int i = 0; i < entries.size(); i++) {
            result.messages[i] = entries.get(i) == null ? null : message(chat, entries.get(i));
        }
        return result;
    }

    private TdApi.ForumTopicInfo topicInfo(SampleAccount.ChatEntry chat, SampleAccount.TopicEntry topic) {
        TdApi.ForumTopicInfo info = new TdApi.ForumTopicInfo();
        info.chatId = chat.id;
        info.forumTopicId = topic.id;
        info.name = topic.name;
        info.isGeneral = topic.isGeneral;
        info.icon = new TdApi.ForumTopicIcon();
        info.icon.color = topic.color;
        info.icon.customEmojiId = topic.customEmojiId;
        return info;
    }

    private static String filterName(TdApi.SearchMessagesFilter filter) {
        if (filter instanceof TdApi.SearchMessagesFilterVideo) return "video";
        if (filter instanceof TdApi.SearchMessagesFilterDocument) return "document";
        return null;
    }

    private static int topicOf(TdApi.MessageTopic topic) {
        return topic instanceof TdApi.MessageTopicForum ? ((TdApi.MessageTopicForum) topic).forumTopicId : 0;
    }

    private TdApi.Object handleMessages(TdApi.Function<?> f) {
        long chatId;
        if (f instanceof TdApi.GetMessage) chatId = ((TdApi.GetMessage) f).chatId;
        else if (f instanceof TdApi.GetMessages) chatId = ((TdApi.GetMessages) f).chatId;
        else if (f instanceof TdApi.GetChatHistory) chatId = ((TdApi.GetChatHistory) f).chatId;
        else if (f instanceof TdApi.GetForumTopicHistory) chatId = ((TdApi.GetForumTopicHistory) f).chatId;
        else if (f instanceof TdApi.SearchChatMessages) chatId = ((TdApi.SearchChatMessages) f).chatId;
        else if (f instanceof TdApi.GetChatMessageCount) chatId = ((TdApi.GetChatMessageCount) f).chatId;
        else if (f instanceof TdApi.GetForumTopics) chatId = ((TdApi.GetForumTopics) f).chatId;
        else if (f instanceof TdApi.GetForumTopic) chatId = ((TdApi.GetForumTopic) f).chatId;
        else return null;
        SampleAccount.ChatEntry chat = account.chat(chatId);
        if (chat == null) return error(400, "Chat not found");
        known(chat);

        if (f instanceof TdApi.GetMessage) {
            SampleAccount.MessageEntry entry = SampleAccount.message(chat, ((TdApi.GetMessage) f).messageId);
            return entry == null ? error(404, "Not Found") : message(chat, entry);
        }
        if (f instanceof TdApi.GetMessages) {
            List<SampleAccount.MessageEntry> entries = new ArrayList<>();
            for (long id : ((TdApi.GetMessages) f).messageIds) entries.add(SampleAccount.message(chat, id));
            return messages(chat, entries);
        }
        if (f instanceof TdApi.GetChatHistory) {
            TdApi.GetChatHistory h = (TdApi.GetChatHistory) f;
            if (h.limit <= 0) return error(400, "Parameter limit must be positive");
            return messages(chat, SampleAccount.page(SampleAccount.select(chat, 0, null, null), h.fromMessageId, h.offset, h.limit));
        }
        if (f instanceof TdApi.SearchChatMessages) {
            TdApi.SearchChatMessages s = (TdApi.SearchChatMessages) f;
            if (s.limit <= 0) return error(400, "Parameter limit must be positive");
            List<SampleAccount.MessageEntry> all = SampleAccount.select(chat, topicOf(s.topicId), filterName(s.filter), s.query);
            List<SampleAccount.MessageEntry> page = SampleAccount.page(all, s.fromMessageId, s.offset, s.limit);
            TdApi.FoundChatMessages found = new TdApi.FoundChatMessages();
            found.totalCount = all.size();
            found.messages = messages(chat, page).messages;
            boolean more = !page.isEmpty() && page.get(page.size() - 1) != all.get(all.size() - 1);
            found.nextFromMessageId = more ? page.get(page.size() - 1).id : 0;
            return found;
        }
        if (f instanceof TdApi.GetChatMessageCount) {
            TdApi.GetChatMessageCount c = (TdApi.GetChatMessageCount) f;
            TdApi.Count count = new TdApi.Count();
            count.count = SampleAccount.select(chat, topicOf(c.topicId), filterName(c.filter), null).size();
            return count;
        }

        if (!"forum".equals(chat.kind)) return error(400, "Chat is not a forum");
        if (f instanceof TdApi.GetForumTopics) return topics(chat, (TdApi.GetForumTopics) f);
        int topicId;
        long fromMessageId;
        int offset;
        int limit;
        if (f instanceof TdApi.GetForumTopic) {
            topicId = ((TdApi.GetForumTopic) f).forumTopicId;
            fromMessageId = 0;
            offset = 0;
            limit = 0;
        } else {
            TdApi.GetForumTopicHistory h = (TdApi.GetForumTopicHistory) f;
            topicId = h.forumTopicId;
            fromMessageId = h.fromMessageId;
            offset = h.offset;
            limit = h.limit;
        }
        SampleAccount.TopicEntry topic = SampleAccount.topic(chat, topicId);
        if (topic == null) return error(400, "TOPIC_ID_INVALID");
        if (f instanceof TdApi.GetForumTopic) {
            TdApi.ForumTopic result = new TdApi.ForumTopic();
            result.info = topicInfo(chat, topic);
            return result;
        }
        if (limit <= 0) return error(400, "Parameter limit must be positive");
        return messages(chat, SampleAccount.page(SampleAccount.select(chat, topicId, null, null), fromMessageId, offset, limit));
    }

    /** Topics newest first; the next offsets name the last topic returned, zeros at the end. */
    private TdApi.ForumTopics topics(SampleAccount.ChatEntry chat, TdApi.GetForumTopics g) {
        List<SampleAccount.TopicEntry> listed = new ArrayList<>();
        String query = g.query == null ? "" : g.query.toLowerCase(java.util.Locale.ROOT);
        for (SampleAccount.TopicEntry topic : SampleAccount.listedTopics(chat)) {
            if (topic.name.toLowerCase(java.util.Locale.ROOT).contains(query)) listed.add(topic);
        }
        int start = 0;
        if (g.offsetForumTopicId != 0) {
            while (start < listed.size() && listed.get(start).id != g.offsetForumTopicId) start++;
            start++;
        }
        int end = Math.min(listed.size(), start + Math.min(Math.max(g.limit, 0), 100));
        TdApi.ForumTopics result = new TdApi.ForumTopics();
        result.topics = new TdApi.ForumTopic[Math.max(0, end - start)];
        for (int i = start; i < end; i++) {
            TdApi.ForumTopic topic = new TdApi.ForumTopic();
            topic.info = topicInfo(chat, listed.get(i));
            result.topics[i - start] = topic;
        }
        if (end < listed.size() && end > start) {
            SampleAccount.TopicEntry last = listed.get(end - 1);
            result.nextOffsetMessageId = SampleAccount.newestIn(chat, last.id);
            result.nextOffsetDate = (int) (result.nextOffsetMessageId >> SampleAccount.MESSAGE_ID_SHIFT);
            result.nextOffsetForumTopicId = last.id;
        }
        return result;
    }
}
