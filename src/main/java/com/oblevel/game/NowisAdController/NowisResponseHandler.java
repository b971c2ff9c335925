/*
 * Callback for reply bodies, called on the request's own thread.
 */
package com.oblevel.game.NowisAdController;

/**
 * Gets the body of a reply that NowisHttpClient received.
 */
public interface NowisResponseHandler {
	void handle(String data);
}
