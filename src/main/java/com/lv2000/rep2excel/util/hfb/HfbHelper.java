/*
 * Downloads a URL over HTTP or HTTPS and wraps the body in an Hfb. The body is gathered into 64
 * KiB blocks in memory. Once more than 48 blocks exist and a base directory is given, those bytes
 * are written to a temp file and the rest of the stream follows them to disk. The class used for
 * each kind of storage is loaded by reflection from a fixed name unless a static setter replaced
 * it first. A charset named in the Content-Type header is then set on the result.
 */
package com.lv2000.rep2excel.util.hfb;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLException;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * HTML file buffer helper
 */
public class HfbHelper {
    
    /**
     * Each stays null until a setter or the first factory call fills it, and is then reused for
     * every later buffer of that kind.
     */
    static Class classHtmlFileBufferDisk = null;
    static Class classHtmlFileBufferMem = null;

    public static Hfb getHtmlFileBuffer(String destUrl, String cookie, String suffix, String baseDir) throws Throwable {

        // Size of each network read only; it is unrelated to the block size
        // Hfb.LENGTH_OF_BYTE_BUFFER.
        int BUFFER_SIZE = 8096;

        String tempFileName = null;
        FileOutputStream fos = null;
        BufferedInputStream bis = null;
        HttpURLConnection httpUrlConn = null;
        URL url = null;
        byte[] buf = new byte[BUFFER_SIZE];
        int size = 0;

        try {
            url = new URL(destUrl);
            if (destUrl.toLowerCase().startsWith("https://")) {
                // Create all-trusting trust manager
                TrustManager[] trustAllCerts = new TrustManager[] { new X509TrustManager() {
                    public java.security.cert.X509Certificate[] getAcceptedIssuers() {
                        return null;
                    }

                    @Override
                    public void checkClientTrusted(
                            java.security.cert.X509Certificate[] certs,
                            String authType) {
                    }

                    @Override
                    public void checkServerTrusted(
                            java.security.cert.X509Certificate[] certs,
                            String authType) {
                    }
                } };

                SSLContext sc = SSLContext.getInstance("TLS");
                sc.init(null, trustAllCerts, new java.security.SecureRandom());

                // Create all-trusting host name verifier
                HostnameVerifier hv = new HostnameVerifier() {
                    @Override
                    public boolean verify(String urlHostName,
                            javax.net.ssl.SSLSession session) {
                        return true;
                    }
                };

                String version = System.getProperty("java.version");
                httpUrlConn = (HttpsURLConnection) url.openConnection();
                // Install the all-trusting factory and host verifier on this connection only
                ((HttpsURLConnection) httpUrlConn).setSSLSocketFactory(sc.getSocketFactory());
                ((HttpsURLConnection) httpUrlConn).setHostnameVerifier(hv);
                // Only when the Java version string starts with "1.6" is the socket factory set
                // just above replaced by TLSSocketConnectionFactory wrapping the same factory.
                if (version.startsWith("1.6")) {
                    ((HttpsURLConnection) httpUrlConn)
                            .setSSLSocketFactory(new TLSSocketConnectionFactory(sc.getSocketFactory()));
                }
            } else {
                httpUrlConn = (HttpURLConnection) url.openConnection();
            }
            // The cookie header is sent only when a cookie is given.
            if (cookie != null) {
                httpUrlConn.setRequestProperty("cookie", cookie);
            }
            // Connecting inside the try means connection failures get the descriptive wrapper
            // below; errors while reading the body later are thrown unwrapped.
            httpUrlConn.connect();
        } catch (Exception e) {
            Log log = LogFactory.getLog(HfbHelper.class);
            log.error("ERR: Failed to open the connection.", e);
            String info = getErrorInfoFromException(e);
            // The stack trace is cut to 1200 characters so the thrown message stays bounded.
            if (info.length() > 1200) {
                info = info.substring(0, 1200);
            }
            String extra = "";
            // The Java version hint is added only for an https URL whose SSLException message
            // contains "protocol_version" after its first character.
            if (destUrl.toLowerCase().startsWith("https://")
                    && (e instanceof SSLException)
                    && e.getMessage() != null
                    && e.getMessage().indexOf("protocol_version") > 0) {
                extra = "(Recommend Java 8+, cur: "
                        + System.getProperty("java.version") + ")";
            }

            throw new Exception("Failed to open the connection. URL:"
                    + destUrl + " " + extra + " More info:"
                    + e.getClass().getName() + ": " + e.getMessage()
                    + ". Stack: " + info, e);
        }

        // Read before the body; this is null when the server sends no Content-Type.
        String contentType = httpUrlConn.getHeaderField("Content-Type");

        bis = new BufferedInputStream(httpUrlConn.getInputStream());

        // Stays true for any body size when baseDir is null, so the whole body is then kept in
        // memory.
        boolean toMemery = true;

        ArrayList<byte[]> dataList = new ArrayList<byte[]>();
        byte[] curByteBuffer = null;
        // Starts at the block length, so the first byte, like the byte after any full block, opens
        // a new block. For example, bytes 1 to 65536 fill block one, and byte 65537 opens block
        // two at index 0.
        int byteLenInCurByteBuffer = Hfb.LENGTH_OF_BYTE_BUFFER;
        int totalSize = 0;

        while ((size = bis.read(buf)) != -1) {
            if (toMemery) {
                // write to memory
                for (int i = 0; i < size; i++) {
                    byte b = buf[i];
                    if (curByteBuffer == null
                            || byteLenInCurByteBuffer >= Hfb.LENGTH_OF_BYTE_BUFFER) {
                        curByteBuffer = new byte[Hfb.LENGTH_OF_BYTE_BUFFER];
                        dataList.add(curByteBuffer);
                        byteLenInCurByteBuffer = 0;
                    }
                    curByteBuffer[byteLenInCurByteBuffer] = b;
                    byteLenInCurByteBuffer++;
                    // Counts bytes across all blocks; only the last block can be partly filled,
                    // and it holds byteLenInCurByteBuffer valid bytes.
                    totalSize++;
                }

                // Checked once per read chunk, so the spill starts in the chunk where total bytes
                // first pass 48 × 65536 = 3,145,728. With no baseDir, this check simply repeats
                // with no effect.
                if (dataList.size() > 48) {
                    if (baseDir != null) {
                        // need to save to disk
                        File dirFile = new File(baseDir);
                        File temp = File.createTempFile("r2e", "."
                                + suffix, dirFile);
                        tempFileName = temp.getPath();
                        temp.deleteOnExit(); // Delete the temp file anyway.
                        fos = new FileOutputStream(temp);

                        // write the previous bytes
                        for (int i = 0; i < dataList.size(); i++) {
                            byte[] curBuffer = dataList.get(i);
                            if (i < dataList.size() - 1) {
                                fos.write(curBuffer, 0, Hfb.LENGTH_OF_BYTE_BUFFER);
                            } else {
                                fos.write(curBuffer, 0, byteLenInCurByteBuffer);
                            }
                        }
                        // From here on, dataList no longer grows and each later chunk is written
                        // straight to the file.
                        toMemery = false;
                    }
                }
            } else {
                // contineously write to disk
                fos.write(buf, 0, size);
            }
        }
        // fos is set only after a spill to disk.
        if (fos != null) {
            fos.close();
        }
        bis.close();
        httpUrlConn.disconnect();

        Hfb ret = null;
        // The memory buffer gets the blocks plus the real byte count; the disk buffer reopens the
        // temp file by its path.
        if (toMemery) {
            ret = getHtmlFileBufferMem(dataList, totalSize);
        } else {
            ret = getHtmlFileBuffer(tempFileName);
        }

        if (contentType != null && contentType.length() > 0) {
            String[] items = contentType.split(";");
            // text/html; charset=utf-8 
            for (String s : items) {
                // Parts without '=' (such as the media type) are skipped; a value keeps any
                // quotes, and a later charset part overrides an earlier one.
                if (s.indexOf("=") >= 0) {
                    int idx = s.indexOf("=");
                    String name = s.substring(0, idx).trim();
                    String value = s.substring(idx + 1).trim();

                    if (name.equalsIgnoreCase("charset")) {
                        ret.setCharsetString(value);
                    }
                }
            }
        }

        return ret;

    }

