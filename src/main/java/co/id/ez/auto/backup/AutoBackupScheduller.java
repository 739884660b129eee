/*
 * Reads every active auto-backup row through the shared BackupController and registers one Quartz
 * cron job per usable row. Each job runs AutoBackupJob with that row's cleaned config, parsed type
 * and description. A row is skipped with a log when its backup_type does not parse or it has no
 * crontab. A bad cron expression or a duplicate description fails only that row. An exception
 * outside the inner try ends the whole loop and leaves the remaining rows unscheduled. Examples
 * are a missing target_description or backup_config, malformed config JSON, or a scheduler that
 * cannot be created or started. run does all the work, and execute always throws.
 */
package co.id.ez.auto.backup;

import co.id.ez.auto.backup.controller.BackupController;
import co.id.ez.auto.backup.util.AutoBackupType;
import co.id.ez.system.core.log.LogService;
import co.id.ez.system.service.FutureService;

import org.json.JSONObject;

import java.util.LinkedList;

import org.quartz.CronScheduleBuilder;
import org.quartz.JobBuilder;
import org.quartz.JobDataMap;
import org.quartz.JobDetail;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.SchedulerFactory;
import org.quartz.Trigger;
import org.quartz.TriggerBuilder;
import org.quartz.impl.StdSchedulerFactory;

public class AutoBackupScheduller extends FutureService {

    /**
     * DailyTable's executor threads reach backupTableDaily through this static field, so one
     * instance is used from several threads at once.
     */
    public static final BackupController controller = new BackupController();

    @Override
    public void run() {
        try {
            LogService.getInstance(this).temp("auto-backup").log("Start initialize auto backup");
            LinkedList<JSONObject> tConfigList = controller.getAutoBackupConfigList();
            LogService.getInstance(this).temp("auto-backup").log("Before create job scheduller with {} target config", tConfigList.size());
            if (tConfigList.isEmpty()) {
                LogService.getInstance(this).temp("auto-backup").log("No scheduller created");
            } else {
                for (JSONObject configAutoBackup : tConfigList) {
                    String tDesc = configAutoBackup.getString("target_description");
                    // A missing crontab becomes an empty string, which the check below treats as
                    // an invalid row instead of throwing.
                    String tCrontab = configAutoBackup.has("crontab") ? configAutoBackup.getString("crontab") : "";
                    String tAutoBackupType = configAutoBackup.getString("backup_type");
                    // backup_config may hold an object or JSON text. Its text form has line breaks
                    // and tabs removed and runs of two or more spaces collapsed to one, including
                    // inside string values. For example, a value "a   b" becomes "a b".
                    JSONObject tConfig = new JSONObject(configAutoBackup.get("backup_config").toString()
                            .replace("\n", "")
                            .replace("\t", "")
                            .replace("\r", "")
                            .replaceAll("\\s{2,}", " "));
                    AutoBackupType tType = AutoBackupType.parse(tAutoBackupType);
                    // Both a recognised type and a non-empty crontab are required; otherwise the
                    // whole raw row is logged as invalid.
                    if (tType != null && tCrontab.length() > 0) {
                        LogService.getInstance(this).temp("auto-backup").log("Create scheduller for with config: {}", tConfig);
                        // StdSchedulerFactory looks its scheduler up by the configured scheduler
                        // name, so repeated calls here return the same scheduler rather than a new
                        // one per row.
                        SchedulerFactory schedulerFactory = new StdSchedulerFactory();
                        Scheduler scheduler = schedulerFactory.getScheduler();
                        scheduler.start();

                        JobDataMap dataMap = new JobDataMap();
                        dataMap.put("config", tConfig);
                        dataMap.put("type", tType);
                        dataMap.put("name", tDesc);
                        // Job and trigger keys come from target_description. A second row with the
                        // same description, or an invalid crontab, fails only that row; the
                        // remaining rows are still scheduled.
                        JobDetail job = JobBuilder.newJob(AutoBackupJob.class)
                                .withIdentity("AutoBackup-" + tDesc, "AutoBackupService")
                                .setJobData(dataMap)
                                .build();
                        String tCronName = "Auto-backup-" + tDesc;
                        try {
                            Trigger trigger = TriggerBuilder.newTrigger()
                                    .withIdentity(tCronName, "AutoBackup")
                                    .withSchedule(CronScheduleBuilder.cronSchedule(tCrontab))
                                    .build();
                            scheduler.scheduleJob(job, trigger);
                            // scheduleJob computes the first fire time on this trigger, so the
                            // logged value is when the job will first run.
                            LogService.getInstance(this).temp("auto-backup").log("Scheduller {} Created!!!, Start At: {}", tDesc, trigger.getNextFireTime());
                        } catch (RuntimeException | SchedulerException ex) {
                            LogService.getInstance(this).error().withCause(ex).log("Failed create scheduller " + tDesc, true);
                        }
                    } else {
                        LogService.getInstance(this).temp("auto-backup").log("Invalid config, please cek your config. [{}]", configAutoBackup);
                    }
                }
            }
            LogService.getInstance(this).temp("auto-backup").log("Finish initialize scheduller");
        } catch (SchedulerException ex) {
            LogService.getInstance(this).error().withCause(ex).log("Failed Start Scheduller", true);
        } catch (Exception ex) {
            LogService.getInstance(this).error().withCause(ex).log("Failed Start Scheduller", true);
        }
    }

    @Override
    public void execute() {
        // Callers must start this service through run; execute always throws
        // UnsupportedOperationException.
        throw new UnsupportedOperationException("Not supported yet.");
    }

}
