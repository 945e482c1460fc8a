/*
 * Command-line program that shuts down a local Tomcat and waits for it to finish. It reads the
 * path of an ini file from the "tomcat.ini" system property, takes ShutdownPort from that file
 * (default 8007), and sends the text SHUTDOWN to that port on localhost. It then blocks while
 * taking an exclusive lock on tomcat.lock in the ini file's directory. Configuration and I/O
 * errors are printed with their stack trace rather than rethrown.
 */
package com.mitevik.lib.servlet;

import com.mitevik.lib.util.MitevikProperties;
import com.mitevik.lib.util.Util;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

public class TomcatStopper {
    private TomcatStopper(){}

    public static void main(String[] args) {
        try {
            // get the tomcat ini file name from system property "tomcat.ini"
            String iniProperty = System.getProperty("tomcat.ini");
            if (iniProperty == null) {
                throw new TomcatStarter.InvalidConfigurationException("tomcat.ini property not set");
            }
            File iniFile = new File(iniProperty);

            // shutdown command is always sent
            System.out.println("Starting tomcat shutdown");
            int shutdown_port = new MitevikProperties(iniFile).getIniInteger("ShutdownPort", 8007);
            try (Socket s = new Socket("localhost", shutdown_port); OutputStream out = s.getOutputStream()) {
                out.write("SHUTDOWN".getBytes(StandardCharsets.US_ASCII));
            }

            // wait for shutdown to complete
            System.out.println("Waiting for tomcat shutdown to complete...");
            RandomAccessFile lockFile =
                new RandomAccessFile(new File(iniFile.getParentFile(), "tomcat.lock"), "rw");
            // FileChannel.lock blocks until no other process holds a lock on the file, so getting
            // past this call marks completion.
            lockFile.getChannel().lock();
            System.out.println("Tomcat shutdown complete");
        } catch (TomcatStarter.InvalidConfigurationException | IOException e) {
            System.err.println("Error stopping tomcat: " + Util.getStackTrace(e));
        }
    }

}
