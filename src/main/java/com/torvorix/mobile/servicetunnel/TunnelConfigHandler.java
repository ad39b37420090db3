package com.torvorix.mobile.servicetunnel;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Network;

import com.wireguard.config.BadConfigException;
import com.wireguard.config.Config;
import com.wireguard.config.ParseException;
import com.wireguard.crypto.KeyFormatException;
import com.wireguard.crypto.KeyPair;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.UnknownHostException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import timber.log.Timber;

/**
 * Keeps service-tunnel configs in memory, keyed by the ID the caller passes rather than the
 * config's own serviceTunnelID. They are translated into WireGuard Configs on demand.
 */
public class TunnelConfigHandler {

    private final List<TunnelConfigEventListener> listeners;

    private final Context context;
    private final Map<String, ServiceTunnelConfig> configs;

    public TunnelConfigHandler(Context context) {
        this.context = context;
        this.configs = new HashMap<>();
        this.listeners = new ArrayList<>();
    }

    public String getName() {
        return "PersistableTunnelConfigHandler";
    }

    private Optional<List<String>> findConfigFiles() {
        Path p = this.context.getFilesDir().toPath();

        try (Stream<Path> walk = Files.walk(p)) {
            List<String> result = walk.map(x -> x.toString().toLowerCase())
                    .filter(x -> x.endsWith(".conf")).collect(Collectors.toList());
            return Optional.of(result);
        } catch (IOException x) {
            Timber.tag(getName()).d(x);
            return Optional.empty();
        }
    }

    public void addConfigChangedListener(TunnelConfigEventListener listener) {
        this.listeners.add(listener);
    }

    private void notifyConfigChanged() {
        this.listeners.forEach(x -> x.configChanged());
    }

    /**
     * Stores without translating or validating and always returns true. Use addConfigValidated to
     * reject configs that fail to translate.
     */
    public boolean addConfig(String serviceTunnelID, ServiceTunnelConfig serviceTunnelConfig) {
        return this.save(serviceTunnelID, serviceTunnelConfig);
    }

    /**
     * Save a service-tunnel config, translating it up-front so that
     * hostname resolution and key / CIDR parsing failures are caught
     * before the config is stored.
     *
     * @param serviceTunnelID  service-tunnel id (used as the key)
     * @param serviceTunnelConfig the config to validate and store
     * @param network          optional Android network to use for
     *                         hostname resolution; pass null for
     *                         the default network
     * @return {@link ErrorCode#OK} on success; one of the
     *         {@code ErrorCode} hostname / translation failure codes
     *         otherwise. Nothing is stored on failure.
     */
    public ErrorCode addConfigValidated(String serviceTunnelID,
                                         ServiceTunnelConfig serviceTunnelConfig,
                                         Network network) {
        // Translation runs with isMDMFlow set, so even though the result is discarded, it records
        // the connected access tiers for this tunnel ID.
        try {
            // Fire the translation now — we discard the result; the goal is the
            // hostname-resolution / key-parse exception, not the built Config.
            ServiceTunnelConfigTranslation.fromServiceTunnelConfig(serviceTunnelConfig, network, true);
        } catch (UnknownHostException e) {
            // Thrown via parseInetEndpoint() when the CNAME doesn't resolve.
            Timber.tag(getName()).w(e, "addConfigValidated: hostname resolution failed for %s", serviceTunnelID);
            return ErrorCode.UNKNOWN_HOST;
        } catch (ParseException e) {
            Timber.tag(getName()).w(e, "addConfigValidated: parse failure for %s", serviceTunnelID);
            return ErrorCode.PARSING_FAILURE;
        } catch (BadConfigException e) {
            Timber.tag(getName()).w(e, "addConfigValidated: bad config for %s", serviceTunnelID);
            return ErrorCode.BAD_CONFIG;
        } catch (KeyFormatException e) {
            Timber.tag(getName()).w(e, "addConfigValidated: bad key for %s", serviceTunnelID);
            return ErrorCode.BAD_KEY;
        } catch (Exception e) {
            // Catch-all: report unhandled and bail before storing the config.
            Timber.tag(getName()).w(e, "addConfigValidated: unhandled translation failure for %s", serviceTunnelID);
            return ErrorCode.UNHANDLED;
        }
        // Reached only after a successful translation; every failure above returns before the
        // config is stored.
        save(serviceTunnelID, serviceTunnelConfig);
        return ErrorCode.OK;
    }

