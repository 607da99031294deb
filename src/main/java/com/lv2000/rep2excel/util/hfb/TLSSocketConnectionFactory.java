/*
 * Wraps another SSLSocketFactory. The cipher-suite queries are passed straight through to it.
 * Every createSocket variant has the wrapped factory build the socket, then enables on it all
 * protocols that socket reports as supported before returning it.
 */
package com.lv2000.rep2excel.util.hfb;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;

import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * Socket factory for Java 1.6: hands on to the given socket factory
 * and enables on each socket every protocol the JVM supports, since 1.6
 * leaves TLS 1.1 and 1.2 off.
 */
public class TLSSocketConnectionFactory extends SSLSocketFactory {

    private final SSLSocketFactory factory;

    public TLSSocketConnectionFactory(SSLSocketFactory factory) {
        this.factory = factory;
    }

    private Socket enableAllProtocols(Socket socket) {
        // The cast expects the wrapped factory to return SSLSocket instances; any other socket
        // type ends in ClassCastException.
        SSLSocket sslSocket = (SSLSocket) socket;
        // The list is taken from the socket itself, so it covers only protocols that socket's
        // implementation supports.
        sslSocket.setEnabledProtocols(sslSocket.getSupportedProtocols());
        return sslSocket;
    }

    @Override
    public String[] getDefaultCipherSuites() {
        return factory.getDefaultCipherSuites();
    }

    @Override
    public String[] getSupportedCipherSuites() {
        return factory.getSupportedCipherSuites();
    }

    @Override
    public Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException {
        // This layered variant puts TLS over an already connected socket, and autoClose decides
        // whether closing the TLS socket also closes s.
        return enableAllProtocols(factory.createSocket(s, host, port, autoClose));
    }

    @Override
    public Socket createSocket(String host, int port) throws IOException {
        return enableAllProtocols(factory.createSocket(host, port));
    }

    @Override
    public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
        return enableAllProtocols(factory.createSocket(host, port, localHost, localPort));
    }

    @Override
    public Socket createSocket(InetAddress host, int port) throws IOException {
        return enableAllProtocols(factory.createSocket(host, port));
    }

    @Override
    public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
        return enableAllProtocols(factory.createSocket(address, port, localAddress, localPort));
    }
}
