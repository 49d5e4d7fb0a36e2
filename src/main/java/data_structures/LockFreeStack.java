/*
 * Lock-free linked stack whose top node is held in a ScalableCAS; push and pop retry
 * compare-and-set on top until it succeeds. When the CAS type needs registered access, a thread
 * calls registerThread first so its id sits in a thread-local for every scalable call, and
 * deregisterThread clears it.
 */
package data_structures;

import garrolio.ScalableCAS;

public class LockFreeStack<E> implements IStack<E>, TestableDataStructure<E>{
	private ScalableCAS<Node<E>> top;
	ThreadLocal<Integer> threadID;
	
	public LockFreeStack() throws InstantiationException, IllegalAccessException{
		this(ScalableCAS.class);
	}
	
	public LockFreeStack(Class< ? extends ScalableCAS> casType) throws InstantiationException, IllegalAccessException{
		// top starts null, so a new stack is empty
		top = casType.newInstance();
		if(top.isRequiresRegisteredAccess()){
			threadID = new ThreadLocal<>();
		}
	}
	
	@Override
	public int registerThread() {
		int ret = top.registerThread();
		if(top.isRequiresRegisteredAccess()){
			threadID.set(ret);
		}
		return ret;
	}
	
	@Override
	public void deregisterThread(int tID) {
		top.deregisterThread(tID);
		if(top.isRequiresRegisteredAccess()){
			threadID.remove();
		}
	}
	
	@Override
	public ScalableCAS.Stats getStats() {
		return top.getStats();
	}

	@Override
	public Class<? extends ScalableCAS> getCasType() {
		return top.getClass();
	}
	
	@Override
	public void push(E item) {
		Node<E> oldHead;
		Node<E> newHead = new Node<E>(item);
		int myID = 0;
		if(top.isRequiresRegisteredAccess()){
			// Only filled by registerThread, so that call must come first.
			myID = threadID.get();
		}
		do {
			oldHead=top.scalableGet(myID);
			// Relinked on every retry because top may have moved since the failed CAS.
			newHead.next=oldHead;
		}while(!top.scalableCompareAndSet(myID,oldHead,newHead));
		
	}

	@Override
	public E pop() {
		Node<E> oldHead;
		Node<E> newHead;
		int myID = 0;
		if(top.isRequiresRegisteredAccess()){
			myID = threadID.get();
		}
		do {
			oldHead = top.scalableGet(myID);
			// A null top means empty, so pop returns null rather than throwing.
			if(oldHead == null) {
				return null;
			}
			newHead = oldHead.next;
		}while(!top.scalableCompareAndSet(myID, oldHead, newHead));
		
		// The successful CAS unlinked oldHead, so its item is this pop's result.
		return oldHead.item;
	}

	@Override
	public E peek() {
		Node<E> head = top.scalableGet();
		return head == null ? null : head.item;
	}
	
	@Override
	public boolean isEmpty() {
		if(top.scalableGet() == null){
			return true;
		}
		return false;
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

}
