/*
 * Calls channelActive and channelInactive on the connection counter handler with a mocked context
 * to raise and lower its count, then times waitForConnectionsToBeClosed with
 * TestUtils.measuringNanoseconds. The wait must last at least the timeout while a connection is
 * open, and return at once when the count is zero or the timeout is zero. It must also end soon
 * after the last channel goes inactive, and stop when the waiting thread is interrupted.
 */
package org.mule.service.http.test.netty.impl.server;

import io.netty.channel.ChannelHandlerContext;
import io.qameta.allure.Issue;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.hamcrest.MatcherAssert;
import org.hamcrest.Matchers;
import org.junit.Rule;
import org.junit.Test;
import org.mockito.Mock;
import org.mockito.junit.MockitoJUnit;
import org.mockito.junit.MockitoRule;
import org.mule.runtime.api.util.concurrent.Latch;
import org.mule.service.http.netty.impl.server.ConnectionsCounterHandler;
import org.mule.service.http.test.common.AbstractHttpTestCase;
import org.mule.service.http.test.netty.utils.TestUtils;

@Issue("W-15867731")
public class ConnectionsCounterHandlerTestCase extends AbstractHttpTestCase {

  private static final long HALF_SECOND_IN_NANOS = TimeUnit.MILLISECONDS.toNanos(500);
  private static final long TWO_SECONDS_IN_NANOS = TimeUnit.SECONDS.toNanos(2);
  /**
   * A single shared worker runs the wait in the test that needs another thread to close the last
   * channel.
   */
  private static final ExecutorService executorService = Executors.newFixedThreadPool(1);

  @Rule
  public MockitoRule mockitoRule = MockitoJUnit.rule();

  @Mock
  private ChannelHandlerContext ctx;

  private final ConnectionsCounterHandler handler = new ConnectionsCounterHandler();

  @Test
  public void waitsWhenAChannelIsActive() throws Exception {
    // With one open connection and a half-second timeout, the wait can only end by timing out, so
    // it takes at least 500,000,000 ns.
    long timeoutNanos = HALF_SECOND_IN_NANOS;
    handler.channelActive(ctx);

    long nanosElapsed = TestUtils.measuringNanoseconds(
                                                       () -> handler.waitForConnectionsToBeClosed("server", timeoutNanos, TimeUnit.NANOSECONDS));

    MatcherAssert.assertThat(nanosElapsed, Matchers.greaterThanOrEqualTo(timeoutNanos));
  }

  @Test
  public void doesNotWaitWhenNoChannelIsActive() throws Exception {
    int numberOfConnections = 10;
    for (int i = 0; i < numberOfConnections; i++) {
      handler.channelActive(ctx);
    }
    for (int i = 0; i < numberOfConnections; i++) {
      handler.channelInactive(ctx);
    }

    // Ten opens matched by ten closes leave the count at zero, so even a seven-day timeout must
    // return in under half a second.
    long nanosElapsed =
        TestUtils.measuringNanoseconds(() -> handler.waitForConnectionsToBeClosed("server", 7, TimeUnit.DAYS));

    MatcherAssert.assertThat(nanosElapsed, Matchers.lessThan(HALF_SECOND_IN_NANOS));
  }

  @Test
  public void lastChannelInactiveCallbackUnblocksTheWait() throws Exception {
    handler.channelActive(ctx);
    // The latch makes sure the clock is running before the sleep starts, so the measured time
    // includes the full half second.
    Latch timeMeasurementStarted = new Latch();
    Future<Long> elapsedNanosFuture =
        executorService.submit(() -> TestUtils.measuringNanoseconds(() -> {
          timeMeasurementStarted.release();
          handler.waitForConnectionsToBeClosed("server", 7, TimeUnit.DAYS);
        }));

    timeMeasurementStarted.await();
    Thread.sleep(TimeUnit.NANOSECONDS.toMillis(HALF_SECOND_IN_NANOS));
    // Closing the only active channel drops the count to zero, which should release the waiting
    // worker.
    handler.channelInactive(ctx);

    MatcherAssert.assertThat(elapsedNanosFuture.get(), Matchers.greaterThanOrEqualTo(HALF_SECOND_IN_NANOS));
    // The two-second upper bound shows the wait ended because of the close, not the seven-day
    // timeout.
    MatcherAssert.assertThat(elapsedNanosFuture.get(), Matchers.lessThan(TWO_SECONDS_IN_NANOS));
  }

  @Test
  public void zeroTimeoutMeansNoWait() throws Exception {
    handler.channelActive(ctx);

    Long elapsedNanos =
        TestUtils.measuringNanoseconds(() -> handler.waitForConnectionsToBeClosed("server", 0, TimeUnit.SECONDS));

    MatcherAssert.assertThat(elapsedNanos, Matchers.lessThan(HALF_SECOND_IN_NANOS));
  }

  @Test
  public void interruptingTheThreadUnblocksTheWait() throws Exception {
    handler.channelActive(ctx);
    Thread thread = new Thread(() -> handler.waitForConnectionsToBeClosed("server", 7, TimeUnit.DAYS));
    thread.start();

    // The wait is set to seven days, so a join in under half a second shows the interrupt ended
    // it.
    thread.interrupt();
    long nanosElapsed = TestUtils.measuringNanoseconds(thread::join);

    MatcherAssert.assertThat(nanosElapsed, Matchers.lessThan(HALF_SECOND_IN_NANOS));
  }

  @Test
  public void waitLessThanOneMillisecond() throws Exception {
    handler.channelActive(ctx);
    // 999,999 ns, one short of a millisecond.
    long lessThanOneMillisecondInNanos = TimeUnit.MILLISECONDS.toNanos(1) - 1;

    long nanosElapsed =
        TestUtils.measuringNanoseconds(() -> handler.waitForConnectionsToBeClosed("server", lessThanOneMillisecondInNanos,
                                                                                  TimeUnit.NANOSECONDS));

    // The wait must still last the full sub-millisecond timeout rather than being treated as no
    // wait at all.
    MatcherAssert.assertThat(nanosElapsed, Matchers.greaterThanOrEqualTo(lessThanOneMillisecondInNanos));
  }

}
