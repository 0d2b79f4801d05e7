/*
 * Contract for finding hosts from one network interface, with a Callback reporting each host as it
 * appears or disappears, both as a plain host and per probed port.
 */
package com.eldenex.java.scan;

import com.eldenex.java.scan.probe.HttpProber;
import com.eldenex.java.net.HostInfo;

import java.net.InetAddress;
import java.util.Set;

public interface HostDiscovery {
    
    public interface Callback {
	void hostAdded(HostInfo host);
	void hostRemoved(HostInfo host);

	void hostAddedOnPort(HostInfo host, int port);
	void hostRemovedOnPort(HostInfo host, int port);
    };

    HostInfo addIfAbsent(String key, HostInfo host);
    
    void stop();

    void start(InetAddress interfaceAddress, Callback callback);

    Set<HostInfo> getFoundHosts();
    HttpProber getProber();
}
