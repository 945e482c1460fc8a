/*
 * Provides a client socket that identifies itself by name to a server before any other traffic
 * flows. Every socket operation is forwarded to a wrapped socket, which is a plain Socket or one
 * from the SSL provider's factory. Once that socket is connected, initNamedTransfer writes the
 * name and reads a one-byte status reply. Constructors that take a remote address connect at once
 * and run this exchange right away. The no-address constructor defers it until connect is called.
 */
package com.mitevik.lib.io;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketException;
import java.nio.channels.SocketChannel;

/****************************************************
 Socket that is initialized with an name of the client or server.
 
 Specific behavior (compared to standard Socket):
 All socket operations are forwarded to a wrapped socket. When the
 connection is set up, communication is initialized by sending the name of
 the client over the socket. One byte is sent back from the server confirming
 the communication is established. In case the corresponding server socket
 is not configured an IOException is thrown.
 
****************************************************/
public class NamedSocket extends Socket {

    /** Wrapped socket of this instance */
    private Socket mWrappedSocket;
    /** Name to be used to create communication */
    private String mName;
    /** if communication shall be initialized or not */
    private boolean mDoInitialize;
    
    /** return codes */
    public final static int NAMED_SOCKET_ACCEPTED = 0;
    /**
     * Status byte sent back when the server has no socket registered under the sent name;
     * initNamedTransfer turns it into an IOException.
     */
    public final static int NAMED_SOCKET_NOT_FOUND = 1;
    /**
     * Status byte for a server-side failure while setting up the named communication; it also ends
     * in an IOException.
     */
    public final static int NAMED_SOCKET_INIT_ERROR = 2;
    
    //*************************************
    // constructors of standard socket
    //*************************************

    public NamedSocket(String aName, SSLFactoryProvider aSSLProvider) throws IOException {
        // A non-null provider yields a socket from its SSL factory, and null gives a plain Socket;
        // either way the socket is still unconnected here.
        if (aSSLProvider != null) {
            mWrappedSocket = aSSLProvider.getSSLSocketFactory().createSocket();
        }
        else {
            mWrappedSocket = new Socket();
        }
        mName = aName;
        // Connecting this socket is left to the caller, so the flag makes connect run the name
        // exchange once the wrapped socket is connected.
        mDoInitialize = true;
    }
    
    /**
     * The wrapped socket is already connected when its constructor returns, so the exchange has to
     * run before this constructor ends.
     */
    public NamedSocket(InetAddress aAddress, int aPort, String aName, 
            SSLFactoryProvider aSSLProvider) throws IOException {
        if (aSSLProvider != null) {
            mWrappedSocket = aSSLProvider.getSSLSocketFactory().createSocket(aAddress, aPort);
        }
        else {
            mWrappedSocket = new Socket(aAddress, aPort);
        }
        mName = aName;
        // mName must be set before this call because the exchange writes it. If the exchange
        // fails, the wrapped socket is closed and the exception leaves the constructor, so the
        // caller never holds an open half-initialized socket.
        initNamedTransferOrClose();
    }
    
    public NamedSocket(InetAddress aAddress, int aPort, 
            InetAddress aLocalAddress, int aLocalPort, String aName, 
            SSLFactoryProvider aSSLProvider) throws IOException {
        if (aSSLProvider != null) {
            mWrappedSocket = aSSLProvider.getSSLSocketFactory().createSocket(aAddress, aPort, 
                    aLocalAddress, aLocalPort);
        }
        else {
            mWrappedSocket = new Socket(aAddress, aPort, aLocalAddress, aLocalPort);
        }
        mName = aName;
        initNamedTransferOrClose();
    }
    
    /**
     * aProperty is passed on as the remote host string to the factory or to Socket.
     */
    public NamedSocket(String aProperty, int aPort, String aName,
            SSLFactoryProvider aSSLProvider) throws IOException {
        if (aSSLProvider != null) {
            mWrappedSocket = aSSLProvider.getSSLSocketFactory().createSocket(aProperty, aPort);
        }
        else {
            mWrappedSocket = new Socket(aProperty, aPort);
        }
        mName = aName;
        initNamedTransferOrClose();
    }
    
