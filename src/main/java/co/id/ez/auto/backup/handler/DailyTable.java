/*
 * Makes dated database copies of tables. For each table name in the job's target list, it starts a
 * thread that calls the shared controller's backupTableDaily. The job's source is used as the
 * database name, and that table's conditions become WHERE clauses. performJob returns once all
 * threads have started. Each thread logs its own success or failure under the job's trace ID.
 */
package co.id.ez.auto.backup.handler;

import co.id.ez.auto.backup.AutoBackupScheduller;
import co.id.ez.auto.backup.type.AutoBackup;
import co.id.ez.auto.backup.util.JobList;
import co.id.ez.system.core.log.LogService;

import org.json.JSONArray;

public class DailyTable implements AutoBackup {

    @Override
    public String getLogName() {
        return "daily-table";
    }

    @Override
    public void performJob(JobList pJobList) {
        JSONArray tTargetList = pJobList.getTargetList();
        String tDbName = pJobList.getSource();
        String tTraceID = pJobList.getTraceID();
        // Threads are started 3 seconds apart, and performJob does not wait for them. An interrupt
        // during the sleep stops starting further threads and keeps the thread's interrupt flag.
        for (int i = 0; i < tTargetList.length(); i++) {
            String tTableName = tTargetList.getString(i);
            String[] tList = pJobList.getCondition(tTableName);
            // withID replaces the ID generated in the constructor with the job's ID, so every
            // table of one run logs under the same trace ID.
            new Executor(tTableName, tDbName, tList).withID(tTraceID).start();
            try {
                Thread.sleep(3000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                break;
            }
        }
    }

    private class Executor extends Thread {

        private final String mTableName;
        private final String mDBName;
        private final String[] mCondition;
        private String mTraceID;

        /**
         * Passing an empty condition array means the whole table is copied with no WHERE clause.
         */
        public Executor(String pTableName, String pDBName) {
            this(pTableName, pDBName, new String[0]);
        }

        public Executor(String pTableName, String pDBName, String... pCondition) {
            this.mTableName = pTableName;
            this.mDBName = pDBName;
            this.mCondition = pCondition;
            // This is a default ID only; performJob overwrites it through withID before start.
            this.mTraceID = generateTraceID();
        }

        public Executor withID(String pTraceID) {
            this.mTraceID = pTraceID;
            return this;
        }

        @Override
        public void run() {
            try {
                LogService.getInstance(this).temp(getLogName()).log("({}) Before execute backup daily table {}", mTraceID, mTableName);
                // Conditions are passed on as raw SQL fragments. Any SQLException from the drop,
                // create or insert step lands in the catch below.
                AutoBackupScheduller.controller.backupTableDaily(mTableName, mDBName, mCondition);
                LogService.getInstance(this).temp(getLogName()).log("({}) After execute backup daily table {} Success", mTraceID, mTableName);
            } catch (Exception e) {
                // The error log has no trace ID; the log line after it records the ID and table
                // for this failure.
                LogService.getInstance(this).error().withCause(e).log("[Exception] Error on Executor " + this.getName(), true);
                LogService.getInstance(this).temp(getLogName()).log("({}) After execute backup daily table {} Failed!!!", mTraceID, mTableName);
            }
        }
    }

}
