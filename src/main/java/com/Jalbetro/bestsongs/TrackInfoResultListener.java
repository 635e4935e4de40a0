/*
 * Takes the result of a track info lookup and shows it in dialog 2 in place of dialog 3. Artist,
 * album and year come from the TrackInfo, or are blanked when it is null. The title and
 * description come from the item, and the Shoutcast field is cleared. Here the views are refreshed
 * before the dialog is prepared.
 */
package com.Jalbetro.bestsongs;

final class TrackInfoResultListener implements TrackInfoCallback {

    final Audioplayer_1588988106_fc4b172214 activity;
    final AudioItem item;

    TrackInfoResultListener(Audioplayer_1588988106_fc4b172214 activity,
			    AudioItem item) {
	this.activity = activity;
	this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {

	activity.removeDialog(3);

	Audioplayer_1588988106_fc4b172214.resetTrackInfoState(activity);
	activity.trackInfoTitle = item.title;
	if (trackInfo != null) {
	    activity.trackInfoArtist = trackInfo.artist;
	    activity.trackInfoAlbum = trackInfo.album;
	    activity.trackInfoYear = trackInfo.year;
	} else {
	    activity.trackInfoArtist = "";
	    activity.trackInfoAlbum = "";
	    activity.trackInfoYear = "";
	}
	activity.trackInfoShoutcast = "";
	activity.trackInfoDescription = item.description;
	Audioplayer_1588988106_fc4b172214.refreshTrackInfoViews(activity);

	activity.showingTrackInfo = true;
	Audioplayer_1588988106_fc4b172214.prepareTrackInfoDialog(activity);
	activity.showDialog(2);
    }
}
