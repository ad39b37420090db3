/*
 * Turns a ServiceTunnelConfig into a WireGuard Config with one peer per access tier, in array
 * order. Each peer gets an endpoint resolved from the tier's CNAME, the tier's keepalive and
 * public key, and the tier's CIDRs as allowed IPs. The interface gets the client's local address,
 * its private key, and DNS servers and search domains. Names resolve through the given Android
 * Network, or through the default one when that is null. When isMDMFlow is set, the tiers are
 * recorded in ConnectedAccessTiers. When WebTunnelConfig is enabled, peers point at loopback ports
 * and the real hosts go into the caller's list.
 */
package com.torvorix.mobile.servicetunnel;

import android.net.Network;

import com.wireguard.config.Config;
import com.wireguard.config.InetAddresses;
import com.wireguard.config.InetEndpoint;
import com.wireguard.config.InetNetwork;
import com.wireguard.config.Interface;
import com.wireguard.config.ParseException;
import com.wireguard.config.Peer;
import com.wireguard.crypto.Key;
import com.wireguard.crypto.KeyPair;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import timber.log.Timber;

public class ServiceTunnelConfigTranslation {

    /**
     * The shorter overloads fill in a null network, isMDMFlow false and no endpoint list.
     */
    public static Config fromServiceTunnelConfig(ServiceTunnelConfig serviceTunnelConfig)
            throws Exception {
        return fromServiceTunnelConfig(serviceTunnelConfig, null, /*isMDMFlow*/false, null);
    }

    public static Config fromServiceTunnelConfig(ServiceTunnelConfig serviceTunnelConfig, Network network)
            throws Exception {
        return fromServiceTunnelConfig(serviceTunnelConfig, network, /*isMDMFlow*/false, null);
    }

    public static Config fromServiceTunnelConfig(ServiceTunnelConfig serviceTunnelConfig, Network network, boolean isMDMFlow)
            throws Exception {
        return fromServiceTunnelConfig(serviceTunnelConfig, network, isMDMFlow, null);
    }

    /**
     * Only the app exclusion is caught here; resolution, CIDR parse and key errors propagate, so
     * no Config is returned when any tier fails.
     */
    public static Config fromServiceTunnelConfig(ServiceTunnelConfig serviceTunnelConfig, Network network, boolean isMDMFlow,
                                                 List<String> outLoopbackAtEndpoints)
            throws Exception {
        Config.Builder builder = new Config.Builder();
        Interface.Builder intBuilder = new Interface.Builder();
        try {
            intBuilder.excludeApplication("com.google.android.projection.gearhead");
        } catch (Exception e) {
            // An exclusion failure is logged and ignored, so translation goes on without it.
            Timber.tag("ServiceTunnelConfigTranslation").d(e);
            Timber.tag("ServiceTunnelConfigTranslation").d(Arrays.toString(e.getStackTrace()));
        }
        // True only when the name server array is non-null and non-empty. This decides whether DNS
        // comes from the client config or from each tier's tunnel IP.
        boolean haveCustomNSAddrs = serviceTunnelConfig.getClientConfig().getNameResolution().getNameServers() != null &&
                serviceTunnelConfig.getClientConfig().getNameResolution().getNameServers().length > 0;

        // (host, cname) pairs of the access tiers this tunnel connects to;
        // only collected and recorded when isMDMFlow is set.
        List<ConnectedAccessTiers.Entry> recordedAts = new ArrayList<>();

        // [WebTunnel] When enabled, every peer's wg Endpoint is rewritten to
        // 127.0.0.1:<port>, one port per access tier.
        final boolean wtEnabled = WebTunnelConfig.enabled();
        for (int i = 0; i < serviceTunnelConfig.getEndUserFacingAccessTierInfos().length; i++) {
            AccessTierInfo accessTier = serviceTunnelConfig.getEndUserFacingAccessTierInfos()[i];
            Peer.Builder peerBuilder = new Peer.Builder();
            // Resolution happens before any flag is checked, so even in WebTunnel mode an
            // unresolvable CNAME aborts the whole translation.
            InetEndpoint realEndpoint = parseInetEndpoint(accessTier.getCNAME(), accessTier.getUDPPortNumber(), network);
            if (isMDMFlow) {
                recordedAts.add(new ConnectedAccessTiers.Entry(
                        bareHost(realEndpoint),
                        resolvedCName(accessTier, network)));
            }
            InetEndpoint atEndpoint;
            if (wtEnabled) {
                // The port is offset by the tier index, so with base b tier 0 uses b and tier 2
                // uses b+2.
                int wtPort = WebTunnelConfig.SHIM_PORT_BASE + i;
                if (outLoopbackAtEndpoints != null) {
                    // The resolved address of the real access tier.
                    outLoopbackAtEndpoints.add(realEndpoint.getHost());
                }
                atEndpoint = InetEndpoint.parse("127.0.0.1:" + wtPort);
                Timber.tag("ServiceTunnelConfigTranslation")
                        .i("[WebTunnel] peer[%d] endpoint -> 127.0.0.1:%d (real AT %s)",
                                i, wtPort, realEndpoint.getHost());
            } else {
                atEndpoint = realEndpoint;
            }
            peerBuilder.setEndpoint(atEndpoint)
                    .setPersistentKeepalive(accessTier.getKeepaliveAsInteger())
                    .parsePublicKey(accessTier.getWireGuardPublicKey());
            // [Debug][DNS POISON] override per-AT CIDRs to force full-tunnel.
            if (DebugFlags.poisonDNSEnabled()) {
                Timber.tag("ServiceTunnelConfigTranslation")
                        .w("[Debug] DNS POISON: forcing FULL-TUNNEL — replacing CIDRs with 0.0.0.0/0 + ::/0");
                // Both default routes replace this tier's CIDRs, sending all traffic to every
                // peer.
                peerBuilder.addAllowedIp(InetNetwork.parse("0.0.0.0/0"));
                peerBuilder.addAllowedIp(InetNetwork.parse("::/0"));
            } else {
                String[] atInfoCIDRs = accessTier.getCIDRs();
                for (String cidrString : atInfoCIDRs) {
                    peerBuilder.addAllowedIp(InetNetwork.parse(cidrString));
                }
            }
            builder.addPeer(peerBuilder.build());

            if (!haveCustomNSAddrs) {
                String atDNSIP = DebugFlags.poisonDNSEnabled()
                        ? DebugFlags.poisonDNSAddr()
                        : accessTier.getTunnelIPAddress();
                if (DebugFlags.poisonDNSEnabled()) {
                    Timber.tag("ServiceTunnelConfigTranslation")
                            .w("[Debug] DNS POISON active — substituting AT DNS %s with %s",
                                    accessTier.getTunnelIPAddress(), atDNSIP);
                }
                intBuilder.addDnsServer(InetNetwork.parse(atDNSIP).getAddress());
            }

            // Tier search domains are added during the loop, before the client config's ones
            // below.
            if (!accessTier.getDNSSearchDomains().isEmpty()) {
                Timber.tag("ServiceTunnelConfigTranslation").d("Adding ATI DNS search domains: %s", accessTier.getDNSSearchDomainsList());
                intBuilder.addDnsSearchDomains(accessTier.getDNSSearchDomainsList());
            }
        }

        // Client name servers are added after the loop, once each, rather than once per tier.
        if (haveCustomNSAddrs) {
            for (String dnsAddr : serviceTunnelConfig.getClientConfig().getNameResolution().getNameServers()) {
                String effectiveDnsAddr = DebugFlags.poisonDNSEnabled()
                        ? DebugFlags.poisonDNSAddr()
                        : dnsAddr;
                if (DebugFlags.poisonDNSEnabled()) {
                    Timber.tag("ServiceTunnelConfigTranslation")
                            .w("[Debug] DNS POISON active — substituting STC DNS %s with %s",
                                    dnsAddr, effectiveDnsAddr);
                }
                intBuilder.addDnsServer(InetNetwork.parse(effectiveDnsAddr).getAddress());
            }
        }

        for (String dnsSearchDomain : serviceTunnelConfig.getClientConfig().getNameResolution().getDNSSearchDomains()) {
            Timber.tag("ServiceTunnelConfigTranslation").d("Adding STC DNS search domain: %s", dnsSearchDomain);
            intBuilder.addDnsSearchDomain(dnsSearchDomain);
        }

        // This runs after the loop, so if any tier fails to resolve nothing is recorded.
        if (isMDMFlow) {
            ConnectedAccessTiers.set(serviceTunnelConfig.getServiceTunnelID(), recordedAts);
        }

        // The interface is built last; Key.fromBase64 throws on a malformed private key, and that
        // exception leaves the method.
        return builder.setInterface(intBuilder
                .addAddress(InetNetwork.parse(serviceTunnelConfig.getClientConfig().getLocalIPAddress()))
                .setKeyPair(new KeyPair(Key.fromBase64(serviceTunnelConfig.getClientConfig().getWireGuardPrivateKey())))
                .build()
                )
                .build();
    }

