package com.telsaria.txt.newkpop.txtcrownmp3.txtcrown.txt.txt;

final class Audio499135$17 implements TrackInfoCallback {
    final Audio499135 audio;
    final AudioItem item;

    Audio499135$17(Audio499135 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // The progress dialog closes before the fields are filled and the info dialog shows.
        audio.removeDialog(Audio499135.DIALOG_GETTING_TRACK_INFO);
        audio.trackInfoTask = null;
        audio.trackTitle = item.title;
        if (trackInfo != null) {
            audio.trackArtist = trackInfo.artist;
            audio.trackAlbum = trackInfo.album;
        } else {
            audio.trackArtist = "";
            audio.trackAlbum = "";
        }
        audio.trackShoutcast = "";
        audio.trackDescription = item.description;
        audio.trackInfoScrollY = 0;
        // The flag is set before the info dialog is shown.
        audio.showingTrackInfo = true;
        audio.pendingItem = null;
        audio.showDialog(Audio499135.DIALOG_TRACK_INFO);
    }
}
