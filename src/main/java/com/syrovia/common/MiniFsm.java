/*
 * Runs a hierarchical state machine whose state is an int of up to four 8-bit levels, with the
 * outermost level in the top byte. Subclasses supply stateEvent. treatEvent offers an event to
 * each level, starting with the innermost and moving outward. changeState sends EVENT_EXIT up to
 * the level the old and new states share, then EVENT_ENTRY down to the new state, and queues any
 * change requested during the transition. postEvent and the tick methods share one lazily created
 * Handler whose callback feeds treatEvent, so queued events and timer ticks run on the thread that
 * created that Handler.
 */
package com.syrovia.common;

import android.os.Handler;
import android.os.Message;

/**
 * 一个简单的层次状态机实现
 *
 */
public abstract class MiniFsm {

    public static final DzLog Log = DzLog.getLog("MiniFsm");
    /**
     * Gates every verbose log of stateEvent and onStateChange calls; the error log for a throwing
     * stateEvent in treatEvent is written regardless.
     */
    protected static boolean logEnabled = false;
    /**
     * 没有状态
     */
    public static final int STATE_NONE = 0;

    public static final int EVENT_ENTRY = 0x7f0000f1;// 进入某个状态触发的事件
    public static final int EVENT_EXIT = 0x7f0000f2; // 退出某个状态触发的事件
    /**
     * Base code for toTickCode: tick ids 0 to 9 become this value plus the id, so EVENT_TICK,
     * EVENT_TICK0 and id 0 all name the same timer.
     */
    public static final int EVENT_TICK = 0x7f0000f3; // 时钟0
    public static final int EVENT_TICK0 = 0x7f0000f3; // 时钟0
    public static final int EVENT_TICK1 = 0x7f0000f4; // 时钟1
    public static final int EVENT_TICK2 = 0x7f0000f5; // 时钟2
    public static final int EVENT_TICK3 = 0x7f0000f6; // 时钟3

    /**
     * 处理一个事件时，返回值表示是否进行了处理<br>
     * 该值表示后续是否需要继续处理
     */
    public static final int RESULT_NOTTREATED = 0;
    /**
     * treatEvent only tells RESULT_NOTTREATED apart from the rest; any other value, RESULT_FAILED
     * included, stops the outward walk and is returned unchanged.
     */
    public static final int RESULT_TREATED = 1;
    public static final int RESULT_PENDING = 2;
    /**
     * 处理一个事件时，返回值表示成功
     * 该值表示后续是否需要继续处理
     */
    public static final int RESULT_SUCCESS = 3;
    /**
     * 处理一个事件时，返回值表示不能处理<br>
     * 该值表示后续是否需要继续处理
     */
    public static final int RESULT_FAILED = 4;

    /**
     * STATE_NONE means no level is active, so treatEvent reaches no handler.
     */
    protected int activeState = STATE_NONE;
    protected Handler handler = null;
    public final String mName;
    public int mFlag = 0;

    /**
     * <pre>
     * 状态处理函数。
     * 状态支持多层次，用一个32位数标识最多4个层级的状态值，每个层级占8位，
     * 最高字节为最外层的状态，最低字节为最内层的状态。
     * 处理事件时，会由内向外依次调用处理函数。
     * 如一个状态值：0x00040703 调用stateEvent的顺序是：
     *      this.stateEvent(0x00040703, ...)
     *      this.stateEvent(0x00040700, ...)
     *      this.stateEvent(0x00040000, ...)
     * 上述过程中，如果中间任何一个状态函数返回了RESULT_NOTTREATED以外的其它值，则停止执行，并返回该值;
     * 如果上述状态处理函数都返回RESULT_NOTTREATED，treatEvent方法返回RESULT_NOTTREATED。
     * </pre>
     * 
     * @param state 状态对应的int值，高8位为最外层状态，低8位为最内层状态
     * @param event
     * @param arg
     * @param object
     * 
     * @return 返回RESULT_NOTTREATED表示未处理，将继续往外层传递； <br>
     *         返回其它值表示已被该状态处理函数接受.
     */
    public abstract int stateEvent( int state, int event, int arg, Object object );

