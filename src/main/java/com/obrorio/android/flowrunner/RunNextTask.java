/*
 * Delayed step that DefaultFlowManager.runNext posts after its queue empties. It sets the manager
 * back to Available unless addSelectorFlow has marked a selector flow pending since then.
 */
package com.obrorio.android.flowrunner;

final class RunNextTask implements Runnable {
	
	private DefaultFlowManager manager;

	RunNextTask(DefaultFlowManager flowManager) {
		
		this.manager = flowManager;
	}
	
	@Override
	public final void run() {
		
		if(! this.manager.selectorPending) {
			
			this.manager.logger.e("cancel runNext " + this.manager.flowName);
			this.manager.setState(FlowManager.FlowState.Available);
		}
	}
}
