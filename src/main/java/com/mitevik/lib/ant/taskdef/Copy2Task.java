package com.mitevik.lib.ant.taskdef;

import java.io.File;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.DirectoryScanner;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.Task;
import org.apache.tools.ant.types.FileSet;
import org.apache.tools.ant.types.FilterChain;
import org.apache.tools.ant.types.FilterSet;
import org.apache.tools.ant.types.FilterSetCollection;
import org.apache.tools.ant.types.Mapper;
import org.apache.tools.ant.util.FileNameMapper;
import org.apache.tools.ant.util.FileUtils;
import org.apache.tools.ant.util.FlatFileNameMapper;
import org.apache.tools.ant.util.IdentityMapper;
import org.apache.tools.ant.util.SourceFileScanner;

/**
 * Copies a file or filesets to a single file or a directory, with optional filtering, mapping,
 * flattening and empty-directory creation. A file is copied only when its source is newer than the
 * target by more than the granularity, unless overwrite is set.
 */
public class Copy2Task extends Task {
    /** Vector holding the nested filesets */
    protected Vector<FileSet> mFilesets = new Vector<FileSet>();

    /** Variable that holds the single source file */
    protected File mFile;

    /** Variable that holds a file */
    protected File mDestFile;

    /** Variable that holds a directory */
    protected File mDestDir;

    /** Variable that flags failure on failed copy */
    protected boolean mFailonerror = true;

    /** Variable that flags filtering */
    protected boolean mFiltering;

    /** Variable that flags forced overwrite */
    protected boolean mForceOverwrite;

    /** Variable that flags flattened directory */
    protected boolean mFlatten;

    /** ant verbose or not */
    protected int mVerbosity = Project.MSG_VERBOSE;

    /** Variable that flags that empty directories should be included in the tofile mapping */
    protected boolean mIncludeEmpty = true;

    /** the table of file set actual mapping */
    protected Hashtable<String, String[]> mFileCopyMap = new Hashtable<String, String[]>();

    /** the table of dir set actual mapping */
    protected Hashtable<String, String[]> mDirCopyMap = new Hashtable<String, String[]>();

    /** the complete dir map including mappings for empty directories */
    protected Hashtable<File, File> mCompleteDirMap = new Hashtable<File, File>();

    /** Mapper to use when copying files defined in filesets */
    protected Mapper mMapperElement;

    /**
     * Created in the constructor, where it also supplies the default timestamp granularity.
     */
    protected FileUtils mFileUtils;

    /**
     * When false, only the first name a mapper returns for a source is used.
     */
    private boolean mEnableMultipleMappings = false;
    
	protected boolean mPreserveLastModified = false;

    /**
     * Vector containing all the filterchains elements added as nested
     * filterchains.
     */
    private Vector<FilterChain> mFilterChains = new Vector<FilterChain>();

    /**
     * Vector containing all the filtersets elements added as nested
     * filtersets.
     */
    private Vector<FilterSet> mFilterSets = new Vector<FilterSet>();

    /** The encoding used to read files. */
    private String mInputEncoding = null;
    /** The encoding used to write files - set to the input encoding by setEncoding if not given. */
    private String mOutputEncoding = null;

    /** Modification time granularity in milliseconds */
    private long mGranularity;

    /** Default constructor */
    public Copy2Task() {
        mFileUtils = FileUtils.newFileUtils();
        // The default granularity comes from FileUtils for the platform; setGranularity overrides
        // it.
        mGranularity = mFileUtils.getFileTimestampGranularity();
    }

    protected FileUtils getFileUtils() {
        return mFileUtils;
    }

    /**
     * Sets a single source file to copy.
     *
     * @param file the file to copy
     */
    public void setFile(File file) {
        mFile = file;
    }

    /**
     * Sets the file to copy a single file to.
     *
     * @param destFile file to which to copy
     */
    public void setTofile(File destFile) {
        mDestFile = destFile;
    }

    /**
     * Sets the directory into which files should be copied
     *
     * @param destDir the destination directory
     */
    public void setTodir(File destDir) {
        mDestDir = destDir;
    }

    /**
     * Adds a <code>&lt;filterchain&gt;</code> element to the
     * copy operation.
     *
     * @return a filterchain object
     */
    public FilterChain createFilterChain() {
        FilterChain filterChain = new FilterChain();
        mFilterChains.addElement(filterChain);
        return filterChain;
    }

