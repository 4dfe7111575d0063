/*
 * A Flow that, on the TaskRunner thread, passes the container's trailer URL and vic to the
 * UrlLoader along with a true flag.
 */
package com.obrorio.android.flowrunner;

import com.obrorio.android.util.TaskRunner;
import com.obrorio.android.net.UrlLoader;

public final class VideoFlow extends Flow {
	
	private final UrlLoader urlLoader;
	private final VideoContainerConfig videoContainer;

	public VideoFlow(UrlLoader urlLoader, VideoContainerConfig videoContainer) {
		
		this.urlLoader = urlLoader;
		this.videoContainer = videoContainer;
	}

	@Override
	protected final void execute() {
		
		TaskRunner.getInstance().checkThread();
		this.urlLoader.load(this.videoContainer.getTrailerUrl(), this.videoContainer.getVic(), true);
	}
}