    /**
     * @param name 状态机名称
     */
    public MiniFsm( String name ) {
        mName = name;
    }

    public int getActiveState() {
        return activeState;
    }

    /**
     * 切换状态。
     * 
     * @param newState 新的状态
     */
    public void changeState( int newState ) {
        changeState( newState, 0 );
    }

    public void changeState( int newState, int arg ) {
        changeState( newState, arg, null );
    }

    public void changeState( int newState, Object object ) {
        changeState( newState, 0, object );
    }

    /**
     * 切换状态。
     * 依次对需要退出的状态层级发送EVENT_EXIT，再对需要进入的状态层级发送EVENT_ENTRY。
     * 如果在EVENT_EXIT、EVENT_ENTRY事件的处理过程中再次调用changeState，
     * 该切换会被暂存，待当前切换完成后再执行。
     * 
     * @param newState 新的状态
     * @param arg 状态参数
     * @param object 状态参数
     */
    public void changeState( int newState, int arg, Object object ) {
        if( newState != activeState ) {
            if( transitionPhase == 0 ) {
                int levelMask = getLevelMask( activeState );
                int levelMask_new = getLevelMask( newState );
                // Shift a mask outward from all four bytes until both states agree under it; e.g.
                // 0x00040703 and 0x00040500 differ at 0xFFFFFFFF and 0xFFFFFF00 and agree at
                // 0xFFFF0000. It ends at 0 when no level is shared.
                int levelMask_common = -1;
                while( levelMask_common != 0 && ( ( activeState & levelMask_common ) != ( newState & levelMask_common ) ) ) {
                    levelMask_common <<= 8;
                }
                
                // Marks a transition in progress so changeState calls made from EXIT and ENTRY
                // handlers are stored instead of nesting.
                transitionPhase = 1;

                // Exits run innermost first, e.g. 0x00040703 then 0x00040700, and stop before the
                // shared level, which stays entered.
                while( levelMask != levelMask_common && levelMask != 0 ) {
                    if( logEnabled && Log.vEnabled() ) {
                        Log.v( null, "%s.stateEvent(0x%08X, %s, %d, ...)", mName, activeState & levelMask, "EVENT_EXIT", arg );
                    }
                    this.stateEvent( activeState & levelMask, EVENT_EXIT, arg, object );
                    levelMask <<= 8;
                }
                
                // Runs after every exit and before any entry, while activeState still holds the
                // old value.
                onStateChange( activeState, newState );
                activeState = newState;
                
                // The first level to enter is the one just inside the shared prefix: shared
                // 0xFFFF0000 gives 0xFFFFFF00, and shared 0 gives 0xFF000000.
                levelMask = 0xff000000 | ( levelMask_common>>>8 );
                // All masks have the sign bit set, so clearing it lets them compare by width. When
                // the new state is the shared prefix itself, e.g. moving from 0x00040703 to
                // 0x00040000, the first mask is already wider than the new state's mask and no
                // EVENT_ENTRY is sent.
                if( ( levelMask & 0x7fffffff ) <= ( levelMask_new & 0x7fffffff ) ) {
                    while( true ) {
                        if( logEnabled && Log.vEnabled() ) {
                            Log.v( null, "%s.stateEvent(0x%08X, %s, %d, ...)", mName, newState & levelMask, "EVENT_ENTRY", arg );
                        }
                        this.stateEvent( newState & levelMask, EVENT_ENTRY, arg, object );
                        if ( levelMask == levelMask_new ) break;
                        levelMask |= levelMask>>>8;
                    }
                }
                
                // Each request overwrites the pending fields, so only the last change requested
                // during the transition survives. The phase is reset first so the replayed call
                // runs as a normal transition.
                if( transitionPhase == 2 ) {
                    transitionPhase = 0;
                    
                    Object pendingObject = this.pendingObject;
                    // Cleared before the replay so the field stops holding the caller's object.
                    this.pendingObject = null;
                    changeState( pendingState, pendingArg, pendingObject );
                } else {
                    transitionPhase = 0;
                }
            } else {
                transitionPhase = 2;
                pendingState = newState;
                pendingArg = arg;
                pendingObject = object;
            }
        }
    }

