package com.telsaria.txt.newkpop.txtcrownmp3.txtcrown.txt.txt;

final class Audio499135$17 implements TrackInfoCallback {
    final Audio499135 audio;
    final AudioItem item;

    Audio499135$17(Audio499135 audio2, AudioItem audioItem) {
        audio = audio2;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3 is closed before the fields are filled and dialog 2 is shown.
        audio.removeDialog(3);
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
        // The flag is set before dialog 2 is shown.
        audio.showingTrackInfo = true;
        audio.pendingItem = null;
        audio.showDialog(2);
    }
}
