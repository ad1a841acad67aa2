/*
 * Holds one IPv4 network adapter's address, netmask, description and optional interface ID, and
 * derives its CIDR subnet lazily from the address and mask. getNetwork returns an explicitly set
 * network name and falls back to that subnet. The static containsIp tests CIDR membership; both it
 * and the subnet derivation parse dotted quads through toInts, which throws
 * IllegalArgumentException on malformed input.
 */
package com.sun.vda.service.api;

import java.io.Serializable;

public class NetworkAdapter implements Serializable {
    private String mIp;
    private String mNetmask;
    private String mSubnet;
    private String mDescription;
    private String mInterfaceId;
    private String mNetwork;

    /**
     * Leaves the interface ID and network null; the subnet is computed on first request.
     */
    public NetworkAdapter(String ip, String netmask, String description) {
        mIp = ip;
        mNetmask = netmask;
        mDescription = description;
    }

    public NetworkAdapter(String ip, String netmask, String description, String interfaceId) {
        this(ip, netmask, description);
        mInterfaceId = interfaceId;
    }

    public String getIp() {
        return mIp;
    }

    public String getNetmask() {
        return mNetmask;
    }

    /**
     * Cached after the first call; the address and mask have no setters, so the cached value stays
     * valid.
     */
    public String getSubnet() {
        if (mSubnet == null) {
            initSubnet();
        }
        return mSubnet;
    }

    private void initSubnet() {
        int[] ip = toInts(mIp);
        int[] netmask = toInts(mNetmask);
        int[] subnet = new int[ADDRESS_LENGTH];
        boolean noMoreOnes = false;
        int subnetPrefix = 0;
        for (int i = 0; i < ADDRESS_LENGTH; i++) {
            subnet[i] = ip[i] & netmask[i];

            if (! noMoreOnes) {
                if (netmask[i] != ADDRESS_MAX) {
                    char[] octets = Integer.toBinaryString(netmask[i]).toCharArray();
                    for (int j = 0; j < octets.length; j++) {
                        if (octets[j] == '1') {
                            subnetPrefix++;
                        } else {
                            noMoreOnes = true;
                            break;
                        }
                    }
                } else {
                    subnetPrefix += ADDRESS_MAX_BITS;
                }
            }
        }

        mSubnet = String.format("%d.%d.%d.%d/%d", subnet[0], subnet[1], subnet[2], subnet[3], subnetPrefix);
    }

    public String getDescription() {
        return mDescription;
    }

    public String getInterfaceId() {
        return mInterfaceId;
    }

    public void setNetwork(String network) {
        mNetwork = network;
    }

    public String getNetwork() {
        return (mNetwork == null ? getSubnet() : mNetwork);
    }

    public static boolean containsIp(String subnet, String ip) {
        String[] cidr = subnet.split("/");
        int[] subnetIp = toInts(cidr[0]);
        int[] netmask = toNetmask(cidr[1]);
        int[] inputIp = toInts(ip);

        for (int i = 0; i < ADDRESS_LENGTH; i++) {
            if (subnetIp[i] != (inputIp[i] & netmask[i])) {
                return false;
            }
        }

        return true;
    }

    private static int[] toNetmask(String numBits) {
        int[] netmask = new int[ADDRESS_LENGTH];
        try {
            int bits = Integer.parseInt(numBits);
            for (int i = 0; i < ADDRESS_LENGTH; i++) {
                if (bits == 0) {
                    netmask[i] = 0;
                } else if (bits - ADDRESS_MAX_BITS > 0) {
                    netmask[i] = ADDRESS_MAX;
                    bits -= ADDRESS_MAX_BITS;
                } else {
                    netmask[i] = (-1 << (ADDRESS_MAX_BITS - bits)) & 0xFF;
                    bits = 0;
                }
            }
        } catch (Exception e) {
            throw new IllegalArgumentException("Invalid subnet prefix length: " + numBits);
        }
        return netmask;
    }

    /**
     * Requires exactly four dot-separated parts, each parseable as an int, and otherwise throws
     * IllegalArgumentException naming the address.
     */
    private static int[] toInts(String address) {
        String[] addSplit = address.split("\\.");
        if (addSplit.length != ADDRESS_LENGTH) {
            throw new IllegalArgumentException("Invalid Address: " + address);
        }
        int[] addInts = new int[ADDRESS_LENGTH];
        for (int i = 0; i < addSplit.length; i++) {
            try {
                addInts[i] = Integer.parseInt(addSplit[i]);
            } catch (Exception e) {
                throw new IllegalArgumentException("Invalid Address: " + address);
            }
        }
        return addInts;
    }

    private static final int ADDRESS_LENGTH = 4;
    private static final int ADDRESS_MIN = 0x00;
    private static final int ADDRESS_MAX = 0xFF;
    private static final int ADDRESS_MAX_BITS = 8;
}