    protected void onStateChange( int oldState, int newState ) {
        if( logEnabled && Log.vEnabled() ) {
            Log.v( null, "%s.onStateChange(0x%08X, 0x%08X)", mName, oldState, newState );
        }
    }

    /**
     * 处理一个事件。
     * 
     * @param event 待处理的事件
     * @return 状态处理函数的处理结果
     */
    public int treatEvent( int event ) {
        return treatEvent( event, 0 );
    }

    public int treatEvent( int event, int arg ) {
        return treatEvent( event, arg, null );
    }

    /**
     * 事件检查处理。
     * 由内向外让每个层级状态处理这个事件，直到某一层级处理了该事件或状态发生了切换。
     * 
     * @param event 待处理的事件
     * @param arg 状态参数 
     * @param object 状态参数
     * @return 状态处理函数返回的非RESULT_NOTTREATED值；状态发生切换返回RESULT_TREATED；否则返回RESULT_NOTTREATED
     */
    public int treatEvent( int event, int arg, Object object ) {
        // Walks masks outward from the active state's depth and ends when the masked state is 0.
        // For example, 0x00040703 is offered to 0x00040703, 0x00040700 and 0x00040000, and
        // STATE_NONE is offered to no handler.
        int levelMask = getLevelMask( activeState );
        int state_old = activeState;
        int res = RESULT_NOTTREATED;
        
        while ( ( activeState & levelMask ) != 0 ) {
            try {
                if( logEnabled && Log.vEnabled() ) {
                    Log.v( null, "%s.stateEvent(0x%08X, 0x%08X, %d, ...)", mName, activeState & levelMask, event, arg );
                }
                res = this.stateEvent( activeState & levelMask, event, arg, object );
            }catch (Exception e) {
                // A throwing handler is logged and counted as not treated, so the event still
                // moves on to the outer level.
                Log.e( null, "%s.stateEvent(0x%08X, 0x%08X, %d, ...) failed for exception [%s]!", mName, activeState & levelMask, event, arg, e.getMessage() );
                res = RESULT_NOTTREATED;
            }
            
            if( res != RESULT_NOTTREATED ) {
                return res;
            }
            // A handler that changed state without returning a result ends the walk, because the
            // remaining outer levels belong to the old state.
            if( state_old != activeState ) {
                res = RESULT_TREATED;
                break;
            }
            levelMask <<= 8;
        }
        
        return res;
    }
    
    /**
     * 向状态机发送一个事件。发送的事件会在状态机Handler所在线程的消息队列里排队处理。
     * 
     * @param event 待执行的事件
     * @return 事件成功发送返回true，否则返回false
     */
    public boolean postEvent( int event ) {
        return postEvent( event, 0, null );
    }
    
    public boolean postEvent( int event, int arg ) {
        return postEvent( event, arg, null );
    }
    
    public boolean postEvent( int event, Object object ) {
        return postEvent( event, 0, object );
    }
    
    public boolean postEvent( int event, int arg, Object object ) {
        boolean res = false;
        initHandler();
        // The event goes in what, arg in arg1 and object in obj, which the Handler callback hands
        // back to treatEvent.
        Message message = handler.obtainMessage( event, arg, 0, object );
        if( message != null ) {
            message.sendToTarget();
            res = true;
        }
        return res;
    }
    
    public boolean isStateActive( int state ) {
        // True when state matches the active state at state's own depth: with 0x00040703 active,
        // 0x00040700 and 0x00040000 match but 0x00040500 does not; STATE_NONE always matches
        // because its mask is 0.
        return state == ( activeState & getLevelMask( state ) );
    }

