package com.mitevik.lib.servlet;

import com.mitevik.lib.logging.EMailNotifyLogger;
import com.mitevik.lib.net.NetUtil;
import com.mitevik.lib.util.MitevikProperties;
import com.mitevik.lib.util.Util;

import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.text.ParseException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Vector;

import javax.servlet.ServletRequest;

/**
 * Checks the source IP (v4 or v6) address of a request against subnet rules read from .ini file entries.
 *
 * <p>An entry value is either a subnet alone, which applies to all target addresses, or
 * <br>target:[target IP address or *],[matched address prefix][subnet]
 * <br>The subnet is written as base address/subnet mask for IPv4 (e.g. 10.0.0.0/255.0.0.0) and as base address/prefix bits for IPv6.
 *
 * <p>The target address is the local address of the request. If there are no rules for the target address (or for all targets),
 * the request is matched. Otherwise it is matched if its source address is in one of the subnets of the rules.
 */

public abstract class SourceIPAddressMatcher {
    public static final char TARGET_AND_MATCHED_SEPARATOR_CHAR = ',';       // target IP address, address(es) that are matched with the rule
    public static final char ADDRESS_SUBNET_SEPARATOR_CHAR = '/';
    public static final String ALL_ADDRESSES_TARGET = "*";
    public static final String TARGET_PREFIX = "target:";
    /**
     * A target can be in mFilteringOn without an entry here when all its subnets failed to parse.
     * Every request to that target is then refused.
     */
    protected Hashtable<String, Vector<Subnet>> mMatchingSubNets = new Hashtable<String, Vector <Subnet>> ();   // address -> allowed matching sub nets (unless there are none)
    /**
     * Membership here, not in mMatchingSubNets, decides whether a target is filtered at all.
     */
    protected HashSet<String> mFilteringOn = new HashSet<String>();    // ini rule target addresses

    private final String mMatchedAddressPrefix;
    private final EMailNotifyLogger mLogger;

    private static final Vector<Integer> LOCAL_IPV4_ADDRESSES;    // ipv4
    private static final Vector<long[]> LOCAL_IPV6_ADDRESSES;     // ipv6

    static {
        // Local addresses are collected once at class load. Addresses that fail to parse, or a
        // failed listing, are skipped.
        Vector<Integer> ipv4 = new Vector<Integer>();
        Vector<long[]> ipv6 = new Vector<long[]>();
        try {
            for (String localAddress : NetUtil.getLocalIPAddresses(true, true)) {
                try {
                    byte[] ipAsBytes = NetUtil.textIpAddressToBytes(localAddress);
                    // Four bytes are treated as IPv4, and any other length as IPv6.
                    if (ipAsBytes.length == 4) {
                        ipv4.add(NetUtil.IPv4BytesToInt(ipAsBytes));
                    } else {
                        ipv6.add(NetUtil.IPv6BytesToTwoLongs(ipAsBytes));
                    }
                } catch (ParseException e) {
                }
            }
        } catch (SocketException e) {
        }
        // Null, not an empty list, marks "no local addresses of this family"; the check below
        // tests for null.
        LOCAL_IPV4_ADDRESSES = ipv4.isEmpty() ? null : ipv4;
        LOCAL_IPV6_ADDRESSES = ipv6.isEmpty() ? null : ipv6;
    }


    /**
     * Interface implemented by classes preparing the matching process for various IP-address formats.
     */
    protected interface Subnet {
        boolean isAddressIncluded(Object anAddress);
    }

    /**
     * A sub net for an IPv4 address.
     */
    protected static class IPv4Subnet implements Subnet {
        public final int mBaseAddress;
        public final int mSubnetMask;

        protected IPv4Subnet(String aBaseAddress, String aSubnetMask) throws ParseException {
            mBaseAddress = NetUtil.IPv4BytesToInt(NetUtil.textIpAddressToBytes(aBaseAddress));
            mSubnetMask = NetUtil.IPv4BytesToInt(NetUtil.textIpAddressToBytes(aSubnetMask));
        }

        // int matches a IPv4
        @Override
        public boolean isAddressIncluded(Object anIPv4Address) {
            // Only an Integer can match, so IPv6 sources never fall into an IPv4 subnet.
            return anIPv4Address instanceof Integer && (((Integer) anIPv4Address ) & mSubnetMask) ==  mBaseAddress;
        }
    }

    /**
     * A sub net for an IPv6 address.
     */
    protected static class IPv6Subnet implements Subnet {
        public final long[] mBaseAddress;
        public final long[] mSubnetMask;

