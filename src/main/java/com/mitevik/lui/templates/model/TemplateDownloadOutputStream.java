/*
 * Turns a download into a zip archive. It first writes a readme entry carrying a title and a
 * timestamp, then opens a template.dat entry that this stream goes on to fill. Each constructor
 * writes VERSION and then a type code into template.dat, before anything the caller writes.
 * readType reads that header back: version 0 maps to expert template without reading a code, while
 * VERSION reads the code and maps it. Any other version or code raises IOException.
 */
package com.mitevik.lui.templates.model;

import com.mitevik.lui.model.CachedEntryOutputStream;
import com.mitevik.lui.templates.model.it028.UserDesignStationery;
import com.mitevik.lui.templates.model.it028.UserTemplate;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.Date;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * This class transforms an output stream of template data into content for a .zip file
 *
 */
public class TemplateDownloadOutputStream
extends CachedEntryOutputStream {
    //
    // private
    //
    private static final String README_FILENAME = "readme.txt";

	//
	// Public
	//
	/**
	 * Version indicator
	 */
	public static final int VERSION = 1;

	/**
	 * Name for template data
	 */
	public static final String TEMPLATE_FILENAME = "template.dat";



    /**
     * Constructor for an expert template; the readme title includes the template name.
     */
    public TemplateDownloadOutputStream(UserTemplate in_template, ZipOutputStream out)
    throws IOException {

        // prepareZipStreamForDownload runs as the super argument, so the readme is already closed
        // and template.dat is open before the int writes below.
        super(prepareZipStreamForDownload(out, "Content Template '" + in_template.getmName() + "'"), null);

        // Writes the version first and the type code second. readType expects the caller to have
        // read the version already, and then reads the code itself.
        writeInt(VERSION);
        writeInt(TemplateCacheUtil.Type.EXPERT_TEMPLATE.mCode);
        }



    /**
     * Constructor for design stationery: the same layout, but with the DESIGN_STATIONERY type
     * code. Its readme title also starts with "Content Template".
     */
    public TemplateDownloadOutputStream(UserDesignStationery in_templateStationery, ZipOutputStream out)
    throws IOException {

        super(prepareZipStreamForDownload(out, "Content Template '" + in_templateStationery.getmName() + "'"), null);

        writeInt(VERSION);
        writeInt(TemplateCacheUtil.Type.DESIGN_STATIONERY.mCode);
        }



    /**
     * Leaves template.dat open on the returned stream; the caller is responsible for closing that
     * entry and the zip.
     */
    protected static ZipOutputStream prepareZipStreamForDownload(ZipOutputStream out, String suppliedInfoTitle)
    throws IOException {
        ZipEntry switchEntry = new ZipEntry(README_FILENAME);
        out.putNextEntry(switchEntry);

        // The writer is flushed but not closed, because closing a PrintWriter closes the
        // underlying zip stream too.
        PrintWriter pw =
            new PrintWriter(
                new OutputStreamWriter(out, "ISO8859_1"));

        pw.println(suppliedInfoTitle);
        pw.println("Downloaded from LISTSERV Maestro 11.0-19");
        pw.print("At " + new Date());

        // Flushing pushes the buffered readme text into the zip before closeEntry seals the entry.
        pw.flush();

        out.closeEntry();

        // put new entry ready for filling with template data
        switchEntry = new ZipEntry(TEMPLATE_FILENAME);
        out.putNextEntry(switchEntry);

        return out;
        }



	/**
	 * Example: for version 1, a code equal to DESIGN_STATIONERY.mCode returns DESIGN_STATIONERY.
	 * Version 2 throws without reading anything, and version 0 reads nothing.
	 */
	public static TemplateCacheUtil.Type readType(ObjectInputStream in, int version) throws IOException {
        if(version == 0) { // version 0 carries no type code
            return TemplateCacheUtil.Type.EXPERT_TEMPLATE;
            }
        else if(version == VERSION) {
            // This is the int written second by the constructors.
            int code = in.readInt();

            if(code == TemplateCacheUtil.Type.EXPERT_TEMPLATE.mCode) {
                return TemplateCacheUtil.Type.EXPERT_TEMPLATE;
                }
            else if(code == TemplateCacheUtil.Type.DESIGN_STATIONERY.mCode) {
                return TemplateCacheUtil.Type.DESIGN_STATIONERY;
                }
            else {
                throw new IOException("Unknown type code " + code);
                }
            }
        else {
            throw new IOException("Unknown version " + version);
            }
        }
    }
