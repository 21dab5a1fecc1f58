# Piece of the phone stand-in (sourced by stubs/device/run): a two-core phone's CPU files under
# /sys/devices/system/cpu, in the kernel's formats, plain files that read back what is written;
# cpu0's voltage table UV_mV_table is read as "<MHz>mhz: <mV> mV" lines and written as "v1 v2 ...":
# the su stand-in (stubs/bin/su) folds a write back into the read form, as the kernel shows it.
cpu=$PHONE/sys/devices/system/cpu
mounts="$mounts /sys/devices/system/cpu"
mkdir -p $cpu
echo "0-1" > $cpu/online
echo "" > $cpu/offline
for n in 0 1; do
	f=$cpu/cpu$n/cpufreq
	mkdir -p $f/stats $f/ondemand $f/conservative
	echo 1 > $cpu/cpu$n/online
	echo "200000 400000 800000 1000000 1200000" > $f/scaling_available_frequencies
	echo "ondemand conservative interactive performance powersave userspace" > $f/scaling_available_governors
	echo ondemand > $f/scaling_governor
	echo 800000 > $f/scaling_cur_freq
	echo 800000 > $f/cpuinfo_cur_freq
	echo 200000 > $f/scaling_min_freq
	echo 1200000 > $f/scaling_max_freq
	echo 200000 > $f/cpuinfo_min_freq
	echo 1200000 > $f/cpuinfo_max_freq
	printf '200000 52000\n400000 8100\n800000 20400\n1000000 3300\n1200000 12900\n' > $f/stats/time_in_state
	echo 50000 > $f/ondemand/sampling_rate
	echo 80 > $f/ondemand/up_threshold
	echo 0 > $f/ondemand/powersave_bias
	echo 50000 > $f/conservative/sampling_rate
	echo 80 > $f/conservative/up_threshold
	echo 20 > $f/conservative/down_threshold
done
mkdir -p $cpu/cpufreq/interactive
echo 80000 > $cpu/cpufreq/interactive/min_sample_time
echo 85 > $cpu/cpufreq/interactive/go_maxspeed_load
echo 41 > $cpu/cpu0/cpufreq/cpu_temp
printf '200mhz: 950 mV\n400mhz: 1000 mV\n800mhz: 1100 mV\n1000mhz: 1200 mV\n1200mhz: 1275 mV\n' > $cpu/cpu0/cpufreq/UV_mV_table
mkdir -p $PHONE/system/etc/init.d $PHONE/data/system $PHONE/sdcard/pmw
# The phone's shell, named by the first line of the app's helper programs.
mkdir -p $PHONE/system/bin
ln -s /bin/sh $PHONE/system/bin/sh
