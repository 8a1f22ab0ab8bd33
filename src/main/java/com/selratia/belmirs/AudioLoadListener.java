/*
 * Passes the stream metadata for one item to showTrackInfo. On a download error it stores the URL
 * in lastHtml.
 */
package com.selratia.belmirs;

final class AudioLoadListener implements StreamInfoTask.DownloadListener {

    // Instance data members.

    final Audio546665 audio;

    final AudioItem item;

    // Instance initializer/constructor.

    /*package*/ AudioLoadListener(Audio546665 audio, AudioItem item) {
        super();
        this.audio = audio;
        this.item = item;
    }

    // Instance methods.

    /* (non-Javadoc)
     * @see com.selratia.belmirs.StreamInfoTask.DownloadListener#onLoaded(com.selratia.belmirs.StreamMetadata)
     */
    @Override
    public final void onLoaded(StreamMetadata metadata) {
        audio.showTrackInfo(item, metadata);
    }

    @Override
    public final void onError(String url, int responseCode) {
        // Only codes -3 and -1 store the URL; any other code leaves lastHtml as it was.
        if (responseCode == -3 || responseCode == -1) {
            audio.lastHtml = url;
        }

    }
}
