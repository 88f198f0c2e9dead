/*
 * Counts pending wake-ups like a simple semaphore: each wakeup call leaves one permit, and
 * waitUntil takes one, waiting at most once when none is available.
 */
package com.syrovia.common;

public class WaitEvent {
    protected int count = 0;

    public WaitEvent() {
    }

    public WaitEvent( int count ) {
        this.count = count;
    }
    
	public synchronized boolean waitUntil() {
	    try {
	        if( count <= 0 ) {
                super.wait();
	        }

	        // The wait is not repeated, so a thread woken by reset, by a timeout, or after another
	        // waiter took the permit returns false.
	        if( count > 0 ) {
	            count--;
	            return true;
	        }
	        
	    } catch ( InterruptedException e ) {
            // An interrupt is reported as false; the thread's interrupt flag is kept set.
            e.printStackTrace();
            Thread.currentThread().interrupt();
	    }
	    
	    return false;
	}
	
    public synchronized boolean waitUntil( long timeoutMillis ) {
        try {
            if( count <= 0 ) {
                super.wait( timeoutMillis );
            }

            if( count > 0 ) {
                count--;
                return true;
            }
	        
	    } catch ( InterruptedException e ) {
            e.printStackTrace();
            Thread.currentThread().interrupt();
	    }
        
        return false;
    }

    public synchronized void wakeupOne() {
        if( count > 0 ) {
            // Permits pile up: two calls with nobody waiting let two later waitUntil calls return
            // at once.
            count++;
        } else {
            count = 1;
        }
        super.notify();
    }

    public synchronized void wakeupAll() {
        if( count > 0 ) {
            count++;
        } else {
            count = 1;
            // Only one permit is set, so among the threads woken only the first to retake the lock
            // gets true.
            super.notifyAll();
        }
    }
    
    public synchronized void wakeupOneIf() {
        if( count <= 0 ) {
            count = 1;
            super.notify();
        }
    }

    public synchronized void wakeupAllIf() {
        if( count <= 0 ) {
            count = 1;
            super.notifyAll();
        }
    }

    /**
     * Waiters released here find count 0 and return false.
     */
    public synchronized void reset() {
        if( count <= 0 ) {
            super.notifyAll();
        }
        count = 0;
    }
	
}
