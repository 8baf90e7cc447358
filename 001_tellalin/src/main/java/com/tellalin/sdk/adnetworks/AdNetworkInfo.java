/*
 * An immutable description of an ad network: its name, id and type, set once in the constructor.
 */
package com.tellalin.sdk.adnetworks;

/**
 * Names a network in analytics and trackers. The network id is a number in text form; type 1 is a
 * network whose gratifications are tracked.
 */
public class AdNetworkInfo {

    private final String name;
    /**
     * Kept as a string; a caller that needs the number has to parse it.
     */
    private final String networkId;
    private final int networkType;

    public AdNetworkInfo(String name, String networkId, int networkType) {
        this.name = name;
        this.networkId = networkId;
        this.networkType = networkType;
    }

    public String getName() {
        return name;
    }

    public String getNetworkId() {
        return networkId;
    }

    public int getNetworkType() {
        return networkType;
    }
}
