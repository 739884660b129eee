CREATE DATABASE IF NOT EXISTS payment;

CREATE TABLE IF NOT EXISTS payment.auto_backup_config (
    id INT AUTO_INCREMENT PRIMARY KEY,
    target_description VARCHAR(100) NOT NULL,
    crontab VARCHAR(100),
    backup_type VARCHAR(50) NOT NULL,
    backup_config TEXT NOT NULL,
    status TINYINT NOT NULL DEFAULT 1
);