    /**
     * Strips IPv6 brackets, so "[fd00::1]" becomes "fd00::1" and an IPv4 host is returned
     * unchanged.
     */
    private static String bareHost(InetEndpoint e) {
        String h = e.getHost();
        if (h.startsWith("[") && h.endsWith("]")) {
            return h.substring(1, h.length() - 1);
        }
        return h;
    }

    /**
     * A CNAME that parses as a literal IP has no name to look up, so the tier's site name is used
     * instead; otherwise CNAMEResolver resolves it over the given network.
     */
    private static String resolvedCName(AccessTierInfo accessTier, Network network) {
        String cname = accessTier.getCNAME();

        try {
            InetAddresses.parse(cname);
            Timber.tag("ServiceTunnelConfigTranslation").d("cname %s is a literal IP, using site name %s", cname, accessTier.getSiteName());
            return accessTier.getSiteName();
        } catch(ParseException e) {
            return CNAMEResolver.lookup(cname, network);
        }
    }

    private static InetEndpoint parseInetEndpoint(String cname, long udpPortNumber, Network network) throws UnknownHostException, ParseException {
        final InetAddress[] address;

        if (network != null) {
            address = network.getAllByName(cname);
        } else {
            address = InetAddress.getAllByName(cname);
        }

        // A null or empty lookup result is reported as UnknownHostException carrying the name.
        if (address == null || address.length == 0) {
            throw new UnknownHostException(cname);
        }

        Timber.tag("ServiceTunnelConfigTranslation").d("Received AT address: %s (underlying=%s)", address[0], network);
        String hostAddress = address[0].getHostAddress();
        boolean isIPv6 = hostAddress.indexOf(':') != -1;
        Timber.tag("ServiceTunnelConfigTranslation").d("AT address IPv6: %s", isIPv6);
        return InetEndpoint.parse(String.format(isIPv6 ? "[%s]:%s" : "%s:%s", hostAddress, udpPortNumber));
    }

    public static String getIncludeExclude(String cidrString, boolean isInclude) {
        if (isInclude) {
            return String.format("+%s", cidrString);
        }
        return String.format("-%s", cidrString);
    }
}
