package com.TorvoVio.DroiDownloader;
import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteCallbackList;
import android.os.RemoteException;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class DroiDownloaderService extends Service {
	public static String MSG_TORRENT_ID_KEY = "MSG_TORRENT_ID_KEY";
	public static String MSG_TORRENT_NAME_KEY = "MSG_TORRENT_NAME_KEY";
	public static String MSG_TORRENT_STATE_KEY = "MSG_TORRENT_STATE_KEY";
	public static String MSG_TORRENT_TOTAL_SIZE_KEY = "MSG_TORRENT_TOTAL_SIZE_KEY";
	public static String MSG_TORRENT_UPLOADED_KEY = "MSG_TORRENT_UPLOADED_KEY";
	public static String MSG_TORRENT_PROGRESS_KEY = "MSG_TORRENT_PROGRESS_KEY";
	public static String MSG_TORRENT_DOWN_RATE_KEY = "MSG_TORRENT_DOWN_RATE_KEY";
	public static String MSG_TORRENT_UPLOAD_RATE_KEY = "MSG_TORRENT_UPLOAD_RATE_KEY";
	public static String MSG_TORRENT_TOTAL_PEERS_KEY = "MSG_TORRENT_TOTAL_PEERS_KEY";
	public static String MSG_TORRENT_CONNECT_PEERS_KEY = "MSG_TORRENT_CONNECT_PEERS_KEY";
	public static String MSG_TORRENT_RATIO_KEY = "MSG_TORRENT_RATIO_KEY";
	public static String MSG_TORRENT_TOTAL_SEEDERS_KEY = "MSG_TORRENT_TOTAL_SEEDERS_KEY";
	public static String MSG_TORRENT_CONNECT_SEEDERS_KEY = "MSG_TORRENT_CONNECT_SEEDERS_KEY";
	public static String MSG_TORRENT_AVAILABILITY_KEY = "MSG_TORRENT_AVAILABILITY_KEY";

	public static String MSG_TORRENT_PATH_KEY = "MSG_TORRENT_PATH_KEY";
	public static String MSG_SAVE_PATH_KEY = "MSG_SAVE_PATH_KEY";
	public static String MSG_SAVE_DATE_KEY = "MSG_SAVE_DATE_KEY";
	public static String MSG_IS_TORRENT_KEY = "MSG_IS_TORRENT_KEY";
	private static DroiDownloaderService mThis = null;
	private IaDownloaderService.Stub myRemoteServiceStub;
	private int mShutdwonState;
	private int mServiceStartId;

	final RemoteCallbackList<IaDownloaderCbk> mCallbacks;

	private boolean mIpFilterDataLoading = false;
	private boolean mCancelIpFilterDataLoading = false;
	private boolean mIpFilterDataLoaded = false;

	public static String mPrefIpFilterDataFile = "";
	private static long mCurrentExternalFreeSpace;
	
	
	/**
	 * Starts a background import of the IP filter file into libTorrent. It does nothing when there
	 * is no libTorrent instance, when an import is already running, or when an earlier import
	 * succeeded. Only a run that imports at least one range counts as loaded, so a file with no
	 * valid ranges can be tried again.
	 */
	private void loadIpFilterData() {
		if (libTorrent.getInstance() == null) {
			return;
		}
		if (mIpFilterDataLoading) {
			return;
		}
		if (mIpFilterDataLoaded) {
			return;
		}
		mIpFilterDataLoading = true;
		Thread th = new Thread() {
			String mLineData = null;
			int mImportCount = 0;
			byte[] mData = null;
			byte[] mLineDataContent = null;
			long mAllReadSize = 0;			
			String mTempData;
				
			@Override
			public void run() {
				// All torrents stay paused while ranges are imported. They are resumed at the end
				// of run() whether the import succeeded, failed or was cancelled.
				if (libTorrent.getInstance() != null) {
					libTorrent.getInstance().pauseTorrent(null);
				}
				File f = new File(mPrefIpFilterDataFile);
				FileInputStream intputStream = null;
				DataInputStream dis = null;				
				try {
					intputStream = new FileInputStream(f);
					dis = new DataInputStream(intputStream);
					long filelength = f.length();					
					// The file is read in 10240-byte blocks. LF, CR and NUL bytes all end a line.
					mData = new byte[10240];					
					int propress = 0;
					mTempData = null;
					int len = 0;
					mAllReadSize = 0;
					
					// Cancelling or a shutdown state of 2 stops the import at the next block. The
					// per-line check below also stops it within a block.
					while(!mCancelIpFilterDataLoading) {
						if (mShutdwonState == 2) {
							break;
						}
						len = dis.read(mData);
						if(len > 0){																		
							int linestart = 0;
							int linelen = 0;
							boolean isFirstLine = true;
							// The index runs up to len inclusive, so text after the last delimiter
							// becomes the last line of the block. It is kept in mTempData and
							// joined onto the first line of the next block.
							for (int index = 0; index <= len; index++) {	
								if ((index < len) && 
										(mData[index] != 0x0a) && 
												(mData[index] != 0x0d) && 
												(mData[index] != 0x00)) {
									continue;
								}
								boolean isLastLine = index >= len ? true : false;
								linelen = index - linestart;
								mLineDataContent = new byte[linelen];
								
								
								System.arraycopy(mData, linestart, 
										mLineDataContent, 0, linelen);
								mLineData = new String(mLineDataContent, "UTF-8");
								
								if (isLastLine) {
									// the unterminated rest of the block is carried over to the next read
									break;
								}
								
								if (isFirstLine) {
									if (mTempData != null) {
										mLineData = mTempData + mLineData;
										mTempData = null;
									}
									isFirstLine = false;
								}
								
								if (!mCancelIpFilterDataLoading && mShutdwonState != 2 && mLineData != null) {
									String ipdata = mLineData.trim().replace("\r", "" ).replace("\n", "" ).replace("\0", "" );
								
									// A line is accepted only if it is longer than 16 characters,
									// does not start with '#', and has the form "name:start-end"
									// with exactly one ':' and one '-'.
									if ((ipdata.length() > 16)
											&& (!ipdata.startsWith("#"))) {
										
										String[] iprangeseg = ipdata.split(":");
										if ((iprangeseg != null)
												&& (iprangeseg.length == 2)) {
											
											String[] iprange = iprangeseg[1].split("-");
											if ((iprange != null)
													&& (iprange.length == 2)) {
												
													if ((iprange[0].length() < 7)
															|| (iprange[0].length() >15)
															|| (iprange[1].length() < 7)
															|| (iprange[1].length() > 15)
															|| !MyUtils.isASCII(iprange[0])
															|| !MyUtils.isASCII(iprange[1])) {
														
														mLineData = mTempData;
														
														postShowToast(R.string.ip_filter_data_not_valid);
														// the rest of this block is skipped
														break;
													}
												
												libTorrent.getInstance().importIpFilter(iprange[0], iprange[1]);															
												
												mImportCount++;
											}
										}
									}											
								}
								mLineData = mTempData;
								if (index + 1 >= len) {
									break;
								}
								linestart = index;
							}
							
							mAllReadSize += len;
							// Progress is the percentage of bytes read so far. For example, 30720
							// of 102400 bytes gives 30. The product is computed in long to avoid
							// int overflow, and an empty file skips this step so there is no
							// division by zero. Listeners are called only when the percentage
							// rises.
							if (filelength > 0) {
								int num = (int)(mAllReadSize*100l/filelength);
								if (num > propress ) {
									propress = num;
									
									try {
										// beginBroadcast must always be paired with
										// finishBroadcast. A RemoteException from a listener is
										// ignored.
										int N = DroiDownloaderService.this.mCallbacks.beginBroadcast();
										for (int i=0; i<N; i++) {
											DroiDownloaderService.this.mCallbacks.getBroadcastItem(i)
													.onLoadIpFilterProgress(propress, mImportCount);
										}
										DroiDownloaderService.this.mCallbacks.finishBroadcast();
									} catch (RemoteException e) {

									} catch (IllegalStateException e) {
										e.printStackTrace();
									}
									
								}
							} 
							
							mTempData = mLineData;
						}else{
							//reach end
							break;
						}
					}								
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					if (null != dis) {
						try {
							dis.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
					if (intputStream != null) {
						try {
							intputStream.close();
						} catch (IOException e2) {
							e2.printStackTrace();
						}
					}					
				}
				// The final 100% report is sent only when something was imported.
				if (mImportCount > 0) {
					mIpFilterDataLoaded = true;
					try {
						int N = DroiDownloaderService.this.mCallbacks.beginBroadcast();
						for (int i=0; i<N; i++) {
							DroiDownloaderService.this.mCallbacks.getBroadcastItem(i)
									.onLoadIpFilterProgress(100, mImportCount);
						}
						DroiDownloaderService.this.mCallbacks.finishBroadcast();
					} catch (RemoteException e) {

					} catch (IllegalStateException e) {
						e.printStackTrace();
					}
				}
				
				
				// Clearing these flags allows a later call to start a new import.
				mIpFilterDataLoading = false;
				mCancelIpFilterDataLoading = false;							
				if (libTorrent.getInstance() != null) {
					libTorrent.getInstance().resumeTorrent(null);
				}
			}
		};
		th.start();
	}
	/**
	 * Returns 1 when setDetailsTorrent succeeded, otherwise 0. A null id is passed straight to
	 * libTorrent. Otherwise ReportTorrentInfo gets (0, 0) when the item's torrent is in
	 * libTorrent's list, and (1, 1) when it is not or the id is unknown.
	 */
	private int handleSetDetails(String id, String originalUrl) {
		boolean bRet = false;
		if (id == null) {
		if (libTorrent.getInstance() != null) {
			bRet = libTorrent.getInstance().setDetailsTorrent(id);
		}
		} else {
			DownloadItem item = mThis.getDownloadItemById(id);
			
			if (item != null) {
				if (libTorrent.getInstance() != null) {
					if (libTorrent.getInstance().isTorrentInList(item.getVideoItem())) {
						bRet = libTorrent.getInstance().setDetailsTorrent(id);
						libTorrent.getInstance().ReportTorrentInfo(item.getVideoItem().getURL(), 0, 0);
					}else
						libTorrent.getInstance().ReportTorrentInfo(item.getVideoItem().getURL(), 1 , 1);
				}
			}else{
				if (libTorrent.getInstance() != null) {
					libTorrent.getInstance().ReportTorrentInfo(originalUrl, 1 , 1);
				}
			}
		}
		return bRet ? 1 : 0;
	}
	
	private int handleQueueTorrentDownload(String path, String filename,
			String url, int[] file_index, String tracker_str, long total,
			long sub_offset, int list_position, boolean is_Encryptionided, String info_hash) {
		// The second argument is always passed as "" and the fifth as 0.
		return _QueueDownloadEx(filename, "", url, tracker_str, 0, path, file_index, total,
				sub_offset, list_position, is_Encryptionided, info_hash);
	}
	
	@Override
	public IBinder onBind(Intent arg0) {
		return myRemoteServiceStub;
	}
	@Override
	public void onDestroy() {
		super.onDestroy();				
	}
	
	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
		// Keeps the latest start id.
		mServiceStartId = startId;
	}	
	/**
	 * These static reporters require mThis to be set. Each posts a message to the main handler,
	 * which reads the bundle by the MSG_* keys.
	 */
	public static void reportDownloadError(String torrentID) {
		// The handler receives the MD5 of the id, not the raw id.
		String encryptionid = MyUtils.toMd5(torrentID); 	
		Bundle b = new Bundle();
		b.putString(DroiDownloaderService.MSG_TORRENT_ID_KEY,
				encryptionid);
	
		Message message = new Message();
		// download failure
		message.what = 2;
		message.setData(b);		
		mThis.mMainHandler.sendMessage(message);
	}	
	public static void postCheckShutdownOnComplete() {
		Message message = new Message();
		// check whether all downloads are complete
		message.what = 57;
		mThis.mMainHandler.sendMessage(message);		
	}
	public static void reportDownloadFinished(
			String encryptionid, String torrentpath, String torrentName, long torrentSize, 
			String sSavePath, String sfavoritesid, boolean isOnline) {
		Bundle b = new Bundle();
		b.putString(DroiDownloaderService.MSG_TORRENT_ID_KEY,
				encryptionid);
		b.putString(DroiDownloaderService.MSG_TORRENT_PATH_KEY,
				torrentpath);
		b.putString(DroiDownloaderService.MSG_TORRENT_NAME_KEY,
				torrentName);
		b.putLong(DroiDownloaderService.MSG_TORRENT_TOTAL_SIZE_KEY, torrentSize);
		b.putString(DroiDownloaderService.MSG_SAVE_PATH_KEY,
				sSavePath);
		// sfavoritesid is stored under MSG_SAVE_DATE_KEY and isOnline under MSG_IS_TORRENT_KEY.
		b.putString(DroiDownloaderService.MSG_SAVE_DATE_KEY,
				sfavoritesid);
		b.putBoolean(DroiDownloaderService.MSG_IS_TORRENT_KEY,
				isOnline);
		Message message = new Message();
		// download finished
		message.what = 4;
		message.setData(b);
		mThis.mMainHandler.sendMessage(message);
	}
	
	public static void reportDownloadProgress(String encryptionid, String torrentName,
			int state, long total_size, long totalUpLoaded, float progress, 
			int downloadRate, int uploadRate, int totalPeers , int connectPeers, 
			float ratio, int totalSeeders, int connectSeeders, float availability, int streamEnabled) {
		Bundle b = new Bundle();
		b.putString(MSG_TORRENT_ID_KEY, encryptionid);
		b.putString(MSG_TORRENT_NAME_KEY, torrentName);
		b.putInt(MSG_TORRENT_STATE_KEY, state);
		b.putLong(MSG_TORRENT_TOTAL_SIZE_KEY, total_size);
		b.putLong(MSG_TORRENT_UPLOADED_KEY, totalUpLoaded);
			
		b.putFloat(MSG_TORRENT_PROGRESS_KEY,progress);
		b.putInt(MSG_TORRENT_DOWN_RATE_KEY, downloadRate);
		b.putInt(MSG_TORRENT_UPLOAD_RATE_KEY, uploadRate);
		b.putInt(MSG_TORRENT_TOTAL_PEERS_KEY, totalPeers);
		b.putInt(MSG_TORRENT_CONNECT_PEERS_KEY, connectPeers);
		b.putFloat(MSG_TORRENT_RATIO_KEY, ratio);
		b.putInt(MSG_TORRENT_TOTAL_SEEDERS_KEY, totalSeeders);
		b.putInt(MSG_TORRENT_CONNECT_SEEDERS_KEY, connectSeeders);
		b.putFloat(MSG_TORRENT_AVAILABILITY_KEY, availability);
		// This key is a literal, not one of the MSG_* constants.
		b.putInt("isPreviewMode", streamEnabled);
		Message message = new Message();
		// download progress updated
		message.what = 3;
		message.setData(b);
		mThis.mMainHandler.sendMessage(message);
		
		// Each progress report also refreshes the cached free external space.
		mCurrentExternalFreeSpace = MyUtils.getFreeSpace();
	}
	
	

}
