/* Stand-in for the host runtime's API type MultiMap, written for this project so its code compiles and runs: only the members this project calls. */
package org.mule.runtime.api.util;

import static java.util.Collections.emptyList;
import static java.util.Collections.unmodifiableList;
import static java.util.Collections.unmodifiableSet;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;

/**
 * Maps each key to a list of values, keeping keys and values in insertion order. {@link #put(Object, Object)} adds a value
 * and never replaces the earlier ones.
 */
public class MultiMap<K, V> {

  private static final MultiMap<?, ?> EMPTY = new MultiMap<>().toImmutableMultiMap();

  /** Index key (see {@link #indexKey(Object)}) to entry. */
  private final Map<Object, Entry<K, V>> entries = new LinkedHashMap<>();
  private boolean immutable;

  public MultiMap() {}

  /**
   * @return a shared empty map that can't be modified.
   */
  @SuppressWarnings("unchecked")
  public static <K, V> MultiMap<K, V> emptyMultiMap() {
    return (MultiMap<K, V>) EMPTY;
  }

  /**
   * The key under which {@code key} is indexed. Subclasses may override it to merge keys (e.g. ignoring case).
   */
  protected Object indexKey(Object key) {
    return key;
  }

  /**
   * The key stored (and returned by {@link #keySet()}) when {@code key} is first put.
   */
  protected K storedKey(K key) {
    return key;
  }

  /**
   * A new empty map of the same kind, used by {@link #toImmutableMultiMap()}.
   */
  protected MultiMap<K, V> newEmptyInstance() {
    return new MultiMap<>();
  }

  /**
   * Adds {@code value} to the values of {@code key}.
   *
   * @return the first value the key had before, or {@code null}.
   */
  public V put(K key, V value) {
    checkMutable();
    Entry<K, V> entry = entries.computeIfAbsent(indexKey(key), k -> new Entry<>(storedKey(key)));
    V previous = entry.values.isEmpty() ? null : entry.values.get(0);
    entry.values.add(value);
    return previous;
  }

  /**
   * Adds every value to the values of {@code key}.
   */
  public void putAll(K key, Collection<? extends V> values) {
    for (V value : values) {
      put(key, value);
    }
  }

  /**
   * Adds every value of every key of {@code other}.
   */
  public void putAll(MultiMap<? extends K, ? extends V> other) {
    for (Entry<? extends K, ? extends V> entry : other.entries.values()) {
      putAll(entry.key, entry.values);
    }
  }

  /**
   * @return the first value of {@code key}, or {@code null} if absent.
   */
  public V get(Object key) {
    Entry<K, V> entry = entries.get(indexKey(key));
    return entry == null || entry.values.isEmpty() ? null : entry.values.get(0);
  }

  /**
   * @return every value of {@code key}, in insertion order; empty if absent. The list can't be modified.
   */
  public List<V> getAll(K key) {
    Entry<K, V> entry = entries.get(indexKey(key));
    return entry == null ? emptyList() : unmodifiableList(new ArrayList<>(entry.values));
  }

  public boolean containsKey(Object key) {
    return entries.containsKey(indexKey(key));
  }

  /**
   * @return the keys, in insertion order. The set can't be modified.
   */
  public Set<K> keySet() {
    Set<K> keys = new LinkedHashSet<>();
    for (Entry<K, V> entry : entries.values()) {
      keys.add(entry.key);
    }
    return unmodifiableSet(keys);
  }

  /**
   * @return the number of keys.
   */
  public int size() {
    return entries.size();
  }

  public boolean isEmpty() {
    return entries.isEmpty();
  }

  /**
   * @return a copy of this map that can't be modified.
   */
  public MultiMap<K, V> toImmutableMultiMap() {
    MultiMap<K, V> copy = newEmptyInstance();
    copy.putAll(this);
    copy.immutable = true;
    return copy;
  }

  private void checkMutable() {
    if (immutable) {
      throw new UnsupportedOperationException("This MultiMap can't be modified");
    }
  }

  private Map<Object, List<V>> valuesByIndex() {
    Map<Object, List<V>> result = new LinkedHashMap<>();
    entries.forEach((index, entry) -> result.put(index, entry.values));
    return result;
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj) {
      return true;
    }
    if (!(obj instanceof MultiMap)) {
      return false;
    }
    return valuesByIndex().equals(((MultiMap<?, ?>) obj).valuesByIndex());
  }

  @Override
  public int hashCode() {
    return valuesByIndex().hashCode();
  }

  /**
   * One entry renders as {@code MultiMap{[name=[value]]}}.
   */
  @Override
  public String toString() {
    StringJoiner joiner = new StringJoiner(", ", "MultiMap{[", "]}");
    for (Entry<K, V> entry : entries.values()) {
      joiner.add(entry.key + "=" + entry.values);
    }
    return joiner.toString();
  }

  private static final class Entry<K, V> {

    private final K key;
    private final List<V> values = new ArrayList<>();

    private Entry(K key) {
      this.key = key;
    }
  }

  /**
   * A {@link MultiMap} of strings.
   */
  public static class StringMultiMap extends MultiMap<String, String> {

    public StringMultiMap() {}

    @Override
    protected MultiMap<String, String> newEmptyInstance() {
      return new StringMultiMap();
    }
  }
}
