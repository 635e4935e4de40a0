/*
 * Fills the player's info fields for one audio item when track details arrive, then shows the info
 * dialog; the title and description always come from the item, while artist, album and year are
 * blank if no details came.
 */
package com.Jalbetro.bestsongs;

final class Audioplayer_1588989520_79f893ebcc_TrackInfoResultListener implements TrackInfoCallback {
    final Audioplayer_1588989520_79f893ebcc audioplayer;
    final AudioItem item;

    Audioplayer_1588989520_79f893ebcc_TrackInfoResultListener(Audioplayer_1588989520_79f893ebcc audioplayer, AudioItem audioItem) {
        this.audioplayer = audioplayer;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.audioplayer.removeDialog(3);
        // The old state is reset first so nothing from a previous track remains.
        Audioplayer_1588989520_79f893ebcc.resetTrackInfoState(this.audioplayer);
        this.audioplayer.infoTitle = this.item.title;
        if (trackInfo != null) {
            this.audioplayer.infoArtist = trackInfo.artist;
            this.audioplayer.infoAlbum = trackInfo.album;
            this.audioplayer.infoYear = trackInfo.year;
        } else {
            this.audioplayer.infoArtist = "";
            this.audioplayer.infoAlbum = "";
            this.audioplayer.infoYear = "";
        }
        this.audioplayer.infoShoutcast = "";
        this.audioplayer.infoDescription = this.item.description;
        // Views are refreshed before trackInfoShown is set and the dialog is prepared and shown.
        Audioplayer_1588989520_79f893ebcc.refreshTrackInfoViews(this.audioplayer);
        this.audioplayer.trackInfoShown = true;
        Audioplayer_1588989520_79f893ebcc.prepareTrackInfoDialog(this.audioplayer);
        this.audioplayer.showDialog(2);
    }
}
