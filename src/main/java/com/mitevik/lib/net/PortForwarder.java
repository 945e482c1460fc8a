package com.mitevik.lib.net;

import com.mitevik.lib.io.SimpleLogger;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.Properties;
import java.util.Vector;

/**
 *   Class PortForwarder is used when moving data between sockets.
 *
 *   The class has two uses:
 *     1) A number of listening threads that constantly listens on
 *        sockets and spawns small forwarding threads when connections
 *        are established.
 *     2) The forwarding threads that is started from within the
 *        listening thread when a connect has been established.
 *        These threads are responsible for one end of the
 *        bi-directional socket forwarding.
 */
public class PortForwarder implements Runnable
{
   
   //---------------------------------------------------------------------------
   //--- Constants                                   ---------------------------
   //---------------------------------------------------------------------------
   
   /** The version info */
   private final static String VERSION = "1.5";

   /** Max number of active forwarding threads (also used as listen backlog) */
   private final static int MAX_CONNECTIONS = 20;

   /** Thread type constants */
   private final static int FORWARDING_THREAD = 0;
   /**
    * run() switches on these two values; a thread holding any other type returns at once.
    */
   private final static int LISTENING_THREAD = 1;

   //---------------------------------------------------------------------------
   //--- Static variables                                   ----------------------
   //---------------------------------------------------------------------------
   
   /** Table of allowed client network addresses (each client address is AND'ed
       with the matching element in the Net Mask vector to find if it is allowed
       or not) */
   private static Vector<Integer> sAllowedClientNetAddrs;
   /** Table of allowed client netmasks (each client address is AND'ed
       with the matching element in the Net Mask vector to find if it is allowed
       or not) */
   private static Vector<Integer> sAllowedClientNetMasks;
   /** Table of allowed client ports (as strings with comma-separated port numbers) */
   private static Vector<String> sAllowedPorts;

   /** Current number of active connections */
   private static int sCurrentConnections = 0;

   /** Log writer */
   private static SimpleLogger sLogger;
   
   //---------------------------------------------------------------------------
   //--- Instance variables                                   ------------------
   //---------------------------------------------------------------------------
   
   /** The thread type (listening or forwarding) */
   private int mThreadType;

   /** Source socket (to forward from) */
   private Socket mSourceSocket;
   /** Target socket (to forward to) */
   private Socket mTargetSocket;
   /** Local listening port for this port forwarder */
   private int mListeningPort;
   /** Target address to connect to when a connection is established on the listening port */
   private InetAddress mRouteAddr;
   /** Target port to connect to when a connection is established on the listening port */
   private int mRoutePort;
      
   //---------------------------------------------------------------------------
   //--- Public methods                                   ------------------------
   //---------------------------------------------------------------------------

