package co.id.ez.system.service;

import co.id.ez.auto.backup.AutoBackupScheduller;

/**
 * Stand-in for the maker's service host: it creates the auto backup service and runs it. Quartz's
 * threads then keep the process running and fire the scheduled jobs.
 */
public class ServiceHost {

    public static void main(String[] pArgs) {
        new AutoBackupScheduller().run();
    }
}
