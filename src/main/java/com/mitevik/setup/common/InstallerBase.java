/*
 * Base for a setup wizard that runs either as a Swing frame or, when the static headless flag is
 * set, as a console dialog on standard input and output. Subclasses supply the setup work, logging
 * and a WizardLogic. The WizardLogic's page stack drives goNext and goBack, and the current page's
 * entered values are saved before each move. Texts come from a properties bundle, with the
 * installer's version strings always placed ahead of any caller parameters. The class also spawns
 * external commands, draining their output on helper threads, and checks a registry version before
 * a page may advance. A nested handler reports unexpected errors and closes the registered
 * installer.
 */
package com.mitevik.setup.common;

import com.mitevik.lib.io.IOUtil;
import com.mitevik.lib.util.NotNull;
import com.mitevik.lib.util.TextFileBreaker;
import com.mitevik.lib.util.Util;
import com.mitevik.lib.win.RegistryException;
import com.mitevik.setup.common.form.InstallWizardFrame;
import com.mitevik.setup.common.form.InstallWizardPageBase;

import java.awt.Component;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsEnvironment;
import java.awt.Image;
import java.awt.Rectangle;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.MissingResourceException;
import java.util.PropertyResourceBundle;

import javax.swing.ImageIcon;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.plaf.basic.BasicFileChooserUI;

import org.apache.tools.ant.util.KeepAliveInputStream;

public abstract class InstallerBase
{

    /**
     * Keys are looked up as "Installer.<id>", "Installer.img.<id>" or "<page prefix>.<id>".
     */
    protected PropertyResourceBundle mBundle;
    protected InstallWizardFrame mFrame;
    protected SetupData mData;
    /**
     * Not set by the constructor, so a subclass must assign it before goNext or goBack is called.
     */
    protected WizardLogic mWizardLogic;
    /**
     * Element 0 is the full version string in the form "<major.minor>-<build>", which the version
     * getters parse. Every element is prepended to the format parameters of each text lookup.
     */
    protected String[] mVersionInInstallerArray;
    /**
     * Set to true by GeneralExceptionHandler whenever it handles an error for this installer.
     */
    protected boolean mExceptionHandlerCalledDuringExecution;

    /**
     * Cached answer of isHighResolution; null until it is first asked.
     */
    private Boolean mHighResolution;

    /**
     * Read by the constructor, so it must be set before an installer is created. When true, no
     * frame exists and all messages go to the console.
     */
    public static boolean sHeadless;

    /**
     * Appended after each captured line of a spawned command's output.
     */
    public static final String LINEBREAK = System.getProperty("line.separator");

    // ODBC stuff
    public static final String ODBC_DRIVER_NAME = "LISTSERV Maestro - MySQL ODBC Driver";
    public static final String ODBC_DSN         = "LISTSERV Maestro System DB";
    public static final String ODBC_DB_NAME     = "LUI";
    public static final String ODBC_UID         = "luiuser";
    public static final String ODBC_AUTH        = "<ODBC_PASSWORD>";

    /**
     * In headless mode mFrame stays null, so close does nothing and the frame-based navigation
     * methods cannot be used.
     */
    protected InstallerBase(PropertyResourceBundle pBundle,
                            SetupData pData,
                            String[] pVersionInInstallerArray)
        throws IOException
    {
        mBundle = pBundle;
        mData = pData;
        mVersionInInstallerArray = pVersionInInstallerArray;
        if (!sHeadless)
        {
            mFrame = new InstallWizardFrame(this);
        }
    }

    public abstract void doSetup();

    public abstract String getFinishMessageKey();

    public abstract void log(String pMessage);

    @NotNull
    public abstract InstallerType getInstallerType();

    /**
     * WizardLogic.next pushes the returned page onto its stack. A null result ends the wizard
     * through close instead of showing a page.
     */
    public void goNext()
    {
        mFrame.getmCurrentPage().saveGUIInputValues();
        InstallWizardPageBase next = mWizardLogic.next();
        if (next != null)
        {
            mFrame.show(next, InstallWizardFrame.ShowDirection.NEXT);
        }
        else
        {
            close();
        }
    }

    /**
     * Only disposes and calls the installerFinished hook when a frame exists, so this hook is not
     * reached in headless mode.
     */
    public void close()
    {
        if (mFrame != null)
        {
            mFrame.setVisible(false);
            mFrame.dispose();
            installerFinished();
        }
    }

