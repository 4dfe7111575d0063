/*
 * Wraps a config node holding named flow containers plus event-level settings. The constructor
 * reads every key under "flows" once and turns each entry into a ContainerConfig through
 * FlowFactory.createContainer, so getFlow, getFlowNames and isEnabled see only what was present at
 * construction. The other getters read the node on each call and fall back to defaults when a key
 * is missing.
 */
package com.obrorio.android.event;

import java.util.HashMap;
import java.util.Set;

import org.json.JSONObject;

import com.obrorio.android.config.ConfigBase;
import com.obrorio.android.config.ConfigNode;
import com.obrorio.android.flowrunner.ContainerConfig;
import com.obrorio.android.flowrunner.FlowFactory;

public class FlowsConfig extends ConfigBase {

	private FlowFactory flowFactory;
	
	public FlowsConfig(ConfigNode node, FlowFactory factory) {
		
		super(node);
		this.flowFactory = factory;
		// Field initializers such as flows run right after super(node) and before this line, so
		// the map exists and this.node is set when loadFlows fills it.
		loadFlows();
	}
	
	private HashMap flows = new HashMap();

	@SuppressWarnings("unchecked")
	private void loadFlows() {
		
		ConfigNode flows = this.node.getObject("flows", "{}");
		for(String flow : ((Set<String>) flows.keys())) {
			
			// createContainer returns null for a missing or unknown "container" type, and that
			// null is still stored, so the label counts in getFlowNames and isEnabled while
			// getFlow returns null for it.
			ContainerConfig container = FlowFactory.createContainer(flows.getObject(flow, "{}"));
			this.flows.put(flow, container);
		}
	}

	public ContainerConfig getFlow(String label) {
		
		return (ContainerConfig) this.flows.get(label);
	}
	
	@Override
	public JSONObject toJson() {
		
		return null;
	}

	public enum RewardMode {
		
		Unknown("unknown"),
		Before("before"),
		Replace("replace"),
		NoRewards("no_rewards"),
		After("after");
		
		private RewardMode(String value) {

			this.value = value;
		}
		
		private String value;

		/**
		 * A null or unmatched string falls through to Unknown, because equals(null) is false for
		 * every constant.
		 */
		public static RewardMode fromValue(String value) {
			
			for(RewardMode candidate : RewardMode.values()) {
				
				if(candidate.value.equals(value)) {
					
					return candidate;
				}
			}
			
			return Unknown;
		}
	};
	
	public final boolean isPreRender() {
		
		return node.getBoolean("pre_render", false);
	}
	
	public final RewardMode getRewardMode() {
		
		// A missing "reward_mode" defaults to "unknown", which fromValue maps back to Unknown.
		return RewardMode.fromValue(node.getString("reward_mode", RewardMode.Unknown.value));
	}

	public FlowsConfig copy() {
		
		return new FlowsConfig(this.node.copy(this.toJson()), this.flowFactory);
	}

	public final Set getFlowNames() {
	
		return this.flows.keySet();
	}
	
	public final Integer getAutoUpdateDelay() {
		
		// The value is 2000 when "auto_update_status_delay" is absent.
		return this.node.getInteger("auto_update_status_delay", 2000);
	}

	/**
	 * An event is enabled when it has at least one flow.
	 */
	public final boolean isEnabled() {

		return !this.flows.isEmpty();
	}

	public final FlowFactory getFlowFactory(){
		
		return this.flowFactory;
	}
}
