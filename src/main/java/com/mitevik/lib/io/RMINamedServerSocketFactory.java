/*
 * RMI server socket factory that creates a NamedServerSocket on the given port with the configured
 * name, passing SSLFactoryProvider only when mUseSSL is set. equals and hashCode use the same two
 * fields, so the RMI runtime treats factories with equal settings as equal.
 */
package com.mitevik.lib.io;

import java.io.IOException;
import java.io.Serializable;
import java.net.ServerSocket;
import java.rmi.server.RMIServerSocketFactory;

/** Server socket factory for the named socket functionality */
public class RMINamedServerSocketFactory
        implements RMIServerSocketFactory, Serializable {
    private final String mSocketName;
    private final boolean mUseSSL;

    public RMINamedServerSocketFactory(String aSocketName, boolean aUseSSL) {
        super();
        this.mSocketName = aSocketName;
        mUseSSL = aUseSSL;
    }

    @Override
    public ServerSocket createServerSocket(int aPort) throws IOException {
        try {
            return new NamedServerSocket(aPort, this.mSocketName, (mUseSSL
                    ? SSLFactoryProvider.getInstance()
                    : null));
        } catch (IOException e) {
            // An IOException is rethrown as is; other exceptions are wrapped in an IOException
            // holding only their toString text.
            throw e;
        } catch (Exception e) {
            throw new IOException(e.toString());
        }
    }

    @Override
    public int hashCode() {
        // Three times the name's hash plus 1 for SSL; two factories that are equal always share
        // this value.
        return 3*mSocketName.hashCode() + (mUseSSL ? 1 : 0);
    }
    
    @Override
    public boolean equals(Object obj) {

        if(!(obj instanceof RMINamedServerSocketFactory)) {
            return false;
        }
        
        RMINamedServerSocketFactory lOther = (RMINamedServerSocketFactory) obj;
        return mSocketName.equals(lOther.mSocketName) 
                && mUseSSL == lOther.mUseSSL;
    }    
}
