/*
 * Writes a job into a zip archive. Before the superclass receives the stream, an optional text
 * entry describing the job and its owner is added. Then an entry named after the job is opened and
 * left open, and the same ZipOutputStream, now inside that entry, is handed to the superclass
 * together with the editors set.
 */
package com.mitevik.lui.model;

import com.mitevik.lib.io.ZXObjectStoreException;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.model.it019.AbstractJob;
import com.mitevik.lui.model.it019.ArchivableJob;
import com.mitevik.lui.model.it019.User;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.TreeSet;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class MailJobArchiveOutputStream extends PLOAwareArchiveOutputStream{
    
    // имена файлов в архиве --------------------------------------------------------------------------------------------------------------
    public static final String JOB_FILENAME = "job.dat";
    public static final String AB_SPLIT_JOB_FILENAME = "ab-job.dat";
    
    public static final String CONTENT_FILENAME = "content.txt";
    
    // метки владельца в файле содержимого
    public final static String NO_OWNER = "<no owner>";
    public final static String OWNER_NAME = "owner account:";
    public final static String OWNER_GROUP = "owner group:";
    //--------------------------------------------------------------------------------------------------------------------------------------

    public MailJobArchiveOutputStream(ZipOutputStream zs,
                                      AbstractJob job,
                                      String filepostfix,
                                      String jobname,
                                      boolean putcontent,
                                      TreeSet<String> editors) throws IOException, ZXObjectStoreException {
        // prepareStream is static because it runs inside the super() argument list, before this
        // object exists.
        super(prepareStream(job, zs, filepostfix, jobname, putcontent), editors);
    }

    private static ZipOutputStream prepareStream(AbstractJob job,
                                                 ZipOutputStream zs,
                                                 String filepostfix,
                                                 String jobname,
                                                 boolean putcontent) throws IOException, ZXObjectStoreException {
        ZipEntry zz;
        
        if(putcontent)
        {
            zz = new ZipEntry(filepostfix+CONTENT_FILENAME);
            zs.putNextEntry(zz);
            // The writer wraps the zip stream itself, so its text lands in the content entry
            // opened just above. ISO8859_1 encodes one byte per char, and characters outside that
            // set are replaced.
            PrintWriter ps = new PrintWriter(new OutputStreamWriter(zs, "ISO8859_1"));
            
            ps.println(52);
            ps.println(LUIMain.getInstanceID());
            ps.println(job.getmFullID());
            
            // The owner is the first cached user for whom the job says it can be archived; a job
            // that is not an ArchivableJob fails the test for every user.
            final User owner = LUIMain.getUserCache().findFirstUserWith(u->((job instanceof ArchivableJob) && ((ArchivableJob) job).canBeArchivedByThisUser(u)));
            
            if(owner==null){
                ps.println(NO_OWNER);
            }else{
                ps.println(OWNER_NAME+" "+owner.getmName());
                // Gives "owner group: <group name>" for a group-scoped owner, otherwise the bare
                // label with no trailing space.
                ps.println(OWNER_GROUP+(owner.isGroupScope() ? (" "+owner.getmGroupName()) : ""));
            }
            
            ps.println(job.getmTitle());
            ps.flush(); // писатель не закрываем (это закрыло бы zip-поток), поэтому сбрасываем буфер вручную
            
            zs.closeEntry();
        }

        // filepostfix goes in front of both entry names ("x" gives "xcontent.txt"); this entry
        // stays open, so whatever is written to the stream next goes into it.
        zz = new ZipEntry(filepostfix+jobname);
        zs.putNextEntry(zz);
        
        return zs;
    }

}