    /**
     * Takes effect for buffers made after the call. The class must implement Hfb and have a public
     * constructor taking a String, or the reflective lookup or cast below fails.
     */
    public static void setClassHtmlFileBufferDisk(Class theClass) {
        classHtmlFileBufferDisk = theClass;
    }

    /**
     * The class must implement Hfb and have a public constructor taking (ArrayList, int).
     */
    public static void setClassHtmlFileBufferMem(Class theClass) {
        classHtmlFileBufferMem = theClass;
    }

    /**
     * @param filePath
     *            a disk file
     */
    public static Hfb getHtmlFileBuffer(String filePath) throws Throwable {

        Class bufferClass = classHtmlFileBufferDisk;
        if (bufferClass == null) {
            bufferClass = Class
                    .forName("com.lv2000.rep2excel.util.hfb.HtmlFileBufferDisk");
            classHtmlFileBufferDisk = bufferClass;
        }
        // A null path returns null, but the class is still loaded and cached first.
        if (filePath != null) {
            Constructor cc = bufferClass.getConstructor(String.class);
            try {
                return (Hfb) cc.newInstance(filePath);
            }
            catch(InvocationTargetException e) {
                // Rethrows the constructor's own exception instead of the reflection wrapper, so
                // callers see the real cause.
                throw e.getCause();
            }
        }

        return null;
    }

    /**
     * Builds the in-memory buffer from the filled blocks and the count of valid bytes, loading and
     * caching the default class when no class was set.
     */
    private static Hfb getHtmlFileBufferMem(ArrayList<byte[]> dataList,
            int totalSize) throws Exception {

        Class bufferClass = classHtmlFileBufferMem;
        if (bufferClass == null) {
            bufferClass = Class
                    .forName("com.lv2000.rep2excel.util.hfb.HtmlFileBufferMem");
            classHtmlFileBufferMem = bufferClass;
        }
        Constructor cc = bufferClass.getConstructor(ArrayList.class, int.class);
        try {
            return (Hfb) cc.newInstance(dataList, totalSize);
        }
        catch(InvocationTargetException e) {
            // Unwraps the constructor's failure in the same way as the disk variant does.
            throw (Exception)e.getCause();
        }
    }

    /**
     * Returns the full printed stack trace as text, or a fixed message if printing it fails.
     */
    public static String getErrorInfoFromException(Exception e) {
        try {
            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw);
            e.printStackTrace(pw);
            return sw.toString();
        } catch (Exception e2) {
            return "failed to call getErrorInfoFromException";
        }
    }
}
