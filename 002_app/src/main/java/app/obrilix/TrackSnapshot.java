package app.obrilix;

public final class TrackSnapshot {
    public String title;
    public String artist;
    public long position;
    public long duration;
}
