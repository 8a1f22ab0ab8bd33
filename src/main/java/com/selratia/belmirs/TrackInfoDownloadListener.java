package com.selratia.belmirs;

// Receives the stream info downloaded for an item
final class TrackInfoDownloadListener implements StreamInfoTask.DownloadListener {
	final Audio546671 owner;
	final AudioItem item;
	
	TrackInfoDownloadListener(Audio546671 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void onMetadata(StreamMetadata metadata) {
		owner.showTrackInfo(item, metadata);
	}
	
	@Override
	public final void onError(String result, int code) {
		// Only ERROR_HTTP and ERROR_NOT_STATUS keep the result text in lastBadHtml. Any other error is dropped
		// here.
		if(code == StreamInfoTask.ERROR_HTTP || code == StreamInfoTask.ERROR_NOT_STATUS) {
			owner.lastBadHtml = result;
		}
	}
}
