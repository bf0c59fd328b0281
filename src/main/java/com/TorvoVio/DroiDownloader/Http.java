/*
 * Downloads HTTP resources with the Apache HttpClient. A download goes into a local file that can
 * be resumed with a Range header; a synchronous request goes into a string holding a page body or
 * the HEAD response headers. download prepares the output file and its append stream, and
 * syncRequest sets the sync flag; both then hand the URL to jumpToURL. jumpToURL builds the
 * request, applies headers, timeouts and any proxy, executes it and passes the reply to write2File
 * or getResponseBody. The per-request state (current request and reply, byte counters, stop
 * reason, last error text) is shared by all operations of an instance, and initData resets it
 * before each one. Progress, errors and resumability are reported to DroiDownloaderService only
 * when a context is present and reporting is on.
 */
package com.TorvoVio.DroiDownloader;

import android.content.Context;
import android.net.ParseException;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.Socket;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

import org.apache.http.Header;
import org.apache.http.HeaderElement;
import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
import org.apache.http.ProtocolException;
import org.apache.http.StatusLine;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpHead;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.params.ConnRoutePNames;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.client.DefaultRedirectHandler;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HTTP;
import org.apache.http.protocol.HttpContext;

public class Http {

    /**
     * Values stored in stopReason. abortRequest sets them before aborting, and jumpToURL checks
     * for USER_CANCELLED after the request returns so it can report a cancel instead of the
     * transfer result.
     */
    public class StopReason {
        public final static int NO_STOPPED = 100;
        public final static int DOWNLOAD_FINISHED = 101;
        public final static int USER_CANCELLED = 102;
        public final static int USER_PAUSED = 103;
        public final static int TIME_OUT = 104;
        public final static int MAX_AUTO_JUMPS_REACHED = 105;
        public final static int AUTO_RESTART = 106;
        public final static int CANNOT_RESUME = 107;
    }



    /**
     * Values for httpMethod. The switch in jumpToURL maps them to HttpGet, HttpPost, HttpHead or
     * HttpDelete.
     */
    public class HttpMethod {
        public final static int httpGet = 0;
        public final static int httpPost = 1;
        public final static int httpHead = 2;
        public final static int httpDeleteResource = 3;
    }

    public static final String TAG = "Http";

    public static final String DEFAULT_CONTENT_CHARSET = "";
    public static String HTTP_GLOBAL_USER_AGENT = "Mozilla/5.0 (Windows; U; Windows NT 6.1; en-US; rv:1.9.2.2) Gecko/20100316 Firefox/3.6.2";
    public static final int HTTP_CONNECTION_TIMEOUT = 10000; // give up connecting after 10 seconds
    /**
     * Read timeout in milliseconds, passed to HttpConnectionParams.setSoTimeout for every request
     * built in jumpToURL.
     */
    public static final int HTTP_SOCKET_TIMEOUT = 20000;
    public static final String HTTP_1_1 = "";

    /**
     * Stays null for instances made with the copy constructor, so every service report guarded by
     * mContext != null is skipped for them.
     */
    Context mContext = null;
    DefaultHttpClient httpClient = null;
    HttpResponse currentReply = null;
    /**
     * Set just before execute so that abortRequest, which may run on a timer or another thread,
     * can abort the request in flight.
     */
    HttpRequestBase currentRequest = null;

    // configuration and data
    int stopReason; // see StopReason
    boolean downloadStartedFlag;
    boolean resuming;
    boolean syncFlag; // sync/async flag (false = asynchronously)
    int httpMethod; // current requested method, see HttpMethod
    /**
     * Numeric error code from the Error class; initData resets it to NO_HTTP_ERROR and
     * timeOutDownloadError overwrites it.
     */
    int lastErrorCode;
    String data; // sync operation downloaded data
    String parameters;
    URL oriURL;
    /**
     * Expected size in bytes; write2File sets it to the reply's content length plus the bytes
     * already on disk, so it describes the whole file on a resumed download.
     */
    long totalToDownloadSize;
    /**
     * Bytes written so far, counting the resumed prefix; in _getResponseBody it counts decoded
     * characters instead of bytes.
     */
    long totalDownloadedSize;
    int initialDownloadSize;
    float lastPercentage;
    float currentPercentage;
    ArrayAvg downloadSpeedAvg;
    int downloadSpeed;
    int timeLeft;
    /**
     * Byte count at the last progress report; reportDownloadProgress subtracts it from
     * totalDownloadedSize to get the bytes received since then.
     */
    long prevTotalDownloadedSize;
    ArrayAvg timeRemainingAvg;
    int timeOutTimerId;
    int timeLeftTimerId;
    boolean cookiesEnabled;
    /**
     * Becomes true on a 206 reply or an Accept-Ranges header containing "bytes", and false again
     * when the body is gzip-decoded.
     */
    boolean mIsResumingSupport;
    String userAgent;

    File outputFile;
    /**
     * Time of the last progress report in milliseconds; write2File sets it when the body starts,
     * and it throttles reports to at most one per second.
     */
    long mLastReportTime = 0;

    /**
     * Append-mode stream opened by download and written by write2File; it stays null in convert
     * mode, and write2File then skips the file path.
     */
    private FileOutputStream mOutputStream = null;
    private String mOutputFileName = null;
    /**
     * Number of bytes already on disk when the download starts. It becomes the Range start, and
     * write2File resets it to 0 when the server sends the whole body anyway.
     */
    private long downloadRangeStart = 0;
    /**
     * Set only by setConvertFormat; guards all progress, error and resumability reports to the
     * service.
     */
    private boolean mReportProgress = false;
    /**
     * Human-readable text of the last failure, filled from exception strings, status lines or
     * fixed messages; read through getLastErrorText.
     */
    private String mLastError = "";

    /**
     * Proxy settings from setProxy; jumpToURL uses host and port for the route, and user and
     * password only when the user name is non-empty.
     */
    private boolean mPrefEnableHttpProxy = false;
    private String mPrefProxyHost = "";
    private int mPrefProxyPort = 0;
    private int mPrefProxyType = 1;
    private String mPrefProxyUser = "";
    private String mPrefProxyPass = "";

