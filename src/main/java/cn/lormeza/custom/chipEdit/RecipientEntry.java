/*
 * Holds a recipient's id, display name and destination strings exactly as passed to the
 * constructor, with no checks, for RecipientChip to read.
 */
package cn.lormeza.custom.chipEdit;

public class RecipientEntry {

    private String mId;
    private String mDisplay;
    private String mDestination;

    public RecipientEntry(String inId, String inDisplay, String inDestination) {
        mId = inId;
        mDisplay = inDisplay;
        mDestination = inDestination;
    }

    public String getId() {
        return mId;
    }

    public String getDisplayName() {
        return mDisplay;
    }

    public String getDestination() {
        return mDestination;
    }
}
