package com.selratia.belmirs;

@SuppressWarnings("PMD")
final class Audio546668DownloadCallback implements StreamInfoTask.DownloadListener {
	final Audio546668 owner;
	private final AudioItem item;

	Audio546668DownloadCallback(Audio546668 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onMetadata(final StreamMetadata result) {
		owner.onTrackInfoReady(item, result);
	}

	@Override
	public final void onError(final String message, final int code) {
		// Only ERROR_HTTP and ERROR_NOT_STATUS keep the message, stored as lastBadHtml; any other error is
		// dropped.
		if (code == StreamInfoTask.ERROR_HTTP || code == StreamInfoTask.ERROR_NOT_STATUS) {
			owner.lastBadHtml = message;
		}
	}
}
