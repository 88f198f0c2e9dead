package com.syrovia.common;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/**
 * <p>
 * 应用工作线程抽象类。
 * </p>
 * 封装了工作线程的创建、退出等处理。
 * <p>
 * 使用时，继承于本类，并实现相关方法。
 * </p>
 * <pre>
 *  public class ScanWorkThread extends WorkThread {
 *      @Override
 *      protected boolean dispatchMessage(Message msg) {
 *          switch(msg.what) {
 *          case MSG_SCAN_CREATE:
 *              onScanCreate();
 *              break;
 *          case MSG_SCAN_DESTROY:
 *              onScanDestroy();
 *              break;
 *          case MSG_SCAN_RX:
 *              onScanTx((String)msg.obj);
 *              break;
 *          default:
 *              return false;
 *          }
 *          return true;
 *      }
 *  }
 * 
 *  然后，可以这样使用：
 *  	ScanWorkThread gWorkThread;
 *  	...
 *  	if( gWorkThread == null ) {
 *  		gWorkThread = new ScanWorkThread();
 *  		if(!gWorkThread.start()) {
 *  			gWorkThread = null;
 *  		}
 *  	}
 *  	
 *  	if( gWorkThread != null ) {
 *  		gWorkThread.sendMessage(ScanWorkThread.MSG_SCAN_RX, scanResult);
 *  	}
 * 
 *  注意：
 *      1、开线程是一个比较消耗资源的工作，不要频繁使用WorkThread。
 *      2、开启线程需要时间，start方法会等待线程初始化完成，并返回是否成功。
 * </pre>
 */
public abstract class WorkThread implements Runnable {
    public static final DzLog Log = DzLog.getLog("DzWorkThread");
    
    /**
     * Set on the worker thread by initHandler and cleared by quit or onFinish. While it is null,
     * every send and post returns false.
     */
    protected Handler handler = null;
    /**
     * Also serves as the lock for all handler access here. WaitEvent's synchronized methods lock
     * this same object.
     */
    protected final WaitEvent waitEvent = new WaitEvent();
    
    /**
     * 启动工作线程。
     * 启动后，会完成init处理，然后退出waitInit。
     * 也就是说，当start返回后，工作线程已经创建并处理完init。
     * 
     * @return 成功启动返回true，启动失败返回false
     */
    public boolean start() {
        return start( Thread.NORM_PRIORITY );
    }

    /**
     * 启动工作线程。
     * 启动后，会完成init处理，然后退出waitInit。
     * 也就是说，当start返回后，工作线程已经创建并处理完init。
     * 
     * @return 成功启动返回true，启动失败返回false
     */
    public boolean start( int prority ) {
        Thread thread = new Thread( this );
        // setPriority throws IllegalArgumentException for values outside Thread.MIN_PRIORITY to
        // Thread.MAX_PRIORITY.
        thread.setPriority( prority );
        thread.start();
        // Blocks until run calls wakeupAll, after either success or failure. The wakeup is
        // counted, so it is not lost if the worker gets there first.
        waitInit();
        // The handler written in run becomes visible here through the shared lock on waitEvent.
        return isValid();
    }
    
    /**
     * 等待线程工作对象创建。
     */
    public void waitInit() {
        // Consumes the single wakeup from run. Calling it again after start blocks until some
        // other wakeup arrives.
        waitEvent.waitUntil();
    }
    
    /**
     * 工作线程有效标志
     * @return 如果工作线程有效，返回true
     */
    public boolean isValid() {
    	synchronized (waitEvent) {
    		return handler != null;
        }
    }
    
    public Message obtainMessage() {
        synchronized (waitEvent) {
            return handler == null
                    ? null
                    : handler.obtainMessage();
        }
    }

    public Message obtainMessage( int what ) {
        synchronized (waitEvent) {
            return handler == null
                    ? null
                    : handler.obtainMessage( what );
        }
    }
    
    public Message obtainMessage( int what, int arg1 ) {
        synchronized (waitEvent) {
            return handler == null
                    ? null
                    : handler.obtainMessage( what, arg1, 0 );
        }
    }

    public Message obtainMessage( int what, Object obj ) {
        synchronized (waitEvent) {
            return handler == null
                    ? null
                    : handler.obtainMessage( what, obj );
        }
    }

    public Message obtainMessage( int what, int arg1, Object obj ) {
        synchronized (waitEvent) {
            return handler == null
                    ? null
                    : handler.obtainMessage( what, arg1, 0, obj );
        }
    }

    public boolean sendMessage( Message msg ) {
    	boolean res = false;
        // A null msg, such as one from obtainMessage while the thread is not running, returns
        // false.
        if( msg != null ) {
            synchronized (waitEvent) {
                if( handler != null ) {
                    res = handler.sendMessage( msg );
                }
            }
        }
        return res;
    }