   /**
    *   Main method which reads the configuration file and starts
    *   the listening threads.
    */
   public static void main(String args[])
   {
      //--- Check arguments ---
      if (args.length < 1)
      {
         showUsage();
         return;
      }
      Properties props = new Properties();
      try
      {
         // A missing or unreadable file, or a missing or non-numeric LogLevel, lands in the catch
         // below, so usage is printed and no listener is started.
         try (FileInputStream in = new FileInputStream(args[0]))
         {
            props.load(in);
         }
         sLogger = new SimpleLogger(".", "portforwarder", 2, 2*1024*1024L, Integer.parseInt(props.getProperty("LogLevel")));
      }
      catch (Exception e)
      {
         System.out.println("Error: Could not read from config file!");
         System.out.println();
         showUsage();
         return;
      }

      sLogger.logMessage("------------------------------------------------------", 2, true);
      sLogger.logMessage("Port Forwarder " + VERSION, 2, true);
      sLogger.logMessage("Accepting connections from:", 1, true);
      // The three vectors stay index-aligned: entry i of each belongs to rule i, and
      // isAddressAllowed walks them together.
      sAllowedClientNetAddrs = new Vector<Integer>();
      sAllowedClientNetMasks = new Vector<Integer>();
      sAllowedPorts = new Vector<String>();
      // Rules are numbered from 1 and read until the first index lacking AcceptFromNet or
      // AcceptFromNetMask, so a gap in the numbering hides every later rule. A name that does not
      // resolve also ends the list.
      for(int i = 1; ; i++)
      {
         try
         {
        	String acceptFromNet = props.getProperty("AcceptFromNet"+i); 
        	String acceptFromNetMask = props.getProperty("AcceptFromNetMask"+i);
        	// Ports are only matched with contains(",port,"), so this needs a comma before and
        	// after every port: ",22,80," admits 80, while "22,80" admits neither.
        	String acceptOnPorts = props.getProperty("AcceptOnPorts"+i);        	
            if (acceptFromNet != null && acceptFromNetMask != null)
            {
                //--- There are more allowed clients... ---
                InetAddress acceptFromNetAddr = InetAddress.getByName(acceptFromNet);
                InetAddress acceptFromNetMaskAddr = InetAddress.getByName(acceptFromNetMask);
                byte b[] = acceptFromNetAddr.getAddress();
                int netAddr = ((b[0] & 0xFF) << 24) |
                              ((b[1] & 0xFF) << 16) |
                              ((b[2] & 0xFF) << 8) |
                               (b[3] & 0xFF);
                b = acceptFromNetMaskAddr.getAddress();
                int netMask = ((b[0] & 0xFF) << 24) |
                              ((b[1] & 0xFF) << 16) |
                              ((b[2] & 0xFF) << 8) |
                               (b[3] & 0xFF);
                sAllowedClientNetAddrs.addElement(netAddr);
                sAllowedClientNetMasks.addElement(netMask);
                sAllowedPorts.addElement(acceptOnPorts);
                StringBuilder sb = new StringBuilder();
                sb.append(acceptFromNetAddr.getHostAddress()).append('/').append(acceptFromNetMaskAddr.getHostAddress());
                String tmp = Integer.toHexString((sAllowedClientNetAddrs.elementAt(i-1)).intValue());
                while (tmp.length() < 8) tmp = "0" + tmp;
                sb.append("  [").append(tmp).append('/');
                tmp = Integer.toHexString((sAllowedClientNetMasks.elementAt(i-1)).intValue());
                while (tmp.length() < 8) tmp = "0" + tmp;
                sb.append(tmp).append("] accept ports: ");
                sb.append(acceptOnPorts);
                sLogger.logMessage(sb.toString(), 1, true);
            }
            else
                break;
         }
         catch (UnknownHostException e)
         {
            //--- Illegal formated client name or netmask found in the INI-file ---
            break;
         }
      }

      //--- Create listening threads for all port to listen on ---
      for(int i = 1; ; i++)
      {
         // Listeners are numbered from 1 and stop at the first ListenPort or RoutePort that is
         // missing or not a number, or RouteAddr that does not resolve. main then returns, and the
         // non-daemon listener threads keep the JVM running.
         try
         {
            //--- These read calls must be last inside the try-block, as a catch for
            //    NullPointerExceptions results in ending the loop and execution continues
            //    directly after the loop. ---
            int listenPort = Integer.parseInt(props.getProperty("ListenPort"+i));
            InetAddress routeAddr = InetAddress.getByName(props.getProperty("RouteAddr"+i));
            int routePort = Integer.parseInt(props.getProperty("RoutePort"+i));
            // The constructor starts the listener thread itself, so no reference needs to be kept.
            new PortForwarder(listenPort, routeAddr, routePort);
         }
         catch (NullPointerException | UnknownHostException | NumberFormatException e)
         {
        	 break;
         }
      }
   }
   
