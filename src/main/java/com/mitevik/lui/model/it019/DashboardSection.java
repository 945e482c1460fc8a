/*
 * Parses a deprecated dashboard section string into a SectionContent value and keeps the raw
 * string. The raw string decides equality and is what toString returns. Only the part before the
 * id separator must name a constant. Any id after it is kept in the raw string but not parsed.
 */
package com.mitevik.lui.model.it019;

import java.io.Serializable;

@Deprecated
public class DashboardSection implements Serializable {
    private static final long serialVersionUID = -4881813922994817090L;
    /**
     * Set once by the constructor and never null after construction succeeds.
     */
    private SectionContent mContent;
    /**
     * Holds the full input, including any id suffix, so two sections with the same content but
     * different ids are not equal.
     */
    private String mStringRepresentation;

    @Deprecated
    public static class InvalidSectionStringException extends Exception {
        public InvalidSectionStringException(String in_msg) {
            super(in_msg);
        }
    }

    public enum SectionContent {
        SYSTEM_METRICS,
        STATISTICS,
        RECENTLY_VISITED,
        JOBS_DUE_NEXT,
        UPCOMING_JOBS,
        RECENT_DELIVERIES,
        RECENT_TRACKING_DATA,
        @Deprecated
        REPORT
    }

    public SectionContent getmContent() {
        return this.mContent;
    }

    /**
     * Compares the full raw strings, not the parsed content.
     */
    public boolean equals(Object in_other) {
        return (in_other instanceof DashboardSection) && ((DashboardSection) in_other).mStringRepresentation.equals(this.mStringRepresentation);
    }

    public String toString() {
        return this.mStringRepresentation;
    }

    /**
     * An unknown name becomes InvalidSectionStringException carrying the whole input. For example,
     * "STATISTICS#7" yields STATISTICS, while "FOO#7" throws.
     */
    private DashboardSection(String in_string_rep) throws InvalidSectionStringException {
        this.mStringRepresentation = in_string_rep;
        // the section name may be followed by '#' and an id
        int id_separator_pos = in_string_rep.indexOf(35);
        if (id_separator_pos == -1) {
            try {
                this.mContent = SectionContent.valueOf(in_string_rep);
            } catch (IllegalArgumentException e) {
                throw new InvalidSectionStringException(in_string_rep);
            }
            if (this.mContent == null) {
                throw new InvalidSectionStringException(in_string_rep);
            }
            return;
        }
        // Only the text before the first separator is parsed. An empty prefix, as in "#3", fails
        // valueOf and throws.
        try {
            this.mContent = SectionContent.valueOf(in_string_rep.substring(0, id_separator_pos));
        } catch (IllegalArgumentException e) {
            throw new InvalidSectionStringException(in_string_rep);
        }
        if (this.mContent == null) {
            throw new InvalidSectionStringException(in_string_rep);
        }
    }
}
