package com.zalrelia.net;

/**
 * A network interface as the settings name it: its MAC and its address.
 */
public final class NetInterface
{
    private String mac;
    private String address;

    public void setMac(String mac)
    {
        this.mac = mac;
    }

    public void setAddress(String address)
    {
        this.address = address;
    }
}