   /**
    *   Constructor which creates a port forward thread which reads from
    *   the source socket and writes to the target socket.
    */
   public PortForwarder(Socket sourceSocket, Socket targetSocket)
   {
      //--- Creates a port forwarding thread ---
      mThreadType = FORWARDING_THREAD;
      mSourceSocket = sourceSocket;
      mTargetSocket = targetSocket;

      //--- Increase number of active connections ---
      synchronized(PortForwarder.class)
      {
         // Counted here, before the thread starts, so the listener sees the new total before its
         // next accept. Each client connection creates two forwarding threads, so MAX_CONNECTIONS
         // of 20 allows 10 clients at once.
         ++sCurrentConnections;
      }

      //--- Start the thread ---
      Thread t = new Thread(this);
      t.start();
   }
   
   /**
    *   Constructor which creates a listening thread.
    */
   public PortForwarder(int listeningPort, InetAddress routeAddr, int routePort)
   {
      //--- Creates a listening thread ---
      mThreadType = LISTENING_THREAD;
      mListeningPort = listeningPort;
      mRouteAddr = routeAddr;
      mRoutePort = routePort;

      //--- Start the thread ---
      Thread t = new Thread(this);
      t.start();
   }

   /**
    *   Runs the PortForwarder by calling either the
    *   method "runListeningThread" or the method "runForwardingThread",
    *   based on the thread type
    *
    *   @see #runListeningThread() runListeningThread
    *   @see #runForwardingThread() runForwardingThread
    */
   public void run()
   {
      switch (mThreadType)
      {
         case FORWARDING_THREAD:
            runForwardingThread();
            break;
         case LISTENING_THREAD:
            runListeningThread();
            break;
         default:
      }
   }
   
   //---------------------------------------------------------------------------
   //--- Private methods                                   ----------------------
   //---------------------------------------------------------------------------

   private void runListeningThread()
   {
      //--- This thread is responsible for listening on the specified
      //    port, open sockets to the specified host and port, check
      //    that this connection is allowed and start a set of 
      //    forwarding threads ("FORWARDING_THREAD") that forwards
      //    data between the two sockets (bi-directional).

      //--- Start listening ---
      ServerSocket serverSocket;
      try
      {
         // The second argument is the accept backlog. Failing to bind ends only this listener; the
         // others keep running.
         serverSocket = new ServerSocket(mListeningPort, MAX_CONNECTIONS);
         sLogger.logMessage("PortForwarder: Listening on port "+mListeningPort, 1, true);
      }
      catch (IOException ioe)
      {
         sLogger.logMessage("ERROR: Could not create ServerSocket on port "+mListeningPort, 2, true);
         sLogger.logMessage("Exiting...", 2, true);
         return;
      }

      //--- Loop until stop request is received ---
      Socket serviceRequestSocket, serviceSocket;
      for (;;)
      {
         //--- Wait until less than MAX_CONNECTIONS is active ---
         synchronized(PortForwarder.class)
         {         
            // The count is shared by all listeners, so one busy port holds off accepts on every
            // other port. The wait is released by notifyAll when any forwarding thread ends.
            while (sCurrentConnections >= MAX_CONNECTIONS)
            {
               try
               {
                  PortForwarder.class.wait();
               }
               catch (InterruptedException ie)
               {
                  //--- No rational reason to handle ---
                  try
                  {
                     serverSocket.close();
                  }
                  catch (IOException ioe) { }
                  return;
               }
            }
         }

         //--- Accept request from client ---
         try
         {
            serviceRequestSocket = serverSocket.accept();         		
         }
         catch (IOException ioe)
         {
            sLogger.logMessage("ERROR: While waiting for socket requests: "+ioe, 2, true);            
            //--- A connection reset by the peer does not stop the listening ---
            if (ioe.getMessage() != null && ioe.getMessage().contains("reset by peer")) continue;
            // Any accept failure other than a peer reset ends this listener; other listeners are
            // not affected.
            sLogger.logMessage("Stop listening...", 2, true);
            try
            {
               serverSocket.close();
            }
            catch (IOException ee) { }
            return;
         }
         InetAddress inetAddr = serviceRequestSocket.getInetAddress();
         sLogger.logMessage("PortForwarder: Connection request received on port "+mListeningPort+" from "+inetAddressToString(inetAddr), 1, true);
         // getLocalPort is the port this listener is bound to, so a rule's port list is matched
         // against the listening port, not the client's port.
         if (!isAddressAllowed(inetAddr, serviceRequestSocket.getLocalPort()))
         {
            sLogger.logMessage("PortForwarder: Denying access to client from "+inetAddressToString(inetAddr)+".", 2, true);
            sLogger.logMessage("PortForwarder: WARNING! Possible intrusion attempt?", 2, true);
            //--- Close the connection immediately ---
            try
            {
               serviceRequestSocket.close();
            }
            catch (IOException ioe) { }
            //--- Continue with the next request (if any) ---
            continue;
         }
         sLogger.logMessage("PortForwarder: Allowing access to client from "+inetAddressToString(inetAddr), 1, true);

         //--- Open socket to the target host and port and spawn two
         //    forwarding threads (one for each direction) ---
         try
         {
            // The target is contacted only after the client passes the address check, so a denied
            // client never causes an outbound connection.
            serviceSocket = new Socket(mRouteAddr, mRoutePort);
            sLogger.logMessage("PortForwarder: Success opening socket to route target "+mRouteAddr+" on port "+mRoutePort, 0, false);
         }
         catch (IOException ioe)
         {
            System.out.println("PortForwarder: ERROR - could not open socket to route target "+mRouteAddr+" on port "+mRoutePort);
            //--- Close the socket on the listening side too ---
            try
            {
               serviceRequestSocket.close();
            }
            catch (IOException ioee) { }
            //--- Continue with the next request (if any) ---
            continue;
         }
         //--- Create two forwarding threads (one for each direction) ---
         new PortForwarder(serviceSocket, serviceRequestSocket);
         // One thread per direction. Each closes both sockets when its own side ends, so the other
         // thread's blocking read fails and it ends too.
         new PortForwarder(serviceRequestSocket, serviceSocket);
      }
   }

