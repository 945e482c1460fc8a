package com.mitevik.lui.model.it019;

import java.io.Serializable;

/**
 * Represents the information needed for connecting to the ListStore server.
 */
public class ZListservConnectionInfo implements Serializable, Cloneable
{
	private static final long serialVersionUID = -2204289139287689824L;

	/** server host */
	public final String mHost;
	/** externally visible server host */
	public final String mExternalHost;
	public final int mTCPGUIPort;
	public final String mClientAddress;
	public final String mClientPassword;

	/** cstr */
	public ZListservConnectionInfo(final String host, final String externalHost, final int tcpGUIPort, final String clientAddress, final String clientPassword)
	{
		this.mHost = host;
		this.mExternalHost = externalHost;
		this.mTCPGUIPort = tcpGUIPort;
		this.mClientAddress = clientAddress;
		this.mClientPassword = clientPassword;
	}

	/** copy cstr, only client data may differ */
	public ZListservConnectionInfo(final ZListservConnectionInfo other, final String address, final String password)
	{
		// The server part is copied and only the client credentials are replaced.
		this.mHost = other.mHost;
		this.mExternalHost = other.mExternalHost;
		this.mTCPGUIPort = other.mTCPGUIPort;
		this.mClientAddress = address;
		this.mClientPassword = password;
	}

	/** copy cstr, nothing to customize */
	@Override
	public ZListservConnectionInfo clone()
	{
		// All fields are final, so a new instance with the same values is a full copy. super.clone
		// is not called, so CloneNotSupportedException cannot occur.
		return new ZListservConnectionInfo(this, this.mClientAddress, this.mClientPassword);
	}

}
