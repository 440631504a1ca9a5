/*
 * Fetches and submits game leaderboard entries over HTTP for one game and one player, who is
 * identified by a 48-bit number built from the Wi-Fi MAC address. A caller sets a listener, then
 * calls requestTop10List, requestFindMeList or submitScore. Each of these checks its
 * preconditions, marks the object busy, records the command and runs run() on a new thread. run()
 * fills the shared mRankList and mResult, then posts a message to mHandler; the handler clears the
 * busy flag and passes the command, list and result to the listener. Only one request can be in
 * flight per instance.
 */
package com.obrinix.crystal;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;

public class GlobalRank implements Runnable {
    private final String SERVER_URL = "http://www.rank-server.example/game/";
    private final String DEBUG_TAG = "GlobalRank";
    private boolean DEBUG_MODE = false; 
    private static final int MSG_CALLBACK = 0x1000;
    private Handler mHandler;
    private Activity mActivity = null;
    private int mGameId = -1;   // -1 is invalid game ID
    private long mUserId = 0;   // UserId "0" means the MAC address could not be read
    private int mScore = 0;
    private String mUserName = null; // User name is not mandatory, if not provided, "Player" is used instead
    public enum Command {
        TOP10, FIND_ME, SUBMIT
    }
    private Command mCurCmd = Command.TOP10;
    /**
     * True from the start of a request until the handler delivers its result; while set, it blocks
     * new requests and timeout changes.
     */
    private boolean mIsBusy = false;
    private int mHttpTimeout = 10000;       // unit: ms
    /**
     * Written by the worker thread in run() and read by the listener and by myPosition after the
     * callback. Because it is cleared at the start of every run, a listener that keeps this
     * reference sees it emptied by the next request.
     */
    private ArrayList<RankInfo> mRankList = null;   // clean it before request to it
    private OnCompleteListener mOnCompleteListener = null; // on complete callback function
    public interface OnCompleteListener {
        void onComplete(Command cmd, ArrayList<RankInfo> list, Result result);   
    }
    public enum Result {
        OK, NETWORK_DOWN, CONNECT_TIMEOUT, NO_DATA_FOUND, PLAYER_NOT_FOUND, BLOCK_BY_THRESHOLD
    }
    private Result mResult = Result.OK;
    /**
     * Minimum score a SUBMIT needs; a lower score is answered with BLOCK_BY_THRESHOLD and no
     * network call is made.
     */
    private int mThreshold = 0;
    
    public GlobalRank(Activity a, int gameID, String userName, int userScore, int threshold) {
        mActivity = a;
        mGameId = gameID;
        mScore = userScore;
        mThreshold = threshold;
        mRankList = new ArrayList<RankInfo>();
        
        mUserId = 0;
        if (userName != null) {
            mUserName = userName;
        }else
            mUserName = "Player";        // It is not mandatory.
        // Only the Wi-Fi MAC is read. With no connection info or no address, mUserId stays 0,
        // which makes every request method return false.
        WifiManager wifimanager = (WifiManager) mActivity.getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = wifimanager.getConnectionInfo();
        String mac;
        if (info!=null && (mac = info.getMacAddress())!=null) {
            if (DEBUG_MODE) {
                Log.i(DEBUG_TAG, "The MAC ADDR: "+mac);
            }
            String[] macParse = mac.split(":");
            // Convert MAC address into a 64bit long number 
            if (macParse != null && macParse.length==6) {
                // Shifts each of the six hex octets into place, so "01:00:00:00:00:02" gives 2^40
                // + 2 = 1099511627778. The sum is computed in double, which holds all 48 bits
                // exactly, and then cast back to long.
                mUserId = (long)(Long.parseLong(macParse[0], 16) * Math.pow(2, 40) + Long.parseLong(macParse[1], 16) * Math.pow(2, 32)
                        + Long.parseLong(macParse[2], 16) * Math.pow(2, 24)+ Long.parseLong(macParse[3], 16) * Math.pow(2, 16)
                        + Long.parseLong(macParse[4], 16) * Math.pow(2, 8) + Long.parseLong(macParse[5], 16));
                if (DEBUG_MODE) {
                    Log.i(DEBUG_TAG, "mac_parsed: "+mUserId);
                }
                
                // Example: with MAC "aa:bb:cc:dd:ee:ff" and no name given, the name becomes
                // "Playerccbbaa".
                if (userName==null) {
                    // Append the first three MAC address bytes, in reverse order, to the default name
                    mUserName += macParse[2] + macParse[1] + macParse[0];
                }           
            }            
        }else {
            Log.e(DEBUG_TAG, "Get NULL pointer at info.getMacAddress()");
        }        
        
        // A no-argument Handler binds to the Looper of the thread running this constructor. That
        // thread must have a Looper, and the listener runs on it rather than on the worker thread.
        mHandler = new Handler(){
            public void handleMessage(Message msg){
                switch (msg.what) {
                case MSG_CALLBACK:
                    if (DEBUG_MODE)
                        Log.i(DEBUG_TAG, "Call listener here!");
                    
                    mIsBusy = false;
                    if (mOnCompleteListener!=null) {
                        mOnCompleteListener.onComplete(mCurCmd, mRankList, mResult);
                    }
                    break;
                }
            }
        };
    }
    
