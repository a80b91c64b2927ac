/*
 * Process-wide singleton holding shared state: the proxy configuration, the executor pool, the
 * host resolver and each instance's ProxyModel keyed by instance number. Fields start null or
 * empty and are filled through setters, so getters return null until the matching setter has run.
 */
package org.quaterix;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.quaterix.config.ProxyConfig;
import org.quaterix.tcp.BackgroundHostResolver;
import org.quaterix.utils.InternalExecutor;

public class CommonResources {
	private ProxyConfig proxyConfig = null;
	/**
	 * A plain HashMap: putProxyModel with an existing key replaces that model, and entrySet
	 * returns the map's live view, so removing through it removes models.
	 */
	private Map<Integer, ProxyModel> serviceModels = new HashMap<>();
	private InternalExecutor pool;
	private BackgroundHostResolver hostResolver;

	private CommonResources() {
	};

	private static final CommonResources INSTANCE = new CommonResources();

	public static CommonResources getInstance() {
		return INSTANCE;
	}

	public Set<Map.Entry<Integer,ProxyModel>> entrySet() {
		return serviceModels.entrySet();
	}

	public ProxyConfig getProxyConfig() {
		return proxyConfig;
	}

	public void setProxyConfig(ProxyConfig proxyConfig) {
		this.proxyConfig = proxyConfig;
	}

	public ProxyModel getProxyModel(Integer key) {
		return serviceModels.get(key);
	}

	public void putProxyModel(Integer key, ProxyModel value) {
		this.serviceModels.put(key, value);
	}

	public InternalQuateRixApi getQuateRixApi() {
		// The cast throws ClassCastException if the held API does not implement
		// InternalQuateRixApi. The result is null while no API is set.
		return (InternalQuateRixApi) QuateRixApiHolder.getApi();
	}

	public void setPool(InternalExecutor pool) {
		this.pool = pool;
	}

	public InternalExecutor getPool() {
		return pool;
	}

	public BackgroundHostResolver getHostResolver() {
		return hostResolver;
	}

	public void setHostResolver(BackgroundHostResolver hostResolver) {
		this.hostResolver = hostResolver;
	}
}
