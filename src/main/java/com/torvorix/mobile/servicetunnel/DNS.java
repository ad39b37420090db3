package com.torvorix.mobile.servicetunnel;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.ForkJoinTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import timber.log.Timber;

/**
 * Resolves access-tier domain lists on a dedicated ForkJoinPool, so blocking lookups stay off the
 * common pool.
 */
public class DNS {
    private static final long RESOLVE_TIMEOUT_SECONDS = 5;

    /**
     * Managed blocking may start threads beyond this parallelism while lookups block.
     */
    private static final int DNS_POOL_SIZE = 20;
    private ForkJoinPool dnsPool;

    public DNS() {
        this.dnsPool = new ForkJoinPool(DNS_POOL_SIZE);
    }

    private String getName() { return "DNS"; }

    /**
     * After this, later resolve calls fail at submit with RejectedExecutionException.
     */
    public void shutdown() {
        this.dnsPool.shutdown();
    }

    /**
     * Resolve all the domains in each end-user-facing access tier.
     * @param tunnelInfo ServiceTunnelConfig element of the connected ST
     * @return a list of ResolvedNames elements
     */
    public List<ResolvedNames> resolve(ServiceTunnelConfig tunnelInfo) {
        List<ResolvedNames> resolutions = new ArrayList<>();
        // Get the resources for each access tier.
        for (AccessTierInfo ati : tunnelInfo.getEndUserFacingAccessTierInfos()) {
            // Includes and excludes are submitted together, so both run while the first get waits.
            ForkJoinTask<List<String>> includesTasks = dnsPool.submit(
                    () -> Arrays.stream(ati.getPublicDomains().getInclude()).parallel()
                            .map(this::getAllIPs)
                            .collect(() -> new ArrayList<>(), List::addAll, List::addAll));

            ForkJoinTask<List<String>> excludesTasks = dnsPool.submit(
                    () -> Arrays.stream(ati.getPublicDomains().getExclude()).parallel()
                            .map(this::getAllIPs)
                            .collect(() -> new ArrayList<>(), List::addAll, List::addAll));
            try {
                // Each get waits up to 5 s, so one tier can take about 10 s.
                List<String> includes = includesTasks.get(RESOLVE_TIMEOUT_SECONDS, TimeUnit.SECONDS);
                List<String> excludes = excludesTasks.get(RESOLVE_TIMEOUT_SECONDS, TimeUnit.SECONDS);
                resolutions.add(new ResolvedNames(includes, excludes));
            } catch (TimeoutException te) {
                // A tier that times out or fails adds no ResolvedNames. The returned list can then
                // be shorter than the tier list, and its positions do not match the tiers.
                Timber.tag(getName()).w("Resolution exceeded %ds — continuing without these names", RESOLVE_TIMEOUT_SECONDS);
                // cancel any pending tasks tied to the resolution
                includesTasks.cancel(true);
                excludesTasks.cancel(true);
            } catch (ExecutionException | InterruptedException ie) {
                // The interrupt is kept for the caller to see.
                if (ie instanceof InterruptedException) Thread.currentThread().interrupt();
                Timber.tag(getName()).d(ie);
                Timber.tag(getName()).d(Arrays.toString(ie.getStackTrace()));
            }
        }
        Timber.tag(getName()).d("Summary of resolved names: %s", resolutions);
        return resolutions;
    }

    /**
     * Resolve one domain to all its addresses.
     * @param domainName: name of the domain to query
     * @return List<String>: list of resolved IPs for requested domain.
     */
    private List<String> getAllIPs(String domainName) {
        // A failed lookup yields an empty list instead of an exception, so one bad name does not
        // drop the tier's other names.
        List<String> resolved = new ArrayList<>();
        try {
            InetAddress[] ias = resolveAllByNameManagedBlocking(domainName);
            for (InetAddress ia : ias) {
                resolved.add(ia.getHostAddress());
            }
        } catch (UnknownHostException uhe) {
            Timber.tag(getName()).d(uhe);
            Timber.tag(getName()).d(Arrays.toString(uhe.getStackTrace()));
        }
        Timber.tag(getName()).d("Resolved domain for %s: %s", domainName, resolved);
        return resolved;
    }

    /**
     * Resolve via getAllByName inside a ManagedBlocker so the dnsPool can compensate
     * for the blocked worker thread.
     */
    private InetAddress[] resolveAllByNameManagedBlocking(String dnsName) throws UnknownHostException {
        // One-element arrays let the anonymous blocker hand back its result or its error.
        final InetAddress[][] result = new InetAddress[1][];
        final UnknownHostException[] err = new UnknownHostException[1];
        ForkJoinPool.ManagedBlocker blocker = new ForkJoinPool.ManagedBlocker() {
            private volatile boolean done = false;
            @Override public boolean block() {
                try { result[0] = InetAddress.getAllByName(dnsName); }
                catch (UnknownHostException e) { err[0] = e; }
                done = true;
                // Returning true tells managedBlock that no further blocking is needed.
                return true; // one DNS lookup is a single block unit
            }
            @Override public boolean isReleasable() { return done; }
        };
        try {
            ForkJoinPool.managedBlock(blocker);
        } catch (InterruptedException e) {
            // Restores the interrupt flag and reports the name as unresolvable, so getAllIPs logs
            // it and returns an empty list.
            Thread.currentThread().interrupt();
            throw new UnknownHostException(dnsName);
        }
        if (err[0] != null) throw err[0];
        return result[0];
    }
}
