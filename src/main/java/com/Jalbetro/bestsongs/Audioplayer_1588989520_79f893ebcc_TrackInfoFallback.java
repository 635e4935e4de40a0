/*
 * Runnable bound to one player screen and one item that moves the screen from dialog 3 to dialog 2
 * without reading any tags. It follows the result listener's path, but calls
 * prepareTrackInfoDialog before the fields are set rather than after.
 */
package com.Jalbetro.bestsongs;

final class Audioplayer_1588989520_79f893ebcc_TrackInfoFallback implements Runnable {
    final Audioplayer_1588989520_79f893ebcc audioplayer;
    final AudioItem item;

    Audioplayer_1588989520_79f893ebcc_TrackInfoFallback(Audioplayer_1588989520_79f893ebcc audioplayer, AudioItem audioItem) {
        this.audioplayer = audioplayer;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        // Used when no track info is available: only the item's title and description are filled, and the
        // other fields are blanked.
        this.audioplayer.removeDialog(3);
        Audioplayer_1588989520_79f893ebcc.resetTrackInfoState(this.audioplayer);
        Audioplayer_1588989520_79f893ebcc.prepareTrackInfoDialog(this.audioplayer);
        this.audioplayer.infoTitle = this.item.title;
        // Blanks rather than nulls, so nothing from an earlier item stays in these fields.
        this.audioplayer.infoArtist = "";
        this.audioplayer.infoAlbum = "";
        this.audioplayer.infoYear = "";
        this.audioplayer.infoShoutcast = "";
        this.audioplayer.infoDescription = this.item.description;
        Audioplayer_1588989520_79f893ebcc.refreshTrackInfoViews(this.audioplayer);
        // The flag is set before showDialog(2), as in the result listener.
        this.audioplayer.trackInfoShown = true;
        this.audioplayer.showDialog(2);
    }
}
