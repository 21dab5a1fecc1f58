# Piece of the phone stand-in (sourced by stubs/device/run): the folders of the installed apps
# (/system/app, /data/app, /mnt/asec, /data/data, /data/dalvik-cache) with the package manager's
# lists, empty: a test installs its apps in Robolectric and puts their files here.
mounts="$mounts /mnt/asec"
mkdir -p $PHONE/system/app $PHONE/data/app $PHONE/mnt/asec $PHONE/data/data $PHONE/data/dalvik-cache $PHONE/data/system
touch $PHONE/data/system/packages.list $PHONE/data/system/pm.log
