/*
 * Starts the translation tool from a "work" folder under the current directory. It loads saved
 * choices from the INI file if there is one and shows the modal kit/component/language selector.
 * After the selector closes, it opens the translation frame if both a component and a locale were
 * chosen. If the work folder has no valid kits, it shows an explanatory dialog instead. Every
 * other Throwable goes to GeneralExceptionHandler, which saves the stack trace to a file and shows
 * it.
 */
package com.mitevik.utl.trans;

import com.mitevik.lib.util.MitevikProperties;
import com.mitevik.lib.util.Util;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.Locale;

import javax.swing.JOptionPane;

/**
 * This is the main entry point for the resource translation tool.
 */
public class TranslationTool
{
    /**
     * Read here at startup from the work folder, and written back to the same place by the
     * selector when OK is pressed.
     */
    public static final String INI_FILENAME = "translationTool.ini";

    public static final String VERSION = "1.0-4";

    public static void main(String args[])
    {
        try
        {
            // The JDK reads this property to find a class with a public no-argument constructor
            // and a handle(Throwable) method for exceptions on the event dispatch thread.
            System.setProperty(
                "sun.awt.exception.handler",
                GeneralExceptionHandler.class.getName());
            String workFolderName = System.getProperty("user.dir") + File.separator + "work";
            MitevikProperties props = null;
            InputStreamReader iniReader = null;
            try
            {
                props = new MitevikProperties();
                iniReader = new InputStreamReader(
                        new FileInputStream(workFolderName + File.separator +
                            INI_FILENAME));
                props.load(iniReader);
            }
            catch (FileNotFoundException e)
            {
                // A missing INI file is not an error; a null props makes the selector fall back to
                // the first kit and first component, with no language preselected. Other I/O
                // errors reach the outer catch.
                props = null;
            }
            finally
            {
                if (iniReader != null)
                {
                    iniReader.close();
                }
            }
            
            try
            {
                File workFolder = new File(workFolderName);
                TranslationKitAndLocaleSelector selector = new TranslationKitAndLocaleSelector(
                    workFolder, props);
                // The selector is modal, so this call returns only after the dialog is disposed,
                // and the selections are read afterwards.
                selector.makeVisible();
                
                Locale targetLocale = selector.getmLocale();
                TranslationKit translationKit = selector.getmSelectedTranskit();
                TranslationKitComponent translationKitComponent = selector.getmSelectedTranskitComponent();
                
                // Cancel or closing the window runs resetSelections, which empties the locale
                // list, so getmLocale returns null and no frame is opened.
                if (translationKitComponent != null && targetLocale != null)
                {
                    TranslationFrame translationFrame = new TranslationFrame(
                        workFolderName,
                        translationKit.getmVersion(),
                        translationKitComponent, targetLocale);
                    translationFrame.makeVisible();
                }
            }
            catch (NoTranslationKitsFoundInWorkFolderException ntkfwfe)
            {
                StringBuilder errorMessage = new StringBuilder(
                    "No valid translation kits found.\r\n\r\n");
                errorMessage.append("Please put the translation kit for the LISTSERV Maestro version\r\n");
                errorMessage.append("that you want to translate into the following folder:\r\n\r\n");
                errorMessage.append(workFolderName).append("\r\n\r\n");
                errorMessage.append("Then restart the translation tool.\r\n\r\n");
                errorMessage.append("To obtain the translation kit, visit http://www.vendor.example or\r\n");
                errorMessage.append("contact support@vendor.example.");
                JOptionPane.showMessageDialog(
                    null,
                    errorMessage, "Error running resource text customization tool",
                    JOptionPane.ERROR_MESSAGE);
            }
        }
        catch (Throwable t)
        {
            new GeneralExceptionHandler().handle(t);
        }
    }

    /**
     * Public, with a public no-argument constructor, so the JDK can create it by name through the
     * property set in main.
     */
    public static class GeneralExceptionHandler
    {
        public GeneralExceptionHandler()
        {
        }

        public void handle(
            Throwable t)
        {
            //write the error to a file and notify the user of it
            String stackTrace = Util.getStackTrace(t);
            try
            {
                // Relative to the current working directory, and each error overwrites the
                // previous file.
                FileOutputStream out = new FileOutputStream("error.txt");
                BufferedWriter writer =
                    new BufferedWriter(new OutputStreamWriter(out));
                writer.write(stackTrace);
                writer.close();
                out.close();
                JOptionPane.showMessageDialog(
                    null,
                    stackTrace, "Error running resource text customization tool",
                    JOptionPane.ERROR_MESSAGE);
            }
            catch (Throwable t2)
            {
                // Reached if the file cannot be written or the dialog cannot be shown, so the
                // details still go to standard output.
                System.out.println();
                System.out.println("There was an error displaying the resource text customization tool.");
                System.out.println("Your system probably does not support a graphical interface.");
                System.out.println("Problem details: " + Util.getStackTrace(t2));
            }
        }
    }

}