   /**
    * Copies bytes one at a time from the source socket to the target socket until EOF or an I/O
    * error, then closes both sockets. The finally block runs on every exit path, so each
    * forwarding thread releases exactly one connection slot.
    */
   private void runForwardingThread()
   {
      try {
         InputStream is;
         OutputStream os;
         try
         {
            is = mSourceSocket.getInputStream();
            os = mTargetSocket.getOutputStream();
         }
         catch (IOException ioe)
         {
            //--- Try to clean up the sockets ---
            try
            {
               mTargetSocket.close();
            }
            catch (IOException ee) { }
            try
            {
               mSourceSocket.close();
            }
            catch (IOException ee) { }
            //--- Exit the thread ---
            return;
         }

         //--- Forward traffic ---
         int b;
         while (true)
         {
            //--- Read a byte ---
            try
            {
               // read() returns -1 only on EOF; otherwise it returns one byte in 0..255, which
               // write() sends unchanged.
               if ((b=is.read()) < 0)
               {
                  //--- No-more data (i.e. EOF) in source. Close target ---
                  sLogger.logMessage("PortForwarder: EOF in socket from "+mSourceSocket.getInetAddress()+" detected, shutting down output to "+mTargetSocket.getInetAddress(), 0, false);
                  //--- Close the socket, thus causing the connection to be broken ... ---
                  try
                  {
                     mTargetSocket.close();
                  }
                  catch (IOException ioe) { }
                  try
                  {
                     mSourceSocket.close();
                  }
                  catch (IOException ioe) { }
                  //--- ... and exit the thread ---
                  return;
               }
            }
            catch (IOException ioe)
            {
               //--- We have a networking error reading the source socket. Close both sockets ---
               sLogger.logMessage("PortForwarder: Error reading socket from "+mSourceSocket.getInetAddress()+", closing connections", 0, false);
               sLogger.logMessage(ioe.toString(), 0, false);
               //--- Close the socket, thus causing the connection to be broken ... ---
               try
               {
                  mTargetSocket.close();
               }
               catch (IOException ee) { }
               try
               {
                  mSourceSocket.close();
               }
               catch (IOException ee) { }
               //--- ... and exit the thread ---
               return;
            }

            //--- Write the byte to the target ---
            try
            {
               os.write(b);
            }
            catch (IOException ioe)
            {
               //--- We have a networking error writing to the target socket. Close both sockets ---
               sLogger.logMessage("PortForwarder: Error writing to socket from "+mTargetSocket.getInetAddress()+", closing connections", 0, false);
               //--- Close the socket, thus causing the connection to be broken ... ---
               try
               {
                  mSourceSocket.close();
               }
               catch (IOException ee) { }
               try
               {
                  mTargetSocket.close();
               }
               catch (IOException ee) { }
               //--- ... and exit the thread ---
               return;
            }
         }
      }
      finally
      {
         sLogger.logMessage("PortForwarder: Forwarding from "+mSourceSocket.getInetAddress()+" to "+mTargetSocket.getInetAddress()+" has been stopped", 0, false);
         //--- Always decrease the number of active connections variable when the thread dies ---
         synchronized(PortForwarder.class)
         {         
            // Pairs with the increment in the forwarding constructor. notifyAll wakes every
            // listener waiting for a free slot.
            --sCurrentConnections;
            PortForwarder.class.notifyAll();
         }
      }
   }

