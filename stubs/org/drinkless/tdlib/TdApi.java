/*
 * Stand-in for TDLib's generated TdApi (org.drinkless.tdlib), which no registry serves. It holds
 * only the objects and fields this app uses, in the class hierarchy its `is`/`when` checks need,
 * plus the few objects Client needs to answer with (ChatMemberStatusMember/Creator). Each request
 * extends Function<R> with R the object TDLib answers it with. Fields are public and mutable, as
 * in TDLib's Java binding; Client serves them from the sample account in stubs/tdlib-data.
 */
package org.drinkless.tdlib;

public class TdApi {
    private TdApi() {
    }

    public abstract static class Object {
    }

    public abstract static class Function<R extends Object> extends Object {
    }

    public abstract static class Update extends Object {
    }

    public static class Ok extends Object {
    }

    public static class Error extends Object {
        public int code;
        public String message;

        public Error() {
        }

        public Error(int code, String message) {
            this.code = code;
            this.message = message;
        }

        @Override
        public String toString() {
            return "Error [" + code + "]: " + message;
        }
    }

    // ─── Authorization ───────────────────────────────────────────────────────

    public abstract static class AuthorizationState extends Object {
    }

    public static class AuthorizationStateWaitTdlibParameters extends AuthorizationState {
    }

    public static class AuthorizationStateWaitPhoneNumber extends AuthorizationState {
    }

    public static class AuthorizationStateWaitOtherDeviceConfirmation extends AuthorizationState {
        public String link;
    }

    public static class AuthorizationStateWaitCode extends AuthorizationState {
        public AuthenticationCodeInfo codeInfo;
    }

    public static class AuthorizationStateWaitPassword extends AuthorizationState {
        public String passwordHint;
    }

    public static class AuthorizationStateReady extends AuthorizationState {
    }

    public static class AuthorizationStateLoggingOut extends AuthorizationState {
    }

    public static class AuthorizationStateClosing extends AuthorizationState {
    }

    public static class AuthorizationStateClosed extends AuthorizationState {
    }

    public static class AuthenticationCodeInfo extends Object {
        public String phoneNumber;
    }

    public static class UpdateAuthorizationState extends Update {
        public AuthorizationState authorizationState;
    }

    public static class SetTdlibParameters extends Function<Ok> {
        public String databaseDirectory;
        public String filesDirectory;
        public byte[] databaseEncryptionKey;
        public boolean useFileDatabase;
        public boolean useChatInfoDatabase;
        public boolean useMessageDatabase;
        public boolean useSecretChats;
        public int apiId;
        public String apiHash;
        public String systemLanguageCode;
        public String deviceModel;
        public String systemVersion;
        public String applicationVersion;

        public SetTdlibParameters() {
        }
    }

    public static class PhoneNumberAuthenticationSettings extends Object {
        public boolean allowFlashCall;
        public boolean allowMissedCall;
        public boolean isCurrentPhoneNumber;
        public boolean hasUnknownPhoneNumber;
    }

    public static class SetAuthenticationPhoneNumber extends Function<Ok> {
        public String phoneNumber;
        public PhoneNumberAuthenticationSettings settings;

        public SetAuthenticationPhoneNumber(String phoneNumber, PhoneNumberAuthenticationSettings settings) {
            this.phoneNumber = phoneNumber;
            this.settings = settings;
        }
    }

    public static class RequestQrCodeAuthentication extends Function<Ok> {
    }

    public static class CheckAuthenticationCode extends Function<Ok> {
        public String code;

        public CheckAuthenticationCode(String code) {
            this.code = code;
        }
    }

    public static class CheckAuthenticationPassword extends Function<Ok> {
        public String password;

        public CheckAuthenticationPassword(String password) {
            this.password = password;
        }
    }

    public static class LogOut extends Function<Ok> {
    }

    public static class Close extends Function<Ok> {
    }

    public static class SetLogVerbosityLevel extends Function<Ok> {
        public int newVerbosityLevel;

        public SetLogVerbosityLevel(int newVerbosityLevel) {
            this.newVerbosityLevel = newVerbosityLevel;
        }
    }

