/*
 * Base for a runnable flow step: run invokes the optional callback first and then the subclass's
 * execute.
 */
package com.obrorio.android.flowrunner;

public abstract class Flow {

	private Runnable callback;
	
	protected abstract void execute();
	
	public final void setCallback(Runnable callback) {
		
		this.callback = callback;
	}
	
	public final void run() {
		
		if(this.callback != null) {
			
			this.callback.run();
		}
		
		this.execute();
	}
}
