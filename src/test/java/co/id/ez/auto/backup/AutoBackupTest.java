/*
 * Integration tests that run the auto backup handlers and the scheduler against a live MariaDB
 * server and temporary folders. Each test builds fresh data, gets a handler through
 * AutoBackupType, and runs it with a JSON config built by config(). Because the handlers finish
 * their work later, each test then polls with waitUntil. The scheduler test seeds rows in the
 * payment database, runs AutoBackupScheduller once, checks which Quartz jobs exist in group
 * AutoBackupService, and fires one of them. The helpers tables(), ids() and snapshot() read back
 * the resulting tables and folder trees for comparison.
 */
package co.id.ez.auto.backup;

import co.id.ez.auto.backup.type.AutoBackup;
import co.id.ez.auto.backup.util.AutoBackupType;
import co.id.ez.database.DB;
import co.id.ez.system.core.ex.ServiceException;

import org.json.JSONObject;

import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.stream.Stream;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.quartz.JobKey;
import org.quartz.Scheduler;
import org.quartz.impl.StdSchedulerFactory;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class AutoBackupTest {

    private static final String TEST_DB = "auto_backup_test";
    /**
     * Formatted once, when the class loads, as four digits of year, two of month and two of day;
     * each daily copy is expected to be named after its source table plus "_" and this suffix.
     */
    private static final String TODAY = new SimpleDateFormat("yyyyMMdd").format(new Date());

    /**
     * JUnit gives each test a new temporary directory and deletes it afterwards.
     */
    @TempDir
    Path mFolder;

    /**
     * Runs before each test. The empty database name connects to the server without selecting a
     * schema, which the drop and create need. Orders get amounts 5, 20 and 30, so the condition
     * amount > 10 keeps ids 2 and 3.
     */
    @BeforeEach
    void createDatabase() throws Exception {
        DB.executeUpdate("", "DROP DATABASE IF EXISTS " + TEST_DB);
        DB.executeUpdate("", "CREATE DATABASE " + TEST_DB);
        DB.executeUpdate(TEST_DB, "CREATE TABLE orders (id INT PRIMARY KEY, amount INT)");
        DB.executeUpdate(TEST_DB, "INSERT INTO orders VALUES (?, ?), (?, ?), (?, ?)", 1, 5, 2, 20, 3, 30);
        DB.executeUpdate(TEST_DB, "CREATE TABLE customers (id INT PRIMARY KEY)");
        DB.executeUpdate(TEST_DB, "INSERT INTO customers VALUES (?), (?)", 1, 2);
    }

    @Test
    void dailyTableCopiesEachListedTableWithItsConditions() throws Exception {
        // "missing" names no table, and the expected tables show it is skipped without stopping
        // "customers". The condition is keyed "ORDERS" yet is expected to apply to orders, so
        // table names must match the condition keys regardless of case.
        AutoBackupType.parse("DailyTable").getHandler()
                .execute(config("[\"orders\", \"missing\", \"customers\"]", TEST_DB, TEST_DB, "{\"ORDERS\": [\"amount > 10\"]}"));

        List<String> tExpected = List.of("customers", "customers_" + TODAY, "orders", "orders_" + TODAY);
        // Waits for the rows too, since a copied table can exist before its rows arrive.
        waitUntil(() -> tables().equals(tExpected) && ids("customers_" + TODAY).size() == 2);
        assertEquals(tExpected, tables());
        assertEquals(List.of(1, 2), ids("customers_" + TODAY));
        assertEquals(List.of(2, 3), ids("orders_" + TODAY));
    }

    @Test
    void backupFileMirrorsEachEntryWithoutExcludedNames() throws Exception {
        // The source holds "cache" both as a file (app/cache) and as a folder (app/sub/cache). The
        // target holds a stale file and a "gone" folder that has no counterpart in the source.
        Path tSource = mFolder.resolve("source");
        Path tTarget = mFolder.resolve("target");
        write(tSource.resolve("app/a.txt"), "A");
        write(tSource.resolve("app/cache"), "skip");
        write(tSource.resolve("app/sub/b.txt"), "B");
        write(tSource.resolve("app/sub/cache/c.txt"), "skip");
        write(tTarget.resolve("app/stale.txt"), "old");
        write(tTarget.resolve("gone/kept.txt"), "kept");

        // The lowercase name still resolves, because parse ignores case. Source and target end in
        // "/", and each entry name follows it directly.
        AutoBackupType.parse("backupfile").getHandler()
                .execute(config("[\"gone\", \"app\"]", tSource + "/", tTarget + "/", "{\"app\": [\"cache\"]}"));

        // app/stale.txt is expected to be removed and both "cache" entries left out. "gone" has no
        // source, so it is expected to stay untouched.
        Map<String, String> tExpected = Map.of("app", "", "app/a.txt", "A", "app/sub", "", "app/sub/b.txt", "B",
                "gone", "", "gone/kept.txt", "kept");
        waitUntil(() -> snapshot(tTarget).equals(tExpected));
        assertEquals(tExpected, snapshot(tTarget));
    }

    @Test
    void invalidConfigIsRejectedAndNothingRuns() throws Exception {
        AutoBackup tHandler = AutoBackupType.BackupFile.getHandler();
        write(mFolder.resolve("source/app/a.txt"), "A");
        write(mFolder.resolve("target/app/stale.txt"), "old");
        // The condition is a JSON array where an object is required, which gives the wrong-type
        // case; removing the key below gives the missing case.
        JSONObject tConfig = config("[\"app\"]", mFolder + "/source/", mFolder + "/target/", "[]");

        ServiceException tWrongType = assertThrows(ServiceException.class, () -> tHandler.validateConfig(tConfig));
        assertTrue(tWrongType.getMessage().contains("condition"), tWrongType.getMessage());
        tConfig.remove("condition");
        ServiceException tMissing = assertThrows(ServiceException.class, () -> tHandler.validateConfig(tConfig));
        assertTrue(tMissing.getMessage().contains("condition"), tMissing.getMessage());

        // The check runs at once, without waitUntil. The stale file still being there and a.txt
        // not being copied show that an invalid config does nothing.
        tHandler.execute(tConfig);
        assertEquals(Map.of("app", "", "app/stale.txt", "old"), snapshot(mFolder.resolve("target")));
    }

    @Test
    void schedullerSchedulesEachValidActiveRow() throws Exception {
        String tSchema = new String(getClass().getResourceAsStream("/auto_backup_config.sql").readAllBytes());
        // Splits the script on ";" and runs each non-blank statement with no default database; the
        // blank check skips whatever follows the last semicolon.
        for (String tSQL : tSchema.split(";")) {
            if (!tSQL.isBlank()) {
                DB.executeUpdate("", tSQL);
            }
        }
        String tConfig = config("[\"customers\"]", TEST_DB, TEST_DB, "{}").toString();
        // A Quartz cron expression that fires only in 2099, so jobs get scheduled but never fire
        // by themselves; the test fires one manually instead.
        String tNever = "0 0 0 1 1 ? 2099";
        String tInsert = "INSERT INTO auto_backup_config (target_description, crontab, backup_type, backup_config, status)"
                + " VALUES (?, ?, ?, ?, ?)";
        // The rows cover a bad cron, a duplicated description (lowercase and exact type), an
        // unknown type, a null crontab and an inactive status. Only "valid" and "last" should get
        // jobs, keyed "AutoBackup-" plus the description. "last" proves that the earlier bad rows
        // do not stop the loop.
        DB.executeUpdate("payment", tInsert, "auto-backup-test-bad-cron", "not a cron", "DailyTable", tConfig, 1);
        DB.executeUpdate("payment", tInsert, "auto-backup-test-valid", tNever, "dailytable", tConfig, 1);
        DB.executeUpdate("payment", tInsert, "auto-backup-test-valid", tNever, "DailyTable", tConfig, 1);
        DB.executeUpdate("payment", tInsert, "auto-backup-test-unknown", tNever, "Weekly", tConfig, 1);
        DB.executeUpdate("payment", tInsert, "auto-backup-test-no-crontab", null, "DailyTable", tConfig, 1);
        DB.executeUpdate("payment", tInsert, "auto-backup-test-inactive", tNever, "DailyTable", tConfig, 0);
        DB.executeUpdate("payment", tInsert, "auto-backup-test-last", tNever, "DailyTable", tConfig, 1);

        // The default scheduler is a shared instance, so the checks below find the jobs only if
        // AutoBackupScheduller registers them with that same scheduler.
        Scheduler tScheduler = StdSchedulerFactory.getDefaultScheduler();
        try {
            new AutoBackupScheduller().run();

            JobKey tValid = new JobKey("AutoBackup-auto-backup-test-valid", "AutoBackupService");
            assertTrue(tScheduler.checkExists(tValid));
            assertTrue(tScheduler.checkExists(new JobKey("AutoBackup-auto-backup-test-last", "AutoBackupService")));
            for (String tName : List.of("bad-cron", "unknown", "no-crontab", "inactive")) {
                assertFalse(tScheduler.checkExists(new JobKey("AutoBackup-auto-backup-test-" + tName, "AutoBackupService")), tName);
            }
            tScheduler.triggerJob(tValid);
            waitUntil(() -> ids("customers_" + TODAY).size() == 2);
            assertEquals(List.of(1, 2), ids("customers_" + TODAY));
        } finally {
            // shutdown(true) waits for running jobs to finish; the delete removes every seeded row
            // by its prefix so that a rerun starts clean.
            tScheduler.shutdown(true);
            DB.executeUpdate("payment", "DELETE FROM auto_backup_config WHERE target_description LIKE ?", "auto-backup-test-%");
        }
    }

    /**
     * Target list and condition are inserted as raw JSON and the paths as quoted strings, so a
     * path containing a quote or a backslash would not parse.
     */
    private static JSONObject config(String pTargetList, String pSource, String pTarget, String pCondition) {
        return new JSONObject("{\"target_list\": " + pTargetList + ", \"source\": \"" + pSource + "\", \"target\": \""
                + pTarget + "\", \"condition\": " + pCondition + "}");
    }

    private static List<String> tables() throws Exception {
        List<String> tNames = new ArrayList<>();
        // "name" is an alias, so ORDER BY sorts by it alphabetically, matching the order of the
        // expected lists.
        for (JSONObject tRow : DB.executeQuery("", "SELECT table_name AS name FROM information_schema.tables"
                + " WHERE table_schema = ? ORDER BY name", TEST_DB)) {
            tNames.add(tRow.getString("name"));
        }
        return tNames;
    }

    private static List<Integer> ids(String pTable) throws Exception {
        List<Integer> tIds = new ArrayList<>();
        // Until the copied table exists this query throws, and waitUntil treats that as not ready
        // yet.
        for (JSONObject tRow : DB.executeQuery(TEST_DB, "SELECT id FROM " + pTable + " ORDER BY id")) {
            tIds.add(tRow.getInt("id"));
        }
        return tIds;
    }

    private static void write(Path pFile, String pContent) throws Exception {
        Files.createDirectories(pFile.getParent());
        Files.writeString(pFile, pContent);
    }

    /**
     * Every path under the root, relative to it, with a file's content or "" for a folder.
     */
    private static Map<String, String> snapshot(Path pRoot) throws Exception {
        Map<String, String> tFiles = new HashMap<>();
        try (Stream<Path> tPaths = Files.walk(pRoot)) {
            // skip(1) drops the root itself; the cast turns the stream's iterator into an Iterable
            // so a for loop can consume it.
            for (Path tPath : (Iterable<Path>) tPaths.skip(1)::iterator) {
                // Keys use the platform separator, so expected keys such as "app/a.txt" match only
                // where that separator is "/".
                tFiles.put(pRoot.relativize(tPath).toString(), Files.isDirectory(tPath) ? "" : Files.readString(tPath));
            }
        }
        return tFiles;
    }

    /**
     * The handlers return before their threads finish: polls the condition for up to 30 seconds.
     */
    private static void waitUntil(Callable<Boolean> pCondition) throws InterruptedException {
        // On timeout the method returns quietly, and the assertEquals that follows reports the
        // failure.
        long tEnd = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < tEnd) {
            try {
                if (pCondition.call()) {
                    return;
                }
            } catch (Exception e) {
                // not there yet
            }
            Thread.sleep(200);
        }
    }
}
