/*
 * Holds a fixed set of header fields, built once from an optional vector with IGNORED entries
 * dropped, and answers lookups by merge field name, original field name and type. The constructor
 * fills a PetrifiableVector and then calls petrify on it. Every Collection mutator throws
 * UnsupportedOperationException, and the read methods delegate to that vector. Static helpers do
 * the same name work for any vector of fields.
 */
package com.mitevik.lui.recipients.model;

import com.mitevik.lib.util.NotNull;
import com.mitevik.lib.util.Nullable;
import com.mitevik.lib.util.PetrifiableVector;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.recipients.form.HeaderFieldType;
import com.mitevik.lui.recipients.model.it019.Headers.HeaderField;

import java.util.Collection;
import java.util.Iterator;
import java.util.Vector;

public class HeaderFieldsCollection implements Collection<HeaderField>{
	@NotNull
	private final PetrifiableVector<HeaderField> mFields = new PetrifiableVector<HeaderField>(HeaderField.class);

	/**
	 * A null argument yields an empty collection. Indexes returned by the lookups refer to the
	 * filtered list, so dropped IGNORED entries shift later positions down.
	 */
	public HeaderFieldsCollection(@Nullable Vector<HeaderField> headerFields) {
		if (headerFields != null) {
			for (HeaderField headerField : headerFields) {
				if (headerField.type() == HeaderFieldType.IGNORED) {
					continue;
				}
				// Stores the result of clone for each kept field, not the caller's instance.
				mFields.add(headerField.clone());
			}
		}
		// Runs after every add; no method here adds to mFields afterwards.
		mFields.petrify();
	}

	public @NotNull Vector<String> getOriginalFieldNames() {		
		return getOriginalFieldNames(mFields);
	}
	
	public @NotNull Vector<String> getMergeFieldNames() {
		Vector<String> names = new Vector<String>();
		for (HeaderField field : mFields) {
			names.add(field.mergeFieldName());
		}
		return names;		
	}
	
	public int getIndexOfMergeFieldByName(String poolMergeFieldName) {
		return getIndexOfMergeFieldByName(mFields, poolMergeFieldName);
	}
	
	/**
	 * Scans from the start, so with types [A, B, A] and A it returns 0; -1 when no field matches.
	 */
	public int getFirstIndexOfMergeFieldByType(HeaderFieldType type) {
		for (int i = 0; i < mFields.size(); ++i) {
			if (mFields.get(i).type() == type) {
				return i;
			}
		}
		return -1;
	}

    /**
     * Each mutator throws, so the contents stay as the constructor left them.
     */
    @Override
    public boolean add(HeaderField headerField) {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean addAll(@NotNull Collection<? extends HeaderField> c) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void clear() {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean contains(Object o) {
        return mFields.contains(o);
    }

    @Override
    public boolean containsAll(@NotNull Collection<?> c) {
        return mFields.containsAll(c);
    }

    @Override
    public boolean isEmpty() {
        return mFields.isEmpty();
    }

    @Override
    public @NotNull Iterator<HeaderField> iterator() {
        return mFields.iterator();
    }

    @Override
    public boolean remove(Object o) {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean removeAll(@NotNull Collection<?> c) {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean retainAll(@NotNull Collection<?> c) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int size() {
        return mFields.size();
    }

    @Override
    public @NotNull Object[] toArray() {
        return mFields.toArray();
    }

    @Override
    public @NotNull <ARRAYTYPE>ARRAYTYPE[] toArray(@NotNull ARRAYTYPE[] a) {
        return  mFields.toArray(a);
    }

    /**
     * Returns the internal vector itself rather than a new one.
     */
    public @NotNull Vector<HeaderField> getFields() {    
        return mFields;
	}
	
	public int indexOfMergeField(String poolMergeFieldName) {
		
		int i = 0;
		for (HeaderField field : mFields) {
			// Calls equals on the stored merge field name, so each stored name must be non-null,
			// unlike the Util.areObjectsEqual comparison in getIndexOfMergeFieldByName.
			if (field.mergeFieldName().equals(poolMergeFieldName)) {
				return i;
			}
			++i;
		}
		return -1;
	}
	
	public int getMergeFieldCount() {
		return mFields.size();
	}
	
	
	/**
	 * Keeps field order and adds one name per field, duplicates included.
	 */
	public static Vector<String> getOriginalFieldNames(Vector<HeaderField> fields) {
		Vector<String> names = new Vector<String>();
		for (HeaderField field : fields) {
			names.add(field.originalFieldName());
		}
		return names;		
	}
	
	public static int getIndexOfMergeFieldByName(Vector<HeaderField> fields, String poolMergeFieldName) {
		for (int i = 0; i < fields.size(); ++i) {
			if (Util.areObjectsEqual(poolMergeFieldName, fields.get(i).mergeFieldName())) {
				return i;
			}
		}
		return -1;
	}
}