    public abstract static class OptionValue extends Object {
    }

    public static class OptionValueInteger extends OptionValue {
        public long value;

        public OptionValueInteger(long value) {
            this.value = value;
        }
    }

    public static class SetOption extends Function<Ok> {
        public String name;
        public OptionValue value;

        public SetOption(String name, OptionValue value) {
            this.name = name;
            this.value = value;
        }
    }

    // ─── Users ───────────────────────────────────────────────────────────────

    public static class GetMe extends Function<User> {
    }

    public static class User extends Object {
        public long id;
        public String firstName;
        public Usernames usernames;
    }

    public static class Usernames extends Object {
        public String[] activeUsernames;
    }

    // ─── Chat lists and chats ────────────────────────────────────────────────

    public abstract static class ChatList extends Object {
    }

    public static class ChatListMain extends ChatList {
    }

    public static class ChatListArchive extends ChatList {
    }

    public static class LoadChats extends Function<Ok> {
        public ChatList chatList;
        public int limit;

        public LoadChats(ChatList chatList, int limit) {
            this.chatList = chatList;
            this.limit = limit;
        }
    }

    public static class GetChats extends Function<Chats> {
        public ChatList chatList;
        public int limit;

        public GetChats(ChatList chatList, int limit) {
            this.chatList = chatList;
            this.limit = limit;
        }
    }

    public static class Chats extends Object {
        public long[] chatIds;
    }

    public static class GetChat extends Function<Chat> {
        public long chatId;

        public GetChat(long chatId) {
            this.chatId = chatId;
        }
    }

    public static class Chat extends Object {
        public long id;
        public ChatType type;
        public String title;
        public ChatPhotoInfo photo;
        public Message lastMessage;
    }

    public static class ChatPhotoInfo extends Object {
        public File small;
    }

    public static class ChatPosition extends Object {
        public ChatList list;
    }

    public abstract static class ChatType extends Object {
    }

    public static class ChatTypePrivate extends ChatType {
        public long userId;
    }

    public static class ChatTypeBasicGroup extends ChatType {
    }

    public static class ChatTypeSupergroup extends ChatType {
        public long supergroupId;
    }

    public static class GetSupergroup extends Function<Supergroup> {
        public long supergroupId;

        public GetSupergroup(long supergroupId) {
            this.supergroupId = supergroupId;
        }
    }

    public static class Supergroup extends Object {
        public ChatMemberStatus status;
        public boolean isForum;
    }

    public abstract static class ChatMemberStatus extends Object {
    }

    public static class ChatMemberStatusCreator extends ChatMemberStatus {
    }

    public static class ChatMemberStatusMember extends ChatMemberStatus {
    }

    public static class ChatMemberStatusLeft extends ChatMemberStatus {
    }

    public static class ChatMemberStatusBanned extends ChatMemberStatus {
    }

    public abstract static class MessageSender extends Object {
    }

    public static class MessageSenderUser extends MessageSender {
        public long userId;

        public MessageSenderUser(long userId) {
            this.userId = userId;
        }
    }

    public static class GetChatMember extends Function<ChatMember> {
        public long chatId;
        public MessageSender memberId;

        public GetChatMember(long chatId, MessageSender memberId) {
            this.chatId = chatId;
            this.memberId = memberId;
        }
    }

    public static class ChatMember extends Object {
        public ChatMemberStatus status;
    }

    public static class CheckChatInviteLink extends Function<ChatInviteLinkInfo> {
        public String inviteLink;

        public CheckChatInviteLink(String inviteLink) {
            this.inviteLink = inviteLink;
        }
    }

    public static class ChatInviteLinkInfo extends Object {
        public long chatId;
        public ChatPhotoInfo photo;
    }

    public static class JoinChatByInviteLink extends Function<Chat> {
        public String inviteLink;

        public JoinChatByInviteLink(String inviteLink) {
            this.inviteLink = inviteLink;
        }
    }

    public static class JoinChat extends Function<Ok> {
        public long chatId;

