package com.syrovia.common;

import android.os.Handler;
import android.os.Message;

import java.util.ArrayList;

/**
 * Sends one Message to every registered Handler. Every method that touches the list locks this
 * object, so list changes cannot interleave with a broadcast.
 */
public class ProcessIntent {

    protected final ArrayList<Handler> receivers = new ArrayList<Handler>();
    
    /**
     * 注册广播消息的接收者
     * @param receiver 接收者
     */
    public synchronized void registerReceiver( Handler receiver ) {
        // Null and duplicate receivers are ignored, so a Handler gets each broadcast at most once.
        if( receiver != null && !receivers.contains( receiver ) ) {
            receivers.add( receiver );
        }
    }

    /**
     * 反注册广播消息的接收者
     * @param receiver 接收者
     */
    public synchronized void unregisterReceiver( Handler receiver ) {
        if( receiver != null ) {
            receivers.remove( receiver );
        }
    }

    /**
     * 注销所有接收者
     */
    public synchronized void unregisterAllReceiver() {
        receivers.clear();
    }

    /**
     * 指定的接收者是否已注册
     * @param receiver 接收者
     * @return 是否已注册
     */
    public synchronized boolean isReceiverRegistered( Handler receiver ) {
        return receiver == null
                ? false
                : receivers.contains( receiver );
    }

    /**
     * 向所有广播消息的接收者发送广播消息。
     * 发送广播消息时会备份广播消息，所以接收者接收一个消息副本，不会影响其它接收者。
     * 
     * @param msg 需要发送的广播消息
     * @return 有接收者时返回true
     */
    public synchronized boolean sendBroadcast( Message msg ) {
        // With no receivers nothing is sent and false is returned.
        if( receivers.size() > 0 ) {
            for( Handler receiver : receivers ) {
                // Each receiver gets its own message from DzMessage.obtain, because a Message can
                // be queued only once. The msg passed in is never sent itself.
                receiver.sendMessage( DzMessage.obtain( msg ) );
            }
            return true;
        }
        return false;
    }
    
    /**
     * 发送广播消息
     * @param what 消息代码
     */
    public boolean sendBroadcast( int what ) {
        // Messages built here have no target; only their contents reach the receivers.
        return sendBroadcast( Message.obtain( null, what ) );
    }
    
    /**
     * 发送广播消息
     * @param obj 消息参数
     */
    public boolean sendBroadcast( Object obj ) {
        return sendBroadcast( Message.obtain( null, 0, 0, 0, obj ) );
    }
    
    /**
     * 发送广播消息
     * @param what 消息代码
     * @param obj 消息参数
     */
    public boolean sendBroadcast( int what, Object obj ) {
        return sendBroadcast( Message.obtain( null, what, 0, 0, obj ) );
    }
    
    /**
     * 发送广播消息
     * @param what 消息代码
     * @param from 消息参数
     */
    public boolean sendBroadcast( int what, int from ) {
        return sendBroadcast( Message.obtain( null, what, from, 0 ) );
    }
    
    /**
     * 发送广播消息
     * @param what 消息代码
     * @param from 消息参数
     * @param to 消息参数
     */
    public boolean sendBroadcast( int what, int from, int to ) {
        return sendBroadcast( Message.obtain( null, what, from, to ) );
    }
    
    /**
     * 发送广播消息
     * @param what 消息代码
     * @param from 消息参数
     * @param to 消息参数
     * @param obj 消息参数
     */
    public boolean sendBroadcast( int what, int from, int to, Object obj ) {
        return sendBroadcast( Message.obtain( null, what, from, to, obj ) );
    }

    @Override
    public synchronized String toString() {
        return "ProcessIntent [mHandlers=" + receivers + "]";
    }

}
