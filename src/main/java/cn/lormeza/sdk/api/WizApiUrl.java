/*
 * Builds request URLs by joining a server base taken from the WizApiUrl2 singleton with a fixed
 * path. Three private helpers choose the base: as for account-level calls, ks for calls about one
 * kb, msg for the message server. A few methods use other WizApiUrl2 bases (web API, share, edit
 * status, feedback, command) or a base the caller passes in. Nothing is cached, so each call reads
 * the current base and sees any change made in WizApiUrl2. Every path begins with a slash, so a
 * base ending in one yields a double slash.
 */
package cn.lormeza.sdk.api;


import cn.lormeza.sdk.api.WizObject.SnsType;

/**
 * The older static URL builders that WizApiUrl2 has no endpoint for. They resolve on the same
 * endpoint table: the account server (getAs), the message server and each kb's server.
 */
public class WizApiUrl {

    /**
     * Example: with account base B, createAccount gives B/as/user/signup.
     */
    private static String as(String path) {
        return WizApiUrl2.getInstance().getAs() + path;
    }

    /**
     * The server is resolved per kb, and most callers also put the guid in the path:
     * getKbInfo("K") gives K's server followed by /ks/kb/K/info.
     */
    private static String ks(String kbGuid, String path) {
        return WizApiUrl2.getInstance().getKbServer(kbGuid) + path;
    }

    /**
     * Base of the message and push-device calls below.
     */
    private static String msg(String path) {
        return WizApiUrl2.getInstance().getMessageServer() + path;
    }

