/*
 * Maps one access tier's tunnel settings to and from JSON through Gson, keyed by the snake_case
 * names in the SerializedName annotations. Getters return the stored values, and a few derive
 * views from them: the comma-split search domains, a /32 CIDR of the tunnel address, display forms
 * of the CIDRs and an int keepalive. toString and toJSON both return the same Gson serialization.
 * isValid runs its checks in a fixed order (NullChecker, EmptyChecker, EmptyElementChecker, then
 * the two nested PublicCIDRDomain objects) and returns the first ErrorCode whose isBad() is true.
 */
package com.torvorix.mobile.servicetunnel;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

public class AccessTierInfo implements BNNSerializable, BNNValidatable {
    @SerializedName("id")
    @Expose
    private String id;
    @SerializedName("org_id")
    @Expose
    private String orgID;
    @SerializedName("access_tier_id")
    @Expose
    private String accessTierID;
    @SerializedName("dns_search_domains")
    @Expose
    private String dnsSearchDomains;
    /**
     * Held as a long to match the JSON number; neither the setter nor isValid applies a range
     * check to it.
     */
    @SerializedName("udp_port_number")
    @Expose
    private long udpPortNumber;
    @SerializedName("tunnel_ip_address")
    @Expose
    private String tunnelIPAddress;
    @SerializedName("cidrs")
    @Expose
    private String[] cidrs;
    @SerializedName("wireguard_public_key")
    @Expose
    private String wireguardPublicKey;
    /**
     * Stored as a long; getKeepaliveAsInteger narrows it for callers that need an int.
     */
    @SerializedName("keepalive")
    @Expose
    private long keepalive;
    @SerializedName("domains")
    @Expose
    private String[] domains;
    @SerializedName("dns_enabled")
    @Expose
    private boolean dnsEnabled;
    @SerializedName("cname")
    @Expose
    private String cname;
    @SerializedName("site_name")
    @Expose
    private String siteName;
    @SerializedName("public_cidrs")
    @Expose
    private PublicCIDRDomain publicCIDRs;
    @SerializedName("public_domains")
    @Expose
    private PublicCIDRDomain publicDomains;


    /**
     * Gson can create the object through this no-arg constructor and then fill the fields from
     * JSON; any key absent from the JSON leaves its field at the Java default of null, 0 or false.
     */
    public AccessTierInfo() {
    }

    public AccessTierInfo(String id, String orgID, String accessTierID, String dnsSearchDomains, long udpPortNumber, String tunnelIPAddress, String[] cidrs, String wireguardPublicKey, long keepalive, String[] domains, boolean dnsEnabled, String cname, String siteName, PublicCIDRDomain publicCIDRs, PublicCIDRDomain publicDomains) {
        this.id = id;
        this.orgID = orgID;
        this.accessTierID = accessTierID;
        this.dnsSearchDomains = dnsSearchDomains;
        this.udpPortNumber = udpPortNumber;
        this.tunnelIPAddress = tunnelIPAddress;
        this.cidrs = cidrs;
        this.wireguardPublicKey = wireguardPublicKey;
        this.keepalive = keepalive;
        this.domains = domains;
        this.dnsEnabled = dnsEnabled;
        this.cname = cname;
        this.siteName = siteName;
        this.publicCIDRs = publicCIDRs;
        this.publicDomains = publicDomains;
    }

    public String getID() {
        return id;
    }

    public void setID(String id) {
        this.id = id;
    }

    public String getOrgID() {
        return orgID;
    }

    public void setOrgID(String orgID) {
        this.orgID = orgID;
    }

    public String getAccessTierID() {
        return accessTierID;
    }

    public void setAccessTierID(String accessTierID) {
        this.accessTierID = accessTierID;
    }

    public String getDNSSearchDomains() {
        return dnsSearchDomains;
    }

    /**
     * Splits the raw string on every comma without trimming. "a.com,b.com" gives [a.com, b.com],
     * "a.com, b.com" keeps the leading space in " b.com", and an empty string yields a one-element
     * list holding "".
     */
    public List<String> getDNSSearchDomainsList() {
        return Arrays.stream(getDNSSearchDomains().split(",")).collect(Collectors.toList());
    }

    public void setDNSSearchDomains(String dnsSearchDomains) {
        this.dnsSearchDomains = dnsSearchDomains;
    }

    public long getUDPPortNumber() {
        return udpPortNumber;
    }

    public void setUDPPortNumber(long udpPortNumber) {
        this.udpPortNumber = udpPortNumber;
    }

    public String getTunnelIPAddress() {
        return tunnelIPAddress;
    }

    public String getTunnelIPAddressCIDR() {
        return String.format("%s/32", tunnelIPAddress);
    }


    public void setTunnelIPAddress(String tunnelIPAddress) {
        this.tunnelIPAddress = tunnelIPAddress;
    }

    public String[] getCIDRs() {
        return cidrs;
    }
    /**
     * Passes each CIDR through ServiceTunnelConfigTranslation.getIncludeExclude with the flag set
     * to true. The result has the same length and order as the stored array.
     */
    public String[] getUserFriendlyCIDRs() {
        String[] userFriendly = new String[cidrs.length];

        for (int i = 0; i < cidrs.length; i++) {
            userFriendly[i] = ServiceTunnelConfigTranslation.getIncludeExclude(cidrs[i], true);
        }
        return userFriendly;
    }
    public void setCIDRs(String[] cidrs) {
        this.cidrs = cidrs;
    }