    /**
     * Adds a <code>&lt;filterset&gt;</code> element to the
     * copy operation.
     *
     * @return a filterset object
     */
    public FilterSet createFilterSet()
    {
        FilterSet filterSet = new FilterSet();
        mFilterSets.addElement(filterSet);
        return filterSet;
    }

    /**
     * whether to preserve lastmodified
     * @deprecated use {@link #setPreserveLastModified(boolean)}
     * @param preserve Whether to preserve the lastmodified timestamp on
     *      copied files.
     */
    @Deprecated
    public void setPreserveLastModified(String preserve) {
        // Project.toBoolean accepts true, yes and on; any other value means false.
        setPreserveLastModified(Project.toBoolean(preserve));
    }

    /**
     * Give the copied files the same last modified time as the original files.
     * @param preserve Whether to preserve the last modified time of the
     *        the original files in the copy or not.
     */
    public void setPreserveLastModified(boolean preserve) {
        mPreserveLastModified = preserve;
    }

    /**
     * Get the preserve last modified flag.
     *
     * @return boolean
     */
    public boolean isPreserveLastModified() {
        return mPreserveLastModified;
    }

    /**
     * accessor for filtersets
     * @return vector of filtersets
     */
    protected Vector<FilterSet> getFilterSets()
    {
        return mFilterSets;
    }

    /**
     * accessor for filterchains
     * @return vector of filter chains
     */
    protected Vector<FilterChain> getFilterChains()
    {
        return mFilterChains;
    }

    /**
     * Set whether to do filtering or not.
     *
     * @param filtering if true do filtering.
     */
    public void setFiltering(boolean filtering) {
        mFiltering = filtering;
    }


    /**
     * Set whether to overwrite newer destination files or not
     *
     * @param overwrite if true newer destination files overwritten
     */
    public void setOverwrite(boolean overwrite) {
        mForceOverwrite = overwrite;
    }

    /**
     * Set whether to flatten the destination directory structure or not
     *
     * @param flatten if true destination files are flattened
     */
    public void setFlatten(boolean flatten) {
        mFlatten = flatten;
    }

    /**
     * Set whether the copy operation is verbose or not
     *
     * @param verbose if true operations verbosely output files
     */
    public void setVerbose(boolean verbose) {
    	// Controls only the per-file messages. Summary lines are always logged at the default
    	// level.
    	if (verbose) {
    		mVerbosity = Project.MSG_INFO;
    	} else {
    		mVerbosity = Project.MSG_VERBOSE;
    	}
    }

    /**
     * Set whether empty directories should be included in the copy.
     *
     * <p>Default is true.</p>
     * @param includeEmpty if true empty directories are copied.
     */
    public void setIncludeEmptyDirs(boolean includeEmpty) {
        mIncludeEmpty = includeEmpty;
    }


    /**
     * Set whether a source may be mapped to multiple destinations.
     * If not set, only the first mapped name of each source is used.
     *
     * @param enableMultipleMappings a multiple mapping enabled flag
     */
    public void setEnableMultipleMappings(boolean enableMultipleMappings) {
        this.mEnableMultipleMappings  = enableMultipleMappings;
    }

    /**
     * Ask if multiple mappings are accepted.
     *
     * @return true if it is enabled.
     */
    public boolean isEnableMultipleMapping() {
        return mEnableMultipleMappings;
    }

    /**
     * Set whether to fail with a build exception on error, or to just report
     * the error and continue.
     *
     * @param failonerror if true throw a build exception on error
     */
    public void setFailOnError(boolean failonerror) {
        mFailonerror = failonerror;
    }

    /**
     * add a new fileset to the copy
     * @param set a new fileset
     */
    public void addFileset(FileSet set) {
        mFilesets.addElement(set);
    }

    /**
     * Defines the FileNameMapper to use (nested mapper element).
     * @return a created mapper instance
     * @throws BuildException if more than one mapper defined
     */
    public Mapper createMapper() throws BuildException {
        // Only one mapper is allowed, whether it is nested as a mapper element or added through
        // add.
        if (mMapperElement != null) throw new BuildException("Cannot define more than one mapper",
                                                  getLocation());
        mMapperElement =  new Mapper(getProject());
        return mMapperElement;
    }

