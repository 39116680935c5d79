/*
 * Tests the server's configurable limits on how many headers a request or response may carry, both
 * set through system properties. setUp builds and starts a TLS Netty server on a dynamic port and
 * registers two handlers. Each test first checks the default limit, then sets the property and
 * calls the matching refresh method so the static limit is re-read. It then sends a request
 * through the TLS test client and checks the outcome. Finally it clears the property and refreshes
 * again, because the limits are static state shared by every test in the JVM.
 */
package org.mule.service.http.test.netty.impl.server;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.hamcrest.MatcherAssert.assertThat;
import static org.hamcrest.Matchers.containsString;
import static org.hamcrest.Matchers.equalTo;
import static org.hamcrest.Matchers.is;
import static org.junit.Assert.assertTrue;
import static org.mule.runtime.http.api.HttpConstants.HttpStatus.REQUEST_TOO_LONG;
import static org.mule.service.http.netty.impl.server.NettyHttp1ResponseReadyCallback.getMaxServerResponseHeaders;
import static org.mule.service.http.netty.impl.server.NettyHttp1ResponseReadyCallback.refreshMaxServerResponseHeaders;
import static org.mule.service.http.netty.impl.server.util.HttpListenerRegistry.getMaxServerRequestHeaders;
import static org.mule.service.http.netty.impl.server.util.HttpListenerRegistry.refreshMaxServerRequestHeaders;

import io.netty.handler.ssl.SslContext;
import io.qameta.allure.Issue;

import java.net.InetSocketAddress;
import java.util.Collections;
import java.util.concurrent.ExecutionException;

import org.apache.commons.io.IOUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Rule;
import org.junit.Test;
import org.mule.runtime.api.util.MultiMap.StringMultiMap;
import org.mule.runtime.http.api.domain.message.response.HttpResponse;
import org.mule.runtime.http.api.server.HttpServer;
import org.mule.service.http.netty.impl.server.AcceptedConnectionChannelInitializer;
import org.mule.service.http.netty.impl.server.NettyHttpServer;
import org.mule.service.http.netty.impl.server.util.HttpListenerRegistry;
import org.mule.service.http.test.netty.tck.ExecutorRule;
import org.mule.service.http.test.netty.utils.TestHttp2RequestHandler;
import org.mule.service.http.test.netty.utils.TestUtils;
import org.mule.service.http.test.netty.utils.client.TestSSLNettyClient;
import org.mule.tck.junit4.rule.DynamicPort;

public class NettyHttpServerHeaderLimitTestCase
{

    /**
     * A class-level rule, so one executor outlives every test and can be handed to both the client
     * rule and the server's channel initializer.
     */
    @ClassRule
    public static ExecutorRule executorRule = new ExecutorRule();

    /**
     * Built anew in setUp and stopped and disposed in tearDown, so each test gets its own server.
     */
    private HttpServer server;
    /**
     * The limit both getters must report while neither property is set.
     */
    private static final int MAX_NUM_HEADERS_DEFAULT = 100;
    /**
     * Setting this key alone is not enough; the refresh call that follows is what makes the getter
     * report the new value.
     */
    private static final String MAX_SERVER_REQUEST_HEADERS_KEY = "mule.http.MAX_SERVER_REQUEST_HEADERS";
    private static final String MAX_SERVER_RESPONSE_HEADERS_KEY = "mule.http.MAX_SERVER_RESPONSE_HEADERS";

    @Rule
    public DynamicPort serverPort = new DynamicPort("serverPort");

    /**
     * This field's initializer reads serverPort, so serverPort must stay declared above it; JUnit
     * builds rule fields in declaration order.
     */
    @Rule
    public TestSSLNettyClient testClient = new TestSSLNettyClient("localhost", serverPort.getNumber(), executorRule.getExecutor());

    @Before
    public void setUp() throws Exception
    {
        // The same registry instance is passed to both the builder and the channel initializer.
        HttpListenerRegistry listenerRegistry = new HttpListenerRegistry();
        SslContext serverSslContext = TestUtils.createServerSslContext();
        this.server = NettyHttpServer.builder()
                .withName("test-server")
                .withServerAddress(new InetSocketAddress(serverPort.getNumber()))
                .withHttpListenerRegistry(listenerRegistry)
                .withSslContext(serverSslContext)
                .withShutdownTimeout(() -> 5000L)
                .withClientChannelHandler(new AcceptedConnectionChannelInitializer(listenerRegistry, "test-server", true,
                        30000, 10000L, serverSslContext, executorRule.getExecutor()))
                .build();

        // The server is started before any handler is registered.
        server.start();
        server.addRequestHandler("/path", new TestHttp2RequestHandler());
        // Registered only for GET; neither test sends a request to this path.
        server.addRequestHandler(Collections.singleton("GET"), "/only-get", new TestHttp2RequestHandler());
    }

    @After
    public void tearDown()
    {
        server.stop().dispose();
    }

    @Issue("W-15642768")
    @Test
    public void testMaxServerRequestHeaders() throws Exception
    {
        // Validate default value
        assertThat(getMaxServerRequestHeaders(), equalTo(MAX_NUM_HEADERS_DEFAULT));

        // Update the system property
        System.setProperty(MAX_SERVER_REQUEST_HEADERS_KEY, "5");
        refreshMaxServerRequestHeaders();

        // There are six headers against a limit of five, so the request is one header over the
        // limit.
        StringMultiMap headers = new StringMultiMap();
        headers.put("testheader1", "testvalue1");
        headers.put("testheader2", "testvalue2");
        headers.put("testheader3", "testvalue3");
        headers.put("testheader4", "testvalue4");
        headers.put("testheader5", "testvalue5");
        headers.put("testheader6", "testvalue6");
        // The request should be refused with REQUEST_TOO_LONG, and its body should carry the text
        // asserted below.
        HttpResponse response = testClient.sendGet("/path", headers);
        String resp = IOUtils.toString(response.getEntity().getContent(), UTF_8);

        assertThat(getMaxServerRequestHeaders(), equalTo(5));
        assertThat(response.getStatusCode(), is(REQUEST_TOO_LONG.getStatusCode()));
        assertThat(resp, containsString("Request entity too large"));

        // Clearing the property and refreshing restores the default of 100, which the other test
        // asserts before it sets its own property.
        System.clearProperty(MAX_SERVER_REQUEST_HEADERS_KEY);
        refreshMaxServerRequestHeaders();
    }

    @Issue("W-15642768")
    @Test
    public void testMaxServerResponseHeaders() throws Exception
    {
        // Validate default value
        assertThat(getMaxServerResponseHeaders(), equalTo(MAX_NUM_HEADERS_DEFAULT));

        // With a limit of one, the handler's reply is expected to fail the response-header check.
        System.setProperty(MAX_SERVER_RESPONSE_HEADERS_KEY, "1");
        refreshMaxServerResponseHeaders();
        assertThat(getMaxServerResponseHeaders(), equalTo(1));

        try
        {
            // A rejected response surfaces as an ExecutionException whose cause is an
            // IllegalArgumentException carrying the limit message.
            testClient.sendGet("/path");
        }
        catch (ExecutionException e)
        {
            assertTrue(e.getCause() instanceof IllegalArgumentException);
            assertThat(e.getCause().getMessage(), containsString("Exceeded max server response headers limit"));
        }
        // Cleanup runs after the try block whether or not an exception was thrown.
        System.clearProperty(MAX_SERVER_RESPONSE_HEADERS_KEY);

        refreshMaxServerResponseHeaders();
    }

}
