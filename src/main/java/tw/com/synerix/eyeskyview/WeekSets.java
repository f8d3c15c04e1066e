package tw.com.synerix.eyeskyview;

/**
 * One schedule timeline block. Every field is kept as a string.
 */
public class WeekSets {
    public String day;          // Day of the week , timeLineID
    public String tapMargin;    // Start Time
    public String buttonHight;  // Length of the TimeLine block
    public String jobID;
    public String jobRefID; // Reference jobID
}
