/*
 * Every createSocket overload passes its arguments to the platform's default HTTPS socket factory.
 * It then runs the socket that factory returns through enableTls12 before handing it back. Cipher
 * suite queries go straight to that factory. The only state is the delegate, taken once when the
 * instance is built.
 */
package com.weldalia.shellynb.volley;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * Wraps the default SSL socket factory and enables TLSv1.2 on every socket it creates, because
 * older Android versions support TLSv1.2 without enabling it.
 */
public class Tls12SocketFactory extends SSLSocketFactory {

    private static final String TLS_V12 = "TLSv1.2";

    /**
     * Read once in the constructor, so a default factory set on HttpsURLConnection afterwards does
     * not reach this instance.
     */
    private final SSLSocketFactory delegate;

    public Tls12SocketFactory() {
        delegate = HttpsURLConnection.getDefaultSSLSocketFactory();
    }

    @Override
    public String[] getDefaultCipherSuites() {
        return delegate.getDefaultCipherSuites();
    }

    @Override
    public String[] getSupportedCipherSuites() {
        return delegate.getSupportedCipherSuites();
    }

    @Override
    public Socket createSocket() throws IOException {
        // The no-argument form gives an unconnected socket, so its protocols are set before any
        // connect.
        return enableTls12(delegate.createSocket());
    }

    @Override
    public Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException {
        // Layers TLS over the already connected socket s; autoClose decides whether closing the
        // returned socket also closes s.
        return enableTls12(delegate.createSocket(s, host, port, autoClose));
    }

    @Override
    public Socket createSocket(String host, int port) throws IOException {
        return enableTls12(delegate.createSocket(host, port));
    }

    @Override
    public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
        return enableTls12(delegate.createSocket(host, port, localHost, localPort));
    }

    @Override
    public Socket createSocket(InetAddress host, int port) throws IOException {
        return enableTls12(delegate.createSocket(host, port));
    }

    @Override
    public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
        return enableTls12(delegate.createSocket(address, port, localAddress, localPort));
    }

    /**
     * Adds TLSv1.2 to the protocols already enabled, when the socket supports it.
     */
    private Socket enableTls12(Socket socket) {
        // A socket that is not an SSLSocket is returned unchanged.
        if (socket instanceof SSLSocket) {
            SSLSocket sslSocket = (SSLSocket) socket;
            // A socket that cannot speak TLSv1.2 keeps its enabled list untouched, since
            // setEnabledProtocols rejects names the socket does not support.
            if (Arrays.asList(sslSocket.getSupportedProtocols()).contains(TLS_V12)) {
                // LinkedHashSet keeps the enabled order and appends TLSv1.2 last; for example,
                // [TLSv1] becomes [TLSv1, TLSv1.2].
                Set<String> protocols = new LinkedHashSet<>(Arrays.asList(sslSocket.getEnabledProtocols()));
                // add returns false when TLSv1.2 is already enabled, so the socket is reconfigured
                // only when the list actually grows.
                if (protocols.add(TLS_V12)) {
                    sslSocket.setEnabledProtocols(protocols.toArray(new String[0]));
                }
            }
        }
        return socket;
    }
}
