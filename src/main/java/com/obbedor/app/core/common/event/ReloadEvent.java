package com.obbedor.app.core.common.event;

/**
 * EventBus 事件：单据保存后通知列表页重新加载。
 */
public class ReloadEvent {
}
