/*
 * Carries a WireGuard key pair as Base64 strings, built either from two strings or from a library
 * KeyPair, and serializes it to JSON with HTML escaping off.
 */
package com.torvorix.mobile.servicetunnel;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.wireguard.crypto.KeyPair;

public class BNNWireGuardKeyPair {
    @SerializedName("public_key")
    @Expose
    private final String publicKey;
    @SerializedName("private_key")
    @Expose
    private String privateKey;


    public BNNWireGuardKeyPair(String publicKey, String privateKey) {
        this.publicKey = publicKey;
        this.privateKey = privateKey;
    }

    public BNNWireGuardKeyPair(KeyPair keyPair) {
        this.publicKey = keyPair.getPublicKey().toBase64();
        this.privateKey = keyPair.getPrivateKey().toBase64();
    }

    public static BNNWireGuardKeyPair from(KeyPair keyPair) {
        return new BNNWireGuardKeyPair(keyPair);
    }


    public String getPublicKey() {
        return publicKey;
    }

    public String getPrivateKey() {
        return privateKey;
    }

    /**
     * Overwrites the private key on this same object and returns it for chaining, so every holder
     * of this instance loses the real key. publicKey is final but privateKey is not, which is what
     * allows the overwrite.
     */
    public BNNWireGuardKeyPair redactPrivateKey() {
        this.privateKey = "[redacted]";
        return this;
    }

    public String toJSON() {
        Gson gson = new GsonBuilder().disableHtmlEscaping().create();
        return gson.toJson(this);
    }
}
