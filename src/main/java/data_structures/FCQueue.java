package data_structures;

import java.util.ArrayDeque;

import garrolio.ScalableCAS;

/**
 * Flat-combining queue. Each thread publishes its request in its own slot, and the one thread that
 * holds the combiner lock applies every pending request to a plain sequential queue.
 */
public class FCQueue<E> implements TestableDataStructure<E>{
	private static final int MAX_THREADS = 128;

	private static final int DONE = 0;
	private static final int ADD = 1;
	private static final int REMOVE = 2;

	/**
	 * The combiner lock: TRUE while a thread combines.
	 */
	private final ScalableCAS<Boolean> lock = new ScalableCAS<Boolean>(Boolean.FALSE);
	private final ArrayDeque<E> queue = new ArrayDeque<E>();
	private final Slot<E>[] slots;

	ThreadLocal<Integer> threadID = new ThreadLocal<>();

	@SuppressWarnings("unchecked")
	public FCQueue() {
		slots = new Slot[MAX_THREADS];
		for(int i=0; i<MAX_THREADS; i++){
			slots[i] = new Slot<E>();
		}
	}

	@Override
	public int registerThread() {
		// The lock hands out the lowest free id, which picks the thread's slot.
		int ret = lock.registerThread();
		threadID.set(ret);
		return ret;
	}

	@Override
	public void deregisterThread(int tID) {
		lock.deregisterThread(tID);
		threadID.remove();
	}

	@Override
	public ScalableCAS.Stats getStats() {
		return lock.getStats();
	}

	@Override
	public boolean add(E e) {
		request(ADD, e);
		return true;
	}

	@Override
	public E remove() {
		// Null when the queue is empty
		return request(REMOVE, null);
	}

	@Override
	public boolean isEmpty() {
		while(!tryLock()) {}
		boolean ret = queue.isEmpty();
		lock.set(Boolean.FALSE);
		return ret;
	}

	private boolean tryLock() {
		return lock.get() == Boolean.FALSE && lock.compareAndSet(Boolean.FALSE, Boolean.TRUE);
	}

	/**
	 * Publishes a request in the calling thread's slot and waits until a combiner, maybe this
	 * thread, has applied it.
	 */
	private E request(int op, E item) {
		Slot<E> mySlot = slots[threadID.get()];
		mySlot.item = item;
		mySlot.op = op; // The volatile write publishes the item

		while(true) {
			if(tryLock()) {
				combine();
				lock.set(Boolean.FALSE);
			}
			// Spin until the request is done or the lock is free again
			while(mySlot.op != DONE) {
				if(lock.get() == Boolean.FALSE) {
					break;
				}
			}
			if(mySlot.op == DONE) {
				return mySlot.item;
			}
		}
	}

	/**
	 * Applies every pending request to the sequential queue. Called with the lock held.
	 */
	private void combine() {
		for(Slot<E> slot : slots) {
			int op = slot.op;
			if(op == ADD) {
				queue.add(slot.item);
				slot.item = null;
			} else if(op == REMOVE) {
				slot.item = queue.poll();
			} else {
				continue;
			}
			slot.op = DONE; // The volatile write publishes the result
		}
	}

	private static class Slot<E>{
		E item;
		volatile int op = DONE;
	}
}
