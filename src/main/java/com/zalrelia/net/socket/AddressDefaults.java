package com.zalrelia.net.socket;

import java.net.InetAddress;
import java.net.InetSocketAddress;

/**
 * <p>Title: AddressDefaults</p>
 * <p>Description: 缺省地址: the wildcard address a socket binds to when no local address is given.</p>
 */
public final class AddressDefaults
{
    public static final InetAddress defaultAddress = new InetSocketAddress(0).getAddress();
}
