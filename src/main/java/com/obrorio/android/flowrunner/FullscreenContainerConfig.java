/*
 * Container config for web-based flows. It adds flow and navbar URL configs, read from
 * container_config/urls at construction, and an Orientation type for the allowed orientation
 * value. Unlike the optional ack and impression configs of the base class, both URL configs are
 * always created, from an empty node when missing.
 */
package com.obrorio.android.flowrunner;

import com.obrorio.android.config.ConfigNode;
import com.obrorio.android.config.UrlConfig;

public class FullscreenContainerConfig extends ContainerConfig {

	private UrlConfig navbarUrls, flowUrls;

	public FullscreenContainerConfig(ConfigNode node) {
		super(node);
		ConfigNode urls = node.getObject("container_config", "{}").getObject("urls", "{}");
		ConfigNode flow = urls.getObject("flow", "{}");
		ConfigNode navbar = urls.getObject("navbar", "{}");

		this.flowUrls = new UrlConfig(flow);
		this.navbarUrls = new UrlConfig(navbar);			
	}

	public final UrlConfig getFlowUrls() {

		return this.flowUrls;
	}

	public final UrlConfig getNavbarUrls() {

		return this.navbarUrls;
	}

	public enum Orientation {

		PORTRAIT("portrait"),
		LANDSCAPE("landscape");

		private String value;

		private Orientation(String value) {

			this.value = value;
		}

		public final String getValue() {

			return this.value;
		}

		/**
		 * Null when nothing matches, and WebFlow then leaves the allowed_orientation extra out.
		 */
		public static Orientation fromValue(String value) {

			for(Orientation candidate : Orientation.values()) {

				if(candidate.value.equals(value)) {

					return candidate;
				}
			}

			return null;
		}
	};

	/**
	 * Returns the whole container_config object as JSON text, which WebFlow and PreloadTask pass
	 * to web containers.
	 */
	public final String getContainerConfigJson() {

		return this.node.getObject("container_config", "{}").toJsonText();
	}
}