    public NamedSocket(String aProperty, int aPort, InetAddress aLocalAddress, 
            int aLocalPort, String aName, 
            SSLFactoryProvider aSSLProvider) throws IOException {
        if (aSSLProvider != null) {
            mWrappedSocket = aSSLProvider.getSSLSocketFactory().createSocket(aProperty, aPort, 
                    aLocalAddress, aLocalPort);
        }
        else {
            mWrappedSocket = new Socket(aProperty, aPort, aLocalAddress, aLocalPort);
        }
        mName = aName;
        initNamedTransferOrClose();
    } 
    
    /*
     * connects the wrapped socket and initializes the named communication
     * if required.
     */
    @Override
    public void connect(SocketAddress aEndpoint) throws IOException {
       
        // The wrapped socket must be connected first, because the name exchange reads and writes
        // its streams.
        this.mWrappedSocket.connect(aEndpoint);
        
        // Once construction succeeds the flag is true for every constructor: the no-address one
        // sets it directly, and the others set it inside initNamedTransfer.
        if (mDoInitialize) {
            initNamedTransfer();
        }        
    }

    @Override
    public void connect(SocketAddress aEndpoint, int aTimeout) throws IOException {
        
        // The timeout only limits the TCP connect. The status read in initNamedTransfer is
        // governed by the wrapped socket's SO_TIMEOUT, which blocks without limit when it is 0.
        this.mWrappedSocket.connect(aEndpoint, aTimeout);
        
        if (mDoInitialize) {
            initNamedTransfer();
        }
    }    
    
    /** runs initNamedTransfer and closes the wrapped socket if it fails */
    private void initNamedTransferOrClose() throws IOException {
        try {
            initNamedTransfer();
        } catch (IOException e) {
            // The close error is swallowed so the caller sees the handshake failure and not a
            // secondary one.
            try {
                // Without this close, the connected wrapped socket would leak, since a throwing
                // constructor returns no reference that could close it.
                mWrappedSocket.close();
            } catch (IOException ignored) {
                // keep the original exception
            }
            throw e;
        }
    }

    /** sends name of this socket for initialization */
    private void initNamedTransfer() throws IOException {
        mDoInitialize = true;
        
        // The DataOutputStream is not closed, because closing a socket's output stream closes the
        // socket itself.
        DataOutputStream oos = new DataOutputStream(getOutputStream());        
        
        // writeUTF sends a two-byte length followed by modified UTF-8 bytes; for example "abc"
        // goes out as 0x00 0x03 'a' 'b' 'c'. A name that encodes to more than 65535 bytes throws
        // UTFDataFormatException, and a null name throws NullPointerException.
        oos.writeUTF(mName);
        // The flush makes sure the name reaches the server before the thread blocks waiting for
        // its reply.
        oos.flush();
        
        // read blocks for one byte and returns 0 to 255, or -1 if the server closed the stream
        // without replying.
        int code = getInputStream().read();
        switch (code) {
            case (NAMED_SOCKET_ACCEPTED): {
                return;
            }
            case (NAMED_SOCKET_NOT_FOUND):  {
                // Host and port come from the forwarders, so the message names the wrapped
                // socket's peer.
                throw new IOException("Named server socket to " 
                        + getInetAddress().getCanonicalHostName() + ":" + getPort() 
                        + " with name " + mName + " not found");
            }
            case (NAMED_SOCKET_INIT_ERROR): {
                throw new IOException("Error during init of communication to " 
                        + getInetAddress().getCanonicalHostName() + ":" + getPort() 
                        + " with name " + mName);
            }
            // This case catches -1 at end of stream as well as any status above 2, and the raw
            // code is appended to the message.
            default: {
                throw new IOException("Unknown initialization code to " 
                        + getInetAddress().getCanonicalHostName() + ":" + getPort() 
                        + " with name " + mName + ": " + code);
            }                
        }
    }
    
    //*************************************
    // forwarders to mWrappedSocket
    //*************************************

    @Override
    public void bind(SocketAddress aBindpoint) throws IOException {
        // Binding must happen before connect, so the local address is fixed on the same socket
        // that later carries the name.
        mWrappedSocket.bind(aBindpoint);
    }

    @Override
    public InetAddress getInetAddress() {
        // Every state and address query below reports the wrapped socket, which holds the real
        // connection.
        return mWrappedSocket.getInetAddress();
    }

    @Override
    public InetAddress getLocalAddress() {
        return mWrappedSocket.getLocalAddress();
    }

    @Override
    public int getPort() {
        return mWrappedSocket.getPort();
    }

    @Override
    public int getLocalPort() {
        return mWrappedSocket.getLocalPort();
    }

