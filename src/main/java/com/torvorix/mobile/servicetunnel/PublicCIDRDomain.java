/*
 * Holds the include and exclude string arrays, which Gson serializes under the keys in
 * PublicCIDRDomainFieldName. DNS.resolve reads both arrays and resolves each entry to addresses.
 * isValid rejects a null array and then any empty entry. The user-friendly getters pass each entry
 * through ServiceTunnelConfigTranslation.getIncludeExclude.
 */
package com.torvorix.mobile.servicetunnel;

import com.google.gson.GsonBuilder;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.Arrays;

public class PublicCIDRDomain implements BNNSerializable, BNNValidatable {

    // List of public domain and/or CIDR to forward through the tunnel
    @Expose
    @SerializedName(PublicCIDRDomainFieldName.INCLUDE)
    private String[] include;

    // List of public domain and/or CIDR to explicitly not forward through the tunnel
    @Expose
    @SerializedName(PublicCIDRDomainFieldName.EXCLUDE)
    private String[] exclude;

    public PublicCIDRDomain() {
        this.include = new String[0];
        this.exclude = new String[0];
    }

    public PublicCIDRDomain(String[] include, String[] exclude) {
        this.include = include;
        this.exclude = exclude;
    }

    public String[] getInclude() {
        return this.include;
    }

    public String[] getUserFriendlyInclude() {
        // Reads include.length, so include must not be null here. The output keeps the input's
        // order and length and passes true for each entry, while the exclude version passes false.
        String[] friendlyInclude = new String[this.include.length];
        for (int i = 0; i < this.include.length; i++) {
            friendlyInclude[i] = ServiceTunnelConfigTranslation.getIncludeExclude(this.include[i], true);
        }
        return friendlyInclude;
    }

    public void setInclude(String[] include) {
        this.include = include;
    }

    public String[] getExclude() {
        return this.exclude;
    }

    public String[] getUserFriendlyExclude() {
        String[] friendlyExclude = new String[this.exclude.length];
        for (int i = 0; i < this.exclude.length; i++) {
            friendlyExclude[i] = ServiceTunnelConfigTranslation.getIncludeExclude(this.exclude[i], false);
        }
        return friendlyExclude;
    }

    public void setExclude(String[] exclude) {
        this.exclude = exclude;
    }

    @Override
    public String toJSON() {
        // Unlike the other config classes, this builder does not require @Expose, so every
        // non-transient field is written.
        return new GsonBuilder()
                .disableHtmlEscaping()
                .create()
                .toJson(this);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        PublicCIDRDomain that = (PublicCIDRDomain) o;
        // Both arrays must match element by element in order, so {"a","b"} and {"b","a"} are not
        // equal.
        return getInclude().length == that.getInclude().length &&
                getExclude().length == that.getExclude().length &&
                Arrays.equals(getInclude(), that.getInclude()) &&
                Arrays.equals(getExclude(), that.getExclude());
    }

    @Override
    public ErrorCode isValid() {
        // Range tests
        // Make sure none of the fields are null
        ErrorCode ec = new NullChecker().tests(getInclude(), getExclude());
        if (ec.isBad()) {
            return ec;
        }

        // Make sure no elements of the lists are empty
        ec = new EmptyElementChecker().tests(getInclude(), getExclude());
        if (ec.isBad()) {
            return ec;
        }
        return ErrorCode.OK;
    }

    @Override
    public String toString() {
        return this.toJSON();
    }
}
