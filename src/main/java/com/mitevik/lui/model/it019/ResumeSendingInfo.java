/*
 * Tracks the parts of a resumable mail send, namely the recipient chunks and the mail content,
 * each held as a PersistentLargeObject, through two phases. While incomplete, content and chunks
 * are added and each holds a transient ref; setComplete swaps these for persistent refs and blocks
 * any further additions. In the complete phase, DDs are regenerated from the stored objects
 * through a ListservConnection, the DD-name-to-chunk mapping is filled, and processed chunks and
 * content are removed and counted as sending goes on. The DD mapping is not serialized and starts
 * empty after deserialization, so DDs must be regenerated before a chunk can be removed by name.
 * release picks the cleanup that matches the current phase.
 */
package com.mitevik.lui.model.it019;

import com.mitevik.lib.io.PersistentLargeObject;
import com.mitevik.lib.io.ZXObjectStoreException;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.model.ListservConnection;
import com.mitevik.lui.model.ReleaseDemander;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Vector;

public class ResumeSendingInfo implements Serializable, ReleaseDemander {
        
        private static final long serialVersionUID = 2011708493113218858L;
        
        /**
         * Chunks in insertion order; removal with "." always takes index 0, so this order decides
         * which chunk counts as processed next.
         */
        private Vector<PersistentLargeObject> mRecipientChunks = new Vector<PersistentLargeObject>();
        private PersistentLargeObject mMailContent;
        /**
         * Sum of the recipient counts passed to addRecipientChunk; removals never lower it.
         */
        private int mTotalCount;
        /**
         * Grows by the count passed to each successful removeProcessedChunk call, so remaining
         * recipients are mTotalCount minus this.
         */
        private int mAlreadyProcessedRecipientsCount;
        /**
         * Lets getTotalChunkCount report the original number of chunks after some have left
         * mRecipientChunks.
         */
        private int mAlreadyProcessedChunksCount;
        private boolean mComplete;
        
        /**
         * Filled by addRecipientChunk and the makeDD methods; DD names are only meaningful for the
         * current session, so the map is not serialized.
         */
        private transient HashMap<String, PersistentLargeObject> mDDToChunkMapping = new HashMap<String, PersistentLargeObject>();
                
        private void readObject(ObjectInputStream aInputStream) throws IOException, ClassNotFoundException {

                aInputStream.defaultReadObject();
                // Field initializers do not run on deserialization, so without this the transient
                // map would be null after reload.
                mDDToChunkMapping = new HashMap<String, PersistentLargeObject>();
        }
        
        public synchronized void addRecipientChunk(String aDDName, PersistentLargeObject aPlo, int aRecipientCount) throws ZXObjectStoreException {
                
                if(mComplete){
                        throw new IllegalStateException("Can't add chunk to complete ResumeSendingInfo");
                }
                
                // The lock is taken before the chunk is recorded, so if it throws, nothing is
                // added and the totals are unchanged.
                aPlo.lockTransientRef(); // lock for incomplete ResumeSendingInfo
                
                mRecipientChunks.add(aPlo);
                mDDToChunkMapping.put(aDDName, aPlo);
                // The count is summed as given; for example, chunks of 100 and 50 recipients give
                // a total of 150.
                mTotalCount += aRecipientCount;
        }
        
        public synchronized void removeProcessedChunk(String aDDName, int aRecipientCount) throws ZXObjectStoreException {
                
                if(!mComplete){
                        throw new IllegalStateException("Can't remove processed chunk from incomplete ResumeSendingInfo");
                }

                // "." stands for no specific DD name.
                if(".".equals(aDDName)){
                        // no specific DD given: the first remaining chunk is the processed one
                        
                        if(!mRecipientChunks.isEmpty()){
                                PersistentLargeObject plo = mRecipientChunks.remove(0);

                                // Removes one map entry whose value is this chunk, if any, so the
                                // mapping stays consistent with the list.
                                mDDToChunkMapping.values().remove(plo);
                                plo.releasePersistentRef(LUIMain.sLogger); // unlock for complete ResumeSendingInfo

                                mAlreadyProcessedRecipientsCount += aRecipientCount;
                                // Counters move only when a chunk was actually removed; with an
                                // empty list the call does nothing.
                                mAlreadyProcessedChunksCount++;
                        }
                }
                else{
                        // The name must have been registered in this session by addRecipientChunk
                        // or a makeDD method.
                        PersistentLargeObject plo = mDDToChunkMapping.remove(aDDName);

                        mRecipientChunks.remove(plo);
                        plo.releasePersistentRef(LUIMain.sLogger); // unlock for complete ResumeSendingInfo

                        mAlreadyProcessedRecipientsCount += aRecipientCount;
                        mAlreadyProcessedChunksCount++;
                }
        }

