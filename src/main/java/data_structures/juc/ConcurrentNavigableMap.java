package data_structures.juc;

import java.util.NavigableMap;
import java.util.NavigableSet;

/**
 * A {@link ConcurrentMap} supporting {@link java.util.NavigableMap} operations,
 * and recursively so for its navigable sub-maps.
 *
 * @param <K> the type of keys maintained by this map
 * @param <V> the type of mapped values
 */
public interface ConcurrentNavigableMap<K, V> extends ConcurrentMap<K, V>, NavigableMap<K, V> {
    /**
     * @throws ClassCastException {@inheritDoc}
     * @throws NullPointerException if {@code fromKey} or {@code toKey} is null
     * @throws IllegalArgumentException {@inheritDoc}
     */
    ConcurrentNavigableMap<K, V> subMap(K fromKey, boolean fromInclusive, K toKey, boolean toInclusive);

    /**
     * @throws ClassCastException {@inheritDoc}
     * @throws NullPointerException if {@code toKey} is null
     * @throws IllegalArgumentException {@inheritDoc}
     */
    ConcurrentNavigableMap<K, V> headMap(K toKey, boolean inclusive);

    /**
     * @throws ClassCastException {@inheritDoc}
     * @throws NullPointerException if {@code fromKey} is null
     * @throws IllegalArgumentException {@inheritDoc}
     */
    ConcurrentNavigableMap<K, V> tailMap(K fromKey, boolean inclusive);

    /**
     * @throws ClassCastException {@inheritDoc}
     * @throws NullPointerException if {@code fromKey} or {@code toKey} is null
     * @throws IllegalArgumentException {@inheritDoc}
     */
    ConcurrentNavigableMap<K, V> subMap(K fromKey, K toKey);

    /**
     * @throws ClassCastException {@inheritDoc}
     * @throws NullPointerException if {@code toKey} is null
     * @throws IllegalArgumentException {@inheritDoc}
     */
    ConcurrentNavigableMap<K, V> headMap(K toKey);

    /**
     * @throws ClassCastException {@inheritDoc}
     * @throws NullPointerException if {@code fromKey} is null
     * @throws IllegalArgumentException {@inheritDoc}
     */
    ConcurrentNavigableMap<K, V> tailMap(K fromKey);

    /**
     * Returns a reverse order view of the mappings contained in this map.
     * The descending map is backed by this map, so changes to the map are
     * reflected in the descending map, and vice-versa.  If either map is
     * modified while an iteration over a collection view of either map
     * is in progress (except through the iterator's own {@code remove}
     * operation), the results of the iteration are undefined.
     *
     * <p>The returned map has an ordering equivalent to
    {@link java.util.Collections#reverseOrder(java.util.Comparator) Collections.reverseOrder(comparator())}.
     * The expression {@code m.descendingMap().descendingMap()} returns a
     * view of {@code m} essentially equivalent to {@code m}.
     *
     * @return a reverse order view of this map
     */
    @Override
    ConcurrentNavigableMap<K, V> descendingMap();

    /**
     * Returns a {@link NavigableSet} view of the keys contained in this map.
     * The set's iterator returns the keys in ascending order.
     * The ascending key set is backed by the map, so changes to the map are
     * reflected in the set, and vice-versa.
     * If the map is modified while an iteration over the set is in progress
     * (except through the iterator's own {@code remove} operation),
     * the results of the iteration are undefined.
     * The set supports element removal, which removes the corresponding
     * mapping from the map, via the {@code Iterator.remove},
     * {@code Set.remove}, {@code removeAll}, {@code retainAll}, and
     * {@code clear} operations. It does not support the
     * {@code add}/{@code addAll} operations.
     *
     * <p>The view's {@code iterator} is a <i>weakly consistent</i>
     * iterator that will never throw {@link java.util.ConcurrentModificationException},
     * and guarantees to traverse elements as they existed upon construction
     * of the iterator, and may (but is not guaranteed to) reflect any
     * modifications subsequent to construction.
     *
     * @return a navigable set view of the keys in this map
     */
    @Override
    NavigableSet<K> navigableKeySet();

    /**
     * Returns a {@link NavigableSet} view of the keys contained in this map.
     * The set's iterator returns the keys in ascending order.
     * The ascending key set is backed by the map, so changes to the map are
     * reflected in the set, and vice-versa.  If the map is modified while an
     * iteration over the set is in progress (except through the iterator's own
     * {@code remove} operation), the results of the iteration are undefined.
     * The set supports element removal, which removes the corresponding
     * mapping from the map, via the {@code Iterator.remove}, {@code Set.remove},
     * {@code removeAll}, {@code retainAll} and {@code clear} operations.
     * It does not support the {@code add} or {@code addAll} operations.
     *
     * <p>The view's {@code iterator} is a <i>weakly consistent</i>
     * iterator that will never throw {@link java.util.ConcurrentModificationException},
     * and guarantees to traverse elements as they existed upon construction
     * of the iterator, and may (but is not guaranteed to) reflect any
     * modifications subsequent to construction.
     *
     * <p>This method is equivalent to method {@code navigableKeySet}.
     *
     * @return a navigable set view of the keys in this map
     */
    @Override
    NavigableSet<K> keySet();

    /**
     * @return a reverse order navigable set view of the keys in this map
     */
    @Override
    NavigableSet<K> descendingKeySet();
}
