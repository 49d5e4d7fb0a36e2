/*
 * Stack contract; LockFreeStack returns null from pop and peek when empty.
 */
package data_structures;

public interface IStack<E> {
	void push(E item);
	E pop();
	E peek();
	boolean isEmpty();
}
