/*
 * When run, replaces dialog 3 with dialog 2. The activity's track info state is reset and the
 * dialog prepared before the fields are filled, so the refresh that follows shows only the item's
 * title and description, with artist, album, year and the Shoutcast field blank.
 */
package com.Jalbetro.bestsongs;

final class TrackInfoFallback implements Runnable {

    final Audioplayer_1588988106_fc4b172214 activity;
    final AudioItem item;

    TrackInfoFallback(Audioplayer_1588988106_fc4b172214 activity, AudioItem item) {
	this.activity = activity;
	this.item = item;
    }

    /**
     * Shows the item's own title and description, with empty tags.
     */
    @Override
    public final void run() {

	activity.removeDialog(3);
	Audioplayer_1588988106_fc4b172214.resetTrackInfoState(activity);
	Audioplayer_1588988106_fc4b172214.prepareTrackInfoDialog(activity);
	activity.trackInfoTitle = item.title;
	activity.trackInfoArtist = "";
	activity.trackInfoAlbum = "";
	activity.trackInfoYear = "";
	activity.trackInfoShoutcast = "";
	activity.trackInfoDescription = item.description;

	Audioplayer_1588988106_fc4b172214.refreshTrackInfoViews(activity);

	activity.showingTrackInfo = true;
	activity.showDialog(2);
    }
}
