/*
 * Static helpers for a downloader app. They cover string slicing and tokenizing, file copying,
 * gunzip and recursive delete, size and duration formatting, HTML entity conversion, hex and MD5
 * encoding, URL checks, Android storage path discovery, free-space queries and extension-to-MIME
 * lookup. Most methods stand alone, but the HTML converters all read the same
 * HTML_Char_Conversion_Table, and getMimeTypeForExt and isMediaFiles pair the two extMimeMap
 * arrays by index. The instance methods touch no fields, yet they still need a MyUtils object;
 * htmlCharToHtmlCode, for example, is reached through charToHtml and strToHtml.
 */
package com.TorvoVio.DroiDownloader;

import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.NumberFormat;
import java.util.zip.GZIPInputStream;

/**
 * Has no instance fields, so every instance method works only on its arguments and any instance
 * can serve a call.
 */
public class MyUtils {
    private static final String TAG = "MyUtils";

    /**
     * Codes returned by GetFsType. That method only ever yields -1, FAT32, FUSE, EXT2, EXT3 or
     * EXT4, so FAT16 and NTFS are never produced by the shown code.
     */
    public static final int FILESYSTEM_TYPE_UNKOWN = -1;
    public static final int FILESYSTEM_TYPE_FAT16 = 1;
    public static final int FILESYSTEM_TYPE_FAT32 = 2;
    public static final int FILESYSTEM_TYPE_FUSE = 3;
    public static final int FILESYSTEM_TYPE_EXT2 = 4;
    public static final int FILESYSTEM_TYPE_EXT3 = 5;
    public static final int FILESYSTEM_TYPE_EXT4 = 6;
    public static final int FILESYSTEM_TYPE_NTFS = 7;

    /**
     * Plain substring with an exclusive end: copy("abcdef", 1, 3) gives "bc". Indices outside the
     * string throw StringIndexOutOfBoundsException instead of being clamped.
     */
    static String copy(String in, int charRangeStart, int charRangeEnd)
    {
        //copy text from index "charRangeStart" to "charRangeEnd"
        String outStr = "";

        outStr = in.substring(charRangeStart, charRangeEnd);

        return outStr;

    }
    /**
     * sep is a regular expression for String.split, so "." or "|" must be escaped. split drops
     * trailing empty tokens, so getToken("a=b=", "=", 2) returns "". Any index outside the array
     * returns "" rather than throwing.
     */
    public static String getToken(String in, String sep, int tokenIndex)
    {
        String[] arr = in.split(sep);

        if (tokenIndex >= 0 && tokenIndex < arr.length)
            return arr[tokenIndex];
        else
            return "";
    }

