/* Stand-in for the host runtime's API type CaseInsensitiveMultiMap, written for this project so its code compiles and runs: only the members this project calls. */
package org.mule.runtime.http.api.domain;

import static java.util.Locale.ROOT;

import org.mule.runtime.api.util.MultiMap;

/**
 * A {@link MultiMap} of strings whose key lookups ignore case, as needed for HTTP header names.
 */
public class CaseInsensitiveMultiMap extends MultiMap<String, String> {

  private final boolean normaliseKeys;

  /**
   * @param normaliseKeys {@code true} to store keys in lower case; {@code false} to keep the case of the first put.
   */
  public CaseInsensitiveMultiMap(boolean normaliseKeys) {
    this.normaliseKeys = normaliseKeys;
  }

  @Override
  protected Object indexKey(Object key) {
    return key instanceof String ? ((String) key).toLowerCase(ROOT) : key;
  }

  @Override
  protected String storedKey(String key) {
    return normaliseKeys && key != null ? key.toLowerCase(ROOT) : key;
  }

  @Override
  protected MultiMap<String, String> newEmptyInstance() {
    return new CaseInsensitiveMultiMap(normaliseKeys);
  }
}
