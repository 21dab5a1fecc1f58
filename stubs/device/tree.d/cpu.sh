# Piece of the phone stand-in (sourced by stubs/device/run): a two-core phone's CPU files under
# /sys/devices/system/cpu, in the kernel's formats, plain files that read back what is written.
cpu=$PHONE/sys/devices/system/cpu
mounts="$mounts /sys/devices/system/cpu"
mkdir -p $cpu
echo "0-1" > $cpu/online
echo "" > $cpu/offline
for n in 0 1; do
	f=$cpu/cpu$n/cpufreq
	mkdir -p $f/stats $f/ondemand $f/conservative
	echo 1 > $cpu/cpu$n/online
	echo "245760 368640 768000 1024000 1200000" > $f/scaling_available_frequencies
	echo "ondemand conservative interactive performance powersave userspace" > $f/scaling_available_governors
	echo ondemand > $f/scaling_governor
	echo 768000 > $f/scaling_cur_freq
	echo 768000 > $f/cpuinfo_cur_freq
	echo 245760 > $f/scaling_min_freq
	echo 1200000 > $f/scaling_max_freq
	echo 245760 > $f/cpuinfo_min_freq
	echo 1200000 > $f/cpuinfo_max_freq
	printf '245760 52000\n368640 8100\n768000 20400\n1024000 3300\n1200000 12900\n' > $f/stats/time_in_state
	echo 50000 > $f/ondemand/sampling_rate
	echo 80 > $f/ondemand/up_threshold
	echo 0 > $f/ondemand/powersave_bias
	echo 50000 > $f/conservative/sampling_rate
	echo 80 > $f/conservative/up_threshold
	echo 20 > $f/conservative/down_threshold
done
echo 41 > $cpu/cpu0/cpufreq/cpu_temp
mkdir -p $PHONE/system/etc/init.d $PHONE/data/system $PHONE/sdcard/pmw
# The phone's shell, named by the first line of the app's helper programs.
mkdir -p $PHONE/system/bin
ln -s /bin/sh $PHONE/system/bin/sh
