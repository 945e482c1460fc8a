/*
 * Lets several logical server sockets, each identified by a string name, share one real listening
 * socket per port or address-and-port. A static table maps that key to a shared MultiServerSocket
 * or MultiSSLServerSocket, and each shared socket owns a multiplexer. The multiplexer's background
 * thread accepts connections on the real socket, reads a UTF name from the client, answers with a
 * one-byte status, and queues the connection under that name. A named socket's accept then waits
 * on the multiplexer until its queue has an entry. Closing the last named socket on a key closes
 * the real socket and removes it from the table.
 */
package com.mitevik.lib.io;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketException;
import java.nio.channels.ServerSocketChannel;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.StringTokenizer;
import java.util.TreeSet;

import javax.net.ssl.SSLServerSocket;

/**
 * Named socket implementation
 *
 */
public class NamedServerSocket
    extends ServerSocket
{

    /**
     * Shared real sockets keyed by getKey, guarded by synchronizing on the table itself. With no
     * bind address and port 8000 the key is "8000"; with a bind address it is that address's host
     * address followed by ":8000".
     */
    private static final Hashtable<String, MultiplexableSocket> SERVER_SOCKETS =
    		new Hashtable<String, MultiplexableSocket>();
    
	// Local port number the socket is bound to.
    private int mPort;    
    
    // Local address
    private InetAddress mBindAddr;

    // Flag set when bind has succeeded.
    private boolean mBound;

    // Flag set when close has been called
    private boolean mClosed;
    
    /**
     * Name clients send to reach this socket; the multiplexer uses it as the key of its open set
     * and pending queues, and openNamedSocket asserts it is not already open on the same shared
     * socket.
     */
    private String mName;
    
    /**
     * Only consulted when this socket is the first on its key; later sockets on the same key reuse
     * whatever shared socket exists, SSL or not.
     */
    private SSLFactoryProvider mSSLFactoryProvider;
    
	/**
	 * Single status bytes written to each client after its name is read: accepted and queued, no
	 * open socket by that name, or the name could not be read.
	 */
	public static final int NAMED_SOCKET_ACCEPTED = 0;
	public static final int NAMED_SOCKET_NOT_FOUND = 1;
	public static final int NAMED_SOCKET_INIT_ERROR = 2;
    
    /**
     * Leaves the socket unbound and unregistered, so isBound is false and the address getters
     * return null or -1 until bind is called.
     */
    public NamedServerSocket(final String name, final SSLFactoryProvider sslFactoryProvider)
    	throws IOException
    {
    	mName = name;
    	mSSLFactoryProvider = sslFactoryProvider;
    }
    
    public NamedServerSocket(final int port, 
    						 final String name, 
    						 final SSLFactoryProvider sslFactoryProvider)
    	throws IOException
    {
        // With a null address, createServerSocket uses the port-only shared-socket constructor, so
        // this backlog of 50 is not passed on.
        this(port, 50, null, name, sslFactoryProvider);
    }
    
    public NamedServerSocket(final int port, 
    						 final int backlog, 
    						 final String name, 
    						 final SSLFactoryProvider sslFactoryProvider)
    	throws IOException
    {
        this(port, backlog, null, name, sslFactoryProvider);
    }
    
    public NamedServerSocket(final int port, 
    						 final int backlog, 
    						 final InetAddress bindAddr,
    						 final String name, 
    						 final SSLFactoryProvider sslFactoryProvider) 
    	throws IOException
    {
        // The base socket created here is never bound by this code; isBound, isClosed and the
        // other overrides report this object's own flags or the shared socket instead.
        super();
        if ((port < 0) || (port > 65535))
        {
            throw new IllegalArgumentException("Port value out of range: " + port);
        }
        mPort = port;
        mBindAddr = bindAddr;
        mName = name;
        mSSLFactoryProvider = sslFactoryProvider;
        // Registers the name right away, so a socket built with a port is already bound when the
        // constructor returns.
        createServerSocket(backlog);
    }    
    
    @Override
    public void bind(
    		final SocketAddress endpoint)
        	throws 
        		IOException
	{
	    bind(endpoint, 50);
	}

    @Override
    public void bind(
    		SocketAddress endpoint, 
    		final int backlog) 
    	throws IOException
	{
	    // Closed and bound checks come first, so a second bind fails instead of registering the
	    // name a second time.
	    if (isClosed())
	    {
	        throw new SocketException("Socket is closed");
	    }
	    if (isBound())
	    {
	        throw new SocketException("Already bound");
	    }
	    
	    if (endpoint == null)
	    {
	        // A null endpoint becomes port 0 on the wildcard address; the wildcard address is
	        // non-null, so the key includes its host address.
	        endpoint = new InetSocketAddress(0);
	    }
	    
	    if (!( endpoint instanceof InetSocketAddress))
	    {
	        throw new IllegalArgumentException("Unsupported address type");
	    }

	    InetSocketAddress epoint = (InetSocketAddress) endpoint;
	    
	    if (epoint.isUnresolved())
	    {
	        throw new SocketException("Unresolved address");
	    }
	    
	    // These must be set before createServerSocket because getKey reads them to find or create
	    // the shared socket.
	    mPort = epoint.getPort();
	    mBindAddr = epoint.getAddress();

	    createServerSocket(backlog);
	}

    @Override
    public InetAddress getInetAddress()
    {
    	// Reads from the shared socket, so after binding to port 0 this reports the real port
    	// while mPort and toString still hold 0.
    	if(!isBound())
    	{
    		return null;
    	}
    	
    	return getServerSocket().getInetAddress();
    }

    @Override
    public int getLocalPort()
    {
    	if(!isBound())
    	{
    		return -1;
    	}
    	
    	return getServerSocket().getLocalPort();
    }
    
    @Override
    public SocketAddress getLocalSocketAddress()
    {
    	if(!isBound())
    	{
    		return null;
    	}
    	
    	return getServerSocket().getLocalSocketAddress();
    }
    
    /**
     * Returns socket name
     */
    public String getName()
    {
    	return mName;
    }

    /**
     * Delegates to the multiplexer, which blocks until a connection that named this socket is
     * queued, the name is closed, or the shared accept fails.
     */
    @Override
    public Socket accept()
    	throws IOException
    {
        if (isClosed())
        {
            throw new SocketException("Socket is closed");
        }
        if (!isBound())
        {
            throw new SocketException("Socket is not bound yet");
        }
        
        MultiplexableSocket serverSocket = (MultiplexableSocket) getServerSocket();
        // The table entry disappears once the last named socket on this key closes, so a null
        // lookup means the shared socket is gone.
        if (serverSocket == null)
        {
       		throw new SocketException("Socket is closed");
        }

        return serverSocket.getMultiplexer().acceptForNamedSocket(this);
	}

	@Override
	public void close() 
		throws IOException
	{
		// mClosed is set before the multiplexer call, so repeated close calls return early even if
		// closeNamedSocket throws.
		if ( isClosed() )
		{
			return;
		}
		mClosed = true;
		
		MultiplexableSocket serverSocket = (MultiplexableSocket) getServerSocket();
		if (serverSocket != null)
		{
			serverSocket.getMultiplexer().closeNamedSocket(this);
		}
	}
	
	  @Override
	  public ServerSocketChannel getChannel()
	  {
	        throw new UnsupportedOperationException();
	  }


	  @Override
	  public boolean isBound()
	  {
	        return mBound;
	  }


	  @Override
	  public boolean isClosed()
	  {
	        return mClosed;
	  }


	  /**
	   * The timeout goes to the shared socket and so affects every named socket on the same key.
	   * When it expires, the multiplexer thread's accept throws, that thread stops, and every
	   * waiting accept caller receives the same exception; the next accept starts a new thread.
	   */
	  @Override
	  public synchronized void setSoTimeout(
	  		final int timeout)
	      	throws
	      		SocketException
	  {
	        if (isClosed())
	        {
	            throw new SocketException("Socket is closed");
	        }	        
	        getServerSocket().setSoTimeout(timeout);
      }


	  @Override
	  public synchronized int getSoTimeout()
	      	throws
	      		IOException
	  {
	        if (isClosed())
	        {
	            throw new SocketException("Socket is closed");
	        }
	        return getServerSocket().getSoTimeout();
	  }


	  @Override
	  public void setReuseAddress(
	  		final boolean on)
	      	throws
	      		SocketException
	  {
	        if (isClosed())
	        {
	            throw new SocketException("Socket is closed");
	        }
	        getServerSocket().setReuseAddress(on);
	  }


	  @Override
	  public boolean getReuseAddress()
	      	throws
	      		SocketException
	  {
	        if (isClosed())
	        {
	            throw new SocketException("Socket is closed");
	        }
	        return getServerSocket().getReuseAddress();
	  }


	  @Override
	  public synchronized void setReceiveBufferSize(
	  		final int size)
	      	throws
	      		SocketException
	  {
	        // The size check runs before the closed check, so a non-positive size fails with
	        // IllegalArgumentException even on a closed socket.
	        if (size <= 0) 
	        {
	            throw new IllegalArgumentException("negative receive size");
	        }
	        if (isClosed())
	        {
	            throw new SocketException("Socket is closed");
	        }
	        
	        getServerSocket().setReceiveBufferSize(size);
	  }
	  
	  @Override
	  public synchronized int getReceiveBufferSize()
	      	throws
	      		SocketException
	  {
	        if (isClosed())
	        {
	            throw new SocketException("Socket is closed");
	        }
	        return getServerSocket().getReceiveBufferSize();
	  }
	  
	  @Override
	  public String toString()
	  {
		  if (!isBound())
		  {
			    return "NamedServerSocket[unbound]";
		  }
		  return "NamedServerSocket[addr=" + mBindAddr +
		    ",localport=" + mPort  +
		    ",name=" + mName +  "]";
	  }
	  
	/**
	 * Looks up or creates the shared socket and registers this name with its multiplexer, all
	 * under the table lock so that two sockets with the same key cannot both create one. If
	 * creation throws, nothing is stored and mBound stays false.
	 */
	private void createServerSocket(
			final int backlog)
		throws IOException 
	{
		synchronized(SERVER_SOCKETS)
		{
			String key = getKey(this);
			MultiplexableSocket serverSocket = SERVER_SOCKETS.get(key);
			
			if(serverSocket == null)
			{
				if(mSSLFactoryProvider != null)
				{
					if(mBindAddr == null)
					{						
						// The port-only constructor passes backlog 0 and a null address, so the
						// factory's createServerSocket(port) is used and the backlog argument is
						// dropped.
						serverSocket = new MultiSSLServerSocket(
							mPort, 
							mSSLFactoryProvider);
					}
					else
					{
						serverSocket = new MultiSSLServerSocket(
							mPort,
							backlog,
							mBindAddr, 
							mSSLFactoryProvider);						
					}
				}
				else
				{
					if(mBindAddr == null)
					{						
						serverSocket = new MultiServerSocket(mPort);
					}
					else
					{
						serverSocket = new MultiServerSocket(mPort, backlog, mBindAddr);						
					}
				}
				SERVER_SOCKETS.put(key, serverSocket);
			}
			
			// openNamedSocket also discards any queue left under this name, such as the closed
			// marker from an earlier socket with the same name.
			serverSocket.getMultiplexer().openNamedSocket(this);
			
			mBound = true;
		}
	}
	
	/**
	 * Returns null when no shared socket is registered under this socket's current key.
	 */
	private ServerSocket getServerSocket()
	{
		synchronized(SERVER_SOCKETS)
		{
			return (ServerSocket) SERVER_SOCKETS.get(getKey(this));
		}
	}
	
	private static String getKey(
			final NamedServerSocket namedSocket)
	{
		return (namedSocket.mBindAddr == null)
			? String.valueOf(namedSocket.mPort) 
			: namedSocket.mBindAddr.getHostAddress() + ":" + namedSocket.mPort;
	}
	
	/**
	 * Gives NamedServerSocket access to the multiplexer owned by either shared-socket class
	 * without knowing which one it has.
	 */
	private interface MultiplexableSocket
	{
		public NamedServerSocketMultiplexer getMultiplexer();
	}

	/**
	 * One per shared socket. All its fields are guarded by its own monitor, and the accept thread
	 * and accept callers hand connections and failures to each other through wait and notifyAll.
	 */
	private static class NamedServerSocketMultiplexer
		implements Runnable
	{
		/**
		 * Names currently open; an incoming connection is queued only if the name it sends is in
		 * this set.
		 */
		private TreeSet<String> mOpenNamedSockets = new TreeSet<String>();
		/**
		 * Per-name FIFO queues holding accepted Sockets and, after a close, the closed marker
		 * string, hence the Object element type.
		 */
		private Hashtable<String, LinkedList<Object>> mPendingClientSockets = new Hashtable<String, LinkedList<Object>>();
		/**
		 * True while a background accept thread is running; the thread itself clears it when the
		 * shared accept fails.
		 */
		private boolean mIsRunning;
		/**
		 * Count of accept callers currently inside wait, used to know when every one of them has
		 * seen mAcceptException.
		 */
		private int mWaitingThreads;
		/**
		 * Failure from the shared accept, rethrown to each waiting caller and cleared by the last
		 * one to leave the wait.
		 */
		private IOException mAcceptException;
		private ServerSocket mExternalSocket;

		/**
		 * Matched with == in acceptForNamedSocket, so the check compares references rather than
		 * contents.
		 */
		private final static String CLOSED_MARKER = "closed";
		/**
		 * Read timeout in milliseconds applied to each accepted client. It bounds how long the
		 * name read can block, and it stays set on the socket handed to the caller.
		 */
		private final static int SOCKET_READ_TIMEOUT = 30000; 

		private NamedServerSocketMultiplexer(
				final ServerSocket externalSocket)
		{
			mExternalSocket = externalSocket;
		}
		
		public synchronized void openNamedSocket(
				final NamedServerSocket namedSocket) 
		{
			assert(!mOpenNamedSockets.contains(namedSocket.getName())) : "Socket already opened";

			mOpenNamedSockets.add(namedSocket.getName());
			mPendingClientSockets.remove(namedSocket.getName());
		}

		/**
		 * Removes the name. If it was the last open one, closes the real socket, which makes the
		 * background accept throw, and drops the table entry. Queued connections nobody claimed
		 * are closed, and the marker is appended so a waiting caller wakes and throws.
		 */
		public synchronized void closeNamedSocket(
				final NamedServerSocket namedSocket) 
			throws IOException
		{
			String name = namedSocket.getName();
			mOpenNamedSockets.remove(name);
			
			if(mOpenNamedSockets.isEmpty())
			{
				// close external socket and remove from cache
				mExternalSocket.close();
				synchronized(SERVER_SOCKETS)
				{
					String key = NamedServerSocket.getKey(namedSocket);
					SERVER_SOCKETS.remove(key);
				}
			}
			
			// With no thread running and no queue for this name, no caller can be waiting on it,
			// so there is nothing to drain or signal.
			if(!mIsRunning && !mPendingClientSockets.containsKey(name))
			{
				return;
			}
			
			LinkedList<Object> sockets = mPendingClientSockets.computeIfAbsent(name, k -> new LinkedList<Object>());
			
			while(!sockets.isEmpty())
			{
				Socket extractedSocket = (Socket) sockets.removeFirst();
                
				try {
					extractedSocket.close();
				} catch (IOException ex) {
					// Ignore
				}
            }

            // Appended after the drain so it is the only entry left; the waiter that removes it
            // throws "Socket is closed" instead of returning a socket.
            sockets.add(CLOSED_MARKER);

            notifyAll();
		}
		
		public synchronized Socket acceptForNamedSocket(
				final NamedServerSocket namedSocket)
			throws IOException
		{
			assert(mOpenNamedSockets.contains(namedSocket.getName())) : "Named socket not opened";
			
			// If no listener thread is running, start one. 
            // Before starting, wait for any previous listener threads to
            // finish waiting on external accept

            if (!mIsRunning) {
                // A previous thread died and callers are still waiting to read its exception;
                // waiting here until the last of them leaves keeps the clear below from hiding the
                // exception from them.
                while (mAcceptException != null && mWaitingThreads > 0) {
                    try {
                        wait();
                    }
                    catch (InterruptedException ex) {
                        // Ignore, await child to finish waiting
                    }
                }
                mAcceptException = null;
                // The monitor was released during the wait above, so another caller may already
                // have started a thread.
                if (!mIsRunning) {
                    // The thread is named after the first caller but serves every name on this
                    // shared socket.
                    new Thread(this, "NamedServerSocket:" + namedSocket.getName()).start();
                    mIsRunning = true;
                }
            }

            String name = namedSocket.getName();
            LinkedList<Object> sockets = mPendingClientSockets.computeIfAbsent(name, k -> new LinkedList<Object>());
            

            // notifyAll wakes waiters for all names, so each waiter rechecks its own queue and
            // goes back to waiting if it is still empty.
            while(sockets.isEmpty())
            {
                IOException e;
                try
                {
                    mWaitingThreads++;
                    wait();
                }
                catch (InterruptedException ex)
                {
                    IOException exception = new IOException("Interrupted during wait");
                    throw exception;
                }
                finally
                {
                    // The last waiter to leave clears the exception and notifies, which releases
                    // callers blocked in the loop above. Example: two callers are waiting when the
                    // accept fails; the first drops the count to 1 and keeps e, the second drops
                    // it to 0, keeps e, clears the field and notifies, and both throw the same
                    // exception.
                    mWaitingThreads--;
                    e = mAcceptException;
                    if (mWaitingThreads == 0)
                    {
                        mAcceptException = null;
                        notifyAll();
                    }
                }

                if (e != null)
                {
                    throw e;
                }
            }

            // FIFO order: connections are handed out in the order the background thread queued
            // them.
            Object sock = sockets.removeFirst();

            if (sock == CLOSED_MARKER)
            {
                throw new SocketException("Socket is closed");
            }

            return (Socket)sock;
		}

		/**
		 * Runs until the shared accept throws. Each client must first send its target name in
		 * DataInput's UTF format, a two-byte length followed by modified UTF-8, and then receives
		 * a single status byte.
		 */
		public void run()
		{
			while(true)
			{
	            // Wait on external accept
	            Socket socket;
	            try
	            {
	            	// MultiSSLServerSocket.accept returns null for a client not on its allowed
	            	// list, so the loop accepts again instead of treating that as a connection.
	            	do
	            	{
	            		socket = mExternalSocket.accept();
	            	}
	            	while (socket == null);
	            	
	                // A failure setting the timeout lands in the same catch as an accept failure
	                // and also ends the thread.
	                socket.setSoTimeout(SOCKET_READ_TIMEOUT);
	            }
	            catch (IOException ioe)
	            {
	            	// setting exception
	                synchronized (NamedServerSocketMultiplexer.this)
	                {
	                    // Handing the exception to waiters and clearing mIsRunning lets every
	                    // blocked accept caller throw it, and lets the next acceptForNamedSocket
	                    // start a new thread.
	                    mAcceptException = ioe;
	                    mIsRunning = false;
	                    NamedServerSocketMultiplexer.this.notifyAll();
	                    // terminate thread
	                    break;
	                }
	            }

	            // reading receiver socket name
	            final String extractedName;
	            try
	            {
	                // The name is read outside the monitor, so a slow client does not block accept
	                // callers, but it does delay the next accept on the shared socket by up to the
	                // 30-second read timeout.
	                DataInputStream dataInputStream = new DataInputStream(socket.getInputStream());
	                extractedName = dataInputStream.readUTF();
	            }
	            catch (IOException ex)
	            {
	                // send INIT_ERROR and drop this client
	                try
	                {
	                    OutputStream outputStream = socket.getOutputStream();
	                    outputStream.write(NamedServerSocket.NAMED_SOCKET_INIT_ERROR);
	                    outputStream.flush();
	                }
	                catch (IOException ioe1)
	                {
	                    // Ignore
	                }
	                
	                // close socket
	                try
	                {
	                    socket.close();
	                }
	                catch (IOException ioe1)
	                {
	                    // Ignore
	                }

	                // continue waiting for further clients
	                continue;
	                
	            }

	            // The open-name check and the queueing happen under the monitor, so a close cannot
	            // run between them.
	            synchronized (NamedServerSocketMultiplexer.this)
	            {
	            	if(mOpenNamedSockets.contains(extractedName))
	                {
	            		LinkedList<Object> queue = 
	            			mPendingClientSockets.computeIfAbsent(extractedName, k -> new LinkedList<Object>());
	            		
	                    try
	                    {
	                        OutputStream outputStream = socket.getOutputStream();
	                        // The socket is queued only after the accepted byte is flushed; if the
	                        // write fails, the client is closed instead of being handed to a
	                        // caller.
	                        outputStream.write(NamedServerSocket.NAMED_SOCKET_ACCEPTED);
	                        outputStream.flush();
	                        // add socket to the end of list with same extractedName
	                        queue.add(socket);
	    		            // Wakes every waiter, including those for other names, which recheck
	    		            // their own queues.
	    		            NamedServerSocketMultiplexer.this.notifyAll();
	                    }
	                    catch (IOException ioe)
	                    {
	                        // Ignore
	                        try
	                        {
	                            socket.close();
	                        }
	                        catch (IOException ioe1)
	                        {
	                            // Ignore
	                        }
		                }
	                }
	                else
	                {
                        // send NOT_FOUND and continue waiting
	                    try
	                    {
	                        OutputStream outputStream = socket.getOutputStream();
	                        outputStream.write(NamedServerSocket.NAMED_SOCKET_NOT_FOUND);
	                        outputStream.flush();
	                    }
	                    catch (IOException ex)
	                    {
	                        // Ignore
	                    }
	                    try
	                    {
	                        socket.close();
	                    }
	                    catch (IOException ex)
	                    {
	                        // Ignore
	                    }
	                }
				}
			}
		}
	}
	
	/**
	 * MultiServerSocket is a standard server socket that contains a multiplexer
	 * for the use of NamedServerSocket.
	 */
	private static class MultiServerSocket
		extends ServerSocket
		implements MultiplexableSocket
	{
		/**
		 * Created after the superclass constructor has bound the socket, and given this socket as
		 * the external socket whose accept it runs.
		 */
		private NamedServerSocketMultiplexer mMultiplexer;

		private MultiServerSocket(final int port)
				throws IOException 
		{
			super(port);
			mMultiplexer = new NamedServerSocketMultiplexer(this);
		}

		private MultiServerSocket(final int port,
				final int backlog, final InetAddress address) 
						throws IOException 
		{
			super(port, backlog, address);
			mMultiplexer = new NamedServerSocketMultiplexer(this);
		}
	
		public NamedServerSocketMultiplexer getMultiplexer() 
		{
			return mMultiplexer;
		}
	}
	
	/**
	 * MultiSSLServerSocket is an SSLServerSocket that contains a multiplexer
	 * similar to MultiServerSocket.
	 */
	private static class MultiSSLServerSocket
			extends SSLServerSocket
			implements MultiplexableSocket
	{
		/**
		 * Wraps a socket from the provider's factory; every overridden method here forwards to it.
		 */
		private NamedServerSocketMultiplexer mMultiplexer;
		private SSLServerSocket mSSLServerSocket;
		/**
		 * Lowercased host names from the provider's comma-separated list; null when the provider
		 * gives no list, which turns the check in accept off.
		 */
		private TreeSet<String> mAllowedSSLClients;
		private String mLocalHostName;

		private MultiSSLServerSocket(final int port,
				final SSLFactoryProvider sslFactoryProvider) 
				throws IOException 
		{
			this(port, 0, null, sslFactoryProvider);
		}

		private MultiSSLServerSocket(final int port,
				final int backlog, final InetAddress address,
				final SSLFactoryProvider sslFactoryProvider) 
				throws IOException 
		{

			assert sslFactoryProvider != null : "Supply SSLFactoryProvider!";

			// Fill allowed clients list, if allowedSSLClients parameter not null
			String allowedSSLClients = sslFactoryProvider.getAllowedSSLClients();

			if (allowedSSLClients != null) 
			{
				mAllowedSSLClients = new TreeSet<String>();
				// Splits on commas only and lowercases each token, so "HostA,hostB" gives hosta
				// and hostb.
				StringTokenizer st = new StringTokenizer(allowedSSLClients, ",");
				while (st.hasMoreTokens()) 
				{
					mAllowedSSLClients.add(st.nextToken().toLowerCase());
				}
			}

			// Get SSL socket
			if (address == null) 
			{
				mSSLServerSocket = (SSLServerSocket) 
					sslFactoryProvider.getSSLServerSocketFactory().createServerSocket(port);
			} 
			else 
			{
				// Only a non-null address uses the three-argument factory call that honours the
				// backlog.
				mSSLServerSocket = (SSLServerSocket) 
					sslFactoryProvider.getSSLServerSocketFactory().createServerSocket(port, backlog, address);
			}

			// We need client authentication
			mSSLServerSocket.setNeedClientAuth(true);

			mMultiplexer = new NamedServerSocketMultiplexer(this);

			// Used in accept as the name of any client that resolves to a loopback name, so the
			// allowed list can name this host.
			mLocalHostName = sslFactoryProvider.getLocalHostName().toLowerCase();
		}

		public NamedServerSocketMultiplexer getMultiplexer() 
		{
			return mMultiplexer;
		}

		@Override
		public void bind(
				final SocketAddress endpoint)
				throws IOException 
		{
			mSSLServerSocket.bind(endpoint);
		}

		@Override
		public void bind(final SocketAddress endpoint, final int backlog)
				throws IOException 
		{
			mSSLServerSocket.bind(endpoint, backlog);
		}

		@Override
		public InetAddress getInetAddress() 
		{
			return mSSLServerSocket.getInetAddress();
		}

		@Override
		public int getLocalPort() {
			return mSSLServerSocket.getLocalPort();
		}

		@Override
		public SocketAddress getLocalSocketAddress() 
		{
			return mSSLServerSocket.getLocalSocketAddress();
		}

		@Override
		public Socket accept() 
				throws IOException 
		{
			// Resolves the client's canonical host name, maps loopback names to the local host
			// name, and closes and returns null for any client not on the allowed list; the
			// multiplexer's accept loop then moves on to the next client.
			Socket socket = mSSLServerSocket.accept();

			// Checking if client is localhost
			String remoteClient = socket.getInetAddress()
					.getCanonicalHostName().toLowerCase();

			if ("127.0.0.1".equals(remoteClient) || "localhost".equals(remoteClient)) 
			{
				// treat a loopback client as the local host name
				remoteClient = mLocalHostName;
			}

			// check client name against allowed clients list
			if (mAllowedSSLClients != null && !mAllowedSSLClients.contains(remoteClient)) 
			{
				socket.close();
				// return null as invalid client handshake
				socket = null;
			}

			return socket;
		}

		@Override
		public void close()
				throws IOException 
		{
			// Closing the wrapped socket makes the multiplexer thread's pending accept throw,
			// which ends that thread.
			mSSLServerSocket.close();
		}

		@Override
		public ServerSocketChannel getChannel() 
		{
			return mSSLServerSocket.getChannel();
		}

		@Override
		public boolean isBound() 
		{
			return mSSLServerSocket.isBound();
		}

		@Override
		public boolean isClosed() 
		{
			return mSSLServerSocket.isClosed();
		}

		@Override
		public synchronized void setSoTimeout(
				final int timeout)
				throws SocketException 
		{
			mSSLServerSocket.setSoTimeout(timeout);
		}

		@Override
		public synchronized int getSoTimeout() 
				throws IOException 
		{
			return mSSLServerSocket.getSoTimeout();
		}

		@Override
		public void setReuseAddress(
				final boolean on)
				throws SocketException 
		{
			mSSLServerSocket.setReuseAddress(on);
		}

		@Override
		public boolean getReuseAddress()
				throws SocketException 
		{
			return mSSLServerSocket.getReuseAddress();
		}

		@Override
		public String toString() 
		{
			return mSSLServerSocket.toString();
		}

		@Override
			public synchronized void setReceiveBufferSize(
			final int size) throws SocketException 
		{
			mSSLServerSocket.setReceiveBufferSize(size);
		}

		@Override
		public synchronized int getReceiveBufferSize()
				throws SocketException 
		{
			return mSSLServerSocket.getReceiveBufferSize();
		}

		@Override
		public String[] getEnabledCipherSuites()
		{
			return mSSLServerSocket.getEnabledCipherSuites();
		}

		@Override
		public void setEnabledCipherSuites(
				final String[] suites)
		{
			mSSLServerSocket.setEnabledCipherSuites(suites);
		}

		@Override
		public String[] getSupportedCipherSuites() 
		{
			return mSSLServerSocket.getSupportedCipherSuites();
		}
		
		@Override
		public String[] getSupportedProtocols() 
		{
			return mSSLServerSocket.getSupportedProtocols();
		}

		@Override
		public String[] getEnabledProtocols() 
		{
			return mSSLServerSocket.getEnabledProtocols();
		}

		@Override
		public void setEnabledProtocols(
				final String[] protocols)
		{
			mSSLServerSocket.setEnabledProtocols(protocols);
		}

		@Override
		public void setNeedClientAuth(
				final boolean need)
		{
			mSSLServerSocket.setNeedClientAuth(need);
		}

		@Override
		public boolean getNeedClientAuth() 
		{
			return mSSLServerSocket.getNeedClientAuth();
		}

		@Override
		public void setWantClientAuth(
				final boolean want)
		{
			mSSLServerSocket.setWantClientAuth(want);
		}

		@Override
		public boolean getWantClientAuth() 
		{
			return mSSLServerSocket.getWantClientAuth();
		}

		@Override
		public void setUseClientMode(
				final boolean mode)
		{
			mSSLServerSocket.setUseClientMode(mode);
		}

		@Override
		public boolean getUseClientMode() 
		{
			return mSSLServerSocket.getUseClientMode();
		}

		@Override
		public void setEnableSessionCreation(
				final boolean flag)
		{
			mSSLServerSocket.setEnableSessionCreation(flag);
		}

		@Override
		public boolean getEnableSessionCreation() 
		{
			return mSSLServerSocket.getEnableSessionCreation();
		}
	}
}
