/* Stand-in for the host runtime's test kit type of this name: the base class of this project's tests. */
package org.mule.tck.junit4;

/**
 * Base class of the tests. It ties its subclasses to no test engine, so JUnit 4 and JUnit 5 tests can extend it alike.
 */
public abstract class AbstractMuleTestCase {

}
