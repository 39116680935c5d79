/* Stand-in for the host runtime's test kit type of this name: a system property set around each test. */
package org.mule.tck.junit4.rule;

import org.junit.rules.ExternalResource;

/**
 * Sets a system property before each test and gives back its previous value afterwards.
 */
public class SystemProperty extends ExternalResource {

  private final String name;
  private final String value;
  private String previous;

  public SystemProperty(String name, String value) {
    this.name = name;
    this.value = value;
  }

  @Override
  protected void before() {
    previous = System.setProperty(name, value);
  }

  @Override
  protected void after() {
    if (previous == null) {
      System.clearProperty(name);
    } else {
      System.setProperty(name, previous);
    }
  }
}
