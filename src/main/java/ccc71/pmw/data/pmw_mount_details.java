package ccc71.pmw.data;

import java.util.ArrayList;

public class pmw_mount_details {

	private ArrayList<String> mount_points = new ArrayList<String>();
	
	public pmw_mount_details() {
		initialize();
	}
 
	public String[] getMountPoints() {
		return this.mount_points.toArray(new String[0]);
	}

	public boolean contains(String path) {
		return this.mount_points.contains(path);
	}
	
	private void initialize() {
		//load mount points
		pmw_command_runner mount_retriever = new pmw_command_runner("mount" , null, false, null, false, false); 
		this.mount_points = mount_retriever.getOutput();
		//keep mount point only, dropping the lines that give none
		int N = this.mount_points.size();
		for (int i = N - 1; i >= 0; i--) {
			String mnt = this.mount_points.get(i);
			String [] mnt_data = mnt.split(" +");
			if (mnt_data.length < 2) {
				this.mount_points.remove(i);
				continue;
			}
			
			//MUST get device mount point and not device itself
			String mnt_point = null;
			if (mnt_data[1].equals("on"))
				mnt_point = mnt_data[2]; //mount data with format "device" "on" "mount point" e.g. /dev/block/vold/179:13 on /acct
			else
				mnt_point = mnt_data[1]; //mount data with format "device" "mount point" "type" e.g. /dev/block/vold/179:0 /mnt/sdcard vfat ...
			if (!mnt_point.contains("/.")) //cannot read disk status of /.android_secure
				this.mount_points.set(i, mnt_point);
			else
				this.mount_points.remove(i);
		}
	}
	
}
