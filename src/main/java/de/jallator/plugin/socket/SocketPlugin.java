/*
 * Exposes TLS-over-TCP sockets to Cordova JavaScript through the actions create, sendStr,
 * sendBytes, read and close. Each execute call runs on a new thread of its own, and the result is
 * delivered later through the callback context. create stores a SecureTcpSocket in a shared
 * synchronized map under a new integer id. The other actions take that id as their first argument.
 * Outgoing data is UTF-8 text or Base64, and data that is read comes back as Base64.
 */
package de.jallator.plugin.socket;

import android.util.Base64;
import android.util.Pair;

import java.io.IOException;
import java.nio.charset.Charset;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SocketPlugin extends CordovaPlugin {
	private enum SocketType {
		SECURE_TLS
	}

	/**
	 * Maps socket id to socket; all worker threads share it. An entry is removed only by a close
	 * that succeeds.
	 */
	private Map<Integer, Pair<Socket, SocketType>> mSockets = Collections.synchronizedMap(new HashMap<Integer, Pair<Socket, SocketType>>());

	/**
	 * Incremented before use, so the first id is 1.
	 */
	private int socketIdCounter = 0;

	@Override
	public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
		// Returning true right away tells Cordova the action was accepted. Because each call gets
		// its own thread, calls on the same socket id may run concurrently.
		Thread t = new Thread(new ExecWorker(action, args, callbackContext));
		t.start();

		return true;
	}

	private class ExecWorker implements Runnable {
		private String action;
		private JSONArray args;
		CallbackContext callbackContext;

		public ExecWorker(String action, JSONArray args, CallbackContext callbackContext) {
			this.action = action;
			this.args = args;
			this.callbackContext = callbackContext;
		}

		@Override
		public void run() {
			try {
				if (action.equals("create")) { // create socket
					JSONObject options = args.getJSONObject(0);

					// If the "tls" key is missing this stays false, and create then fails with
					// "Unsupported type".
					boolean tls = false;
					try {
						tls = options.getBoolean("tls");
					} catch (JSONException ignored) {
						// ignore missing key 'tls'
					}

					// A missing "type" key throws here, outside the inner try, so the outer
					// handler reports it as an argument error.
					if (options.getString("type").equals("tcp") && tls) {
						boolean insecureTls = false;

						try {
							insecureTls = options.getBoolean("insecureTls");
						} catch (JSONException ignored) {
						}

						try {
							SecureTcpSocket socket = new SecureTcpSocket(options.getString("host"), options.getInt("port"), insecureTls);

							int socketId;
							// The increment and the insert share one lock, so two concurrent
							// creates can never get the same id.
							synchronized (mSockets) {
								socketId = ++socketIdCounter;
								mSockets.put(Integer.valueOf(socketId), new Pair<Socket, SocketType>(socket, SocketType.SECURE_TLS));
							}
							callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, socketId));
						} catch (JSONException e) {
							callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR, "Argument error: " + e.getMessage()));
						} catch (Exception e) {
							// Connection, handshake, host-name and TLS setup failures all end here
							// and return the exception message.
							callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR, e.getMessage()));
						}
					} else { // only TCP with TLS is supported
						callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR, "Unsupported type"));
					}
				} else if (action.equals("sendStr")) { // send data
					Pair<Socket, SocketType> sockInfo = mSockets.get(Integer.valueOf(args.getInt(0)));
					Socket socket = sockInfo == null ? null : sockInfo.first;
					if (socket == null) {
						callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR, "Invalid socket id"));
					} else {
						switch (sockInfo.second) {
							case SECURE_TLS: {
								SecureTcpSocket sock = (SecureTcpSocket) socket;
								int sentLen;
								try {
									// The reported length is the UTF-8 byte count, not the
									// character count; for example, "é" sends 2 bytes.
									sentLen = sock.send(args.getString(1).getBytes(Charset.forName("UTF-8")));
									callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, sentLen));
								} catch (IOException e) {
									callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR, e.getMessage()));
								}
							}
						}
					}
				} else if (action.equals("sendBytes")) { // send data
					Pair<Socket, SocketType> sockInfo = mSockets.get(Integer.valueOf(args.getInt(0)));
					Socket socket = sockInfo == null ? null : sockInfo.first;
					if (socket == null) {
						callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR, "Invalid socket id"));
					} else {
						switch (sockInfo.second) {
							case SECURE_TLS: {
								SecureTcpSocket sock = (SecureTcpSocket) socket;
								int sentLen;
								try {
									// The payload comes in as Base64 so that binary data can cross
									// the JSON bridge. The result counts decoded bytes; for
									// example, "AAEC" sends 3.
									sentLen = sock.send(Base64.decode(args.getString(1), Base64.DEFAULT));
									callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, sentLen));
								} catch (IOException e) {
									callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR, e.getMessage()));
								}
							}
						}
					}
				} else if (action.equals("read")) { // read data
					Pair<Socket, SocketType> sockInfo = mSockets.get(Integer.valueOf(args.getInt(0)));
					Socket socket = sockInfo == null ? null : sockInfo.first;
					if (socket == null) {
						callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR, "Invalid socket id"));
					} else {
						switch (sockInfo.second) {
							case SECURE_TLS: {
								SecureTcpSocket sock = (SecureTcpSocket) socket;
								byte[] data;
								try {
									data = sock.read();
									// NO_WRAP keeps line breaks out of the string, and an empty
									// read gives an empty string.
									callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, Base64.encodeToString(data, Base64.NO_WRAP)));
								} catch (IOException e) {
									callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR, e.getMessage()));
								}
							}
						}
					}
				} else if (action.equals("close")) { // close socket
					Pair<Socket, SocketType> sockInfo = mSockets.get(Integer.valueOf(args.getInt(0)));
					Socket socket = sockInfo == null ? null : sockInfo.first;
					if (socket == null) {
						callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR, "Invalid socket id"));
					} else {
						switch (sockInfo.second) {
							case SECURE_TLS:
								SecureTcpSocket sock = (SecureTcpSocket) socket;
								try {
									// The entry is removed only after close succeeds; if close
									// throws, the id stays registered.
									sock.close();
									mSockets.remove(Integer.valueOf(args.getInt(0)));
									callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, args.getInt(0)));
								} catch (IOException e) {
									callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR, e.getMessage()));
								}
								break;
							default:
								break;
						}
					}
				} else {
					// Any action name other than the five handled above gets this error.
					callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR, "Invalid action"));
				}
			} catch (JSONException e) {
				callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR, "Argument error: " + e.getMessage()));
			}
		}
	}
}
