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
        Audio499135.access$5300(audio);
        audio.infoTitle = item.title;
        if (trackInfo != null) {
            audio.infoArtist = trackInfo.artist;
            audio.infoAlbum = trackInfo.album;
            audio.infoGenre = trackInfo.genre;
        } else {
            audio.infoArtist = "";
            audio.infoAlbum = "";
            audio.infoGenre = "";
        }
        audio.infoExtra = "";
        audio.infoDescription = item.description;
        Audio499135.access$5100(audio);
        // The flag is set before dialog 2 is shown.
        audio.trackInfoRequested = true;
        Audio499135.access$5500(audio);
        audio.showDialog(2);
    }
}
