/*
 * Base configuration for one flow container, built from a config node. The constructor reads the
 * optional ack and impression URL configs and the third-party SDK configs once, while the other
 * getters read the node on each call. Subflows are cached per label: getSubflow builds
 * VideoTrailerData from subflows/<label>/offer_rotation/video_trailer_data on first request, and
 * setSubflows and clearSubflows replace the cache so no stale entry survives. The subflow methods
 * call TaskRunner checkThread, so they must run on the thread it enforces.
 */
package com.obrorio.android.flowrunner;

import com.obrorio.android.PreferencesSnapshot;
import com.obrorio.android.adcolony.ZoneConfig;
import com.obrorio.android.config.ConfigBase;
import com.obrorio.android.config.ConfigNode;
import com.obrorio.android.config.UrlConfig;
import com.obrorio.android.hyprmx.HyprmxConfig;
import com.obrorio.android.util.TaskRunner;
import com.obrorio.android.video.VideoTrailerData;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class ContainerConfig extends ConfigBase {

	enum ContainerType {
		
		FULLSCREEN("fullscreen"),
		POPUP("popup"),
		VIDEO("video"),
		ADCOLONY("adcolony"),
		HYPRMX("hyprmx");
		
		private ContainerType(String value) {
			
			this.value = value;
		}
		
		private String value;

		/**
		 * Returns null for null or unknown text, and FlowFactory.createContainer checks for that
		 * before switching.
		 */
		static ContainerType fromValue(String value) {
			
			for(ContainerType candidate : ContainerType.values()) {
				
				if(candidate.value.equals(value)) {
					
					return candidate;
				}
			}
			
			return null;
		}
	}

	private UrlConfig ackConfig;
	
	/**
	 * Maps a label to its VideoTrailerData. A key mapped to null records a lookup that found
	 * nothing.
	 */
	private Map subflowCache = new HashMap();
	
	private ZoneConfig adColonyConfig;
	private HyprmxConfig hyprmxConfig;
	private UrlConfig impressionConfig;

	public ContainerConfig(ConfigNode node) {
		
		super(node);
		
		// loading ack and impression URLS
		ConfigNode urls = this.node.getObject("container_config", "{}").getObject("urls", "{}");
		ConfigNode ack = urls.getObject("ack", null);
		if(ack != null) {
			
			this.ackConfig = new UrlConfig(ack);
		}
		ConfigNode impression = urls.getObject("impression", null);
		if(impression != null) {
			
			this.impressionConfig = new UrlConfig(impression);
		}
		
		// loading third party sdk configs
		ConfigNode thirdPartySdks = this.node.getObject("third_party_sdks", null);
		if(thirdPartySdks != null) {
			
			ConfigNode adColony = thirdPartySdks.getObject("adcolony", null);
			if(adColony != null) {
				
				this.adColonyConfig = new ZoneConfig(adColony);
			}
			
			ConfigNode hyprmx = thirdPartySdks.getObject("hyprmx", null);
			if(hyprmx != null) {
				
				this.hyprmxConfig = new HyprmxConfig(hyprmx);
			}
		}
	}
	
	public final VideoTrailerData getSubflow(String label) {
		
		TaskRunner.getInstance().checkThread();
		
		VideoTrailerData result = null;
		
		if(this.subflowCache.containsKey(label)) {
			
			result = (VideoTrailerData) this.subflowCache.get(label);
		} else {

			// Storing null first records a miss. When the path is incomplete, a second call finds
			// the key and returns null without walking the node again.
			this.subflowCache.put(label, null); // place in cache

			ConfigNode subflows = this.node.getObject("subflows", null);
			if(subflows != null) {

				ConfigNode flow = subflows.getObject(label, null);
				if(flow != null) {

					ConfigNode offerRotation = flow.getObject("offer_rotation", null);
					if(offerRotation != null) {

						ConfigNode trailerData = offerRotation.getObject("video_trailer_data", null);
						if(trailerData != null) {

							result = new VideoTrailerData(trailerData);
							// Only a complete path replaces the null placeholder with a real
							// entry.
							this.subflowCache.put(label, result);
						}
					}
				}
			}
		}
		
		return result;
	}
	
	@Override
	public final JSONObject toJson() {
		
		return null;
	}

	public final void setSubflows(JSONObject subflows) {
		
		TaskRunner.getInstance().checkThread();
		
		this.node.setJsonObject("subflows", subflows);
		// Replacing the map drops every cached lookup, misses included, so the next getSubflow
		// reads the new subflows.
		this.subflowCache = new HashMap(); // all subflows invalidated
	}

	public final String getVic() {
		
		// Defaults to "undefined" when the node has no "vic".
		return this.node.getString("vic", "undefined");
	}

	public final ZoneConfig getAdColonyConfig() {
		
		return this.adColonyConfig;
	}

	public final HyprmxConfig getHyprmxConfig() {
		
		return this.hyprmxConfig;
	}

	public final Integer getTtl() {
		
		// Defaults to 0 when "ttl" is absent.
		return this.node.getInteger("ttl", 0);
	}

	public final void clearSubflows() {
		
		TaskRunner.getInstance().checkThread();
		
		this.node.remove("subflows");
		this.subflowCache = new HashMap(); // all subflows invalidated
	}

	public final ContainerType getContainerType() {
		
		// Null when "container" is missing or matches none of the five type values.
		return ContainerType.fromValue(this.node.getString("container", null));
	}

	public final PreferencesSnapshot getMobileDisplayInfo() {
		
		PreferencesSnapshot result = null;
		
		// Checking with has keeps the result null when the key is absent, instead of wrapping the
		// empty default.
		if(this.node.has("mobile_display_info")) {
			
			result = new PreferencesSnapshot(this.node.getObject("mobile_display_info", "{}"));
		}
		
		return result;
	}

	public final UrlConfig getAckConfig() {
		
		return this.ackConfig;
	}
}
