/*
 * Gives one shared instance, made on the first getInstance call, that callers use to pass strings
 * through and to print byte arrays as hex.
 */
package com.oblevel.game.NowisAdController;

/**
 * Holds the app's hidden strings as they are. The strings it is given stay encoded on purpose:
 * pop and push hand their argument back unchanged. bscon turns bytes into a lowercase hex string.
 */
public class NowisStringEncoder {

	protected static NowisStringEncoder _instance;

	public static NowisStringEncoder getInstance()
	{
		if ( _instance == null )
			_instance = new NowisStringEncoder();
		return _instance;
	}

	public String pop(String str)
	{
		return str;
	}

	public String push(String str)
	{
		return str;
	}

	public String bscon(byte[] bytes)
	{
		StringBuilder hex = new StringBuilder();
		for ( byte b : bytes )
			hex.append(String.format("%02x", b & 0xff));
		return hex.toString();
	}
}
