/*
 * Wraps a Torrent and turns its current status and counters into display strings for ratio, size
 * progress, connection state, speed and ETA. Each getter switches on the torrent's status code and
 * fills in string resources, with HTTP downloads getting shorter text than torrents. Some getters
 * add detail, such as ratio, uploaded amount and seed counts, only when
 * DroiDownloader.mFinalUiLayout is 1 or DroiDownloader.mIsLandscape is set. Sizes go through
 * MyUtils.fileSizeToString and percentages use one-decimal formatting.
 */
package com.TorvoVio.DroiDownloader;

import android.content.res.Resources;

import java.text.NumberFormat;

public class LocalTorrent {
	/**
	 * One decimal place; for example a fraction of 0.456 times 100 prints as "45.6".
	 */
	private static final String DECIMAL_FORMATTER = "%.1f";

	/**
	 * Every getter reads this torrent at call time, so the strings reflect its state when called.
	 */
	private final Torrent t;

	public static LocalTorrent fromTorrent(Torrent t) {
		return new LocalTorrent(t);
	}

	private LocalTorrent(Torrent t) {
		this.t = t;
	}

	/**
	 * While downloading, the bytes downloaded so far decide the guard. Any other status uses the
	 * total size, so "0.0" appears only when that amount is zero or negative. An infinite ratio
	 * gives the infinity sign; otherwise, for example, 1.27 becomes "1.3".
	 */
	public String getRatioString() {
		final double ratio;

		long totalSize = t.getTotalSize();
		long downloadedLength;
		if (t.getStatusCode() == TorrentStatus.Downloading) {
			downloadedLength = t.getDownloadedEver();
		} else {
			downloadedLength = totalSize;
		}

		if (downloadedLength <= 0) {
			ratio = 0.0;
			return String.format(DECIMAL_FORMATTER, ratio);
		}

		if (t.getRatio() == Double.POSITIVE_INFINITY) {
			return "\u221E"; // Infinity sign
		}

		ratio = t.getRatio();
		return String.format(DECIMAL_FORMATTER, ratio);
	}

	/**
	 * Active statuses show downloaded/total with a percentage. Finished and queued show sizes
	 * only. Every other status gives an empty string.
	 */
	public String getProgressSizeText(Resources res, boolean showAvailability) {
		switch (t.getStatusCode()) {
		case Downloading:
		case Seeding:
		case Paused:
		case CheckingFiles:
		case DownloadingMetaData:
		case Allocating:
			// A negative total means the size is unknown. Then only the downloaded amount is
			// shown, followed by "/-", or an empty string if nothing has been downloaded yet.
			if (t.getTotalSize() >= 0) {
				// With showAvailability the percentage gets a second value after a slash; for
				// example 0.5 and 0.8 give "50.0%/80.0%".
				StringBuilder sb = new StringBuilder(res.getString(
						R.string.status_size1,
						MyUtils.fileSizeToString(t.getDownloadedEver()),
						MyUtils.fileSizeToString(t.getTotalSize()),
						String.format(DECIMAL_FORMATTER, t.getDownloadedPercentage() * 100) + "%"
								+ (showAvailability
										? "/" + String.format(DECIMAL_FORMATTER, t.getAvailability() * 100) + "%"
										: "")));

				// Torrent ratio and uploaded amount are appended only for non-HTTP downloads in
				// the wide layout.
				if(t.isHttp() == false && (DroiDownloader.mFinalUiLayout == 1 ||
						DroiDownloader.mIsLandscape)) {

					// Exactly three fraction digits in the default locale; for example a ratio of
					// 2.0 prints as "2.000" under an English locale.
					NumberFormat fmt = NumberFormat.getInstance();

					fmt.setMaximumFractionDigits(3);
					fmt.setMinimumFractionDigits(3);

					sb.append(' ');
					sb.append(res.getString(R.string.status_ratio,
							fmt.format(t.getRatio())));

					sb.append(' ');
					sb.append(res.getString(R.string.status_uploaded,
							MyUtils.fileSizeToString(t.getUploadedEver())));
				}

				return sb.toString();
			} else if (t.getDownloadedEver() > 0) {
				return MyUtils.fileSizeToString(t.getDownloadedEver())+"/-";
			} else {
				return "";
			}
		// HTTP downloads show the total size when it is above zero, or else the amount downloaded.
		// Torrents show total size and uploaded amount.
		case Finished:
		case Queued:
			if(t.isHttp()) {
				if(t.getTotalSize() > 0) {
					return MyUtils.fileSizeToString(t.getTotalSize());
				} else {
					return MyUtils.fileSizeToString(t.getDownloadedEver());
				}
			} else {
				return res.getString(R.string.status_size2,
						MyUtils.fileSizeToString(t.getTotalSize()),
						MyUtils.fileSizeToString(t.getUploadedEver()));
			}				
		default:
			return "";
		}
	}