    /**
     * Add a new configured File name mapper.
     * @param fileNameMapper the mapper to add.
     */
    public void add(FileNameMapper fileNameMapper) {
        // Goes through createMapper, so it counts as the single allowed mapper and fails if one is
        // already defined.
        createMapper().add(fileNameMapper);
    }

    /**
     * Set the encoding to use on input streams.
     */
    public void setEncoding(String encoding) {
        // The output encoding follows the input encoding only if it is not set yet. A later
        // setOutputEncoding still overrides it.
        mInputEncoding = encoding;
        if (mOutputEncoding == null) {
            mOutputEncoding = encoding;
        }
    }

    /**
     * Get the encoding to use on input streams.
     *
     * @return encoding
     */
    public String getEncoding() {
        return mInputEncoding;
    }

    /**
     * Set the encoding to use on output streams.
     */
    public void setOutputEncoding(String encoding) {
        mOutputEncoding = encoding;
    }

    /**
     * Get the encoding to use on output streams.
     *
     * @return encoding
     */
    public String getOutputEncoding() {
        return mOutputEncoding;
    }

    /**
     * Set the destination directories' modification time granularity,
     * in milliseconds.
     */
    public void setGranularity(long granularity) {
        this.mGranularity = granularity;
    }

    /**
     * Perform the copy operation.
     */
    public void execute() throws BuildException
    {
        // validateAttributes may turn a one-file fileset into mFile and derive mDestDir from
        // tofile. These copies restore the configured state in finally so execute can run again.
        File savedFile = mFile; // may be altered in validateAttributes
        File savedDestFile = mDestFile;
        File savedDestDir = mDestDir;
        FileSet savedFileSet = null;

        // This matches the case in which validateAttributes may remove the only fileset, so it can
        // be put back afterwards.
        if (mFile == null && mDestFile != null && mFilesets.size() == 1) {
            // will be removed in validateAttributes and restored afterwards
            savedFileSet = mFilesets.elementAt(0);
        }

        validateAttributes();

        try {

            // deal with the single file
            if (mFile != null) {
                if (mFile.exists()) {
                    if (mDestFile == null) {
                        mDestFile = new File(mDestDir, mFile.getName());
                    }
                    // Copies when forced, when the target is missing, or when the source is newer
                    // by more than the granularity. Example: source 10000 ms, granularity 1000,
                    // target 9500 gives 9000 > 9500, which is false, so the file is skipped.
                    if (mForceOverwrite || !mDestFile.exists() ||
                        mFile.lastModified() - mGranularity
                        > mDestFile.lastModified()) {
                        mFileCopyMap.put(mFile.getAbsolutePath(), new String[] {mDestFile.getAbsolutePath()});
                    } else {
                        log(mFile + " omitted as " + mDestFile
                            + " is up to date.", Project.MSG_VERBOSE);
                    }
                } else {
                    String message = "Warning: Could not find file "
                        + mFile.getAbsolutePath() + " to copy.";
                    // With failonerror off, a missing single file is only logged.
                    if (mFailonerror) {
                        throw new BuildException(message);
                    }
                    log(message);
                }
            }

            // do all the copy operations now...
            for (int i = 0; i < mFilesets.size(); i++) {
                FileSet fs = mFilesets.elementAt(i);

                DirectoryScanner ds;
                try {
                    ds = fs.getDirectoryScanner(getProject());
                } catch (BuildException e) {
                    // Only a missing fileset directory, reported as "... not found.", is
                    // tolerated, and only when failonerror is off.
                    if (mFailonerror
                           || !e.getMessage().endsWith(" not found.")) {
                        throw e;
                    } else {
                        log("Warning: " + e.getMessage());
                        continue;
                    }
                }

               File fromDir  = fs.getDir(getProject());

                String[] srcFiles = ds.getIncludedFiles();
                String[] srcDirs  = ds.getIncludedDirectories();

                // A directory is recorded as copied whole only when names map one to one, that is,
                // with no flatten and no mapper.
                if (ds.isEverythingIncluded()
                    && !fs.hasSelectors()
                    && !fs.hasPatterns()) {
                    // remember directories that are copied completely
                    if (!mFlatten && mMapperElement == null) {
                        mCompleteDirMap.put(fromDir, mDestDir);
                    }
                }

                // Every fileset is mapped into mDestDir. With tofile, that is the parent of the
                // target file.
                scan(fromDir, mDestDir, srcFiles, srcDirs);
            }

            // All mappings are built before any file is copied.
            try {
                doFileOperations();
            } catch (BuildException e) {
                if (mFailonerror) {
                    throw e;
                }
                log("Warning: " + e.getMessage(), Project.MSG_ERR);
            }

        } finally {
            mFile = savedFile;
            mDestFile = savedDestFile;
            mDestDir = savedDestDir;
            if (savedFileSet != null) {
                mFilesets.insertElementAt(savedFileSet, 0);
            }
            // Maps are cleared so a later execute does not copy the same entries again.
            mFileCopyMap.clear();
            mDirCopyMap.clear();
            mCompleteDirMap.clear();
        }
    }


