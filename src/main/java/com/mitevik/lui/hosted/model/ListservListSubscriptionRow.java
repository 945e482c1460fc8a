/*
 * Holds one subscriber row (address, real name and the raw options string) and persists it as
 * three modified-UTF strings. The stream constructor and write must use the same order, or the
 * fields read back into the wrong places.
 */
package com.mitevik.lui.hosted.model;

import com.mitevik.lib.io.PersistentLargeObject;
import com.mitevik.lui.hosted.model.it019.ListservListSubscriberOptions;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * A single persisted row of subscription data.
 */
public class ListservListSubscriptionRow implements PersistentLargeObject.StorableObject
{
	private String mAddress;
	private String mRealName;
	private String mOptionsColumnValue;

	public ListservListSubscriptionRow(String address, String realName, String optionsColumnValue)
	{
		this.mAddress = address;
		this.mRealName = realName;
		this.mOptionsColumnValue = optionsColumnValue;
	}

	public ListservListSubscriptionRow(DataInputStream in) throws IOException
	{
		// A stream that is already at its end throws EOFException on the first read. A reader can
		// use this to tell the end of the stream from a failed read.
		this.mAddress = in.readUTF();
		this.mRealName = in.readUTF();
		this.mOptionsColumnValue = in.readUTF();
	}

	public ListservListSubscriberOptions getOptions()
	{
		// The options object is parsed again from the stored string on every call. Nothing is
		// cached.
		return new ListservListSubscriberOptions(this.mOptionsColumnValue);
	}

	@Override
	public void write(DataOutputStream out) throws IOException
	{
		// writeUTF throws a NullPointerException for a null field, and a UTFDataFormatException
		// when a string encodes to more than 65535 bytes.
		out.writeUTF(this.mAddress);
		out.writeUTF(this.mRealName);
		out.writeUTF(this.mOptionsColumnValue);
	}

	public String getmAddress()
	{
		return mAddress;
	}

	public String getmRealName()
	{
		return mRealName;
	}

	public String getmOptionsColumnValue()
	{
		return mOptionsColumnValue;
	}

}
