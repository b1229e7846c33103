/*
 * Immutable value that a details lookup returns; its package-visible fields are read directly, as
 * TrackDetailsDialogListener does.
 */
package com.cyteRel;

/**
 * Artist, album and year of a track file; a value the file lacks is null.
 */
public class TrackDetails {

    final String artist, album, year;

    TrackDetails(String artist, String album, String year) {
        this.artist = artist;
        this.album = album;
        this.year = year;
    }
}
