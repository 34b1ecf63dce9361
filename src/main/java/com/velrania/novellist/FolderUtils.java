/*
 * Reports the total, free and used space of the filesystem that holds a path, using StatFs, and
 * formats byte counts as short B, KB, MB or GB strings. One lazily created instance is shared and
 * keeps the Context from the first getInstance call.
 */
package com.velrania.novellist;

import android.content.Context;
import android.os.StatFs;

import java.io.File;

public class FolderUtils {
	private static FolderUtils utils = null;

	private Context context;

	private FolderUtils(Context context) {
		this.context = context;
	}

	/**
	 * Later calls return the first instance unchanged; their context argument is ignored.
	 */
	public static FolderUtils getInstance(Context context) {
		if (utils == null) {
			utils = new FolderUtils(context);
		}
		return utils;
	}

	public long folderTotalSize(File pathFile) {
		StatFs statfs = new StatFs(pathFile.getPath());
		long nTotalBlocks = statfs.getBlockCount();
		long nBlockSize = statfs.getBlockSize();

		// Block counts are held in longs before multiplying, so the product does not overflow int
		// on large volumes.
		long nSDTotalSize = nTotalBlocks * nBlockSize;
		return nSDTotalSize;
	}

	public long folderFreeSize(File pathFile) {
		StatFs statfs = new StatFs(pathFile.getPath());

		long nBlockSize = statfs.getBlockSize();
		long nAvailableBlocks = statfs.getAvailableBlocks();

		long nSDFreeSize = nAvailableBlocks * nBlockSize;
		return nSDFreeSize;
	}

	public long folderUsedSize(File pathFile) {
		StatFs statfs = new StatFs(pathFile.getPath());

		long nTotalBlocks = statfs.getBlockCount();
		long nBlockSize = statfs.getBlockSize();
		long nAvailableBlocks = statfs.getAvailableBlocks();

		long nSDFreeSize = nAvailableBlocks * nBlockSize;
		long nSDTotalSize = nTotalBlocks * nBlockSize;
		// Available blocks exclude the blocks reserved for root, so this "used" figure counts
		// reserved space too.
		return nSDTotalSize - nSDFreeSize;
	}

	/**
	 * Uses 1024 steps: 1536 gives 1.5KB, and 5,000,000 gives 4.768… MB, which convert cuts to
	 * "4.76MB".
	 */
	protected String byteFormat(long bytes) {
		String unit = "B";
		double doubleByte;
		long KB = 1024;
		if (bytes < KB) {
			doubleByte = bytes;
		} else if (bytes < KB * KB) {
			doubleByte=(double)bytes / KB;
			unit = "KB";
		} else if (bytes < KB * KB * KB) {
			doubleByte=(double)bytes / KB / KB;
			unit = "MB";
		} else {
			doubleByte=(double)bytes / KB / KB / KB;
			unit = "GB";
		}
		return convert(doubleByte) + unit;
	}

	/**
	 * Truncates, never rounds: an integer part of four digits drops the decimals ("1000.5" becomes
	 * "1000"), otherwise at most four characters are kept, and a trailing dot is removed ("512.0"
	 * becomes "512").
	 */
	private String convert(double doubleByte) {
		String pointer = ".";
		String returnStr = String.valueOf(doubleByte);
		
		if (returnStr.contains(pointer)) {
			int index = returnStr.indexOf(pointer);
			if (index > 3) {
				returnStr = returnStr.substring(0, index);
			} else if (returnStr.length() > 4) {
				returnStr = returnStr.substring(0, 4);
				if (returnStr.endsWith(pointer)) {
					returnStr = returnStr.replace(pointer, "");
				}
			}
		}
		return returnStr;
	}
}