    // configuration options
    String[] customHeaders; // each entry is a "name,value" string
    boolean autoJump;
    /**
     * Number of completed jumpToURL calls since initData; it is compared with maxAutoJumps before
     * each new request.
     */
    int autoJumps;
    int maxAutoJumps;
    int maxRetries;
    /**
     * Starts at 1 after resetRetries, so canRestartFailedDownload compares a one-based count with
     * maxRetries.
     */
    int retriesCount;
    boolean timeOut;					// timeout option
    /**
     * Holds milliseconds despite the name: setTimeOut multiplies by 1000, and copyHttpObject
     * divides by 1000 to get seconds back.
     */
    int timeOutSeconds;
    boolean skipExistentFiles;			// skip existent files
    boolean pauseOnDestroyF;
    boolean usePercentageForTimeLeft;			// use percentage for time left estimation
    boolean autoRestartOnFail;			// auto restart download if there is an error
    boolean deleteFileOnError;
    Timer timerTimeout = null;
    /**
     * Runs on the Timer thread after the timeout delay and aborts the current request with stop
     * reason TIME_OUT.
     */
    TimerTask timeoutTask = new TimerTask()
    {
        @Override
        public void run() {
            abortRequest(StopReason.TIME_OUT);
        }
    };
    Timer timerTimeleft = null;
    TimerTask timeleftTask = new TimerTask()
    {
        @Override
        public void run() {
        }
    };
    private boolean mConvertFormat = false;
    private String mConvertVideoId;
    private String mFormatExt;
    private boolean mAutoUngzip = false;

    /**
     * Stream read by readHttpData; while it is null, readHttpData returns 0 at once.
     */
    private InputStream mActiveInputStream = null;

    /**
     * Keeps the context for service reports and builds the HTTP client and defaults through
     * initClass.
     */
    public Http(Context context, boolean UseHTTP_1_1) {
        mContext = context;
        initClass();
    }
    
    /**
     * Copies the settings of another instance onto fresh defaults. The context is not copied, so
     * this instance never reports to the service.
     */
    public Http(Http copyObject) {
        initClass();
        copyHttpObject(copyObject);
    }

    /**
     * A null or empty host, a port of 0 or a type of 0 turns the proxy off and leaves the earlier
     * values in place; any other call stores all five values and turns it on.
     */
    public void setProxy(String host, int port, int type, String user, String pass) {
        if (host == null || host.length() == 0 || port == 0 || type == 0) {
            mPrefEnableHttpProxy = false;
            return;
        }
        mPrefEnableHttpProxy = true;
        mPrefProxyHost = host;
        mPrefProxyPort = port;
        mPrefProxyType = type;
        mPrefProxyUser = user;
        mPrefProxyPass = pass;
    }

    /**
     * When enabled, getResponseBody and write2File decode the body with GZIPInputStream if
     * Content-Encoding mentions gzip.
     */
    public void setAutoUngzip(boolean enabled) {
        mAutoUngzip = enabled;
    }

    /**
     * Each custom header is a "name,value" string; MyUtils.getToken(header, ",", 0) gives the name and MyUtils.getToken(header, ",", 1) the value.
     * @param headers the custom headers
     */
    public void setCustomHeaders(String[] headers) {
        customHeaders = headers;
    }

    /**
     * Returns the text set by the last failure; it is not cleared by initData, so it can still
     * hold an earlier operation's message.
     */
    public String getLastErrorText() {
        return mLastError;
    }