        public JoinChat(long chatId) {
            this.chatId = chatId;
        }
    }

    public static class LeaveChat extends Function<Ok> {
        public long chatId;

        public LeaveChat(long chatId) {
            this.chatId = chatId;
        }
    }

    public static class AddChatToList extends Function<Ok> {
        public long chatId;
        public ChatList chatList;

        public AddChatToList(long chatId, ChatList chatList) {
            this.chatId = chatId;
            this.chatList = chatList;
        }
    }

    public static class OpenChat extends Function<Ok> {
        public long chatId;

        public OpenChat(long chatId) {
            this.chatId = chatId;
        }
    }

    public static class CloseChat extends Function<Ok> {
        public long chatId;

        public CloseChat(long chatId) {
            this.chatId = chatId;
        }
    }

    public static class ChatNotificationSettings extends Object {
        public boolean useDefaultMuteFor;
        public int muteFor;
        public boolean useDefaultSound;
        public long soundId;
        public boolean useDefaultShowPreview;
        public boolean showPreview;
        public boolean useDefaultMuteStories;
        public boolean muteStories;
        public boolean useDefaultDisablePinnedMessageNotifications;
        public boolean disablePinnedMessageNotifications;
        public boolean useDefaultDisableMentionNotifications;
        public boolean disableMentionNotifications;
    }

    public static class SetChatNotificationSettings extends Function<Ok> {
        public long chatId;
        public ChatNotificationSettings notificationSettings;

        public SetChatNotificationSettings(long chatId, ChatNotificationSettings notificationSettings) {
            this.chatId = chatId;
            this.notificationSettings = notificationSettings;
        }
    }

    // ─── Messages ────────────────────────────────────────────────────────────

    public static class Message extends Object {
        public long id;
        public long chatId;
        public MessageTopic topicId;
        public MessageContent content;
    }

    public static class Messages extends Object {
        public Message[] messages;
    }

    public abstract static class MessageContent extends Object {
    }

    public static class MessageText extends MessageContent {
        public FormattedText text;
    }

    public static class MessageVideo extends MessageContent {
        public Video video;
        public FormattedText caption;
    }

    public static class MessageDocument extends MessageContent {
        public Document document;
        public FormattedText caption;
    }

    public static class FormattedText extends Object {
        public String text;
    }

    public static class Video extends Object {
        public int duration;
        public String fileName;
        public String mimeType;
        public Thumbnail thumbnail;
        public File video;
    }

    public static class Document extends Object {
        public String fileName;
        public String mimeType;
        public Thumbnail thumbnail;
        public File document;
    }

    public static class Thumbnail extends Object {
        public File file;
    }

    public abstract static class MessageTopic extends Object {
    }

    public static class MessageTopicForum extends MessageTopic {
        public int forumTopicId;

        public MessageTopicForum(int forumTopicId) {
            this.forumTopicId = forumTopicId;
        }
    }

    public static class GetMessage extends Function<Message> {
        public long chatId;
        public long messageId;

        public GetMessage(long chatId, long messageId) {
            this.chatId = chatId;
            this.messageId = messageId;
        }
    }

    public static class GetMessages extends Function<Messages> {
        public long chatId;
        public long[] messageIds;

        public GetMessages(long chatId, long[] messageIds) {
            this.chatId = chatId;
            this.messageIds = messageIds;
        }
    }

    public static class GetChatHistory extends Function<Messages> {
        public long chatId;
        public long fromMessageId;
        public int offset;
        public int limit;
        public boolean onlyLocal;

        public GetChatHistory(long chatId, long fromMessageId, int offset, int limit, boolean onlyLocal) {
            this.chatId = chatId;
            this.fromMessageId = fromMessageId;
            this.offset = offset;
            this.limit = limit;
            this.onlyLocal = onlyLocal;
        }
    }

    public abstract static class SearchMessagesFilter extends Object {
    }

    public static class SearchMessagesFilterVideo extends SearchMessagesFilter {
    }

    public static class SearchMessagesFilterDocument extends SearchMessagesFilter {
    }

