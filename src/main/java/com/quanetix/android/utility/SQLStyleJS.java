/*
 * Copies a script blob named by the caller out of the "dt" table of a category's SQLite database
 * into a cache file js/<catCode>-<name> under the app data directory, and afterwards hands back
 * that file's path. The constructor does all the work at once: it finds the category's database
 * through CategoriesDB, reads the row only when the cache file is missing, and writes its "data"
 * column to disk. getFilePath then points at the same cached file. deleteJSDir clears a "js"
 * directory under the context's files directory, and processJSUrl splits a script URL on its
 * colons.
 */
package com.quanetix.android.utility;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.util.Log;

import com.quanetix.android.UBActivity;
import com.quanetix.android.category.CategoriesDB;
import com.quanetix.android.sync.SQLiteRec;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class SQLStyleJS {

    private String fileName;
    private File filesDir;

    // js file names take the format of cat code + "-" + name, such as:  3135-toc.js
    public SQLStyleJS(Context context, String catCode, String name) {
        // A catCode that is not a number leaves this at -1. The constructor then returns before
        // fileName and filesDir are set, so getFilePath can only be used after a successful run.
        int catCodei = -1;
        try {
            catCodei = Integer.parseInt(catCode);
        } catch (NumberFormatException e){
            Log.e("ub-sqlstylejs", e.toString());
        }
        if (catCodei == -1) return;

        Log.i("ub-sqlstylejs", "sqlstylejs catcode: " + catCodei);

        String dataDir = UBActivity.getDataDir(context);
        PropsLoader.getCreatorId(context);
        CategoriesDB catdb = CategoriesDB.getCategoriesDB(context);
        SQLiteRec sql = catdb.getSQLiteRec(catCodei);
        if (sql == null) return;

        SQLiteDatabase db = null;
        String dbName = dataDir + sql.getDBName();
        fileName = catCode + "-" + name;
        filesDir = new File(UBActivity.getDataDir(context));
        File jsFile = new File(filesDir, "js/" + fileName);

        Cursor cr = null;
        try {
            // The database is opened only when no cached copy exists and the database file is
            // present. An existing js file is therefore never overwritten. The flags are distinct
            // bits, so adding them combines them.
            if (!jsFile.exists() && new File(dbName).exists()) db =
                    SQLiteDatabase.openDatabase(dbName, null, SQLiteDatabase.NO_LOCALIZED_COLLATORS
                            + SQLiteDatabase.OPEN_READONLY);
            if (db != null) {
                cr = db.query("dt", new String[]{"*"}, "name=?", new String[]{name}, null, null,
                        null);
                // A name with no matching row gives a count of 0, and then no file is written.
                cr.moveToFirst();
                if (cr.getCount() > 0) {
                    byte[] data = cr.getBlob(cr
                            .getColumnIndexOrThrow("data"));
                    // FileOutputStream cannot create a missing parent directory, so js/ has to
                    // exist before the stream is opened.
                    new File(filesDir, "js/").mkdirs();
                    try (FileOutputStream fos = new FileOutputStream(jsFile)) {
                        fos.write(data);
                        fos.flush();
                    }
                }
            }
        } catch (SQLiteException e) {
            e.printStackTrace();

        } catch (FileNotFoundException e) {
            e.printStackTrace();

        } catch (IOException e) {
            e.printStackTrace();

        } catch (IllegalStateException e) {
            e.printStackTrace();

        } finally {
            // The cursor is closed before its database, on success and on every caught failure.
            if (cr != null) {
                cr.close();
            }
            if (db != null) {
                db.close();
            }
        }
    }

    // ubjs_(figch):chtitle_ch_0000037614_ubjs
    public static String[] processJSUrl(String url) {
        // For "ubjs_(figch):chtitle_ch_0000037614_ubjs" this returns two parts, "ubjs_(figch)" and
        // "chtitle_ch_0000037614_ubjs".
        return url.split(":");
    }

    // path of the cached js file, named cat code + "-" + name
    public String getFilePath() {
        return(filesDir.getPath() + "/js/" + fileName);
    }

    public static void deleteJSDir (Context ctx) {
        File filesDir = ctx.getFilesDir();
        File js = new File(filesDir, "js/");       // may be empty or non-existent
        UBActivity.deleteDir(js);
    }

} // SQLStyleJS
