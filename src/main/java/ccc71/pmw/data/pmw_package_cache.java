/*
 * Caches installed apps' display names, icons and backup records in memory and in a shared SQLite
 * database with the tables "names", "icons" and "backups". All caches, the database and the helper
 * are static, so every instance shares them; the constructor opens the database for the first live
 * instance and finalize closes it and clears the name and icon caches when the last one goes. Each
 * lookup checks its in-memory map first and then the database, and the ApplicationInfo overloads
 * also fall back to the PackageManager and store what they find. The name and backup maps are
 * filled in one full-table read on first use, and later writes update map and table together.
 */
package ccc71.pmw.data;

import android.content.ContentValues;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.Log;

import ccc71.pmw.data.db.pmw_db_helper;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;

public class pmw_package_cache {
    /**
     * Per instance, used for the label, icon and version lookups that fall back past the cache.
     */
    private PackageManager pm;

    /**
     * Column names shared by the three tables; the package name is the key column in each.
     */
    private static final String KEY_PKG_NAME = "package"; 
    private static final String KEY_NAME = "name";
    private static final String KEY_ICON = "icon";
    
    private static final String KEY_DEST = "dest";
    private static final String KEY_VERSION = "version";
    private static final String KEY_VERSION_CODE = "code";
    
    /**
     * Null when the database could not be opened or has been closed; every database path checks
     * this and then serves only the in-memory maps.
     */
    private static SQLiteDatabase db;
    private static pmw_db_helper DBHelper;
    private static Integer lock_count = new Integer(0);

    /**
     * Null means "not loaded yet"; getNameFromDB fills it from the whole "names" table on first
     * use.
     */
    private static HashMap<String, String> packageNames = null;
    private static HashMap<String, Drawable> packageDrawables = new HashMap<String, Drawable>();
    /**
     * Built lazily by getBackupData from the whole "backups" table and never cleared by finalize.
     */
    private static HashMap<String, pmw_backup_data> packageBackups = null;

    public pmw_package_cache(Context ctx, PackageManager pm) {
        this.pm = pm;
        
        // lock_count counts live instances. Only the first one opens the database, and only if no
        // helper is left over from before. The class is the lock, as lock_count is replaced by
        // each count.
        synchronized(pmw_package_cache.class) {
            if (lock_count == 0) {
                Log.d("process_monitor_widget", "Opening cache database");
                
                if (DBHelper==null) {
                    DBHelper = new pmw_db_helper(ctx);
                    try {
                        db = DBHelper.getWritableDatabase();
                    } catch(Exception e) {
                        Log.e("process_monitor_widget", "Failed loading package database!");
                    }
                }
            }
            // Counted even when opening the database failed, so finalize still balances it.
            lock_count++;
        }
    }
    
    @Override
    public void finalize() {
        synchronized(pmw_package_cache.class) {
            // Runs when the garbage collector reclaims an instance, so the shared database stays
            // open while any instance is still reachable.
            lock_count--;
            
            if (lock_count == 0) {
                Log.d("process_monitor_widget", "Closing cache database");

                if (packageNames != null) {
                    packageNames.clear();
                    packageNames = null;
                }
                // The icon map is only emptied, not set to null, because getDrawableFromDB reads
                // it without a null check.
                if (packageDrawables != null) packageDrawables.clear();
                if (db != null) {
                    db.close();
                    db = null;
                }
                if (DBHelper != null) {
                    DBHelper.close();
                    DBHelper = null;
                }
            }
        }
        
        System.gc();
    }

    /**
     * Returns the cached record for the package, or null if it has none or the table could not be
     * read; the first call loads every row at once.
     */
    public pmw_backup_data getBackupData(String package_name) {
        if (packageBackups== null) {
            packageBackups = new HashMap<String, pmw_backup_data>();

            if (db == null) {
                return null;
            }
            
            try {
                Cursor c = db.query("backups", new String[] { KEY_PKG_NAME, KEY_NAME, KEY_DEST, KEY_VERSION, KEY_VERSION_CODE }, null, null, null, null, null);
                if (c!= null) {
                    while (c.moveToNext()) {
                        pmw_backup_data bd = new pmw_backup_data();
                        String pkg_name = c.getString(c.getColumnIndex(KEY_PKG_NAME));
                        bd.name = c.getString(c.getColumnIndex(KEY_NAME));
                        bd.destination = c.getString(c.getColumnIndex(KEY_DEST));
                        bd.version = c.getString(c.getColumnIndex(KEY_VERSION));
                        bd.code = c.getInt(c.getColumnIndex(KEY_VERSION_CODE));
                           
                        // A later row for the same package replaces an earlier one in the map.
                        packageBackups.put(pkg_name, bd);
                    }
                    c.close();
                }
            } catch(Exception e) {
                Log.e("process_monitor_widget", "Failed loading package backup " + package_name, e);
                return null;
            }
        }
        
        return packageBackups.get(package_name);
    }
    