    /**
     * verify passed parameters are reasonable
     * @throws BuildException on error
     */
    protected void validateAttributes() throws BuildException {

        // Needs at least one source and exactly one of tofile or todir. A directory given as the
        // single file is refused.
        if (mFile == null && mFilesets.isEmpty()) {
            throw new BuildException("Specify at least one source - a file or a"
                + " fileset.");
        }

        if (mDestFile != null && mDestDir != null) {
            throw new BuildException("Only one of tofile and todir may be set.");
        }

        if (mDestFile == null && mDestDir == null) {
            throw new BuildException("One of tofile or todir must be set.");
        }

        if (mFile != null && mFile.exists() && mFile.isDirectory()) {
            throw new BuildException("Use a fileset to copy directories.");

        }

        // With tofile, the fileset must contain exactly one file; that file becomes mFile and the
        // fileset is removed. Zero or several files, or a file plus a fileset, fail.
        if (mDestFile != null && !mFilesets.isEmpty()) {
            if (mFilesets.size() > 1) {
                throw new BuildException("Cannot concatenate multiple files into "
                        + "a single file.");
            } else {
                FileSet fs = mFilesets.elementAt(0);
                DirectoryScanner ds = fs.getDirectoryScanner(getProject());
                String[] srcFiles = ds.getIncludedFiles();
                if (srcFiles.length == 0) {
                    throw new BuildException("Cannot perform operation from "
                            + "directory to file.");
                } else if (srcFiles.length == 1) {
                    if (mFile != null) {
                        throw new BuildException("Cannot concatenate multiple files "
                                + "into a single file.");
                    } else {
                        mFile = new File(ds.getBasedir(), srcFiles[0]);
                        mFilesets.removeElementAt(0);
                    }
                } else {
                    throw new BuildException("Cannot concatenate multiple files "
                            + "into a single file.");
                }
            }
        }

        // Later code resolves targets and logs against mDestDir, so with tofile it is taken from
        // the target's parent.
        if (mDestFile != null) {
            mDestDir = mFileUtils.getParentFile(mDestFile);
        }
    }

    /**
     * Build the file and directory mapping for a single DirectoryScanner
     * @param fromDir    base directory for the DirectoryScanner
     * @param toDir      target directory
     * @param files      array of filenames
     * @param dirs       array of directory names
     */
    protected void scan(File fromDir, File toDir, String[] files, String[] dirs) {
        // A nested mapper takes precedence over flatten. Otherwise names map to themselves.
        FileNameMapper mapper = null;
        if (mMapperElement != null) {
            mapper = mMapperElement.getImplementation();
        } else if (mFlatten) {
            mapper = new FlatFileNameMapper();
        } else {
            mapper = new IdentityMapper();
        }

        buildMap(fromDir, toDir, files, mapper, mFileCopyMap);

        // Directory mappings are kept only when empty directories are to be created.
        if (mIncludeEmpty) {
            buildMap(fromDir, toDir, dirs, mapper, mDirCopyMap);
        }
    }