    public String getWireGuardPublicKey() {
        return wireguardPublicKey;
    }

    public void setWireGuardPublicKey(String wireGuardPublicKey) {
        this.wireguardPublicKey = wireGuardPublicKey;
    }

    public long getKeepalive() {
        return keepalive;
    }
    /**
     * The plain cast keeps only the low 32 bits, so values within int range pass through
     * unchanged, but larger values do not survive the narrowing.
     */
    public int getKeepaliveAsInteger() {
        return (int) keepalive;
    }
    public void setKeepalive(long keepalive) {
        this.keepalive = keepalive;
    }

    public String[] getDomains() {
        return domains;
    }

    public void setDomains(String[] domains) {
        this.domains = domains;
    }

    public boolean isDNSEnabled() {
        return dnsEnabled;
    }

    public void setDNSEnabled(boolean dnsEnabled) {
        this.dnsEnabled = dnsEnabled;
    }

    public String getCNAME() {
        return cname;
    }

    public void setCNAME(String cname) {
        this.cname = cname;
    }

    public String getSiteName() {
        return siteName;
    }

    public void setSiteName(String siteName) {
        this.siteName = siteName;
    }

    public PublicCIDRDomain getPublicCIDRs() {
        return publicCIDRs;
    }

    public void setPublicCIDRs(PublicCIDRDomain publicCIDRs) {
        this.publicCIDRs = publicCIDRs;
    }

    public PublicCIDRDomain getPublicDomains() {
        return publicDomains;
    }

    public void setPublicDomains(PublicCIDRDomain publicDomains) {
        this.publicDomains = publicDomains;
    }


    @Override
    public String toJSON() {
        // With HTML escaping disabled, characters such as '=' and '<' stay literal instead of
        // becoming unicode escapes, so Base64 padding in the key field stays readable.
        Gson gson = new GsonBuilder().disableHtmlEscaping().create();
        // Serializes every non-transient field. The Expose annotations have no effect here because
        // this builder does not enable excludeFieldsWithoutExposeAnnotation.
        return gson.toJson(this);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        AccessTierInfo that = (AccessTierInfo) o;
        // Compares all fifteen fields. Strings and the nested PublicCIDRDomain objects use equals,
        // the two arrays are compared element by element through Arrays.equals, and the primitives
        // use ==.
        return getID().equals(that.getID()) &&
                getOrgID().equals(that.getOrgID()) &&
                getAccessTierID().equals(that.getAccessTierID()) &&
                getDNSSearchDomains().equals(that.getDNSSearchDomains()) &&
                getUDPPortNumber() == that.getUDPPortNumber() &&
                getTunnelIPAddress().equals(that.getTunnelIPAddress()) &&
                Arrays.equals(getCIDRs(), that.getCIDRs()) &&
                getWireGuardPublicKey().equals(that.getWireGuardPublicKey()) &&
                getKeepalive() == that.getKeepalive() &&
                Arrays.equals(getDomains(), that.getDomains()) &&
                isDNSEnabled() == that.isDNSEnabled() &&
                getCNAME().equals(that.getCNAME()) &&
                getSiteName().equals(that.getSiteName()) &&
                getPublicCIDRs().equals(that.getPublicCIDRs()) &&
                getPublicDomains().equals(that.getPublicDomains());
    }

    /**
     * Built from fields that equals compares, so equal tiers hash alike.
     */
    @Override
    public int hashCode() {
        // Tiers that differ only in the other twelve fields may share a hash, which the
        // equals/hashCode contract allows.
        return Objects.hash(getID(), getAccessTierID(), getWireGuardPublicKey());
    }

    @Override
    public ErrorCode isValid() {
        // This pass has to run first. The isValid calls at the end dereference publicCIDRs and
        // publicDomains, and this pass covers both. The primitive fields are left out because they
        // cannot be null.
        ErrorCode err = new NullChecker<>().tests(
                getID(),
                getOrgID(),
                getAccessTierID(),
                getDNSSearchDomains(),
                getTunnelIPAddress(),
                getCIDRs(),
                getWireGuardPublicKey(),
                getDomains(),
                getCNAME(),
                getSiteName(),
                getPublicCIDRs(),
                getPublicDomains()
        );
        if (err.isBad()) {
            return err;
        }
        // Only six string fields are given to EmptyChecker, so this pass does not reject an empty
        // dnsSearchDomains or cname.
        err = new EmptyChecker<>().tests(
                getID(),
                getOrgID(),
                getAccessTierID(),
                getTunnelIPAddress(),
                getWireGuardPublicKey(),
                getSiteName()
        );
        if (err.isBad()) {
            return err;
        }
        // Checks the contents of the two arrays; the arrays themselves were already covered by the
        // null pass.
        err = new EmptyElementChecker<>().tests(
                getCIDRs(),
                getDomains()
        );
        if (err.isBad()) {
            return err;
        }

        // The nested objects validate themselves. publicCIDRs is checked before publicDomains, so
        // its error is the one returned when both are bad.
        err = getPublicCIDRs().isValid();
        if (err.isBad()) {
            return err;
        }

        err = getPublicDomains().isValid();
        if (err.isBad()) {
            return err;
        }

        // Execution reaches this line only when every pass reported not bad, so it returns the
        // code produced by publicDomains.isValid().
        return err;
    }

    @Override
    public String toString() {
        // Returns the same JSON as toJSON, which includes the WireGuard public key and the tunnel
        // address.
        return toJSON();
    }
}
