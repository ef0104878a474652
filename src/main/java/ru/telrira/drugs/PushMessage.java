/*
 * Parses one push data map into display text, instruction identifiers and an optional version
 * code. The constructor fills title and body from the first matching set of keys, strips double
 * quotes, and parses version_code. getType classifies the message only by message_id.
 * NotificationHelper uses that type to decide whether the message is kept and how it is shown.
 */
package ru.telrira.drugs;

import android.content.Context;
import android.text.TextUtils;

import java.util.Map;

public class PushMessage {
    /**
     * Boxed Integer codes, compared with equals and used as map keys in NotificationHelper.
     */
    public static final Integer TYPE_DEFAULT = 1;
    public static final Integer TYPE_VERSION_INFO = 2;
    public static final Integer TYPE_SERVICE_MESSAGE = 3;
    public static final Integer TYPE_INSTRUCTION_ADDED = 4;
    public static final Integer TYPE_PDF_INSTRUCTION_ADDED = 5;

    public String messageId;
    public Map<String, String> data;

    public String title;
    public String body;

    public String drugId = "";
    public String instructionsKey = "";
    public int versionCode = -1;

    public String getBody() {
        return body;
    }

    public String getTitle() {
        return title;
    }

    public PushMessage(Context context, Map<String, String> data) {
        this.data = data;
        this.messageId = data.get("message_id");
        // Branch order matters: a map with whats_new_en takes the resource title even if it is
        // also an instruction message, and drugId and instructionsKey then keep their "" defaults.
        if (this.data.containsKey("whats_new_en")) {
            this.title = context.getString(R.string.new_version_available);
            this.body = data.get("message_en");
        } else if (this.data.containsKey("message_en")) {
            this.title = data.get("message_en");
            this.body = "";
        } else if ("instruction_added".equals(messageId)) {
            this.title = data.get("drug_name");
            this.body = data.get("form_name");
            this.drugId = data.get("drug_id");
            this.instructionsKey = data.get("instructions_v1_key");
        } else if ("pdf_instruction_added".equals(messageId)) {
            this.title = data.get("drug_name");
            this.body = data.get("form_name");
            this.drugId = data.get("drug_id");
            this.instructionsKey = data.get("instructions_v1_key");
        }
        if (!TextUtils.isEmpty(this.title)) {
            // Example: a title sent as "\"Name\"" becomes Name.
            this.title = this.title.replace("\"", "");
        }
        if (!TextUtils.isEmpty(this.body)) {
            this.body = this.body.replace("\"", "");
        }

        if (this.data.containsKey("version_code")) {
            String vcode = this.data.get("version_code");
            if (!TextUtils.isEmpty(vcode)) {
                vcode = vcode.replace("\"", "");
                try {
                    // Quotes are removed first, so "\"123\"" gives 123; an unparsable value leaves
                    // versionCode at -1.
                    this.versionCode = Integer.parseInt(vcode);
                } catch (Exception ex) {

                }
            }
        }
    }

    /**
     * Depends only on message_id, not on which constructor branch filled the text.
     */
    public Integer getType() {
        if ("version_info".equals(messageId)) {
            return TYPE_VERSION_INFO;
        } else if ("service_message".equals(messageId)) {
            return TYPE_SERVICE_MESSAGE;
        } else if ("instruction_added".equals(messageId)) {
            return TYPE_INSTRUCTION_ADDED;
        } else if ("pdf_instruction_added".equals(messageId)) {
            return TYPE_PDF_INSTRUCTION_ADDED;
        }
        return TYPE_DEFAULT;
    }
}
