/*
 * Runnable bound to one AudioItem that ends the track-info lookup on the activity: it closes the
 * progress dialog, clears the pending task and item, fills the track fields, and opens the info
 * dialog at the top.
 */
package com.telsaria.txt.newkpop.txtcrownmp3.txtcrown.txt.txt;

final class Audio499135$18 implements Runnable {
    final Audio499135 audio;
    final AudioItem item;

    Audio499135$18(Audio499135 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        // Shows the info dialog with only title and description; every other info field is blank.
        audio.removeDialog(Audio499135.DIALOG_GETTING_TRACK_INFO);
        audio.trackInfoTask = null;
        audio.pendingItem = null;
        audio.trackTitle = item.title;
        audio.trackArtist = "";
        audio.trackAlbum = "";
        audio.trackShoutcast = "";
        audio.trackDescription = item.description;
        audio.trackInfoScrollY = 0;
        // The flag is raised before showDialog, as in the other track-info path.
        audio.showingTrackInfo = true;
        audio.showDialog(Audio499135.DIALOG_TRACK_INFO);
    }
}
