/*
 * Lets Apache HttpClient open https connections with sockets from a given SSLContext, so that
 * context's key and trust settings govern the handshake.
 */
package com.welmevik.dialer;

import java.io.IOException;
import java.net.Socket;
import java.security.GeneralSecurityException;
import java.security.KeyStore;

import javax.net.ssl.SSLContext;

import org.apache.http.conn.ssl.SSLSocketFactory;

/**
 * An https socket factory whose sockets come from the given SSL context.
 */
public class MySSLSocketFactory extends SSLSocketFactory {

	private final SSLContext sslContext;

	public MySSLSocketFactory(SSLContext context) throws GeneralSecurityException {
		// Only a null key store is passed up, because both overrides below take their sockets from
		// sslContext.
		super((KeyStore) null);
		sslContext = context;
	}

	@Override
	public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {
		return sslContext.getSocketFactory().createSocket(socket, host, port, autoClose);
	}

	@Override
	public Socket createSocket() throws IOException {
		return sslContext.getSocketFactory().createSocket();
	}
}