    public static class SearchChatMessages extends Function<FoundChatMessages> {
        public long chatId;
        public MessageTopic topicId;
        public String query;
        public MessageSender senderId;
        public long fromMessageId;
        public int offset;
        public int limit;
        public SearchMessagesFilter filter;

        public SearchChatMessages(long chatId, MessageTopic topicId, String query, MessageSender senderId,
                                  long fromMessageId, int offset, int limit, SearchMessagesFilter filter) {
            this.chatId = chatId;
            this.topicId = topicId;
            this.query = query;
            this.senderId = senderId;
            this.fromMessageId = fromMessageId;
            this.offset = offset;
            this.limit = limit;
            this.filter = filter;
        }
    }

    public static class FoundChatMessages extends Object {
        public int totalCount;
        public Message[] messages;
        public long nextFromMessageId;
    }

    public static class GetChatMessageCount extends Function<Count> {
        public long chatId;
        public MessageTopic topicId;
        public SearchMessagesFilter filter;
        public boolean returnLocal;

        public GetChatMessageCount(long chatId, MessageTopic topicId, SearchMessagesFilter filter, boolean returnLocal) {
            this.chatId = chatId;
            this.topicId = topicId;
            this.filter = filter;
            this.returnLocal = returnLocal;
        }
    }

    public static class Count extends Object {
        public int count;
    }

    // ─── Forum topics ────────────────────────────────────────────────────────

    public static class ForumTopicIcon extends Object {
        public int color;
        public long customEmojiId;
    }

    public static class ForumTopicInfo extends Object {
        public long chatId;
        public int forumTopicId;
        public String name;
        public ForumTopicIcon icon;
        public boolean isGeneral;
    }

    public static class ForumTopic extends Object {
        public ForumTopicInfo info;
    }

    public static class ForumTopics extends Object {
        public ForumTopic[] topics;
        public int nextOffsetDate;
        public long nextOffsetMessageId;
        public int nextOffsetForumTopicId;
    }

    public static class GetForumTopics extends Function<ForumTopics> {
        public long chatId;
        public String query;
        public int offsetDate;
        public long offsetMessageId;
        public int offsetForumTopicId;
        public int limit;

        public GetForumTopics(long chatId, String query, int offsetDate, long offsetMessageId,
                              int offsetForumTopicId, int limit) {
            this.chatId = chatId;
            this.query = query;
            this.offsetDate = offsetDate;
            this.offsetMessageId = offsetMessageId;
            this.offsetForumTopicId = offsetForumTopicId;
            this.limit = limit;
        }
    }

    public static class GetForumTopic extends Function<ForumTopic> {
        public long chatId;
        public int forumTopicId;

        public GetForumTopic(long chatId, int forumTopicId) {
            this.chatId = chatId;
            this.forumTopicId = forumTopicId;
        }
    }

    public static class GetForumTopicHistory extends Function<Messages> {
        public long chatId;
        public int forumTopicId;
        public long fromMessageId;
        public int offset;
        public int limit;

        public GetForumTopicHistory(long chatId, int forumTopicId, long fromMessageId, int offset, int limit) {
            this.chatId = chatId;
            this.forumTopicId = forumTopicId;
            this.fromMessageId = fromMessageId;
            this.offset = offset;
            this.limit = limit;
        }
    }

    public abstract static class TopicList extends Object {
    }

    public static class TopicListMain extends TopicList {
    }

    /** Hides a topic from the forum's main topic list (GetForumTopics no longer returns it). */
    public static class RemoveTopicFromList extends Function<Ok> {
        public long chatId;
        public TopicList topicList;
        public int forumTopicId;

        public RemoveTopicFromList(long chatId, TopicList topicList, int forumTopicId) {
            this.chatId = chatId;
            this.topicList = topicList;
            this.forumTopicId = forumTopicId;
        }
    }

    // ─── Files ───────────────────────────────────────────────────────────────

    public static class File extends Object {
        public int id;
        public long size;
        public long expectedSize;
        public LocalFile local;
    }