    // Special APIs, clone a same GlobalRank class from a existed one, be careful to use this API.
    public GlobalRank(GlobalRank o) {
        // Copies configuration and the listener, but not the busy flag, command, result or list
        // contents. The copy gets its own empty list and a new Handler bound to the calling
        // thread, so its requests run apart from the source's.
        mActivity = o.mActivity;

        mGameId = o.mGameId;
        mUserId = o.mUserId;
        mScore = o.mScore;
        mUserName = o.mUserName;
        mThreshold = o.mThreshold;

        mHttpTimeout = o.mHttpTimeout;
        mOnCompleteListener = o.mOnCompleteListener;

        mRankList = new ArrayList<RankInfo>();

        mHandler = new Handler() {
            public void handleMessage(Message msg) {
                switch (msg.what) {
                case MSG_CALLBACK:
                    if (DEBUG_MODE)
                        Log.i(DEBUG_TAG, "Call listener here!");

                    mIsBusy = false;
                    if (mOnCompleteListener != null) {
                        mOnCompleteListener.onComplete(mCurCmd, mRankList,
                                mResult);
                    }
                    break;
                }
            }
        };
    }
    
    /**
     * Returns false when the MAC-derived id is 0 or when no active network reports itself
     * available; it does not test whether the server can be reached.
     */
    private boolean checkNetwork(){
        if (mUserId==0) {
            Log.e(DEBUG_TAG, "checkNetwork fail! Get MAC address fail!");
            return false;
        }
        
        ConnectivityManager manager = (ConnectivityManager)mActivity.getSystemService(Context.CONNECTIVITY_SERVICE);          
        NetworkInfo info = manager.getActiveNetworkInfo();  
        
        if (info!=null && info.isAvailable()) {
            return true;
        }else {
            Log.e(DEBUG_TAG, "checkNetwork fail! Network is unavailable!");
            return false;
        }
    }
    
    final public  synchronized void setOnCompleteListener(OnCompleteListener completeListener) {
        mOnCompleteListener = completeListener; 
    }
    
    final public boolean setTimeout(int ms) {
        // The accepted range is 0 to 15000 ms inclusive, and HttpURLConnection treats 0 as no
        // timeout. The same value is used for both the connect and read timeouts.
        if (mIsBusy==true || ms<0 || ms>15000) {
            if (DEBUG_MODE)
                Log.e(DEBUG_TAG, "setTimeoutFail! mIsBusy: "+mIsBusy+", ms: "+ms);
            return false;       // Return false means can't send any command now, such as the previous command is not finished.
        }
        mHttpTimeout = ms;
        return true;
    }
    
    final public int getTimeout() {
        return mHttpTimeout;
    }
    
    final public int getThreshold(){
        return mThreshold;
    }
    
    final public void setThreshold(int t){
        mThreshold = t;
    }
    
    public boolean requestTop10List(){
        // A request is refused when the game id is -1, the name is empty, a request is pending,
        // the MAC id is 0 or checkNetwork fails. A refused request posts no callback.
        if (mGameId==-1 || mUserName.length()==0 || mIsBusy==true || mUserId==0 || !checkNetwork()) {
            if (DEBUG_MODE)
                Log.e(DEBUG_TAG, "requestTop10List fail! gGameId: "+mGameId+" mUserName: "+mUserName+" mIsBusy: "+mIsBusy+" mUserId: "+mUserId);
            return false;
        }
        // Set on the calling thread before the worker starts, so a second call made before the
        // result arrives is refused.
        mIsBusy = true;
        mCurCmd = Command.TOP10;
        (new Thread(this)).start();
        return true;
    }
    
