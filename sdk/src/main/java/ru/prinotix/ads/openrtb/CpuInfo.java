/*
 * Reads CPU facts from the Linux sysfs tree for the device description. The speed comes from one
 * file and falls back to 0 on any read or parse problem. The core count comes from a directory
 * listing and falls back to the VM's processor count.
 */
package ru.prinotix.ads.openrtb;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.regex.Pattern;

import ru.prinotix.ads.AdsLog;

/**
 * Facts about the device's CPU that Device reports in its extension. Both are read anew on each
 * call.
 */
class CpuInfo {
	
	private static final String CPU_DIR = "/sys/devices/system/cpu/";
	/**
	 * Holds the highest frequency of the first core, in kHz.
	 */
	private static final String MAX_FREQ_FILE = CPU_DIR + "cpu0/cpufreq/cpuinfo_max_freq";
	/**
	 * Matches the per-core entries "cpu0", "cpu1"..., not "cpufreq" or "cpuidle".
	 */
	private static final Pattern CORE_NAME = Pattern.compile("cpu[0-9]+");
	
	private CpuInfo() {
	}
	
	/**
	 * Get the highest clock speed of the first CPU core.
	 * 
	 * @return The speed in kHz, as the file holds it (the unit of Device's slow-CPU rule), or 0
	 * when it is unknown (the file is missing, unreadable or holds no number).
	 */
	static long getCpuSpeedKHz() {
		BufferedReader reader = null;
		try {
			// FileReader throws FileNotFoundException, an IOException, when the file is absent,
			// which leads to the 0 result below.
			reader = new BufferedReader(new FileReader(MAX_FREQ_FILE));
			String line = reader.readLine();
			if (line == null) {
				return 0;
			}
			// trim drops the trailing newline, so a line "1800000\n" gives 1800000 kHz.
			long kHz = Long.parseLong(line.trim());
			// A zero or negative value is reported as unknown, the same as a missing file.
			return kHz > 0 ? kHz : 0;
		} catch (IOException e) {
			AdsLog.d("CPU speed is unknown: " + e);
			return 0;
		} catch (NumberFormatException e) {
			AdsLog.d("CPU speed is unknown: " + e);
			return 0;
		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException e) {
					// Nothing is left to read, so a failed close is harmless.
				}
			}
		}
	}
	
	/**
	 * Get the number of CPU cores.
	 * 
	 * @return The number of cores the system lists under /sys/devices/system/cpu (offline ones
	 * included), or the number available to the VM when that directory cannot be listed. At least
	 * 1.
	 */
	static int getCoresCount() {
		// listFiles returns null when the directory is missing or cannot be read.
		File[] entries = new File(CPU_DIR).listFiles();
		int count = 0;
		if (entries != null) {
			for (File entry : entries) {
				// Only full-name matches count. With entries cpu0, cpu1, cpufreq and online the
				// count is 2.
				if (CORE_NAME.matcher(entry.getName()).matches()) {
					count++;
				}
			}
		}
		if (count == 0) {
			count = Runtime.getRuntime().availableProcessors();
		}
		return Math.max(count, 1);
	}
}
