/*
 * Holds the server, port, SSL flag, app id and key that StaticFunctions.initializeSpeechKit passes
 * to SpeechKit.initialize.
 */
package me.dahi.core.engine;

public class SpeechKitInfo {

	protected String server;
	protected int port;
	protected boolean ssl;
	protected String app_id;
	protected byte[] key;
	public SpeechKitInfo(String server, int port, boolean ssl, String app_id, byte[] key) {
		this.server = server;
		this.port = port;
		this.ssl = ssl;
		this.app_id = app_id;
		this.key = key;
	}
}
