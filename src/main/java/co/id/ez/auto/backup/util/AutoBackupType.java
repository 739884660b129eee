package co.id.ez.auto.backup.util;

import co.id.ez.auto.backup.handler.BackupFile;
import co.id.ez.auto.backup.handler.DailyTable;
import co.id.ez.auto.backup.type.AutoBackup;

/**
 * The backup types that a config row's backup_type names, each with its handler.
 */
public enum AutoBackupType {

    DailyTable(new DailyTable()),
    BackupFile(new BackupFile());

    private final AutoBackup mHandler;

    AutoBackupType(AutoBackup pHandler) {
        this.mHandler = pHandler;
    }

    public AutoBackup getHandler() {
        return mHandler;
    }

    /**
     * Gives the type whose name matches, ignoring case, or null when none does.
     */
    public static AutoBackupType parse(String pType) {
        for (AutoBackupType tType : values()) {
            if (tType.name().equalsIgnoreCase(pType)) {
                return tType;
            }
        }
        return null;
    }
}
