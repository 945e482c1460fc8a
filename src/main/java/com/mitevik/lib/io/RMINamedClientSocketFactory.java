/*
 * RMI client socket factory that opens a NamedSocket for each requested host and port, sending the
 * configured socket name and, when mUseSSL is set, building it through SSLFactoryProvider. equals
 * and hashCode compare the name and the SSL flag, so two factories with the same settings count as
 * equal to the RMI runtime.
 */
package com.mitevik.lib.io;

import java.io.IOException;
import java.io.Serializable;
import java.net.Socket;
import java.rmi.server.RMIClientSocketFactory;

/** Client socket factory for the named socket functionality */
public class RMINamedClientSocketFactory implements RMIClientSocketFactory,
        Serializable {
    private final String mSocketName;
    private final boolean mUseSSL;

    public RMINamedClientSocketFactory(String aSocketName, boolean aUseSSL) {
        super();
        this.mSocketName = aSocketName;
        mUseSSL = aUseSSL;
    }

    @Override
    public Socket createSocket(String aHost, int aPort) throws IOException {
        try {
            return new NamedSocket(aHost, aPort, this.mSocketName, (mUseSSL
                    ? SSLFactoryProvider.getInstance()
                    : null));
        } catch (IOException e) {
            // An IOException, including a rejected handshake, passes through unchanged; any other
            // exception becomes an IOException carrying only its toString text.
            throw e;
        } catch (Exception e) {
            throw new IOException(e.toString());
        }
    }

    @Override
    public int hashCode() {
        // A name hash of h gives 3h+1 with SSL and 3h without, consistent with equals, which
        // requires both fields to match.
        return 3*mSocketName.hashCode() + (mUseSSL ? 1 : 0);
    }
    
    @Override
    public boolean equals(Object obj) {

        if(!(obj instanceof RMINamedClientSocketFactory)) {
            return false;
        }
        
        RMINamedClientSocketFactory lOther = (RMINamedClientSocketFactory) obj;
        return mSocketName.equals(lOther.mSocketName) 
                && mUseSSL == lOther.mUseSSL;
    }    
    
}
