/*
 * Contract for a template kept as a cache entry that can also log. It carries a name and an
 * enabled flag, writes itself into a ZIP download for a given cache scope, builds its own tree
 * node content, reports a typed sequence number, and stores itself after an import into the
 * current user's scope, which must not be null.
 */
package com.mitevik.lui.templates.model;

import com.mitevik.lib.gui.TreeViewNodeContent;
import com.mitevik.lib.logging.LoggingAwareObject;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.util.NotNull;
import com.mitevik.lui.model.CacheBase;
import com.mitevik.lui.model.it019.CacheScope;

import java.io.IOException;
import java.util.zip.ZipOutputStream;

public interface UserContentTemplate extends CacheBase.CachedEntry, LoggingAwareObject {

    public String getmName();
    public void setmName(String _mName);
    public void setmEnabled(boolean _mEnabled);
    
    public void writeToDownload(ZipOutputStream zipOutputStream, CacheScope cacheScope) throws IOException;

    public TreeViewNodeContent createTreeViewNodeContent();

    public TemplateCacheUtil.ZTypeAndSeqNo getTypedSeqNo();
    
    public void storeAfterImport(@NotNull final CacheScope currentUserScopeDelegate) throws InternalServerException;
}
