package com.mitevik.utl.trans;

import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;
import com.intellij.uiDesigner.core.Spacer;
import com.mitevik.lib.util.MitevikProperties;
import com.mitevik.lib.util.Util;

import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Comparator;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Locale;
import java.util.TreeSet;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.KeyStroke;

public class TranslationKitAndLocaleSelector
    extends JDialog
{

    public static final String SELECTED_TRANSKIT_NAME = "SelectedTranskit";
    public static final String SELECTED_COMPONENT_NAME = "SelectedComponent";
    public static final String SELECTED_LANGUAGE = "SelectedLanguage";

    private JPanel     mContentPane;
    private JComboBox< TranslationKit >   mTranslationKitList;            //trans kit list
    private JComboBox< TranslationKitComponent >   mTranslationKitComponentList; //trans kit component list
    private JComboBox< LocaleListEntry > mLocaleList;
    private JButton    mOK;
    private JButton    mCancel;

    private File mWorkFolder;
    private Hashtable<TranslationKit, Vector<TranslationKitComponent>> mTranskits; //TranslationKit -> component vector

    public TranslationKitAndLocaleSelector(
        final File   workFolder,
        final MitevikProperties defaultSelections
        )
            throws NoTranslationKitsFoundInWorkFolderException
    {
        $$$setupUI$$$(); //set the form that was created using Intellij's form editor
        setContentPane(mContentPane);
        setTitle("Acme Resource Translation Tool " + TranslationTool.VERSION);
        setModal(true);
        getRootPane().setDefaultButton(mOK);
        //first figure out what transkits are available
        mWorkFolder = workFolder;
        mTranskits = loadAvailableTranskits(workFolder);
        if (mTranskits != null)
        {
            Iterator<TranslationKit> i = mTranskits.keySet().iterator();
            while (i.hasNext())
            {
                TranslationKit transKit = i.next();
                mTranslationKitList.addItem(transKit);
            }
        }

        final int transkitCount;
        if ( (transkitCount = mTranslationKitList.getItemCount()) > 0)
        {
            TranslationKit translationKit = null;
            String defaultComponentName = null;
            String defaultLanguage = null;

            if (defaultSelections != null)
            {
                String defaultTranskitName =
                    defaultSelections.getIniString(SELECTED_TRANSKIT_NAME, null);
                defaultComponentName =
                    defaultSelections.getIniString(SELECTED_COMPONENT_NAME, null);
                defaultLanguage =
                    defaultSelections.getIniString(SELECTED_LANGUAGE, null);

                //select the transkit if there is a match
                for (int i = 0; i < transkitCount; i++)
                {
                    TranslationKit candidateTranskit = mTranslationKitList.getItemAt(i);
                    if (candidateTranskit.toString().equals(defaultTranskitName))
                    {
                        translationKit = candidateTranskit;
                        break;
                    }
                }
            }

            if (translationKit == null)
                translationKit = mTranslationKitList.getItemAt(0);
            mTranslationKitList.setSelectedItem(translationKit);

            prepareGUIForTransKit(translationKit,
                                  defaultComponentName,
                                  defaultLanguage);

            mTranslationKitList.addActionListener(new ActionListener()
            {
                public void actionPerformed( final ActionEvent actionevent)
                {
                    handleChangeTranslationKit();
                }
            });
            mTranslationKitComponentList.addActionListener(new ActionListener()
            {
                public void actionPerformed( final ActionEvent actionevent)
                {
                    handleChangeTranslationKitComponent();
                }
            });

            mOK.addActionListener(new ActionListener()
            {
                public void actionPerformed( final ActionEvent actionevent)
                {
                    try
                    {
                        handleOK();
                    }
                    catch (IOException ioe)
                    {
                        throw new Error("Unable to save: " + Util.getStackTrace(ioe));
                    }
                }
            });
            mOK.setMnemonic('o');

            mCancel.addActionListener(new ActionListener()
            {
                public void actionPerformed( final ActionEvent actionevent)
                {
                    handleCancel();
                }
            });
            mCancel.setMnemonic('c');
            setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
            addWindowListener(new WindowAdapter()
            {
                public void windowClosing(final WindowEvent windowevent)
                {
                    handleCancel();
                }
            });

            mContentPane.registerKeyboardAction(new ActionListener()
            {
                public void actionPerformed( final ActionEvent actionevent)
                {
                    handleCancel();
                }
            }, KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), 1);
        }
        else
        {
            throw new NoTranslationKitsFoundInWorkFolderException();
        }
    }

    public static Hashtable<TranslationKit, Vector<TranslationKitComponent>> 
        loadAvailableTranskits(
            final File workFolder)
    {
        File ffies[] = workFolder.listFiles();
        Hashtable<TranslationKit, Vector<TranslationKitComponent>> transkits =
            new Hashtable<TranslationKit, Vector<TranslationKitComponent>>();
        //missing or unreadable work folder: no transkits
        if (ffies == null)
            return transkits;

        for (int i = 0; i < ffies.length; i++)
        {
            final File ff;
            if (!(ff = ffies[i]).isDirectory())
            {
                try
                {
                    final TranslationKit transkit =
                        new TranslationKit(ff);
                    for (Iterator<TranslationKitComponent> iterator = transkit.getComponents(); iterator.hasNext();)
                    {
                        Vector<TranslationKitComponent> componentsOfTranskit = transkits.get(transkit);
                        if (componentsOfTranskit == null)
                        {
                            componentsOfTranskit = new Vector<TranslationKitComponent>();
                            transkits.put(transkit, componentsOfTranskit);
                        }
                        componentsOfTranskit.addElement(iterator.next());
                    }
                }
                catch (InvalidTranskitFileException itfe)
                {
                    //do nothing
                }
                catch (IOException ioe)
                {
                    //do nothing
                }
            }
        }

        return transkits;
    }

    public void makeVisible()
    {
        pack();
        Rectangle screen = getGraphicsConfiguration().getBounds();
        setLocation(screen.x + (screen.width - getWidth()) / 2, screen.y + (screen.height - getHeight()) / 2);
        setVisible(true);
    }

    private void handleChangeTranslationKit()
    {
        final TranslationKit translationKit =
            (TranslationKit)mTranslationKitList.getSelectedItem();
        prepareGUIForTransKit(
            translationKit,
            null,
            null);
    }

    private void prepareGUIForTransKit(
        final TranslationKit translationKit,
        final String defaultComponentName,
        final String defaultLanguage)
    {
        if (translationKit == null)
        {
            resetSelections();
        }
        else
        {
            mTranslationKitComponentList.removeAllItems();
            final Vector<TranslationKitComponent> componentsOfTranskit =
                mTranskits.get(translationKit);

            TranslationKitComponent
                firstComponent = null,
                preSelectedComponent = null;
            for (int i = 0; i < componentsOfTranskit.size(); i++)
            {
                final TranslationKitComponent component =
                    componentsOfTranskit.elementAt(i);
                if (i == 0)
                    firstComponent = component;
                if (defaultComponentName != null)
                    if (defaultComponentName.equals(component.getComponentName()))
                        preSelectedComponent = component;
                mTranslationKitComponentList.addItem(component);
            }

            if (preSelectedComponent == null)
                preSelectedComponent = firstComponent;
            mTranslationKitComponentList.setSelectedItem(preSelectedComponent);

            populateLocaleList(preSelectedComponent,
                               defaultLanguage);
            mLocaleList.setEnabled(true);
            mOK.setEnabled(true);
        }
    }

    private void handleChangeTranslationKitComponent()
    {
        final TranslationKitComponent component =
            (TranslationKitComponent)mTranslationKitComponentList.getSelectedItem();
        if (component != null)
        {
            populateLocaleList(component, null);
            mLocaleList.setEnabled(true);
            mOK.setEnabled(true);
        }
    }

    private void populateLocaleList(
        final TranslationKitComponent component,
        final String preselectedLanguage)
    {
        mLocaleList.removeAllItems();
        TreeSet<LocaleListEntry> sortedEntries = new TreeSet<LocaleListEntry>(
            new Comparator<LocaleListEntry>()
            {
                public int compare(final LocaleListEntry o1, final LocaleListEntry o2)
                {
                    return o1.getDisplayLanguage().compareTo(o2.getDisplayLanguage());
                }
            });

        for (String locale : component.getmSupportedLanguages())
        {
            sortedEntries.add(new LocaleListEntry(new Locale(locale)));
        }

        int
            preSelectedLocalePos = -1,
            pos = 0;
        for (LocaleListEntry entry : sortedEntries)
        {
            mLocaleList.addItem(entry);
            if (preselectedLanguage != null)
                if (preselectedLanguage.equals(entry.getDisplayLanguage()))
                    preSelectedLocalePos = pos;
            pos++;
        }

        if (preSelectedLocalePos > -1)
            mLocaleList.setSelectedIndex(preSelectedLocalePos);
    }

    private void resetSelections()
    {
        mOK.setEnabled(false);
        initEmptyLocaleList();
        mLocaleList.setEnabled(false);
    }

    private void initEmptyLocaleList()
    {
        mLocaleList.removeAllItems();
    }

    private void handleOK()
        throws IOException
    {
        MitevikProperties props = new MitevikProperties();
        props.setIniString(
            SELECTED_TRANSKIT_NAME,
            mTranslationKitList.getSelectedItem().toString());
        props.setIniString(
            SELECTED_COMPONENT_NAME,
            ((TranslationKitComponent)mTranslationKitComponentList.getSelectedItem()).getComponentName());
        props.setIniString(
            SELECTED_LANGUAGE,
            ((LocaleListEntry)mLocaleList.getSelectedItem()).getDisplayLanguage());

        FileOutputStream out = null;
        try
        {
            out = new FileOutputStream(
                mWorkFolder.getAbsolutePath() + File.separator + TranslationTool.INI_FILENAME);
            props.store(out, null);
        }
        finally
        {
            try
            { out.close(); }
            catch (Exception e)
            { }
        }
        dispose();
    }

    private void handleCancel()
    {
        resetSelections();
        dispose();
    }

    public Locale getmLocale()
    {
        final Object selectedItem = mLocaleList.getSelectedItem();
        if (selectedItem instanceof LocaleListEntry)
            return ((LocaleListEntry)selectedItem).getmLocale();
        else
            return null;
    }

    public TranslationKitComponent getmSelectedTranskitComponent()
    {
        return (TranslationKitComponent)mTranslationKitComponentList.getSelectedItem();
    }

    public TranslationKit getmSelectedTranskit()
    {
        return (TranslationKit)mTranslationKitList.getSelectedItem();
    }

    private static class LocaleListEntry
    {

        private Locale  mLocale;

        public LocaleListEntry(
            final Locale locale)
        {
            mLocale = locale;
        }

        public Locale getmLocale()
        {
            return mLocale;
        }

        public String toString()
        {
            return getDisplayLanguage();
        }

        public String getDisplayLanguage()
        {
            return mLocale.getDisplayLanguage(Locale.US);
        }
    }

    /**
     * Method generated by IntelliJ IDEA GUI Designer
     * >>> IMPORTANT!! <<<
     * DO NOT edit this method OR call it in your code!
     *
     * @noinspection ALL
     */
    private void $$$setupUI$$$() {
        mContentPane = new JPanel();
        mContentPane.setLayout(new GridLayoutManager(2, 1, new Insets(10, 10, 10, 10), -1, -1, false, false));
        final JPanel panel1 = new JPanel();
        panel1.setLayout(new GridLayoutManager(1, 2, new Insets(0, 0, 0, 0), -1, -1, false, false));
        mContentPane.add(panel1, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK, null, null, null));
        final Spacer spacer1 = new Spacer();
        panel1.add(spacer1, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK, null, null, null));
        final JPanel panel2 = new JPanel();
        panel2.setLayout(new GridLayoutManager(1, 2, new Insets(0, 0, 0, 0), -1, -1, true, false));
        panel1.add(panel2, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null));
        mOK = new JButton();
        mOK.setText("OK");
        mOK.setEnabled(false);
        panel2.add(mOK, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
        mCancel = new JButton();
        mCancel.setText("Cancel");
        panel2.add(mCancel, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
        final JPanel panel3 = new JPanel();
        panel3.setLayout(new GridLayoutManager(3, 2, new Insets(0, 0, 0, 0), -1, -1, false, false));
        mContentPane.add(panel3, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null));
        final JLabel label1 = new JLabel();
        label1.setText("Component:");
        panel3.add(label1, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
        final JLabel label2 = new JLabel();
        label2.setText("Language:");
        panel3.add(label2, new GridConstraints(2, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
        mLocaleList = new JComboBox<>();
        mLocaleList.setEditable(false);
        panel3.add(mLocaleList, new GridConstraints(2, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
        mTranslationKitComponentList = new JComboBox<>();
        panel3.add(mTranslationKitComponentList, new GridConstraints(1, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
        final JLabel label3 = new JLabel();
        label3.setText("Version:");
        panel3.add(label3, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
        mTranslationKitList = new JComboBox<>();
        panel3.add(mTranslationKitList, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
    }

    /**
     * @noinspection ALL
     */
    public JComponent $$$getRootComponent$$$() {
        return mContentPane;
    }
}