    public static class LocalFile extends Object {
        public String path;
        public boolean isDownloadingActive;
        public boolean isDownloadingCompleted;
        public long downloadOffset;
        public long downloadedPrefixSize;
        public long downloadedSize;
    }

    public static class GetFile extends Function<File> {
        public int fileId;

        public GetFile(int fileId) {
            this.fileId = fileId;
        }
    }

    public static class DownloadFile extends Function<File> {
        public int fileId;
        public int priority;
        public long offset;
        public long limit;
        public boolean synchronous;

        public DownloadFile(int fileId, int priority, long offset, long limit, boolean synchronous) {
            this.fileId = fileId;
            this.priority = priority;
            this.offset = offset;
            this.limit = limit;
            this.synchronous = synchronous;
        }
    }

    public static class CancelDownloadFile extends Function<Ok> {
        public int fileId;
        public boolean onlyIfPending;

        public CancelDownloadFile(int fileId, boolean onlyIfPending) {
            this.fileId = fileId;
            this.onlyIfPending = onlyIfPending;
        }
    }

    public static class DeleteFile extends Function<Ok> {
        public int fileId;

        public DeleteFile(int fileId) {
            this.fileId = fileId;
        }
    }

    public static class GetFileDownloadedPrefixSize extends Function<FileDownloadedPrefixSize> {
        public int fileId;
        public long offset;

        public GetFileDownloadedPrefixSize(int fileId, long offset) {
            this.fileId = fileId;
            this.offset = offset;
        }
    }

    public static class FileDownloadedPrefixSize extends Object {
        public long size;
    }

    public static class ReadFilePart extends Function<Data> {
        public int fileId;
        public long offset;
        public long count;

        public ReadFilePart(int fileId, long offset, long count) {
            this.fileId = fileId;
            this.offset = offset;
            this.count = count;
        }
    }

    public static class Data extends Object {
        public byte[] data;
    }

    public abstract static class FileType extends Object {
    }

    public static class FileTypeVideo extends FileType {
    }

    public static class FileTypeDocument extends FileType {
    }

    public static class FileTypeAnimation extends FileType {
    }

    /** Deletes cached files; the app ignores the answer, so this stand-in answers Ok. */
    public static class OptimizeStorage extends Function<Ok> {
        public long size;
        public int ttl;
        public int count;
        public int immunityDelay;
        public FileType[] fileTypes;
        public long[] chatIds;
        public long[] excludeChatIds;
        public boolean returnDeletedFileStatistics;
        public int chatLimit;

        public OptimizeStorage(long size, int ttl, int count, int immunityDelay, FileType[] fileTypes,
                               long[] chatIds, long[] excludeChatIds, boolean returnDeletedFileStatistics,
                               int chatLimit) {
            this.size = size;
            this.ttl = ttl;
            this.count = count;
            this.immunityDelay = immunityDelay;
            this.fileTypes = fileTypes;
            this.chatIds = chatIds;
            this.excludeChatIds = excludeChatIds;
            this.returnDeletedFileStatistics = returnDeletedFileStatistics;
            this.chatLimit = chatLimit;
        }
    }

    // ─── Updates ─────────────────────────────────────────────────────────────

    public static class UpdateNewChat extends Update {
        public Chat chat;
    }

    public static class UpdateChatTitle extends Update {
        public long chatId;
        public String title;
    }

    public static class UpdateChatPhoto extends Update {
        public long chatId;
        public ChatPhotoInfo photo;
    }

    public static class UpdateChatLastMessage extends Update {
        public long chatId;
        public Message lastMessage;
    }

    public static class UpdateChatPosition extends Update {
        public long chatId;
        public ChatPosition position;
    }

    public static class UpdateNewMessage extends Update {
        public Message message;
    }

    public static class UpdateMessageContent extends Update {
        public long chatId;
        public long messageId;
        public MessageContent newContent;
    }

    public static class UpdateDeleteMessages extends Update {
        public long chatId;
        public long[] messageIds;
        public boolean isPermanent;
    }

    public static class UpdateForumTopicInfo extends Update {
        public ForumTopicInfo info;
    }

    public static class UpdateFile extends Update {
        public File file;
    }
}