    /**
     * Creates or truncates dstPath. Returns true only when the copy loop reached end of stream
     * without an IOException.
     */
    public static boolean copyFile(File src, String dstPath)
    {
        boolean isSuccessful = false;

        FileInputStream in = null;
        FileOutputStream out = null;

        try{
            in = new FileInputStream(src);
            out = new FileOutputStream(dstPath);

            byte[] buf = new byte[4096];
            int len;

            // read returns -1 at end of stream and may fill less than the buffer, so only len
            // bytes are written each pass.
            while ((len = in.read(buf)) != -1)
            {
                out.write(buf, 0, len);
            }

            isSuccessful = true;
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        finally {
            // Each stream is closed on its own so that a failure closing one still lets the other
            // close. Close errors are swallowed and do not change the result, which was already
            // decided above.
            if (in != null)
            {
                try {
                    in.close();
                }
                catch (IOException ignored)
                {

                }
            }
            if (out != null)
            {
                try {
                    out.close();
                }
                catch (IOException ig) {}
            }
        }

        return isSuccessful;
    }

    /**
     * Inflates a gzip file into outputFileName and reports success as a boolean. A file that is
     * not gzip fails when the header is read in the GZIPInputStream constructor; that IOException
     * is caught and gives false.
     */
    public static boolean unGzipFile(String gzFileName, String outputFileName)
    {
        boolean isSuccessful = false;
        GZIPInputStream zin = null;
        FileInputStream fis = null;
        FileOutputStream fos = null;

        try{
            fis = new FileInputStream(gzFileName);
            zin = new GZIPInputStream(fis);
            fos = new FileOutputStream(outputFileName);

            byte[] buffer=new byte[4096];
            while(true){
                int l = zin.read(buffer);
                if(l == -1)
                    break;
                fos.write(buffer,0,l);
            }
            // The streams are closed in the try block so that success is only reported after the
            // output has been flushed and closed. The finally block closes them again for the
            // error paths and swallows any exception from doing so.
            fis.close();
            zin.close();
            fos.close();
            isSuccessful = true;
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        finally {
            if (fis != null)
                try {
                    fis.close();
                }
                catch (IOException ignored) {}

            if (zin != null)
                try {
                    zin.close();
                }
                catch (IOException ignored) {}
            if (fos != null)
                try {
                    fos.close();
                }
                catch (IOException ignored) {}
        }

        return isSuccessful;
    }
    /**
     * Counts pieces with the same regex and trailing-empty rules as getToken: "a,b," with ","
     * gives 2, and an empty string gives 1 because split returns one empty piece.
     */
    public static int getTokenCount(String str, String tokenSeparator)
    {
        String arr[] = str.split(tokenSeparator);

        return arr.length;

    }
    /**
     * Returns "" when either tag is missing. "&#34;" with "#" and ";" gives "34".
     */
    public static String copyBetween(String str, String startTag, String endTag)
    {
        // copies the charachters between two spesific strings

        int startTagIndex = str.indexOf(startTag, 0);
        // Only the first start tag is used, and the end tag is searched only after it.
        int endTagIndex;
        String outStr = "";

        if (startTagIndex != -1)
        {
            // Skips past the start tag so the result excludes it. The end tag is searched from one
            // character further on, so with "[" and "]" the text "[]x]" gives "]x", not "".
            startTagIndex = startTagIndex + startTag.length();
            endTagIndex = str.indexOf(endTag, startTagIndex + 1);

            if (endTagIndex != -1)
            {
                outStr = str.substring(startTagIndex, endTagIndex);
            }
            else
                outStr = "";
        }
        else
            outStr = "";

        return outStr;

    }
    /**
     * Each unit step divides by 1024, and a value stays in a unit while it is at most 1024. So 500
     * gives "500 B" and 1536 gives "1.50 KB". Negative sizes give "". Values above 1024 GB also
     * give "", because no branch sets outStr for them.
     */
    public static String fileSizeToString(long fileSize)
    {

        String outStr = "";

        if (fileSize < 0)
            return "";

        float floatSize = (float) fileSize;

        // floatToStr formats in the default locale, so commas become dots. That turns a decimal
        // comma into a dot, and it also turns grouping commas into dots.
        if (floatSize <= 1024)
            return (floatToStr(floatSize, 0) + " B").replace(',','.');

        floatSize = floatSize / 1024;

        if (floatSize <= 1024)
            outStr = floatToStr(floatSize, 2) + " KB";
        else
        {
            floatSize = floatSize / 1024;
            if (floatSize <= 1024)
                outStr = floatToStr(floatSize, 2) + " MB";
            else
            {
                floatSize = floatSize / 1024;

                if (floatSize <= 1024)
                    outStr = floatToStr(floatSize, 2) + " GB";
            }

        }
        return outStr.replace(',','.');
    }
    /**
     * Returns the name unchanged when it has no dot or when no file exists under it.
     */
    public static String uniqueFileName(String fileName)
    {
        // if there is a file with the same name in the output directory then
        // generate a new unique name for the output file

        File f = new File(fileName);

        String[] arr = f.getName().split("\\.");


        int i = 1;

        // Candidates are built from the first two dot-separated pieces of the name only.
        if (arr.length < 2) return fileName;

        if (f.exists())
        {
            // Tries parent/base(1).ext, then (2) and so on until a name is free. If "x/song.mp3"
            // exists, "x/song(1).mp3" is tried first.
            do {
                fileName = String.format("%s/%s(%d).%s", f.getParent(), arr[0], i, arr[1]);
                f = new File(fileName);
                i++;
            } while (f.exists());
        }

        return fileName;
    }

    /**
     * Keeps the parent directory and uses the second dot-separated piece as the extension:
     * "/d/a.mp3" with "b" gives "/d/b.mp3". A name without a dot throws
     * ArrayIndexOutOfBoundsException.
     */
    public String changeFileName(String fileAbsolutePath, String newname)
    {
        File f = new File(fileAbsolutePath);

        String[] arr = f.getName().split("\\.");

        return f.getParent()+ "/"+ newname+ "."+arr[1];
    }
    /**
     * Keeps the parent and the first dot-separated piece of the name and swaps in the new
     * extension: "/d/a.mp3" with "ogg" gives "/d/a.ogg".
     */
    public String changeFileExt(String fileAbsolutePath, String newname)
    {

        File f = new File(fileAbsolutePath);

        String[] arr = f.getName().split("\\.");

        return f.getParent()+ "/"+ arr[0]+ "."+newname;
    }

    /**
     * Replaces every listed control or path-unsafe character with wildChar, then trims the ends.
     * "a:b?.mp3" with "_" gives "a_b_.mp3", and an empty wildChar deletes the characters instead.
     */
    public static String cleanFileName(String fileName,String wildChar)
    {

            String forbiden[] = new String[]{"\n", "\r", "\t", "\\", "*", "?", "|", "!", ":", "\"",
                    "/", "<", ">" };

            String outStr = fileName;

            for (String toChar : forbiden) {
                outStr = outStr.replace(toChar, wildChar);
            }

            return outStr.trim();
    }
    /**
     * Returns the full absolute path including the file name. A relative input is resolved against
     * the process working directory.
     */
    public  String extractFilePath(String fileAbsolutePath)
    {

        File f = new File(fileAbsolutePath);

        return f.getAbsolutePath();

    }
    public static String extractFileName(String fileAbsolutePath)
    {

        File f = new File(fileAbsolutePath);

        return f.getName();

    }
    /**
     * Returns the text after the last dot, so "/d/a.tar.gz" gives "gz" and "a." gives "".
     */
    public static String extractFileExt(String fileAbsolutePath)
    {

        File f = new File(fileAbsolutePath);
        String fname = f.getName();
        int pos = fname.lastIndexOf(".");

        // pos > 0 leaves dot-files such as ".nomedia" whole. A name with no dot is also returned
        // whole: "README" gives "README".
        if (pos > 0 && pos < fname.length())
            fname = fname.substring(pos + 1);

        return fname;
    }

    /**
     * Cuts at the last dot, so "a.tar.gz" gives "a.tar". A leading-dot name such as ".nomedia" is
     * kept whole.
     */
    public static String extractFileNameOnly(String fileAbsolutePath)
    {


        File f = new File(fileAbsolutePath);
        String fname = f.getName();
        int pos = fname.lastIndexOf(".");

        if (pos > 0)
            fname = fname.substring(0, pos);

        return fname;
    }
    public static boolean isMediaFiles(String fileName)
    {
        // The lookup table is all lower case, so lowering the name first lets "clip.MKV" be looked
        // up as "mkv". Without a dot, lastIndexOf gives -1, and the whole name is used as the
        // extension.
        fileName = fileName.toLowerCase();
        String ext = fileName.substring(fileName.lastIndexOf(".") + 1);

        if (ext != null && ext.length()>0)
        {
            String netType = getMimeTypeForExt(ext);

            if (netType.startsWith("audio") || netType.startsWith("video"))
                return true;
            else
                return false;
        }
        else
            return false;
    }
    public String validPath(String path)
    {
        // normalize backslashes to forward slashes

        String outPath = path.replace("\\","/");

        return outPath;

    }
    /**
     * Unit lengths in seconds, used by the two secondsToHMS methods.
     */
    private static final int ONE_DAY = 86400;
    private static final int ONE_HOUR = 3600;
    private static final int ONE_MINUTE = 60;

    /**
     * Hours are not capped at 24. In compact form, 75 gives "01:15", 3675 gives "01:01:15" and
     * 90000 gives "25:00:00". The long form always shows hours: 75 gives "00h 01m 15s".
     */
    public static String secondsToHMS(int seconds, boolean compactFormat, boolean showNegative)
    {
        String result = "";
        // With showNegative set, Java's truncating / and % give negative parts: -75 in compact
        // form becomes "-1:-15".
        if (!showNegative && seconds<0)
            seconds = 0;

        if (compactFormat)
        {
            int hours = (int) seconds/ONE_HOUR;
            int minutes = (int) (seconds/ONE_MINUTE) % 60;
            seconds = (int) (seconds%60);

           result = (hours != 0 ? String.format("%02d:", hours): "") +
                    String.format("%02d:", minutes) +
                    String.format("%02d", seconds);

        }
        else
        {
            int hours = (int) seconds/ONE_HOUR;
            int minutes = (int) (seconds/ONE_MINUTE) % 60;
            seconds = (int) (seconds%60);

            result = String.format("%02dh %02dm %02ds",hours, minutes,seconds);
        }

        return result;
    }


    /**
     * secondDignifies completes a format spec after "%1", so it must name argument 1 with a
     * conversion that fits both an int and a String. With "$s:", 3675 gives "1:01:15". Hours are
     * not zero-padded, while minutes and seconds are padded to two digits. Seconds get no suffix.
     */
    public String secondsToHMS_formatted(int seconds, String secondDignifies,
                                         boolean shortHourFormat, boolean shortMinuteFormat, boolean showNegative)
    {

        String result = "";

        if (!showNegative && seconds<0)
            seconds = 0;

        int hours = (int) seconds/ONE_HOUR;
        String shours = "";

        // When shortHourFormat is set and there are no hours, the hour part is dropped entirely.
        if (shortHourFormat && hours == 0)
            shours = "";
        else
            shours = String.format("%1"+secondDignifies,hours);


        int minutes = (int) (seconds/ONE_MINUTE) % 60;

        String sminutes = "";

        // Minutes are dropped only when they are zero and hours were already dropped. With both
        // short flags, 15 seconds gives just "15".
        if (shortMinuteFormat &&  minutes == 0 && shours.length()<=0)
            sminutes = "";
        else
            sminutes = String.format("%1"+ secondDignifies,intToMinLength(minutes,2));

        seconds = (int) (seconds%60);

        String sseconds = String.format("%1$s",intToMinLength(seconds,2));

        result = shours + sminutes + sseconds;
        return result;

    }


    /**
     * Left-pads with zeros up to digiCount: (5, 3) gives "005", and longer numbers come back
     * unchanged. The minus sign counts toward the length, so (-5, 3) gives "0-5".
     */
    public  String intToMinLength(int i, int digiCount)
    {
        String r = String.format("%d",i);

        if (r.length() >= digiCount) return r;

        int l = digiCount - r.length();

        String s = "";

        for (int j=0; j <l; j++)    s += "0";

        r = s + r;

        return r;
    }
    /**
     * Uses the default-locale NumberFormat, which applies grouping and rounds half-even to exactly
     * digiCount decimals. (1.5f, 2) gives "1.50" in a dot-decimal locale. Separators vary by
     * locale, which is why callers swap commas for dots.
     */
    public static String floatToStr(float f, int digiCount)
    {
        NumberFormat nformat = NumberFormat.getInstance();
        nformat.setMaximumFractionDigits(digiCount);
        nformat.setMinimumFractionDigits(digiCount);
        String str = nformat.format(f);

        return str;
    }
    /**
     * Accepts both letter cases. Any other character throws RuntimeException, so callers such as
     * cleanURL and hexStringToBytes abort on malformed input instead of returning a value.
     */
    static int hexCharToInt(char c) {
        if (c >= '0' && c <= '9') return (c - '0');
        if (c >= 'A' && c <= 'F') return (c - 'A' + 10);
        if (c >= 'a' && c <= 'f') return (c - 'a' + 10);

        throw new RuntimeException("invalid hex char '" + c + "'");
    }

    /**
     * Each pair of characters becomes one byte, high nibble first: "0aFF" gives {0x0a, (byte)
     * 0xFF}. An odd-length string throws StringIndexOutOfBoundsException when it reads the missing
     * last digit. Null gives null.
     */
    public static byte[] hexStringToBytes(String hexString) {
        if (hexString == null) return null;

        int len = hexString.length();
        byte[] bytes = new byte[len / 2];

        for (int i = 0; i < len; i += 2) {
            // two hex digits per byte.
            bytes[i/2] = (byte) ((hexCharToInt(hexString.charAt(i)) << 4) | hexCharToInt(hexString.charAt(i+1)));
        }

        return bytes;
    }
    /**
     * Gives two lower-case hex digits per byte, so the output is twice as long as the input.
     */
    public static String bytesToHexString(byte[] bytes) {
        if (bytes == null) return null;

        String digits = "0123456789abcdef";
        StringBuilder buf = new StringBuilder(bytes.length * 2);

        for (int i=0;i< bytes.length;i++) {
            // The shift keeps the sign, but the & 0x0f strips it, so byte -1 gives 'f' rather than
            // a negative index.
            buf.append(digits.charAt((bytes[i] >> 4) & 0x0f));
            buf.append(digits.charAt(bytes[i] & 0x0f));
        }

        return buf.toString();

    }
    /**
     * Decodes %XX escapes into single characters unless a '?' comes before the first '%'. In that
     * case the URL is returned untouched, so an already-encoded query string is left as it is.
     */
    public static String cleanURL(String url)
    {
        if (url.indexOf("?")!=-1 && url.indexOf("%")!=-1 && url.indexOf("?")<url.indexOf("%") )
            return url;

        String asciUrl = url;
        String resultUrl = url;

        // Each pass decodes the first remaining escape. replace then swaps every copy of that same
        // escape at once, so "a%20b%20c" becomes "a b c" in one pass. The 2 * length bound caps
        // the number of passes.
        for(int i=0;i<2*url.length() && asciUrl.indexOf("%")!= -1;i++)
        {
            int pos = asciUrl.indexOf("%");
            // A '%' with fewer than two characters after it throws StringIndexOutOfBoundsException
            // here.
            String asciCode = asciUrl.substring(pos+1,pos+3);

            char[] chA = new char[1];
            int digi1 = hexCharToInt(asciCode.charAt(0));
            int digi2 = hexCharToInt(asciCode.charAt(1));

            // Two hex digits form one value from 0 to 255, which is used directly as a char code.
            // Multi-byte sequences therefore become one char per byte.
            int decValue = (digi1 << 4) | digi2 ;

            int asciInt = new Integer(decValue).intValue();
            char ch = (char) asciInt;
            chA[0] = ch;
            String c = new String(chA);

            resultUrl = resultUrl.replace("%"+asciCode, c);

            asciUrl = resultUrl;

        }

        return resultUrl;

    }

    /**
     * Accepts http and https URLs, and also rtmp URLs when allowRtmp is set.
     */
    public static boolean validURL(String url, boolean allowRtmp) {
        if (isHttpURL(url))
            return true;
        else if (allowRtmp && isRtmpURL(url))
        {
            url.replace("rtmp://", "http://");
            return true;
        }

        return false;
    }

    public static boolean isHttpURL(String url)
    {
        if (url == null)
            return false;

        if (url.indexOf("http://")==0 || url.indexOf("https://")==0)
            return true;
        else
            return false;
    }

    /**
     * Unlike isHttpURL, null is not checked here, so a null URL throws NullPointerException.
     */
    public static boolean isRtmpURL(String url) {

        if (url.indexOf("rtmp://")==0)
            return true;
        else
            return false;
    }

/**
 * Missing files and files over 5 MB give false without being opened.
 */
static boolean isTorrentFile(String fullPath){

        File torrentFile = new File(fullPath);
        if (!torrentFile.exists()) return false;

    if (torrentFile.length() > (5 *1024 * 1024)) // larger than 5M ? isn't a torrent file
        return false;
    FileInputStream fis = null;

    try {
        fis = new FileInputStream(torrentFile);
        byte[] buf = new byte[4096];

        int bytesRead;

        // Reads at most 4090 bytes from the start of the file. Bytes that were not read stay zero
        // in buf, and the whole buffer is decoded with the platform charset before the search.
        if ((bytesRead = fis.read(buf, 0, buf.length - 6)) > 0) {

            String s = new String(buf);

            // "announce" is a requied keyword in all torrent file

            return s.contains("announce") ? true : false;
        }

        return false;
    }
    catch (IOException ioe)
    {
        ioe.printStackTrace();

        return false;
    }
    finally {
        if (fis != null)
        {
            try {
                fis.close();
            }
            catch (IOException ig)
            {

            }
        }
    }

}


    /**
     * Returns "" for a missing file, a file over 5 MB, an empty file or any IOException. Otherwise
     * it returns the last 4096 bytes at most: a 10000-byte file skips 5904 bytes first.
     */
    static String readStringFile(String filePath) {

        File file = new File(filePath);
        if (!file.exists()) return "";

        long fileSize = file.length();

        if (fileSize > (5 *1024 * 1024)) // larger than 5M ? don't read it
            return "";

        FileInputStream fis = null;

        try {
            fis = new FileInputStream(file);

            // read only the last 4K
            if (fileSize > 4096) fis.skip(fileSize - 4096);

            byte[] buf = new byte[(int) 4096];

            int bytesRead;

            String s = "";

            // Decodes only the bytes actually read, using the platform charset.
            if ((bytesRead = fis.read(buf, 0, buf.length)) > 0)
                s = new String(buf, 0, bytesRead);

            return s;

        }
        catch (IOException ioe)
        {
            ioe.printStackTrace();
        }
        finally {
            if (fis != null)
            {
                try {
                    fis.close();
                }
                catch (IOException ig)
                {

                }
            }
        }

        return "";
    }

    /**
     * Returns null when the file is missing, larger than 5 MB, unreadable or holds no link.
     */
    public static String tryGetMagnetLinkFrom(String fullPath)
    {

        String s1 =null;

        File file = new File(fullPath);
        if (!file.exists()) return s1;

        long fileSize = file.length();

        if (fileSize > (5 *1024 * 1024)) // larger than 5M ? don't read it
            return s1;

        FileInputStream fis = null;

        try {

            fis = new FileInputStream(file);

            byte[] buf = new byte[4096];

            int bytesRead;

            if ((bytesRead = fis.read(buf, 0, buf.length - 6)) > 0) {

                String s = new String(buf);

                // The link must start after the first character of the buffer and end before a
                // double quote in the same 4090 bytes. For text href="magnet:?xt=abc", the result
                // is magnet:?xt=abc without the quote.
                int p1 = s.indexOf("magnet:?");

                if (p1 > 0) {
                    int p2 = s.indexOf("\"", p1);

                    if (p2 > p1)
                        s1 = s.substring(p1, p2);
                }
            }
        }
        catch (IOException ioe)
        {
            ioe.printStackTrace();
        }
        finally {
            if (fis != null)
            {
                try {
                    fis.close();
                }
                catch (IOException ig)
                {

                }
            }

        }

        return s1;
    }

    /**
     * Null counts as ASCII. Any char above 0x7F, such as 'é', gives false.
     */
    public static boolean isASCII(String str) {
        if (null==str)
            return true;

        for (int i = 0; i < str.length(); i++) {
            int c = str.charAt(i);

            if (c > 0x7F || c < 0x00) {
                return false;
            }
        }

        return true;
    }

    public String getPathAndQuery(URL url) {

        String path = url.getPath();
        String query = "";

        String urlStr = url.toString();

        if (urlStr.indexOf("?")!=-1)
            query = urlStr.substring(urlStr.indexOf("?"));

        path += query;

        return path;
    }

    /**
     * Trims the ends, then keeps only the first of each run of ' ' characters: "a   b" gives "a
     * b". Newlines, tabs and other whitespace inside the text are kept as they are.
     */
    public static String multiLineToSingleLine(String t) {
        String newStr = t.trim();

        String outStr = "";

        int spaceCount = 0;

        for (int i=0;i<newStr.length();i++)
        {
            if (newStr.charAt(i)==' ' && spaceCount == 0)
            {
                outStr += newStr.charAt(i);
                spaceCount ++ ;
            }
            else if (newStr.charAt(i)!=' ')
            {
                outStr +=newStr.charAt(i);
                spaceCount = 0;
            }
        }

        return outStr;

    }

    /**
     * Turns "&#34;" into "&quot;" by taking the part after '=' in the matching table entry. Codes
     * without a named entry give "". Non-digit text between '#' and ';' throws
     * NumberFormatException, because nothing here catches it.
     */
    public String htmlCharToHtmlCode(String htmlChar)
    {
        //htmlChar is in the format of &#100;
        String strInt = copyBetween(htmlChar,"#",";");

        int intV = 0;
        boolean bSuccessful = true;

        // Empty text between the tags, or a missing tag, leaves bSuccessful false, so the result
        // is "".
        if (strInt.length()>0)
        {
            intV = Integer.parseInt(strInt);
            bSuccessful = true;
        }
        else
            bSuccessful = false;

        if (bSuccessful) {

            // Table entries 0 to 3 are not in code order, so the four codes below 160 are mapped
            // by hand.
            switch(intV){
                case 34:
                    return getToken(HTML_Char_Conversion_Table[0], "=", 1);
                case 38:
                    return getToken(HTML_Char_Conversion_Table[1], "=", 1);
                case 60:
                    return getToken(HTML_Char_Conversion_Table[2], "=", 1);
                case 62:
                    return getToken(HTML_Char_Conversion_Table[3], "=", 1);
                default:
                    break;
                }

                // Codes 160 to 255 map by position. 160 gives index 99-(255-160) = 4, the "&nbsp;"
                // entry, and 255 gives index 99.
                if (intV >= 160 && intV <= 255)
                    return getToken(HTML_Char_Conversion_Table[99-(255-intV)], "=", 1);


        }

        return "";

    }
    /**
     * A linear scan over the 100 table entries: "&copy;" gives "&#169;", and an unknown name gives
     * "".
     */
    public static String htmlCodeToHtmlChar(String htmlCode)
    {
        // from "&quot;" to "&#100;"

        for (int i=0;i<100;i++)
        {
            // Compares the named half of each entry, exactly and case-sensitively, so "&Agrave;"
            // and "&agrave;" match different rows.
            if ( getToken(HTML_Char_Conversion_Table[i], "=", 1).equals(htmlCode))
            {

                // Returns the numeric half, for example "&#34;".
                return getToken(HTML_Char_Conversion_Table[i], "=", 0);

            }

        }

        return "";

    }


    /**
     * Printable ASCII passes through except '"', '&', '<' and '>'. Those four, control characters
     * and everything above '~' become "&#N;". With isKnownChar set, a named entity replaces the
     * number when the table has one: '<' gives "&lt;" and 'é' gives "&eacute;", while '€' stays
     * "&#8364;".
     */
    public String charToHtml(Character asciChar, boolean isKnownChar)
    {

        if (asciChar==' ' || asciChar=='!' || asciChar=='=' || (asciChar>='#' && asciChar <= '%')
                || (asciChar>='\'' && asciChar <= ';') || (asciChar>='?' && asciChar <= '~'))
            return ""+asciChar;

        String outStr = ""+asciChar;

        outStr = String.format("&#%d;",(int) asciChar.charValue());

        if (isKnownChar)
        {
            String htmlCode = htmlCharToHtmlCode(outStr);

            if (htmlCode.length()>0) outStr = htmlCode;
        }

        return outStr;

    }
    /**
     * Walks the text from one '&' to the next. Each stretch up to the following ';' is decoded as
     * one entity by htmlToChar: "a&lt;b" gives "a<b" and "x&#65;y" gives "xAy". An unknown entity
     * such as "&foo;" becomes a space.
     */
    public static String htmlToStr(String html)
    {

        String outStr = "";
        String s = html;

        while (s.indexOf("&")>-1)
        {
            int p = s.indexOf("&");
            outStr += copy(s, 0, p);
            s = s.substring(p + 1);

            int pos = s.indexOf(";");

            // With no ';' after the '&', no further decoding is possible, so the rest is returned
            // as it is.
            if (pos == -1)
                return outStr + s;

            String htmlChar = "&" + copy(s, 0, pos + 1);
            s = s.substring(pos + 1);

            Character demiCharacter = htmlToChar(htmlChar);

            outStr += demiCharacter;
        }


        if (s.length()==0)
            return outStr;

        outStr += s;

        return outStr;

    }

    /**
     * Named entities are first turned into their numeric form through the table, so "&copy;" goes
     * through "&#169;" to char 169, and "&#65;" gives 'A'. Text that yields no number gives a
     * space.
     */
    public static Character htmlToChar(String htmlStr)
    {
        //asciChar is in the format of '100;

        String strInt = "";

        String elementCode = htmlCodeToHtmlChar(htmlStr);

        // Not a named entity in the table, so the input is treated as numeric form directly.
        if (elementCode.length()==0)
            elementCode =  htmlStr;

        strInt = copyBetween(elementCode,"#",";");

        int intV = 0;
        boolean bSuccessful = false;

        try
        {
            // Only decimal parses. Hex forms such as "&#x41;" and non-numeric names throw here and
            // give a space.
            intV = Integer.parseInt(strInt);
            bSuccessful = true;
        }
        catch(NumberFormatException el)
        {
            bSuccessful = false;
        }


        if (bSuccessful)
        {
            Character ch = new Character((char)intV);
            return ch;
        }

        return ' ';

    }

    /**
     * Encodes one character at a time through charToHtml. With convert set, "a<b" gives "a&lt;b",
     * and without it "a&#60;b".
     */
    public String strToHtml(String inputStr, boolean convert)
    {

        String outStr = "";
        String str;
        str = inputStr;


        for (int i=0;i< str.length();i++)
        {

            outStr += charToHtml(str.charAt(i), convert);

        }
        return outStr;

    }

    /**
     * Null or empty input gives "". Otherwise the result is 32 lower-case hex characters of the
     * MD5 of the string's platform-default-charset bytes. A platform without MD5 makes this throw
     * RuntimeException.
     */
    public static String toMd5(String s) {
        if (s == null || s.length() <= 0) {
            return ("");
        }
        byte [] rawStr = s.getBytes();
        try {

            MessageDigest digester =
                    MessageDigest.getInstance(
                            "MD5");
            digester.reset();
            digester.update(rawStr);
            byte[] d = digester.digest();
            return toHexString(d, "");
        }
        catch (NoSuchAlgorithmException e){
            throw new RuntimeException(e);
        }
    }

    /**
     * Writes two lower-case hex digits per byte, each followed by sep. A non-empty sep therefore
     * also ends the string, so ":" gives "ab:cd:".
     */
    private static String toHexString(byte[] a, String sep) {
        StringBuilder sb = new StringBuilder();
        for (byte b : a)
            sb.append(String.format("%02x", 0xFF & b)).append(sep);
        return sb.toString();
    }
    /**
     * Gives the same digest text as toMd5 for non-empty input. It differs on edge cases: null
     * gives null, a missing MD5 algorithm gives null instead of throwing, and an empty string is
     * hashed rather than mapped to "".
     */
    public String Md5Hash(String s)
    {
        if (s == null) return null;

        //Init
        MessageDigest m;
        try {
            m = MessageDigest.getInstance("MD5");
        }
        catch (NoSuchAlgorithmException e) {
            return null;
        }

        byte[] data = m.digest(s.getBytes());

        //Hex
        if (data != null)
        {
            return bufferToHex(data);
        }

        return null;
    }

    /**
     * Null gives null and an empty array gives "". Otherwise each byte becomes two lower-case hex
     * digits.
     */
    private String bufferToHex(byte[] buffer)
    {
        char[] hex = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f' };

        if (buffer == null)
        {
            return null;
        }

        if (buffer.length <=0 )
        {
            return "";
        }

        StringBuilder tmp = new StringBuilder(buffer.length * 2);
        byte b1;
        byte b2;

        for (int i=0; i< buffer.length; i++ )
        {
            b2 = (byte) (buffer[i] & 0x0F);
            // Masking with 0xF0 before the shift keeps the value between 0 and 15, so negative
            // bytes still index the hex table safely.
            b1 = (byte) ((buffer[i] & 0xF0)>>4);

            tmp.append(hex[b1]);
            tmp.append(hex[b2]);
        }

        return tmp.toString();

    }
    /**
     * Unpadded, and only non-zero leading units are shown: 59 gives "59s", 125 gives "2m 5s" and
     * 3725 gives "1h 2m 5s". For 90061, show_day gives "1d 1h 1m 1s"; without it the result is
     * "25h 1m 1s", with days folded into hours. Negative input goes through the first branch: -5
     * gives "-5s".
     */
    public static String getTime(int seconds, boolean show_day) {
        if (seconds < 60) {
            return String.valueOf(seconds) + "s";
        } else if (seconds < 3600) {
            int minutes = seconds / 60;
            return minutes + "m " + (seconds - (minutes * 60)) + "s";
        } else if (seconds < (3600*24)) {
            int hours = seconds / 3600;
            int minutes = (seconds - (hours * 3600)) / 60;
            return hours + "h " + minutes + "m " + (seconds - (hours * 3600) - (minutes * 60)) + "s";
        } else { // convert to days..
            int days = seconds / (3600*24);
            int totalHours = seconds / 3600;
            int hours = (seconds - (days * 3600*24)) / 3600;
            int minutes = (seconds - (days * 3600*24) - hours*3600) / 60;
            seconds = (seconds - (days * 3600*24) - hours*3600 - minutes*60);

            if(show_day)
                return days + "d " + hours + "h " + minutes + "m " + seconds + "s";
            else
                return totalHours + "h " + minutes + "m " + seconds + "s";
        }
    }
    /**
     * Returns available bytes on primary external storage, or -1 when StatFs rejects the path.
     * Both overloads are static synchronized, so they share the class lock.
     */
    public static synchronized long getFreeSpace() {
        StatFs stats;
        long freeSize = -1;
        try {
            stats = new StatFs(Environment.getExternalStorageDirectory().getAbsolutePath());
            stats.restat(Environment.getExternalStorageDirectory().getAbsolutePath());
            // Casting one factor to long makes the multiply long, so large volumes do not overflow
            // int.
            freeSize = stats.getAvailableBlocks() * (long) stats.getBlockSize();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
        return freeSize;
    }
    /**
     * Same calculation for any path. An invalid path gives -1.
     */
    public static synchronized long getFreeSpace(String path) {
        StatFs stats;
        long freeSize = -1;
        try {
            stats = new StatFs(path);
            stats.restat(path);
            freeSize = stats.getAvailableBlocks() * (long)stats.getBlockSize();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
        return freeSize;
    }

    /**
     * Picks the first usable directory from three options: the app-specific external files
     * directory, then a fixed package directory under the external storage root, then the internal
     * files directory. Each candidate is created if missing. The result is null only when all
     * three fail.
     */
    public static String getDefaultDataBasePath(Context context) {
        // first try to get dir base on the Android spec which is to save files into:
        // /Android/data/com.example.app/files/

        String path = null;
        String extPath = null;
        try {
            // <external>/android/data/<your.app.package/files/
            File f = context.getExternalFilesDir(null);

            if (f != null)
                extPath = f.getAbsolutePath();
        }
        catch (NullPointerException npe)
        {
            npe.printStackTrace();
        }

        // The directory is accepted only if it exists as a directory after mkdirs, which keeps a
        // failed create from being returned.
        if (extPath != null && extPath.length()>0) {
            File f = new File(extPath);

            if (!f.exists()) f.mkdirs();

            if (f.exists() && f.isDirectory()) {
                path = extPath;
            }
        }

        if (path == null || path.length()==0) {
            try {
                File f = Environment.getExternalStorageDirectory();
                if (f != null)
                {
                    extPath = f.getAbsolutePath();
                    if(extPath != null && extPath.length()>0)
                    {
                        if (!extPath.endsWith("/")) extPath+="/";
                        extPath+="Android/data/com.Android.DroiDownloader/files";

                        path = extPath;

                    }
                }
            }
            catch (NullPointerException npe)
            {
                npe.printStackTrace();
            }

        }

        // The fallback is checked the same way. If it cannot be created, path is reset to null so
        // the internal directory is tried.
        if (path != null && path.length()>0) {

            File f = new File(path);
            if (!f.exists()) f.mkdirs();

            if (!f.exists() || !f.isDirectory()) {
                path = null;
            }
        }

        // last resort: the app's internal files dir
        if (path == null || path.length()==0) {
            try {
                File f = context.getFilesDir();
                if (f != null)
                    path = f.getAbsolutePath();
            }
            catch (NullPointerException npe)
            {
                npe.printStackTrace();
            }
        }

        // The last choice is created but not checked, so the returned path may still be missing.
        if (path != null && path.length()>0) {

            File f = new File(path);
            if (!f.exists()) f.mkdirs();
        }

        return path;

    }
    /**
     * Normalizes the trailing slash either way, based on endsWithSlash. Returns "" when the
     * storage path is empty.
     */
    public static String getExternalDir(boolean endsWithSlash)
    {
        // /storage/emulated/0

        String extStorage = Environment.getExternalStorageDirectory().getAbsolutePath();
        if (extStorage == null || extStorage.length()==0) return "";

        if (endsWithSlash) {
            if (!extStorage.endsWith("/")) extStorage += "/";
        }
        else if (extStorage.endsWith("/")) // remove last trailing slash
            extStorage = extStorage.substring(0,extStorage.lastIndexOf("/"));

        return extStorage;

    }

    /**
     * On Android 4.4 and later, the base is the first usable directory from three options: the
     * app-specific external files directory, a fixed package directory under the storage root,
     * then the storage root itself. Older versions use the root directly. The result always ends
     * in "/Download", for example ".../files/Download". That last folder is not created here.
     */
    public static String getDefaultSavePath(Context context) {

        String root = Environment.getExternalStorageDirectory().getAbsolutePath();
        // With no external storage path the result is "", not a relative "Download".
        if(root == null || root.length()==0) return "";

        String base_path = null;

        // For Android 4.4+
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
        {
            try {
                File f = context.getExternalFilesDir(null);
                if (f != null)
                    base_path = f.getAbsolutePath();
            }
            catch (NullPointerException npe)
            {
                npe.printStackTrace();
            }

            if (base_path != null && base_path.length()>0) {
                File f = new File(base_path);
                if (!f.exists()) f.mkdirs();

                if (!f.exists() || !f.isDirectory()) {
                    base_path = null;
                }
            }

            if ((base_path == null) || (base_path.length() == 0)) {
                try {
                    File f = Environment.getExternalStorageDirectory();
                    if (f != null)
                    {
                        String extPath = f.getAbsolutePath();
                        if(extPath != null && extPath.length()>0)
                        {
                            if (!extPath.endsWith("/")) extPath+="/";
                            extPath+="Android/data/com.TorvoVio.DroiDownloader/files";

                            base_path = extPath;

                        }
                    }
                }
                catch (NullPointerException npe)
                {
                    npe.printStackTrace();
                }

            }

            if (base_path != null && base_path.length()>0) {
                File f = new File(base_path);
                if (!f.exists()) f.mkdirs();
                if (!f.exists() || !f.isDirectory()) {
                    base_path = null;
                }
            }

            if (base_path == null || base_path.length() <= 0)
                base_path = root;
        }
        else
            base_path = root;

        if (!base_path.endsWith("/"))
            base_path += "/";
        return base_path + "Download";
    }

    /**
     * Pairs with extMimeMapMime by index: the extension at position i maps to the type at position
     * i. Adding an extension means inserting its type at the same position in the other array;
     * otherwise every later pair shifts.
     */
    static String[] extMimeMapExt = { "3g2", "3gp", "7z", "a", "abc", "acgi", "acv", "afl", "ai", "aif", "aifc", "amr", "apk", "aps", "arc",
            "arj", "asf", "asm", "asp", "asx", "au", "avi", "avs", "bin", "bm", "bmp", "boo", "book", "boz",
            "c", "c++", "cbr", "cbz", "cc", "cdf", "cer", "cha", "chat", "class", "com", "conf", "cpp",
            "crl", "csh", "csv", "css", "cxx", "def", "der", "dif", "dl", "doc", "docx","dotx",
            "dump", "dv", "dvi", "el", "env", "eps", "exe", "f", "fif", "fli", "g", "g3", "gif", "gl", "gsd", "gtar", "gz", "gzip",
            "h", "hh", "hlb", "hlp", "hqx", "htm", "html", "htmls", "htt", "htx", "ico", "idc",
            "imap", "inf", "isu", "it", "jam", "jar", "jav", "java", "jcm", "jfif", "jfif-tbnl", "jpe", "jpeg", "jpg", "jps", "js",
            "kar", "kml", "kmz", "ksh",
            "la", "lam", "lha", "lhx", "list", "log", "lsp", "lst", "ltx", "lzh", "lzma", "lzx",
            "m", "m1v",  "m2a", "m2v", "m3u", "m4a", "m4v", "man", "map", "mar", "mht", "mhtml", "mid", "midi", "mime", "mjpg", "mm", "mod", "moov", "mov", "movie", "mp2", "mp3", "mp4",
            "mpa", "mpe", "mpeg", "mpg", "mpega", "mv", "my",
            "o", "ogg", "p", "pas", "pbm", "pcl", "pct", "pcx", "pdf", "pfunk", "pgm", "pic", "pict", "pl", "plx", "pm", "png", "pnm", "pov", "ppm", "pps", "ppsx", "ppt", "pptx","ps", "psd", "pwz", "py", "pyc",
            "qif", "qt", "qtc", "qtif",
            "ra", "ram", "rar", "ras", "rast", "rexx", "rf", "rmi", "rmm", "rmp", "rng", "roff", "rt", "rtf", "rtx", "rv",
            "s", "s3m", "saveme", "sbk", "scm", "sdml", "sdp", "sdr", "sea", "set", "sgm", "sgml", "sh", "shar", "shtml", "sid", "sit", "smi", "smil", "snd", "sol", "spc", "spr", "sprite", "src", "ssm", "svf", "svg", "svr",
            "t", "talk", "tar", "text", "tgz", "tif", "tiff", "tsi", "tsp", "txt", "uri", "vdo", "vox", "wav", "wmv", "x-png", "xbm", "xif", "xm", "xpm", "z", "zip",
            "rm", "rmvb", "flv", "mts", "mkv", "wma"
    };
    static String[] extMimeMapMime = {  "audio/g3p", "audio/g3p", "application/x-lzma", "application/octet-stream", "text/vnd.abc", "text/html", "application/x-acv", "video/animaflex", "application/postscript",
            "audio/aiff", "audio/aiff", "audio/amr", "application/apk", "application/mime", "application/octet-stream",
            "application/octet-stream", "video/x-ms-asf", "text/x-asm", "text/asp", "application/x-mplayer2", "audio/basic",
            "video/avi", "video/avs-video", "application/octet-stream", "image/bmp", "image/bmp", "application/book", "application/book", "application/x-bzip2", "text/plain", "text/plain", "application/x-cbr", "application/x-cbz",
            "text/plain", "application/cdf", "application/pkix-cert", "application/x-chat", "application/x-chat", "application/java", "application/octet-stream", "text/plain",
            "text/x-c", "application/pkcs-crl", "application/x-csh", "text/csv", "text/css",
            "text/plain", "text/plain", "application/x-x509-ca-cert", "video/x-dv", "video/dl", "application/msword", "application/msword", "application/msword",
            "application/octet-stream", "video/x-dv", "application/x-dvi", "text/x-script.elisp", "application/x-envoy", "application/postscript", "application/octet-stream",
            "text/plain", "image/fif", "video/fli", "text/plain", "image/g3fax", "image/gif", "video/gl", "audio/x-gsm", "application/x-gtar", "application/x-gzip", "application/x-gzip",
            "text/plain", "text/plain", "text/x-script", "application/hlp", "application/binhex", "text/html", "text/html", "text/html", "text/webviewhtml", "text/html", "image/x-icon", "text/plain",
            "application/x-httpd-imap", "application/inf", "video/x-isvideo", "audio/it", "audio/x-jam", "application/x-compressed", "text/plain", "text/plain", "application/x-java-commerce",
            "image/jpeg", "image/jpeg", "image/jpeg", "image/jpeg","image/jpeg","image/x-jps", "application/javascript", "audio/midi", "application/vnd.google-earth.kml+xml", "application/vnd.google-earth.kmz", "application/x-ksh","audio/nspaudio",
            "audio/x-liveaudio", "application/octet-stream", "application/octet-stream", "text/plain",
            "text/plain", "application/x-lisp", "text/plain", "application/x-latex", "application/octet-stream", "application/x-lzma", "application/octet-stream",
            "text/plain", "video/mpeg", "audio/mpeg", "video/mpeg", "audio/x-mpegurl", "audio/mp4", "video/mp4", "application/x-troff-man", "application/x-navimap", "text/plain",
            "message/rfc822", "message/rfc822", "audio/midi", "audio/midi", "message/rfc822", "video/x-motion-jpeg", "application/base64",
            "audio/mod", "video/quicktime", "video/quicktime", "video/x-sgi-movie", "audio/mpeg", "audio/mp3", "video/mp4", "audio/mpeg", "video/mpeg", "video/mpeg",
            "video/mpeg", "audio/mpeg", "video/x-sgi-movie",
            "audio/make", "application/octet-stream", "audio/ogg", "text/x-pascal", "textpascal", "image/x-portable-bitmap", "application/x-pcl",
            "image/x-pict", "image/x-pcx", "application/pdf", "audio/make", "image/x-portable-graymap", "image/pict", "image/pict", "text/plain", "application/x-pixclscript", "image/x-xpixmap", "image/png", "image/x-portable-anymap",
            "model/x-pov", "image/x-portable-pixmap", "application/vnd.ms-powerpoint", "application/vnd.ms-powerpoint", "application/vnd.ms-powerpoint", "application/vnd.ms-powerpoint", "application/postscript", "application/octet-stream", "application/vnd.ms-powerpoint", "text/x-script.python",
            "text/x-bytecode.python",

            "image/x-quicktime", "video/quicktime", "video/x-qtc", "image/x-quicktime",
            "audio/x-realaudio", "audio/x-pn-realaudio", "application/x-rar-compressed", "image/cmu-raster", "image/cmu-raster", "text/x-script.rexx", "image/vnd.rn-realmedia",
            "audio/mid", "audio/x-pn-realaudio", "audio/x-pn-realaudio", "application/ringing-tones", "application/x-troff", "text/richtext", "text/richtext", "text/richtext",
            "video/vnd.rn-realvideo",
            "text/x-asm", "audio/s3m", "application/octet-stream", "application/x-tbook", "video/x-scm", "text/plain", "application/sdp", "application/sounder", "application/sea",
            "application/set", "text/sgml", "text/sgml", "application/x-sh", "application/x-shar", "text/html", "audio/x-psid", "application/x-sit", "application/smil", "application/smil", "audio/basic", "application/solids",
            "text/x-speech", "application/x-sprite", "application/x-sprite", "application/x-wais-source", "application/streamingmedia",
            "image/x-dwg", "image/svg+xml", "application/x-world", "application/x-troff", "text/x-speech",
            "application/x-tar", "text/plain", "application/x-tar-gz", "image/tiff", "image/tiff", "image/tsp-audio", "audio/tsplayer", "text/plain",
            "text/uri-list", "video/vdo", "audio/voxware", "audio/wav", "video/wmv", "image/png", "image/xbm", "image/vnd.xiff", "audio/xm", "image/xpm",
            "application/x-compressed", "application/x-compressed",
            "video/rm", "video/rmvb", "video/flv", "video/mts", "video/mkv", "audio/wma"
    };
    /**
     * A linear, exact, case-sensitive lookup in which the first match wins. Callers lower-case the
     * extension first, as isMediaFiles does.
     */
    public static String getMimeTypeForExt(String ext)
    {
        if (extMimeMapExt.length != extMimeMapMime.length) return "*/*";

        for (int i=0; i<extMimeMapExt.length; i++)
            if (extMimeMapExt[i].equals(ext))
                return extMimeMapMime[i];

        return "*/*";
    }

    /**
     * Deletes depth-first, because File.delete only removes empty directories. Every delete result
     * is ignored, so a failure partway through leaves the remaining files in place and nothing is
     * reported.
     */
    public static void DeleteRecursive(String fileOrDirectory) {
        File fileOrDir = new File(fileOrDirectory);

        if (fileOrDir.isDirectory()) {
            // list returns null on an I/O error. In that case no children are removed, but
            // deleting the directory itself is still attempted.
            String[] children = fileOrDir.list();
            if (children != null) {
                for (int i = 0; i < children.length; i++) {
                    File cFile = new File(fileOrDir, children[i]);

                    if (cFile.isDirectory())
                        DeleteRecursive(cFile.getPath());
                    else
                        cFile.delete();
                }
            }

            fileOrDir.delete();
        }
        else
            fileOrDir.delete();
    }

    /**
     * Reads /proc/mounts and returns the filesystem code of the first listed mount point that is a
     * string prefix of Input. The first match in file order wins, not the longest. Because the
     * test is on strings, "/mnt/sdcard2" also matches a mount at "/mnt/sdcard". Returns -1 when
     * the file cannot be opened, nothing matches, or the matching type is not one of those
     * handled.
     */
    static int GetFsType(String Input)
    {
        BufferedReader bufferedReader = null;
        try {
            bufferedReader = new BufferedReader(new FileReader("/proc/mounts"));
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }

        if (bufferedReader == null) return -1;

        int ret = -1;
        try {
            String line;

            while ((line = bufferedReader.readLine()) != null) {

                // each line: <device> <mount point> <fs type> <options> ...
                int start = line.indexOf(' ') + 1;
                int end = line.indexOf(' ', start);
                String mountPoint = line.substring(start, end);
                start = end + 1;
                end = line.indexOf(' ', start);
                String fsType = line.substring(start, end);

                // Every absolute path starts with "/", so the root mount would always match and
                // hide the real one.
                if (mountPoint.equals("/")) continue;

                if (Input.startsWith(mountPoint)) {
                    if (fsType.equals("vfat")) ret = FILESYSTEM_TYPE_FAT32;
                    else if (fsType.contains("fuse")) ret = FILESYSTEM_TYPE_FUSE;
                    else if (fsType.equals("ext2")) ret = FILESYSTEM_TYPE_EXT2;
                    else if (fsType.equals("ext3")) ret = FILESYSTEM_TYPE_EXT3;
                    else if (fsType.equals("ext4")) ret = FILESYSTEM_TYPE_EXT4;
                    // Stops at the first matching mount even when its type is unknown, leaving ret
                    // at -1.
                    break;
                }
            }
        }
        catch (IOException ioe)
        {
            ioe.printStackTrace();
        }
        finally {
            try {
                bufferedReader.close();
            }
            catch (IOException ignored) {}
        }

        return ret;
    }

    /**
     * Drops one trailing slash, then cuts at the last '/': "/a/b/c/" gives "/a/b". A path with no
     * slash throws StringIndexOutOfBoundsException, because substring gets -1.
     */
    public static String getTorrentParentFolder(String Path) {
        if (Path.endsWith("/"))
             Path = Path.substring(0, Path.length()-1);

        if (Path.lastIndexOf("/")< Path.length())
            Path = Path.substring(0, Path.lastIndexOf("/"));

        return Path;
    }
    /**
     * Parses sizes such as "1.5 MB", which gives 1.5 × 1024 × 1024 = 1572864. Units are
     * case-sensitive, and a value without a unit, a null or empty string, or an unparsable number
     * gives -1. The float arithmetic loses precision for large values.
     */
    public static long parseFileSize(String size ) {

        long size1 = -1;

        try {
            if (size != null && size.length() != 0) {
                float fsize = 0;

                // GB, MB and KB are tested before bare "B" because each of them also contains "B".
                if (size.contains("GB")) {
                    fsize = Float.valueOf(size.replace("GB", "").trim()) * 1024;
                    fsize = fsize * 1024;
                    fsize = fsize * 1024;

                    size1 = (long) fsize;
                } else if (size.contains("MB")) {
                    fsize = Float.valueOf(size.replace("MB", "").trim());
                    fsize = fsize * 1024;
                    fsize = fsize * 1024;

                    size1 = (long) fsize;
                }
                else if (size !=null && size.contains("KB"))
                {
                    fsize = Float.valueOf(size.replace("KB","").trim());
                    fsize = fsize*1024;
                    size1 = (long) fsize;
                }
                else if (size !=null && size.contains("B"))
                    {
                        fsize = Float.valueOf(size.replace("B","").trim());
                        fsize =  fsize * 1;
                        size1 = (long) fsize;
                    }
            }
        }
        catch (NumberFormatException npe)
        {
            npe.printStackTrace();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        return size1;

    }
    /**
     * Returns a value from beginNumber to endNumber inclusive. For 10 and 20, diff is 10, d falls
     * in [0, 11), and the result is 10 to 20. Equal or reversed bounds return beginNumber.
     */
    public static long generateRandomNumber(long beginNumber, long endNumber) {

        if (beginNumber == endNumber) return beginNumber;

        if (beginNumber > endNumber) return beginNumber;

        long diff = (long) (endNumber - beginNumber);

        if (diff <=1) return beginNumber;

        if (diff == 2) return beginNumber + 1;

        // Math.random is below 1, so the cast gives 0 up to diff and never diff + 1.
        double d =  (Math.random() * (diff+ 1)) ;

        return beginNumber + (int) d;

    }

    /**
     * Mirrors a file or a directory tree into targetLocation and overwrites files that already
     * exist. mkdir creates only one level, so the target's parent must already exist. IOExceptions
     * are passed to the caller.
     */
    static public void copyDirectory(File sourceLocation , File targetLocation)
            throws IOException {

        if (sourceLocation.isDirectory()) {
            if (!targetLocation.exists()) {
                targetLocation.mkdir();
            }

            String[] children = sourceLocation.list();
            for (int i=0; i<children.length; i++) {
                copyDirectory(new File(sourceLocation, children[i]),
                        new File(targetLocation, children[i]));
            }
        } else {

            InputStream in = new FileInputStream(sourceLocation);
            try {
                OutputStream out = new FileOutputStream(targetLocation);
                // The nested finally blocks close the output before the input, and the input is
                // still closed when opening the output fails.
                try {
                    // Copy the bits from instream to outstream
                    byte[] buf = new byte[1024];
                    int len;
                    while ((len = in.read(buf)) > 0) {
                        out.write(buf, 0, len);
                    }
                }
                finally {
                    out.close();
                }
            }
            finally {
                in.close();
            }
        }
    }
    /**
     * A zero total gives 0 instead of NaN or Infinity. 25 of 200 gives 12.5.
     */
    float calculePercent(float partAmount, float totalAmount)
    {
        float percent;

        if (totalAmount == 0f) return 0f;

        percent = (partAmount / totalAmount) * 100f;

        return percent;

    }

    /**
     * Each entry is "&#N;=&name;". The first four are fixed; after them come codes 160 to 255 in
     * order, so a code's index is code minus 156. htmlCharToHtmlCode relies on that order, and
     * htmlCodeToHtmlChar loops over exactly 100 entries, so adding or reordering entries breaks
     * both.
     */
    static final String[] HTML_Char_Conversion_Table = {"&#34;=&quot;" ,
"&#38;=&amp;"
,"&#60;=&lt;"
,"&#62;=&gt;"
,"&#160;=&nbsp;"
,"&#161;=&iexcl;"
,"&#162;=&cent;"
,"&#163;=&pound;"
,"&#164;=&curren;"
,"&#165;=&yen;"
,"&#166;=&brvbar;"
,"&#167;=&sect;"
,"&#168;=&uml;"
,"&#169;=&copy;"
,"&#170;=&ordf;"
,"&#171;=&laquo;"
,"&#172;=&not;"
,"&#173;=&shy;"
,"&#174;=&reg;"
,"&#175;=&macr;"
,"&#176;=&deg;"
,"&#177;=&plusmn;"
,"&#178;=&sup2;"
,"&#179;=&sup3;"
,"&#180;=&acute;"
,"&#181;=&micro;"
,"&#182;=&para;"
,"&#183;=&middot;"
,"&#184;=&cedil;"
,"&#185;=&sup1;"
,"&#186;=&ordm;"
,"&#187;=&raquo;"
,"&#188;=&frac14;"
,"&#189;=&frac12;"
,"&#190;=&frac34;"
,"&#191;=&iquest;"
,"&#192;=&Agrave;"
,"&#193;=&Aacute;"
,"&#194;=&Acirc;"
,"&#195;=&Atilde;"
,"&#196;=&Auml;"
,"&#197;=&Aring;"
,"&#198;=&AElig;"
,"&#199;=&Ccedil;"
,"&#200;=&Egrave;"
,"&#201;=&Eacute;"
,"&#202;=&Ecirc;"
,"&#203;=&Euml;"
,"&#204;=&Igrave;"
,"&#205;=&Iacute;"
,"&#206;=&Icirc;"
,"&#207;=&Iuml;"
,"&#208;=&ETH;"
,"&#209;=&Ntilde;"
,"&#210;=&Ograve;"
,"&#211;=&Oacute;"
,"&#212;=&Ocirc;"
,"&#213;=&Otilde;"
,"&#214;=&Ouml;"
,"&#215;=&times;"
,"&#216;=&Oslash;"
,"&#217;=&Ugrave;"
,"&#218;=&Uacute;"
,"&#219;=&Ucirc;"
,"&#220;=&Uuml;"
,"&#221;=&Yacute;"
,"&#222;=&THORN;"
,"&#223;=&szlig;"
,"&#224;=&agrave;"
,"&#225;=&aacute;"
,"&#226;=&acirc;"
,"&#227;=&atilde;"
,"&#228;=&auml;"
,"&#229;=&aring;"
,"&#230;=&aelig;"
,"&#231;=&ccedil;"
,"&#232;=&egrave;"
,"&#233;=&eacute;"
,"&#234;=&ecirc;"
,"&#235;=&euml;"
,"&#236;=&igrave;"
,"&#237;=&iacute;"
,"&#238;=&icirc;"
,"&#239;=&iuml;"
,"&#240;=&eth;"
,"&#241;=&ntilde;"
,"&#242;=&ograve;"
,"&#243;=&oacute;"
,"&#244;=&ocirc;"
,"&#245;=&otilde;"
,"&#246;=&ouml;"
,"&#247;=&divide;"
,"&#248;=&oslash;"
,"&#249;=&ugrave;"
,"&#250;=&uacute;"
,"&#251;=&ucirc;"
,"&#252;=&uuml;"
,"&#253;=&yacute;"
,"&#254;=&thorn;"
,"&#255;=&yuml;"

    };

}
