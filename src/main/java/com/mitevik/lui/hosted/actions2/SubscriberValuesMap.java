/*
 * Exposes SubscriberValues as a string-keyed map whose keys are decimal column indexes, for
 * example "3" for column 3. The provider is asked for the values on each get and put.
 */
package com.mitevik.lui.hosted.actions2;

import com.mitevik.lib.struts2.MapProperty;
import com.mitevik.lui.hosted.model.SubscriberValues;

public class SubscriberValuesMap<V>
implements
    MapProperty<String,V>
{
	private ValuesProvider mValueProvider;
	
	public SubscriberValuesMap(ValuesProvider aValueProvider)
	{
		mValueProvider = aValueProvider;
	}
	
	@SuppressWarnings("unchecked")
    public V get(Object key)
	{
		return (V) mValueProvider.getValues().getValue(getKeyAsInt(key));
	}

	@Override
	public V put(String key, V value)
	{
		mValueProvider.getValues().setValue(getKeyAsInt(key), value);
		return value;
	}
	
	private int getKeyAsInt(Object aKey)
	{
		// A key that is not a String or not a decimal integer throws.
		return Integer.parseInt((String)aKey);
	}
	
	public interface ValuesProvider
	{
		public SubscriberValues getValues();
	}
}