    /**
     * Builds a client that speaks HTTP/1.1 with UTF-8 content and routes http on port 80 and https
     * on port 443 through a thread-safe connection manager. The https scheme uses
     * MySSLSocketFactory.
     */
    public DefaultHttpClient getNewHttpClient() {
        try {
            KeyStore trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
            trustStore.load(null, null);

            // The empty key store only satisfies the superclass constructor; the sockets are made
            // by the factory's own TLS context, and its hostname verifier checks each host.
            SSLSocketFactory sf = new MySSLSocketFactory(trustStore);
            sf.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);

            HttpParams params = new BasicHttpParams();
            HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
            HttpProtocolParams.setContentCharset(params, HTTP.UTF_8);

            SchemeRegistry registry = new SchemeRegistry();
            registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
            registry.register(new Scheme("https", sf, 443));

            // A thread-safe manager is needed because abortRequest can abort the request from
            // another thread while execute is still running.
            ClientConnectionManager ccm = new ThreadSafeClientConnManager(params, registry);

            return new DefaultHttpClient(ccm, params);
        } catch (Exception e) {
            return new DefaultHttpClient();
        }
    }

    /**
     * An https socket factory whose sockets come from a TLS SSLContext that is initialised with
     * the platform's default key and trust managers instead of the key store given to the
     * superclass.
     */
    public class MySSLSocketFactory extends SSLSocketFactory {
        /**
         * SSLContext.getInstance can throw NoSuchAlgorithmException during field initialisation,
         * which is why the constructor declares it.
         */
        SSLContext sslContext = SSLContext.getInstance("TLS");

        public MySSLSocketFactory(KeyStore truststore) throws NoSuchAlgorithmException, KeyManagementException, KeyStoreException, UnrecoverableKeyException {
            super(truststore);

            // use the platform's default trust managers
            sslContext.init(null, null, null);
        }

        @Override
        public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException, UnknownHostException {
            Socket sslSocket = sslContext.getSocketFactory().createSocket(socket, host, port, autoClose);
            getHostnameVerifier().verify(host, (SSLSocket) sslSocket);
            return sslSocket;
        }

        @Override
        public Socket createSocket() throws IOException {
            return sslContext.getSocketFactory().createSocket();
        }
    }

    /**
     * Lets redirects succeed when the Location header is not a valid URI, by percent-encoding the
     * last path component and trying again.
     */
    public class CustomRedirectHandler extends DefaultRedirectHandler {
        @Override
        public URI getLocationURI(final HttpResponse response, final HttpContext context) {
            URI uri;
            try {
                // The default handler throws ProtocolException on an unparsable Location; both
                // failures lead to the fallback below instead of aborting the redirect.
                uri = super.getLocationURI(response, context);
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
                uri = null;
            } catch (ProtocolException e) {
                e.printStackTrace();
                uri = null;
            }

            if (uri != null) {
                return uri;
            } else {
                // fall back to the raw "location" header, which has the redirect url
                final Header locationHeader = response.getFirstHeader("location");
                if (locationHeader == null) {
                    return null;
                }

                final String location = locationHeader.getValue();
                URI enc_uri = null;
                try {
                    enc_uri = new URI(location);
                } catch (URISyntaxException e) {
                    e.printStackTrace();
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                }

                if (enc_uri == null) {
                    // if it doesn't parse, encode the file name component
                    final String origFileName;
                    String encPathComp = null;

                    if (location.lastIndexOf("/") < location.length()-1) {
                        origFileName = location.substring(location.lastIndexOf("/")+1);
                    } else {
                        origFileName = null;
                    }

                    if (origFileName != null) {
                        try {
                            encPathComp = URLEncoder.encode(origFileName, "UTF-8");
                        } catch (UnsupportedEncodingException e1) {
                            e1.printStackTrace();
                        }
                    }

                    if (encPathComp != null) {
                        // The prefix keeps everything up to and including the last '/'; when the
                        // Location has no '/' at all, the prefix is empty and the whole string is
                        // encoded.
                        String encLocation = location.substring(0, location.lastIndexOf("/")+1) + encPathComp;
                        try {
                            enc_uri = new URI(encLocation);
                        } catch (URISyntaxException e1) {
                            e1.printStackTrace();
                        } catch (IllegalArgumentException e3) {
                            e3.printStackTrace();
                        }
                    }
                }

                return enc_uri;
            }
        }
    }

    /**
     * Sets the defaults: 5 redirect jumps, 3 retries, a 30 second timeout (stored as 30000 ms),
     * cookies on, delete-on-error on and no timers. It also replaces httpClient with a fresh one.
     */
    void initClass() {
        httpClient = getNewHttpClient();
        outputFile = null;
        cookiesEnabled = false;
        mIsResumingSupport = false;
        userAgent = null;
        // Averaging windows of 100 entries for speed and remaining-time estimates.
        downloadSpeedAvg = new ArrayAvg(100);
        timeRemainingAvg = new ArrayAvg(100);
        resetRetries();
        customHeaders = null;
        // An empty user agent makes jumpToURL fall back to HTTP_GLOBAL_USER_AGENT.
        setUserAgent("");
        setAutoJumps(true);
        setMaxAutoJumps(5);
        setMaxRetries(3);
        setTimeOutOption(true);
        setTimeOut(30);
        setSkipExistentFiles(false);
        setPauseOnDestroy(false);
        setUsePercentageForTimeRemaining(true);
        setCookiesEnabled(true);
        setDeleteFileOnError(true);
        timeOutTimerId = -1; //no timer
        timeLeftTimerId = -1;
        mConvertFormat = false;
    }

    /**
     * Clears per-operation state before each download or sync request. This includes clearing
     * currentReply, so isDownloading returns false, and cancelling any pending timeout timer.
     */
    void initData() {
        httpMethod = HttpMethod.httpGet;
        stopReason = StopReason.NO_STOPPED; // Not stopped initially
        resuming = false;
        syncFlag = false; // async by default
        downloadStartedFlag = false;
        autoRestartOnFail = false; // we are not in the retry fail mode here
        autoJumps = 0;
        clearCurrentReply();
        stopActiveTimeOutTimer();
        data = new String();
        totalToDownloadSize = 0;
        totalDownloadedSize = 0;
        prevTotalDownloadedSize = 0;
        initialDownloadSize = 0;
        currentPercentage = 0;
        lastPercentage = 0;
        downloadSpeed = 0;
        timeLeft = 0;
        // Callers that need non-default values (syncFlag, httpMethod, resuming) must set them
        // after this call, since it resets them.
        lastErrorCode = Error.NO_HTTP_ERROR;
    }

    /**
     * Copies configuration, the output file name, cookies and custom headers from another
     * instance. The customHeaders array is shared, not copied, so later changes to its entries
     * affect both instances.
     */
    void copyHttpObject(Http operation)
    {
        setUserAgent(operation.userAgent);
        setAutoJumps(operation.autoJump);
        setMaxAutoJumps(operation.maxAutoJumps);
        setMaxRetries(operation.maxRetries);
        setTimeOutOption(operation.timeOut);
        // timeOutSeconds holds milliseconds, so dividing by 1000 gives seconds for setTimeOut,
        // which multiplies back; for example, 30000 becomes 30 and then 30000 again.
        setTimeOut(operation.timeOutSeconds/1000);
        setSkipExistentFiles(operation.skipExistentFiles);
        setPauseOnDestroy(operation.pauseOnDestroyF);
        setUsePercentageForTimeRemaining(operation.usePercentageForTimeLeft);
        setCookiesEnabled(operation.cookiesEnabled);

        // take over the other operation's output file name
        if (operation.outputFile != null) {
            closeOutputFile();
            // getName keeps only the last path component, so the new File points to that name
            // relative to the current directory.
            outputFile = new File(operation.outputFile.getName());            
        }

        // copy also the other operation's cookies
        clearCookies();
        addCookies(operation.getCookies("|"), "|");

        customHeaders = operation.customHeaders;
    }

    /**
     * Convert mode stops download from opening a local file and makes write2File skip writing the
     * body. The same call switches progress reporting on or off and sets the id and extension used
     * in reports and renames.
     */
    void setConvertFormat(boolean convert, String videoId, String formatExt, boolean showProgress) {
        mConvertFormat = convert;
        mConvertVideoId = videoId;
        mFormatExt = formatExt;
        mReportProgress = showProgress;
    }

    void clearCurrentReply() {
        currentReply = null;
    }

    /**
     * Sends one request for the given URL with the current method, headers, Range and proxy. It
     * stores a sync result in data or writes an async body through write2File, and returns an
     * Error code. The jump limit is checked first, and any exception from execution is turned into
     * UNKNOW_NETWEORK_ERROR with the request aborted.
     */
    int jumpToURL(URL newUrl) {
        final HttpRequestBase request;
        URL url;
        int result = Error.NO_HTTP_ERROR;

        startTimeLeftTimer();

        // With the default maximum of 5, calls pass while autoJumps is 0 through 5; initData
        // resets the count, so the limit applies within one operation.
        if(autoJump) {
            if( autoJumps > maxAutoJumps ) {
                abortRequest(StopReason.MAX_AUTO_JUMPS_REACHED);
                mLastError = "Max jump reached";
                return Error.TOO_MUCH_REDIRECTIONS;
            }
        }

        // A URL without a host is rebuilt on the host of oriURL with the http scheme, so oriURL
        // must already be set, as download and syncRequest do before calling here.
        if( newUrl.getHost().length() == 0 ) {
            String jumpUrl = newUrl.toString();

            // relative location without host: assume the host of the original url
            if( jumpUrl.length() > 0 && jumpUrl.charAt(0) != '/')
                jumpUrl = "/" + jumpUrl;
            try {
                url = new URL("http://" + oriURL.getHost() + jumpUrl);
            } catch (MalformedURLException e) {
                e.printStackTrace();
                mLastError = e.toString();
                return Error.INVALID_URL;
            }
        } else {
            url = newUrl;
        }        

        clearCurrentReply();

        if(!cookiesEnabled) clearCookies(); // clear cookies when they are disabled

        try {
            // An IllegalArgumentException from a request constructor means the URL string is not a
            // valid URI and is reported as INVALID_URL.
            switch(httpMethod) {
                case HttpMethod.httpGet:
                    request = new HttpGet(url.toString());
                    break;
                case HttpMethod.httpPost:
                    request = new HttpPost(url.toString());
                    break;
                case HttpMethod.httpHead:
                    request = new HttpHead(url.toString());
                    break;
                case HttpMethod.httpDeleteResource:
                    request = new HttpDelete(url.toString());
                    break;
                default:
                    request = null;
                    break;
            }
        } catch(IllegalArgumentException e) {
            e.printStackTrace();
            mLastError = e.toString();
            return Error.INVALID_URL;
        }

        // if the request URI has no host, resolve the host name and use its IP address instead
        if(request.getURI().getHost() == null) {
            String hostName = url.getHost();
            InetAddress address = null;

            try {
                address = InetAddress.getByName(hostName);
            } catch (UnknownHostException e) {
                e.printStackTrace();
            }
            if (address != null) {
                String hostIP = address.getHostAddress();
                if (hostIP != null) {
                    try {
                        // The URI is rebuilt from its scheme, the resolved IP, its path and its
                        // fragment only. A host that does not resolve leaves the URI unchanged.
                        request.setURI(new URI(request.getURI().getScheme(), hostIP, request.getURI().getPath(), request.getURI().getFragment()));
                    } catch (URISyntaxException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        // The instance user agent wins over the global one; when both are empty, no User-Agent
        // header is set by this code.
        if(userAgent != null && userAgent.length() > 0) {
            request.setHeader("User-Agent", userAgent);
        } else if (HTTP_GLOBAL_USER_AGENT.length() > 0) {
            request.setHeader("User-Agent", HTTP_GLOBAL_USER_AGENT);
        }

        request.setHeader("Connection", "Keep-Alive");
        request.setHeader("Accept-Ranges", "bytes");

        // custom headers come as "name,value" strings
        for(int i=0; customHeaders != null && i < customHeaders.length; i++) {
            // MyUtils.getToken splits each entry at the comma, taking the name as token 0 and the
            // value as token 1. These are set after the default headers, so an entry with the same
            // name replaces them.
            request.setHeader( MyUtils.getToken(customHeaders[i], ",", 0), MyUtils.getToken(customHeaders[i], ",", 1) );
        }

        // Asks only for the bytes not yet on disk; for example, with 1048576 bytes already
        // written, the header is "bytes=1048576-".
        if( resuming ) {
            request.setHeader("Range", "bytes=" + this.downloadRangeStart + "-");
        }

        // A new parameter object is built per request and replaces the client's parameters, so
        // settings from an earlier request, including a proxy, do not carry over.
        HttpParams params = new BasicHttpParams();
        HttpConnectionParams.setConnectionTimeout(params, HTTP_CONNECTION_TIMEOUT);
        HttpConnectionParams.setSoTimeout(params, HTTP_SOCKET_TIMEOUT);
        HttpConnectionParams.setStaleCheckingEnabled(params, true);
        HttpConnectionParams.setLinger(params, 0);
        // timeOutSeconds is already in milliseconds here; it bounds how long the request waits for
        // a pooled connection.
        ConnManagerParams.setTimeout(params, timeOutSeconds);
        CustomRedirectHandler handler = new CustomRedirectHandler();
        httpClient.setParams(params);
        httpClient.setRedirectHandler(handler);

        try {
            // Drops pooled connections whose keep-alive has ended before a new request reuses the
            // pool.
            httpClient.getConnectionManager().closeExpiredConnections();

            // The proxy must be set after setParams, because that call swapped in the parameter
            // object the proxy is written to.
            if (mPrefEnableHttpProxy) {
                HttpHost proxy = new HttpHost(mPrefProxyHost, mPrefProxyPort);
                if (mPrefProxyUser.length() > 0) {
                    httpClient.getCredentialsProvider().setCredentials(new AuthScope(mPrefProxyHost, mPrefProxyPort), new UsernamePasswordCredentials(mPrefProxyUser, mPrefProxyPass));
                }
                httpClient.getParams().setParameter(ConnRoutePNames.DEFAULT_PROXY, proxy);
            }

            currentRequest = request;
            // execute blocks until the response headers arrive; the body is read afterwards by
            // getResponseBody or write2File on this same thread.
            currentReply = httpClient.execute(request);
            if (syncFlag) {
                if (httpMethod == HttpMethod.httpHead) {
                    Header[] headers = currentReply.getAllHeaders();
                    if (headers != null) {
                        for (int i = 0; i < headers.length; ++i) {
                            // HEAD has no body, so the sync result is the response headers, one
                            // "name: value" line each, ending in CRLF.
                            data += headers[i].toString() + "\r\n";
                        }
                    }
                } else {
                    data = getResponseBody(currentReply);
                }
            } else {
                // The async path's result code comes only from write2File; network exceptions
                // thrown while it reads are caught below.
                result = write2File(currentReply);
            }
        } catch (ClientProtocolException e) {
            e.printStackTrace();
            mLastError = e.toString();
            return Error.UNKNOW_NETWEORK_ERROR;
        } catch (final IOException e) {
            request.abort();
            if (mContext != null && mReportProgress) {
            }
            mLastError = e.toString();
            return Error.UNKNOW_NETWEORK_ERROR;
        } catch (final IllegalArgumentException e) {
            request.abort();
            if (mContext != null && mReportProgress) {
            }
            mLastError = e.toString();
            return Error.UNKNOW_NETWEORK_ERROR;
        } catch (IllegalStateException e) {
            request.abort();
            mLastError = e.toString();
            return Error.UNKNOW_NETWEORK_ERROR;
        } catch (NullPointerException e) {
            request.abort();
            mLastError = e.toString();
            return Error.UNKNOW_NETWEORK_ERROR;
        } catch (OutOfMemoryError e) {
            request.abort();
            mLastError = e.toString();
            return Error.UNKNOW_NETWEORK_ERROR;
        }

        // A cancel during the transfer overrides the transfer result, because abortRequest sets
        // stopReason before aborting.
        if (stopReason == StopReason.USER_CANCELLED) {
            if (mOutputFileName != null && mConvertFormat) {
            }
            mLastError = "User cancelled";

            return Error.USER_CANCELLED;
        }

        // reset to default request type after complete
        if (httpMethod == HttpMethod.httpPost) {
            httpMethod = HttpMethod.httpGet;
        }

        clearCurrentReply();
        // Only a request that got this far counts as a jump; early returns leave the count
        // unchanged.
        autoJumps++; // increase the jump count
        return result;
    }

    /**
     * Runs one request on the calling thread and returns the body, or for HEAD the headers. It
     * returns an empty string when a reply is already held, and whatever data holds (empty after
     * initData) when the request fails.
     */
    String syncRequest(int method, URL url, String params, boolean addFileSizeAndTimeStampToNameIfFileExists) {
        String result = "";

        // A held reply means another request on this instance is running, so nothing is started.
        if(!isDownloading()) {
            initData();
            // change sync flag after initData() and set parameters for the request
            syncFlag = true;
            httpMethod = method;
            parameters = params;
            oriURL = url;
            // run the request synchronously
            this.jumpToURL(url);
            // The Error code from jumpToURL is not returned; callers see only the collected text
            // and can read getLastErrorText.
            result = data;
        }
        return result;
    }

    /**
     * Schedules the shared timeoutTask to fire once after timeOutSeconds milliseconds.
     */
    void startTimeOutTimer() {
        stopTimeLeftTimer();
        timerTimeout = new Timer();
        timerTimeout.schedule(timeoutTask, this.timeOutSeconds);
    }

    void startTimeLeftTimer() {}

    void stopActiveTimeOutTimer() {
        if (timerTimeout != null) {
            timerTimeout.cancel();
            timerTimeout = null;
        }
    }
    void stopTimeLeftTimer() {}
    /**
     * Records why the request stopped, then aborts it on a new thread so a caller such as the
     * Timer thread does not block on the abort. The runnable reads currentRequest again, because
     * it may have changed by the time the thread runs.
     */
    void abortRequest(int stopReason) {
        this.stopReason = stopReason;
        if(currentRequest != null) {            
            class AbortRunnable implements Runnable {
                @Override
                public void run() {
                    if(currentRequest != null)
                        currentRequest.abort();
                }
            }
            Runnable r = new AbortRunnable();
            new Thread(r).start();
        }
    }

    /**
     * Stores the error code for getLastError and calls deleteOutputFile.
     */
    void timeOutDownloadError(int e) {
        lastErrorCode = e;
        deleteOutputFile();
    }

    /**
     * Sets the count back to its starting value of 1.
     */
    void resetRetries() {
        retriesCount = 1; 
    }

    /**
     * With maxRetries 3, this returns true for counts 1 and 2 and false from 3 on; with the
     * minimum of 1, it returns false right after resetRetries.
     */
    boolean canRestartFailedDownload() {
        return retriesCount < maxRetries;
    }

    /**
     * Downloads url into outDir/outFileName and returns an Error code. It creates the directory if
     * needed and prepares the file for a fresh or resumed download, then opens an append stream
     * and runs jumpToURL. The stream is closed afterwards even when the request fails.
     */
    public int download(URL url, String outDir, String outFileName, boolean addFileSizeToNameIfExists, boolean resume) {
        initData();
        if (outDir != null && outDir.length() > 0) {
            File outDirFile = new File(outDir);
            if (!outDirFile.exists()) {
                if (!outDirFile.mkdirs()) {
                    mLastError = "Cannot create directory:" + outDir;
                    return Error.UNABLE_CREATE_DIR;
                }
            }
        }
        // An empty outDir gives lastIndexOf -1, which equals length-1, so the first branch takes
        // the bare file name; "/sdcard/dl" with "a.mp4" gets a separator and becomes
        // "/sdcard/dl/a.mp4".
        if (outFileName != null && outFileName.length() > 0) {
            String outFilePath;
            if (outDir == null) outDir = "";
            if (outDir.lastIndexOf("/") == outDir.length()-1) {
                if (addFileSizeToNameIfExists) {
                    outFilePath = MyUtils.uniqueFileName(outDir + outFileName);
                } else {
                    outFilePath = outDir + outFileName;
                }
            } else {
                if (addFileSizeToNameIfExists) {
                    outFilePath = MyUtils.uniqueFileName(outDir + "/" + outFileName);
                } else {
                    outFilePath = outDir + "/" + outFileName;
                }                
            }
            mOutputStream = null;
            if (!mConvertFormat) { // Save to local file only for non-converting downloads
                File outFile = new File(outFilePath);
                // A new file has nothing to resume from, but resume is set so that a Range from
                // byte 0 is sent and write2File can learn whether the server supports ranges.
                if (!outFile.exists()){
                    try {
                        outFile.createNewFile();
                        resume = true;
                    } catch (IOException e) {
                        e.printStackTrace();
                        if (mContext != null && mReportProgress) {
                            DroiDownloaderService.reportHttpDownloadError(mConvertVideoId, "");
                        }
                        mLastError = e.toString();
                        return Error.UNABLE_CREATE_FILE;
                    }
                } else if (!resume){
                    outFile.delete();
                    try {
                        outFile.createNewFile();
                    } catch (IOException e) {
                        e.printStackTrace();
                        if (mContext != null && mReportProgress) {
                            DroiDownloaderService.reportHttpDownloadError(mConvertVideoId, "");
                        }
                        mLastError = e.toString();
                        return Error.UNABLE_CREATE_FILE;
                    }
                }

                resuming = resume; // initData() has reset it

                // The file length sets the resume point; it is 0 for a new or recreated file.
                downloadRangeStart = outFile.length();
                mOutputStream = null;
                try {
                    // Append mode keeps the existing bytes, so a 206 reply continues after them;
                    // write2File truncates instead when the server answers 200.
                    mOutputStream = new FileOutputStream(outFile, true);
                } catch (FileNotFoundException e) {
                    mLastError = e.toString();
                    e.printStackTrace();
                }
                if (mOutputStream == null) {
                    return Error.UNABLE_CREATE_FILE;
                }
            }
            mOutputFileName = outFilePath;
            oriURL = url;
            int result = jumpToURL(url);
            // write2File may already have closed the stream; it is flushed, closed and nulled here
            // so no stream outlives the call.
            if (mOutputStream != null) {
                try {
                    mOutputStream.flush();
                    mOutputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                    mLastError = e.toString();
                }
                mOutputStream = null;
            }
            return result;
        } else {
            mLastError = "Empty file name";
            return Error.UNABLE_CREATE_FILE;
        }
    }

    /**
     * Sets USER_CANCELLED and aborts the running request; jumpToURL then returns
     * Error.USER_CANCELLED instead of the transfer result.
     */
    public void cancel() {
        abortRequest(StopReason.USER_CANCELLED);
    }

    /**
     * Sends a HEAD request synchronously and returns the response headers as text.
     */
    public String downloadWebpageHead(URL url, boolean addFileSizeToNameIfExists) {
        return syncRequest(HttpMethod.httpHead, url, "", addFileSizeToNameIfExists);
    }

    /**
     * Sends a GET request synchronously and returns the decoded body.
     */
    public String downloadWebpage(URL url, boolean addFileSizeToNameIfExists) {
        return syncRequest(HttpMethod.httpGet, url, "", addFileSizeToNameIfExists);
    }

    /**
     * True from execute until the end of jumpToURL, and until the next initData when a request
     * fails with an exception.
     */
    public boolean isDownloading(){ return (currentReply != null); }

    // file size
    public long getFileSize(){ return totalToDownloadSize; }

    public int getDownloadSpeed(){ return downloadSpeed; }
    public int getTimeRemaining(){ return timeLeft; }
    public File getDestiationFile() { return outputFile; }
    public int getLastError(){ return lastErrorCode; }
    public int getLastStopReason(){ return stopReason; }

    public void setUserAgent(String userAgent_) { userAgent = userAgent_; }
    public static void setGlobalUserAgent(String globalUA) { HTTP_GLOBAL_USER_AGENT = globalUA; }
    public void setAutoJumps(boolean autojumps_) { autoJump = autojumps_;}
    /**
     * Values below 1 are raised to 1.
     */
    public void setMaxAutoJumps(int maxJumps) { maxAutoJumps = maxJumps>0? maxJumps : 1 ; }
    public void setTimeOutOption(boolean timeOut_) { timeOut = timeOut_; }
    /**
     * Converts seconds to milliseconds and raises values below 1; for example, 0 becomes 1000.
     */
    public void setTimeOut(int seconds_) { timeOutSeconds = (seconds_<1? 1 : seconds_) * 1000 ; }
    public void setMaxRetries(int maxRetries_) { maxRetries = maxRetries_>0? maxRetries_ : 1 ; }
    public void setSkipExistentFiles(boolean skipExitent_) { skipExistentFiles = skipExitent_; }
    public void setPauseOnDestroy(boolean pauseOnDestroy_) { pauseOnDestroyF = pauseOnDestroy_; }
    public void setUsePercentageForTimeRemaining(boolean usePercentageForTimeRemaining_) { usePercentageForTimeLeft = usePercentageForTimeRemaining_; }
    public void setCookiesEnabled(boolean enabled_) { cookiesEnabled = enabled_; }
    public void setDeleteFileOnError(boolean enabled_) { deleteFileOnError = enabled_; }

    /**
     * Reports at most once per second. Speed is bytes since the last report divided by the elapsed
     * time; for example, 512000 bytes in 2000 ms gives 256000 bytes per second.
     */
    private void reportDownloadProgress() {
        if (mReportProgress) {
            if ((System.currentTimeMillis() - mLastReportTime) >= 1000) {
                
                float speed = (totalDownloadedSize - prevTotalDownloadedSize) * 1000f / (System.currentTimeMillis() - mLastReportTime);
                mLastReportTime = System.currentTimeMillis();
                prevTotalDownloadedSize = totalDownloadedSize;

                if (mContext != null) {
                    DroiDownloaderService.reportHttpDownloadProgress(mConvertVideoId, mOutputFileName, totalToDownloadSize, totalDownloadedSize, (int)speed, 3);
                }
            }
        }
    }

    /**
     * Reads the whole entity as a string, gzip-decoding it first when auto-ungzip is on and the
     * reply says gzip.
     */
    public String getResponseBody(HttpResponse response) {
        boolean isGZipStream = mAutoUngzip ? isGZipStream(response) : false;

        String result = null;
        try {
            result = _getResponseBody(response.getEntity(), isGZipStream);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Decodes the entity with the charset from its Content-Type, falling back to ISO-8859-1. It
     * returns an empty string when there is no entity, no stream, an oversized length or an
     * unsupported charset. A read error keeps whatever text was read before it.
     */
    public String _getResponseBody(final HttpEntity entity, final boolean isGzip) {
        if (entity == null) {
            return "";
        }

        InputStream contentStream = null;
        try {
            if (isGzip) {
                contentStream = new GZIPInputStream(entity.getContent());
            } else {
                contentStream = entity.getContent();
            }
            // getContentLength returns -1 when the length is unknown.
            totalToDownloadSize = (int)entity.getContentLength();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        if (contentStream == null) {
            return "";
        }

        if (entity.getContentLength() > 2147483647) { // content larger than 2 GB is not read
            return "";
        }
        String charset = getContentCharSet(entity);
        if (charset == null) {
            charset = HTTP.DEFAULT_CONTENT_CHARSET; //ISO-8859-1
        }

        Reader contentReader = null;
        try {
            contentReader = new InputStreamReader(contentStream, charset);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            mLastError = e.toString();
        }

        if (contentReader == null) {
            try {
                contentStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            return "";
        }

        // Counted in characters, not bytes, because the loop reads decoded text.
        totalDownloadedSize = 0;

        StringBuilder sb = new StringBuilder();
        try {
            char[] buffer = new char[1024];
            int l;
            // read until the end of the stream or a read error
            try {
                while ((l = contentReader.read(buffer)) != -1) {
                    totalDownloadedSize += l;
                    sb.append(buffer, 0, l);
                }
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        } finally {
            try {
                contentReader.close();
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }

        return sb.toString();
    }

    /**
     * Returns the charset parameter of the first Content-Type element; for example, "text/html;
     * charset=UTF-8" gives "UTF-8". It returns null when there is no entity, no Content-Type or no
     * charset parameter.
     */
    public static String getContentCharSet(final HttpEntity entity) {
        if (entity == null) {
            return null;
        }
        String charset = null;
        if (entity.getContentType() != null) {
            HeaderElement values[] = entity.getContentType().getElements();
            if (values.length > 0) {
                NameValuePair param = values[0].getParameterByName("charset");
                if (param != null) {
                    charset = param.getValue();
                }
            }
        }
        return charset;
    }

    /**
     * Fills buffer with up to len bytes from mActiveInputStream and updates the count and
     * progress. It stops early only at the end of the stream or on an IOException.
     */
    public int readHttpData(byte[] buffer, int len) {
        int bytesRead = 0;
        int l = -1;

        if (mActiveInputStream == null) {
            return 0;
        }

        // For example, with len 4096 and reads of 1000 and then 3096 bytes, the loop returns 4096;
        // if the stream ends after 1000 bytes, it returns 1000.
        while (bytesRead < len) {
            try {
                l = mActiveInputStream.read(buffer, bytesRead, len - bytesRead);
                if (l != -1) {
                    bytesRead += l;
                    totalDownloadedSize += l;
                    reportDownloadProgress();
                    continue;
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            break;
        }
        // -1 is returned only when nothing was read and the stream ended, or the first read threw
        // before l was assigned; a failure after some data returns the partial count.
        if (bytesRead == 0 && l == -1) {
            return -1;
        }
        return bytesRead;
    }

    /**
     * Looks only at the first Content-Encoding header and accepts any value containing "gzip".
     */
    boolean isGZipStream(final HttpResponse response) {
        boolean rc = false;
        Header[] header = response.getHeaders("Content-Encoding");
        if (header != null && header.length > 0 && header[0].getValue().contains("gzip")) {
            rc = true;
        }
        return rc;
    }

    /**
     * Consumes the remaining body so its connection can go back to the pool before an early
     * return.
     */
    private void releaseEntity(final HttpResponse response) {
        HttpEntity entity = response.getEntity();
        if (entity != null) {
            try {
                entity.consumeContent();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Checks the status, then copies the reply body to mOutputStream and returns an Error code. It
     * handles resume support, restarts from byte 0 when the server ignores the Range, and closes
     * the stream. In convert mode the body is not written to a file.
     */
    public int write2File(final HttpResponse response) {
        if (!mConvertFormat && mOutputStream == null) {
            return Error.CONTENT_NOT_FOUND;
        }
        int retCode = Error.NO_HTTP_ERROR;
        StatusLine statusLine = response.getStatusLine();
        if (statusLine != null) {
            int statusCode = response.getStatusLine().getStatusCode();
            // 206 means the server honoured the Range header, so the data appends after
            // downloadRangeStart.
            if (statusCode == 206) { // partial content
                mIsResumingSupport = true;
                if (mContext != null && mReportProgress)
                    DroiDownloaderService.reportHttpResumable(mConvertVideoId, mIsResumingSupport);
            } else if (statusCode == 200) {
                // A 200 reply to a ranged request carries the whole file, so the resumed prefix is
                // cut off; keeping it would duplicate the start of the file.
                if (downloadRangeStart > 0 && mOutputStream != null) {
                    // the whole body is sent, so the part already on disk is discarded
                    try {
                        mOutputStream.getChannel().truncate(0);
                    } catch (IOException e) {
                        e.printStackTrace();
                        mLastError = e.toString();
                        releaseEntity(response);
                        return Error.UNABLE_RESUME_DOWNLOAD;
                    }
                    downloadRangeStart = 0;
                }
                // Even without a partial reply, this header shows that a later resume can work.
                Header[] header = response.getHeaders("Accept-Ranges");
                if (header != null && header.length > 0 && header[0].getValue().contains("bytes")) {
                    mIsResumingSupport = true;
                    if (mContext != null && mReportProgress)
                        DroiDownloaderService.reportHttpResumable(mConvertVideoId, mIsResumingSupport);
                }
            } else if (statusCode >= 400) {
                mLastError = statusLine.toString();
                releaseEntity(response);
                return statusCode == 404 ? Error.CONTENT_NOT_FOUND : Error.UNKNOW_NETWEORK_ERROR;
            }
        }

        boolean isGZipStream = mAutoUngzip ? isGZipStream(response) : false;

        InputStream contentStream = null;

        try {
            if (isGZipStream) {
                contentStream = new GZIPInputStream(response.getEntity().getContent());
                // Offsets in the decoded output do not match bytes of the encoded stream, so a
                // Range request could not continue it.
                mIsResumingSupport = false;
                if (mContext != null && mReportProgress)
                    DroiDownloaderService.reportHttpResumable(mConvertVideoId, mIsResumingSupport);
            } else {
                contentStream = response.getEntity().getContent();
            }
            // An unknown length gives -1, which makes the total below one less than the bytes on
            // disk.
            totalToDownloadSize = response.getEntity().getContentLength();
        } catch (IllegalStateException e) {
            e.printStackTrace();
            mLastError = e.toString();
        } catch (IOException e) {
            e.printStackTrace();
            mLastError = e.toString();
        }
        if (contentStream == null) {
            if (mContext != null && mReportProgress) {
            }
            return Error.CONTENT_NOT_FOUND;
        }
        
        // For example, with 1000 bytes on disk and a 206 reply of length 4000, counting starts at
        // 1000 and the total becomes 5000.
        totalDownloadedSize = this.downloadRangeStart;
        totalToDownloadSize += totalDownloadedSize;
        prevTotalDownloadedSize = totalDownloadedSize;
        mLastReportTime = System.currentTimeMillis();
        boolean error = false;

        if (mConvertFormat) {
            mActiveInputStream = contentStream;
            mActiveInputStream = null;

            if (mContext != null && mReportProgress) {
            }
        } else {
        
            try {
                byte[] buffer = new byte[1024];
                int l;
                // read until the end of the stream or a read error
                try {
                    // Progress is updated after each chunk of up to 1024 bytes;
                    // reportDownloadProgress limits how often it actually reports.
                    while ((l = contentStream.read(buffer)) != -1) {
                        mOutputStream.write(buffer, 0, l);
                        totalDownloadedSize += l;
                        reportDownloadProgress();
                    }
                } catch (IOException ex) {
                    ex.printStackTrace();
                    error = true;
                    mLastError = ex.toString();
                    retCode = Error.UNKNOW_NETWEORK_ERROR;
                }
            } finally {
                // The input is closed even after a read error; a close failure also marks the
                // transfer as failed.
                try {
                    contentStream.close();
                } catch (IOException ex) {
                    ex.printStackTrace();
                    error = true;
                    mLastError = ex.toString();
                    retCode = Error.UNKNOW_NETWEORK_ERROR;
                }
            }

            try {
                mOutputStream.flush();
                mOutputStream.close();
                if (mContext != null && mReportProgress && !error) {
                    // A cancel that ended the read loop early is returned as USER_CANCELLED only
                    // on this reporting path; otherwise jumpToURL's own stop check returns it.
                    if (stopReason == StopReason.USER_CANCELLED) {
                        retCode = Error.USER_CANCELLED;
                    } else {
                        // Sends a final report so the finished total reaches the service even if
                        // the once-per-second throttle held back the last update.
                        DroiDownloaderService.reportHttpDownloadProgress(mConvertVideoId, mOutputFileName, totalToDownloadSize, totalDownloadedSize, downloadSpeed, 3);
                    }
                }

                // Renames the finished file by appending mFormatExt, for example "video" with
                // ".mp4" becomes "video.mp4".
                if (mFormatExt != null && mFormatExt.length() > 0 && !mOutputFileName.equals(mOutputFileName + mFormatExt)) { // append the format extension to the file name
                    File f1 = new File(mOutputFileName);
                    File f2 = new File(mOutputFileName + mFormatExt);
                    // Any existing file with the target name is removed first so the rename can
                    // take its place.
                    f2.delete();
                    f1.renameTo(f2);
                }
            } catch (IOException ex) {
                ex.printStackTrace();
                error = true;
                mLastError = ex.toString();
                retCode = Error.UNABLE_CREATE_FILE;
            }

            // When nothing was on disk and nothing was read, the result is CONTENT_NOT_FOUND, and
            // any earlier error text is kept.
            if (totalDownloadedSize == 0) {
                if (mLastError == null || mLastError.length() == 0) {
                    mLastError = "No content downloaded";
                }
                retCode = Error.CONTENT_NOT_FOUND;
            }
        }

        return retCode;
    }

    public void addCookie(String cookie) {
    }

    public void addCookies(String cookies, String separator) {
    }
    public void clearCookies() {
    }

    public String getCookies(String serializedCookies) {
    return null;
    }

    public void addHeaderParameter(String headerName, String headerValue) {
    }
    public void clearHeaderParameters() {
    }
    public void addHeaderParameters(String headerPairs, String separator) {
    }

    void closeOutputFile() {
    }

    void deleteOutputFile() {
    }

    void downloadProgress(int bytesReceived,int bytesTotal) { }

    public String downloadWebpagePost(URL url, String params, boolean addFileSizeAndTimeStampToNameIfFileExists) { return ""; }

    public int resume(URL url, String outFile, boolean addFileSizeAndTimeStampToNameIfFileExists) { return 0; }
    void readyRead() {
    }

    void metaDataChanged() {}

    void finished() {
    }

    void sendDownloadError(int error) { }

    public void pause() {
    }

    public String head(URL url) {
    return null;
    }

    void restartFailedDownload() {}

    void restartDownloadSignal () { }

        int networkReplyToEnumHTTP(int errorState) { return Error.NO_HTTP_ERROR; }

    public class Cookies {
        String getCookies(String serializedCookies) {
    return null;
    }

    public void addCookie(String cookie) {
    }

    void clearCookies() {
    }

    void addCookies(String cookies, String separator) {
    }
    }

    public class ArrayAvg {
        void reset(){}
        float add(float val){return 0;}
        float avg(){return 0;}

        Vector <Float> arrayAvg;
        int maxItems;

        public ArrayAvg(int val){}
    }

    /**
     * Result codes returned by download, jumpToURL and write2File. 0 means success; the other
     * codes identify the failure, and getLastErrorText holds the matching text.
     */
    public class Error {
        static public final int UNABLE_CREATE_DIR		 	= 20;
        static public final int UNABLE_CREATE_FILE		 	= 21;
        static public final int INVALID_URL 		 	= 22;
        static public final int ALREADY_DOWNLOADING  		= 23;
        static public final int INVALID_INITIAL_FILE_SIZE 	= 24;
        static public final int MISSING_RESUME_FILE 	 	= 25;
        static public final int UNABLE_RESUME_DOWNLOAD 		= 26;
        static public final int UNABLE_APPEND_FILE 		 	= 27;
        static public final int TOO_MUCH_REDIRECTIONS 	 	= 28;
        static public final int INTERNAL_NETWEORK_TIME_OUT 	= 29;
        static public final int CONNECTION_REFUSED 	 		= 30;
        static public final int HOST_NOT_FOUND_ERROR  		= 31;
        static public final int CONTENT_ACCESS_DENIED 		= 32;
        static public final int CONTENT_NOT_FOUND			= 33;
        static public final int UNKNOW_NETWEORK_ERROR		= 34;
        static public final int USER_CANCELLED		        = 35;
        static public final int NO_HTTP_ERROR = 0;
    }   
}