    public boolean sendMessageAtFrontOfQueue( Message msg ) {
        boolean res = false;
        if( msg != null ) {
            synchronized (waitEvent) {
                if( handler != null ) {
                    res = handler.sendMessageAtFrontOfQueue( msg );
                }
            }
        }
        return res;
    }
    
    public boolean sendMessage( int what ) {
    	synchronized (waitEvent) {
            // The nested sendMessage takes the same lock again, which Java allows.
            return handler == null
                    ? false
                    : sendMessage( handler.obtainMessage( what ) );
        }
    }

    public boolean sendMessage( int what, int arg1 ) {
    	boolean res = false;
        synchronized (waitEvent) {
            if( handler != null ) {
                res = sendMessage( handler.obtainMessage( what, arg1, 0 ) );
            }
        }
        return res;
    }

    public boolean sendMessage( int what, Object obj ) {
    	synchronized (waitEvent) {
            return handler == null
            		? false
                    : sendMessage( handler.obtainMessage( what, obj ) );
        }
    }

    public boolean sendMessage( int what, int arg1, Object obj ) {
    	boolean res = false;
        synchronized (waitEvent) {
            if( handler != null ) {
                res = sendMessage( handler.obtainMessage( what, arg1, 0, obj ) );
            }
        }
        return res;
    }
	
    /**
     * Causes the message to be added to the message queue, to be delivered after the specified amount of time elapses. The message will be handled on the thread to which this handler
     * is attached.
     *
     * @param msg     the message of task
     * @param delayMillis The delay (in milliseconds) until the message will be delivered.
     * @return 成功发送消息返回true，否则返回false
     */
    public boolean sendMessageDelayed( Message msg, long delayMillis ) {
    	boolean res = false;
    	if( msg != null ) {
            synchronized (waitEvent) {
                if( handler != null ) {
                    res = handler.sendMessageDelayed( msg, delayMillis );
                }
            }
        }
        return res;
    }

    /**
     * Causes a message with code 'what' to be added to the message queue, to be delivered after the specified amount of time elapses. The message will be handled on the thread to which this handler
     * is attached.
     *
     * @param what        the message code of task
     * @param delayMillis The delay (in milliseconds) until the message will be delivered.
     * @return 成功发送消息返回true，否则返回false
     */
    public boolean sendMessageDelayed( int what, long delayMillis ) {
        synchronized (waitEvent) {
            return handler == null
            		? false
                    : sendMessageDelayed( handler.obtainMessage( what ), delayMillis );
        }
    }
    
    public boolean sendMessageDelayed( int what, int arg1, long delayMillis ) {
    	boolean res = false;
        synchronized (waitEvent) {
            if( handler != null ) {
                res = sendMessageDelayed( handler.obtainMessage( what, arg1, 0 ), delayMillis );
            }
        }
        return res;
    }
    
    public boolean sendMessageDelayed( int what, Object obj, long delayMillis ) {
    	synchronized (waitEvent) {
            return handler == null
            		? false
                    : sendMessageDelayed( handler.obtainMessage( what, obj ), delayMillis );
        }
    }

    public boolean sendMessageDelayed( int what, int arg1, Object obj, long delayMillis ) {
    	boolean res = false;
        synchronized (waitEvent) {
            if( handler != null ) {
                res = sendMessageDelayed( handler.obtainMessage( what, arg1, 0, obj ), delayMillis );
            }
        }
        return res;
    }

    /**
     * Causes the Runnable r to be added to the message queue. The runnable will be run on the thread to which this handler is attached.
     *
     * @param runnable The Runnable that will be executed.
     *
     * @return true if the Runnable was successfully placed in to the message queue, false otherwise
     */
    public boolean postRunnable( Runnable runnable ) {
        synchronized (waitEvent) {
            return handler == null
                    ? false
                    : handler.post( runnable );
        }
    }

    /**
     * Causes the Runnable r to be added to the message queue, to be run after the specified amount of time elapses. The runnable will be run on the thread to which this handler
     * is attached.
     *
     * @param runnable    The Runnable that will be executed.
     * @param delayMillis The delay (in milliseconds) until the Runnable will be executed.
     *
     * @return true if the Runnable was successfully placed in to the message queue. Returns false on failure, usually because the looper processing the message queue is
     * exiting. Note that a result of true does not mean the Runnable will be processed -- if the looper is quit before the delivery time of the message occurs then the message
     * will be dropped.
     */
    public boolean postRunnableDelayed( Runnable runnable, long delayMillis ) {
        synchronized (waitEvent) {
            return handler == null
                    ? false
                    : handler.postDelayed( runnable, delayMillis );
        }
    }
    
