CREATE TABLE android_metadata (locale TEXT);
