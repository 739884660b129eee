/*
 * Holds, in final fields, the trace ID, source and target names, target list and per-target
 * conditions that AutoBackup.execute builds for one run and passes to performJob.
 */
package co.id.ez.auto.backup.util;

import org.json.JSONArray;

import java.util.HashMap;

public class JobList {

    private final String mTraceID;
    private final String mSource;
    private final String mTarget;
    private final JSONArray mTargetList;
    private final HashMap<String, String[]> mCondition;

    /**
     * Stores the given array and map references without copying them, so later changes the caller
     * makes to them show through the getters.
     */
    public JobList(String pTraceID, String pSource, String pTarget, JSONArray pTargetList, HashMap<String, String[]> pCondition) {
        this.mSource = pSource;
        this.mTarget = pTarget;
        this.mTargetList = pTargetList;
        this.mCondition = pCondition;
        this.mTraceID = pTraceID;
    }

    public String getSource() {
        return mSource;
    }

    public String getTarget() {
        return mTarget;
    }

    public JSONArray getTargetList() {
        return mTargetList;
    }

    /**
     * Lookup is case-sensitive on the exact target_list spelling. An unknown name returns a new
     * empty array, while a known one returns the stored array itself, so changing it alters this
     * JobList.
     */
    public String[] getCondition(String pTargetListName) {
        if (mCondition.containsKey(pTargetListName))
            return mCondition.get(pTargetListName);
        return new String[0];
    }

    public String getTraceID() {
        return mTraceID;
    }

    @Override
    public String toString() {
        // Used for the "Job list created" log line. The map prints its String[] values as array
        // identities, not their contents.
        return "JobList{" +
                "TraceID=" + mTraceID +
                ", Source=" + mSource +
                ", Target=" + mTarget +
                ", TargetList=" + mTargetList +
                ", Condition=" + mCondition +
                '}';
    }
}
