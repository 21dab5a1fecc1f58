# Piece of the phone stand-in (sourced by stubs/device/run): the phone's log buffer, the file
# /data/log/main that stubs/bin/logcat prints and empties, with a few lines of a booted phone.
mkdir -p $PHONE/data/log
cat > $PHONE/data/log/main <<'LOG'
12-16 07:00:01.100 I/ActivityManager(  212): Start proc com.android.settings for activity com.android.settings/.Settings: pid=1123 uid=1000 gids={3003}
12-16 07:00:01.250 D/dalvikvm( 1123): GC_CONCURRENT freed 312K, 48% free 2936K/5639K, external 0K/0K, paused 2ms+2ms
12-16 07:00:02.010 W/InputManagerService(  212): Window already focused, ignoring focus gain
12-16 07:00:02.400 V/Settings( 1123): onResume
12-16 07:00:03.700 E/AndroidRuntime( 1123): FATAL EXCEPTION: main
12-16 07:00:03.900 I/ActivityManager(  212): Process com.android.settings (pid 1123) has died.
LOG