    /**
     * Reads nothing from WizApiUrl2, so the caller's server is used; getTokenFromServerUrl builds
     * the same path on the table's account server.
     */
    public static String login(String serverUrl) { return serverUrl + "/as/user/login"; }
    public static String createAccount() { return as("/as/user/signup"); }
    public static String keepAlive() { return as("/as/user/keep"); }
    public static String getTokenFromServerUrl() { return as("/as/user/login"); }
    public static String getUserInfoAboutSns() { return as("/as/user/info"); }
    public static String getUserInfoAboutMedal() { return as("/as/user_medal_record/data"); }
    public static String getAllMedalsUrl() { return as("/as/medals"); }
    public static String getUserMedalsUrl() { return as("/as/user_medal_record"); }
    public static String groupList() { return as("/as/user/groups"); }
    public static String bizList() { return as("/as/user/bizs"); }
    public static String getBizMemberUrl() { return as("/as/biz/users"); }
    public static String getBizCertUrl(String bizGuid) { return as("/as/biz/cert/" + bizGuid); }
    public static String userCert() { return as("/as/user/cert"); }
    public static String getAllKbInfos() { return as("/as/user/kb/info/all"); }
    public static String getAllKeyValueVersions() { return as("/as/user/kv/versions"); }
    public static String getChangeDisplayNameUrl() { return as("/as/users/update_info"); }
    public static String getChangePwdUrl() { return as("/as/users/change_pwd"); }
    public static String getChangeUserIdUrl() { return as("/as/users/change_account"); }
    public static String getUploadAvatarURL() { return as("/as/users/avatar"); }
    public static String getVerifyCodeUrl() { return as("/as/users/verify_mobile/sms_captcha"); }
    public static String getVerifyMobileUrl() { return as("/as/users/verify_mobile"); }
    public static String getAllTemplatesUrl() { return as("/as/templates"); }
    /**
     * This and getGenerateInviteCodeUrl return identical strings, as do getRemindTasksUrl and
     * getAddRemindTaskUrl.
     */
    public static String getInviteCodeUrl() { return as("/as/groups/invites"); }
    public static String getGenerateInviteCodeUrl() { return as("/as/groups/invites"); }
    /**
     * The id is appended in decimal: 42 gives /as/groups/invites/42.
     */
    public static String getUpdateInviteCodeUrl(int id) { return as("/as/groups/invites/" + id); }
    public static String getPayParams() { return as("/as/pay2/person"); }
    public static String getOrderStatusUrlByPayId() { return as("/as/pay2/order"); }
    /**
     * Built entirely by WizApiUrl2 from the sns type's string and the token, which it takes in the
     * opposite order.
     */
    public static String getUnbindSnsUrl(String token, SnsType snsType) {
        return WizApiUrl2.getInstance().getOauthUnbind(snsType.getSnsType(), token);
    }
    /**
     * These three sit under /a/openid2 on the account server, not under /as.
     */
    public static String getAuthQQUrl() { return as("/a/openid2/auth_qq"); }
    public static String getBindSnsUrl() { return as("/a/openid2/auth_code"); }
    public static String getWeChatSignUpUrl() { return as("/a/openid2/oauth_signup"); }
    /**
     * Like login, these take the server from the caller rather than from the kb table.
     */
    public static String getKeyValueUrl(String serverUrl, String kbGuid) { return serverUrl + "/ks/kv/value/" + kbGuid; }
    public static String getKeyValueVersion(String serverUrl, String kbGuid) { return serverUrl + "/ks/kv/version/" + kbGuid; }
    public static String getRemindTasksUrl() { return as("/as/remind/task"); }
    public static String getRemindRecordsUrl() { return as("/as/remind/record/status"); }
    public static String getAddRemindTaskUrl() { return as("/as/remind/task"); }
    /**
     * The update and remove URLs for one id are identical, for tasks and for records.
     */
    public static String getUpdateRemindTaskUrl(long id) { return as("/as/remind/task/" + id); }
    public static String getRemoveRemindTaskUrl(long id) { return as("/as/remind/task/" + id); }
    public static String getUpdateRemindRecordUrl(long id) { return as("/as/remind/record/" + id); }
    public static String getRemoveRemindRecordUrl(long id) { return as("/as/remind/record/" + id); }
    /**
     * The gather calls use the web API base, not the account server.
     */
    public static String getGatherAddUrl() { return WizApiUrl2.getInstance().getWebApi() + "/gather/add"; }
    public static String getGatherStatusUrl() { return WizApiUrl2.getInstance().getWebApi() + "/gather/status"; }
    public static String getFeedbackApiUrl() { return WizApiUrl2.getInstance().getFeedback(); }
    /**
     * On the account server, unlike the message calls that follow, which use msg.
     */
    public static String getMessageVersionUrl() { return as("/wizmessage/messages/version"); }
    public static String getMessagesFromServer() { return msg("/messages"); }
    public static String changeServerMessageStatus() { return msg("/messages/status"); }
    /**
     * Same URL as getMessagesFromServer.
     */
    public static String deleteMessagesFromServer() { return msg("/messages"); }
    public static String postAliPushDevice() { return msg("/devices/add"); }
    public static String deleteAliPushDevice() { return msg("/devices/delete"); }
    public static String getAliPushDeviceList() { return msg("/devices"); }
    public static String getKbInfo(String kbGuid) { return ks(kbGuid, "/ks/kb/" + kbGuid + "/info"); }
    public static String getDocumentListByVersion(String kbGuid) { return ks(kbGuid, "/ks/note/list/version/" + kbGuid); }
    public static String getDocumentListByGuids(String kbGuid) { return ks(kbGuid, "/ks/note/list/guids/" + kbGuid); }
    public static String getDocumentListByCategory(String kbGuid) { return ks(kbGuid, "/ks/note/list/category/" + kbGuid); }
    /**
     * Passes null as the kb guid, so the base is whatever WizApiUrl2 returns for no kb; the path
     * names no kb and ends in a slash.
     */
    public static String getSearchDocuments() { return WizApiUrl2.getInstance().getKbServer(null) + "/ks/note/search/"; }
    /**
     * The kb guid comes before the note guid in every two-guid path below.
     */
    public static String getDownloadDocumentUrl(String kbGuid, String docGuid) { return ks(kbGuid, "/ks/note/download/" + kbGuid + "/" + docGuid); }
    public static String getDownloadObjectUrl(String kbGuid, String docGuid) { return ks(kbGuid, "/ks/object/download/" + kbGuid + "/" + docGuid); }
    public static String getUploadDocumentUrl(String kbGuid, String docGuid) { return ks(kbGuid, "/ks/note/upload/" + kbGuid + "/" + docGuid); }
    /**
     * Adds the attachment guid as a third segment: kb, note, attachment.
     */
    public static String getUploadAttachmentUrl(String kbGuid, String docGuid, String attGuid) {
        return ks(kbGuid, "/ks/attachment/upload/" + kbGuid + "/" + docGuid + "/" + attGuid);
    }
    public static String getUploadObjectUrl(String kbGuid, String docGuid) { return ks(kbGuid, "/ks/object/upload/" + kbGuid + "/" + docGuid); }
    public static String getAttachmentList(String kbGuid) { return ks(kbGuid, "/ks/attachment/list/version/" + kbGuid); }
    public static String getTagList(String kbGuid) { return ks(kbGuid, "/ks/tag/list/version/" + kbGuid); }
    public static String postTagList(String kbGuid) { return ks(kbGuid, "/ks/tag/upload/" + kbGuid); }
    public static String getDeletedList(String kbGuid) { return ks(kbGuid, "/ks/deleted/list/version/" + kbGuid); }
    public static String postDeletedList(String kbGuid) { return ks(kbGuid, "/ks/deleted/upload/" + kbGuid); }
    public static String getParams(String kbGuid) { return ks(kbGuid, "/ks/param/list/version/" + kbGuid); }
    public static String uploadParams(String kbGuid) { return ks(kbGuid, "/ks/param/upload/" + kbGuid); }
    public static String getCommentCountUrl(String kbGuid, String docGuid) { return ks(kbGuid, "/ks/comment/count/" + kbGuid + "/" + docGuid); }
    public static String getDocumentFavoriteUsersAndStatusUrl(String kbGuid) { return ks(kbGuid, "/ks/favor/status/" + kbGuid); }
    public static String getAddFavorToDocumentUrl(String kbGuid) { return ks(kbGuid, "/ks/favor/add/" + kbGuid); }
    public static String getDeleteFavorFromDocumentUrl(String kbGuid) { return ks(kbGuid, "/ks/favor/delete/" + kbGuid); }
    /**
     * The share calls all use the share server; the last one puts the share id as the final
     * segment.
     */
    public static String getMailShareUrl(String kbGuid) { return WizApiUrl2.getInstance().getShareServer() + "/mail"; }
    public static String queryShareStatus() { return WizApiUrl2.getInstance().getShareServer() + "/status"; }
    public static String shareNewDocument() { return WizApiUrl2.getInstance().getShareServer() + "/new"; }
    public static String shareExistDocument(String shareId) { return WizApiUrl2.getInstance().getShareServer() + "/" + shareId; }
    /**
     * The three edit-state URLs share one base and differ only in their last segment.
     */
    public static String getCheckDocumentEditStatusURL() { return WizApiUrl2.getInstance().getEditStatus() + "/status"; }
    public static String getReportDocumentEditingURL() { return WizApiUrl2.getInstance().getEditStatus() + "/editing"; }
    public static String getReportDocumentEditedURL() { return WizApiUrl2.getInstance().getEditStatus() + "/edited"; }
    /**
     * Resolved by name through WizApiUrl2's command table, not by joining a path.
     */
    public static String getAccountGradeIntroUrl() { return WizApiUrl2.getInstance().getCommandUrl("grade_intro"); }
    /**
     * The query string is built by hand: id c1 with 200 by 80 gives
     * /as/captcha/c1?width=200&height=80 on the account server.
     */
    public static String getCaptchaURL(String captchaId, int width, int height) {
        return as("/as/captcha/" + captchaId + "?width=" + width + "&height=" + height);
    }
}
