-- The demo library that ships with the app (assets/demo_library.sqlite), in the Papers 2 layout
-- that PapersRefManager and PapersDatabaseLoader read. Rebuild it with:
--   rm -f src/main/assets/demo_library.sqlite
--   sqlite3 src/main/assets/demo_library.sqlite < src/main/sql/demo_library.sql
-- Its PDFs are served by the web stand-in from stubs/web/www.minolin.example/demo/<PDF.path>.

CREATE TABLE Publication(ROWID INTEGER PRIMARY KEY, uuid TEXT, title TEXT, attributed_title TEXT,
  bundle TEXT, bundle_string TEXT, label INTEGER, rating INTEGER, flagged INTEGER, keyword_string TEXT,
  citekey TEXT, citekey_base TEXT, canonical_title TEXT, doi TEXT, author_year_string TEXT,
  full_author_string TEXT, imported_date REAL, lastread_date REAL, type INTEGER,
  marked_deleted INTEGER, manuscript INTEGER, read_status INTEGER);
CREATE TABLE Keyword(ROWID INTEGER PRIMARY KEY, uuid TEXT, name TEXT, is_mine INTEGER);
CREATE TABLE KeywordItem(object_id INTEGER, keyword_id INTEGER);
CREATE TABLE PDF(object_id INTEGER, path TEXT, mime_type TEXT);
CREATE TABLE Author(standard_name TEXT, publication_count INTEGER, fullname TEXT);
CREATE TABLE Collection(ROWID INTEGER PRIMARY KEY, uuid TEXT, name TEXT, editable INTEGER, parent INTEGER, type INTEGER);
CREATE TABLE CollectionItem(object_id INTEGER, collection INTEGER);

INSERT INTO Publication VALUES
 (1, 'P-0001', 'Molecular structure of nucleic acids', NULL, NULL, 'Nature', 1, 5, 1, 'genetics, structure',
  NULL, 'Watson', NULL, '10.1038/171737a0', 'Watson and Crick (1953)', 'James D. Watson, Francis H. C. Crick',
  -1483228800, 600000000, 0, 0, 0, 0),
 (2, 'P-0002', 'On the electrodynamics of moving bodies', NULL, NULL, 'Annalen der Physik', 5, 4, 0, 'physics',
  NULL, 'Einstein', NULL, '10.1002/andp.19053221004', 'Einstein (1905)', 'Albert Einstein',
  -1500000000, 500000000, 0, 0, 0, 0),
 (3, 'P-0003', 'A mathematical theory of communication', NULL, NULL, 'Bell System Technical Journal', 3, 3, 1, 'information theory',
  NULL, 'Shannon', NULL, '10.1002/j.1538-7305.1948.tb01338.x', 'Shannon (1948)', 'Claude E. Shannon',
  -1400000000, 550000000, 400, 0, 0, 0),
 (4, 'P-0004', 'Computing machinery and intelligence', NULL, NULL, 'Mind', 0, 2, 0, 'computing, information theory',
  NULL, 'Turing', NULL, '', 'Turing (1950)', 'Alan M. Turing',
  -1300000000, 0, -1000, 0, 0, 0),
 (5, 'P-0005', 'Reading notes on the double helix', NULL, NULL, NULL, 4, 1, 0, 'genetics',
  NULL, NULL, NULL, NULL, 'Crick (2010)', 'Francis H. C. Crick',
  -1200000000, 620000000, 0, 0, 0, 0),
 (6, 'P-0006', 'Deep residual learning for image recognition', NULL, NULL, 'CVPR', 2, 5, 0, 'computing',
  NULL, 'He', NULL, '10.1109/CVPR.2016.90', 'He et al. (2016)', 'Kaiming He, Xiangyu Zhang, Shaoqing Ren, Jian Sun',
  -1100000000, 610000000, 0, 0, 0, 0),
 (8, 'P-0008', 'A deleted paper', NULL, NULL, 'Nowhere', 0, 0, 0, NULL, NULL, NULL, NULL, NULL, 'Nobody (2000)', 'Nobody',
  -1000000000, 0, 0, 1, 0, 0);

INSERT INTO Keyword VALUES (1, 'K-1', 'Genetics', 1), (2, 'K-2', 'Physics', 1), (3, 'K-3', 'Information theory', 1),
 (4, 'K-4', 'Computing', 1), (5, 'K-5', 'Not mine', 0);
INSERT INTO KeywordItem VALUES (1, 1), (5, 1), (2, 2), (3, 3), (4, 3), (4, 4), (6, 4), (1, 5);

INSERT INTO PDF VALUES
 (1, 'Library.papers2/Files/watson1953.pdf', 'application/pdf'),
 (2, 'Library.papers2/Files/einstein1905.pdf', 'application/pdf'),
 (3, 'Library.papers2/Files/shannon1948.pdf', 'application/pdf'),
 (5, 'Library.papers2/Notes/helix_notes.html', 'application/vnd.mekentosj.papers3.html'),
 (6, 'Library.papers2/Files/he2016.pdf', 'application/pdf');

INSERT INTO Author VALUES ('Crick, F', 2, 'Francis H. C. Crick'), ('Einstein, A', 1, 'Albert Einstein'),
 ('He, K', 1, 'Kaiming He'), ('Shannon, C', 1, 'Claude E. Shannon'), ('Turing, A', 1, 'Alan M. Turing'),
 ('Watson, J', 1, 'James D. Watson'), ('Nobody', 0, 'Nobody');

INSERT INTO Collection VALUES (1, 'C-1', 'COLLECTIONS', 0, NULL, 0), (2, 'C-2', 'Classics', 1, 1, 0),
 (3, 'C-3', 'Biology', 1, 2, 0), (4, 'C-4', 'Reading list', 1, 1, 0);
INSERT INTO CollectionItem VALUES (2, 2), (3, 2), (4, 2), (1, 3), (5, 3), (6, 4), (4, 4);
