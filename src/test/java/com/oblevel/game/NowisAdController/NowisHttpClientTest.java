/*
 * Runs a local HTTP server from the JDK and checks NowisHttpClient end to end: POST when params
 * are given, GET otherwise, and the reply body handed to the handler. The server's view of each
 * request and each reply go into blocking queues, so the test can wait on the client's background
 * threads.
 */
package com.oblevel.game.NowisAdController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class NowisHttpClientTest {

	@Test
	public void requestsReachTheServerAndRepliesTheHandler() throws Exception {
		BlockingQueue<String> seen = new LinkedBlockingQueue<>();
		// Port 0 lets the system pick a free port, which is read back below.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			// One line per request: method, query and body; a missing query prints as null.
			seen.add(exchange.getRequestMethod() + " " + exchange.getRequestURI().getQuery() + " " + body);
			byte[] reply = "ad_code=pub".getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, reply.length);
			exchange.getResponseBody().write(reply);
			exchange.close();
		});
		server.start();
		String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/stat";
		try {
			BlockingQueue<String> replies = new LinkedBlockingQueue<>();
			NowisHttpClient client = new NowisHttpClient();
			client.setResponseHandler(replies::add);

			// Aimed at a closed port: the failure is only printed and adds nothing to either
			// queue, as the last poll checks.
			client.sendHttpRequest("http://127.0.0.1:1/closed", "");
			client.sendHttpRequest(url, "game_id=g&action=launch&");
			// The params travel in the body and the url has no query, hence the null.
			assertEquals("POST null game_id=g&action=launch&", seen.poll(5, TimeUnit.SECONDS));
			assertEquals("ad_code=pub", replies.poll(5, TimeUnit.SECONDS));

			client.sendHttpRequest(url + "?game_id=g", "");
			// Empty params make a GET with an empty body, which leaves the trailing space.
			assertEquals("GET game_id=g ", seen.poll(5, TimeUnit.SECONDS));
			assertEquals("ad_code=pub", replies.poll(5, TimeUnit.SECONDS));
			assertNull(replies.poll(500, TimeUnit.MILLISECONDS));
		} finally {
			server.stop(0);
		}
	}
}
