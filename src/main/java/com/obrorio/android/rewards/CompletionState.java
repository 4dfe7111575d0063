package com.obrorio.android.rewards;

import com.obrorio.android.config.ConfigNode;
import com.obrorio.android.event.FlowsConfig;
import com.obrorio.android.flowrunner.FlowFactory;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONObject;

/**
 * FlowsConfig whose node also holds three arrays of Long completion ids: announced, issued and
 * ignored. Getters read each array into a set, empty when absent; changes go straight into the
 * node, and snapshot builds a new state over node.copy(null) with the same flow factory.
 */
public final class CompletionState extends FlowsConfig {


    public CompletionState(ConfigNode root, FlowFactory flowFactory) {
        super(root, flowFactory);
    }

    private static Set toSet(Object[] values) {
        Set result = new HashSet();
        for (Object v : values) {
            result.add(v);
        }
        return result;
    }

    /**
     * Example: value 5 with {5,7} gives [7]. Order follows the set's iteration, not the stored
     * array. The value is a Long, so remove(Object) runs, not remove(int index).
     */
    private static Long[] excluding(Long value, Set toExclude) {
        ArrayList items = new ArrayList(toExclude);
        items.remove(value);
        return (Long[]) items.toArray(new Long[items.size()]);
    }

    @Override
    public JSONObject toJson() {
        // Returns null rather than a JSON form.
        return null;
    }

    public void ignoreCompletion(long completionId) {
        // Appends without checking whether the id is already listed.
        node.appendToArray("completion_ids_ignored", Long.valueOf(
                completionId));
    }

    // Drops the id from the issued list
    public void unissueCompletion(Long completionId) {
        Long[] updated = excluding(completionId, getIssuedIds());
        node.setArray("completion_ids_issued", updated);
    }

    public void unignoreCompletion(Long completionId) {
        Long[] updated = excluding(completionId, getIgnoredIds());
        node.setArray("completion_ids_ignored", updated);
    }

    @Override
    public FlowsConfig copy() {
        // Returns a CompletionState through snapshot.
        return snapshot();
    }

    public Set getAnnouncedIds() {
        Object[] values = node.getArray("completion_ids_announced", new Long[] {}, Long.class);
        return toSet(values);
    }

    public Set getIssuedIds() {
        Object[] values = node.getArray("completion_ids_issued", new Long[] {}, Long.class);
        return toSet(values);
    }

    public Set getIgnoredIds() {
        Object[] values = node.getArray("completion_ids_ignored", new Long[] {}, Long.class);
        return toSet(values);
    }

    public CompletionState snapshot() {
        return new CompletionState(node.copy(null), getFlowFactory());
    }

}
