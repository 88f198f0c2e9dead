// Stand-in for the Xiaomi push SDK class com.xiaomi.mipush.sdk.MiPushCommandMessage (the SDK is not
// served by any registry).
package com.xiaomi.mipush.sdk;

import java.util.List;

/**
 * The result of a push command such as "register" or "set-alias".
 */
public class MiPushCommandMessage {

    private String command;
    private List<String> commandArguments;
    private long resultCode;
    private String reason;

    public String getCommand() {
        return command;
    }

    public List<String> getCommandArguments() {
        return commandArguments;
    }

    /** 0 when the command succeeded. */
    public long getResultCode() {
        return resultCode;
    }

    public String getReason() {
        return reason;
    }
}