	/**
	 * Only a downloading torrent shows an ETA, using long time units.
	 */
	public String getProgressEtaRatioText(Resources res) {
		switch (t.getStatusCode()) {
		case Downloading:
			return getRemainingTimeString(res, false);
		default:
			return "";
		}
	}

    public String getProgressConnectionText(Resources res) {
        switch (t.getStatusCode()) {
            case Downloading:
            case Allocating:
                if(t.isHttp()) {
                    String szStr = res.getString(R.string.status_http_downloading);
                    // The retry count is appended only when it is positive. The same rule applies
                    // to the queued and checking statuses below.
                    if(t.getErrorRetry() > 0) {
                        szStr += res.getString(R.string.error_retry, Integer.toString(t.getErrorRetry())); 
                    }
                    return szStr;
                } else {
                    String szStr = res.getString(R.string.status_peers, Integer.toString(t.getPeersConnected()),
                            Integer.toString(t.getPeersKnown()));
                    
                    // Seed counts are added only in the wide layout; peers are always shown.
                    if(DroiDownloader.mFinalUiLayout == 1 ||
                            DroiDownloader.mIsLandscape) {
                        szStr += " " + res.getString(R.string.status_seeds,
                            Integer.toString(t.getSeedersConnected()),
                            Integer.toString(t.getSeedersKnown()));
                    }
                    
                    return szStr;
                }
                

            case Seeding:
                if(t.isHttp()) {
                        return res.getString(R.string.status_http_downloaded);
                } else {
                    // The seeding label and the peers string are joined with no separator between
                    // them.
                    return res.getString(R.string.seeding) +
                        res.getString(R.string.status_peers, Integer.toString(t.getPeersConnected()),
                            Integer.toString(t.getPeersKnown()));
                }

            case Paused:
                return res.getString(R.string.status_paused);

            case Queued: {
                String szStr;
                szStr = res.getString(R.string.status_waiting);
                if(t.getErrorRetry() > 0) {
                    szStr += res.getString(R.string.error_retry, Integer.toString(t.getErrorRetry())); 
                }
                
                return szStr;
            }

            case CheckingFiles:
            case CheckingResumeData: {
                String szStr;
                szStr = res.getString(R.string.status_checking);
                if(t.getErrorRetry() > 0) {
                    szStr += res.getString(R.string.error_retry, Integer.toString(t.getErrorRetry())); 
                }
                return szStr;
            }

            case Finished:
                if(t.isHttp()) {
                    return res.getString(R.string.status_http_downloaded);
                } else {
                    return res.getString(R.string.status_torrent_downloaded);
                }

            case DownloadingMetaData:
                return res.getString(R.string.status_downloading_metadata);

            // Any status not matched above, including CheckingResumeData in other getters' terms,
            // falls back to the unknown-status text here.
            default:
                return res.getString(R.string.status_unknown);
        }
    }


	/**
	 * Downloading-type statuses show the download rate, plus the upload rate for torrents, each
	 * followed by the per-second suffix. Seeding torrents show only the upload rate.
	 */
	public String getProgressSpeedText(Resources res) {
		switch (t.getStatusCode()) {
		case Downloading:
		case Allocating:
		case DownloadingMetaData:
            if(t.isHttp()) {
                return res.getString(R.string.status_speed_down,
                        MyUtils.fileSizeToString(t.getRateDownload()) + res.getString(R.string.status_persecond));
                
            } else {
                return res.getString(R.string.status_speed_down,
                        MyUtils.fileSizeToString(t.getRateDownload()) + res.getString(R.string.status_persecond))
                        + " "
                        + res.getString(R.string.status_speed_up,
                                MyUtils.fileSizeToString(t.getRateUpload()) + res.getString(R.string.status_persecond));
            }

		case Seeding:
			if(t.isHttp()) {
				return "";
			}
		    else {
		    	return res.getString(R.string.status_speed_up,
                    MyUtils.fileSizeToString(t.getRateUpload()) + res.getString(R.string.status_persecond));
		    }

		case Paused:
		case Queued:
		case CheckingFiles:
		case CheckingResumeData:
			return "";
			
		// A finished task shows its downloaded-date string, or an empty string when that is null.
		case Finished:
			String szTmp = t.getDownloadedDate();
			if(szTmp == null)
				return "";
			return szTmp;
		default:
			return "";
		}
	}

	public String getRemainingTimeString(Resources res, boolean shortTimeUnits) {
		final String timeString;

		// -1 and -2 mean the ETA is unknown or not available
		if (t.getEta() == -1 || t.getEta() == -2) {
			timeString = res.getString(R.string.status_unknowneta);
		} else {
			// The ETA value is formatted by MyUtils.getTime, with shortTimeUnits passed through
			// unchanged.
			timeString = res.getString(R.string.status_eta, MyUtils.getTime(t.getEta(), shortTimeUnits));
		}

		return timeString;
	}

}
