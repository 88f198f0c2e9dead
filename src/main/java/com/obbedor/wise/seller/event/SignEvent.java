package com.obbedor.wise.seller.event;

/**
 * Posted on the bus after a daily sign-in call: the tag "sign" carries the month's sign days as
 * signData; signData "sign_success" tells that today's sign-in went through.
 */
public class SignEvent {

    private final String tag;
    private final String signData;

    public SignEvent(String tag, String signData) {
        this.tag = tag;
        this.signData = signData;
    }

    public String getTag() {
        return tag;
    }

    public String getSignData() {
        return signData;
    }
}
