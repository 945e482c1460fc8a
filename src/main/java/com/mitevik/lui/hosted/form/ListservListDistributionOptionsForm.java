/*
 * Exposes the distribution options of the shared list header as page strings: confirmation type,
 * additional senders and a count of moderator addresses. It registers no listener and keeps no
 * fields of its own, so every getter and setter reads or writes the header directly, and
 * populateAndValidate has nothing to check.
 */
package com.mitevik.lui.hosted.form;

import com.mitevik.lib.util.PetrifiableVector;
import com.mitevik.lui.hosted.model.it019.ListservListConfirmationType;

import java.util.Iterator;
import java.util.StringTokenizer;

import org.apache.struts.action.ActionErrors;

public class ListservListDistributionOptionsForm extends ListservListNestedSettingsFormBase {

    protected ListservListDistributionOptionsForm(ListservListSettingsProvider pListservListSettingsProvider) {
        super(pListservListSettingsProvider);
    }

    public ActionErrors populateAndValidate() {
        return null;
    }

    public String getmConfirmationType_String() {
        return getmListservListHeader().getmConfirmationType().toString();
    }

    public void setmConfirmationType_String(String pConfirmationType_String) {
        // Enum valueOf throws IllegalArgumentException for an unknown name.
        getmListservListHeader().setmConfirmationType
                (ListservListConfirmationType.valueOf(pConfirmationType_String));
    }



    public String getmAdditionalSenders_String() {
        // Addresses are joined with ", " for display; null is returned when the header has no
        // sender list.
        PetrifiableVector lAdditionalSenders = getmListservListHeader().getmAdditionalSenders();
        if (lAdditionalSenders != null) {
            StringBuilder lAdditionalSenders_String = new StringBuilder();
            for (Iterator iter = lAdditionalSenders.iterator(); iter.hasNext();) {
                String lAddress = (String)iter.next();
                if (lAdditionalSenders_String.length() > 0) {
                    lAdditionalSenders_String.append(", ");
                }
                lAdditionalSenders_String.append(lAddress);
            }
            return (lAdditionalSenders_String.toString());
        }
        else {
            return null;
        }
    }

    public void setmAdditionalSenders_String(String pAdditionalSenders_String) {
        // Each comma and each space is a separate delimiter and empty tokens are skipped, so "a@x,
        // b@y" and "a@x  b@y" both give two addresses; blank input stores null, not an empty list.
        StringTokenizer lTokens = new StringTokenizer(pAdditionalSenders_String, ", ");
        PetrifiableVector lAdditionalSenders = new PetrifiableVector(String.class);
        while (lTokens.hasMoreTokens()) {
            lAdditionalSenders.add(lTokens.nextToken());
        }
        if (!lAdditionalSenders.isEmpty()) {
            getmListservListHeader().setmAdditionalSenders(lAdditionalSenders);
        }
        else {
            getmListservListHeader().setmAdditionalSenders(null);
        }
    }

    public int getCountOfModeratorAddresses() {
        String lMulti = getmListservListHeader().getmModeratorAddresses();
        if (lMulti == null) {
            return 0;
        }
        else {
            // Uses the same comma and space delimiters, so "a, b c" counts 3 addresses.
            StringTokenizer lTokens = new StringTokenizer(lMulti, ", ");
            return lTokens.countTokens();
        }
    }



}
