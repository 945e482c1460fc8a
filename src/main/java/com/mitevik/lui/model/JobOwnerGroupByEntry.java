/*
 * Group-by entry that buckets jobs by owner account name, taken from the User at construction or
 * null when there is no owner. compareTo orders entries of this type by descending name with
 * ownerless entries last. getLabel builds the localized group heading from the bundle and getID
 * builds a stable identifier. All three branch on whether the name is null.
 */
package com.mitevik.lui.model;

import com.mitevik.lib.util.Util;
import com.mitevik.lui.model.it019.User;

import java.util.ResourceBundle;

public class JobOwnerGroupByEntry extends JobListGroupByEntry {

        private String mOwnerAccountName;

        public JobOwnerGroupByEntry (final User owner) {
            mOwnerAccountName = owner==null ? null : owner.getmName();
        }

        /**
         * Jobs where owner isn't set would be sorted at the end
         */
        @Override
        public int compareTo (final JobListGroupByEntry o) {
            // Against an entry of another type, this one always reports itself as the smaller.
            if(!(o instanceof JobOwnerGroupByEntry))
                return -1;

            final String currOwner = ((JobOwnerGroupByEntry) o).mOwnerAccountName;

            if (mOwnerAccountName==null && currOwner!=null)
                return 1;
            if (mOwnerAccountName!=null && currOwner==null)
                return -1;
            if (mOwnerAccountName==null && currOwner==null)
                return 0;

            // The sign is flipped so names sort descending: "alice" against "bob" gives a negative
            // compareTo, which becomes positive, so "bob" comes first.
            return -1*mOwnerAccountName.compareTo (currOwner);
        }


        //have to implement
        @Override
        public String getLabel (final ResourceBundle bundle, final String typeOfJobs, final boolean addToTheEnd) {
            if (mOwnerAccountName==null){
                return Util.format (bundle, "explorer/jobList.msg.jobsOwnedByNobody", new Object[]{typeOfJobs});
            }
            else{
                return Util.format (bundle, "explorer/jobList.msg.jobsOwnedByAccount", new Object[]{typeOfJobs, mOwnerAccountName});
            }
        }

        /* (non-Javadoc)
         * @see com.mitevik.lui.model.JobListGroupByEntry#getID()
         */
        @Override
        public String getID () {
            if (mOwnerAccountName==null){
                return "OWNEDBY_" + "NOWNER";
            }
            else{
                return "OWNEDBY_" + Util.encodeStringForJavaScript (mOwnerAccountName);
            }
        }

    }
