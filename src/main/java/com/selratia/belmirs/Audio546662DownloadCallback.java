/*
 * Forwards stream metadata for one audio item to Audio546662.showTrackInfo together with the
 * owner, and on error codes -3 or -1 stores the returned html in the owner's lastBadHtml.
 */
package com.selratia.belmirs;

final class Audio546662DownloadCallback implements StreamMetadataLoader.DownloadListener
{
    final AudioItem audioItem;
    final Audio546662 owner;

    Audio546662DownloadCallback(final Audio546662 owner, final AudioItem audioItem)
    {
        super();
        this.owner = owner;
        this.audioItem = audioItem;
    }

    @Override
    public final void onMetadata(final StreamMetadata metadata)
    {
        Audio546662.showTrackInfo(this.owner, this.audioItem, metadata);
    }

    @Override
    public final void onError(final String html, final int code)
    {
        // Any other error code leaves lastBadHtml untouched.
        if (code == -3 || code == -1)
        {
            this.owner.lastBadHtml = html;
        }
    }
}
