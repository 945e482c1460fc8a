/*
 * Defines the parameter set for an Oracle cluster connection: user, password, a comma-separated
 * host:port list, a service name, on/off switches for load balancing and failover, and an optional
 * maximum key length. getParameterError validates one value per key, equalsIgnorePassword compares
 * every setting except the password, and verifyAgainstWhiteList requires every host:port to be
 * listed. The host list is parsed into a transient cache of HostPortPair objects. That cache is
 * built lazily by getHostAndPortPairs and is also overwritten when getParameterError validates a
 * hosts value.
 */
package com.mitevik.lui.db.oracle;

import com.mitevik.lib.util.NotNull;
import com.mitevik.lib.util.ProcessingIterator;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.db.plugin.JDBCPluginParameters;
import com.mitevik.lui.model.HostAndPortNotOnUserDatabaseWhiteListException;
import com.mitevik.lui.model.HostAndPortValueException;
import com.mitevik.lui.model.HostPortPair;
import com.mitevik.lui.model.PortNumberException;

import java.util.Iterator;
import java.util.StringTokenizer;
import java.util.TreeSet;
import java.util.Vector;

public class OracleRACThinDriverParameters extends JDBCPluginParameters
{
    static final long serialVersionUID = -3474308999235132855L;

    public static final String KEY_USER_NAME = "userName";
    public static final String KEY_PASSWORD = "userPassword";
    public static final String KEY_HOSTS_AND_PORTS = "databaseHostsPorts";
    public static final String KEY_SERVICE = "service";
    public static final String KEY_LOAD_BALANCING = "loadBalancing";
    public static final String KEY_FAILOVER = "failover";
    public static final String KEY_MAX_KEY_LENGTH = "maximumKeyLength";

    public static final String ON_CHOICE = "on";
    public static final String OFF_CHOICE = "off";

    /**
     * These two choices are the allowed values for both the load-balancing and the failover
     * parameters.
     */
    private static final Vector<String> ON_OFF_CHOICES = new Vector<>();
    static {
        ON_OFF_CHOICES.add(ON_CHOICE);
        ON_OFF_CHOICES.add(OFF_CHOICE);
    }

    /**
     * This evaluates to 1578 and serves both as the default and as the lowest value
     * getParameterError accepts.
     */
    private static final int DEFAULT_MAX_KEY_LENGTH = 6*263;

    /**
     * Because the field is transient it is null after deserialization, and getHostAndPortPairs
     * rebuilds it on first use.
     */
    private transient Vector<HostPortPair> mHostsAndPorts;

    /**
     * The maximum key length parameter exists only when the caller asks for it.
     */
    public OracleRACThinDriverParameters(boolean aWithMaxKeyLength)
    {
        addStandardParameter(KEY_USER_NAME, null, false);
        addStandardParameter(KEY_PASSWORD, null, true);
        addStandardParameter(KEY_HOSTS_AND_PORTS, null, false);
        addStandardParameter(KEY_SERVICE, null, false);
        addStandardParameter(KEY_LOAD_BALANCING, null, ON_OFF_CHOICES);
        addStandardParameter(KEY_FAILOVER, null, ON_OFF_CHOICES);
        if (aWithMaxKeyLength)
        {
            addStandardParameter(KEY_MAX_KEY_LENGTH, String.valueOf(DEFAULT_MAX_KEY_LENGTH), false);
        }
    }

    /**
     * The cache of host and port pairs starts null here too and is filled on first use.
     */
    public OracleRACThinDriverParameters(JDBCPluginParameters aJDBCPluginParameters)
    {
        super(aJDBCPluginParameters);
    }

    @Override
    public String
    getPluginClassName()
    {
        return OracleRACThinDriverPlugin.class.getName();
    }

    @Override
    public String
    getConnectionSettingsDefaultName(boolean aIsSystemConnection)
    {
        // Example: service ORCL, user app, hosts "h1:1521,h2:1521" and a system connection give
        // "SQL:ORCL/app(h1:1521,h2:1521)".
        return (aIsSystemConnection? "SQL:": "") +
                getParameterValue(KEY_SERVICE) + "/" +
                getParameterValue(KEY_USER_NAME) + "(" +
                getParameterValue(KEY_HOSTS_AND_PORTS) + ')';
    }

    @Override
    public boolean
    equalsIgnorePassword(JDBCPluginParameters anotherParameters)
    {
        // The hosts are compared as raw strings, so the same hosts given in a different order
        // count as different settings.
        return anotherParameters instanceof OracleRACThinDriverParameters &&
                Util.areObjectsEqual(getParameterValue(KEY_HOSTS_AND_PORTS), anotherParameters.getParameterValue(KEY_HOSTS_AND_PORTS)) &&
                Util.areObjectsEqual(getParameterValue(KEY_SERVICE), anotherParameters.getParameterValue(KEY_SERVICE)) &&
                Util.areObjectsEqual(getParameterValue(KEY_LOAD_BALANCING), anotherParameters.getParameterValue(KEY_LOAD_BALANCING)) &&
                Util.areObjectsEqual(getParameterValue(KEY_FAILOVER), anotherParameters.getParameterValue(KEY_FAILOVER)) &&
                Util.areObjectsEqual(getParameterValue(KEY_USER_NAME), anotherParameters.getParameterValue(KEY_USER_NAME));
    }

