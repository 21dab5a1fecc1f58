/*
 * Supplies the two pmw_boot_control hooks: createScript appends fixed shell commands to the
 * inherited shCommand prefix, and getFileScript gives the init.d path where that script belongs.
 */
package ccc71.pmw.control;

import android.util.Log;

/**Boot script that remounts the file systems without auto_da_alloc,
 * zipaligns the installed apps and vacuums the databases under /data.
 */
public class pmw_app_booster extends pmw_boot_control {
 
	private static String appBoostFileScript = "/system/etc/init.d/99pmwappbooster";

    @Override
    protected String createScript() {
        String buffer = null;
        try {
            // Each APK is checked with zipalign -c, and exit status 1 triggers the rewrite. The
            // aligned copy is written to /cache, copied back over the original with -p keeping its
            // attributes, then deleted. An APK is replaced only if that copy exists. Afterwards
            // every .db file found under /data is vacuumed with sqlite3.
            buffer = shCommand +
                "mount -o remount,noauto_da_alloc /system /system\n"+
                "mount -o remount,noauto_da_alloc /data /data\n"+
                "mount -o remount,noauto_da_alloc /cache /cache\n\n"+
                "for apk in /data/app/*.apk ; do\n"+
                "  zipalign -c 4 $apk;\n"+
                "  ZIPCHECK=$?;\n"+
                "  if [ $ZIPCHECK -eq 1 ]; then\n"+
                "    echo ZipAligning $(basename $apk);\n"+
                "    zipalign -f 4 $apk /cache/$(basename $apk);\n"+
                "    if [ -e /cache/$(basename $apk) ]; then\n"+
                "      cp -f -p /cache/$(basename $apk) $apk;\n"+
                "      rm /cache/$(basename $apk);"+
                "\n    fi;\n"+
                "  fi;\n"+
                "done;\n\n"+
                "for i in \\\n"+
                "  `find /data -iname \"*.db\"`\n"+
                "  do \\\n"+
                "    sqlite3 $i 'VACUUM;';\n"+
                "  done\n\n";
        } catch (Exception e) {
            // On failure buffer stays null, so null is returned.
            Log.e("process_monitor_widget", "Failed to read source script: " + e);
        } 
        return buffer;
    }
    
    @Override
    protected String getFileScript() {
        return appBoostFileScript;
    }

}
