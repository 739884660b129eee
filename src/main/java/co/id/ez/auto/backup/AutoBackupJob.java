/*
 * Runs one scheduled backup. It reads the description, JSON config and backup type that were
 * stored in the job's data map when the job was scheduled, then hands the config to that type's
 * handler. Any exception is logged and swallowed, including a missing entry or one of the wrong
 * type, so no JobExecutionException ever reaches Quartz.
 */
package co.id.ez.auto.backup;

import co.id.ez.auto.backup.util.AutoBackupType;
import co.id.ez.system.core.log.LogService;

import org.json.JSONObject;

import org.quartz.Job;
import org.quartz.JobDataMap;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;

public class AutoBackupJob implements Job {

    @Override
    public void execute(JobExecutionContext jec) throws JobExecutionException {
        try {
            // The keys "name", "config" and "type" must match the keys AutoBackupScheduller puts
            // into the JobDataMap. A missing "name" fails here with a NullPointerException, which
            // the catch below logs.
            JobDataMap dataMap = jec.getJobDetail().getJobDataMap();
            String tDesc = dataMap.get("name").toString();
            JSONObject tConfig = (JSONObject) dataMap.get("config");
            AutoBackupType tType = (AutoBackupType) dataMap.get("type");
            LogService.getInstance(this).trace().log("Start execute job auto backup service, for description: [{}]", tDesc);
            tType.getHandler().execute(tConfig);
            LogService.getInstance(this).trace().log("After execute job auto backup service, for description: [{}]", tDesc);
            LogService.getInstance(this).temp("auto-backup").log("After execute job " + tType + " service,: [{}]", jec);
        } catch (Exception ex) {
            LogService.getInstance(this).error().withCause(ex).log("[Exception] Failed execute job auto backup service", true);
        }
    }

}
