package org.privorio.songslyrics.s;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;
import java.util.Objects;

/**
 * Song record that can travel serialized or parceled. Serialization keeps every field, but a
 * Parcel carries only some of them.
 */
public class SongEntry implements Serializable, Parcelable {

    public static final Creator<SongEntry> CREATOR = new Creator<SongEntry>() {
        @Override
        public SongEntry createFromParcel(Parcel in) {
            return new SongEntry(in);
        }

        @Override
        public SongEntry[] newArray(int size) {
            return new SongEntry[size];
        }
    };

    private final int sourceId;
            private String artist; /** The name of the artist of the song */
            private long updatedAt;
            private String translation;
    private String lyrics; /** The lyrics */
    private String album; /** The name of the album */
    private String title; /** The name of the song */
    private String url; /** The url of the song */
    private String translator;
    private boolean flagged = false;

    private int id;
    private int rating;
    private int lyricsCount;

    /**
     * Text fields start as empty strings, so a fresh entry never holds null for lyrics,
     * translation or translator.
     */
    public SongEntry(int sourceId){
        this.sourceId = sourceId;
        this.translator = "";
        this.lyrics = "";
        this.translation = "";
        this.lyricsCount = 0;
    }

    /**
     * Returns the artist of this song
     * @return The artist of the song
     */
            public String getArtist(){
                return artist;
            }

    /**
     * Null becomes empty here. This matters for entries rebuilt from a Parcel, which never set
     * this field.
     */
    public String getTranslation() {
        return translation == null ? "" : translation;
    }

    public String getLyrics() {
        return lyrics == null ? "" : lyrics;
    }

    public int getSourceId() {
        return sourceId;
    }

    /**
     * Uses the raw artist and title, so a missing one shows as the text null, e.g. "null - Title".
     */
    public String getDisplayTitle() {
        return getArtist() + " - " + getTitle();
    }

    @Override
    public boolean equals(Object obj) {
        // When both entries have a URL, the URL alone decides equality and the other fields are
        // ignored.
        if (     obj instanceof SongEntry
                && this.getUrl()  != null
                && ((SongEntry)obj).getUrl() != null) {
            return this.getUrl().equals(((SongEntry) obj).getUrl());
        }

        // If either side lacks a URL, album, source, artist and title must all match; a missing
        // one matches only a missing one.
        if (obj instanceof SongEntry) {
            return  Objects.equals(getAlbum(), ((SongEntry) obj).getAlbum())
                    && (getSourceId() == ((SongEntry) obj).getSourceId())
                    && Objects.equals(getArtist(), ((SongEntry) obj).getArtist())
                    && Objects.equals(getTitle(), ((SongEntry) obj).getTitle());
        }

        return false;
    }

            public int getId() {
                return id;
            }

            public String getTitle() {
                return title;
            }

    /** @return the rating */
    public int getRating() {
        return rating;
    }

    @Override
    public int hashCode() {
        // An entry without a URL equals entries with any URL whose other fields match, so neither
        // the URL nor those fields can be hashed: all entries hash to 0.
        return 0;
    }

    public int getLyricsCount() {
        return lyricsCount;
    }

    public String getAlbum() {
        return album;
    }

    public Long getUpdatedAt() {
        return updatedAt;
    }

    public String getUrl() {
        return url;
    }

    public String getTranslator() {
        return translator;
    }

    public void setArtist(String artist) {
        this.artist = artist;
    }

    public void setTranslation(String translation) {
        this.translation = translation;
    }

    public void setLyrics(String lyrics) {
        this.lyrics = lyrics;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setRating(int rating) {
        this.rating = rating;
    }

    public void setLyricsCount(int lyricsCount) {
        this.lyricsCount = lyricsCount;
    }

    public void setAlbum(String album) {
        this.album = album;
    }

    public void setUpdatedAt(long updatedAt) {
        this.updatedAt = updatedAt;
    }

    public void setTranslator(String translator) {
        this.translator = translator;
    }



    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int i) {
        dest.writeString(title);
        dest.writeString(artist);
        dest.writeString(url);
        dest.writeString(album);

        dest.writeByte((byte) (flagged ? 1 : 0));
        dest.writeInt(sourceId);
    }

    /**
     * Reads in exactly the order writeToParcel writes. Fields not read here keep Java defaults:
     * null strings and zero numbers.
     */
    protected SongEntry(Parcel in) {
        title = in.readString();
        artist = in.readString();
        url = in.readString();
        album = in.readString();

        flagged = in.readByte() != 0;
        sourceId = in.readInt();
    }
}
