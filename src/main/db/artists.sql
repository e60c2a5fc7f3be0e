-- Source of assets/databases/artists, the read-only artists database for the search box's
-- suggestions; build/resources.sh makes it with sqlite3. It holds the artists of the songs
-- that the stub lyrics server (stubs/lyricsserver/songs.tsv) serves.
PRAGMA user_version = 1;
CREATE TABLE artists (name TEXT NOT NULL);
INSERT INTO artists (name) VALUES
    ('Velvet Harbor'),
    ('Paper Comets'),
    ('Mira Solenne'),
    ('The Quiet Engines'),
    ('Dusty Lanterns');
