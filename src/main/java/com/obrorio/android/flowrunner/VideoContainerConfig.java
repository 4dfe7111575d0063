/*
 * Container config for "video" containers. It reads offer_rotation/video_trailer_data once at
 * construction, with empty defaults when absent, and exposes the trailer URL that VideoFlow loads.
 */
package com.obrorio.android.flowrunner;

import com.obrorio.android.config.ConfigNode;
import com.obrorio.android.video.VideoTrailerData;

public final class VideoContainerConfig extends ContainerConfig {

	private VideoTrailerData trailerData;

	public VideoContainerConfig(ConfigNode node) {
		
		super(node);
		this.trailerData = 
			new VideoTrailerData(node.getObject("offer_rotation", "{}").getObject("video_trailer_data", "{}"));
	}

	public final String getTrailerUrl() {
		
		return this.trailerData.getUrl();
	}
}