        /**
         * As for IPv4, the base must have zero bits outside the prefix or nothing matches.
         */
        protected IPv6Subnet(String aBaseAddress, String aSubnetPrefixBits) throws ParseException {
            mBaseAddress = NetUtil.IPv6BytesToTwoLongs(NetUtil.textIpAddressToBytes(aBaseAddress));
            mSubnetMask = new long[2];
            try {
                int bits = Integer.parseInt(aSubnetPrefixBits);
                int subnetPartIdx;
                // For example, /48 sets the top 48 bits of mSubnetMask[0] and leaves [1] zero. /96
                // sets all of [0] and the top 32 bits of [1].
                if (bits <= 64) {
                    subnetPartIdx = 0;
                    mSubnetMask[1] = 0L;
                } else {    // first long is fully part of the prefix
                    bits -= 64;
                    subnetPartIdx = 1;
                    mSubnetMask[0] = 0xFFFFFFFFFFFFFFFFL;
                }
                // set the prefix bits from the most significant bit down
                for (int i = 0; i < bits; i++) {
                    mSubnetMask[subnetPartIdx] = Util.setBit(mSubnetMask[subnetPartIdx], 63 - i, true);
                }
            } catch (NumberFormatException e) {
                // Only a non-numeric prefix length is reported here; a bad base address throws
                // from textIpAddressToBytes.
                throw new ParseException("Incorrect IP-address syntax", 0);
            }
        }

        // long[] matches an IPv6
        @Override
        public boolean isAddressIncluded(Object anIPv6Address) {
            // Both halves must match, and the address must be the long[] form from
            // IPv6BytesToTwoLongs.
            return anIPv6Address instanceof long[] &&
                (((long[]) anIPv6Address)[0] & mSubnetMask[0]) == mBaseAddress[0] &&
                (((long[]) anIPv6Address)[1] & mSubnetMask[1]) == mBaseAddress[1];
        }
    }

    /**
     * Create the matcher object.
     *
     * @param aMatchedAddressPrefix prefix of the matched address part of an entry
     * @param aLogger logger, or null to write messages to system out
     */
    protected SourceIPAddressMatcher(String aMatchedAddressPrefix, EMailNotifyLogger aLogger) {
        // Compared against the lowercased entry value, so the prefix only matches if given in
        // lower case.
        mMatchedAddressPrefix = aMatchedAddressPrefix;
        mLogger = aLogger;
    }

    /**
     * Log error, only if there is any logger set. If logger is not set yet, the message is sent to system out.
     *
     * @param anErrorMsg error message
     */
    private void reportError(String anErrorMsg) {
        if (mLogger != null) {
            mLogger.log(anErrorMsg);
        } else {
            System.out.println(anErrorMsg);
        }
    }

    /**
     * Read the settings for an object which knows its config path and has a logger.
     *
     * @param aFilterPath location of properties in the mitevik properties file
     * @param aSourceIPAddressSubStringToFind prefix of the keys of the IP definition entries
     * @param aProps mitevik properties object loaded from a .ini file
     */
    protected void parseSettings(String aFilterPath, String aSourceIPAddressSubStringToFind, MitevikProperties aProps) {
        // Every key starting with the prefix is a rule; the rest of the key is not used.
        for (String entryName : aProps.keySet()) {
            if (entryName.startsWith(aSourceIPAddressSubStringToFind)) {
                String fullEntryValue = aProps.getIniString(entryName, null);
                String targetIP;
                String sourceAddressPrefixWithMask;
                int commaPos = fullEntryValue.indexOf(TARGET_AND_MATCHED_SEPARATOR_CHAR);
                // A value without a comma is a bare subnet that applies to every target.
                if (commaPos == -1) {       // matches all addresses
                    targetIP = ALL_ADDRESSES_TARGET;
                    sourceAddressPrefixWithMask = fullEntryValue;
                } else {    // separate the IP address (target) and the allowed subnet pattern (trusted source addressses)
                    String targetIPWithPrefix = fullEntryValue.substring(0, commaPos);
                    String matchedAddressAndPrefix = fullEntryValue.substring(commaPos + 1);
                    // TARGET_PREFIX is compared case-insensitively, so "TARGET:" is accepted too.
                    if (targetIPWithPrefix.toLowerCase().startsWith(TARGET_PREFIX) &&
                        matchedAddressAndPrefix.toLowerCase().startsWith(mMatchedAddressPrefix)) {

                        targetIP = targetIPWithPrefix.substring(TARGET_PREFIX.length());
                        sourceAddressPrefixWithMask = matchedAddressAndPrefix.substring(mMatchedAddressPrefix.length());
                        if (!ALL_ADDRESSES_TARGET.equals(targetIP)) {
                            // test whether IP can be parsed
                            try {
                                NetUtil.textIpAddressToBytes(targetIP);
                            } catch (ParseException e) {
                                reportError(aFilterPath + ": IP address pattern, incorrect target syntax: " + fullEntryValue + ". " +
                                    "Pattern ignored.");
                                // A malformed entry still turns on filtering for "*". Requests to
                                // targets without their own rules are then refused unless a valid
                                // "*" subnet admits them.
                                mFilteringOn.add(ALL_ADDRESSES_TARGET);     // use all as target fallback
                                continue;
                            }
                        }
                    } else {
                        reportError(aFilterPath + ": IP address pattern, incorrect syntax: " + fullEntryValue + ". " +
                            "Pattern ignored.");
                        mFilteringOn.add(ALL_ADDRESSES_TARGET);     // use all as target fallback
                        continue;
                    }
                }
                // The target is registered before its subnet is parsed, so a target whose subnets
                // are all invalid stays filtered with no allowed source.
                if (!mFilteringOn.contains(targetIP)) {     // log if not in filtering on yet
                    reportError(aFilterPath + "," + targetIP + ": IP address patterns found, matching sub nets listed below");
                    mFilteringOn.add(targetIP);
                }
                int delimiterPos = sourceAddressPrefixWithMask.indexOf(ADDRESS_SUBNET_SEPARATOR_CHAR);
                if (delimiterPos > -1) {
                    try {
                        Subnet subnet;
                        // A colon marks IPv6, where the part after '/' is prefix bits; otherwise
                        // the part after '/' is a dotted mask.
                        if (sourceAddressPrefixWithMask.indexOf(':') > -1) {
                            subnet = new IPv6Subnet(sourceAddressPrefixWithMask.substring(0, delimiterPos),
                                sourceAddressPrefixWithMask.substring(delimiterPos + 1));
                        } else {
                            subnet = new IPv4Subnet(sourceAddressPrefixWithMask.substring(0, delimiterPos),
                                sourceAddressPrefixWithMask.substring(delimiterPos + 1));
                        }

                        mMatchingSubNets.computeIfAbsent(targetIP, k-> new Vector<>()).add(subnet);
                        // reportError also carries these informational messages.
                        reportError(aFilterPath + "," + targetIP + ": IP address pattern, matching subnet: " + sourceAddressPrefixWithMask);
                    } catch (ParseException e) {
                        reportError(aFilterPath + "," + targetIP + ": IP address pattern, incorrect subnet pattern syntax: " + fullEntryValue + ". " +
                            "Subnet pattern ignored.");
                    }
                } else {
                    reportError(aFilterPath + "," + targetIP + ": IP address pattern, incorrect subnet pattern syntax: " +
                        fullEntryValue + ". Subnet pattern ignored.");
                }
            }
        }
    }