    /**
     * Adds source-to-target entries keyed by absolute source path. A source found again in another
     * fileset replaces the earlier entry.
     */
    protected void buildMap(File fromDir, File toDir, String[] names,
                            FileNameMapper mapper, Hashtable<String, String[]> map)
    {
        String[] toCopy = null;
        // When forced, every name that has a mapping is copied. Otherwise SourceFileScanner keeps
        // only sources that are out of date against their targets, using the granularity.
        if (mForceOverwrite) {
            Vector<String> v = new Vector<String>();
            for (int i = 0; i < names.length; i++) {
                if (mapper.mapFileName(names[i]) != null) {
                    v.addElement(names[i]);
                }
            }
            toCopy = new String[v.size()];
            v.copyInto(toCopy);
        } else {
            SourceFileScanner ds = new SourceFileScanner(this);
            toCopy = ds.restrict(names, fromDir, toDir, mapper, mGranularity);
        }

        for (int i = 0; i < toCopy.length; i++) {
            File src = new File(fromDir, toCopy[i]);
            String[] mappedFiles = mapper.mapFileName(toCopy[i]);
            // Without multiple mappings only the first mapped name is kept. Targets are resolved
            // against toDir as absolute paths.
            if (!mEnableMultipleMappings) {
                map.put(src.getAbsolutePath(),
                        new String[] {new File(toDir, mappedFiles[0]).getAbsolutePath()});
            } else {
                for (int k = 0; k < mappedFiles.length; ++k) {
                    mappedFiles[k] = (new File(toDir, mappedFiles[k])).getAbsolutePath();
                }
                map.put(src.getAbsolutePath(), mappedFiles);
            }
        }
    }


    /**
     * perform the copy operation.
     */
    protected void doFileOperations() {
        if (!mFileCopyMap.isEmpty()) {
            log("Copying " + mFileCopyMap.size() + " file"
                + (mFileCopyMap.size() == 1 ? "" : "s")
                + " to " + mDestDir.getAbsolutePath());

            Enumeration enum1  = mFileCopyMap.keys();
            while (enum1.hasMoreElements()) {
                String fromFile = (String) enum1.nextElement();
                String[] toFiles = mFileCopyMap.get(fromFile);

                for (int i = 0; i < toFiles.length; i++) {
                    String toFile = toFiles[i];

                    // A source mapped onto itself is skipped rather than copied over itself.
                    if (fromFile.equals(toFile)) {
                        log("Skipping self-copy of " + fromFile, mVerbosity);
                        continue;
                    }
                    try {
                        log("Copying " + fromFile + " to " + toFile, mVerbosity);

                        // Filters are collected for each copy: the project's global filter set
                        // only when filtering is on, then every nested filterset in the order
                        // added.
                        FilterSetCollection executionFilters =
                                new FilterSetCollection();
                        if (mFiltering) {
                            executionFilters
                                    .addFilterSet(getProject().getGlobalFilterSet());
                        }
                        for (Enumeration filterEnum = mFilterSets.elements();
                                filterEnum.hasMoreElements();) {
                            executionFilters
                                    .addFilterSet((FilterSet) filterEnum.nextElement());
                        }
                        mFileUtils.copyFile(fromFile, toFile, executionFilters,
                                               mFilterChains, mForceOverwrite,
                                               mPreserveLastModified,
                                               mInputEncoding, mOutputEncoding, getProject());
                    } catch (IOException ioe) {
                        String msg = "Failed to copy " + fromFile + " to " + toFile
                            + " due to " + ioe.getMessage();
                        // Deletes a partly written target. If the delete fails, the message says
                        // so.
                        File targetFile = new File(toFile);
                        if (targetFile.exists() && !targetFile.delete()) {
                            msg += " and I couldn't delete the corrupt " + toFile;
                        }
                        // With failonerror off, the failure is logged and the remaining files are
                        // still copied.
                        if (mFailonerror) {
                            throw new BuildException(msg, ioe, getLocation());
                        }
                        log(msg);
                    }
                }
            }
        }


        // Creates every mapped directory that does not exist yet. A failure to create one is
        // logged, not thrown.
        if (mIncludeEmpty) {
            int createCount = 0;
            Enumeration enum2 = mDirCopyMap.elements();
            while (enum2.hasMoreElements()) {
                String[] dirs = (String[]) enum2.nextElement();
                for (int i = 0; i < dirs.length; i++) {
                    File d = new File(dirs[i]);
                    if (!d.exists()) {
                        if (!d.mkdirs()) {
                            log("Unable to create directory "
                                + d.getAbsolutePath(), Project.MSG_ERR);
                        } else {
                            createCount++;
                        }
                    }
                }
            }
            if (createCount > 0) {
                // The first count is the number of directory mappings, the second the number of
                // directories actually created.
                log("Copied " + mDirCopyMap.size()
                    + " empty director"
                    + (mDirCopyMap.size() == 1 ? "y" : "ies")
                    + " to " + createCount
                    + " empty director"
                    + (createCount == 1 ? "y" : "ies")
                    + " under " + mDestDir.getAbsolutePath());
            }
        }
    }
}
