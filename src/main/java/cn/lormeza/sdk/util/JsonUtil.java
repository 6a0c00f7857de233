/*
 * Turns JSON replies from the server into the SDK's WizObject model types: users, kb lists,
 * messages, payment parameters, tasks, reminder records, documents, attachments, deletions and
 * key/value pairs. Every method is static and keeps no state; each builds a fresh model object and
 * copies fields out by key. Methods that take a String parse it with JSONObject first and then
 * look under "result", "list", "record" or another top-level key. Methods that take a JSONObject
 * expect the caller to have already picked out one entry. Strict getters such as getString and
 * getLong throw JSONException on a missing key, while opt getters fill in empty strings or zeros,
 * so the getter used for each field decides whether that field is required.
 */
package cn.lormeza.sdk.util;

import android.text.TextUtils;

import cn.lormeza.sdk.api.WizObject.WizAliPayParam;
import cn.lormeza.sdk.api.WizObject.WizAttachment;
import cn.lormeza.sdk.api.WizObject.WizDeletedGUID;
import cn.lormeza.sdk.api.WizObject.WizDocument;
import cn.lormeza.sdk.api.WizObject.WizGroupKb;
import cn.lormeza.sdk.api.WizObject.WizKb;
import cn.lormeza.sdk.api.WizObject.WizKbInfo;
import cn.lormeza.sdk.api.WizObject.WizKbInfoVersion;
import cn.lormeza.sdk.api.WizObject.WizKbVersion;
import cn.lormeza.sdk.api.WizObject.WizKeyValue;
import cn.lormeza.sdk.api.WizObject.WizMessage;
import cn.lormeza.sdk.api.WizObject.WizRecord;
import cn.lormeza.sdk.api.WizObject.WizTask;
import cn.lormeza.sdk.api.WizObject.WizUserInfo;
import cn.lormeza.sdk.api.WizObject.WizWeChatPayParam;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonUtil {


    /**
     * Reads the fields under "result". Every key except vipDate and mobile is required, so a reply
     * missing any of them throws JSONException instead of returning a partly filled user.
     */
    public static WizUserInfo parseUser(String jsonResult) throws JSONException {
        JSONObject json = new JSONObject(jsonResult);
        JSONObject result = json.getJSONObject("result");

        WizUserInfo wizUserInfo = new WizUserInfo();
        wizUserInfo.token = result.getString("token");
        wizUserInfo.personalKbGuid = result.getString("kbGuid");
        wizUserInfo.userLevel = result.getString("userLevel");
        wizUserInfo.userLevelName = result.getString("userLevelName");
        wizUserInfo.userPoints = result.getString("userPoints");
        wizUserInfo.inviteCode = result.getString("inviteCode");
        wizUserInfo.userType = result.getString("userType");

        wizUserInfo.mywizEmail = result.getString("mywizEmail");

        // A vipDate of 0, or no vipDate at all, leaves the field null; any other value is taken as
        // epoch milliseconds and formatted as a yyyy-MM-dd string.
        long vipDateLong = result.optLong("vipDate", 0);
        if (vipDateLong == 0) {
            wizUserInfo.vipDate = null;
        } else {
            Date vipDate = new Date(vipDateLong);
            String format = "yyyy-MM-dd";
            wizUserInfo.vipDate = TimeUtil.getStringByDate(vipDate, format);
        }
        wizUserInfo.uploadSizeLimit = result.getInt("uploadSizeLimit");
        wizUserInfo.syncType = result.getString("syncType");
        wizUserInfo.kbServerUrl = result.getString("kbServer");
        wizUserInfo.kbXmlRpcServerUrl = result.getString("kbXmlRpcServer");

        wizUserInfo.emailVerified = result.getString("emailVerify");
        wizUserInfo.mobileVerified = result.getString("mobileVerify");

        // isNull is also true for a missing key, so an absent or JSON-null mobile becomes an empty
        // string rather than the text "null".
        wizUserInfo.mobile = result.isNull("mobile") ? "" : result.getString("mobile");

        // The user block comes in two layouts: flat inside "result" when userGuid is present
        // there, or nested in a "user" object. The nickname key differs in case between the two
        // layouts (displayname versus displayName).
        if (result.has("userGuid")) {
            wizUserInfo.email = result.getString("email");
            wizUserInfo.nickName = result.getString("displayname");
            wizUserInfo.userGuid = result.getString("userGuid");
            wizUserInfo.dateCreated = TimeUtil.getStringByDateWithSqlPattern(new Date(
                    result.getLong("created")));
        } else {
            JSONObject user = result.getJSONObject("user");
            wizUserInfo.email = user.getString("email");
            wizUserInfo.nickName = user.getString("displayName");
            wizUserInfo.userGuid = user.getString("userGuid");
            wizUserInfo.dateCreated = TimeUtil.getStringByDateWithSqlPattern(new Date(
                    user.getLong("created")));
            // In the nested layout, the user object's mobile replaces the value read from result
            // above.
            wizUserInfo.mobile = user.isNull("mobile") ? "" : user
                    .getString("mobile");
        }

        // Computed last, after email and nickName have been set by either branch.
        wizUserInfo.displayName = wizUserInfo.getDisplayName();

        return wizUserInfo;
    }


    /**
     * Copies the social account aliases from "sns_status". Any parse failure is swallowed, so on
     * bad input the user keeps whatever these three fields held before.
     */
    public static void addSnsInfo(WizUserInfo wizUserInfo, String jsonResult) {
        try {
            JSONObject json = new JSONObject(jsonResult);
            JSONObject sns_status = json.getJSONObject("sns_status");


            // optString yields an empty string when an alias key is absent.
            wizUserInfo.qq = sns_status.optString("openid_qq_app_alias");
            wizUserInfo.sina = sns_status.optString("openid_sina_alias");
            wizUserInfo.weixin = sns_status.optString("openid_weixin_alias");
        } catch (Exception e) {

        }

    }


    /**
     * optInt defaults to 0, so a missing count is stored as the string "0". The same object passed
     * in is returned.
     */
    public static WizUserInfo addMedalInfo(WizUserInfo wizUserInfo, String jsonResult) throws JSONException {
        JSONObject json = new JSONObject(jsonResult);

        wizUserInfo.commentCounts = "" + json.optInt("comment_counts");
        wizUserInfo.syncDays =  "" + json.optInt("sync_days");

        return wizUserInfo;
    }

    /**
     * pay_id and every field inside ali_params are read with optString, so absent keys become
     * empty strings.
     */
    public static WizAliPayParam parseAlipayParam(String jsonResult) throws JSONException {
        WizAliPayParam aliPayParam = new WizAliPayParam();
        JSONObject json = new JSONObject(jsonResult);
        aliPayParam.payId = json.optString("pay_id");

        JSONObject obj = json.optJSONObject("ali_params");
        aliPayParam.body = obj.optString("body");
        aliPayParam.orderInfo = obj.optString("order_info");
        aliPayParam.outTradeNo = obj.optString("out_trade_no");
        aliPayParam.partner = obj.optString("partner");
        aliPayParam.sign = obj.optString("sign");
        aliPayParam.signType = obj.optString("sign_type");
        aliPayParam.subject = obj.optString("subject");

        return aliPayParam;
    }


    /**
     * Builds one WizMessage per element of the "result" array, in array order. Every field is
     * optional except version, which must parse as a long.
     */
    public static List<WizMessage> parseMessages(String jsonResult) throws JSONException {
        List<WizMessage> messageList = new ArrayList<>();

        JSONObject json = new JSONObject(jsonResult);
        JSONArray list = json.getJSONArray("result");
        for (int i = 0; i < list.length(); i++) {
            JSONObject obj = list.getJSONObject(i);


            WizMessage message = new WizMessage();
            message.messageId = obj.optLong("id");
            message.bizGuid = obj.optString("biz_guid");
            message.kbGuid = obj.optString("kb_guid");
            message.documentGuid = obj.optString("document_guid");
            message.title = obj.optString("title");
            message.senderGuid = obj.optString("sender_guid");
            message.senderId = obj.optString("sender_id");
            message.senderAlias = obj.optString("sender_alias");
            message.receiverGuid = obj.optString("receiver_guid");
            message.receiverId = obj.optString("receiver_id");
            message.receiverAlias = obj.optString("receiver_alias");
            // version is read as text and then parsed, so an absent key gives an empty string and
            // Long.parseLong throws NumberFormatException, which aborts the whole list.
            message.version = Long.parseLong(obj.optString("version"));
            message.messageType = obj.optInt("message_type");
            message.emailStatus = obj.optInt("email_status");
            message.smsStatus = obj.optInt("sms_status");
            message.readCount = obj.optInt("read_status");
            // dt_created is converted by TimeUtil.server2display before it is stored.
            message.dateCreated = TimeUtil.server2display(obj.optLong("dt_created"));
            message.body = obj.optString("message_body");
            message.note = obj.optString("note");
            // Only a delete_status of exactly 1 marks the message as deleted.
            message.deleted = obj.optInt("delete_status") == 1;

            messageList.add(message);
        }

        return messageList;
    }

    /**
     * Builds one entry per element of "result", each created as a WizGroupKb. name, kbGuid,
     * myWizEmail, userGroup, isEncrypt, offlineRead and kbServer are required.
     */
    public static ArrayList<WizKb> parseKbs(String jsonResult) throws JSONException {
        ArrayList<WizKb> wizKbs = new ArrayList<>();

        JSONObject jsonObject = new JSONObject(jsonResult);
        JSONArray result = jsonObject.getJSONArray("result");

        for (int i = 0; i < result.length(); i++) {
            JSONObject o = result.getJSONObject(i);

            WizKb wizKb = new WizGroupKb();
            wizKb.name = o.getString("name");

            // bizName and bizGuid are optional. A JSON null comes back from getString as the text
            // "null" and is blanked. A missing key throws here and is caught, leaving the field at
            // the new object's default. If bizName exists but bizGuid does not, the bizName value
            // is still kept.
            try {
                wizKb.bizName = o.getString("bizName");
                wizKb.bizName = TextUtils.equals(wizKb.bizName, "null") ? "" : wizKb.bizName;

                wizKb.bizGuid = o.getString("bizGuid");
                wizKb.bizGuid = TextUtils.equals(wizKb.bizGuid, "null") ? "" : wizKb.bizGuid;
            } catch (Exception e) {
            }
            wizKb.kbGuid = o.getString("kbGuid");
            wizKb.mywizEmail = o.getString("myWizEmail");
            // userGroup arrives as text and is parsed into the integer role, so a non-numeric
            // value throws NumberFormatException.
            wizKb.userRole = Integer.parseInt(o.getString("userGroup"));
            // The boolean flag is stored as 1 for true or 0 for false.
            wizKb.encrypt = o.getBoolean("isEncrypt") ? 1 : 0;
            wizKb.offlineRead = o.getInt("offlineRead");
            wizKb.kbServer = o.getString("kbServer");

            wizKbs.add(wizKb);
        }

        return wizKbs;
    }


    /**
     * Every key is read with a strict getter, so a reply lacking pay_id, weixin_params or any of
     * its seven fields throws JSONException.
     */
    public static WizWeChatPayParam parseWeChatPayParam(String jsonResult) throws JSONException {
        WizWeChatPayParam param = new WizWeChatPayParam();

        JSONObject json = new JSONObject(jsonResult);
        param.payId = json.getString("pay_id");

        JSONObject obj = json.getJSONObject("weixin_params");
        param.appId = obj.getString("appid");
        param.nonceStr = obj.getString("noncestr");
        param.packageStr = obj.getString("package");
        param.partnerId = obj.getString("partnerid");
        param.prepayId = obj.getString("prepayid");
        param.sign = obj.getString("sign");
        param.timestamp = obj.getLong("timestamp");

        return param;
    }


    /**
     * Converts each element of the "result" array through json2Task, keeping the server's order.
     */
    public static List<WizTask> parseTasks(String jsonResult) throws JSONException {
        JSONObject jsonObject = new JSONObject(jsonResult);
        JSONArray array = jsonObject.optJSONArray("result");

        int length = array.length();

        List<WizTask> tasks = new ArrayList<WizTask>();

        for (int i = 0; i < length; i++) {
            tasks.add(json2Task(array.optJSONObject(i)));
        }
        return tasks;
    }


    /**
     * Every field uses an opt getter with an empty or zero default, except remindTime. remindTime
     * arrives as a SQL-pattern date string and is converted through TimeUtil into epoch
     * milliseconds.
     */
    private static WizTask json2Task(JSONObject jsonObject) {
        WizTask task = new WizTask();
        task.creatorGuid = jsonObject.optString("creatorGuid");          //	string
        task.bizGuid = jsonObject.optString("bizGuid");                  //	string
        task.documentGuid = jsonObject.optString("documentGuid");        //	string
        task.documentOwnerGuid = jsonObject.optString("documentOwnerGuid");//string
        task.documentTitle = jsonObject.optString("documentTitle");      //	string
        task.dtCreated = jsonObject.optLong("dtCreated");  //	long
        task.id = jsonObject.optLong("id"); //	long
        task.kbGuid = jsonObject.optString("kbGuid");                    //	string
        task.nextRemindTime = jsonObject.optLong("nextRemindTime");  //	long
        task.remindDay = jsonObject.optInt("remindDay");  //	int
        task.remindMonth = jsonObject.optInt("remindMonth");  //	int
        task.priority = jsonObject.optInt("priority"); //	int
        task.receiverGuid = jsonObject.optString("receiverGuid");//string
        task.remindTime = TimeUtil.getDateByStringWithSqlPattern(jsonObject.optString("remindTime")).getTime();//string
        task.repeatType = jsonObject.optString("repeatType");//	string
        task.status = jsonObject.optInt("status");  //	int
        return task;
    }


    /**
     * Reads the "list" array rather than "result" and converts each element through json2Record.
     */
    public static List<WizRecord> parseRecords(String jsonResult) throws JSONException {
        JSONObject jsonObject = new JSONObject(jsonResult);
        JSONArray array = jsonObject.optJSONArray("list");
        int length = array.length();

        List<WizRecord> records = new ArrayList<WizRecord>();
        for (int i = 0; i < length; i++) {
            records.add(json2Record(array.optJSONObject(i)));
        }
        return records;
    }

    /**
     * Every field uses an opt getter and defaults to an empty string or zero.
     */
    private static WizRecord json2Record(JSONObject jsonObject) {
        WizRecord record = new WizRecord();
        record.creatorGuid = jsonObject.optString("creatorGuid");
        // optString would return a JSON null as the text "null", so isNull maps a null or missing
        // bizGuid to an empty string.
        record.bizGuid = jsonObject.isNull("bizGuid") ? "" : jsonObject.optString("bizGuid");
        record.documentGuid = jsonObject.optString("documentGuid");
        record.documentTitle = jsonObject.optString("documentTitle");
        record.finishTime = jsonObject.optLong("finishTime");
        record.id = jsonObject.optLong("id");
        record.kbGuid = jsonObject.optString("kbGuid");
        record.receiverGuid = jsonObject.optString("receiverGuid");
        record.remindTime = jsonObject.optLong("remindTime");
        record.status = jsonObject.optInt("status");
        record.taskId = jsonObject.optLong("tsakId");
        return record;
    }


    /**
     * Takes one document entry that the caller has already extracted. docGuid, title, category,
     * created, dataModified, dataMd5, owner and version are required. url, tags, type, fileType
     * and keywords turn null or missing values into empty strings.
     */
    public static WizDocument parseDocument(JSONObject jsonObject) throws JSONException {
        WizDocument wizDocument = new WizDocument();

        wizDocument.guid = jsonObject.getString("docGuid"); // string
        wizDocument.title = jsonObject.getString("title"); // string
        wizDocument.location = jsonObject.getString("category"); // string
        wizDocument.url = jsonObject.isNull("url") ? "" : jsonObject
                .getString("url"); // string
        wizDocument.tagGUIDs = jsonObject.isNull("tags") ? "" : jsonObject
                .getString("tags");// string
        wizDocument.type = jsonObject.isNull("type") ? "" : jsonObject
                .getString("type"); // string
        wizDocument.fileType = jsonObject.isNull("fileType") ? "" : jsonObject
                .getString("fileType"); // string
        // Both timestamps pass through server2display. The modified time is read from the key
        // dataModified.
        wizDocument.dateCreated = TimeUtil.server2display(jsonObject.getLong("created")); // long
        wizDocument.dateModified = TimeUtil.server2display(jsonObject
                .getLong("dataModified")); // long
        wizDocument.dataMd5 = jsonObject.getString("dataMd5"); // string
        wizDocument.attachmentCount = jsonObject.optInt("attachmentCount", 0); // int
        // The location fields and readCount are not read from the reply; they are set to zero or
        // empty.
        wizDocument.gpsLatitude = 0.000000; // double
        wizDocument.gpsLongtitude = 0.000000; // double
        wizDocument.gpsAltitude = 0.000000; // double
        wizDocument.gpsDop = 0.000000; // double
        wizDocument.gpsAddress = ""; // string
        wizDocument.gpsCountry = ""; // string
        wizDocument.gpsDescription = ""; // string
        wizDocument.readCount = 0; // int
        wizDocument.owner = jsonObject.getString("owner"); // string
        // encrypted is true only when "protected" is exactly 1; a missing key counts as 0.
        wizDocument.encrypted = (jsonObject.optInt("protected", 0) == 1); // int
        wizDocument.keywords = jsonObject.isNull("keywords") ? "" : jsonObject
                .optString("keywords", ""); // string
        wizDocument.version = jsonObject.getLong("version"); // long

        return wizDocument;
    }


    /**
     * Every key read is required. description is not carried in the reply and is set to an empty
     * string.
     */
    public static WizAttachment parseAttachment(JSONObject jsonObject)
            throws JSONException {
        WizAttachment wizAttachment = new WizAttachment();

        wizAttachment.guid = jsonObject.getString("attGuid"); // string
        wizAttachment.name = jsonObject.getString("name"); // string
        wizAttachment.docGuid = jsonObject.getString("docGuid"); // string

        wizAttachment.version = jsonObject.getLong("version"); // long
        wizAttachment.dataMd5 = jsonObject.getString("dataMd5"); // string
        wizAttachment.dateModified = TimeUtil.server2display(jsonObject.getLong("dataModified")); // long


        wizAttachment.description = "";

        return wizAttachment;
    }


    /**
     * All three keys are required.
     */
    public static WizDeletedGUID parseDeleted(JSONObject jsonObject)
            throws JSONException {
        WizDeletedGUID deletedGUID = new WizDeletedGUID();

        deletedGUID.guid = jsonObject.getString("deletedGuid"); // string
        deletedGUID.type = jsonObject.getString("type"); // string
        deletedGUID.version = jsonObject.getLong("version"); // long

        return deletedGUID;
    }


    /**
     * Every key read is required except userVersion, which defaults to 0 when absent.
     */
    public static WizKbInfoVersion parseKbInfoVersion(JSONObject jsonObject)
            throws JSONException {
        WizKbInfoVersion version = new WizKbInfoVersion();

        version.uploadSizeLimit = jsonObject.getLong("uploadSizeLimit");
        version.uploadSizeLimitStr = jsonObject
                .getString("uploadSizeLimitString");
        version.trafficUsage = jsonObject.getLong("trafficUsage");
        version.trafficUsageStr = jsonObject.getString("trafficUsageString");
        version.trafficLimit = jsonObject.getLong("trafficLimit");
        version.trafficLimitStr = jsonObject.getString("trafficLimitString");
        version.storageUsage = jsonObject.getLong("storageUsage");
        version.storageUsageStr = jsonObject.getString("storageUsageString");
        version.storageLimit = jsonObject.getLong("storageLimit");
        version.storageLimitStr = jsonObject.getString("storageLimitString");
        version.notesCountLimit = jsonObject.getLong("noteCountLimit");
        version.notesCount = jsonObject.getLong("noteCount");
        version.documentVersion = jsonObject.getLong("docVersion");
        version.tagVersion = jsonObject.getLong("tagVersion");
        version.deletedVersion = jsonObject.getLong("deletedVersion");
        version.attachmentVersion = jsonObject.getLong("attVersion");
        version.styleVersion = jsonObject.getLong("styleVersion");
        version.paramVersion = jsonObject.getLong("paramVersion");
        version.bizMemberVersion =  jsonObject.optLong("userVersion");
        return version;
    }


    /**
     * The kb info part of the same reply that parseKbInfoVersion reads.
     */
    public static WizKbInfo parseKbInfo(JSONObject jsonObject) throws JSONException {
        // Parses the full reply on every call, so every key that parseKbInfoVersion requires must
        // be present even though only the info half is returned.
        return parseKbInfoVersion(jsonObject).getInfo();
    }

    /**
     * The version part of the same reply that parseKbInfoVersion reads.
     */
    public static WizKbVersion parseKbVersion(JSONObject jsonObject) throws JSONException {
        // Parses the full reply on every call, so every key that parseKbInfoVersion requires must
        // be present even though only the version half is returned.
        return parseKbInfoVersion(jsonObject).getVersion();
    }


    /**
     * All three keys are optional: a missing key or value gives an empty string, and a missing
     * version gives 0.
     */
    public static WizKeyValue parseKeyValue(JSONObject jsonObject) {
        String key = jsonObject.optString("key");
        String value = jsonObject.optString("value");
        long version = jsonObject.optLong("version");
        return new WizKeyValue(key, value, version);
    }


    // The older reminder screens' tasks and records (RemindTaskHelper).

    private static cn.lormeza.sdk.api.WizObject.WizRemindTask json2RemindTask(JSONObject json, String personalKbGuid) {
        cn.lormeza.sdk.api.WizObject.WizRemindTask task = new cn.lormeza.sdk.api.WizObject.WizRemindTask();
        // The server's long id is cast to int, which keeps only the low 32 bits.
        task.id = (int) json.optLong("id");
        // An empty or missing kbGuid falls back to the caller's personal kb guid.
        task.kbGuid = TextUtils.isEmpty(json.optString("kbGuid")) ? personalKbGuid : json.optString("kbGuid");
        task.docGuid = json.optString("documentGuid");
        task.docTitle = json.optString("documentTitle");
        task.creatorGuid = json.optString("creatorGuid");
        task.receiverGuid = json.optString("receiverGuid");
        // nextRemindTime is stored as a SQL-pattern string, not as milliseconds.
        task.nextRemindTime = TimeUtil.getDateLong2String(json.optLong("nextRemindTime"), TimeUtil.SQL_PATTERN);
        // Compares repeatType case-insensitively against each RepeatType's SQL string. With no
        // match, the field keeps its default. The loop does not stop early, so a later match would
        // overwrite an earlier one.
        for (cn.lormeza.sdk.api.WizObject.WizRemindTask.RepeatType type : cn.lormeza.sdk.api.WizObject.WizRemindTask.RepeatType.values()) {
            if (type.getSqlStr().equalsIgnoreCase(json.optString("repeatType"))) {
                task.repeatType = type;
            }
        }
        // Only status 1 sets Finish; any other value leaves the default status.
        if (json.optInt("status") == 1) {
            task.status = cn.lormeza.sdk.api.WizObject.WizRemindTask.TaskStatus.Finish;
        }
        return task;
    }

    /** The "result" of a reply: one task or a list of them. */
    public static List<cn.lormeza.sdk.api.WizObject.WizRemindTask> parseRemindTasks(String jsonResult, String personalKbGuid) throws JSONException {
        // When "result" is missing, or is neither an array nor an object, the list comes back
        // empty.
        JSONObject jsonObject = new JSONObject(jsonResult);
        List<cn.lormeza.sdk.api.WizObject.WizRemindTask> tasks = new ArrayList<>();
        JSONArray array = jsonObject.optJSONArray("result");
        if (array == null) {
            JSONObject one = jsonObject.optJSONObject("result");
            if (one != null) {
                tasks.add(json2RemindTask(one, personalKbGuid));
            }
            return tasks;
        }
        for (int i = 0; i < array.length(); i++) {
            tasks.add(json2RemindTask(array.getJSONObject(i), personalKbGuid));
        }
        return tasks;
    }

    /**
     * Returns null when the reply has no "result" object.
     */
    public static cn.lormeza.sdk.api.WizObject.WizRemindTask parseUpdateRemindTask(String jsonResult, String personalKbGuid) throws JSONException {
        JSONObject result = new JSONObject(jsonResult).optJSONObject("result");
        return result == null ? null : json2RemindTask(result, personalKbGuid);
    }

    private static cn.lormeza.sdk.api.WizObject.WizRemindRecord json2RemindRecord(JSONObject json) {
        cn.lormeza.sdk.api.WizObject.WizRemindRecord record = new cn.lormeza.sdk.api.WizObject.WizRemindRecord();
        // id and taskId are cast to int, while remindTime and finishTime stay long.
        record.id = (int) json.optLong("id");
        record.taskId = (int) json.optLong("taskId");
        record.remindTime = json.optLong("remindTime");
        record.finishTime = json.optLong("finishTime");
        return record;
    }

    /** The record that a task's status change made, when the reply carries one. */
    public static cn.lormeza.sdk.api.WizObject.WizRemindRecord parseUpdateRemindRecord(String jsonResult, String personalKbGuid) throws JSONException {
        // Returns null when the reply has no "record" object.
        JSONObject record = new JSONObject(jsonResult).optJSONObject("record");
        return record == null ? null : json2RemindRecord(record);
    }

    /**
     * A missing "list" array gives an empty list, because the loop condition checks the array for
     * null before reading its length.
     */
    public static List<cn.lormeza.sdk.api.WizObject.WizRemindRecord> parseRemindRecords(String jsonResult) throws JSONException {
        JSONArray array = new JSONObject(jsonResult).optJSONArray("list");
        List<cn.lormeza.sdk.api.WizObject.WizRemindRecord> records = new ArrayList<>();
        for (int i = 0; array != null && i < array.length(); i++) {
            records.add(json2RemindRecord(array.getJSONObject(i)));
        }
        return records;
    }
}
