/*
 * Relays SMTP connections. main reads domain-to-address mappings from smtprelayer.ini and listens
 * on a port. For each accepted client it opens a connection to the target host and starts two
 * Forwarder threads, one per direction. The client-to-target Forwarder gets the shared mapping
 * table and rewrites the address in RCPT TO lines whose domain has a mapping; the reverse
 * Forwarder copies lines unchanged. Each Forwarder closes both sockets when it ends, so the other
 * direction's blocked read fails and that thread stops too.
 */
package com.mitevik.lib.mail;

import com.mitevik.lib.util.MitevikProperties;
import com.mitevik.lib.util.Util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Hashtable;

/**
 * Standalone relay: each accepted client gets its own connection to mailhost.example port 25 (or
 * the host and port set by the system properties smtprelayer.targetHost and
 * smtprelayer.targetPort), with one thread copying each direction.
 */
public class SMTPRelayer {
  private SMTPRelayer() {}

  public static void main(String[] args) {
    try {
      // Set desired SMTP port
      int port = 25;

      // The port is read from the arguments only when there is exactly one; with none, or with two
      // or more, the default 25 is used.
      if (args.length == 1) {
        try {
          port = Integer.parseInt(args[0]);
        }
        catch (NumberFormatException e) {
          System.out.println("Illegal parameter: Call with SMTP-port to use (or no parameter for default port 25)");
          return;
        }
      }

      // Read mappings
      System.out.println("SMTP-relayer initializing:");
      Hashtable hashtable = new Hashtable();

      MitevikProperties mappings = new MitevikProperties("smtprelayer.ini");

      for (String key : mappings.keySet()) {
        String value = mappings.getIniString(key, null);
        // Keys are stored upper-cased because Forwarder upper-cases the recipient domain before
        // the lookup, which makes matching case-insensitive. The table is filled before any thread
        // starts and is only read afterwards.
        hashtable.put(key.toUpperCase(), value);
        System.out.println("Mapping: *@" + key + " to " + value);
      }

      // The relay target: mailhost.example port 25, unless set by -Dsmtprelayer.targetHost / -Dsmtprelayer.targetPort
      String targetHost = System.getProperty("smtprelayer.targetHost", "mailhost.example");
      // Integer.getInteger also falls back to 25 when the property is set but is not a valid
      // integer.
      int targetPort = Integer.getInteger("smtprelayer.targetPort", 25);

      // Start SMTP-Relayer listener
      ServerSocket serverSocket = new ServerSocket(port);
      System.out.println("Listening on port " + port + ", redirecting to " + targetHost + ":" + targetPort);

      // Loops until accept throws; the outer catch then prints the trace and main returns.
      while (true) {
        // Provide a tunnel between outside and inside
        Socket outside = serverSocket.accept();
        System.out.println("Accepted connection from " + ((InetSocketAddress)outside.getRemoteSocketAddress()).getHostName());
        Socket inside;
        try {
          // If the target cannot be reached, only this client is dropped: its socket is closed and
          // the loop goes on accepting.
          inside = new Socket(targetHost, targetPort);
        }
        catch (IOException e) {
          System.out.println(Util.getStackTrace(e));
          try {
            outside.close();
          }
          catch (IOException e2) {
            // Ignore
          }
          continue;
        }

        // Start mail send Forwarder
        Forwarder forward = new Forwarder(outside, inside, hashtable);
        forward.start();

        // Start mail receive Forwarder
        forward = new Forwarder(inside, outside);
        forward.start();
      }
    }
    catch (Throwable e) {
      System.out.println(Util.getStackTrace(e));
    }
  }

  private static class Forwarder extends Thread {
    private Socket mSocketIn;
    private Socket mSocketOut;
    /**
     * Null for the target-to-client direction, which turns off RCPT TO rewriting.
     */
    private Hashtable<String, String> mReplacementAddresses;

    private Forwarder(Socket socketIn, Socket socketOut) {
      mSocketIn = socketIn;
      mSocketOut = socketOut;
    }

    private Forwarder(Socket socketIn, Socket socketOut, Hashtable<String, String> replacementAddresses) {
      this(socketIn, socketOut);
      mReplacementAddresses = replacementAddresses;
    }

    public void run() {
      try {
        InputStream isIn = mSocketIn.getInputStream();
        OutputStream osOut = mSocketOut.getOutputStream();
        int b;
        StringBuilder buffer = new StringBuilder();

        // Each byte read becomes one char from 0 to 255, and encoding the line as ISO-8859-1 turns
        // every char back into the same byte, so non-ASCII bytes pass unchanged. Bytes after the
        // last LF are not forwarded when the stream ends.
        while (true) {
          try {
            b = isIn.read();
          }
          catch (IOException e) {
            // Normal end of connection - quit thread
            return;
          }

          // Return on end of stream (-1)
          if (b < 0) {
            return;
          }

          buffer.append((char)b);

          // Send complete line including CR when LF entered
          if (b == 0x0A) {
            String line = buffer.toString();
            buffer.setLength(0); // Clear StringBuilder

            if (mReplacementAddresses != null && line.startsWith("RCPT TO:")) {
              int pos1 = line.indexOf('<');
              int pos2 = line.indexOf('>');
              String address = line.substring(pos1+1, pos2);
              String domain = address.substring(address.indexOf('@')+1).toUpperCase();
              String redirectTo = mReplacementAddresses.get(domain);
              if (redirectTo != null) {
                System.out.println("For address " + address + " replaced by " + redirectTo);
                line = line.substring(0, pos1+1) + redirectTo + line.substring(pos2);
              }
              else {
                System.out.println("For address " + address);
              }
            }

            osOut.write(line.getBytes("ISO-8859-1"));
          }
        }
      }
      catch (IOException e) {
        System.out.println(Util.getStackTrace(e));
      }
      finally {
        // Closing both sockets also ends the other Forwarder of the pair, because its pending read
        // then throws and it returns.
        try {
          mSocketIn.close();
        }
        catch (IOException e) {
          // Ignore
        }

        try {
          mSocketOut.close();
        }
        catch (IOException e) {
          // Ignore
        }
      }
    }
  }
}