    /**
     * Allows to provide additional logic if the installer has finished. To be overridden.
     */
    public void installerFinished()
    {
    }

    /**
     * back pops the current page and returns the page that is now on top of the stack.
     */
    public void goBack()
    {
        mFrame.getmCurrentPage().saveGUIInputValues();
        mFrame.show(mWizardLogic.back(), InstallWizardFrame.ShowDirection.BACK);
    }

    public SetupData getmData()
    {
        return mData;
    }

    public WizardLogic getmWizardLogic()
    {
        return mWizardLogic;
    }

    /**
     * Evaluated once from the default screen. For example, a screen 1024 pixels wide at 32 bits
     * per pixel gives true, while one 640 pixels wide or with 8-bit colour gives false.
     */
    public boolean isHighResolution()
    {
        if (mHighResolution == null)
        {
            GraphicsConfiguration conf = GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice().getDefaultConfiguration();
            Rectangle bounds = conf.getBounds();
            int bits = conf.getColorModel().getPixelSize();
            mHighResolution = (bounds.width >= 800 && bits > 8);
        }
        return mHighResolution.booleanValue();
    }

    /**
     * For example, getText("caption.selectButton") formats the bundle entry
     * "Installer.caption.selectButton".
     */
    public String getText(String pId, String... pParams)
    {
        return getTextForPrefix("Installer", pId, pParams);
    }

    /**
     * Tries the page's own prefix first, then the "Installer" prefix. If both are missing, the
     * page-level exception is rethrown, so the error names the page key.
     */
    public String getText(InstallWizardPageBase pPage, String pId, String... pParams)
    {
        try
        {
            return getTextForPrefix(pPage.mPageKeyPrefix, pId, pParams);
        }
        catch (MissingResourceException ex)
        {
            // if not found, check the installer part of bundle
            try
            {
                return getText(pId);
            }
            catch (MissingResourceException textNotFound)
            {
                // throw the original exception thrown
                throw ex;
            }
        }
    }

    /**
     * With the version array {"6.0-12"} and parameters {"x"}, the combined array is {"6.0-12",
     * "x"}, so the version sits at index 0 and "x" at index 1. With no parameters, the version
     * array itself is passed.
     */
    public String getTextForPrefix(String pPrefix, String pId, String... pParams)
    {
        // the version parameters come first, followed by the given ones
        String[] params;
        if (pParams.length == 0)
        {
            params = mVersionInInstallerArray;
        }
        else
        {
            params = new String[mVersionInInstallerArray.length + pParams.length];
            System.arraycopy(mVersionInInstallerArray, 0, params, 0, mVersionInInstallerArray.length);
            System.arraycopy(pParams, 0, params, mVersionInInstallerArray.length, pParams.length);
        }
        return Util.format(mBundle, pPrefix + "." + pId, (Object[]) params);
    }

    /**
     * The bundle value is a resource path resolved against the runtime class, so for a relative
     * path it is the subclass's package. A missing key throws MissingResourceException.
     */
    public ImageIcon getIcon(String pID)
        throws IOException
    {
        try (InputStream in = getClass().getResourceAsStream(
            mBundle.getString("Installer.img." + pID)))
        {
            return new ImageIcon(IOUtil.readByteData(in));
        }
    }

    public Image getImage(String pID)
        throws IOException
    {
        return getIcon(pID).getImage();
    }

    public InstallWizardFrame getmFrame()
    {
        return mFrame;
    }

    public String selectFolder(String pCurFolder)
    {
        // Walks up to the nearest existing ancestor. For example, "C:\a\b\c" where only "C:\a"
        // exists starts the chooser at "C:\a". If none exists, the chooser gets null and uses its
        // default directory.
        File curFolder = new File(pCurFolder);
        while (curFolder != null && !curFolder.exists())
        {
            curFolder = curFolder.getParentFile();
        }
        JFileChooser ch = new JFileChooser(curFolder);
        ch.setDialogTitle(getText("title.selectTargetFolder"));
        ch.setApproveButtonText(getText("caption.selectButton"));
        ch.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
        ((BasicFileChooserUI) ch.getUI()).setFileName(pCurFolder);
        // On cancel the original path is returned unchanged.
        if (ch.showOpenDialog(mFrame) == JFileChooser.APPROVE_OPTION)
        {
            return ch.getSelectedFile().getPath();
        }
        return pCurFolder;
    }

