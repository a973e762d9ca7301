package com.torvivex.client.plugin.config;

/** Keys of outside SDKs, read from system properties named "torvivex." + key name. */
public class TorvivexConfig {

	/** The key, or "" when it is not set. */
	public static String getSDKKey(String name) {
		// For name "x", this reads the property "torvivex.x".
		return System.getProperty("torvivex." + name, "");
	}
}
