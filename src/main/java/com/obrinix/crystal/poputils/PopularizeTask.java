/*
 * Downloads an app's promotion data in the background: it fetches an XML info file and a PNG icon
 * from a folder on a fixed server named by the first parameter. The XML is parsed with SaxDoc, and
 * only the first item is used. The title, id, extra text and bitmap replace the defaults given to
 * the constructor only when both downloads succeed. The result is 1 on success and 0 on any
 * failure, and getResult reports it after onPostExecute has run.
 */
package com.obrinix.crystal.poputils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

public class PopularizeTask extends AsyncTask<String,Object,Integer>
{  
	private static final String SERV_URL = "http://www.popserver.example/gamepopularize/";
	public  static final  int ICON_ORG_WIDTH = 250; 
	public  static final  int ICON_ORG_HEIGHT = 60;
	
	private int		Task_Result		= 0;
	private String 	Task_title   	= "";
	private String 	Task_id 		= "";
	private String 	Task_more 		= "";
	private Bitmap	Task_Bitmap		= null;
	
	/**
	 * Copies the caller's defaults so the getters have values when a download fails; defPopInfo
	 * must be non-null.
	 */
	public PopularizeTask(Popularize defPopInfo,Bitmap defBitmap)
	{
		Task_title	= defPopInfo.getAppTitle();
		Task_id		= defPopInfo.getAppID();
		Task_more	= defPopInfo.getAppMore();
		Task_Bitmap	= defBitmap;
	}
	
    @Override
    protected Integer doInBackground(String... params)
    {
		int				iResult 	= 0;
		String 			InfoUrl 	= null; 
		String 			Iconurl 	= null;
		Popularize		_popInfo	= null;
		
		Bitmap			bmTmp		= null;
		
		List<Popularize> _getList;
		
		Task_Result = 0;
		// Both addresses share the folder named by params[0]. For example, "abc" gives paths
		// ending in "abc/info.xml" and "abc/icon.png".
		InfoUrl	= SERV_URL + params[0] + "/info.xml";
		Iconurl	= SERV_URL + params[0] + "/icon.png";
		
		Log.d("tag", "InfoUrl = " + InfoUrl);
		Log.d("tag", "Iconurl = " + Iconurl);
		
		// Get Info
		try
		{
			SAXParserFactory spf = SAXParserFactory.newInstance();
			spf.setNamespaceAware(true);
			SAXParser sp = spf.newSAXParser();
			XMLReader xr = sp.getXMLReader();
			SaxDoc sax = new SaxDoc();
			xr.setContentHandler(sax);
			// Do not resolve external entities
			xr.setEntityResolver(new EntityResolver()
			{
				@Override
				public InputSource resolveEntity(String publicId, String systemId)
				{
					return new InputSource(new StringReader(""));
				}
			});
			
			URL feedUrl = new URL(InfoUrl);
			xr.parse(new InputSource(feedUrl.openConnection().getInputStream()));

			_getList = sax.getParsedData();
			
			// An empty list makes get(0) throw, which the catch below turns into result 0. Any
			// items after the first are ignored.
			_popInfo = _getList.get(0);
			Log.d("tag", "Title = " + _popInfo.getAppTitle());
			Log.d("tag", "ID = " + _popInfo.getAppID());
			Log.d("tag", "More = " + _popInfo.getAppMore());
			
			if(_popInfo.getAppTitle() == null || _popInfo.getAppID() == null || _popInfo.getAppMore() == null )
			{
				Log.d("tag", "Fail parse XML"); 
				iResult =  0;
				return iResult;
			}
		} 
		catch (Exception e)
		{
			// Any failure while connecting, parsing or reading the first item ends the task here
			// with 0, before any icon request.
			Log.d("tag", "Fail download XML");
			iResult = 0;
			return iResult;
		} 
		
		
		//Get Icon
		try
        {
            URL myFileUrl = new URL(Iconurl);
            HttpURLConnection conn = (HttpURLConnection) myFileUrl.openConnection();
            conn.setDoInput(true);
            conn.connect();

            InputStream is = conn.getInputStream();
            // getContentLength returns -1 when the server sends no length, which selects the
            // stream-decoding branch.
            int length = conn.getContentLength();

            if (length >= 0)
            {
                byte[] imgData = new byte[length];
                byte[] temp = new byte[512];
                int readLen = 0;
                int destPos = 0;
                // Reads at most the declared length, in chunks of up to 512 bytes, and stops early
                // if the stream ends. For example, with length 1200 it copies 512, 512 and then
                // min(512, 176) = 176 bytes.
                while (destPos < length
                        && (readLen = is.read(temp, 0, Math.min(temp.length, length - destPos))) > 0)
                {
                    System.arraycopy(temp, 0, imgData, destPos, readLen);
                    destPos += readLen;
                }
                // decodeByteArray returns null for data it cannot decode, and the null check below
                // handles that.
                bmTmp = BitmapFactory.decodeByteArray(imgData, 0, imgData.length);
            }
            else
            {
                // No length given (a chunked reply): the icon runs to the end of the stream.
                bmTmp = BitmapFactory.decodeStream(is);
            }

        }
        catch (IOException e)
        {
        	Log.d("tag", "Fail download pic");	
        	iResult = 0;
        	return iResult;
        }
				
		// A null bitmap counts as a failure, and the constructor's defaults stay in place.
		if(bmTmp == null)
		{
			Log.d("tag", "Fail download pic");	
        	iResult = 0;
		}
		else
		{
			// The task's fields change only on this path, after both the info and the icon
			// succeed.
			Task_title  = _popInfo.getAppTitle();
			Task_id     = _popInfo.getAppID();
			Task_more   = _popInfo.getAppMore();
			
			Task_Bitmap = bmTmp;
			
			Log.d("tag", "ALL have been downloaded");	
			iResult = 1;
		}
        return iResult;    
    }
	    
    @Override
    protected void onPostExecute(Integer result) {
        Log.d("onPostExecute", "result:" + result);
        // This runs on the UI thread after doInBackground, so getResult returns 0 until the task
        // has finished.
        Task_Result = result;
     }
    
    
    public final int getResult()
	{
		return Task_Result;
	}
    
    public final String getTaskTitle()
	{
		return Task_title;
	}
    
    public final String getTaskId()
	{
		return Task_id;
	}
    
    public final String getTaskMore()
	{
		return Task_more;
	}
    
    public final Bitmap getTaskBitmap()
	{
		return Task_Bitmap;
	}    
};
