/*
 * Pairs a host name with its InetAddress, and toString prints the name. The no-argument
 * constructor gives an empty name and a null address.
 */
package com.eldenex.java.net;

import java.net.InetAddress;

public class HostInfo {

	private final String name;
	private final InetAddress address;
	
	public HostInfo() {
		this.name = "";
		this.address = null;
	}

	public HostInfo(final String name, final InetAddress address) {
		this.name = name;
		this.address = address;
	}

	public InetAddress getAddress() {
		return address;
	}
	
	public String getName() {
		return name;
	}

	@Override
	public String toString() {
		return name;
	}

}
