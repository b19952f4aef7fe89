/*
 * Opens one TLS client connection to a host and port in the constructor and exposes it as the
 * abstract Socket type. The insecure flag picks the socket factory: the platform default, or a
 * context whose trust manager performs no certificate checks. Only the default path also checks
 * the host name. Later calls to send, read and close all use the socket kept in mSocket.
 */
package de.jallator.plugin.socket;

import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.Arrays;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

public class SecureTcpSocket extends Socket {
	/**
	 * Assigned only after the handshake and any host-name check have succeeded.
	 */
	private java.net.Socket mSocket;

	public SecureTcpSocket(String host, int port, boolean insecure)
			throws IOException, NoSuchAlgorithmException,
			KeyManagementException {
		SSLSocketFactory sf;

		if (insecure) {
			sf = createInsecureSocketFactory();
		} else {
			sf = (SSLSocketFactory) SSLSocketFactory.getDefault();
		}
		java.net.Socket socket = sf.createSocket(host, port);
		// forces the TLS handshake
		SSLSession session = ((SSLSocket) socket).getSession();
		// If the host name does not match, the socket is closed before the exception is thrown, so
		// the open connection does not outlive the failed constructor.
		if (!insecure && !HttpsURLConnection.getDefaultHostnameVerifier().verify(host, session)) {
			socket.close();
			throw new SSLPeerUnverifiedException("Host name '" + host + "' does not match the server certificate");
		}
		this.mSocket = socket;
	}

	private SSLSocketFactory createInsecureSocketFactory() throws KeyManagementException, NoSuchAlgorithmException {
		TrustManager[] trustAllCerts = new TrustManager[]{
				new X509TrustManager() {
					@Override
					public X509Certificate[] getAcceptedIssuers() {
						return new X509Certificate[0];
					}

					@Override
					public void checkClientTrusted(X509Certificate[] certs, String authType) {
					}

					@Override
					public void checkServerTrusted(X509Certificate[] certs, String authType) {
					}
				}
		};

		SSLContext sslContext = SSLContext.getInstance("TLSv1.2");
		sslContext.init(null, trustAllCerts, new SecureRandom());

		return sslContext.getSocketFactory();
	}

	/**
	 * A new buffered stream wraps the socket output on each call and is flushed before returning.
	 * size() counts the bytes written through that wrapper, so the result equals data.length; for
	 * example, a five-byte array returns 5.
	 */
	public int send(byte[] data) throws IOException {
		DataOutputStream output = new DataOutputStream(
				new BufferedOutputStream(this.mSocket.getOutputStream()));
		output.write(data);
		output.flush();
		return output.size();
	}

	/**
	 * Blocks until some bytes arrive, then returns at most 1024 of them, trimmed to the length
	 * read. End of stream (-1) or an unconnected or closed socket gives an empty array.
	 */
	public byte[] read() throws IOException {
		if (this.mSocket.isConnected() && !this.mSocket.isClosed()) {
			DataInputStream input = new DataInputStream(this.mSocket.getInputStream());
			byte[] buf = new byte[1024];
			int len = input.read(buf);

			if (len <= 0) {
				return new byte[0];
			} else {
				return Arrays.copyOfRange(buf, 0, len);
			}
		} else {
			return new byte[0];
		}
	}

	public void close() throws IOException {
		this.mSocket.close();
	}
}