    public boolean requestFindMeList(){
        if (mGameId==-1 || mUserName.length()==0 || mIsBusy==true || mUserId==0 || !checkNetwork()) {
            if (DEBUG_MODE)
                Log.e(DEBUG_TAG, "requestFindMeList fail! gGameId: "+mGameId+" mUserName: "+mUserName+" mIsBusy: "+mIsBusy+" mUserId: "+mUserId);
            return false;
        }
        mIsBusy = true;
        mCurCmd = Command.FIND_ME;
        (new Thread(this)).start();
        return true;
    }
    
    public boolean submitScore(){
        if (mGameId==-1 || mUserName.length()==0 || mIsBusy==true || mUserId==0 || !checkNetwork()) {
            if (DEBUG_MODE)
                Log.e(DEBUG_TAG, "submitScore fail! gGameId: "+mGameId+" mUserName: "+mUserName+" mIsBusy: "+mIsBusy+" mUserId: "+mUserId);
            return false;
        }
        mIsBusy = true;
        mCurCmd = Command.SUBMIT;
        (new Thread(this)).start();
        return true;
    }
    
    private boolean parseRankInfo(String curStr, ArrayList<RankInfo> list) {
        // Expects one entry per line in the form "position,score,name,userId". run() ignores the
        // boolean result.
        String[] lines = curStr.split("\n");
        if (lines != null) {
            if (DEBUG_MODE)
                Log.i(DEBUG_TAG, "Parse Http source:" + curStr + ", lines.lenght:" + lines.length);
        } else {
            if (DEBUG_MODE)
                Log.e(DEBUG_TAG, "parseRankInfo fail! parse lines fail!");
            return false;
        }
        
        for(int j=0; j<lines.length;j++){
            if (DEBUG_MODE)
                Log.i(DEBUG_TAG, "Line" + j + ":" + lines[j]);
            
            String[] fields = lines[j].split(",");
            // A line with fewer than three comma-separated fields stops parsing and returns false,
            // and entries added before it stay in the list.
            if (fields == null || fields.length < 3) {
                Log.e(DEBUG_TAG, "parseRankInfo fail! parse fields fail!");    
                return false;
            }
            // A line whose numeric fields don't parse throws here; the exception is printed, that
            // line is skipped and the following lines are still parsed.
            try {
                RankInfo rInfo = new RankInfo(Integer.parseInt(fields[0].trim()), Integer.parseInt(fields[1].trim()), fields[2].trim(),
                        Long.parseLong(fields[3].trim()));     
                list.add(rInfo);
                if (DEBUG_MODE)
                    Log.i(DEBUG_TAG, rInfo.toString());    
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        return true;
    }
    
    public synchronized final void removeListener(){
        mOnCompleteListener = null;
    }
    
    /**
     * Returns the index in mRankList of the first entry whose id equals this device's id, or -1 if
     * there is none. This is the list index, not the server-supplied mPosition, and it is
     * meaningful only after a callback, since run() clears the list.
     */
    public int myPosition(){
        int size = mRankList.size();
        for(int i=0; i<size; i++){
            if (mUserId==mRankList.get(i).mUsrId) {
                return i;
            }
        }
        return -1;
    }
    
    @Override
    public void run() {
        String response = "";
        String inputLine = "";
        HttpURLConnection urlCon = null;
        InputStreamReader ir = null;
        BufferedReader br = null;
        
        // Cleared before every command, including SUBMIT and the threshold block, so the listener
        // never sees entries from an earlier request.
        mRankList.clear();
        
        // Example: with threshold 500 and score 420, the result is BLOCK_BY_THRESHOLD. This return
        // comes before the try, so it posts the callback itself.
        if (mScore<mThreshold && mCurCmd==Command.SUBMIT) { // It doesn't meet the threshold.
            mResult = Result.BLOCK_BY_THRESHOLD;
            mHandler.sendEmptyMessage(MSG_CALLBACK);
            return;
        }
        
        if (DEBUG_MODE)
            Log.i(DEBUG_TAG, "mCurCmd: "+mCurCmd);
         
        try {
            URL url = null;
            // Every command sends the game id and MAC id as query parameters; only SUBMIT adds the
            // URL-encoded name and the score.
            switch (mCurCmd) {
            case TOP10:
                url = new URL(SERVER_URL+"gettop10.php?gameid="+mGameId+"&gamemac="+mUserId);
                break;
            case FIND_ME:
                url = new URL(SERVER_URL+"get10.php?gameid="+mGameId+"&gamemac="+mUserId);
                break;
            case SUBMIT:
                url = new URL(SERVER_URL+"get1.php?gameid="+mGameId+"&gamename="+URLEncoder.encode(mUserName, "UTF-8")+"&gamescore="+mScore+"&gamemac="+mUserId);
                break;
            }
            
            if (DEBUG_MODE)
                Log.i(DEBUG_TAG, url.toString());
            
            urlCon = (HttpURLConnection)url.openConnection();
            urlCon.setDoInput(true);
            urlCon.setConnectTimeout(mHttpTimeout);
            urlCon.setReadTimeout(mHttpTimeout);
            
            ir = new InputStreamReader(urlCon.getInputStream());
            // A status other than 200 is reported as CONNECT_TIMEOUT. The return still passes
            // through finally, which posts the callback.
            if (urlCon.getResponseCode()==200) {
                br = new BufferedReader(ir);
            }else {
                Log.e(DEBUG_TAG, "Http response code: "+urlCon.getResponseCode());                        
                mResult = Result.CONNECT_TIMEOUT;
                ir.close();
                urlCon.disconnect();
                ir = null;
                br = null;
                urlCon = null;
                return; // POST a error message.
            }
            
            inputLine = "";
            while ((inputLine = br.readLine()) != null) {
                // Each line gets its newline back so that parseRankInfo can split on "\n".
                response = response + inputLine + "\n";
            }
            
            br.close();
            ir.close();
            urlCon.disconnect();
            br = null;
            ir = null;
            urlCon = null;
            
            // A SUBMIT counts as OK whenever the server answered 200; its body is read but never
            // checked.
            if (mCurCmd==Command.SUBMIT) {
                mResult = Result.OK; // submit done, nothing to parse.
            }else {
                if (response.length()==0) {
                    Log.e(DEBUG_TAG, "No data Found!");
                    mResult = Result.NO_DATA_FOUND;
                }else{
                    // mResult is OK even when parsing stops early, so an OK result can arrive with
                    // a short or empty list.
                    parseRankInfo(response, mRankList);
                    mResult = Result.OK;
                }
            }
        }catch(Exception ex) {      //IOException, NullPointerException
            ex.printStackTrace();
            Log.e(DEBUG_TAG, "ERROR!"+ex.getMessage());

            // Any exception in the try, including a malformed URL or an encoding failure, ends
            // with NETWORK_DOWN.
            mResult = Result.NETWORK_DOWN;
        } finally {
            // Posted on every exit from the try, so the handler always clears mIsBusy. The message
            // goes out before the streams are closed.
            mHandler.sendEmptyMessage(MSG_CALLBACK);
            try {
                if(br != null)
                    br.close();
                if(ir != null)
                    ir.close();
            } catch (IOException e) {
                e.printStackTrace();
                Log.e(DEBUG_TAG, "ERROR!"+e.getMessage());
            }
            
            if (urlCon != null) {
                urlCon.disconnect();
            }
        }
    }
    
    /**
     * One leaderboard row as returned by the server. As an inner class, each instance holds a
     * reference to its enclosing GlobalRank.
     */
    public class RankInfo implements Comparable<RankInfo> {
        public long mUsrId = 0;
        public String mName = "";
        public int mScore = 0;
        public int mPosition = 0;
        
        public RankInfo(){}
        
        public RankInfo(int pos, int score, String name, long usrId) {
            mUsrId = usrId;
            mName = name;
            mScore = score;
            mPosition = pos;
        }
        
        @Override
        public int compareTo(RankInfo other) {
            // Orders rows by ascending score, so a sort puts the lowest score first.
            return mScore - other.mScore;
        }
        
        @Override
        public String toString(){
            return "["+mPosition+"] "+mName+"("+mUsrId+") "+mScore;
        }
    }
    
}