    /**
     * Listeners run inside this lock, so a listener that blocks holds up every other synchronized
     * method of this handler.
     */
    private synchronized void addConfigToMap(String configID, ServiceTunnelConfig serviceTunnelConfig) {
        this.configs.put(configID, serviceTunnelConfig);
        this.notifyConfigChanged();
    }

    /** Look up a stored ServiceTunnelConfig by id, with the standard
     *  debug logging on cache miss. Returns null when no entry exists. */
    private ServiceTunnelConfig lookupStc(String configID) {
        // Not synchronized itself; its callers below hold the handler lock.
        if (this.configs.isEmpty()) {
            Timber.tag(getName()).d("Configs is empty, skipping.");
            return null;
        }
        ServiceTunnelConfig serviceTunnelConfig = this.configs.get(configID);
        if (serviceTunnelConfig == null) {
            Timber.tag(getName()).d("Config for %s does not exist.", configID);
            return null;
        }
        return serviceTunnelConfig;
    }

    public Optional<Config> getConfig(String configID) {
        return getConfig(configID, null);
    }

    /**
     * Network-scoped variant. When a Network is supplied the translator
     * resolves all AT hostnames through that network. Pass null to fall
     * back to InetAddress.getAllByName's default-network resolution.
     */
    public synchronized Optional<Config> getConfig(String configID, Network underlyingNetwork) {
        ServiceTunnelConfig serviceTunnelConfig = this.lookupStc(configID);
        if (serviceTunnelConfig == null) {
            return Optional.empty();
        }
        Config result;
        try {
            // Hostnames are resolved again on every call, so the Config reflects current DNS
            // answers for the tiers.
            result = ServiceTunnelConfigTranslation.fromServiceTunnelConfig(serviceTunnelConfig, underlyingNetwork);
        } catch (Exception e) {
            Timber.tag(getName()).d(e);
            return Optional.empty();
        }
        return Optional.of(result);
    }

    /**
     * Like {@link #getConfig(String, Network)} but also returns the
     * real access-tier hosts the peers' loopback endpoints stand for
     * when WebTunnel is enabled. Empty list when WebTunnel is off.
     */
    public synchronized Optional<ConfigResult> getConfigWithWebTunnelEndpoints(
            String configID, Network underlyingNetwork) {
        ServiceTunnelConfig serviceTunnelConfig = this.lookupStc(configID);
        if (serviceTunnelConfig == null) {
            return Optional.empty();
        }
        // Filled by the translator only while WebTunnel is enabled, one host per peer.
        List<String> atEndpoints = new ArrayList<>();
        Config result;
        try {
            result = ServiceTunnelConfigTranslation.fromServiceTunnelConfig(
                    serviceTunnelConfig, underlyingNetwork, /*isMDMFlow=*/false, atEndpoints);
        } catch (Exception e) {
            Timber.tag(getName()).d(e);
            return Optional.empty();
        }
        return Optional.of(new ConfigResult(result, atEndpoints));
    }

    public static final class ConfigResult {
        public final Config config;
        /**
         * For each peer index {@code i}, the real access-tier host
         * WebTunnel forwards to. Index aligns with
         * {@link Config#getPeers()}. Empty when WebTunnel isn't enabled.
         */
        public final List<String> webTunnelAtEndpoints;

