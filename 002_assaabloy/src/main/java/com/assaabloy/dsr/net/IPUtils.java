/*
 * Picks one of this host's non-loopback IP addresses that shares the longest possible address
 * prefix with a given lock address. getAllIps scans every network interface and indexes each
 * address under its one-, two- and three-segment prefixes. getHostIpInSameSubnet then looks up the
 * lock address's prefixes from longest to shortest, and falls back to whatever host address the
 * map yields first. Prefixes split on ':' when the address contains a colon and on '.' otherwise.
 * Nothing is cached, so each call re-reads the interfaces.
 */
package com.assaabloy.dsr.net;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class IPUtils {

    /**
     * Occurrence numbers of the separator passed to StringUtils.ordinalIndexOf; each prefix ends
     * just before that occurrence of the separator.
     */
    private static final int ORDINAL_3 = 3;
    private static final int ORDINAL_2 = 2;
    private static final int ORDINAL_1 = 1;

    private static final Logger LOGGER = LogManager.getLogger(IPUtils.class);

    /**
     * Getting new IP address which belongs to the same subnet as Ip address received as a parameter
     * @param lockIp IP of the lock
     * @return IP from subnet as lockIp
     */
    public static String getHostIpInSameSubnet (String lockIp) {
        Map<String,String> allIps = new HashMap<>();
        try {
            allIps = getAllIps();
        } catch (SocketException e) {
            // When the interfaces cannot be read, the error is logged and an empty string is
            // returned instead of an address.
            LOGGER.error("Unable to get host Ip address :{}", e);
            return "";
        }
        // A blank lock address skips prefix matching and returns whatever host address the map
        // yields first, or an empty string when the map is empty.
        if(StringUtils.isBlank(lockIp)){
            return getFirstIp(allIps);
        }
        String matchingIp = "";
        matchingIp = allIps.get(getFirstThreeIpOctetString(lockIp));
        if(StringUtils.isBlank(matchingIp)){
            matchingIp = allIps.get(getFirstTwoIpOctetString(lockIp));
        }
        if(StringUtils.isBlank(matchingIp)){
            matchingIp = allIps.get(getFirstIpOctetString(lockIp));
        }
        if(StringUtils.isBlank(matchingIp)){
            matchingIp = getFirstIp(allIps);
        }
        return matchingIp;
    }

    /**
     * Returns the value of the first map entry, or an empty string for a null or empty map;
     * because the map is a HashMap, which host address comes first does not follow interface
     * order.
     */
    private static String getFirstIp(Map<String,String> allIps){
        String ip = "";
        if(allIps != null ){
            Iterator<Map.Entry<String, String>> iterator = allIps.entrySet().iterator();
            if(iterator.hasNext()){
                Map.Entry<String,String> map = iterator.next();
                ip = map.getValue();
            }
        }
        return ip;
    }

    private static String getFirstIpOctetString(String lockIp) {
        if(lockIp.contains(":")){
            return lockIp.substring(0, StringUtils.ordinalIndexOf(lockIp,":",ORDINAL_1));
        }
        return lockIp.substring(0, StringUtils.ordinalIndexOf(lockIp,".",ORDINAL_1));
    }

    private static String getFirstTwoIpOctetString(String lockIp){
        if(lockIp.contains(":")) {
            return lockIp.substring(0, StringUtils.ordinalIndexOf(lockIp, ":", ORDINAL_2));
        }
        return lockIp.substring(0, StringUtils.ordinalIndexOf(lockIp,".",ORDINAL_2));
    }

    private static String getFirstThreeIpOctetString(String lockIp){
        if(lockIp.contains(":")) {
            return lockIp.substring(0, StringUtils.ordinalIndexOf(lockIp, ":", ORDINAL_3));
        }
        return lockIp.substring(0, StringUtils.ordinalIndexOf(lockIp,".",ORDINAL_3));
    }

    /**
     * Each address overwrites earlier ones under any shared prefix, so when two interfaces share a
     * prefix the later-enumerated address wins.
     */
    private static Map<String,String> getAllIps() throws SocketException {
        Map<String,String> ipAddresses = new HashMap<>();
        for (Enumeration<NetworkInterface> nets = NetworkInterface.getNetworkInterfaces(); nets.hasMoreElements();) {
            NetworkInterface netint = nets.nextElement();
            for (Enumeration<InetAddress> inetAddresses = netint.getInetAddresses(); inetAddresses.hasMoreElements();) {
                InetAddress inetAddress = inetAddresses.nextElement();
                if (!inetAddress.isLoopbackAddress()) {
                    String hostAddress = inetAddress.getHostAddress();
                    ipAddresses.put(getFirstIpOctetString(hostAddress), hostAddress);
                    ipAddresses.put(getFirstTwoIpOctetString(hostAddress), hostAddress);
                    ipAddresses.put(getFirstThreeIpOctetString(hostAddress), hostAddress);
                }
            }
        }
        return ipAddresses;
    }
}
