package com.mitevik.lib.debug;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.PrintWriter;

/**
 * Processes log files and transforms them to another output file. Currently
 * only removes TrackingEventManager entries in the output file.
 */
public class LogFileProcessor {

    /**
     * Private constructor.
     */
    private LogFileProcessor() {
    }

    /**
     * Main method.
     *
     * @param args program arguments
     */
    public static void main(String[] args) {
        // Exactly two arguments are required: the input path, then the output path, which is
        // overwritten.
        try {
            if (args.length != 2) {
                System.out.println("Usage: com.mitevik.lib.debug.LogFileProcessor infile outfile");
                return;
            }
            try (BufferedReader br = new BufferedReader(new FileReader(args[0]));
                    PrintWriter pw = new PrintWriter(new FileWriter(args[1]))) {
            String line;
            while ((line = br.readLine()) != null) {
                // Lines matching any of these three TrackingEventManager patterns are dropped;
                // every other line is copied unchanged, ending with the platform line separator.
                if (line.contains(": TrackingEventManager")
                        || line.contains("TrackingEventManager going to sleep")
                        || line.contains("TrackingEventManager begins new event transfer cycle.")) {
                    continue;
                }
                pw.println(line);
            }
            pw.close();
            br.close();
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }
}
