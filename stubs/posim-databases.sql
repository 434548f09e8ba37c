-- Stand-in POSIM databases (POSIM eVo's own database is not here): POSIM_Main
-- and posim_branch hold the tables POSIM Backup reads (dbversion, preferences,
-- backupLog) and a little ordinary data; inventory_archive is no POSIM database.

CREATE DATABASE POSIM_Main;
USE POSIM_Main;
CREATE TABLE dbversion (version int NOT NULL);
INSERT INTO dbversion VALUES (57);
CREATE TABLE preferences (pref_key varchar(64) NOT NULL PRIMARY KEY, pref_value varchar(255));
INSERT INTO preferences VALUES ('MAX_BACKUPS_TO_KEEP', '5');
CREATE TABLE backupLog (id int NOT NULL AUTO_INCREMENT PRIMARY KEY, start_time datetime,
	end_time datetime, file_path varchar(1024));
CREATE TABLE products (id int NOT NULL PRIMARY KEY, sku varchar(20), description varchar(100),
	price decimal(10,2));
INSERT INTO products VALUES (1, 'MUG-01', 'Coffee mug', 7.50), (2, 'TEE-M', 'T-shirt, medium', 15.00),
	(3, 'CARD-G', 'Owner''s gift card', 25.00);
CREATE TABLE sales (id int NOT NULL PRIMARY KEY, product_id int, quantity int, sold_at datetime);
INSERT INTO sales VALUES (1, 1, 2, '2026-11-02 10:15:00'), (2, 3, 1, '2026-11-03 16:40:00');
CREATE VIEW sales_total AS SELECT p.sku, SUM(s.quantity * p.price) AS total
	FROM sales s JOIN products p ON p.id = s.product_id GROUP BY p.sku;

CREATE DATABASE posim_branch;
USE posim_branch;
CREATE TABLE dbversion (version int NOT NULL);
INSERT INTO dbversion VALUES (57);
CREATE TABLE preferences (pref_key varchar(64) NOT NULL PRIMARY KEY, pref_value varchar(255));
CREATE TABLE backupLog (id int NOT NULL AUTO_INCREMENT PRIMARY KEY, start_time datetime,
	end_time datetime, file_path varchar(1024));
CREATE TABLE products (id int NOT NULL PRIMARY KEY, sku varchar(20), description varchar(100),
	price decimal(10,2));
INSERT INTO products VALUES (1, 'MUG-01', 'Coffee mug', 7.95);

CREATE DATABASE inventory_archive;
USE inventory_archive;
CREATE TABLE archived_items (id int NOT NULL PRIMARY KEY, description varchar(100));
INSERT INTO archived_items VALUES (1, 'Discontinued poster');
