package data_structures.amino;

import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.atomic.AtomicReference;

import data_structures.IStack;
import data_structures.TestableDataStructure;
import garrolio.ScalableCAS;

/**
 * Elimination-backoff stack. A push or pop whose CAS on top fails waits a bounded time in a random
 * slot of a small elimination array, where a push and a pop can meet and finish without touching
 * top.
 */
public class EBStack<E> implements IStack<E>, TestableDataStructure<E>{
	private static final int ELIMINATION_SLOTS = 8;
	private static final int ELIMINATION_SPINS = 1000;

	/**
	 * Marks an offer that was withdrawn before a partner took it.
	 */
	private static final Offer<Object> WITHDRAWN = new Offer<Object>(false, null);

	private final ScalableCAS<Node<E>> top = new ScalableCAS<Node<E>>();
	private final AtomicReference<Offer<E>>[] elimination;

	@SuppressWarnings("unchecked")
	public EBStack() {
		elimination = new AtomicReference[ELIMINATION_SLOTS];
		for(int i=0; i<ELIMINATION_SLOTS; i++){
			elimination[i] = new AtomicReference<Offer<E>>();
		}
	}

	@Override
	public int registerThread() {
		return top.registerThread();
	}

	@Override
	public void deregisterThread(int tID) {
		top.deregisterThread(tID);
	}

	@Override
	public ScalableCAS.Stats getStats() {
		return top.getStats();
	}

	@Override
	public void push(E item) {
		Node<E> newHead = new Node<E>(item);
		while(true) {
			Node<E> oldHead = top.scalableGet();
			newHead.next = oldHead;
			if(top.scalableCompareAndSet(oldHead, newHead) || eliminate(true, item) != null) {
				return;
			}
		}
	}

	@Override
	public E pop() {
		while(true) {
			Node<E> oldHead = top.scalableGet();
			if(oldHead == null) {
				return null;
			}
			if(top.scalableCompareAndSet(oldHead, oldHead.next)) {
				return oldHead.item;
			}
			Offer<E> pusher = eliminate(false, null);
			if(pusher != null) {
				return pusher.item;
			}
		}
	}

	/**
	 * Tries to meet an offer of the other kind in a random slot, or waits there a bounded number
	 * of spins for one.
	 *
	 * @return the partner's offer, or null when none was met
	 */
	@SuppressWarnings("unchecked")
	private Offer<E> eliminate(boolean isPush, E item) {
		Offer<E> myOffer = new Offer<E>(isPush, item);
		AtomicReference<Offer<E>> slot = elimination[ThreadLocalRandom.current().nextInt(ELIMINATION_SLOTS)];
		Offer<E> other = slot.get();

		if(other == null) { // Wait in the empty slot for a partner
			if(!slot.compareAndSet(null, myOffer)) {
				return null;
			}
			for(int i=0; i<ELIMINATION_SPINS && myOffer.partner.get() == null; i++) {}
			myOffer.partner.compareAndSet(null, (Offer<E>) WITHDRAWN);
			slot.compareAndSet(myOffer, null);
			Offer<E> partner = myOffer.partner.get();
			return partner == WITHDRAWN ? null : partner;
		}

		// Two pushes, or two pops, never pair
		if(other.isPush == isPush) {
			return null;
		}
		boolean met = other.partner.compareAndSet(null, myOffer);
		slot.compareAndSet(other, null);
		return met ? other : null;
	}

	@Override
	public E peek() {
		Node<E> head = top.scalableGet();
		return head == null ? null : head.item;
	}

	@Override
	public boolean isEmpty() {
		return top.scalableGet() == null;
	}

	@Override
	public boolean add(E e) {
		push(e);
		return true;
	}

	@Override
	public E remove() {
		return pop();
	}

	private static class Node<E>{
		public final E item;
		public Node<E> next;

		public Node(E item) {
			this.item = item;
		}
	}

	/**
	 * A push or pop waiting in the elimination array. partner is set once: to the offer that met
	 * it, or to WITHDRAWN.
	 */
	private static class Offer<E>{
		final boolean isPush;
		final E item;
		final AtomicReference<Offer<E>> partner = new AtomicReference<Offer<E>>();

		Offer(boolean isPush, E item) {
			this.isPush = isPush;
			this.item = item;
		}
	}
}
