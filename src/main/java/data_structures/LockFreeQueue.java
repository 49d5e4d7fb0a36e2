package data_structures;

import java.util.AbstractQueue;
import java.util.Iterator;
import java.util.concurrent.atomic.AtomicReference;

import garrolio.ScalableCAS;

/**
 * Michael-Scott style queue. Head points at a sentinel node, and tail points at the last or
 * second-to-last node.
 */
public class LockFreeQueue<T> extends AbstractQueue<T> implements TestableDataStructure<T>{
	
	protected ScalableCAS<Node<T>> head;
    protected ScalableCAS<Node<T>> tail;
    
    protected ThreadLocal<Integer> threadID;
    
    public LockFreeQueue(Class< ? extends ScalableCAS> casType) throws InstantiationException, IllegalAccessException{
        // Head and tail start at the same dummy node, so an empty queue has head == tail and a
        // null next.
        Node<T> node = new Node<T>(null);
        head = casType.newInstance();
        tail = casType.newInstance();
        head.set(node);
        tail.set(node);
		// A per-thread ID is kept only for CAS types that need threads to register.
		if(head.isRequiresRegisteredAccess()){
			threadID = new ThreadLocal<>();
		}
    }
    
    public LockFreeQueue() throws InstantiationException, IllegalAccessException{
    	this(ScalableCAS.class);
    }
    
    @Override
	public synchronized  int registerThread() {
		int headID = head.registerThread();
		int tailID = tail.registerThread();
		if(headID!= tailID){
			throw new IllegalStateException("tailID != headID");
		}
		if(head.isRequiresRegisteredAccess()){
			threadID.set(headID);
		}
		return headID;
	}
	
	@Override
	public synchronized void deregisterThread(int tID) {
		head.deregisterThread(tID);
		tail.deregisterThread(tID);
		if(head.isRequiresRegisteredAccess()){
			threadID.remove();
		}
	}
	
	@Override
	public ScalableCAS.Stats getStats() {
		// Stats from both CAS objects are summed, since an operation can touch either one.
		return head.getStats().add(tail.getStats());
	}

	@Override
	public Class<? extends ScalableCAS> getCasType() {
		return head.getClass();
	}

    private static class Node<T>{
        T value;
        AtomicReference<Node<T>> next;
        
        public Node(T value) {
            this.value = value;
            this.next = new AtomicReference<Node<T>>();
        }
    }

	@Override
	public boolean offer(T value) {
		Node<T> node = new Node<T>(value);
		// ID 0 is used when no registration is required. Otherwise the thread must register first,
		// or unboxing a null ID throws.
		int myID = 0;
		if(head.isRequiresRegisteredAccess()){
			myID = threadID.get();
		}
		Node<T> last;
        Node<T> next;

        while(true) {
            last = tail.scalableGet(myID);
            next = last.next.get();

			if(last == tail.scalableGet(myID)) { // Is the read tail still current?
				if(next == null) { // Was Tail pointing to the last node?
					if(last.next.compareAndSet(next, node)){ // Try to link node at the end of the linked list
						// This CAS may fail. Another thread has then already moved tail, or will
						// move it on its next pass.
						tail.scalableCompareAndSet(myID, last, node); // Enqueue is done. Try to swing Tail to the inserted node
						return true; // Enqueue is done
					}
				} else { // Tail was not pointing to the last node
					// Try to swing Tail to the next node
					tail.scalableCompareAndSet(myID, last, next);
				}
			}
		}
	}

	@Override
	public T poll() {
        Node<T> first;
        Node<T> last;
        Node<T> next;

        // CAS types with registered access need the thread's id
        int myID = 0;
		if(head.isRequiresRegisteredAccess()){
			myID = threadID.get();
		}
		
        while (true){ 
            first = head.scalableGet(myID);
            last = tail.scalableGet(myID);
            next = first.next.get();
			if (first == head.scalableGet(myID)){
				if(first == last){ // Is queue empty?
					if (next == null){ // Queue is empty, cannot dequeue
						return null;
					}
					tail.scalableCompareAndSet(myID, last, next); // Tail is falling behind. Try to advance it
				} else{
					T value = next.value; // Read value before the CAS
					// Try to swing Head to the next node
					if(head.scalableCompareAndSet(myID, first, next)){
						return value;
					} else{
						continue;
					}
					
				}
			}
		}
	}
	
	//////////////////////////////////////
	//////// Methods not supported //////
	////////////////////////////////////
	@Override
	public Iterator<T> iterator() {
		// Throws, so inherited methods that iterate, such as contains or toString, also throw.
		throw new UnsupportedOperationException();
	}

	@Override
	public int size() {
		throw new UnsupportedOperationException();
	}
	
	//////////////////////////////////////
	//////// Compliant methods //////////
	////////////////////////////////////
	@Override
	public T peek() {
		// head is a sentinel; the first element is the node after it
		Node<T> next = head.get().next.get();
		return next == null ? null : next.value;
	}

	@Override
	public T remove() {
		// Unlike AbstractQueue.remove, this returns null when empty instead of throwing.
		return poll();
	}

	@Override
	public boolean isEmpty() {
		// Reads without an ID, so the result can be stale under concurrent offers and polls.
		if(head.get().next.get() == null){
			return true;
		}
		return false;
	}

}
