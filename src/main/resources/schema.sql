-- Tables of the task and project API and the template server (MariaDB).
-- Columns follow the name lists of OXTask and OXProject.

CREATE TABLE IF NOT EXISTS prg_tasks (
	creating_date DATETIME(3), created_from VARCHAR(64), changing_date DATETIME(3), changed_from VARCHAR(64),
	user_right VARCHAR(64), tid VARCHAR(64), order_crit VARCHAR(64),
	timestampfield01 DATETIME(3), timestampfield02 DATETIME(3), timestampfield03 DATETIME(3),
	intfield01 INT AUTO_INCREMENT PRIMARY KEY, intfield02 INT, intfield03 INT, intfield04 INT, intfield05 INT, intfield06 INT,
	field01 VARCHAR(255), field02 TEXT, field03 VARCHAR(255), field04 VARCHAR(255), field05 VARCHAR(255),
	field06 VARCHAR(255), field08 VARCHAR(255), field09 VARCHAR(255), field10 VARCHAR(255)
);
CREATE TABLE IF NOT EXISTS del_tasks LIKE prg_tasks;

CREATE TABLE IF NOT EXISTS prg_tasks_members (object_id INT NOT NULL, member_uid VARCHAR(64) NOT NULL, confirm CHAR(1));
CREATE TABLE IF NOT EXISTS del_tasks_members LIKE prg_tasks_members;
CREATE TABLE IF NOT EXISTS prg_tasks_notification (object_id INT NOT NULL, member_uid VARCHAR(64) NOT NULL, notification VARCHAR(64));
CREATE TABLE IF NOT EXISTS del_tasks_notification LIKE prg_tasks_notification;

-- Rights per rightsid (intfield06): a row grants a user (uid) or a group (gid).
CREATE TABLE IF NOT EXISTS prg_tasks_read (rightsid INT NOT NULL, uid VARCHAR(64), gid VARCHAR(64));
CREATE TABLE IF NOT EXISTS prg_tasks_mod LIKE prg_tasks_read;
CREATE TABLE IF NOT EXISTS del_tasks_read LIKE prg_tasks_read;

CREATE TABLE IF NOT EXISTS prg_projects (
	creating_date DATETIME(3), created_from VARCHAR(64), changing_date DATETIME(3), changed_from VARCHAR(64),
	user_right VARCHAR(64), sid VARCHAR(64), tid VARCHAR(64),
	timestampfield01 DATETIME(3), timestampfield02 DATETIME(3), timestampfield03 DATETIME(3),
	intfield01 INT AUTO_INCREMENT PRIMARY KEY, intfield02 INT, intfield03 INT, intfield04 INT, intfield05 INT, intfield06 INT,
	field01 VARCHAR(255), field02 TEXT, field03 VARCHAR(64), field04 VARCHAR(64), field05 VARCHAR(64),
	field06 VARCHAR(255), field08 VARCHAR(64), field09 VARCHAR(64)
);
CREATE TABLE IF NOT EXISTS prg_projects_read LIKE prg_tasks_read;
CREATE TABLE IF NOT EXISTS prg_projects_mod LIKE prg_tasks_read;

CREATE TABLE IF NOT EXISTS usr_general_rights (login VARCHAR(64) PRIMARY KEY, task_r CHAR(1), proj_r CHAR(1));