        public synchronized boolean areAllChunksProcessed() {
                
                if(!mComplete){
                        throw new IllegalStateException("Can't check if all chunks are processed from incomplete ResumeSendingInfo");
                }

                // Only recipient chunks are considered; the mail content is handled separately
                // through removeProcessedMailContent.
                return mRecipientChunks.isEmpty();
        }
        
        public synchronized int getTotalChunkCount() {
                
                if(!mComplete){
                        throw new IllegalStateException("Can't check if all chunks are processed from incomplete ResumeSendingInfo");
                }

                // Example: 5 chunks were added and 2 have been removed, so 3 remaining + 2
                // processed = 5.
                return mRecipientChunks.size() + mAlreadyProcessedChunksCount;
        }
        
        public synchronized void setMailContent(PersistentLargeObject aMailContent) throws ZXObjectStoreException {
                
                if(mComplete){
                        throw new IllegalStateException("Can't set MailContent in complete ResumeSendingInfo");
                }
                
                aMailContent.lockTransientRef(); // lock for incomplete ResumeSendingInfo
                mMailContent = aMailContent;
        }

        public synchronized void removeProcessedMailContent() throws ZXObjectStoreException {
                
                if(!mComplete){
                        throw new IllegalStateException("Can't remove processed MailContent from incomplete ResumeSendingInfo");
                }
                mMailContent.releasePersistentRef(LUIMain.sLogger); // unlock for complete ResumeSendingInfo
                // Nulling the field makes cleanupComplete skip the content, so its persistent ref
                // is not released twice.
                mMailContent = null;
        }
        
        /**
         * Release all resources associated w/a "complete" ResumeSendingInfo.
         */
        public synchronized void cleanupComplete() throws ZXObjectStoreException{
                
                if(!mComplete){
                        throw new IllegalStateException("Can't cleanupComplete an incomplete ResumeSendingInfo");
                }
                
                for(PersistentLargeObject aPlo: mRecipientChunks) {
                        aPlo.releasePersistentRef(LUIMain.sLogger); // unlock for complete ResumeSendingInfo
                }
                
                // Null after removeProcessedMailContent has run.
                if(mMailContent != null){
                        mMailContent.releasePersistentRef(LUIMain.sLogger); // unlock for complete ResumeSendingInfo
                }
        }
        
        /**
         * Release all resources associated w/an "incomplete" ResumeSendingInfo.
         */
        public synchronized void cleanupIncomplete() throws ZXObjectStoreException{
                
                if(mComplete){
                        throw new IllegalStateException("Can't cleanupIncomplete a complete ResumeSendingInfo");
                }
                for(PersistentLargeObject aPlo: mRecipientChunks) {
                        aPlo.releaseTransientRef(LUIMain.sLogger); // unlock for incomplete ResumeSendingInfo
                }
                
                // Null when setMailContent was never called.
                if(mMailContent != null){
                        mMailContent.releaseTransientRef(LUIMain.sLogger); // unlock for incomplete ResumeSendingInfo
                }
        }
        
        /**
         * Re-generate DDs from the ResumeSendingInfo.
         * @param aDDNames The generated DD names will be added to this parameter.
         */
        public synchronized void makeDDsFromRecipientChunks(Vector<String> aDDNames, ListservConnection aListservConnection) throws ListservConnection.ListservIOException, ListservConnection.NoListservDefinedException, IOException, ZXObjectStoreException {
                
                if(!mComplete){
                        throw new IllegalStateException("Can't create DDs from incomplete ResumeSendingInfo");
                }

                // DDs are created in chunk order and their names are appended to aDDNames in that
                // same order; an existing map entry with the same name is overwritten.
                for(PersistentLargeObject aPlo: mRecipientChunks) {
                                        
                        String aDD = makeDDFromPLO(aPlo, aListservConnection);
                                                
                        mDDToChunkMapping.put(aDD, aPlo);
                        aDDNames.add(aDD);
                }
        }
        
