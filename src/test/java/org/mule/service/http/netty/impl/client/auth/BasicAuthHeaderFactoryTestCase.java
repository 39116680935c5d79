/*
 * Checks the two phases of the Basic authentication header factory. A preemptive factory returns a
 * header on its first call. A non-preemptive one returns null first and the header on its second
 * call. Both report finished only after they have produced the header.
 */
package org.mule.service.http.netty.impl.client.auth;

import static org.hamcrest.MatcherAssert.assertThat;
import static org.hamcrest.Matchers.is;
import static org.hamcrest.Matchers.notNullValue;
import static org.hamcrest.Matchers.nullValue;
import static org.hamcrest.Matchers.startsWith;

import io.qameta.allure.Issue;

import org.junit.Test;
import org.mule.tck.junit4.AbstractMuleTestCase;

@Issue("W-15867900")
public class BasicAuthHeaderFactoryTestCase extends AbstractMuleTestCase {

  private static final String TEST_USER = "testUser";
  private static final String TEST_PASSWORD = "ThisIsASecret";

  @Test
  public void newPreemptiveIsNotFinished() {
    BasicAuthHeaderFactory factory = new BasicAuthHeaderFactory(true, TEST_USER, TEST_PASSWORD);

    // A freshly built factory has not finished before any call to getNextHeader, whatever its
    // preemptive flag.
    assertThat(factory.hasFinished(), is(false));
  }

  @Test
  public void newNonPreemptiveIsNotFinished() {
    BasicAuthHeaderFactory factory = new BasicAuthHeaderFactory(false, TEST_USER, TEST_PASSWORD);

    assertThat(factory.hasFinished(), is(false));
  }

  @Test
  public void preemptiveReturnsTheHeaderInFirstCallAndBecomesFinished() {
    BasicAuthHeaderFactory factory = new BasicAuthHeaderFactory(true, TEST_USER, TEST_PASSWORD);

    // Null is passed as the argument, so in preemptive mode the header is produced without any
    // prior response being supplied.
    String header = factory.getNextHeader(null);
    assertThat(header, notNullValue());

    assertThat(factory.hasFinished(), is(true));
  }

  @Test
  public void nonPreemptiveReturnsTheHeaderInSecondCallAndThenBecomesFinished() {
    BasicAuthHeaderFactory factory = new BasicAuthHeaderFactory(false, TEST_USER, TEST_PASSWORD);

    // In non-preemptive mode the first call gives no header and leaves the factory unfinished, so
    // a caller would send the first attempt without credentials.
    String firstHeader = factory.getNextHeader(null);
    assertThat(firstHeader, nullValue());
    assertThat(factory.hasFinished(), is(false));

    String secondHeader = factory.getNextHeader(null);
    assertThat(secondHeader, notNullValue());
    // Only the "Basic " scheme prefix is checked here, not the encoded credentials that follow it.
    assertThat(secondHeader, startsWith("Basic "));

    assertThat(factory.hasFinished(), is(true));
  }
}
