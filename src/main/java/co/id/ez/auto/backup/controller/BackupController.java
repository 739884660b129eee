/*
 * Database access for auto-backup. It loads the active schedule rows (status = 1, ordered by id)
 * from auto_backup_config in the "payment" database. It also makes a same-day copy of a table.
 * backupTableDaily names the copy after the table plus the current date as yyyyMMdd, so "orders"
 * becomes "orders_" followed by eight digits. A second run on the same day drops and rebuilds that
 * copy.
 */
package co.id.ez.auto.backup.controller;

import co.id.ez.database.DB;

import org.json.JSONObject;

import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedList;

public class BackupController {

    private final String dbName;

    public BackupController() {
        this.dbName = "payment";
    }

    public LinkedList<JSONObject> getAutoBackupConfigList() throws SQLException {
        String tSQL = "SELECT * FROM auto_backup_config WHERE status = 1 ORDER BY id ASC;";
        LinkedList<JSONObject> data = DB.executeQuery(dbName, tSQL);
        // A null result becomes an empty list, so the scheduler can call size and isEmpty without
        // checking.
        if (data == null) {
            return new LinkedList<>();
        }
        return data;
    }

    public void backupTableDaily(String pTableName, String pDBName, String... pCondition) throws SQLException {
        // The date uses the JVM's default time zone.
        String dateFormat = new SimpleDateFormat("yyyyMMdd").format(new Date());
        String backupTableName = pTableName + "_" + dateFormat;

        // Drop the backup table if it exists
        String tQuery = "DROP TABLE IF EXISTS " + backupTableName;
        // The three statements run separately in this order. An SQLException at any step
        // propagates to the caller, and the steps before it stay applied.
        DB.executeUpdate(pDBName, tQuery);

        // Create the backup table structure based on the original table
        String createTableQuery = "CREATE TABLE " + backupTableName + " LIKE " + pTableName;
        DB.executeUpdate(pDBName, createTableQuery);

        // Copy data from the original table to the backup table
        String copyDataQuery = "INSERT INTO " + backupTableName + " SELECT * FROM " + pTableName;
        // Conditions are raw SQL joined with AND. For example, ("a=1", "b=2") yields "... SELECT *
        // FROM t WHERE a=1 AND b=2". With no conditions, every row is copied.
        if (pCondition.length > 0) {
            copyDataQuery = copyDataQuery.concat(" WHERE ");
            int index = 0;
            for (String cond : pCondition) {
                copyDataQuery = copyDataQuery.concat(index == 0 ? "" : " AND ").concat(cond);
                index++;
            }
        }
        DB.executeUpdate(pDBName, copyDataQuery);
    }
}
