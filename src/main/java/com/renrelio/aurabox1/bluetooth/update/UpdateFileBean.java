/*
 * Holds the description of one firmware update file in plain fields set and read through
 * accessors. fileSize and checkSum have setters only and are read back only by toString.
 */
package com.renrelio.aurabox1.bluetooth.update;

import com.renrelio.aurabox1.util.StringUtils;

/**
 * 升级文件的信息: 下载地址, 文件名, 版本, sha1, 大小, 校验和, 发给设备的升级信息
 */
public class UpdateFileBean {
	private String downloadUrl;
	private String fileName;
	private int version;
	private String sha1;
	private long fileSize;
	/**
	 * Can stay null; toString then prints "null" for it through StringUtils.getHex.
	 */
	private byte[] checkSum;
	private byte[] updateInfoData;

	public String getDownloadUrl() {
		return downloadUrl;
	}

	public void setDownloadUrl(String downloadUrl) {
		this.downloadUrl = downloadUrl;
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public int getVersion() {
		return version;
	}

	public void setVersion(int version) {
		this.version = version;
	}

	public String getSha1() {
		return sha1;
	}

	public void setSha1(String sha1) {
		this.sha1 = sha1;
	}

	public void setFileSize(long fileSize) {
		this.fileSize = fileSize;
	}

	public void setCheckSum(byte[] checkSum) {
		this.checkSum = checkSum;
	}

	public byte[] getUpdateInfoData() {
		return updateInfoData;
	}

	public void setUpdateInfoData(byte[] updateInfoData) {
		this.updateInfoData = updateInfoData;
	}

	@Override
	public String toString() {
		// Both byte arrays are printed as space-separated two-digit hex, for example {0x0A, 0xFF}
		// as "0A FF".
		return "UpdateFileBean [downloadUrl=" + downloadUrl + ", fileName=" + fileName + ", version=" + version
				+ ", sha1=" + sha1 + ", fileSize=" + fileSize + ", checkSum=" + StringUtils.getHex(checkSum)
				+ ", updateInfoData=" + StringUtils.getHex(updateInfoData) + "]";
	}
}
