package org.mule.service.http.test.common;

import org.mule.tck.junit4.AbstractMuleTestCase;

/**
 * Base class of the service's tests, for JUnit 4 and JUnit 5 tests alike.
 */
public abstract class AbstractHttpTestCase extends AbstractMuleTestCase {

}
