/*
 * Fetches a firmware update description (download URL, SHA-1 and version, as JSON) over HTTP when
 * Wi-Fi is active, downloads the firmware into AuraBox/update on external storage and checks its
 * SHA-1. It then builds a 10-byte info block from the file (version, size and byte sum, each
 * little-endian) and starts the update service with an intent. The description lives in the static
 * fileBean and the whole file in the static fileBuffer, so the two background threads and all
 * callers share them. After that, callers read the file in 64-byte packets by order number, and
 * isOver reports the end of the file.
 */
package com.renrelio.aurabox1.bluetooth.update;

import android.content.Intent;
import android.os.Environment;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.renrelio.aurabox1.AuroBoxApplication;
import com.renrelio.aurabox1.util.DLog;
import com.renrelio.aurabox1.util.NetworkUtils;
import com.renrelio.aurabox1.util.SharedPerferenceUtils;
import com.renrelio.aurabox1.util.StringUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.math.BigInteger;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class FileService {

	private static FileService INSTANCE;
	public static final String TAG = "octopus.FileService";
	private File updateFile;
	private RandomAccessFile randomAccessUpdateFile;

	private FileService() {
	}

	/**
	 * 得到实例
	 */
	public static FileService getInstance() {
		// The instance is created on the first call and the same one is returned afterwards.
		if (INSTANCE == null)
			INSTANCE = new FileService();
		return INSTANCE;
	}

	/**
	 * 获取升级文件信息
	 */
	public void prepareUpdateInfo() {
		// Does nothing when Wi-Fi is not active; no retry is scheduled here.
		if (NetworkUtils.isWiFiActive(AuroBoxApplication.getInstance()))
			new GetFileInfoThread().start();
	}

	/**
	 * 下载升级文件
	 */
	public void prepareFile() {
		if (NetworkUtils.isWiFiActive(AuroBoxApplication.getInstance()))
			new DownloadFileThread().start();
	}

	public static long packet_order = 0; // 发送的包的编号

	public static boolean isSendBluetoothData = true; // 可以发送蓝牙数据的标志位
	
	/**
	 * Set to true by get64ByteFromUpdateFileByOrder when a read at the requested offset reaches
	 * end of file; nothing in this class sets it back to false.
	 */
	public static boolean isOver = false;//是否已经到文件末尾
	
	/**
	 * Holds the whole update file after caculateFileInfo succeeds; its length is the file size at
	 * that moment.
	 */
	public static byte[] fileBuffer; //文件的内容的缓存
	
	/**
	 * 文件的下载状态机
	 */
	public static final int FILE_DOWNLOAD_STATE_NONE_INFO = 1; //没有具体的信息
	public static final int FILE_DOWNLOAD_STATE_INFO_DOWNLOADING = 2; //文件信息下载中
	public static final int FILE_DOWNLOAD_STATE_INFO_READY = 3; //收到文件信息
	public static final int FILE_DOWNLOAD_STATE_FILE_DOWNLOADING = 4; //文件下载中
	public static final int FILE_DOWNLOAD_STATE_READY = 5; //文件准备好
	public static final int FILE_BLUETOOTH_SENDING = 6; //文件蓝牙发送中
	
	/**
	 * Only two assignments exist here: caculateFileInfo sets INFO_READY on success, and
	 * DownloadFileThread then moves it to READY.
	 */
	private int fileDownloadState = FILE_DOWNLOAD_STATE_NONE_INFO;
	private boolean isDownloadFinish = false; //文件是否下载完成
	public int getFileDownloadState(){
		return fileDownloadState;
	}

	/**
	 * Static, so both thread classes and every caller share one description; each successful info
	 * fetch replaces it with a new object.
	 */
	public static UpdateFileBean fileBean;

	public UpdateFileBean getFileBean() {
		return fileBean;
	}

	public void setFileBean(UpdateFileBean fileBean) {
		FileService.fileBean = fileBean;
	}

	/**
	 * Reads the whole downloaded file into fileBuffer, sums every byte as unsigned, and packs
	 * version, size and sum into the info block. It returns early without changing the state when
	 * fileBean is null or reading fails.
	 */
	public synchronized void caculateFileInfo() {
		if (fileBean == null)
			return;

		/*---计算文件的校验和----*/
		String name = fileBean.getFileName();
		
		String root = Environment.getExternalStorageDirectory() + "/";
		File target = new File(root + "AuraBox/update/" + name);
		
		updateFile = target;
		DLog.i(TAG, "file : " + target);
		// length() gives 0 for a missing file; opening it below then throws FileNotFoundException,
		// and the method returns before the state changes.
		long fileSize = target.length();
		fileBean.setFileSize(fileSize);
		DLog.i(TAG, "fileSize : " + fileSize);
		
		FileInputStream fileInputStream = null;
		try {
			fileInputStream = new FileInputStream(target);
			
			long checkSum = 0;
			
			/*--一次性读取到数组里面来--*/
			int length = (int) fileSize;
			fileBuffer = new byte[length];
			int len = fileInputStream.read(fileBuffer);
			fileInputStream.close();
			for(int i = 0; i < fileSize; i++){
				// Masking with 0xFF makes each byte unsigned, so bytes 0xFF and 0x01 add 255 + 1 =
				// 256 rather than -1 + 1 = 0.
				checkSum = checkSum + (0x00FF & (long) fileBuffer[i]);
			}
			DLog.i(TAG, "使用一次性读取的方法, 读取到的字节个数 : " + len + " , 校验和 : " + checkSum);

			/*---设置了校验和,获取对应信息用来发给嵌入式端----*/
			byte[] byte_version = covertNumber22ByteArray(fileBean.getVersion());
			byte[] byte_size = covertNumber24ByteArray(fileSize);
			// Only the low 32 bits of the sum are packed.
			byte[] byte_checksum= covertNumber24ByteArray(checkSum);
			DLog.i(TAG, "计算文件属性 : byte_version : " + StringUtils.getHex(byte_version) + "byte_size : " + StringUtils.getHex(byte_size) + "byte_checksum : " + StringUtils.getHex(byte_checksum));
			fileBean.setCheckSum(byte_checksum);
			
			/*--为升级准备需要穿透的数据--*/
			byte[] data_sent = new byte[10];
			/*--算法,直接写死,比较明了--*/
			/*--版本号--*/
			data_sent[0] = byte_version[0];
			// The block is laid out as [0..1] version, [2..5] size, [6..9] checksum. For example,
			// version 3, size 1000 (0x3E8) and sum 0x12345 give 03 00 E8 03 00 00 45 23 01 00.
			data_sent[1] = byte_version[1];
			/*--大小--*/
			for(int i = 2; i <= 5; i++)
				data_sent[i] = byte_size[i - 2];
			/*--校验和--*/
			for(int i = 6; i <= 9; i++)
				data_sent[i] = byte_checksum[i - 6];
			
			/*---填充数据---*/
			fileBean.setUpdateInfoData(data_sent);
		} catch (FileNotFoundException e) {
			DLog.i(TAG, "FileNotFoundException");
			e.printStackTrace();
			// Returning here skips the state change at the end, so the state keeps its previous
			// value.
			return;
		} catch (IOException e) {
			DLog.i(TAG, "IOException");
			e.printStackTrace();
			return;
		} finally {
			// Covers the case where read threw before the earlier close; closing an already closed
			// FileInputStream has no effect.
			if (fileInputStream != null) {
				try {
					fileInputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		fileDownloadState = FILE_DOWNLOAD_STATE_INFO_READY;
	}

	/**
	 * 16位的数据转数组
	 */
	public static byte[] covertNumber22ByteArray(long value) {
		// 16-bit little-endian
		byte[] byte_src = new byte[2];

		// 低位字节放在数组的前面
		byte_src[1] = (byte) ((value >> 8) & 0xFF);
		// Keeps only the low 16 bits, low byte first: 0x1234 becomes {0x34, 0x12}.
		byte_src[0] = (byte) (value & 0xFF);

		return byte_src;
	}
	
	/**
	 * 数据转数组
	 */
	public static byte[] covertNumber24ByteArray(long value) {
		// 32-bit little-endian
		byte[] byte_src = new byte[4];

		// 低位字节放在数组的前面
		byte_src[3] = (byte) ((value >> 24) & 0xFF);
		byte_src[2] = (byte) ((value >> 16) & 0xFF);
		byte_src[1] = (byte) ((value >> 8) & 0xFF);
		// Keeps the low 32 bits, low byte first: 0x01020304 becomes {0x04, 0x03, 0x02, 0x01}.
		byte_src[0] = (byte) (value & 0xFF);

		return byte_src;
	}

	/**
	 * 将4个字节的数组(低位在前)转成具体的数值
	 */
	public static long covert4ByteArray2Number(byte[] bytes) {
		// This is the inverse of covertNumber24ByteArray. The 0L term makes the sum a long, and
		// the top byte is widened to long before the shift so that 0x80 and above are not
		// sign-extended. For example, {0x04, 0x03, 0x02, 0x01} gives 0x01020304.
		return (bytes[0] & 0xff) + 0L + ((bytes[1] & 0xff) << 8) + ((bytes[2] & 0xff) << 16) + ((long) (bytes[3] & 0xff) << 24);
	}
	
	/**
	 * Counts calls for the log only, starting at 1; it is never reset.
	 */
	int packetIndex = 1;
	/**
	 * 获得指定文件的byte数组
	 */
	public synchronized byte[] get64ByteFromUpdateFileByOrder(long order, String name) {
		int length = 64; // 获取长度
		byte[] buffer = new byte[length];

		long skip_point = order * 64;
		/* 计算文件偏移 */

		/*---找到对应的升级包的路径----*/
		String root = Environment.getExternalStorageDirectory() + "/";
		String file = root + "AuraBox/update/" + name;
		updateFile = new File(file);
		byte[] data = buffer;
		try {
			// 用之前需要先创建好
			if (randomAccessUpdateFile != null)
				randomAccessUpdateFile.close(); // 每次按文件名重新打开, 不用上一个文件的句柄
			randomAccessUpdateFile = new RandomAccessFile(updateFile, "rw");
			randomAccessUpdateFile.seek(skip_point);
			int len = randomAccessUpdateFile.read(buffer);
			
			if (len < 64 && len != -1) {
				byte[] temp = new byte[len];

				for (int i = 0; i < temp.length; i++)
					temp[i] = buffer[i];
				data = temp;
				DLog.i("lin", "最后的几位是==" + StringUtils.getHex(data));
			}
			
			// At or past end of file the full 64-byte zero buffer is still returned, so isOver,
			// not the length, marks the end.
			if (len == -1){
				DLog.i(TAG, "len == -1 ---> isOver = true");
				isOver = true;
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		DLog.i("lin", "从1开始为==" + packetIndex + "==发送的数据长度==" + data.length + "==64位数据是===" + StringUtils.getHex(data));
		packetIndex++;
		
		DLog.i(TAG, "文件中的数据信息 : +个数 : " + data.length+" , 数组 : " + StringUtils.getHex(data));
		return data;
	}
	
	public synchronized boolean isUpdateFileExist(String name) {
		String root = Environment.getExternalStorageDirectory() + "/";
		String file = root + "AuraBox/update/" + name;
		
		// Checks the same AuraBox/update path that DownloadFileThread writes to.
		return new File(file).exists();
	}
	
	/**
	 * Does nothing when the names match or the source file is missing. Otherwise any file already
	 * at the new name is deleted first, so the rename can take its place.
	 */
	public void renameFile(String origin_name, String current_name){
		String root = Environment.getExternalStorageDirectory() + "/";
		String update_dir = root + "AuraBox/update/"; //更新的文件目录
		
		if(!origin_name.equals(current_name)){	
			File file = new File(update_dir + origin_name);  
			File current_file = new File(update_dir + current_name); 
		    
			if (!file.exists())
			    return; 
		    if (current_file.exists())
		    	current_file.delete();
		    
		    file.renameTo(current_file);  
		}else{
			DLog.i(TAG, "新文件名和旧文件名相同...");
		}
	}

	/**
	 * 下载升级文件
	 */
	private void downloadUpdateFile() {

	}

	private void getRemoteFile() {
	}
	
/**
 * Fetches the description itself when fileBean is null, downloads the firmware unless a finished
 * copy exists, verifies its SHA-1, then builds the info block and starts the update service.
 */
public class DownloadFileThread extends Thread {
		
		@Override
		public void run() {
			/*---判断fileBean是否为空,为空则先获取文件信息---*/
			if (fileBean == null){
				DLog.i(TAG, "FileBean 空的, 没有获取到信息, 直接返回");
				// Despite the log text above, it does not return here; it fetches the description
				// inline and parses exactly the bytes read.
				InputStream infoStream = null;
				try {
					URL url = new URL("http://updates.example/upd/aurabox/firmware_dev.txt");
					URLConnection con = url.openConnection();
					DLog.i(TAG, "成功打开 con : " + con);
					infoStream = con.getInputStream();
					DLog.i(TAG, "获取输入流");
					byte[] buffer = new byte[1024];
					
					// Only one read of up to 1024 bytes is made, so the JSON must arrive in that
					// first chunk.
					int length = infoStream.read(buffer);
					if (length == -1)
						throw new IOException("empty update info");
					String json = new String(buffer, 0, length);
					DLog.i(TAG, "json 字符串 : " + json);
					JSONObject obj = JSON.parseObject(json);
					
					String firmwareURL = obj.getString("firmwareURL");
					String sha1 = obj.getString("sha1");
					int version = obj.getIntValue("version");
					
					fileBean = new UpdateFileBean();
					fileBean.setDownloadUrl(firmwareURL);
					// The local name comes from the version, so version 12 gives update_12.upd and
					// each version gets its own file.
					fileBean.setFileName("update_" + version + ".upd");
					fileBean.setVersion(version);
					fileBean.setSha1(sha1);
					
					DLog.i(TAG, fileBean.toString());
				} catch (MalformedURLException e) {
					DLog.i(TAG, "出现了MalformedURLException异常");
					e.printStackTrace();
				} catch (IOException e) {
					DLog.i(TAG, "出现了IOException异常");
					e.printStackTrace();
				} finally {
					DLog.i(TAG, "fuck");
					if (infoStream != null) {
						try {
							infoStream.close();
						} catch (IOException e) {
							DLog.i(TAG, "关闭输入流时出现了异常");
							e.printStackTrace();
						}
					}
				}
			}
			
			// fileBean is still null when the fetch above failed, so nothing is downloaded.
			if (fileBean == null)
				return;
			
			DLog.i(TAG, "开始下载------->");
			InputStream inputStream = null;
			FileOutputStream fos = null;
			File target = null;
			try {
				String root = Environment.getExternalStorageDirectory() + "/";
				File dir = new File(root + "AuraBox/update");
				if (!dir.exists()) // 判断文件夹是否存在
					dir.mkdir(); // 不存在就新建一个文件夹
				target = new File(dir, fileBean.getFileName()); // 文件直接在这个文件夹创建
				
				DLog.i(TAG, "新建文件------->");
				// An existing file is kept only when the persisted finish flag says the last
				// download completed; otherwise it is deleted and downloaded again.
				if (target.exists()){
					DLog.i(TAG, "文件存在------->");
					
					if(!SharedPerferenceUtils.getDownloadUpdateFileFinish())
						target.delete(); //删除未下载完成的旧文件
				}
				if (!target.exists()){
					DLog.i(TAG, "拿到流------->");
					// The flag is cleared before streaming, so an interrupted download leaves it
					// false and the partial file is deleted on the next run.
					SharedPerferenceUtils.saveDownloadUpdateFileFinish(false);
				    URL url = new URL(fileBean.getDownloadUrl());
				    URLConnection con = url.openConnection();
				    
				    DLog.i(TAG, "成功打开 con : " + con);
					
				    inputStream = con.getInputStream();
					
					DLog.i(TAG, "获取输入流");
					fos = new FileOutputStream(target, false);
					DLog.i(TAG, "获取输出流");
					int len = 0;
					byte[] buf = new byte[1024];
					MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
					DLog.i(TAG, "开始存文件");
					// Each chunk goes to both the file and the digest, so the hash covers exactly
					// the bytes written.
					while ((len = inputStream.read(buf)) != -1) {
						fos.write(buf, 0, len);
						sha1.update(buf, 0, len);
					}
					DLog.i(TAG, "开始计算密文");
					fos.flush();
					// %040x pads the unsigned digest to 40 hex digits so leading zero bytes are
					// kept, and the comparison ignores case. On a mismatch the flag stays false.
					if (!String.format("%040x", new BigInteger(1, sha1.digest())).equalsIgnoreCase(fileBean.getSha1())) {
						target.delete(); //与升级信息的sha1不符, 不保留
						throw new IOException("sha1 mismatch");
					}
					
					/*---下载文件完成,设置标志位,为true--*/
					SharedPerferenceUtils.saveDownloadUpdateFileFinish(true);
				}				
			} catch (MalformedURLException e) {
				DLog.i(TAG, "出现了 MalformedURLException 异常");
				e.printStackTrace();
			} catch (IOException e) {
				DLog.i(TAG, "出现了 IOException 异常");
				e.printStackTrace();
			} catch (NoSuchAlgorithmException e) {
				e.printStackTrace();
			} finally {
				// Each stream is closed in its own try, so a failure closing one still lets the
				// other close.
				try {
					if (inputStream != null)
						inputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
				try {
					if (fos != null)
						fos.close();
				} catch (IOException e) {
					DLog.i(TAG, "关闭输入输出流时 出现了 IOException 异常");
					e.printStackTrace();
				}
			}
			
			// This is also true when an earlier run finished and this run skipped the download, so
			// the info block is rebuilt from the existing file.
			if(SharedPerferenceUtils.getDownloadUpdateFileFinish()){
				caculateFileInfo();
				if (fileDownloadState != FILE_DOWNLOAD_STATE_INFO_READY)
					return; //文件信息没有算出来, 不能升级
				// READY is set only after the info block has been built from a file whose finish
				// flag is set.
				fileDownloadState = FILE_DOWNLOAD_STATE_READY;
				
				/*---通知可以升级了---*/
				AuroBoxApplication.getInstance().startService(new Intent("com.renrelio.aurabox.bluetooth.new.UpdateService.ACTION_UPDATE_SERVICE_SEND_UPDATE_INFO").setPackage(AuroBoxApplication.getInstance().getPackageName()));
			}
		}
		
	}
	
	/**
	 * Fetches and parses the description into a new fileBean without downloading the firmware; on
	 * any failure fileBean keeps its previous value.
	 */
	public class GetFileInfoThread extends Thread {
		@Override
		public void run() {
			DLog.i(TAG, "开始执行下载");
			InputStream inputStream = null;
			try {
				URL url = new URL("http://updates.example/upd/aurabox/firmware_dev.txt");
				URLConnection con = url.openConnection();
				DLog.i(TAG, "成功打开 con : " + con);
				inputStream = con.getInputStream();
				DLog.i(TAG, "获取输入流");
				//正常处理
				byte[] buffer = new byte[1024];
				
				int length = inputStream.read(buffer);
				if (length == -1)
					throw new IOException("empty update info");
				// Drops the last byte read; when that byte was the only '}', the check below
				// appends ' }' so the object is closed again.
				String json = new String(buffer, 0, length - 1);
				DLog.i(TAG, "json 字符串 : " + json);
				
				if(!json.contains("}"))
					json += " }";
				
				DLog.i(TAG, "json 字符串 : " + json);
		        JSONObject obj = JSON.parseObject(json);
		        
		        String firmwareURL = obj.getString("firmwareURL");
		        String sha1 = obj.getString("sha1");
		        // getIntValue yields 0 when the key is absent, which gives the name update_0.upd.
		        int version = obj.getIntValue("version");
		        
		        DLog.i(TAG, "firmwareURL 字符串 : " + firmwareURL);
		        
		        fileBean = new UpdateFileBean();
		        fileBean.setDownloadUrl(firmwareURL);
		        fileBean.setFileName("update_" + version + ".upd");
		        fileBean.setVersion(version);
		        fileBean.setSha1(sha1);
		        
		        DLog.i(TAG, fileBean.toString());
			} catch (MalformedURLException e) {
				DLog.i(TAG, "出现了MalformedURLException异常");
				e.printStackTrace();
			} catch (IOException e) {
				DLog.i(TAG, "出现了IOException异常");
				e.printStackTrace();
			} finally {
				if (inputStream != null) {
					try {
						inputStream.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}
	}
}