    /**
     * The bundle is read as UTF-8 explicitly. The stream is closed only after the bundle has
     * consumed all of it.
     */
    public static PropertyResourceBundle loadBundle(Class<?> pClass, String name)
        throws IOException
    {
        try (InputStream is = pClass.getResourceAsStream(name))
        {
            assert is != null;
            return new PropertyResourceBundle(new InputStreamReader(is, StandardCharsets.UTF_8));
        }
    }

    /**
     * Dialog text is wrapped at 100 columns. In headless mode the message is printed and the
     * method waits for Enter.
     */
    public void showOKMessage(Component pParent, String pMessage, String pTitle,
                              int pMessageType)
    {
        if (!sHeadless)
        {
            JOptionPane.showMessageDialog(pParent, TextFileBreaker.breakString(pMessage, 100), pTitle, pMessageType);
        }
        else
        {
            showHeadlessMessage(pMessage, pTitle, true);
        }
    }

    /**
     * Both modes return JOptionPane constants, so callers compare results the same way. Headless
     * mode can only give YES_OPTION or NO_OPTION, whatever pOptionType is.
     */
    public int showYesNoMessage(InstallWizardFrame pParent, String pMessage, String pTitle,
                                int pOptionType, int pMessageType)
    {
        if (!sHeadless)
        {
            return JOptionPane.showConfirmDialog(pParent, TextFileBreaker.breakString(pMessage, 100), pTitle, pOptionType, pMessageType);
        }
        else
        {
            return showHeadlessMessage(pMessage, pTitle, false);
        }
    }

    /**
     * For the yes/no form the default is the localized NO text, so an empty answer means no. Only
     * input equal to the localized YES text, ignoring case, gives YES_OPTION. In the one-button
     * form the input is read only to wait for the user.
     */
    private int showHeadlessMessage(String pMessage, String pTitle, boolean oneButton)
    {
        String question;
        if (oneButton)
        {
            question = getText("headless.press.ENTER");
        }
        else
        {
            question = getText("headless.press.YorN");
        }

        showHeadlessPage(pTitle, pMessage, question);
        String input = readHeadlessInputLine(oneButton ? null : getText("headless.choice.NO"));
        if (oneButton)
        {
            return JOptionPane.OK_OPTION;
        }
        if (input.equalsIgnoreCase(getText("headless.choice.YES")))
        {
            return JOptionPane.YES_OPTION;
        }
        else
        {
            return JOptionPane.NO_OPTION;
        }
    }

    /**
     * The blank lines push earlier console output away. Text is wrapped at 60 columns.
     */
    public void showHeadlessPage(String pTitle, String pMessage, String pQuestion)
    {
        System.out.println();
        System.out.println();
        System.out.println();
        System.out.println();
        System.out.println();
        System.out.println();
        System.out.println("============================================================");
        showHeadlessText(pTitle);
        System.out.println("------------------------------------------------------------");
        showHeadlessText(pMessage);
        System.out.println();
        showHeadlessText("[" + pQuestion + "]");
        System.out.println("============================================================");
    }

    public void showHeadlessText(String pText)
    {
        System.out.print(TextFileBreaker.breakString(pText, 60));
    }

    /**
     * Wrapping System.in in KeepAliveInputStream lets the reader be closed at the end of the try
     * without closing standard input, so later prompts can still read. End of stream throws
     * InputCancelledException. A blank or whitespace-only line returns the default, which may be
     * null.
     */
    public String readHeadlessInputLine(String pDefaultText)
    {
        if (pDefaultText == null)
        {
            System.out.print("> ");
        }
        else
        {
            System.out.print("[" + pDefaultText + "] >");
        }

        try (BufferedReader r = new BufferedReader(new InputStreamReader(new KeepAliveInputStream(System.in))))
        {
            String line = r.readLine();
            if (line == null)
            {
                throw new InputCancelledException();
            }
            line = line.trim();
            if (line.isEmpty())
            {
                return pDefaultText;
            }
            else
            {
                return line;
            }
        }
        catch (IOException ioex)
        {
            throw new RuntimeException("Failed to read input from console.", ioex);
        }
    }

    /**
     * Replaces every literal occurrence, not a pattern. ISO-8859-1 maps each byte to one
     * character, so bytes outside the changed text are written back as they were read. The file is
     * rewritten even when nothing matched.
     */
    public static void replaceConfigFileText(String pFilename, String pOld, String pNew)
        throws IOException
    {
        File f = new File(pFilename);
        String text = IOUtil.readStringData(f, "ISO8859_1");
        text = text.replace(pOld, pNew);
        IOUtil.writeStringData(f, text, "ISO8859_1");
    }

