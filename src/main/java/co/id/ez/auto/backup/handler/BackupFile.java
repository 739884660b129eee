/*
 * Mirrors directories for each name in a job's target list. For each name it starts a thread that
 * builds source path + name and target path + name. The thread then empties the target directory
 * and recursively copies the source tree into it, skipping entries whose names appear in that
 * name's condition list. performJob only starts the threads. Each Executor works from its own
 * copies of the JobList values, and its failures are logged inside the thread and never reach the
 * caller.
 */
package co.id.ez.auto.backup.handler;

import co.id.ez.auto.backup.type.AutoBackup;
import co.id.ez.auto.backup.util.JobList;
import co.id.ez.system.core.log.LogService;

import org.json.JSONArray;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class BackupFile implements AutoBackup {

    @Override
    public String getLogName() {
        return "backup-file";
    }

    @Override
    public void performJob(JobList pJobList) {
        JSONArray tTargetList = pJobList.getTargetList();
        String tSourcePath = pJobList.getSource();
        String tTargetPath = pJobList.getTarget();
        String tTraceID = pJobList.getTraceID();
        // performJob returns without waiting for the copies to finish. The 3-second sleep only
        // staggers thread starts; an interrupt during it stops starting further threads and keeps
        // the thread's interrupt flag.
        for (int i = 0; i < tTargetList.length(); i++) {
            String tServiceName = tTargetList.getString(i);
            // The returned names are the file and directory names that doCopyFile skips for this
            // target.
            String[] tList = pJobList.getCondition(tServiceName);
            new Executor(tServiceName, tSourcePath, tTargetPath, tTraceID, tList).start();
            try {
                Thread.sleep(3000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                break;
            }
        }
    }

    private class Executor extends Thread {

        private final String mServiceName;
        private final String mSourcePath;
        private final String mTargetPath;
        private final String[] mCondition;
        /**
         * Not final because withID can replace the ID after construction.
         */
        private String mTraceID;

        public Executor(String pServiceName, String pSourcePath, String pTargetPath, String pTraceID, String... pCondition) {
            this.mServiceName = pServiceName;
            this.mSourcePath = pSourcePath;
            this.mCondition = pCondition;
            this.mTraceID = pTraceID;
            this.mTargetPath = pTargetPath;
        }

        /**
         * Returns this so the ID can be set in the same expression that starts the thread.
         */
        public Executor withID(String pTraceID) {
            this.mTraceID = pTraceID;
            return this;
        }

        @Override
        public void run() {
            try {
                LogService.getInstance(this).temp(getLogName()).log("({}) Before execute backup file {}", mTraceID, mServiceName);
                // tTargetFile is the source directory and tDestFile the destination. Paths are
                // joined by plain concatenation, so both base paths must end with a separator. For
                // example, "/data/" + "svc" gives "/data/svc", but "/data" + "svc" gives
                // "/datasvc".
                File tTargetFile = new File(mSourcePath.concat(mServiceName));
                File tDestFile = new File(mTargetPath.concat(mServiceName));
                LogService.getInstance(this).temp(getLogName()).log("({}) Validate target file {}", mTraceID, tTargetFile);
                // The source is checked before anything in the destination is touched, so a
                // missing source leaves the old backup in place. The IllegalAccessException is
                // caught below.
                if (!tTargetFile.exists()) {
                    throw new IllegalAccessException("Invalid target file " + tTargetFile.getAbsolutePath());
                }
                LogService.getInstance(this).temp(getLogName()).log("({}) After Validate target file {} (Success)", mTraceID, tTargetFile);

                LogService.getInstance(this).temp(getLogName()).log("({}) Validate destination file {}", mTraceID, tDestFile);
                // mkdirs also creates missing parents. Its result is not checked; if creation
                // fails, listFiles in emptyFolder returns null and the resulting exception is
                // logged by the catch below.
                if (!tDestFile.exists()) {
                    LogService.getInstance(this).temp(getLogName()).log("({}) Creating destination file {}", mTraceID, tDestFile);
                    tDestFile.mkdirs();
                    LogService.getInstance(this).temp(getLogName()).log("({}) Destination file created!", mTraceID);
                }
                LogService.getInstance(this).temp(getLogName()).log("({}) After validate destination file {} (Success)", mTraceID, tDestFile);

                // Emptying first makes the destination match the source. Files deleted from the
                // source disappear from the backup, and so do destination entries whose names are
                // in the skip list.
                emptyFolder(tDestFile);
                doCopyFile(tTargetFile, tDestFile.getAbsolutePath());
                LogService.getInstance(this).temp(getLogName()).log("({}) After execute backup file {} Success", mTraceID, mServiceName);
            } catch (Exception e) {
                LogService.getInstance(this).error().withCause(e).log("(" + mTraceID + ")[Exception] Error on Executor " + this.getName(), true);
                LogService.getInstance(this).temp(getLogName()).log("({}) After execute backup file {} Failed!!!", mTraceID, mServiceName);
            }
        }

        /**
         * Depth-first: a subdirectory's contents are deleted before the subdirectory itself,
         * because File.delete fails on a non-empty directory. pFile itself is kept. If pFile is
         * not a readable directory, listFiles returns null and this throws, failing the entry.
         */
        private void emptyFolder(File pFile) {
            if (pFile.listFiles().length > 0) {
                LogService.getInstance(this).temp(getLogName()).log("({}) Empting destination file {}", mTraceID, pFile.getAbsoluteFile());
                for (File listFile : pFile.listFiles()) {
                    if (listFile.isDirectory()) {
                        emptyFolder(listFile);
                    }
                    // A failed delete is only traced, and emptying carries on with the next entry.
                    if (!listFile.delete()) {
                        LogService.getInstance(this).trace().log("({}) Failed to delete file {}", mTraceID, listFile.getAbsolutePath());
                    }
                }
                LogService.getInstance(this).temp(getLogName()).log("({}) After Empting destination file {}, (Success)", mTraceID, pFile.getAbsoluteFile());
            }
        }

        private void doCopyFile(File pTargetFile, String pDestPath) {
            List<String> tExceptFile = new ArrayList<>();
            // The skip list is compared with the lowercased file name, so only lowercase entries
            // can match. For example, file "Cache.log" is skipped by "cache.log" but not by
            // "Cache.log". The list applies by name at every depth.
            tExceptFile.addAll(Arrays.asList(mCondition));
            LogService.getInstance(this).temp(getLogName()).log("({}) Copying target file: {} to destination: {}, with exception file: {}"
                    , mTraceID, pTargetFile.getAbsoluteFile(), pDestPath, tExceptFile);
            // If this directory cannot be listed, listFiles returns null. The exception then
            // leaves the whole recursion and ends this entry's backup in run's catch.
            for (File listFile : pTargetFile.listFiles()) {
                String tFileName = listFile.getName();
                if (!tExceptFile.contains(tFileName.toLowerCase())) {
                    if (!listFile.isDirectory()) {
                        // FileOutputStream creates or truncates the destination file, and
                        // try-with-resources closes both streams. An IOException on one file is
                        // logged, and the loop moves on to the next entry.
                        try (FileInputStream fis = new FileInputStream(listFile); FileOutputStream fos = new FileOutputStream(pDestPath.concat("/").concat(tFileName))) {
                            byte[] buffer = new byte[1024];
                            int length;
                            // Copies in chunks of up to 1024 bytes. read returns -1 at end of
                            // file, which ends the loop.
                            while ((length = fis.read(buffer)) > 0) {
                                fos.write(buffer, 0, length);
                            }
                            LogService.getInstance(this).trace().log("({}) Success copy file {}", mTraceID, listFile.getAbsolutePath());
                        } catch (IOException e) {
                            LogService.getInstance(this).trace().log("({}) Failed to copy file {}", mTraceID, listFile.getAbsolutePath());
                            LogService.getInstance(this).error().withCause(e).log("(" + mTraceID + ") Failed to copy file " + listFile.getAbsolutePath(), true);
                        }
                    } else {
                        LogService.getInstance(this).trace().log("({}) File is Direcroty, recursive copy", mTraceID);
                        File newTargetFile = new File(pTargetFile.getAbsolutePath().concat("/").concat(tFileName));
                        File newDestFile = new File(pDestPath.concat("/").concat(tFileName));
                        // The mkdir result is not checked; if the directory is missing, each file
                        // copy inside it fails with a logged IOException.
                        newDestFile.mkdir();
                        doCopyFile(newTargetFile, newDestFile.getAbsolutePath());
                    }
                }
            }
            LogService.getInstance(this).temp(getLogName()).log("({}) After Copying target file: {} to destination: {}"
                    , mTraceID, pTargetFile.getAbsoluteFile(), pDestPath);
        }
    }

}
