package track;

/** What a TrackSession learns while reading: the thermal segments and the header's UTC offset. */
public class TrackState {
    /** The fix just read lies between a thermal start and end marker. */
    public boolean inSegment;
    /** Local time minus UTC in seconds, from the HFTZN header; 0 when unknown. */
    public int timeOffsetSec;
}
