/*
 * Lets Apache HttpClient open TLS sockets through a caller-built SSLContext, whose key and trust
 * managers then govern the handshake; both overrides fetch that context's socket factory on each
 * call.
 */
package com.valviria.mxrental.mobilexpressrentallib;

import java.io.IOException;
import java.net.Socket;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;

import javax.net.ssl.SSLContext;

import org.apache.http.conn.ssl.SSLSocketFactory;

/**
 * An Apache HttpClient SSL socket factory whose sockets come from the given SSLContext.
 */
public class CustomSSLSocketFactory extends SSLSocketFactory {
    private final SSLContext mySslContext;

    public CustomSSLSocketFactory(SSLContext sslContext) throws KeyManagementException,
            NoSuchAlgorithmException, KeyStoreException, UnrecoverableKeyException {
        // The parent needs a truststore argument; the overrides below never use what it builds
        // from it.
        super((KeyStore) null);
        mySslContext = sslContext;
    }

    @Override
    public Socket createSocket() throws IOException {
        return mySslContext.getSocketFactory().createSocket();
    }

    @Override
    public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {
        // Layers TLS over an already connected socket; autoClose closes that socket along with the
        // TLS one.
        return mySslContext.getSocketFactory().createSocket(socket, host, port, autoClose);
    }
}
