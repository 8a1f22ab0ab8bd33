package com.selratia.belmirs;

final class Audio546667DownloadCallback implements StreamInfoTask.DownloadListener {
	final Audio546667 owner;
	final AudioItem track;
	Audio546667DownloadCallback(Audio546667 a, AudioItem i) {
		this.owner = a;
		this.track = i;
	}
	@Override
	public final void onMetadata(StreamMetadata aStreamMetaData) {
		this.owner.showTrackInfo(this.track, aStreamMetaData);
	}
	@Override
	public final void onError(String html, int error) {
		// Only ERROR_HTTP and ERROR_NOT_STATUS keep the returned HTML in lastBadHtml. Other codes are ignored.
		if (error == StreamInfoTask.ERROR_HTTP || error == StreamInfoTask.ERROR_NOT_STATUS) {
			this.owner.lastBadHtml = html;
		}
	}
}