    public void setBackupData(String package_name, pmw_backup_data bd) {
        if (db != null) {
            // Called first so the backup map is loaded and the choice between an update and an
            // insert reflects the table.
            pmw_backup_data existing_bd = getBackupData(package_name);
            if (existing_bd != null) {
                 try {
                    ContentValues cv = new ContentValues();
                    cv.put(KEY_PKG_NAME, package_name);
                    cv.put(KEY_NAME, bd.name);
                    cv.put(KEY_DEST, bd.destination);
                    cv.put(KEY_VERSION, bd.version);
                    cv.put(KEY_VERSION_CODE, bd.code);
                    
                    db.update("backups", cv, KEY_PKG_NAME + " = ?", new String[] { package_name });
                    // The map is updated only after the database call, so a failed write leaves
                    // the map unchanged.
                    packageBackups.put(package_name, bd);
                 } catch(Exception e) {
                     Log.e("process_monitor_widget", "Failed to update backup information", e);
                 }
           } else {
                try {
                   ContentValues cv = new ContentValues();
                   cv.put(KEY_PKG_NAME, package_name);
                   cv.put(KEY_NAME, bd.name);
                   cv.put(KEY_DEST, bd.destination);
                   cv.put(KEY_VERSION, bd.version);
                   cv.put(KEY_VERSION_CODE, bd.code);
                   db.insert("backups", null, cv);
                   packageBackups.put(package_name, bd);
                } catch(Exception e) {
                    Log.e("process_monitor_widget", "Failed to save backup information", e);
                }
            }  
        }
    }
    
    public void deleteBackupData(String package_name) {
        if (db != null) {
            pmw_backup_data existing_bd = getBackupData(package_name);
            if (existing_bd != null) db.delete("backups", KEY_PKG_NAME + " = ?", new String[] { package_name });
            // The map entry is removed even when the table had no row for the package.
            packageBackups.remove(package_name);
        }
    }

    /**
     * Refreshes a package's backup record from the PackageManager; an existing cached record is
     * changed in place, so its name stays as it was.
     */
    public void updateBackupData(ApplicationInfo ai)
    {
        pmw_backup_data pbd = getBackupData(ai.packageName);
        if (pbd == null) {
            pbd = new pmw_backup_data();
            pbd.name = pm.getApplicationLabel(ai).toString();
        }
        
        // If the package cannot be found, version and code keep their old values, or stay unset
        // for a new record.
        try {
            final PackageInfo pi = pm.getPackageInfo(ai.packageName, 0);
            pbd.version = pi.versionName;
            pbd.code = pi.versionCode;
        } catch (Exception e) {}
            
        // Prefers sourceDir and falls back to publicSourceDir only when sourceDir is null.
        pbd.destination = ai.sourceDir != null ? ai.sourceDir : ai.publicSourceDir;
            
        Log.d("process_monitor_widget", "Updating/Setting app " + ai.packageName + " = " + pbd.name + " / "  + pbd.destination + " / " + pbd.version + " / " + pbd.code);
        setBackupData(ai.packageName, pbd);
    }
      
    /**
     * Looks in memory, then the "icons" table, then asks the PackageManager, storing a newly
     * loaded icon in both caches; returns null on any failure.
     */
    public Drawable getIcon(ApplicationInfo ai) {
        Drawable d = null;
        try {
            d = getDrawableFromDB(ai.packageName);
            if (d == null) { 
                d = pm.getApplicationIcon(ai);
                if (d != null) setDrawableToDB(ai.packageName, d);
            }
            return d;
        } catch(Exception e) {
            d = null;
        } catch (Error e) {
            Log.e("process_monitor_widget", "Failed to create drawable from APK " + ai.packageName + " in DB" , e);
            System.gc();            
            d = null;
        }
        
        return d;
    }

