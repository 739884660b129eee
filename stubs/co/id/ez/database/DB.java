package co.id.ez.database;

import org.json.JSONObject;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.LinkedList;

/**
 * Stand-in for the maker's database library: runs SQL through JDBC on MariaDB, in the named
 * database. The server comes from the system properties db.url, db.user and db.password, which
 * default to the MariaDB on this machine.
 */
public class DB {

    private static Connection connect(String pDB) throws SQLException {
        return DriverManager.getConnection(System.getProperty("db.url", "jdbc:mariadb://localhost:3306/") + pDB,
                System.getProperty("db.user", "root"), System.getProperty("db.password", ""));
    }

    private static PreparedStatement prepare(Connection pConnection, String pSQL, Object... pParams) throws SQLException {
        PreparedStatement tStatement = pConnection.prepareStatement(pSQL);
        for (int i = 0; i < pParams.length; i++) {
            tStatement.setObject(i + 1, pParams[i]);
        }
        return tStatement;
    }

    /**
     * Gives one object per row, keyed by column label; NULL columns are left out, as put drops a
     * null value.
     */
    public static LinkedList<JSONObject> executeQuery(String pDB, String pSQL, Object... pParams) throws SQLException {
        LinkedList<JSONObject> tRows = new LinkedList<>();
        try (Connection tConnection = connect(pDB);
             PreparedStatement tStatement = prepare(tConnection, pSQL, pParams);
             ResultSet tResult = tStatement.executeQuery()) {
            ResultSetMetaData tMeta = tResult.getMetaData();
            while (tResult.next()) {
                JSONObject tRow = new JSONObject();
                for (int i = 1; i <= tMeta.getColumnCount(); i++) {
                    tRow.put(tMeta.getColumnLabel(i), tResult.getObject(i));
                }
                tRows.add(tRow);
            }
        }
        return tRows;
    }

    public static int executeUpdate(String pDB, String pSQL, Object... pParams) throws SQLException {
        try (Connection tConnection = connect(pDB);
             PreparedStatement tStatement = prepare(tConnection, pSQL, pParams)) {
            return tStatement.executeUpdate();
        }
    }
}