    public void startTick( int timeId, long delayMillis ) {
        // Removing first leaves at most one pending tick per id, so a second startTick restarts
        // the delay instead of adding a tick.
        stopTick( timeId );
        initHandler();
        int what = toTickCode( timeId );
        handler.sendEmptyMessageDelayed( what, delayMillis );
    }
    
    public void startTick0( long delayMillis ) {
        startTick( EVENT_TICK0, delayMillis );
    }
    
    public void startTick1( long delayMillis ) {
        startTick( EVENT_TICK1, delayMillis );
    }
    
    public void startTick2( long delayMillis ) {
        startTick( EVENT_TICK2, delayMillis );
    }
    
    public void startTick3( long delayMillis ) {
        startTick( EVENT_TICK3, delayMillis );
    }
    
    public void stopTick( int timeId ) {
        if( handler != null ) {
            int what = toTickCode( timeId );
            handler.removeMessages( what );
        }
    }
    
    public void stopTick0() {
        stopTick( EVENT_TICK0 );
    }
    
    public void stopTick1() {
        stopTick( EVENT_TICK1 );
    }
    
    public void stopTick2() {
        stopTick( EVENT_TICK2 );
    }
    
    public void stopTick3() {
        stopTick( EVENT_TICK3 );
    }
    
    public boolean isTickStarted( int timeId ) {
        boolean res = false;
        if( handler != null ) {
            int what = toTickCode( timeId );
            res = handler.hasMessages( what );
        }
        return res;
    }

    public boolean isTickStarted0() {
        return isTickStarted( EVENT_TICK0 );
    }

    public boolean isTickStarted1() {
        return isTickStarted( EVENT_TICK1 );
    }

    public boolean isTickStarted2() {
        return isTickStarted( EVENT_TICK2 );
    }

    public boolean isTickStarted3() {
        return isTickStarted( EVENT_TICK3 );
    }

    // 获取每个层级状态的掩码进行状态处理
    protected static int getLevelMask( int state ) {
        // Returns the mask down to the innermost non-zero byte: 0x00040700 gives 0xFFFFFF00,
        // 0x00040000 gives 0xFFFF0000, and 0 gives 0.
        if( ( state & 0x000000ff ) != 0 ) {
            return 0xffffffff;
        } else if( ( state & 0x0000ff00 ) != 0 ) {
            return 0xffffff00;
        } else if( ( state & 0x00ff0000 ) != 0 ) {
            return 0xffff0000;
        } else if( ( state & 0xff000000 ) != 0 ) {
            return 0xff000000;
        } else {
            return 0;
        }
    }

    protected static int toTickCode( int timeId ) {
        int what = timeId;
        // Small ids are offsets from EVENT_TICK, e.g. 1 becomes EVENT_TICK1; any other value, such
        // as an EVENT_TICKn constant, is used unchanged as the message code.
        if( what >= 0 && what < 10 ) {
            what += EVENT_TICK;
        }
        return what;
    }

    protected void initHandler() {
        if( handler == null ) {
            // A Handler built without a Looper binds to the calling thread's Looper. The first
            // thread to post an event or start a tick therefore fixes where events and ticks are
            // handled, and that thread needs a Looper.
            handler = new Handler( new Handler.Callback() {
                @Override
                public boolean handleMessage( Message msg ) {
                    MiniFsm.this.treatEvent( msg.what, msg.arg1, msg.obj );
                    // Every message counts as consumed, whatever treatEvent returned.
                    return true;
                }
            } );
        }
    }
    
    /**
     * <pre>
     * 状态切换阶段。
     *     0：空闲；1：正在切换状态；2：切换过程中又请求了新的切换（已暂存）。
     * </pre>
     */
    protected byte transitionPhase = 0;
    
    /**
     * <pre>
     * 切换状态pending对象。
     * 在EVENT_EXIT、EVENT_ENTRY事件处理过程中请求的切换会被暂存，待本次切换完成后，
     * 再真正切换状态。
     * </pre>
     */
    protected int pendingState;
    protected int pendingArg;
    protected Object pendingObject;

}
