/*
 * Answers a page from cache files on disk, or builds those files by fetching the same URL from
 * this server over HTTP. process uses the map's valid interval, its cache-control value, the
 * existing cache files and their dependence files to decide whether to create the cache, use it,
 * or do neither. When it creates or uses the cache, it sets the forwarding target to the cache
 * file. After a use, getNextNodeId returns -1 instead of Next. Creating sends a second request
 * carrying X2CacheControl=Create; when that request reaches this node, the node only records the
 * cache policy and lets its scenario continue. A static set of paths, guarded by a static lock,
 * stops two requests from writing the same cache file at once.
 */
package kr.co.norverio.x2framework.scenario.node;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.net.URLConnection;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import kr.co.norverio.x2framework.config.AppConfig;
import kr.co.norverio.x2framework.datapath.AppContext;
import kr.co.norverio.x2framework.datapath.X2Request;
import kr.co.norverio.x2framework.datapath.X2ServletRequest;
import kr.co.norverio.x2framework.util.Log;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class CacheControlNode extends ScenarioNode
{
    // CacheMode
    public static final int PAGECACHE_POLICY_FULLCACHE = 1;
    /**
     * PartialCache makes getPageCacheFilename use a .jsp file, and FullCache a .htm file.
     */
    public static final int PAGECACHE_POLICY_PARTIALCACHE = 2;

    // PageCacheCtl
    public static final int PAGECACHE_CTL_NONE = 1;
    /**
     * These values are stored in controlResult; getNextNodeId and getLogInfo read them.
     */
    public static final int PAGECACHE_CTL_CREATE = 2;
    public static final int PAGECACHE_CTL_USE = 3;

    public int next = -1;

    /**
     * Set by process and read by getNextNodeId and getLogInfo, so those calls must come after
     * process.
     */
    private int controlResult;
    /**
     * Any CachePolicy text other than PartialCache gives FULLCACHE. Without a CachePolicy element
     * the field stays 0, which getPageCacheFilename also turns into a .htm name.
     */
    private int cachePolicy;

    private boolean nodeActive = true;

    /**
     * Holds the cache file paths that some request is writing right now; it is shared by every
     * instance and changed only while holding fileWritingLock.
     */
    private static Set<String> fileWritingLockSet = new HashSet<String>();
    private static Object fileWritingLock = new Object();

    public CacheControlNode(Node domNode)
    {
        super(domNode);
        this.controlResult = PAGECACHE_CTL_NONE;
        sntype = NODE_TYPE_CACHECONTROL;
        NodeList nodeList = domNode.getChildNodes();
        Node currNode = null;

        for(int i = 0; i < nodeList.getLength(); i++)
        {
            currNode = nodeList.item(i);
            if(currNode.getNodeName().equalsIgnoreCase("CachePolicy"))
            {
                if("PartialCache".equalsIgnoreCase(this.getNodeText(currNode)))
                {
                    this.cachePolicy = PAGECACHE_POLICY_PARTIALCACHE;
                }
                else
                {
                    this.cachePolicy = PAGECACHE_POLICY_FULLCACHE;
                }
            }
            else if(currNode.getNodeName().equalsIgnoreCase("NodeActivate"))
            {
                if(getNodeText(currNode).equals("false"))
                    this.nodeActive = false;
                else
                    this.nodeActive = true;
            }
            else if(currNode.getNodeName().equalsIgnoreCase("Next"))
                this.next = Integer.parseInt(this.getNodeText(currNode));
        }
    }

    @Override
    public void process(X2Request x2request)
    {
        if(!this.nodeActive)
            return;

        // the request sent by createPageCache carries X2CacheControl=Create;
        // here only the cache policy is recorded and the flow continues.
        if("Create".equals(x2request.getX2Map().getString("X2CacheControl")))
        {
            if(this.cachePolicy == PAGECACHE_POLICY_PARTIALCACHE)
            {
                x2request.getX2Map().put("X2CachePolicy", "PartialCache");
            }
            else
            {
                x2request.getX2Map().put("X2CachePolicy", "FullCache");
            }
            return;
        }

        // valid interval is given in seconds
        long validInterval = x2request.getX2Map().getPageCacheValidInterval();
        // A positive interval replaces the map's cache-control value with 1 (recreate) when the
        // cache is older than the interval, and with 2 (use) otherwise. Example: interval 60 and a
        // cache written 90 s ago gives 90000 > 60000, so 1. With no non-empty cache file the
        // creation date is 0, so the age is the whole current time and the value is 1.
        if(validInterval > 0L)
        {
            Date pageCacheCreationDate = CacheControlNode.getPageCacheCreationDate(x2request);
            Date curDate = new Date();
            if(curDate.getTime() - pageCacheCreationDate.getTime() > validInterval * 1000L)
            {
                x2request.getX2Map().setPageCacheControl(1);
            }
            else
            {
                x2request.getX2Map().setPageCacheControl(2);
            }
        }

        // check dependence file changed
        int control = x2request.getX2Map().getPageCacheControl();
        // Value 1 always recreates. Value 2 recreates when the file for this node's policy is
        // missing or a dependence file is newer than the cache, and otherwise uses the cache. Any
        // other value leaves controlResult and the forwarding target unchanged.
        if(control == 1 ||
                (control == 2 && !this.pageCacheExists(x2request)) ||
                (control == 2 && this.isPageCacheDependenceFileChanged(x2request)))
        {
            try
            {
                this.createPageCache(x2request);
            }
            catch(PageCacheWritingException e)
            {
                // page cache is being written by another request
                this.controlResult = PAGECACHE_CTL_NONE;
                return;
            }
            catch(IOException e)
            {
                Log.exception(e);
                this.controlResult = PAGECACHE_CTL_NONE;
                return;
            }

            // create pagecache success
            this.controlResult = PAGECACHE_CTL_CREATE;
            x2request.setForwardingTarget("/x2pages/pagecache/" + getPageCacheFilename(x2request));
        }
        else if(control == 2)
        {
            this.controlResult = PAGECACHE_CTL_USE;
            x2request.setForwardingTarget("/x2pages/pagecache/" + getPageCacheFilename(x2request));
        }
    }

    @Override
    public int getNextNodeId(X2Request x2request)
    {
        if("Create".equals(x2request.getX2Map().getString("X2CacheControl")))
        {
            return this.next;
        }

        if(this.controlResult == PAGECACHE_CTL_USE)
            return -1;
        else
            return this.next;
    }

    @Override
    public String getLogInfo()
    {
        if(this.controlResult == PAGECACHE_CTL_USE)
            return "Use pagecache";
        else if(this.controlResult == PAGECACHE_CTL_CREATE)
            return "Create pagecache";
        else
            return "No pagecache";
    }

    private void createPageCache(X2Request x2request)
            throws IOException, PageCacheWritingException
    {
        String pagecachePath =
                AppContext.getInstance().getPageCachePath() + "/" + getPageCacheFilename(x2request);

        // A true result means another request already holds this path, so this one gives up
        // instead of writing. The finally block below releases the path even when the fetch or the
        // write fails.
        if(this.testAndSetFileWriting(pagecachePath))
            throw new PageCacheWritingException();

        try
        {
            String requestUrl;
            // The URL is rebuilt from the server's local name and port, so the page is fetched
            // from this same server. The query string is kept, and X2CacheControl=Create is added
            // to it. Example: /shop?id=3 becomes /shop?id=3&X2CacheControl=Create. A blank query
            // string is treated like none, giving ?X2CacheControl=Create.
            String baseUrl = new URL(((X2ServletRequest)x2request).getRequest().getScheme(),
                    ((X2ServletRequest)x2request).getRequest().getLocalName(),
                    ((X2ServletRequest)x2request).getRequest().getLocalPort(),
                    ((X2ServletRequest)x2request).getRequest().getRequestURI()).toString();

            if(((X2ServletRequest)x2request).getRequest().
                    getQueryString() != null &&
                    ((X2ServletRequest)x2request).getRequest().
                    getQueryString().trim().length() != 0)
            {
                requestUrl = baseUrl + "?" +
                        ((X2ServletRequest)x2request).getRequest().
                        getQueryString() + "&X2CacheControl=Create";
            }
            else
            {
                requestUrl = baseUrl +
                        "?X2CacheControl=Create";
            }
            String pageContent = this.httpRequest(requestUrl);

            File pagecacheFile = new File(pagecachePath);
            // mkdirs returns false both on failure and when the directory already exists, so only
            // a parent that still does not exist counts as an error.
            boolean isSucceeded = (new File(pagecacheFile.getParent())).mkdirs();
            if(!isSucceeded && !pagecacheFile.getParentFile().exists())
                throw new IOException("Fail to create cache directory");
            BufferedWriter writer = null;
            try
            {
                // Both this writer and the reader in httpRequest use the platform default charset.
                writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(pagecacheFile)));
                writer.write(pageContent);
                Log.info("PageCache created: " + pagecachePath);
            }
            finally
            {
                if(writer != null)
                {
                    try
                    {
                        writer.close();
                    }
                    catch(IOException e)
                    {
                        Log.info("Fail to close writer");
                    }
                }
            }
        }
        finally
        {
            this.unsetFileWriting(pagecachePath);
        }
    }

    private boolean isPageCacheDependenceFileChanged(X2Request x2request)
    {
        // A listed file that does not exist has lastModified 0, so it never counts as changed.
        // Even one newer file is enough to return true.
        List<String> pageCacheDependenceFiles = x2request.getX2Map().getPageCacheDependenceFiles();

        Date pageCacheCreationDate = getPageCacheCreationDate(x2request);

        for(int i = 0; i < pageCacheDependenceFiles.size(); i++)
        {
            File file = new File(pageCacheDependenceFiles.get(i));
            if(file.lastModified() > pageCacheCreationDate.getTime())
                return true;
        }
        return false;
    }

    public static Date getPageCacheCreationDate(X2Request x2request)
    {
        // Both extensions are checked whatever this node's policy is. A missing or empty file
        // counts as date 0. Example: .htm written at 5000 ms and no .jsp gives the .htm date. If
        // both exist, the later one wins. If neither exists, the result is Date(0).
        Date fullCacheCreationDate = getFullCacheCreationDate(x2request);
        Date partialCacheCreationDate = getPartialCacheCreationDate(x2request);

        //choose latest cache created date between full and partial caches.
        if(fullCacheCreationDate.getTime() != 0 && partialCacheCreationDate.getTime() != 0)
        {
            if(fullCacheCreationDate.getTime() > partialCacheCreationDate.getTime())
            {
                return fullCacheCreationDate;
            }

            return partialCacheCreationDate;
        }
        if(fullCacheCreationDate.getTime() != 0)
        {
            return fullCacheCreationDate;
        }

        return partialCacheCreationDate;
    }

    public static Date getFullCacheCreationDate(X2Request x2request)
    {
        String fullCachePath = AppContext.getInstance().getPageCachePath()
                + "/" + getPageCacheFilenameWithoutExtension(x2request) + ".htm";

        File file = new File(fullCachePath);

        Date fullCacheCreationDate;
        if(!file.exists())
        {
            fullCacheCreationDate = new Date(0L);
        }
        else
        {
            // An empty file is treated like a missing one, so it never counts as a valid cache
            // date.
            if(file.length() == 0L)
            {
                fullCacheCreationDate = new Date(0L);
            }
            else
            {
                fullCacheCreationDate = new Date(file.lastModified());
            }
        }
        return fullCacheCreationDate;
    }

    public static Date getPartialCacheCreationDate(X2Request x2request)
    {
        String partialCachePath = AppContext.getInstance().getPageCachePath()
                + "/" + getPageCacheFilenameWithoutExtension(x2request) + ".jsp";

        File file = new File(partialCachePath);

        Date partialCacheCreationDate;
        if(!file.exists())
        {
            partialCacheCreationDate = new Date(0L);
        }
        else
        {
            // Same rule as for the .htm file: an empty file gives Date(0).
            if(file.length() == 0L)
            {
                partialCacheCreationDate = new Date(0L);
            }
            else
            {
                partialCacheCreationDate = new Date(file.lastModified());
            }
        }
        return partialCacheCreationDate;
    }

    public String getPageCacheFilename(X2Request x2request)
    {
        String filename = getPageCacheFilenameWithoutExtension(x2request);

        if(this.cachePolicy == PAGECACHE_POLICY_PARTIALCACHE)
            filename += ".jsp";
        else
            filename += ".htm";
        return filename;
    }

    public static String getPageCacheFilenameWithoutExtension(X2Request x2request)
    {
        // Without a query string the name is scenario-startNode. With one, it is
        // scenario-startNode/bucket/encodedQuery, where bucket is abs(hash % distLevel). Example:
        // distLevel 10 and a hash of -37 give -37 % 10 = -7, so bucket 7. A distLevel of 0 makes
        // the modulo throw ArithmeticException.
        int distLevel = AppConfig.getInstance().getPagecacheDistLevel();

        String filename = "";
        // For a request that is not a servlet request, the name is empty, so the cache paths end
        // in just "/.htm" or "/.jsp".
        if(!(x2request instanceof X2ServletRequest))
            return filename;

        String queryString =
                ((X2ServletRequest)x2request).getRequest().getQueryString();

        if(queryString == null)
        {
            filename = x2request.getScenario() + "-" + x2request.getStartNode();
        }
        else
        {
            filename = x2request.getScenario() + "-" +
                    x2request.getStartNode() + "/";

            String strtemp = PCFEncode(queryString);

            filename = filename + Math.abs(strtemp.hashCode() % distLevel) + "/";
            filename = filename + strtemp;
        }
        return filename;
    }

    private static String PCFEncode(String s)
    {
        // make PageCacheFilename: characters other than letters, digits, '=' and '&'
        // become 4-digit hex codes, and the result is split into directories of 99 chars
        StringBuffer result = new StringBuffer();
        for(int i = 0; i < s.length(); i++)
        {
            // Example: "a=1&b=x y" becomes "a=1&b=x0020y", because the space is char 0x20, padded
            // to four hex digits. isLetterOrDigit also accepts non-ASCII letters and digits, so
            // they are kept as they are.
            if(Character.isLetterOrDigit(s.charAt(i)) || s.charAt(i) == '=' || s.charAt(i) == '&')
                result.append(s.charAt(i));
            else
            {
                String temp = Integer.toHexString(s.charAt(i));
                for(int j = 0; j < 4 - temp.length(); j++)
                    result.append('0');
                result.append(temp);
            }
        }
        String strtemp = result.toString();

        int DIRNAME_MAX = 99;
        StringBuffer resultBuffer = new StringBuffer();
        // Cuts the encoded text into 99-character path segments. Example: 250 characters become
        // segments of 99, 99 and 52.
        while(strtemp.length() > DIRNAME_MAX)
        {
            resultBuffer.append(strtemp.substring(0, DIRNAME_MAX)).append("/");
            strtemp = strtemp.substring(DIRNAME_MAX);
        }
        resultBuffer.append(strtemp);

        return resultBuffer.toString();

    }

    private boolean pageCacheExists(X2Request x2request)
    {
        String pagecachePath =
                AppContext.getInstance().getPageCachePath() +
                "/" + getPageCacheFilename(x2request);
        File pagecacheFile = new File(pagecachePath);
        // Only the file for this node's own policy extension is checked.
        if(pagecacheFile.exists())
            return true;
        else
            return false;
    }

    private String httpRequest(String spec)
            throws IOException
    {
        BufferedReader in = null;
        try
        {
            URL url = new URL(spec);
            URLConnection urlCon = url.openConnection();
            urlCon.connect();
            in = new BufferedReader(new InputStreamReader(urlCon.getInputStream()));
            String inputLine;
            StringBuffer htmlText = new StringBuffer();
            // Each line read gets "\n" appended, so line endings become \n and the content ends
            // with a newline whenever at least one line was read.
            while((inputLine = in.readLine()) != null)
                htmlText.append(inputLine + "\n");
            in.close();
            return htmlText.toString();
        }
        finally
        {
            if(in != null)
            {
                in.close();
            }
        }

    }

    /**
     * Checking and adding happen under one lock, so only one request at a time can claim a path.
     * Returns true when the path is already held; otherwise it claims the path and returns false.
     */
    private boolean testAndSetFileWriting(String filepath)
    {
        synchronized(this.fileWritingLock)
        {
            if(this.fileWritingLockSet.contains(filepath))
                return true;
            else
            {
                this.fileWritingLockSet.add(filepath);
                return false;
            }
        }
    }

    private void unsetFileWriting(String filepath)
    {
        synchronized(this.fileWritingLock)
        {
            // Called from a finally block, so a path is released even when writing fails.
            this.fileWritingLockSet.remove(filepath);
        }
    }

    public synchronized void dump()
    {
        Log.debug("fileWritingLockSet dump start");
        // A copy is taken under fileWritingLock, as other requests change the set.
        Iterator<String> itor;
        synchronized(this.fileWritingLock)
        {
            itor = new HashSet<String>(this.fileWritingLockSet).iterator();
        }
        while(itor.hasNext())
        {
            Log.debug(String.valueOf(itor.next()));
        }
        Log.debug("fileWritingLockSet dump end");
    }
}