    @Override
    public Vector<String>
    getLoginKeyComponents()
    {
        // The order is host list, service, then user name.
        Vector v = new Vector();
        v.add(getParameterValue(KEY_HOSTS_AND_PORTS));
        v.add(getParameterValue(KEY_SERVICE));
        v.add(getParameterValue(KEY_USER_NAME));
        return v;
    }

    @Override
    public void verifyAgainstWhiteList(TreeSet<String> aDBWhiteList) throws HostAndPortNotOnUserDatabaseWhiteListException
    {
        // Every entry must match the whitelist ignoring case; a null whitelist rejects the first
        // entry, and an empty host list passes because there is nothing to check.
        Iterator<String> hostAndPort = getHostAndPortList();
        while(hostAndPort.hasNext())
        {
            String curHostPort = hostAndPort.next();
            if(aDBWhiteList == null || !Util.containsIgnoreCase(aDBWhiteList, curHostPort))
            {
                throw new HostAndPortNotOnUserDatabaseWhiteListException(curHostPort);
            }
        }
    }

    @Override
    public String
    getParameterError(String aParameterName, String aParameterValue)
    {
        if (KEY_MAX_KEY_LENGTH.equals(aParameterName))
        {
            try
            {
                // Null, non-numeric values and values below 1578 all end in the same error key,
                // because parseInt's NumberFormatException is caught below.
                int len = Integer.parseInt(aParameterValue);
                if (len >= DEFAULT_MAX_KEY_LENGTH)
                {
                    return null;
                }
                return getKeyPrefix() + "err.illegalMaxKeyLength";
            }
            catch (Exception ex)
            {
                return getKeyPrefix() + "err.illegalMaxKeyLength";
            }
        }
        else if (KEY_HOSTS_AND_PORTS.equals(aParameterName))
        {
            // Emptiness is checked first, so a blank value never reaches the tokenizer.
            if (aParameterValue == null || aParameterValue.isEmpty())
            {
                return getKeyPrefix() + "err.emptyHostsAndPorts";
            }
            try
            {
                // Parsing a candidate value also replaces the cached pairs, so later calls to
                // getHostAndPortPairs return this value's hosts.
                parseHostsAndPorts(aParameterValue);
            }
            catch (HostAndPortValueException ex)
            {
                return getKeyPrefix() + "err.illegalValueInHostsAndPorts";
            }
            catch (PortNumberException ex)
            {
                return getKeyPrefix() + "err.illegalPort";
            }
        }
        else if (aParameterValue == null || aParameterValue.isEmpty())
        {
            if (KEY_USER_NAME.equals(aParameterName))
            {
                return getKeyPrefix() + "err.emptyUsername";
            }
            else if (KEY_PASSWORD.equals(aParameterName))
            {
                return getKeyPrefix() + "err.emptyPassword";
            }
            else if (KEY_SERVICE.equals(aParameterName))
            {
                return getKeyPrefix() + "err.emptyService";
            }
            else if (KEY_LOAD_BALANCING.equals(aParameterName) || KEY_FAILOVER.equals(aParameterName))
            {
                return null;
            }
            else
            {
                throw new IllegalStateException(aParameterName);
            }
        }

        //Means that no error
        return null;
    }

    @Override
    @NotNull
    public Iterator<String>
    getHostAndPortList()
    {
        // Each pair is turned into "host:port", the form the whitelist is checked against.
        return new ProcessingIterator<>(
                getHostAndPortPairs(),
                hp -> hp.mHost + ":" + hp.mPort);
    }

    @NotNull
    public Iterator<HostPortPair>
    getHostAndPortPairs()
    {
        // A stored value that fails to parse here comes out as an unchecked Error wrapping the
        // cause.
        if (mHostsAndPorts == null)
        {
            try
            {
                parseHostsAndPorts(getParameterValue(KEY_HOSTS_AND_PORTS));
            }
            catch (HostAndPortValueException | PortNumberException ex)
            {
                throw new Error(ex);
            }
        }
        return mHostsAndPorts.iterator();
    }

    private void
    parseHostsAndPorts(String aHostsAndPortsValue) throws HostAndPortValueException, PortNumberException
    {
        // The vector is reused and cleared, so nothing from an earlier parse remains; if a token
        // throws, the entries parsed before it stay in the vector.
        if (mHostsAndPorts == null)
        {
            mHostsAndPorts = new Vector<>();
        }
        else
        {
            mHostsAndPorts.clear();
        }

        // StringTokenizer skips empty tokens, so "h1:1,,h2:2" yields two pairs; spaces are not
        // trimmed and are passed on to HostPortPair.
        StringTokenizer st = new StringTokenizer(aHostsAndPortsValue, ",");
        while (st.hasMoreTokens())
        {
            String hostAndPort = st.nextToken();
            mHostsAndPorts.add(new HostPortPair(hostAndPort));
        }
    }
}
