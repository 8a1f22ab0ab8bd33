package com.selratia.belmirs;

	final class Audio546669DownloadCallback implements StreamInfoTask.DownloadListener {
		final Audio546669 owner;
		final AudioItem item;

		Audio546669DownloadCallback(Audio546669 audio546669, AudioItem audioItem) {
			owner = audio546669;
			item = audioItem;
		}

		@Override
		public final void onMetadata(StreamMetadata result) {
			owner.showTrackInfo(item, result);
		}

		@Override
		public final void onError(String url, int httpStatus) {
			// Only ERROR_HTTP and ERROR_NOT_STATUS record the URL in lastBadHtml; other errors are dropped
			// here.
			if (httpStatus == StreamInfoTask.ERROR_HTTP || httpStatus == StreamInfoTask.ERROR_NOT_STATUS) {
				owner.lastBadHtml = url;
			}
		}
	}