    /**
     * On Windows the script runs through "cmd /c" with its path quoted so spaces survive. For
     * example, setup.bat in C:\x with the argument "-q" becomes {"cmd", "/c",
     * "\"C:\x\setup.bat\"", "-q"}. Elsewhere the path itself is the program to run. The exit code
     * is discarded.
     */
    protected void executeExternalCommandFile(String pCmdFile, File pDir,
                                              boolean pWriteLetterAInOutputStream,
                                              boolean pShowSpawnedOutput, String... pArgs)
        throws IOException
    {
        String[] cmd;
        int i = 0;
        if (Util.isOSWindows())
        {
            cmd = new String[3 + (pArgs != null ? pArgs.length : 0)];
            cmd[i++] = "cmd";
            cmd[i++] = "/c";
            cmd[i++] = "\"" + new File(pDir, pCmdFile).getAbsolutePath() + "\"";
        }
        else
        {
            cmd = new String[1 + (pArgs != null ? pArgs.length : 0)];
            cmd[i++] = new File(pDir, pCmdFile).getAbsolutePath();
        }

        if (pArgs != null)
        {
            System.arraycopy(pArgs, 0, cmd, i, pArgs.length);
        }
        // spawn!
        executeExternalCommand(pDir, pWriteLetterAInOutputStream, pShowSpawnedOutput,
                               cmd);
    }

    protected int executeExternalCommand(File pDir, boolean pWriteLetterAInOutputStream,
                                         boolean pShowSpawnedOutput, String... pCommand)
        throws IOException
    {
        // Stdout and stderr are drained on their own threads while this thread waits, so the child
        // cannot block on a full pipe before waitFor returns. StringBuffer is used because the reader thread
        // appends while this thread later reads it.
        final Process p = Runtime.getRuntime().exec(pCommand, null, pDir);
        final StringBuffer output = new StringBuffer();
        Thread getDataThread = new Thread(() -> {
            try
            {
                BufferedReader br = new BufferedReader(new InputStreamReader(p.getInputStream()));
                String st;
                while ((st = br.readLine()) != null)
                {
                    output.append(st);
                    output.append(LINEBREAK);
                }
                br.close();
            }
            catch (IOException e)
            {
                log("Error while reading output of spawned command:");
                log(Util.getStackTrace(e));
            }
        });

        getDataThread.start();
        Thread errorDrainThread = new Thread(() -> {
            try (InputStream err = p.getErrorStream())
            {
                byte[] buf = new byte[4096];
                while (err.read(buf) != -1)
                {
                    // discard
                }
            }
            catch (IOException e)
            {
                log("Error while reading error output of spawned command:");
                log(Util.getStackTrace(e));
            }
        });
        errorDrainThread.start();
        // Closing the child's input right away means a script that reads input sees end of stream,
        // after the optional single 'a', instead of waiting forever.
        OutputStream out = p.getOutputStream();
        if (pWriteLetterAInOutputStream)
        {
            out.write('a'); // write to output stream so ANY_KEY_TO_CONTINUE calls in
            // scripts will be answered
            out.flush();
        }
        out.close();
        // Stays -1 if this thread is interrupted before the command ends.
        int exitValue = -1;
        try
        {
            exitValue = p.waitFor();
            // Bounded: a program that the command started in the background (e.g. through
            // "start") may hold the output pipe open after the command has ended.
            getDataThread.join(5000);
        }
        catch (InterruptedException e)
        {
            log("Error while waiting for spawned command:");
            log(Util.getStackTrace(e));
        }

        // Logged only after the bounded join, so output from a reader still running is not
        // included. Error output is always discarded.
        if (pShowSpawnedOutput)
        {
            log(output.toString());
        }
        return exitValue;
    }

    /**
     * Assumes the version array has at least one element.
     */
    public String getVersionInInstaller()
    {
        return mVersionInInstallerArray[0];
    }

    @NotNull
    public String getMajorMinorVersionInInstaller()
    {
        return getMajorMinorVersion(getVersionInInstaller());
    }

    /**
     * For example, "6.0-12" gives "6.0". A string without '-' makes substring throw
     * StringIndexOutOfBoundsException, because indexOf returns -1.
     */
    @NotNull
    public static String getMajorMinorVersion(@NotNull final String pStr)
    {
        return pStr.substring(0, pStr.indexOf('-'));
    }

