/*
 * A Flow that, when run, asks the AdColonyAdapter to show the zone named by the container's vic,
 * which is read once at construction.
 */
package com.obrorio.android.flowrunner;

import com.obrorio.android.adcolony.AdColonyAdapter;

public final class AdColonyFlow extends Flow {

	public AdColonyFlow(ContainerConfig container, AdColonyAdapter listener) {
		
		this.vic = container.getVic();
		this.adColony = listener; 
	}

	private final AdColonyAdapter adColony;
	private final String vic;
	
	@Override
	protected final void execute() {
		
		this.adColony.showZone(this.vic);
	}

}
