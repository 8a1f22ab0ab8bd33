/*
 * Passes one StreamInfoTask's events to its Audio546672 owner for a single AudioItem: metadata
 * goes to showTrackInfo with that item, and for two error codes the reason text is kept in
 * lastBadHtml.
 */
package com.selratia.belmirs;

final class Audio546672DownloadCallback implements StreamInfoTask.DownloadListener {
    final Audio546672 owner;
	final AudioItem item;

	Audio546672DownloadCallback(Audio546672 webview, final AudioItem it) {
		owner = webview;
		item = it;
	}

	@Override
	public final void onMetadata(StreamMetadata meta) {
		owner.showTrackInfo(item, meta);
	}

	@Override
	public final void onError(String reason, int httpCode) {
		// Only these error codes keep the message
		if (httpCode == StreamInfoTask.ERROR_HTTP || httpCode == StreamInfoTask.ERROR_NOT_STATUS) {
			owner.lastBadHtml = reason;
		}
	}
}