    /**
     * Only consults the caches; unlike the ApplicationInfo overload it never asks the
     * PackageManager, so an app not yet cached gives null.
     */
    public Drawable getIcon(String pkg_name) { 
        try {
            return getDrawableFromDB(pkg_name);
        } catch(Exception e) {}
        
        return null;
    }
    
    public String getName(String pkg_name) {
        return getNameFromDB(pkg_name);
    }

    /**
     * Name order: cached name, then application label, then ApplicationInfo.name, then the package
     * name, so the result is non-null unless the label's toString returns null; the resolved name
     * is cached and stored.
     */
    public String getName(ApplicationInfo ai) { 
        String name = getNameFromDB(ai.packageName);
        if (name == null) {
            CharSequence nameCS = pm.getApplicationLabel(ai);
            if (nameCS != null) {
                name = nameCS.toString(); 
                if (name == null) {
                    if (ai.name != null) name = ai.name;
                    else name = ai.packageName;
                }
            } else {
                if (ai.name != null) name = ai.name;
                else name = ai.packageName;
             }
            // getNameFromDB above has already created packageNames whenever db is open, which
            // setNameToDB relies on when it adds to the map.
            setNameToDB(ai.packageName, name);
        }

        return name;
    }

    /**
     * Loads one icon per call by package name, decodes the stored PNG bytes into a bitmap and
     * keeps the result in the memory map for later calls.
     */
    private Drawable getDrawableFromDB(String package_name) { 
        Drawable d = packageDrawables.get(package_name);
        if (d == null) {
            if (db == null) return null;

            try {
                Cursor c = db.query("icons", new String[] { KEY_ICON }, KEY_PKG_NAME + " = ?", new String[] { package_name }, null, null, null);
                if (c!= null) {
                    if (c.moveToFirst()) { 
                        byte[] bmpArray = c.getBlob(c.getColumnIndex(KEY_ICON));
                        Bitmap bm = BitmapFactory.decodeByteArray(bmpArray, 0, bmpArray.length);
                        d = new BitmapDrawable(bm); 
                        packageDrawables.put(package_name, d);
                    }
                    c.close();
                }
            } catch(Exception e) {
                Log.w("process_monitor_widget", "Failed loading package drawable " + package_name);
                // Any exception, such as a decode failure, yields null and leaves nothing in the
                // memory map.
                return null;
            }
        }
        
        return d;
    }

    /**
     * The memory cache always gets the drawable; the database copy is written only for a
     * BitmapDrawable, since the cast fails for other kinds and that exception is swallowed.
     */
    private void setDrawableToDB(String package_name, Drawable d) { 
        packageDrawables.put(package_name, d);
        
        if (db != null) {
            try {
                Bitmap bitmap = ((BitmapDrawable) d).getBitmap();
                if (bitmap != null) {
                    ByteArrayOutputStream stream = new ByteArrayOutputStream();
                    // PNG is lossless, so the quality argument of 100 has no effect on the stored
                    // bytes.
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
                    byte[] bitmapdata = stream.toByteArray();
                    ContentValues cv = new ContentValues();
                    cv.put(KEY_PKG_NAME, package_name);
                    cv.put(KEY_ICON, bitmapdata);
                    db.insert("icons", null, cv);
                }
            } catch(Exception e) {
            }
        }
    }

    /**
     * Returns null without touching the map when the database is closed, so getName then resolves
     * the name from the PackageManager each time.
     */
    private String getNameFromDB(String package_name) { 
        if (db == null) return null;
        
        if (packageNames == null) {
            packageNames = new HashMap<String, String>();
            
            Cursor c = db.query("names", new String[] { KEY_PKG_NAME, KEY_NAME }, null, null, null, null, null);
            if (c!= null) {
                while (c.moveToNext()) {
                    packageNames.put(c.getString(c.getColumnIndex(KEY_PKG_NAME)), c.getString(c.getColumnIndex(KEY_NAME)));
                }
                c.close();
            }
        }
        
        return packageNames.get(package_name);
    }
    
    private void setNameToDB(String package_name, String name) {
        if (db != null) {
            try {
               ContentValues cv = new ContentValues();
               cv.put(KEY_PKG_NAME, package_name);
               cv.put(KEY_NAME, name);
               db.insert("names", null, cv);
               packageNames.put(package_name, name);
            } catch(Exception e) { }            
        }       
    }
}
