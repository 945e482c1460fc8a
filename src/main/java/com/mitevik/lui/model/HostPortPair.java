package com.mitevik.lui.model;

public class HostPortPair {
	public static final char HOST_AND_PORT_SEPARATOR = ':';

	public final String mHost;
	public final int mPort;

	public HostPortPair(String hostAndPort) throws HostAndPortValueException, PortNumberException {
		
		// The value is split at the first colon. So "h:1:2" has port "1:2" and is rejected, and
		// "::1" is rejected as having no host.
		int separatorPos = hostAndPort.indexOf(HOST_AND_PORT_SEPARATOR);

		//the server name or the port number is missing - cannot connect to anything then
		if(separatorPos == -1
				|| separatorPos == 0
				|| separatorPos == hostAndPort.length() - 1) {
			throw new HostAndPortValueException(hostAndPort);
		}

		//should be present, check the correctness of it
		try {
			// The port is not trimmed, so "host: 25" is rejected.
			mPort = Integer.parseInt(hostAndPort.substring(separatorPos + 1));
			// Ports outside the range 1 to 65535 are rejected.
			if(mPort <= 0 || mPort > 65535) throw new PortNumberException(hostAndPort);
			mHost = hostAndPort.substring(0, separatorPos);
		} catch(NumberFormatException e) {
			throw new PortNumberException(hostAndPort);
		}
	}
}
