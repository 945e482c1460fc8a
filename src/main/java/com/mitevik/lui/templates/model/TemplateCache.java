/*
 * Keeps a single shared cache of user templates on top of CacheBase, and separately loads system
 * templates from files under the web application's content template folder. The instance is
 * created on first use under the class lock. Its constructor passes CacheBase a sequence-number
 * synchronizer for the user expert template registry key, the shared MULTI_TEMPLATE_LOCK and the
 * UserTemplate class. System templates do not go through the cache: getSystemTemplate opens the
 * file named by getSystemTemplateInputStream, skips a length-prefixed header and deserializes the
 * rest, and all such reads are serialized on SYSTEM_TEMPLATES_SYNC.
 */
package com.mitevik.lui.templates.model;

import com.mitevik.lib.io.FileObjectStore;
import com.mitevik.lib.io.IOUtil;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.util.NotNull;
import com.mitevik.lib.util.Sync;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.LUIReg;
import com.mitevik.lui.actions2.TemplateCategory;
import com.mitevik.lui.model.CacheBase;
import com.mitevik.lui.model.ScopeAwareMultiLock;
import com.mitevik.lui.model.it019.User;
import com.mitevik.lui.templates.model.it028.DesignStationery;
import com.mitevik.lui.templates.model.it028.SystemTemplate;
import com.mitevik.lui.templates.model.it028.Template;
import com.mitevik.lui.templates.model.it028.UserTemplate;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.util.Set;

/**
 * Class used to keep references to all user templates that are loaded in memory.
 *
 */
public class TemplateCache
extends CacheBase<UserTemplate> {

    /**
     * Returns the singleton instance, creating it on first use.
     */
    public static synchronized TemplateCache getInstance() {
        // Checked inside a synchronized static method, so two concurrent first calls cannot both
        // construct an instance.
        if(sSingleton == null) {
            sSingleton = new TemplateCache();
            }

        return sSingleton;
        }



    private static TemplateCache sSingleton;



    /**
     * Create.
     */
    protected TemplateCache() {
        // The synchronizer uses the same registry key that getBaseKey returns, with the
        // NEXT_SEQ_NO entry holding the next sequence number.
        super(
            new CacheBase.SeqNoSynchronizer(LUIReg.Key.USER_EXPERT_TEMPLATE, LUIReg.Entry.NEXT_SEQ_NO),
            MULTI_TEMPLATE_LOCK,
            UserTemplate.class);
        }



    @Override
    @NotNull
    protected LUIReg.Key getBaseKey() {
        return LUIReg.Key.USER_EXPERT_TEMPLATE;
        }



    @Override
    @NotNull
    protected String getMyName() {
        return "template";
        }



    public static class MultiTemplateLock
    extends ScopeAwareMultiLock {

        /**
         * Runs only when assertions are enabled; it checks the locks already held in in_prevLocks
         * against LOWER_LEVEL_LOCK_CLASSES and logs warnings to the main logger.
         */
        public void detectPossibleDeadlock(Sync.LockedObjectList in_prevLocks, boolean in_defaultIfDisabled) {
            assert Sync.checkNoLowerLevelLockWarnings("TemplateCache.MULTI_TEMPLATE_LOCK", in_prevLocks,
                LOWER_LEVEL_LOCK_CLASSES,
            	LUIMain.sLogger);
            }



        /**
         * Lock classes ranked below this lock; the static block adds each listed class's own
         * lower-level set, so locks two levels down are also covered by the check.
         */
        public static final Set<Class<? extends Sync.LockTargetBase>> LOWER_LEVEL_LOCK_CLASSES =
            Util.asHashSet(
            Template.class,
            DesignStationery.class,
            User.class);
        static {
            LOWER_LEVEL_LOCK_CLASSES.addAll(Template.LOWER_LEVEL_LOCK_CLASSES);
            LOWER_LEVEL_LOCK_CLASSES.addAll(DesignStationery.LOWER_LEVEL_LOCK_CLASSES);
            LOWER_LEVEL_LOCK_CLASSES.addAll(User.LOWER_LEVEL_LOCK_CLASSES);
            }
        }



    public static final MultiTemplateLock MULTI_TEMPLATE_LOCK = new MultiTemplateLock();

    /**
     * ---- For system templates ----
     */
    public static final Object SYSTEM_TEMPLATES_SYNC = new Object();



    /**
     * ---- For system templates ----
     */
    public static final String PUBLIC_SYSTEM_TEMPLATES_ROOT_FOLDER = "/WEB-INF/contentTemplates";

    /**
     * ---- For system templates ----
     * <p>
     * Returns null if the system template file does not exist.
     */
    public static SystemTemplate getSystemTemplate(ZSystemTemplateID in_systemTemplateID) throws InternalServerException {
        // One monitor covers every system template, so reads of different templates also wait for
        // each other.
        synchronized(SYSTEM_TEMPLATES_SYNC) {
            SystemTemplate returnValue = null;

            try(

            InputStream inS = getSystemTemplateInputStream(in_systemTemplateID);

            ) {
                // The first int read is the header length; if the file is shorter than that,
                // skipNBytes throws EOFException, which is handled as an IOException below.
                inS.skipNBytes(IOUtil.readInt(inS)); // skip header, its length precedes it

                try(ObjectInputStream in = new ObjectInputStream(inS);) {
                    returnValue = (SystemTemplate) in.readObject();
                    }
                }
            catch(FileNotFoundException ex) { } // okay
            catch(ClassNotFoundException | IOException ex) {
                throw new InternalServerException("Error loading system template", ex);
                }

            // Stays null only when the file is missing, because FileNotFoundException is caught
            // before the wider IOException handler.
            return returnValue;
            }
        }



    /**
     * ---- For system templates ----
     */
    public static InputStream getSystemTemplateInputStream(ZSystemTemplateID in_systemTemplateID) throws IOException {
        // The path is the real path of the root folder, then the click-and-fill category folder,
        // then the entry name encoded as a filename with the suffix ".s"; the caller must close
        // the returned stream.
        return
        new FileInputStream(
            new File(
                  LUIMain.getContext().getRealPath(PUBLIC_SYSTEM_TEMPLATES_ROOT_FOLDER)
                + "/" + TemplateCategory.CLICK_AND_FILL
                + "/" + FileObjectStore.encodeKeyToFilename(in_systemTemplateID.mEntryName)
                + ".s"));
        }

    }
