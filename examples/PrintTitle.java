import com.lv2000.rep2excel.util.hfb.Hfb;
import com.lv2000.rep2excel.util.hfb.HfbHelper;

/**
 * Opens a URL or a file as an HTML file buffer and prints what it holds.
 * Usage: PrintTitle URL|FILE [COOKIE]
 */
public class PrintTitle {

    public static void main(String[] args) throws Throwable {
        String source = args[0];
        Hfb hfb;
        if (source.startsWith("http://") || source.startsWith("https://")) {
            String cookie = args.length > 1 ? args[1] : null;
            hfb = HfbHelper.getHtmlFileBuffer(source, cookie, "html",
                    System.getProperty("java.io.tmpdir"));
        } else {
            hfb = HfbHelper.getHtmlFileBuffer(source);
        }
        System.out.println("length:  " + hfb.getFileLength());
        System.out.println("charset: " + hfb.getCharsetString());
        System.out.println("file:    " + hfb.getLocalFilePath());

        int titleStart = hfb.indexOf_return_at_tag_end("<title", 0);
        // The tag-end search gives the index of the '>' closing the opening tag, and the
        // case-sensitive search for the closing tag starts there; for "<title>Hi</title>" at 0
        // that is 6 and 9, so getString(7, 2) yields "Hi".
        int titleEnd = titleStart < 0 ? -1 : hfb.indexOf("</title>", titleStart);
        if (titleEnd < 0) {
            System.out.println("title:   (none)");
        } else {
            System.out.println("title:   " + hfb.getString(titleStart + 1, titleEnd - titleStart - 1));
        }
        hfb.clearDataBeforeRemoved();
    }
}
