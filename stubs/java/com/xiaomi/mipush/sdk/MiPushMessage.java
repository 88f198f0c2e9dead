// Stand-in for the Xiaomi push SDK class com.xiaomi.mipush.sdk.MiPushMessage (the SDK is not served
// by any registry).
package com.xiaomi.mipush.sdk;

import java.util.HashMap;
import java.util.Map;

/**
 * One pushed message.
 */
public class MiPushMessage {

    private String title;
    private String content;
    private String description;
    private String topic;
    private String alias;
    private boolean notified;
    private final Map<String, String> extra = new HashMap<>();

    public String getTitle() {
        return title;
    }

    public String getContent() {
        return content;
    }

    public String getDescription() {
        return description;
    }

    public String getTopic() {
        return topic;
    }

    public String getAlias() {
        return alias;
    }

    /** Whether the message was shown as a notification. */
    public boolean isNotified() {
        return notified;
    }

    /** The message's extra key/value pairs. */
    public Map<String, String> getExtra() {
        return extra;
    }
}
