/*
 * Holds the name_resolution block: arrays of name servers and DNS search domains, which Gson maps
 * to the keys in NameResolutionFieldName. ClientConfig nests it and calls its isValid, which
 * accepts any content.
 */
package com.torvorix.mobile.servicetunnel;

import com.google.gson.GsonBuilder;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.Arrays;

/**
 * This class captures the value of the name_resolution block within the ST configuration file.
 */
public class NameResolution implements BNNSerializable, BNNValidatable {
    @Expose
    @SerializedName(NameResolutionFieldName.NAME_SERVERS)
    private String[] nameServers;

    @Expose
    @SerializedName(NameResolutionFieldName.DNS_SEARCH_DOMAINS)
    private String[] dnsSearchDomains;

    public NameResolution() {
        this.nameServers = new String[0];
        this.dnsSearchDomains = new String[0];
    }

    /**
     * Leaves dnsSearchDomains null, and Gson omits null fields by default, so toJSON then writes
     * only name_servers.
     */
    public NameResolution(String[] nameServers) {
        this.nameServers = nameServers;
    }

    public String[] getNameServers() {
        return nameServers;
    }

    public void setNameServers(String[] nameServers) {
        this.nameServers = nameServers;
    }

    public String[] getDNSSearchDomains() { return dnsSearchDomains; }

    public void setDNSSearchDomains(String[] dnsSearchDomains) { this.dnsSearchDomains = dnsSearchDomains; }

    @Override
    public String toJSON() {
        return new GsonBuilder()
                .disableHtmlEscaping()
                .excludeFieldsWithoutExposeAnnotation()
                .create()
                .toJson(this);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        NameResolution that = (NameResolution) o;
        // Only the name servers take part in equality, compared element by element in order;
        // search domains are ignored.
        return Arrays.equals(this.getNameServers(), that.getNameServers());
    }

    @Override
    public ErrorCode isValid() {
        // Accepts every instance, including one with null arrays, so ClientConfig validation never
        // fails at this step.
        return ErrorCode.OK;
    }

    @Override
    public String toString() {
        return toJSON();
    }
}
