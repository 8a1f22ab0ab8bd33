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
		// Only errors -3 and -1 keep the returned HTML in lastBadHtml. Other codes are ignored.
		if (error == -3 || error == -1) {
			this.owner.lastBadHtml = html;
		}
	}
}