        ConfigResult(Config config, List<String> webTunnelAtEndpoints) {
            this.config = config;
            // A read-only view over the caller's list, not a copy.
            this.webTunnelAtEndpoints = Collections.unmodifiableList(webTunnelAtEndpoints);
        }
    }

    /** Fetch the StO Service Tunnel Config data for the given config, if it exists. */
    public synchronized Optional<ServiceTunnelConfig> getServiceTunnelConfig(String configID) {
        if (this.configs.isEmpty()) {
            return Optional.empty();
        }
        return Optional.ofNullable(this.configs.get(configID));
    }

    /**
     * Uses the default network. Configs that fail to translate are logged and left out, so the
     * result can be shorter than the number of stored configs.
     */
    public synchronized List<Config> getConfigs() {
        List<Config> result = new ArrayList<>();
        this.configs.values().forEach(x -> {
            try {
                result.add(ServiceTunnelConfigTranslation.fromServiceTunnelConfig(x));
            } catch (Exception e) {
                Timber.tag(getName()).d(e);
            }
        });
        return result;
    }

    /** Fetch all the StO Service Tunnel Config data */
    public synchronized List<ServiceTunnelConfig> getServiceTunnelConfigs() {
        // A copy of the current values; later map changes do not affect it.
        return new ArrayList<>(this.configs.values());
    }

    public synchronized void deleteConfig(String configId) {
        this.configs.remove(configId);
    }

    private Pair<ErrorCode, ServiceTunnelConfig> load(String configFileName) {
        return this.loadServiceTunnelConfig(BNNFileUtils.fileFor(this.context, configFileName + ".conf"));
    }

    private Pair<ErrorCode, ServiceTunnelConfig> loadServiceTunnelConfig(File configFile) {
        try (FileInputStream fis = new FileInputStream(configFile)) {
            final ServiceTunnelConfig result = BNNSerializable.fromJSON(new InputStreamReader(fis), ServiceTunnelConfig.class);
            return new Pair<>(ErrorCode.OK, result);
        } catch (IOException e) {
            Timber.tag(getName()).d(e);
            return new Pair<>(ErrorCode.IO_FAILURE, null);
        }
    }

    /**
     * In-memory only: puts the config in the map and notifies listeners.
     */
    private boolean save(String configID, ServiceTunnelConfig serviceTunnelConfig) {
        this.addConfigToMap(configID, serviceTunnelConfig);
        return true;
    }

    private boolean save(File configFile, byte[] data) {
        try (FileOutputStream fos = new FileOutputStream(configFile, false)) {
            fos.write(data);
        } catch (IOException x) {
            Timber.tag(getName()).d(x);
            return false;
        }
        return true;
    }

    /**
     * Returns the stored pair when both keys are non-empty, so one key pair is reused across
     * calls. Otherwise a new pair replaces both entries. apply() writes to disk asynchronously,
     * while the in-memory preferences update at once.
     */
    public BNNWireGuardKeyPair generateKeyPair() {
        SharedPreferences sp = this.context.getSharedPreferences("banyan_wg_keypair", 0);
        String privateKey = sp.getString("private_key", null);
        String publicKey = sp.getString("public_key", null);
        if (privateKey != null && publicKey != null && !privateKey.isEmpty() && !publicKey.isEmpty()) {
            return new BNNWireGuardKeyPair(publicKey, privateKey);
        }

        KeyPair keyPair = new KeyPair();
        privateKey = keyPair.getPrivateKey().toBase64();
        publicKey = keyPair.getPublicKey().toBase64();
        sp.edit()
                .putString("private_key", privateKey)
                .putString("public_key", publicKey)
                .apply();
        return new BNNWireGuardKeyPair(publicKey, privateKey);
    }

    private static class Pair<T, E> {

        private final T p1;
        private final E p2;

        public Pair(T p1, E p2) {
            this.p1 = p1;
            this.p2 = p2;
        }

        public T getFirst() {
            return this.p1;
        }

        public E getSecond() {
            return this.p2;
        }

    }

}
