/*
 * Tests the NTLM warning helper by calling it directly with mocked engines and responses, then
 * reading what the AuthenticationHandler logger emitted. setUp attaches an in-memory appender to
 * that logger and forces WARN level, and tearDown detaches the appender and restores the level, so
 * each test sees only its own events. Each test changes one input, either the engine type or the
 * response status, and checks how many WARN messages were captured and what they say.
 */
package org.mule.service.http.test.netty.impl.client.auth;

import static io.netty.handler.codec.http.HttpResponseStatus.CONTINUE;
import static io.netty.handler.codec.http.HttpResponseStatus.OK;
import static io.netty.handler.codec.http.HttpResponseStatus.UNAUTHORIZED;
import static org.hamcrest.MatcherAssert.assertThat;
import static org.hamcrest.Matchers.containsString;
import static org.hamcrest.Matchers.empty;
import static org.hamcrest.Matchers.hasSize;
import static org.hamcrest.Matchers.is;
import static org.hamcrest.Matchers.startsWith;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;
import static org.mule.runtime.http.api.client.auth.HttpAuthenticationType.BASIC;
import static org.mule.runtime.http.api.client.auth.HttpAuthenticationType.NTLM;
import static org.mule.service.http.netty.impl.client.auth.AuthenticationHandler.warnIfNtlmConfiguredButNotChallenged;

import io.netty.handler.codec.http.HttpResponseStatus;
import io.qameta.allure.Issue;

import java.net.URI;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.LogEvent;
import org.apache.logging.log4j.core.Logger;
import org.apache.logging.log4j.core.appender.AbstractAppender;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.mule.service.http.netty.impl.client.auth.AuthenticationEngine;
import org.mule.service.http.netty.impl.client.auth.AuthenticationHandler;
import org.mule.service.http.test.common.AbstractHttpTestCase;

import reactor.netty.http.client.HttpClientResponse;

/**
 * Verifies the misconfiguration warning emitted in {@link AuthenticationHandler#warnIfNtlmConfiguredButNotChallenged} fires when
 * NTLM auth is configured but the server does not challenge with a 401.
 *
 * <p>
 * These tests call the helper directly rather than through a full HTTP request.
 *
 * <p>
 * Uses an in-memory Log4j {@link AbstractAppender} that is self-contained and only observes events from
 * {@code org.mule.service.http.netty.impl.client.auth.AuthenticationHandler}.
 */
@Issue("W-17651806")
public class AuthenticationHandlerNtlmWarningTestCase extends AbstractHttpTestCase {

  /**
   * Every expected warning starts with this text. The assertion checks only the prefix, so wording
   * after it can change.
   */
  private static final String NTLM_WARN_PREFIX = "NTLM is configured for";
  /**
   * The warning is expected to include this URI's host and port, checked as "host-a:8080".
   */
  private static final URI URI_A = URI.create("http://host-a:8080/foo");

  private CapturingAppender appender;
  private Logger logger;
  /**
   * Saved so tearDown can put the logger back. Otherwise later tests in the same JVM would inherit
   * the forced WARN level.
   */
  private Level originalLevel;

  @Before
  public void setUp() {
    appender = new CapturingAppender();
    // The appender is started before it is attached so it accepts events as soon as it is added.
    appender.start();
    // Cast to the core Logger, because the plain API logger has no addAppender or setLevel.
    logger = (Logger) LogManager.getLogger(AuthenticationHandler.class);
    originalLevel = logger.getLevel();
    logger.setLevel(Level.WARN);
    logger.addAppender(appender);
  }

  @After
  public void tearDown() {
    // Guards against setUp having failed before these fields were assigned.
    if (logger != null && appender != null) {
      logger.removeAppender(appender);
      logger.setLevel(originalLevel);
      appender.stop();
    }
  }

  @Test
  public void warnsWhenNtlmConfiguredAndServerRespondsNon401() {
    // An NTLM engine that has not finished, with a 200 response, must produce exactly one warning
    // naming the host:port and "HTTP 200".
    warnIfNtlmConfiguredButNotChallenged(ntlmEngine(false), responseWithStatus(OK), URI_A);

    List<String> warnings = warnMessages();
    assertThat(warnings, hasSize(1));
    assertThat(warnings.get(0), startsWith(NTLM_WARN_PREFIX));
    assertThat(warnings.get(0), containsString("host-a:8080"));
    assertThat(warnings.get(0), containsString("HTTP 200"));
  }

  @Test
  public void doesNotWarnOn401() {
    // A 401 is the challenge NTLM expects, so nothing should be logged.
    warnIfNtlmConfiguredButNotChallenged(ntlmEngine(false), responseWithStatus(UNAUTHORIZED), URI_A);
    assertThat(warnMessages(), is(empty()));
  }

  @Test
  public void doesNotWarnForBasicAuth() {
    // Same unfinished state and 200 response as the warning case, differing only in type BASIC.
    // This shows the type alone suppresses the warning.
    AuthenticationEngine engine = mock(AuthenticationEngine.class);
    when(engine.getType()).thenReturn(BASIC);
    when(engine.hasFinished()).thenReturn(false);

    warnIfNtlmConfiguredButNotChallenged(engine, responseWithStatus(OK), URI_A);
    assertThat(warnMessages(), is(empty()));
  }

  @Test
  public void doesNotWarnOnInformationalStatus() {
    // 100 Continue is informational, so it must not count as a missing challenge.
    warnIfNtlmConfiguredButNotChallenged(ntlmEngine(false), responseWithStatus(CONTINUE), URI_A);
    assertThat(warnMessages(), is(empty()));
  }

  private static AuthenticationEngine ntlmEngine(boolean finished) {
    AuthenticationEngine engine = mock(AuthenticationEngine.class);
    when(engine.getType()).thenReturn(NTLM);
    when(engine.hasFinished()).thenReturn(finished);
    return engine;
  }

  private static HttpClientResponse responseWithStatus(HttpResponseStatus status) {
    HttpClientResponse response = mock(HttpClientResponse.class);
    when(response.status()).thenReturn(status);
    return response;
  }

  /**
   * Keeps only WARN events, so captures at other levels cannot change the counts.
   * getFormattedMessage gives the text with its parameters filled in.
   */
  private List<String> warnMessages() {
    return appender.events.stream()
        .filter(e -> e.getLevel() == Level.WARN)
        .map(e -> e.getMessage().getFormattedMessage())
        .collect(Collectors.toList());
  }

  private static final class CapturingAppender extends AbstractAppender {

    /**
     * A copy-on-write list, so appends and the test's reads can come from different threads.
     */
    final List<LogEvent> events = new CopyOnWriteArrayList<>();

    CapturingAppender() {
      // identityHashCode of a fresh object gives each instance its own name. The filter and layout
      // are null, and ignoreExceptions is false.
      super("CapturingAppender-" + System.identityHashCode(new Object()), null, null, false, null);
    }

    @Override
    public void append(LogEvent event) {
      // Copied with toImmutable, since Log4j may reuse a mutable event after append returns.
      events.add(event.toImmutable());
    }
  }
}
