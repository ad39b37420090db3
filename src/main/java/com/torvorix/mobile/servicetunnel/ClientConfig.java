/*
 * Holds the client block of the tunnel configuration: the WireGuard private key, the local IP
 * address and a NameResolution. Gson maps the fields to the keys in ClientConfigFieldName. toJSON
 * is also used by toString, writes only exposed fields and leaves out the private key. isValid
 * checks the key and address for null, then for empty, and then defers to the nested
 * NameResolution.
 */
package com.torvorix.mobile.servicetunnel;

import com.google.gson.GsonBuilder;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.Objects;

/**
 * This class captures the information in the Client block within the ST configuration file.
 */
public class ClientConfig implements BNNSerializable, BNNValidatable {
    // Private key corresponding to this client
    @Expose(serialize = false)
    @SerializedName(ClientConfigFieldName.WIREGUARD_PRIVATE_KEY)
    private String wireGuardPrivateKey;

    // IP address that this client will have on the local machine network.
    @Expose
    @SerializedName(ClientConfigFieldName.LOCAL_IP_ADDRESS)
    private String localIPAddress;

    // Internal and external name resolution details.
    @Expose
    @SerializedName(ClientConfigFieldName.NAME_RESOLUTION)
    private NameResolution nameResolution;

    public ClientConfig() {
        // The no-argument constructor starts with an empty NameResolution so that isValid can call
        // into it; the key and address stay null until they are set.
        this.nameResolution = new NameResolution();
    }

    public ClientConfig(String privateKey, String ipaddr, NameResolution nr) {
        this.wireGuardPrivateKey = privateKey;
        this.localIPAddress = ipaddr;
        this.nameResolution = nr;
    }

    public String getWireGuardPrivateKey() {
        return this.wireGuardPrivateKey;
    }

    public void setWireGuardPrivateKey(String priv) {
        this.wireGuardPrivateKey = priv;
    }

    public String getLocalIPAddress() {
        return this.localIPAddress;
    }

    public void setLocalIPAddress(String address) {
        this.localIPAddress = address;
    }

    public NameResolution getNameResolution() {
        return this.nameResolution;
    }

    public void setNameResolution(NameResolution nr) {
        this.nameResolution = nr;
    }

    @Override
    public String toJSON() {
        // Because the key field has serialize=false, the JSON holds only local_ip_address and
        // name_resolution, so toString output never carries the private key.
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
        ClientConfig that = (ClientConfig) o;
        // Equality looks only at the key and the address, so two configs that differ only in name
        // resolution are equal; hashCode below hashes the same two values.
        return Objects.equals(getWireGuardPrivateKey(), that.getWireGuardPrivateKey()) &&
                Objects.equals(getLocalIPAddress(), that.getLocalIPAddress());
    }

    @Override
    public int hashCode() {
        return Objects.hash(getWireGuardPrivateKey(), getLocalIPAddress());
    }

    @Override
    public ErrorCode isValid() {
        // Nulls are checked first because EmptyChecker calls toString on each value and cannot
        // take a null.
        ErrorCode tc = new NullChecker().tests(getWireGuardPrivateKey(), getLocalIPAddress());
        if (tc.isBad()) {
            return tc;
        }

        tc = new EmptyChecker().tests(getWireGuardPrivateKey(), getLocalIPAddress());
        if (tc.isBad()) {
            return tc;
        }
        // Reached only when both strings are non-null and non-empty; the result is then whatever
        // the name resolution reports.
        return getNameResolution().isValid();
    }

    @Override
    public String toString() {
        return this.toJSON();
    }
}
