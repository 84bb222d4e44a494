-- JDJ exam score query (conf/examples/jdj.xml): the stored procedures the gateway calls and sample
-- rows, for MariaDB. Load it into the example database:
--   mariadb -h 127.0.0.1 -u zalrelia -pzalrelia zalrelia < conf/examples/jdj.sql
-- Every statement is a single statement (no DELIMITER needed); loading it again starts afresh.
--
-- {call queryGKCJ(exam number, query type)} returns one row: status ('0' found, '1' unknown
-- number, '2' query type other than '4'), the number, the type, the number found, then the scores:
-- chinese, math, foreign language, comprehensive, total, bonus.
-- {call queryGKDA(exam number, query type)} returns one row: the number, the type, status (as
-- above), the number found, then the archive: status ('0' not sent, '1' sent, '2' provisionally
-- admitted, '3' admitted), date, college code and name, major code and name, reason code and name.
-- jdj_kaohao (kaohao, xingming) is the name table: xingming holds the name as GB2312 bytes in a
-- latin1 column; the reply names the examinee by it.

DROP TABLE IF EXISTS jdj_grade;
DROP TABLE IF EXISTS jdj_archive;
DROP TABLE IF EXISTS jdj_kaohao;
DROP PROCEDURE IF EXISTS queryGKCJ;
DROP PROCEDURE IF EXISTS queryGKDA;

CREATE TABLE jdj_grade (
    exam_no         VARCHAR(16) NOT NULL PRIMARY KEY,
    chinese         INT NOT NULL,
    math            INT NOT NULL,
    foreign_lang    INT NOT NULL,
    comprehensive   INT NOT NULL,
    total           INT NOT NULL,
    bonus           INT NOT NULL
);

CREATE TABLE jdj_archive (
    exam_no         VARCHAR(16) NOT NULL PRIMARY KEY,
    archive_status  CHAR(1) NOT NULL,
    archive_date    DATE,
    college_code    VARCHAR(8),
    college_name    VARCHAR(64),
    major_code      VARCHAR(8),
    major_name      VARCHAR(64),
    reason_code     VARCHAR(8),
    reason_name     VARCHAR(64)
);

CREATE TABLE jdj_kaohao (
    kaohao          VARCHAR(16) NOT NULL PRIMARY KEY,
    xingming        VARCHAR(32) CHARACTER SET latin1
);

INSERT INTO jdj_grade VALUES ('12345678', 118, 135, 126, 241, 620, 10);
INSERT INTO jdj_grade VALUES ('87654321', 101, 99, 112, 198, 510, 0);

INSERT INTO jdj_archive VALUES ('12345678', '3', '2003-07-25', '10001', 'Peking University', '080901', 'Computer Science', NULL, NULL);
INSERT INTO jdj_archive VALUES ('87654321', '1', '2003-07-20', '10003', 'Tsinghua University', '080601', 'Electrical Engineering', NULL, NULL);

-- 12345678 is named (GB2312 bytes D5C5 C8FD), 87654321 is not
INSERT INTO jdj_kaohao VALUES ('12345678', X'D5C5C8FD');

CREATE PROCEDURE queryGKCJ(IN number VARCHAR(16), IN kind VARCHAR(4))
    SELECT CASE WHEN g.exam_no IS NULL THEN '1' WHEN kind <> '4' THEN '2' ELSE '0' END AS status,
           number, kind, g.exam_no,
           g.chinese, g.math, g.foreign_lang, g.comprehensive, g.total, g.bonus
    FROM (SELECT 1) AS request LEFT JOIN jdj_grade AS g ON g.exam_no = number;

CREATE PROCEDURE queryGKDA(IN number VARCHAR(16), IN kind VARCHAR(4))
    SELECT number, kind,
           CASE WHEN a.exam_no IS NULL THEN '1' WHEN kind <> '4' THEN '2' ELSE '0' END AS status,
           a.exam_no, a.archive_status, a.archive_date,
           a.college_code, a.college_name, a.major_code, a.major_name, a.reason_code, a.reason_name
    FROM (SELECT 1) AS request LEFT JOIN jdj_archive AS a ON a.exam_no = number;
