/*
 * Finds hosts on the local network in two phases, both run on the thread that calls start. First
 * it listens for _workstation._tcp.local. services over multicast DNS for about nine seconds. Then
 * it probes every address of the interface's /24 subnet with ten threads. Announced services are
 * reported through hostAdded and hostRemoved. Each IP address that answers HTTP on port 8080 gets
 * one hostAddedOnPort call until stop clears the probed map.
 */
package com.eldenex.java.scan.probe;

import com.eldenex.java.scan.HostDiscovery;
import com.eldenex.java.net.HostInfo;
import com.eldenex.java.commons.util.Checks;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceEvent;
import javax.jmdns.ServiceInfo;
import javax.jmdns.ServiceListener;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JmDnsDiscovery implements HostDiscovery {
   private static final Logger LOG = LoggerFactory.getLogger(JmDnsDiscovery.class);

   private final ConcurrentHashMap<String, HostInfo> workstations = new ConcurrentHashMap<>();
   /**
    * Keys are the bare IP literal. putIfAbsent on this map is what limits hostAddedOnPort to one
    * call per address across both phases.
    */
   private final ConcurrentHashMap<String, HostInfo> probed = new ConcurrentHashMap<>();
   /**
    * Status 200, 401 and 403 all count as a live server, so a host that asks for credentials is
    * still reported.
    */
   private HttpProber prober = new HttpProber(HttpURLConnection.HTTP_OK,
         HttpURLConnection.HTTP_FORBIDDEN, HttpURLConnection.HTTP_UNAUTHORIZED);

   /**
    * Set by start and cleared by stop. It is checked between listener rounds and before
    * the sweep, so a stop ends the run early.
    */
   private volatile boolean running;

   private JmDNS jmdns;

   private ExecutorService executor;

   public class JmDnsServiceListener implements ServiceListener {
      private final String serviceType;
      private final Callback callback;

      public JmDnsServiceListener(String serviceType, Callback callback) {
	 this.serviceType = serviceType;
	 this.callback = callback;
      }

      private HostInfo toWorkstation(ServiceInfo info) {
	 Checks.notNull(info);
	 String description = info.getName();
	 // Only the first IPv4 address is used; serviceResolved checks that the array is not empty
	 // before calling this.
	 Inet4Address address = info.getInet4Addresses()[0];
	 return new HostInfo(description, address);
      }

      @Override
      public void serviceAdded(ServiceEvent event) {
	 LOG.debug("jmDNS - Service added: " + event.getInfo());
	 // Ask jmDNS to resolve the added service.
	 jmdns.getServiceInfo(serviceType, event.getInfo().getName());
      }

      @Override
      public void serviceRemoved(ServiceEvent event) {
	 LOG.debug("jmDNS - Service removed: " + event.getInfo());
	 // Only the announced entry is removed. Its address stays in probed, so if it reappears before
	 // stop, hostAddedOnPort is not sent again.
	 HostInfo ws = workstations.remove(event.getInfo().getName());
	 if (ws != null) {
	    LOG.info("jmDNS - Broadcasting removed workstation: " + ws);
	    callback.hostRemovedOnPort(ws, 8080);
	    callback.hostRemoved(ws);
	 } else {
	    LOG.warn("jmDNS - Failed to remove workstaion: " + ws);
	 }
      }

      @Override
      public void serviceResolved(ServiceEvent event) {
	 LOG.debug("jmDNS - Service resolved: " + event.getInfo());
	 if (event.getInfo().getInet4Addresses().length > 0) {
	    HostInfo ws = toWorkstation(event.getInfo());
	    // startJmDns registers up to three listeners, so one service can be resolved more than
	    // once. putIfAbsent lets only the first resolve call hostAdded.
	    if (workstations.putIfAbsent(event.getInfo().getName(), ws) == null) {
	       LOG.info("jmDNS - new workstation: " + ws);
	       callback.hostAdded(ws);
	       if (prober.isReachable(ws.getAddress(), 8080)
		     && probed.putIfAbsent(ws.getAddress().getHostAddress(), ws) == null) {
		  callback.hostAddedOnPort(ws, 8080);
	       }
	    }
	 } else {
	    LOG.error("jmDNS - No IP address resolved: " + event.getInfo());
	 }
      }
   }

   private void startJmDns(InetAddress interfaceAddress, Callback callback)
         throws IOException, InterruptedException {

      // If this fails, the exception reaches start, which logs it and still runs the sweep.
      jmdns = JmDNS.create(interfaceAddress);
      jmdns.addServiceListener("_workstation._tcp.local.",
	    new JmDnsServiceListener("_workstation._tcp.local.", callback));
      // Each round adds one more listener and waits three seconds, so this phase lasts about nine
      // seconds when not stopped.
      Thread.sleep(3000);
      if (running) {
	 jmdns.addServiceListener("_workstation._tcp.local.",
	       new JmDnsServiceListener("_workstation._tcp.local.", callback));
	 Thread.sleep(3000);
      }
      if (running) {
	 jmdns.addServiceListener("_workstation._tcp.local.",
	       new JmDnsServiceListener("_workstation._tcp.local.", callback));
	 Thread.sleep(3000);
      }
   }

   private void sweep(InetAddress interfaceAddress, Callback callback)
         throws InterruptedException {

      // Kept in a field so stop can cancel probes that are still queued.
      executor = Executors.newFixedThreadPool(10);
      List<Integer> rejected = new ArrayList<>();
      // Scan the same subnet.
      ByteBuffer rawBase = ByteBuffer.wrap(interfaceAddress.getAddress());
      ByteBuffer rawMask = ByteBuffer.wrap(new byte[] { (byte) 0xFF, (byte) 0xFF,
            (byte) 0xFF, (byte) 0x00 });
      int base = rawBase.getInt() & rawMask.getInt();
      for (int offset = 1; offset < 256; offset++) {
	 try {
	    // A fixed thread pool queues tasks without limit, so execute rejects a task only after the
	    // pool is shut down, as stop does with shutdownNow.
	    executor.execute(new ProbeTask(base + offset, callback));
	 } catch (RejectedExecutionException e) {
	    // Keep this offset for a second attempt.
	    rejected.add(offset);
	    LOG.info("Rejected probe task for " + (base + offset) + ". A pitty!", e);
	 }
      }
      // After the full pass, retry the rejected offsets in order.
      for (Integer rejectedOffset : rejected) {
	 try {
	    executor.execute(new ProbeTask(rejectedOffset + base, callback));
	 } catch (RejectedExecutionException e) {
	    LOG.info("Rejected probe task for " + (base + rejectedOffset) + ". A pitty!", e);
	 }
      }

      executor.shutdown();
      // Waits at most one minute. Probes still running after that are not cancelled, because the
      // field is cleared next and stop no longer sees the executor.
      executor.awaitTermination(1 * 60 * 1000, TimeUnit.MILLISECONDS);
      executor = null;
   }

   @Override
   public HostInfo addIfAbsent(String key, HostInfo value) {
      // Returns the host already stored under the key, or null when the given host was added.
      return workstations.putIfAbsent(key, value);
   }

   @Override
   public void stop() {
      this.running = false;
      // Clearing probed lets the next start report port hits again for addresses it has already
      // seen.
      probed.clear();
      if (executor != null) {
	 // shutdownNow interrupts running probes and returns the queued ones, which are only counted
	 // here.
	 List<Runnable> outstanding = executor.shutdownNow();
	 LOG.debug("PORTSWEEP: Ignored " + outstanding.size() + "clients");
      }
      try {
	 if (jmdns != null) {
	    jmdns.unregisterAllServices();
	    jmdns.close();
	    // With the field cleared, a second stop, such as the one at the end of start, skips the
	    // close.
	    jmdns = null;
	    LOG.debug("Multicast stopped");
	 }
      } catch (IOException e) {
	 LOG.warn("Multicast shutdown failed", e);
      }
      LOG.debug("Stop host discovery");
   }

   @Override
   public void start(InetAddress interfaceAddress, Callback callback) {
      // Ignored when already running or when the callback or address is missing. The call blocks
      // for the whole run and always ends with stop.
      if (running || callback == null || interfaceAddress == null
	    || interfaceAddress.getAddress() == null) {
	 return;
      }
      LOG.debug("Start host discovery: " + interfaceAddress);
      running = true;
      try {
	 startJmDns(interfaceAddress, callback);
      } catch (Exception e) {
	 LOG.warn("jmDNS setup failed", e);
      }
      try {
	 if (running) {
	    sweep(interfaceAddress, callback);
	 }
      } catch (Exception e) {
	 LOG.warn("Address sweep interrupted", e);
      }
      // This stop also sets running to false, so start can be called again afterwards.
      stop();
   }

   public class ProbeTask implements Runnable {
      private int address;
      private final Callback callback;

      public ProbeTask(int address, Callback callback) {
	 this.address = address;
	 this.callback = callback;
      }

      @Override
      public void run() {
	 // The int is written back as four big-endian bytes, the reverse of how sweep read the
	 // interface address.
	 ByteBuffer bb = ByteBuffer.allocate(4);
	 bb.putInt(address);
	 InetAddress candidate;
	 try {
	    candidate = InetAddress.getByAddress(bb.array());
	    HostInfo ws = new HostInfo(candidate.getHostAddress(), candidate);
	    LOG.debug("Probing (sweep) workstation: " + ws.getName());
	    if (prober.isReachable(ws.getAddress(), 8080)) {
	       LOG.debug("Possible host at " + ws.getAddress());
	       workstations.putIfAbsent(ws.getAddress().toString(), ws);
	       if (probed.putIfAbsent(ws.getAddress().getHostAddress(), ws) == null) {
		  callback.hostAddedOnPort(ws, 8080);
	       }
	    }

	 } catch (UnknownHostException e) {
	    LOG.warn("Unknown host: ", e);
	 }
      }
   }

   @Override
   public Set<HostInfo> getFoundHosts() {
      // Returns a copy, so later discoveries and removals do not change the returned set.
      return new HashSet<HostInfo>(workstations.values());
   }

   @Override
   public HttpProber getProber() {
      return prober;
   }
}
