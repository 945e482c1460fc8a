/*
 * Filters an underlying iterator down to the items whose owning scope, computed by a supplied
 * function, is the given group scope. hasNext looks ahead, consuming non-matching items until it
 * finds a match, and parks it in mNextID; next hands it out and clears the slot. Because null
 * marks an empty slot, a null item from the source can never be returned.
 */
package com.mitevik.lui.model;

import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.util.ExceptionAwareIterator;
import com.mitevik.lib.util.NotNull;
import com.mitevik.lib.util.function.FunctionXA;
import com.mitevik.lib.util.function.SupplierXA;
import com.mitevik.lui.model.it019.CacheScope;

import java.util.NoSuchElementException;

public class OwnerlessGroupObjectsIterator<T> implements ExceptionAwareIterator<T> {

	private T mNextID;
	private CacheScope mGroupScope;
	private ExceptionAwareIterator<T> mOwnerlessObjects;
	private FunctionXA<T, CacheScope> mOwningScopeFunction;

	public OwnerlessGroupObjectsIterator(
			@NotNull
			CacheScope group_scope, 
			@NotNull
			SupplierXA<ExceptionAwareIterator<T>> ownerless_objects_supplier,
			@NotNull
			FunctionXA<T, CacheScope> owning_scope_function)
	throws InternalServerException {
		assert group_scope.isGroupScope();
		mGroupScope = group_scope;
		// The supplier is called once, here, so the source iterator is created when this iterator
		// is built.
		mOwnerlessObjects = ownerless_objects_supplier.get();
		mOwningScopeFunction = owning_scope_function;
		mNextID = null;
	}
	
	@Override
	public boolean hasNext()
	throws IteratorException {
		// A match already parked makes repeated hasNext calls return true without advancing the
		// source.
		if (mNextID == null) {
			while (mOwnerlessObjects.hasNext()) {
				T next = mOwnerlessObjects.next();
				try {
					CacheScope owning_scope = mOwningScopeFunction.apply(next);
					if (mGroupScope.isSameScope(owning_scope)) {
						mNextID = next;
						break;
					}
				}
				catch(InternalServerException e) {
					// An InternalServerException from the scope function is unwrapped, and its
					// cause is rethrown inside an IteratorException.
					throw new IteratorException((Exception)e.getCause());
				}
			}
		}
		return mNextID != null;
	}

	@Override
	public T next()
	throws IteratorException {
		// Clearing mNextID makes the next hasNext search further; with no match left, next throws
		// NoSuchElementException.
		if (hasNext()) {
			T out = mNextID;
			mNextID = null;
			return out;
		}
		throw new NoSuchElementException();
	}

}