        /**
         * Re-generate DD from the first remaining chunk within this ResumeSendingInfo.
         * Also register the DD -> chunk association.
         * 
         * @param aDDNames The generated DD name will be added to this parameter.
         */
        public synchronized void makeDDFromFirstRecipientChunk(Vector<String> aDDNames, ListservConnection aListservConnection) throws ListservConnection.ListservIOException, ListservConnection.NoListservDefinedException, IOException, ZXObjectStoreException {
                
                if(!mComplete){
                        throw new IllegalStateException("Can't create DDs from incomplete ResumeSendingInfo");
                }

                // Vector.firstElement throws NoSuchElementException when no chunks remain.
                PersistentLargeObject plo = mRecipientChunks.firstElement();
                String aDD = makeDDFromPLO(plo, aListservConnection);
                mDDToChunkMapping.put(aDD, plo);
                aDDNames.add(aDD);
        }
        
        /**
         * Re-generate DD from MailContent.
         * 
         * @return A DD-name for the generated DD.
         */
        public synchronized String makeDDFromMailContent(ListservConnection aListservConnection) throws ListservConnection.ListservIOException, ListservConnection.NoListservDefinedException, IOException, ZXObjectStoreException {
                
                if(!mComplete){
                        throw new IllegalStateException("Can't create DDs from incomplete ResumeSendingInfo");
                }

                // Unlike the chunk methods, this does not record the DD in the mapping; only the
                // name is returned.
                return makeDDFromPLO(mMailContent, aListservConnection);
        }
        
        private synchronized String makeDDFromPLO(PersistentLargeObject aPlo, ListservConnection aListservConnection) throws IOException, ListservConnection.ListservIOException, ListservConnection.NoListservDefinedException, ZXObjectStoreException {
                
                // try-with-resources closes the chunk's stream once the DD has been created,
                // including when creation throws.
                try (InputStream in = aPlo.getInputStream()) {
                        return aListservConnection.createDDFromStream(in);
                }
        }

        /**
         * Mark the ResumeSendingInfo as complete.
         *  
         * From now on, it's forbidden to alter it.
         */
        public synchronized void setComplete() throws ZXObjectStoreException{
                
                if(mComplete){
                        throw new IllegalStateException("Can't finish an already complete ResumeSendingInfo");
                }
                
                // All persistent refs are taken before any transient one is released, so the
                // object is never left without a ref. If a lock throws, the persistent refs taken
                // so far are released again and the object stays in the incomplete phase.
                int aLocked = 0;
                boolean aAllLocked = false;
                // aLocked counts the chunk locks taken, in vector order. The mail content is
                // locked last, so a failure there rolls back every chunk lock, and a failure at
                // chunk i rolls back chunks 0 to i-1.
                try {
                        for(PersistentLargeObject aPlo: mRecipientChunks) {
                                aPlo.lockPersistentRef(); // lock for complete ResumeSendingInfo
                                aLocked++;
                        }
                        mMailContent.lockPersistentRef(); // lock for complete ResumeSendingInfo
                        aAllLocked = true;
                } finally {
                        if(!aAllLocked){
                                // Indices 0 to aLocked-1 are exactly the chunks the loop above
                                // locked, because get(i) follows the same order as the iteration.
                                for(int i = 0; i < aLocked; i++) {
                                        mRecipientChunks.get(i).releasePersistentRef(LUIMain.sLogger); // unlock for complete ResumeSendingInfo
                                }
                        }
                }
                
                // Set before the transient refs are released, so an exception there cannot make
                // cleanupIncomplete release them a second time.
                mComplete = true;
                
                for(PersistentLargeObject aPlo: mRecipientChunks) {
                        aPlo.releaseTransientRef(LUIMain.sLogger); // unlock for incomplete ResumeSendingInfo
                }
                mMailContent.releaseTransientRef(LUIMain.sLogger); // unlock for incomplete ResumeSendingInfo
        }
        
        public synchronized boolean isComplete(){
                return mComplete;
        }
        
        public synchronized int getmTotalCount() {
                return mTotalCount;
        }
        
        public synchronized int getmAlreadyProcessedRecipientsCount() {
                return mAlreadyProcessedRecipientsCount;
        }

        public synchronized int getmAlreadyProcessedChunksCount() {
                return mAlreadyProcessedChunksCount;
        }

        /**
         * The argument is not used; each phase owns a different kind of ref, so only the matching
         * cleanup releases the right ones.
         */
        @Override
        public void release(Vector<ReleaseDemander> aReleaseDemanders) throws InternalServerException {
                
                try {
                        if(mComplete){
                                cleanupComplete();
                        }
                        else{
                                cleanupIncomplete();
                        }
                } catch (ZXObjectStoreException e) {
                        // Store failures are wrapped so that callers of the ReleaseDemander
                        // interface only deal with InternalServerException.
                        throw new InternalServerException("Error releasing ResumeSendingInfo", e);
                }
        }
        
}
