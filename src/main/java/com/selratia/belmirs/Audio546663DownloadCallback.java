package com.selratia.belmirs;

/**
 * Receives stream metadata for one item on behalf of its owning screen.
 */
final class Audio546663DownloadCallback implements StreamInfoTask.DownloadListener
{
    final AudioItem audioItem;
    final Audio546663 owner;

    Audio546663DownloadCallback(final Audio546663 owner, final AudioItem audioItem)
    {
        super();
        this.owner = owner;
        this.audioItem = audioItem;
    }

    @Override
    public final void onMetadata(final StreamMetadata metadata)
    {
        this.owner.onTrackInfoLoaded(this.audioItem, metadata);
    }

    @Override
    public final void onError(final String url, final int code)
    {
        // Only ERROR_HTTP and ERROR_NOT_STATUS record the stream url whose status page failed, so it
        // is not asked again; other error codes are ignored.
        if (code == StreamInfoTask.ERROR_HTTP || code == StreamInfoTask.ERROR_NOT_STATUS)
        {
            this.owner.lastBadHtml = url;
        }
    }
}