    public Handler getThisHandler() {
        synchronized (waitEvent) {
            return handler;
        }
    }
    
    /**
     * Remove any pending posts of messages with code 'what' that are in the message queue.
     */
    public void removeMessages( int what ) {
        synchronized (waitEvent) {
            if( handler != null ) {
                handler.removeMessages( what );
            }
        }
    }

    /**
     * Remove any pending posts of messages of any code and callbacks with the given token that are in the message queue. If token is null, all callbacks and messages will be removed.
     */
    public void removeMessages( Object token ) {
        synchronized (waitEvent) {
            if( handler != null ) {
                handler.removeCallbacksAndMessages( token );
            }
        }
    }
    
    /**
     * Remove any pending posts of messages with code 'what' and the given token that are in the message queue.
     */
    public void removeMessages( int what, Object token ) {
        synchronized (waitEvent) {
            if( handler != null ) {
                handler.removeMessages( what, token );
            }
        }
    }

    /**
     * Remove all pending messages and callbacks that are in the message queue.
     */
    public void removeAllMessages() {
        // null selects the Object overload, which removes every pending message and Runnable.
        removeMessages( null );
    }

    /**
     * Remove any pending posts of Runnable runnable that are in the message queue.
     */
    public void removeCallbacks( Runnable runnable ) {
        synchronized (waitEvent) {
            if( handler != null ) {
                handler.removeCallbacks( runnable );
            }
        }
    }

    public void quit() {
    	quit( true );
    }
    
    /**
     * 退出工作线程
     * 该方法会结束当前消息循环。
     * wait为true时，会等待队列中已有的消息处理完成后，再退出消息循环。
     */
    public void quit( boolean wait ) {
    	synchronized (waitEvent) {
            if( handler != null ) {
                if( wait ) {
                	// The Looper is captured now, because handler is set to null below before the
                	// Runnable runs.
                	final Looper looper = handler.getLooper();
	                // Quitting from a posted Runnable lets messages already queued run first.
	                // Delayed messages not yet due at that point are dropped by Looper.quit.
	                handler.post( new Runnable() {
	                    @Override
	                    public void run() {
	                    	looper.quit();
	                    }
	                } );
                } else {
                	// Looper.quit drops everything still queued.
                	handler.getLooper().quit();
                }
                
                // From here on, sends and posts return false, even while the queued messages are
                // still running.
                handler = null;
            }
        }
    }
	
    /**
     * 处理消息。
     * 
     * 该方法不由调用者使用。
     * 基类会调用该函数派发消息。请实现具体的消息处理函数。
     * @param msg
     * 
     * @return 处理完成返回true，未处理返回false
     */
    protected boolean dispatchMessage( Message msg ) {
        // Returning false falls through to Handler's own empty handleMessage, so the message is
        // ignored.
        return false;
    }

    /**
     * 在工作线程中创建消息处理Handler，消息交由dispatchMessage处理。
     * 
     * 该方法不由调用者使用。
     * 
     * @return 初始化失败，返回false，否则返回true
     */
    protected boolean initHandler() {
    	Log.v( "WorkThread.init()" );
        // Must run on the worker thread after Looper.prepare, since the Handler binds to the
        // current thread's Looper.
        handler = new Handler( new Handler.Callback() {
            @Override
            public boolean handleMessage( Message msg ) {
                return dispatchMessage( msg );
            }
        });
        // The base always succeeds; an override returning false makes start return false.
        return true;
    }

    /**
     * 第二次初始化过程，在进入消息循环前调用。
     */
    protected void onInit() {
    	Log.v( "WorkThread.init2()" );
    }
    
    /**
     * 工作线程结束清理。
     * 
     * 该方法不由调用者使用。
     */
    protected void onFinish() {
    	synchronized (waitEvent) {
			// Cleared under the lock, so sends racing with shutdown find null and return false.
			handler = null;
    	}
    	Log.v( "WorkThread.fini()" );
    }

    @Override
    public void run() {
        // Must come before initHandler creates the Handler.
        Looper.prepare();
        if( !initHandler() ) {
        	// Stops a Looper that an override may already have attached a handler to; with no
        	// handler this does nothing.
        	quit( false );
        	synchronized (waitEvent) {
        		handler = null;
        	}
        	// Wakes start so that it returns false instead of blocking.
        	waitEvent.wakeupAll();
        	
        } else {
        	// start is woken before onInit, so start may return while onInit still runs. Messages
        	// sent meanwhile wait in the queue and are dispatched only once loop runs.
        	waitEvent.wakeupAll();
        	onInit();
            loop();
            // Runs only after the loop has ended through quit.
            onFinish();
        }
    }
    
    public void loop(){
    	Looper.loop();
    }
}
