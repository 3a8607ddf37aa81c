package com.telsaria.txt.newkpop.txtcrownmp3.txtcrown.txt.txt;

final class Audio499135$18 implements Runnable {
    final Audio499135 audio;
    final AudioItem item;

    Audio499135$18(Audio499135 audio2, AudioItem audioItem) {
        audio = audio2;
        item = audioItem;
    }

    @Override
    public final void run() {
        // Shows dialog 2 with only title and description; every other info field is blank.
        audio.removeDialog(3);
        Audio499135.access$5300(audio);
        Audio499135.access$5500(audio);
        audio.infoTitle = item.title;
        audio.infoArtist = "";
        audio.infoAlbum = "";
        audio.infoGenre = "";
        audio.infoExtra = "";
        audio.infoDescription = item.description;
        Audio499135.access$5100(audio);
        // The flag is set here as well, so this path counts as a completed request.
        audio.trackInfoRequested = true;
        audio.showDialog(2);
    }
}
