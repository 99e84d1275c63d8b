-- Module rights of the users in the stand-in directory (directory.ldif).
REPLACE INTO usr_general_rights (login, task_r, proj_r) VALUES ('alice', 'y', 'y'), ('bob', 'y', 'n'), ('carol', 'n', 'y');