    @Override
    public SocketAddress getRemoteSocketAddress() {
        return mWrappedSocket.getRemoteSocketAddress();
    }

    @Override
    public SocketAddress getLocalSocketAddress() {
        return mWrappedSocket.getLocalSocketAddress();
    }

    @Override
    public SocketChannel getChannel() {
        return mWrappedSocket.getChannel();
    }

    @Override
    public InputStream getInputStream() throws IOException {
        // The status byte has already been consumed by initNamedTransfer, so callers read only
        // data that follows the handshake.
        return mWrappedSocket.getInputStream();
    }

    @Override
    public OutputStream getOutputStream() throws IOException {
        // Data written here follows the length-prefixed name sent during initialization.
        return mWrappedSocket.getOutputStream();
    }

    @Override
    public void setTcpNoDelay(boolean on) throws SocketException {
        mWrappedSocket.setTcpNoDelay(on);
    }

    @Override
    public boolean getTcpNoDelay() throws SocketException {
        return mWrappedSocket.getTcpNoDelay();
    }

    @Override
    public void setSoLinger(boolean on, int linger) throws SocketException {
        mWrappedSocket.setSoLinger(on, linger);
    }

    @Override
    public int getSoLinger() throws SocketException {
        return mWrappedSocket.getSoLinger();
    }

    @Override
    public void sendUrgentData(int data) throws IOException {
        mWrappedSocket.sendUrgentData(data);
    }

    @Override
    public void setOOBInline(boolean on) throws SocketException {
        mWrappedSocket.setOOBInline(on);
    }

    @Override
    public boolean getOOBInline() throws SocketException {
        return mWrappedSocket.getOOBInline();
    }

    @Override
    public synchronized void setSoTimeout(int timeout) throws SocketException {
        // The timeout also bounds the status read in initNamedTransfer if it is set before connect
        // on a socket built with the no-address constructor.
        mWrappedSocket.setSoTimeout(timeout);
    }

    @Override
    public synchronized int getSoTimeout() throws SocketException {
        return mWrappedSocket.getSoTimeout();
    }

    @Override
    public synchronized void setSendBufferSize(int size) throws SocketException {
        mWrappedSocket.setSendBufferSize(size);
    }

    @Override
    public synchronized int getSendBufferSize() throws SocketException {
        return mWrappedSocket.getSendBufferSize();
    }

    @Override
    public synchronized void setReceiveBufferSize(int size) throws SocketException {
        mWrappedSocket.setReceiveBufferSize(size);
    }

    @Override
    public synchronized int getReceiveBufferSize() throws SocketException {
        return mWrappedSocket.getReceiveBufferSize();
    }

    @Override
    public void setKeepAlive(boolean on) throws SocketException {
        mWrappedSocket.setKeepAlive(on);
    }

    @Override
    public boolean getKeepAlive() throws SocketException {
        return mWrappedSocket.getKeepAlive();
    }

    @Override
    public void setTrafficClass(int tc) throws SocketException {
        mWrappedSocket.setTrafficClass(tc);
    }

    @Override
    public int getTrafficClass() throws SocketException {
        return mWrappedSocket.getTrafficClass();
    }

    @Override
    public void setReuseAddress(boolean on) throws SocketException {
        mWrappedSocket.setReuseAddress(on);
    }

    @Override
    public boolean getReuseAddress() throws SocketException {
        return mWrappedSocket.getReuseAddress();
    }

    @Override
    public synchronized void close() throws IOException {
        // Closing the wrapped socket also closes any streams obtained through getInputStream and
        // getOutputStream.
        mWrappedSocket.close();
    }

    @Override
    public void shutdownInput() throws IOException {
        mWrappedSocket.shutdownInput();
    }

    @Override
    public void shutdownOutput() throws IOException {
        mWrappedSocket.shutdownOutput();
    }

    @Override
    public String toString() {
        // Log output shows the wrapped plain or SSL socket's description, not a NamedSocket.
        return mWrappedSocket.toString();
    }

    @Override
    public boolean isConnected() {
        return mWrappedSocket.isConnected();
    }

    @Override
    public boolean isBound() {
        return mWrappedSocket.isBound();
    }

    @Override
    public boolean isClosed() {
        return mWrappedSocket.isClosed();
    }

    @Override
    public boolean isInputShutdown() {
        return mWrappedSocket.isInputShutdown();
    }

    @Override
    public boolean isOutputShutdown() {
        return mWrappedSocket.isOutputShutdown();
    }
}
