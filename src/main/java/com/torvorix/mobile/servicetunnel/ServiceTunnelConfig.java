/*
 * Holds one service tunnel's client settings, access tiers, tunnel id and expiry, with JSON keys
 * taken from ServiceTunnelConfigFieldNames. toJSON writes only the @Expose fields, while toString
 * pretty-prints every field. isValid runs its checks in a fixed order and returns the first bad
 * code. The two user-friendly getters flatten text from every access tier into one list.
 */
package com.torvorix.mobile.servicetunnel;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import timber.log.Timber;

public class ServiceTunnelConfig implements BNNSerializable, BNNValidatable {

    @SerializedName(ServiceTunnelConfigFieldNames.ACCESS_TIERS)
    @Expose
    private AccessTierInfo[] accessTierInfos;

    @SerializedName(ServiceTunnelConfigFieldNames.ENDUSER_CONFIG)
    @Expose
    private ClientConfig clientConfig;

    @SerializedName(ServiceTunnelConfigFieldNames.SERVICE_TUNNEL_ID)
    @Expose
    private String serviceTunnelID;

    @SerializedName(ServiceTunnelConfigFieldNames.EXPIRES_ON)
    @Expose
    private long expiresOn;

    /**
     * Starts with an empty array rather than null, so the stream-based getters see zero tiers and
     * isValid reports NO_ACCESS_TIERS_PRESENT when no tiers are set.
     */
    public ServiceTunnelConfig() {
        this.accessTierInfos = new AccessTierInfo[0];
    }

    /**
     * Keeps the caller's array reference, so later writes to that array show up here.
     */
    public ServiceTunnelConfig(ClientConfig clientConfig,
                               AccessTierInfo[] accessTierInfos,
                               String serviceTunnelID,
                               long expiresOn) {
        this.clientConfig = clientConfig;
        this.accessTierInfos = accessTierInfos;
        this.serviceTunnelID = serviceTunnelID;
        this.expiresOn = expiresOn;
    }

    public String getName() {
        return "ServiceTunnelConfig";
    }

    public ClientConfig getClientConfig() {
        return clientConfig;
    }

    public void setClientConfig(ClientConfig clientConfig) {
        this.clientConfig = clientConfig;
    }

    /**
     * Returns the internal array itself, so a caller writing into it changes this config.
     */
    public AccessTierInfo[] getEndUserFacingAccessTierInfos() {
        return this.accessTierInfos;
    }

    public void setEndUserFacingAccessTierInfos(AccessTierInfo[] accessTierInfos) {
        this.accessTierInfos = accessTierInfos;
    }

    public String getServiceTunnelID() {
        return serviceTunnelID;
    }

    public void setServiceTunnelID(String serviceTunnelID) {
        this.serviceTunnelID = serviceTunnelID;
    }

    public long getExpiresOn() {
        return expiresOn;
    }

    public void setExpiresOn(long expiresOn) {
        this.expiresOn = expiresOn;
    }

    /**
     * Builds the list in three passes: every tier's own user-friendly CIDRs, then every tier's
     * public includes, then every tier's public excludes. For tiers A and B the order is A cidrs,
     * B cidrs, A include, B include, A exclude, B exclude, and duplicates are kept.
     */
    public List<String> getUserFriendlyCIDRs() {
        List<String> ret = new ArrayList<>();
        Arrays.stream(this.accessTierInfos)
                .forEach(a -> ret.addAll(Arrays.asList(a.getUserFriendlyCIDRs())));
        Arrays.stream(this.accessTierInfos)
                .forEach(a -> ret.addAll(Arrays.asList(a.getPublicCIDRs().getUserFriendlyInclude())));
        Arrays.stream(this.accessTierInfos)
                .forEach(a -> ret.addAll(Arrays.asList(a.getPublicCIDRs().getUserFriendlyExclude())));
        return ret;
    }

    /**
     * Gathers all tiers' public domain includes first and then all their excludes, keeping
     * duplicates.
     */
    public List<String> getUserFriendlyDomains() {
        List<String> ret = new ArrayList<>();
        Arrays.stream(this.accessTierInfos)
                .forEach(a -> ret.addAll(Arrays.asList(a.getPublicDomains().getUserFriendlyInclude())));
        Arrays.stream(this.accessTierInfos)
                .forEach(a -> ret.addAll(Arrays.asList(a.getPublicDomains().getUserFriendlyExclude())));
        return ret;
    }

    @Override
    public String toJSON() {
        Gson gson = new GsonBuilder()
                .disableHtmlEscaping()
                .excludeFieldsWithoutExposeAnnotation()
                .create();
        return gson.toJson(this);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        ServiceTunnelConfig that = (ServiceTunnelConfig) o;
        // The client config and id are compared with their own equals, and the tier arrays element
        // by element through Arrays.equals.
        return getClientConfig().equals(that.getClientConfig())
                && Arrays.equals(getEndUserFacingAccessTierInfos(), that.getEndUserFacingAccessTierInfos())
                && getServiceTunnelID().equals(that.getServiceTunnelID())
                && getExpiresOn() == that.getExpiresOn();
    }

    @Override
    public ErrorCode isValid() {
        ErrorCode code;

        // The null checks run first so that the later calls on the client config and tier array
        // can dereference them.
        code = new NullChecker<>()
                .tests(
                        this.getClientConfig(),
                        this.getEndUserFacingAccessTierInfos(),
                        this.getServiceTunnelID()
                );
        if (code.isBad()) {
            Timber.tag(this.getName()).w("Failed null check [STC ID: %s].", this.getServiceTunnelID());
            return code;
        }

        code = new EmptyChecker<>()
                .tests(
                        this.getServiceTunnelID()
                );
        if (code.isBad()) {
            Timber.tag(this.getName()).w("Failed empty check [STC ID: %s].", this.getServiceTunnelID());
            return code;
        }

        // The client config is checked before the tiers, so a bad client config hides any tier
        // errors.
        code = this.getClientConfig().isValid();
        if (code.isBad()) {
            Timber.tag(this.getName()).w("Failed ClientConfig [Parent ID: %s].", this.getServiceTunnelID());
            return code;
        }

        // Unlike the other failures, this case returns without logging.
        if (this.getEndUserFacingAccessTierInfos().length == 0) {
            return ErrorCode.NO_ACCESS_TIERS_PRESENT;
        }

        // The first failing tier ends the loop, and later tiers are not checked.
        for (AccessTierInfo atInfo : this.getEndUserFacingAccessTierInfos()) {
            code = atInfo.isValid();
            if (code.isBad()) {
                Timber.tag(this.getName()).w("Failed validationAccessTierInfo [ID: %s, Parent ID: %s].", atInfo.getID(), this.getServiceTunnelID());
                return code;
            }
        }

        return ErrorCode.OK;
    }

    @Override
    public String toString() {
        // Without excludeFieldsWithoutExposeAnnotation, every field is written whether or not it
        // carries @Expose.
        Gson gson = new GsonBuilder()
                .disableHtmlEscaping()
                .setPrettyPrinting()
                .create();
        return gson.toJson(this);
    }

}
