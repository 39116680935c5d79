/*
 * Checks the callback that the feedable entity runs on downstream cancellation: it runs once when
 * a data subscription is cancelled, never on normal completion, and an exception it throws does
 * not escape cancel().
 */
package org.mule.service.http.test.netty.impl.message.content;

import static org.mule.service.http.netty.impl.message.content.NettyFeedableHttpEntity.UNKNOWN_CONTENT_LENGTH;

import io.qameta.allure.Issue;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.mockito.Mockito;
import org.mockito.junit.jupiter.MockitoExtension;
import org.mule.runtime.http.api.domain.entity.EntitySubscription;
import org.mule.service.http.netty.impl.message.content.NettyFeedableHttpEntity;
import org.mule.service.http.test.common.AbstractHttpTestCase;

@ExtendWith(MockitoExtension.class)
class NettyFeedableHttpEntityTestCase extends AbstractHttpTestCase {

  @Test
  @Issue("W-20084343")
  void onDownstreamCancelledCallbackInvokedWhenSubscriptionClosed() {
    // A mock lets the test check whether, and how often, the entity ran the callback.
    Runnable onDownstreamCancelled = Mockito.mock(Runnable.class);

    NettyFeedableHttpEntity entity = new NettyFeedableHttpEntity(UNKNOWN_CONTENT_LENGTH, onDownstreamCancelled);

    // The no-op consumer only opens a subscription so there is something to cancel.
    EntitySubscription subscription = entity.onData(data -> {
    });
    subscription.cancel();

    // verify without a count expects exactly one run.
    Mockito.verify(onDownstreamCancelled).run();
  }

  @Test
  @Issue("W-20084343")
  void onDownstreamCancelledCallbackNotInvokedOnNormalCompletion() {
    Runnable onDownstreamCancelled = Mockito.mock(Runnable.class);

    NettyFeedableHttpEntity entity = new NettyFeedableHttpEntity(UNKNOWN_CONTENT_LENGTH, onDownstreamCancelled);

    // Completing without ever subscribing must not count as a downstream cancellation.
    entity.complete();

    Mockito.verify(onDownstreamCancelled, Mockito.never()).run();
  }

  @Test
  @Issue("W-20084343")
  void onDownstreamCancelledCallbackExceptionIsSwallowed() {
    Runnable onDownstreamCancelled = Mockito.mock(Runnable.class);
    Mockito.doThrow(new RuntimeException("Callback failed")).when(onDownstreamCancelled).run();

    NettyFeedableHttpEntity entity = new NettyFeedableHttpEntity(UNKNOWN_CONTENT_LENGTH, onDownstreamCancelled);

    EntitySubscription subscription = entity.onData(data -> {
    });

    // If the callback's exception propagated out of cancel(), the test would fail here before
    // reaching the verify below.
    subscription.cancel();

    // The callback still ran, so its exception was raised and then swallowed.
    Mockito.verify(onDownstreamCancelled).run();
  }
}
