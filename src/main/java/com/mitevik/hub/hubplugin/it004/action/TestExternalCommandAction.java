package com.mitevik.hub.hubplugin.it004.action;

import com.mitevik.hub.RegistryHub;
import com.mitevik.lib.util.Util;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class TestExternalCommandAction extends Action {

    public static final String EXECUTE = "exec";
    public static final String COMMAND = "cmd";
    public static final String WORKFOLDER = "work";
    public static final String FOR_SUCCESS = "forSuccess";
    public static final String REFRESH = "refresh";
    public static final String ID = "id";
    public static final String KILL = "kill";

    public static final String SESSION_KEY = TestExternalCommandAction.class.toString();

    private static Vector<ExternalExecutor> sActiveProcesses = new Vector<>();

    public static class ExternalExecutor {

        private String mID;

        private StringBuffer mOutput;

        private int mExitCode;

        private boolean mFinished;

        private boolean mInterrupted;

        private String mCommand;

        private Process mCmdProcess;

        private Date mStartDate = new Date();

        public ExternalExecutor(String id, String command, String workFolderPath, boolean forSuccess) {
            mID = id;
            mOutput = new StringBuffer();
            mCommand = command;

            mCommand = mCommand.replace("{{BackupID}}", "sampleid");

            if(forSuccess) {
                mCommand = mCommand.replace("{{XXXBackupFileName}}".replace("XXX", "LUI"), "SampleFilename - LUI.zip");
                mCommand = mCommand.replace("{{XXXBackupFileName}}".replace("XXX", "HUB"), "SampleFilename - HUB.zip");
                mCommand = mCommand.replace("{{XXXBackupFileName}}".replace("XXX", "TRK"), "SampleFilename - TRK.zip");
            }

            if(Util.isOSWindows()) {
                mCommand = "cmd /c " + mCommand;
            }

            // this is final, so we can use in inner code
            final File workFolder = workFolderPath != null ? new File(workFolderPath) : null;

            // start executor
            new Thread("ExternalCommandExecutor") {
                @Override
                public void run() {
                    try {

                        RegistryHub.sLogger.log("Running external process:");
                        RegistryHub.sLogger.log(mCommand);
                        RegistryHub.sLogger.log("In folder:");
                        RegistryHub.sLogger.log(workFolder != null ? workFolder.getAbsolutePath() : System.getProperty("user.dir"));

                        try {
                            // The error output is merged into the output read below.
                            mCmdProcess = new ProcessBuilder(mCommand.trim().split("\\s+"))
                                .directory(workFolder).redirectErrorStream(true).start();
                        } catch (IOException ioex) {
                            RegistryHub.sLogger.log("Error when trying to run external process: " + Util.getStackTrace(ioex));
                            mInterrupted = true;
                            return;
                        }

                        // output reader

                        Thread outputReader = new Thread("ExternalCommandExecutorOutputReader") {
                            @Override
                            public void run() {
                                try {
                                    BufferedReader reader = new BufferedReader(new InputStreamReader(mCmdProcess.getInputStream()));
                                    String output;
                                    while ((output = reader.readLine()) != null) {
                                        mOutput.append(output).append("\r\n");

                                        if (mOutput.length() > TestExternalCommandAction.MAX_OUTPUT_BUFFER_LENGTH) {
                                            mOutput.delete(0, mOutput.length() - TestExternalCommandAction.MAX_OUTPUT_BUFFER_LENGTH);
                                        }
                                    }
                                    reader.close();
                                } catch (IOException e) {
                                    RegistryHub.sLogger.log("Error during capture of stdout of external process: " + Util.getStackTrace(e));
                                }
                            }
                        };
                        outputReader.start();

                        // main

                        try {
                            mExitCode = mCmdProcess.waitFor();
                            outputReader.join();
                            RegistryHub.sLogger.log("External process finished with exit code " + mExitCode);
                        } catch (InterruptedException iex) {
                            RegistryHub.sLogger.log("External process was interrupted: " + Util.getStackTrace(iex));
                            mInterrupted = true;
                        }
                    } finally {
                        mFinished = true;
                        TestExternalCommandAction.sActiveProcesses.remove(TestExternalCommandAction.ExternalExecutor.this);
                    }
                }
            }.start();

            TestExternalCommandAction.sActiveProcesses.add(this);
        }

        public void killProcess(){
            mCmdProcess.destroy();
        }

        public String getmID() {
            return mID;
        }

        public boolean ismFinished() {
            return mFinished;
        }

        public boolean ismInterrupted() {
            return mInterrupted;
        }

        public int getmExitCode() {
            return mExitCode;
        }

        public String getmCommand() {
            return mCommand;
        }

        public String getmOutput() {
            return mOutput.toString();
        }

        public Date getmStartDate() {
            return mStartDate;
        }
    }

    public static Iterator<ExternalExecutor> getProcesses() {
        return sActiveProcesses.iterator();
    }

    public static final int MAX_OUTPUT_BUFFER_LENGTH = 1024 * 100;

    @Override
    public ActionForward perform(
        ActionMapping mapping,
        ActionForm form,
        HttpServletRequest request,
        HttpServletResponse response
    ) throws ServletException {

        HttpSession session = request.getSession();

        if(request.getParameter(EXECUTE)!=null) {
            String command = request.getParameter(COMMAND);
            if(command!=null) {

                String workFolder = request.getParameter(WORKFOLDER);
                if(workFolder!=null && workFolder.isEmpty()) {
                    workFolder = null;
                }

                String id = String.valueOf(System.currentTimeMillis());

                ExternalExecutor ee = new ExternalExecutor(id, command, workFolder, request.getParameter(FOR_SUCCESS)!=null);
                Hashtable<String, ExternalExecutor> processes = (Hashtable<String, ExternalExecutor>) session.getAttribute(TestExternalCommandAction.SESSION_KEY);
                if(processes==null) {
                    processes = new Hashtable<>();
                    session.setAttribute(TestExternalCommandAction.SESSION_KEY, processes);
                }
                processes.put(id, ee);

                return new ActionForward(mapping.findForward("this").getPath() + "?" + REFRESH + "=true&" + ID + "=" + id, true);
            }
        }
        else if(request.getParameter(REFRESH)!=null) {
            String id = request.getParameter(ID);
            if(id!=null) {
                ExternalExecutor ee = null;

                Hashtable<String, ExternalExecutor> processes = (Hashtable<String, ExternalExecutor>) session.getAttribute(TestExternalCommandAction.SESSION_KEY);
                if(processes!=null) {
                    ee = processes.get(id);
                }

                if(ee!=null) {
                    if(ee.ismFinished()) {
                        return new ActionForward(mapping.findForward("output").getPath() + "?" + ID + "=" + id, true);
                    }
                    else {
                        return new ActionForward(mapping.findForward("output").getPath() + "?" + REFRESH + "=true&" + ID + "=" + id, false);
                    }
                }
            }
        }
        // kill
        else if(request.getParameter(KILL)!=null) {
            String id = request.getParameter(ID);
            if(id!=null) {
                ExternalExecutor ee = null;

                Hashtable<String, ExternalExecutor> processes = (Hashtable<String, ExternalExecutor>) session.getAttribute(TestExternalCommandAction.SESSION_KEY);
                if(processes!=null) {
                    ee = processes.get(id);
                }

                if(ee!=null) {
                    if(!ee.ismFinished()) {
                        ee.killProcess();
                    }
                    return new ActionForward(mapping.findForward("output").getPath() + "?" + ID + "=" + id, true);
                }
            }
        }


        return mapping.findForward("output");
    }
}
