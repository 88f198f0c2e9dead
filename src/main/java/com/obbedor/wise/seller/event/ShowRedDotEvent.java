package com.obbedor.wise.seller.event;

/**
 * Posted (sticky) on the bus to show or hide a red dot. The tag names the screen the dot belongs
 * to (a class simple name such as "PrecautionActivity" or "SaleListActivity").
 */
public class ShowRedDotEvent {

    public enum EventType {
        EVENT_TYPE_SHOW_RED_DOT,
        EVENT_TYPE_HIDE_RED_DOT
    }

    private final EventType eventType;
    private final String eventTag;

    public ShowRedDotEvent(EventType eventType, String eventTag) {
        this.eventType = eventType;
        this.eventTag = eventTag;
    }

    public EventType getEventType() {
        return eventType;
    }

    public String getEventTag() {
        return eventTag;
    }
}