    @NotNull
    public String getBuildNumberInInstaller()
    {
        return getGetBuildNumberFromVersion(getVersionInInstaller());
    }

    /**
     * For example, "6.0-12" gives "12". Without '-', indexOf + 1 is 0, so the whole string is
     * returned.
     */
    @NotNull
    public static String getGetBuildNumberFromVersion(@NotNull final String pStr)
    {
        return pStr.substring(pStr.indexOf('-') + 1);
    }

    /**
     * Accepts only a registry version starting with "14.". A RegistryException counts as not
     * found. On failure it warns through showOKMessage and returns false, so the page does not
     * advance. The page texts fall back to the "Installer" prefix.
     */
    public boolean allowsNextAfterCheckIfVisualStudioRedistributableIsInstalled(
        final InstallWizardPageBase pPage)
    {
        boolean found = false;
        try
        {
            // check for the version of the Visual C++ Redistributable
            String version = RegKey.VS_CPP_REDISTRIBUTABLE_RUNTIME_MIMIMUM.get(RegEntry.VERSION);
            found = version != null && version.startsWith("14.");
        }
        catch (RegistryException e)
        {
        }

        if (!found)
        {
            // Visual C++ Redistributable not installed
            showOKMessage(getmFrame(),
                          getText(pPage, "msg.visualStudioCPPRedistributableMissing"),
                          getText(pPage, "title.visualStudioCPPRedistributableMissing"),
                          JOptionPane.WARNING_MESSAGE);
            return false;
        }
        else
        {
            return true;
        }
    }

    /**
     * Thrown by readHeadlessInputLine when console input reaches end of stream.
     */
    public static class InputCancelledException
        extends RuntimeException
    {
    }

    /**
     * Carries a text and title for the user, separate from the exception message.
     * GeneralExceptionHandler shows these instead of a stack trace.
     */
    public static class AbortWithMessageException
        extends RuntimeException
    {

        public final String mMessageText;

        public final String mMessageTitle;

        public AbortWithMessageException(String s, String pMessageText, String pMessageTitle)
        {
            super(s);
            mMessageText = pMessageText;
            mMessageTitle = pMessageTitle;
        }

        public AbortWithMessageException(String s, String pMessageText, String pMessageTitle,
                                         Throwable throwable)
        {
            super(s, throwable);
            mMessageText = pMessageText;
            mMessageTitle = pMessageTitle;
        }

    }

    /**
     * sInstaller must be set for errors to be shown through the installer and for it to be closed.
     * If it is null, an AbortWithMessageException produces no output at all.
     */
    public static class GeneralExceptionHandler
    {

        public static InstallerBase sInstaller;

        /**
         * After flagging the installer, a stack-trace dialog is tried. If that dialog itself
         * throws, a console notice is printed instead. In headless mode the trace is printed and
         * one byte is read from stdin before closing.
         */
        public void handle(Throwable pE)
        {
            InstallWizardFrame parent = null;
            if (sInstaller != null)
            {
                sInstaller.mExceptionHandlerCalledDuringExecution = true;
                parent = sInstaller.getmFrame();
            }
            if (pE instanceof AbortWithMessageException)
            {
                if (sInstaller != null)
                {
                    AbortWithMessageException exc = (AbortWithMessageException) pE;
                    sInstaller.showOKMessage(parent, exc.mMessageText, exc.mMessageTitle,
                                             JOptionPane.ERROR_MESSAGE);
                }
            }
            else
            {
                if (!sHeadless)
                {
                    try
                    {
                        JOptionPane.showMessageDialog(parent, Util.getStackTrace(pE),
                                                      "Error running the setup wizard",
                                                      JOptionPane.ERROR_MESSAGE);
                    }
                    catch (Throwable frameError)
                    {
                        // the frame could not be shown on the system
                        // we should switch to console mode
                        System.out.println();
                        System.out.println("There was an error displaying the graphical setup wizard.");
                        System.out.println("Setup can not continue.");
                        System.out.println("Your system probably does not support a graphical interface.");
                        System.out.println("Please try again with the text-based interface.");
                    }
                }
                else
                {
                    System.out.println("Error running setup wizard:");
                    System.out.println(Util.getStackTrace(pE));
                    try
                    {
                        System.in.read();
                    }
                    catch (IOException e1)
                    {
                        // just exit
                    }
                }
            }
            if (sInstaller != null)
            {
                sInstaller.close();
            }
        }

    }

}
