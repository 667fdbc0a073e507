/*
 * Queues application events from any thread and hands them, one at a time, to registered listeners
 * on a single maximum-priority thread started by the constructor. post() adds an event under the
 * queue's lock, first dropping an older copy of certain events and putting some ahead of the head;
 * run() waits on the same lock, takes the head and passes it to the first listener. Each listener
 * decides whether the next one sees the event by calling forward(), which walks the listener list
 * through a shared index reset for each event.
 */
package unnamed;

import com.belnelor.jamse.JBMidlet;

import java.util.Vector;

/**
 * Event queue that hands queued events to its listeners on a dedicated thread.
 */
public final class EventBus implements Runnable {

    /**
     * Static, so all buses share one list, and each constructor replaces it with an empty one.
     */
    private static Vector listeners;
    private Vector pendingEvents;
    /**
     * Position of the next listener forward() will call; run() resets it to 0 for each event it
     * takes.
     */
    private int  dispatchIndex;
    private boolean running;
    public JBMidlet midlet;

    public EventBus( JBMidlet midlet ) {
        this.midlet = midlet;
        this.running = true;
        this.listeners = new Vector();
        this.pendingEvents = new Vector();
        // Starts dispatching at once; the thread waits on the empty queue until post() notifies
        // it.
        Thread t = new Thread( this, "EventQueue" );
        t.setPriority( Thread.MAX_PRIORITY );
        t.start();
    }

    public final EventBus addListener( EventListener listener ) {
        listeners.addElement( listener );
        return this;
    }

    public final void post( AppEvent event ) {
        synchronized ( pendingEvents ) {
            removeDuplicate( event );
            // At most 10 pending events; beyond that the new event is dropped and an error is
            // shown instead.
            if ( pendingEvents.size() < 10 ) {
                enqueue( event );
                pendingEvents.notifyAll();
            } else {
                midlet.showError( "Too many requests", null, true);
            }
        }
    }

    private void removeDuplicate( AppEvent event ) {
        // With one event or none pending, nothing is replaced, even a matching event.
        if ( pendingEvents.size() <= 1 ) {
            return;
        }
        boolean removeEvent = false;
        // Type 3 with code 28, or any type with code 8 or 10, replaces the oldest pending event of
        // the same type and code; posting (3,8) to [(3,8),(2,1)] leaves [(2,1)], and enqueue then
        // puts the new (3,8) in front.
        if ( event.type == 3
             && event.code == 28 ) {
            removeEvent = true;
        }
        if ( event.code == 8
             || event.code == 10 ) {
            removeEvent = true;
        }
        if ( removeEvent ) {
            removeEvent( event.type, event.code );
        }
    }

    private void enqueue( AppEvent event ) {
        // events of type 3 with codes 7-9 jump ahead of the queue head,
        // unless that head is of type 1
        AppEvent queueHead = null;
        if ( pendingEvents.size() > 0 ) {
            queueHead = (AppEvent)pendingEvents.elementAt( 0 );
        }
        if ( queueHead == null || queueHead.type == 1
             || event.type != 3 ) {
            pendingEvents.addElement( event );
            return;
        }
        switch ( event.code ) {
            case 7:
            case 8:
            case 9:
                pendingEvents.insertElementAt( event, 0 );
                break;

            default:
                pendingEvents.addElement( event );
        }
    }

    private void removeEvent( int type, int code ) {
        for ( int i = 0; i < pendingEvents.size(); ++i ) {
            AppEvent event = ( AppEvent ) pendingEvents.elementAt( i );
            if ( event.type == type && event.code == code ) {
                pendingEvents.removeElementAt( i );
                break;
            }
        }
    }
    
    public final void clear() {
        synchronized ( pendingEvents ) {
            pendingEvents.removeAllElements();
        }
    } 

    public final boolean isIdle() {
        return pendingEvents.isEmpty();
    }

    /**
     * Calls only the next listener; a listener that does not call forward stops the event there,
     * and once every listener has had it the call does nothing.
     */
    public final void forward( AppEvent event ) {
        if ( dispatchIndex < listeners.size() ) {
            EventListener listener = ( EventListener ) listeners.elementAt( dispatchIndex++ );
            listener.receiveEvent( this, event );
        }
    }

    public final void run() {
        while ( running ) {
            AppEvent event = null;
            try {
                synchronized ( pendingEvents ) {
                    if ( pendingEvents.isEmpty() ) {
                        // notifyAll in post() ends this wait; the loop then comes round and takes
                        // the event.
                        pendingEvents.wait();
                    } else {
                        event = ( AppEvent ) pendingEvents.elementAt( 0 );
                        pendingEvents.removeElementAt( 0 );
                         dispatchIndex = 0;
                    }
                }
                // Dispatch happens outside the lock, so post() is not blocked while listeners run.
                if ( event != null ) {
                    forward( event );
                }
            } catch ( Exception ex ) {
                  // Listener exceptions are shown and the loop goes on with the next event.
                  midlet.showError( ex, null, true );
            }
        }
    }
}
