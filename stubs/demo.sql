-- A project of alice's that the staff group may read, for the example (examples/TaskExample.java).
DELETE FROM prg_projects_read WHERE rightsid = 1;
REPLACE INTO prg_projects (intfield01, intfield06, user_right, field01, creating_date, changing_date) VALUES (1, 1, 'alice', 'Intranet relaunch', NOW(), NOW());
INSERT INTO prg_projects_read (rightsid, gid) VALUES (1, 'staff');
