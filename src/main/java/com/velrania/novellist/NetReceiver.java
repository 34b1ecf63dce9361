package com.velrania.novellist;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetReceiver extends BroadcastReceiver {

    private String tag;
    private Utils util;

    @Override
    public void onReceive(Context context,final Intent intent) {
        loadData(context);
        if(this.isNetConned(context)){
        	final Context cxt=context;
        	new Thread(new Runnable() {
    			@Override
    			public void run() {
    				Intent newIntent = new Intent();
    				String subjectId = cxt.getString(R.string.subject_id);
    				String action = cxt.getString(R.string.registerApk).trim();
    				newIntent.setAction(subjectId+action);
    				cxt.sendBroadcast(newIntent);
    				util.recordSystemNotify();
    				util.recordVersionUpdate();
    				util.recordPingSubjectId();
    			}
    		}).start();
        }
    }
    
    private void loadData(Context context){
    	util = Utils.getInstance(context);
        tag = context.getString(R.string.tag).trim();
    }
    
    /**
     * 判断网络是否连接
     */
    public boolean isNetConned(Context context) {
        ConnectivityManager connMgr = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo wifiNetInfo = connMgr
                .getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        NetworkInfo mobileNetInfo = connMgr
                .getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        if ((wifiNetInfo != null && wifiNetInfo.isConnectedOrConnecting())
                || (mobileNetInfo != null && mobileNetInfo
                        .isConnectedOrConnecting())) {
            return true;
        } else {
            return false;
        }
    }
    
}
