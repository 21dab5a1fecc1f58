# Piece of the phone stand-in (sourced by stubs/device/run): the files that the boot-time settings
# touch, plain files that read back what is written: the first flash card's I/O scheduler and
# read-ahead under /sys/block, the low memory killer's minfree and adj under /sys/module, the
# apps' folder /data/app, and a stand-in /proc/sys at $PHONE/proc/sys for stubs/bin/sysctl (not
# bound: this machine's /proc/sys stays untouched). /system takes the app's /system/cpu_protection
# and /system/cpu_failed markers, which a fresh phone has not.
mounts="$mounts /sys/block /sys/module"
q=$PHONE/sys/block/mmcblk0/queue
mkdir -p $q $PHONE/sys/module/lowmemorykiller/parameters $PHONE/data/app
echo "noop deadline [cfq]" > $q/scheduler
echo 128 > $q/read_ahead_kb
echo "1536,2048,4096,5120,5632,6144" > $PHONE/sys/module/lowmemorykiller/parameters/minfree
echo "0,1,2,4,7,15" > $PHONE/sys/module/lowmemorykiller/parameters/adj
mkdir -p $PHONE/proc/sys/vm $PHONE/proc/sys/net/ipv4 $PHONE/proc/sys/kernel
echo 60 > $PHONE/proc/sys/vm/swappiness
echo 100 > $PHONE/proc/sys/vm/dirty_expire_centisecs
printf '4096\t87380\t4194304\n' > $PHONE/proc/sys/net/ipv4/tcp_rmem
printf '4096\t16384\t4194304\n' > $PHONE/proc/sys/net/ipv4/tcp_wmem
echo 32768 > $PHONE/proc/sys/kernel/pid_max
