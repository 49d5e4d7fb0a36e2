package data_structures.juc;

import java.util.AbstractQueue;
import java.util.Iterator;
import java.util.concurrent.atomic.AtomicReference;

import data_structures.TestableDataStructure;
import garrolio.ScalableCAS;

/**
 * Non-blocking linked queue in the manner of java.util.concurrent's, with head and tail held by a
 * pluggable ScalableCAS type. An item is taken by CASing its node's item to null, and head and
 * tail are moved lazily, so they may lag behind the first and the last node.
 */
public class ConcurrentLinkedQueue<E> extends AbstractQueue<E> implements TestableDataStructure<E>{

	protected ScalableCAS<Node<E>> head;
	protected ScalableCAS<Node<E>> tail;

	protected ThreadLocal<Integer> threadID;

	public ConcurrentLinkedQueue(Class< ? extends ScalableCAS> casType) throws InstantiationException, IllegalAccessException{
		// Head and tail start at the same dummy node, whose item is null as if it had been taken.
		Node<E> node = new Node<E>(null);
		head = casType.newInstance();
		tail = casType.newInstance();
		head.set(node);
		tail.set(node);
		// A per-thread ID is kept only for CAS types that need threads to register.
		if(head.isRequiresRegisteredAccess()){
			threadID = new ThreadLocal<>();
		}
	}

	public ConcurrentLinkedQueue() throws InstantiationException, IllegalAccessException{
		this(ScalableCAS.class);
	}

	@Override
	public synchronized int registerThread() {
		int headID = head.registerThread();
		int tailID = tail.registerThread();
		if(headID != tailID){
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
		return head.getStats().add(tail.getStats());
	}

	@Override
	public Class<? extends ScalableCAS> getCasType() {
		return head.getClass();
	}

	private static class Node<E>{
		final AtomicReference<E> item;
		final AtomicReference<Node<E>> next;

		public Node(E item) {
			this.item = new AtomicReference<E>(item);
			this.next = new AtomicReference<Node<E>>();
		}
	}

	private int myID() {
		// ID 0 is used when no registration is required
		return head.isRequiresRegisteredAccess() ? threadID.get() : 0;
	}

	@Override
	public boolean offer(E value) {
		Node<E> node = new Node<E>(value);
		int myID = myID();
		Node<E> last = tail.scalableGet(myID);
		Node<E> p = last;

		while(true) {
			Node<E> next = p.next.get();
			if(next == null) { // p is the last node: try to link node after it
				if(p.next.compareAndSet(null, node)) {
					// Tail is moved only when it was found a node or more behind
					if(p != last) {
						tail.scalableCompareAndSet(myID, last, node);
					}
					return true;
				}
			} else if(next == p) { // p was unlinked: start again from tail, or from head if tail is stale
				Node<E> t = tail.scalableGet(myID);
				p = (t != last) ? t : head.scalableGet(myID);
				last = t;
			} else {
				p = next;
			}
		}
	}

	@Override
	public E poll() {
		int myID = myID();

		restart:
		while(true) {
			Node<E> first = head.scalableGet(myID);
			Node<E> p = first;
			while(true) {
				E item = p.item.get();
				if(item != null && p.item.compareAndSet(item, null)) {
					// Head is moved past the taken nodes only when it was found a node or more behind
					if(p != first) {
						Node<E> next = p.next.get();
						updateHead(myID, first, next != null ? next : p);
					}
					return item;
				}
				Node<E> next = p.next.get();
				if(next == null) { // No item is left
					updateHead(myID, first, p);
					return null;
				}
				if(next == p) { // p was unlinked by another poll
					continue restart;
				}
				p = next;
			}
		}
	}

	/**
	 * Swings head from first to p, and marks first as unlinked by pointing it at itself.
	 */
	private void updateHead(int myID, Node<E> first, Node<E> p) {
		if(first != p && head.scalableCompareAndSet(myID, first, p)) {
			first.next.set(first);
		}
	}

	//////////////////////////////////////
	//////// Methods not supported //////
	////////////////////////////////////
	@Override
	public Iterator<E> iterator() {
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
	public E peek() {
		// Reads without an ID, walking from head to the first node whose item is not taken
		Node<E> p = head.get();
		while(true) {
			E item = p.item.get();
			if(item != null) {
				return item;
			}
			Node<E> next = p.next.get();
			if(next == null) {
				return null;
			}
			p = (next == p) ? head.get() : next;
		}
	}

	@Override
	public E remove() {
		// Unlike AbstractQueue.remove, this returns null when empty instead of throwing.
		return poll();
	}

	@Override
	public boolean isEmpty() {
		return peek() == null;
	}
}
