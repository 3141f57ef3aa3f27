package com.lanlazo.paprika.transfer.net;

import java.net.InetAddress;
import java.net.UnknownHostException;

public final class IpAddressUtil {
    /**
     * WifiInfo holds the IPv4 address with its first octet in the lowest byte.
     */
    public static InetAddress intToInetAddress(int address) {
        byte[] bytes = { (byte) address, (byte) (address >>> 8), (byte) (address >>> 16), (byte) (address >>> 24) };
        try {
            return InetAddress.getByAddress(bytes);
        } catch (UnknownHostException e) {
            throw new AssertionError(e);
        }
    }
}
