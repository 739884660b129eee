/*
 * Defines a backup job whose default execute method checks a JSON config, turns it into a JobList
 * and hands that to the implementor's performJob. Implementors supply only getLogName and
 * performJob. Validation, parsing, trace-ID creation and logging come from the default methods.
 * Each execute call makes one trace ID and puts it at the start of every temp log line, so one run
 * can be followed in the log named by getLogName. Any exception, including a failed validation, is
 * caught and logged inside execute, so callers never see it thrown.
 */
package co.id.ez.auto.backup.type;

import co.id.ez.auto.backup.util.JobList;
import co.id.ez.system.core.ex.ServiceException;
import co.id.ez.system.core.log.LogService;
import co.id.ez.system.core.rc.RC;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.UUID;

public interface AutoBackup {

    String getLogName();

    void performJob(JobList pJobList);

    default String getName() {
        return this.getClass().getSimpleName();
    }

    default String generateTraceID() {
        // A random UUID with its hyphens removed, giving 32 hexadecimal characters.
        return UUID.randomUUID().toString().replace("-", "");
    }

    default void validateConfig(JSONObject pConfig) {
        // The two arrays are parallel: index i pairs a key with its expected type, so they must
        // keep the same length and order.
        String [] tMandatoryConfig = {"target_list", "source", "target", "condition"};
        String [] tMandatoryConfigType = {"Array","String","String","Object"};

        for (int i = 0; i < tMandatoryConfig.length; i++) {
            String tKey = tMandatoryConfig[i];
            String tType = tMandatoryConfigType[i];

            // A missing key fails before its type is checked, and the first failing key ends the
            // loop, so each call reports at most one error.
            if (!pConfig.has(tKey))
                throw new ServiceException(RC.ERROR_INVALID_MESSAGE, "Invalid mandatory config " + tKey);

            switch (tType.toLowerCase()) {
                case "array":
                    if (!(pConfig.get(tKey) instanceof JSONArray))
                        throw new ServiceException(RC.ERROR_INVALID_MESSAGE, "Config key "+tKey+ " Must be Array");
                    break;
                case "object":
                    if (!(pConfig.get(tKey) instanceof JSONObject))
                        throw new ServiceException(RC.ERROR_INVALID_MESSAGE, "Config key "+tKey+ " Must be Object");
                    break;
                case "string":
                    // For example "source": 5 is parsed as a number, not a String, so it fails
                    // with "Config key source Must be String".
                    if (!(pConfig.get(tKey) instanceof String))
                        throw new ServiceException(RC.ERROR_INVALID_MESSAGE, "Config key "+tKey+ " Must be String");
                    break;
                case "number":
                    if (!(pConfig.get(tKey) instanceof Float))
                        throw new ServiceException(RC.ERROR_INVALID_MESSAGE, "Config key "+tKey+ " Must be Number");
                    break;
            }
        }

    }

    /**
     * Execute Possible config
     * <pre>
     *     {
     *          "target_list" : ["targetA", "targetB"] <- Mandatory
     *          "condition" : { <- Mandatory, if you don't have it give an empty object
     *              "targetA" : ["AFromClause", "AGroupByClause" ] <- Possible absent or array string
     *              "targetB" : ["BFromClause", "BGroupByClause" ]
     *          }
     *          "source" : "DBSource" <- Mandatory
     *          "target" : "DBTarget" <- Mandatory
     *     }
     * </pre>
     * @param pConfig backup configuration
     */
    default void execute(JSONObject pConfig) {
        String tTraceID = generateTraceID();

        /*
        - Validate

        - Parse

        - Create JobList

        - Execute
        */

        try {
            // Validation runs inside the try, so a ServiceException here is logged as a FAILED run
            // rather than thrown to the caller.
            validateConfig(pConfig);
            LogService.getInstance(this).temp(getLogName()).log("({}) Before execute {}, with config: {}", tTraceID, this.getName(), pConfig.toString());

            //Parse config
            JSONArray tTargetList = pConfig.getJSONArray("target_list");
            JSONObject tTargetCondition = pConfig.has("condition") ? pConfig.getJSONObject("condition") : new JSONObject();
            String tSourceName = pConfig.getString("source");
            String tTargetName = pConfig.getString("target");


            HashMap<String, String[]> tCondition = new HashMap<>();

            // Builds one map entry per listed target. Condition keys are matched ignoring case and
            // the first match wins, but the map is keyed by the target_list spelling. For example
            // target_list ["Orders"] with condition {"orders": ["a","b"]} gives Orders -> [a, b].
            // A target with no matching condition key gets an empty array.
            for (int i =0; i< tTargetList.length(); i++) {
                String tTargetListName = tTargetList.getString(i);
                String[] tList = new String[0];
                for (String key : tTargetCondition.keySet()) {
                    if (!key.equalsIgnoreCase(tTargetListName)) continue;

                    // A matching condition value that is not an array, or that holds non-strings,
                    // makes org.json throw here, which ends the run through the catch below.
                    JSONArray tConditionList = tTargetCondition.getJSONArray(key);
                    tList = new String[tConditionList.length()];

                    for (int k =0 ;k < tConditionList.length(); k++)
                        tList[k] = tConditionList.getString(k);
                    break;
                }
                tCondition.put(tTargetListName, tList);
            }

            LogService.getInstance(this).temp(getLogName()).log("({}) Create job list", tTraceID);
            //Create JobList
            JobList tJobList = new JobList(tTraceID,tSourceName, tTargetName, tTargetList, tCondition);
            LogService.getInstance(this).temp(getLogName()).log("({}) Job list created: {}", tTraceID, tJobList);

            LogService.getInstance(this).temp(getLogName()).log("({}) Start execute job list", tTraceID);
            //Perform Job
            performJob(tJobList);
            LogService.getInstance(this).temp(getLogName()).log("({}) Job list executed!!!", tTraceID);

            LogService.getInstance(this).temp(getLogName()).log("({}) After execute {}, with config: {}", tTraceID, this.getName(), pConfig.toString());
        } catch (Exception e) {
            // Errors are only logged: execute returns normally, so a failed backup shows only in
            // the logs.
            LogService.getInstance(this).error().withCause(e).log("[Exception] Error on execute "+ getName(), true);

            LogService.getInstance(this).temp(getLogName()).log("({}) FAILED After execute {}, with config: {} ", tTraceID, this.getName(), pConfig.toString());
        }
    }

}