    /**
     * Checks whether the specified request is matched with the rules set earlier using parseSettings.
     *  @param aRequest servlet request which is checked against rules
     * @param aCheckLocalAddresses whether requests coming from the addresses of this host are matched too
     * @return true if there are no rules for the request target or the source address matches one of them
     */
    protected boolean isRequestFromMatchedAddress(ServletRequest aRequest, boolean aCheckLocalAddresses) throws UnknownHostException {
        boolean matched = true;

        // The address the request arrived on is compared as text with rule targets, so it must be
        // written in the same textual form as in the ini.
        String targetIP = aRequest.getLocalAddr();
        // A wildcard local address is replaced by this host's address before lookup.
        if (targetIP != null && targetIP.charAt(0) == '0' && "0.0.0.0".equals(targetIP)) {
            targetIP = InetAddress.getLocalHost().getHostAddress();
        }
        // Exact target rules take precedence. "*" rules are used only when the target has none,
        // never in addition.
        boolean noRulesForThisTargetIP = !mFilteringOn.contains(targetIP);
        if (noRulesForThisTargetIP) {   // use wildcard rule
            targetIP = ALL_ADDRESSES_TARGET;
            noRulesForThisTargetIP = !mFilteringOn.contains(targetIP);
        }

        if (!noRulesForThisTargetIP) {  // have a specified filtering on target on requester address match. If there was no filtering on, we will pass the check

            assert targetIP != null;    // there is a rule which applies to it
            // From here the default is deny.
            matched = false;
            Vector<Subnet> allowedSubnets = mMatchingSubNets.get(targetIP);
            // A filtered target without parsed subnets refuses every source, and the local-address
            // check below is not reached.
            if (allowedSubnets != null) {
                try {
                    Object allowedAddress;
                    // An unparsable remote address ends in the ParseException catch, leaving the
                    // request refused.
                    byte[] sourceAddressAsBinary = NetUtil.textIpAddressToBytes(aRequest.getRemoteAddr());
                    if (sourceAddressAsBinary.length == 4) { // ipv4
                        allowedAddress = NetUtil.IPv4BytesToInt(sourceAddressAsBinary);
                    } else {
                        allowedAddress = NetUtil.IPv6BytesToTwoLongs(sourceAddressAsBinary);
                    }
                    for (Subnet allowedSubnet : allowedSubnets) {
                        if (allowedSubnet.isAddressIncluded(allowedAddress)) {
                            matched = true;
                            break;
                        }
                    }

                    // This host's own addresses are admitted only as a fallback after no subnet
                    // matched.
                    if (!matched && aCheckLocalAddresses) {
                        if (allowedAddress instanceof Integer && LOCAL_IPV4_ADDRESSES != null) {
                            for (int i = 0; i < LOCAL_IPV4_ADDRESSES.size() && !matched; i++) {
                                matched = allowedAddress.equals(LOCAL_IPV4_ADDRESSES.get(i));
                            }
                        } else if (!(allowedAddress instanceof Integer) && LOCAL_IPV6_ADDRESSES != null) {
                            for (int i = 0; i < LOCAL_IPV6_ADDRESSES.size() && !matched; i++) {
                                matched = Arrays.equals((long[]) allowedAddress, LOCAL_IPV6_ADDRESSES.get(i));
                            }
                        }
                    }
                } catch (ParseException ignored) {
                }
            }
        }
        return matched;
    }

}