   /**
    *   Checks if the client address is allowed to connect by using
    *   the tables of allowed client addresses and client address
    *   masks.
    */
   private boolean isAddressAllowed(InetAddress inetAddress, int localPort)
   {
      //--- Create a 32-bit integer from the address bytes ---
      byte b[] = inetAddress.getAddress();
      // Same packing as in main, so the value compares directly with the stored rules.
      int clientNetAddr = ((b[0] & 0xFF) << 24) |
                          ((b[1] & 0xFF) << 16) |
                          ((b[2] & 0xFF) << 8) |
                           (b[3] & 0xFF);
      //--- Check each allowed network address and netmask ---
      String localPortStr = "," + localPort + ",";
      // The first matching rule wins; with no rules loaded, every client is refused. A rule
      // without its optional ports entry accepts on every port.
      for(int i = 0; i < sAllowedClientNetMasks.size(); i++)
      {
         if ((clientNetAddr & sAllowedClientNetMasks.elementAt(i).intValue()) == sAllowedClientNetAddrs.elementAt(i).intValue() 
        		 && (sAllowedPorts.elementAt(i) == null || sAllowedPorts.elementAt(i).contains(localPortStr)))
            //--- Client address was allowed ---
            return true;
      }

      //--- Access was not allowed by any rule ---
      return false;
   }

   /**
    *   Returns the address and the client IP converted to a String.
    *   @param inetAddress the address of the client
    *   @return the address of the client as a String
    */
   private String inetAddressToString(InetAddress inetAddress)
   {
      //--- Create a string of the InetAddress text followed by /aa.bb.cc.dd ---
      byte b[] = inetAddress.getAddress();
      // InetAddress.toString already yields hostname/literal; the dotted form is appended again
      // after a further slash.
      return inetAddress+"/"+(b[0] & 0xFF)+"."+(b[1] & 0xFF)+"."+(b[2] & 0xFF)+"."+(b[3] & 0xFF);
   }
   
   /**
    *   Displays the usage information for the PortForwarder in the
    *   main method.
    */
   private static void showUsage()
   {
      System.out.println("Usage:");
      System.out.println("PortForwarder ini_file");
      System.out.println();
      System.out.println("where the INI-file contains rows like:");
      System.out.println();
      System.out.println("LogLevel=1|2|3");
      System.out.println();
      System.out.println("ListenPortN=<port>");
      System.out.println("RouteAddrN=<IP-addr>");
      System.out.println("RoutePortN=<port>");
      System.out.println();
      System.out.println("AcceptFromNetM=<IP-addr>");
      System.out.println("AcceptFromNetMaskM=<subnet-mask>");
   }
}
