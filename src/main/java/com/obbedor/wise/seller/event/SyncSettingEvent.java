package com.obbedor.wise.seller.event;

/**
 * Posted on the bus when offline sync is switched on or off.
 */
public class SyncSettingEvent {

    private final boolean isOpen;

    public SyncSettingEvent(boolean isOpen) {
        this.isOpen = isOpen;
    }

    public boolean isOpen() {
        return isOpen;
    }
}
