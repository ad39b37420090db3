/*
 * Holds the addresses that DNS.resolve found for the include and exclude domains of one access
 * tier, as two lists of address strings.
 */
package com.torvorix.mobile.servicetunnel;

import com.google.gson.GsonBuilder;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class ResolvedNames {
    @Expose
    @SerializedName("domains_includes")
    private List<String> domainsIncludes;

    @Expose
    @SerializedName("domains_excludes")
    private List<String> domainsExcludes;

    public ResolvedNames(List<String> includes, List<String> excludes) {
        this.domainsIncludes = includes;
        this.domainsExcludes = excludes;
    }

    /**
     * Leaves both lists null until the setters run.
     */
    public ResolvedNames() {

    }

    public List<String> getDomainsIncludes() { return domainsIncludes; }

    public void setDomainsIncludes(List<String> domainsIncludes) { this.domainsIncludes = domainsIncludes; }

    public List<String> getDomainsExcludes() {
        return domainsExcludes;
    }

    public void setDomainsExcludes(List<String> domainsExcludes) { this.domainsExcludes = domainsExcludes; }

    @Override
    public String toString() {
        // Produces pretty-printed JSON. This builder has no @Expose filter, and null lists are
        // left out, so an empty instance prints {}.
        return new GsonBuilder()
                .disableHtmlEscaping()
                .setPrettyPrinting()
                .create()
                .toJson(this);
    }
}
