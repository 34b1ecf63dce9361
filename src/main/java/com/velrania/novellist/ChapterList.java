/*
 * Shows stored chapter updates as a list and opens one on tap. onCreate reads rows from
 * DbOperator.getChapterInfo(false) into MyAdapter when external storage is mounted, or else shows
 * a dialog that closes the screen. Each row is a map keyed by the constants below. A tap starts
 * NewChapter with the row's subject id as the Intent action plus its title and open URL, then
 * finishes this screen. MyHandler, UpdateRunnable and initList work with a separate
 * title/current/image row shape for progress updates.
 */
package com.velrania.novellist;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ChapterList extends Activity {
	/**
	 * Formats each row's pingtime milliseconds for display.
	 */
	public SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	private ImageButton testDo = null;
	private ImageButton subjectBtn = null;
	private ListView progressList = null;
	private List<HashMap<String, Object>> list ;
	private MyAdapter myAdapter;
	private MyHandler myHandler;
	private final static String SUBJECTID = "subjectId";
	private final static String TITLE = "title";
	private final static String CONTENT = "content";
	private final static String STATUS = "status";
	private final static String LASTVER = "lastver";
	private final static String PINGTIME = "pingtime";
	private final static String OPENURL = "openurl";
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setContentView(R.layout.local_subject);

		// Created on the main thread, so messages it receives are handled there.
		myHandler = new MyHandler();
		
		findView();
		addListener();
		if (Environment.getExternalStorageState().equals(android.os.Environment.MEDIA_MOUNTED)){
			DbOperator db = DbOperator.getInstance(this);
			// The same list object backs the adapter, so getList and removeList see the rows it
			// shows.
			list = db.getChapterInfo(false);
			myAdapter = new MyAdapter(this, list);
			progressList.setAdapter(myAdapter);
		} else {
			new AlertDialog.Builder(this).setTitle("提示").setMessage
			("SD卡未找到！请检查是否加载为U盘。").setNegativeButton
			("返回", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					ChapterList.this.finish();
				}
			}).show();
		}

	}
	
	protected void onActivityResult(int requestCode, int resultCode, Intent data){
		super.onActivityResult(requestCode, resultCode, data);
	}
	 /**
	  * Back closes the screen and returns false instead of passing the key to the default
	  * handling.
	  */
	 public boolean onKeyDown(int keyCode, KeyEvent event) {
	        if (keyCode == KeyEvent.KEYCODE_BACK)
	        {
	        	finish();
	        	return false;
	        } 
	       return super.onKeyDown(keyCode, event);
	 }

	private void findView(){
		progressList = findViewById(R.id.lst_progress);
	}

	private Object getList(int location,String key){
		HashMap<String,Object> map = list.get(location);
		return map.get(key);
	}

	protected void removeList(int location){
		list.remove(location);
	}
	
	private void addListener() {
		
		progressList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				
				HashMap<String, Object> map = list.get(position);
				String subjectId = (String)map.get(SUBJECTID);
				String title = (String)map.get(TITLE);
				String openUrl = (String)map.get(OPENURL);
				// The subject id is used as the Intent action; with
				// FLAG_ACTIVITY_REORDER_TO_FRONT, an already running NewChapter is brought forward
				// instead of started anew.
				Intent intent = new Intent(subjectId);  
				intent.setClass(ChapterList.this, NewChapter.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				Bundle bundle = new Bundle();
				bundle.putString(TITLE, title);
				bundle.putString(OPENURL, openUrl);
				intent.putExtras(bundle);
				ChapterList.this.startActivity(intent);
				ChapterList.this.finish();
			}
			
		});
	}
	
	/**
	 * Builds three fixed rows with title, current and image keys and binds them to a new adapter
	 * in place of the stored list.
	 */
	private void initList(){
		list = new ArrayList<HashMap<String, Object>>();
		HashMap<String, Object> dataA = new HashMap<String, Object>();
		HashMap<String, Object> dataB = new HashMap<String, Object>();
		dataA.put("title", "非诚勿扰");
		dataA.put("current", 85);
		dataA.put("image", "t_207");
		list.add(dataA);
		dataB.put("title", "康熙来了");
		dataB.put("current", 92);
		dataB.put("image","t658");
		list.add(dataB);
		list.add(putListData("新鸳鸯蝴蝶剑",40,"t_207"));
		myAdapter = new MyAdapter(this, list);
		progressList.setAdapter(myAdapter);
	}

	private HashMap<String,Object> putListData(String title,int current,String image){
		HashMap<String, Object> dataA = new HashMap<String, Object>();
		dataA.put("title",title);
		dataA.put("current", current);
		dataA.put("image",image);
		return dataA;

	}

	/**
	 * Brings NovelList to the front, reusing a running instance, without finishing this screen.
	 */
	public void backVideolist(View v) {
		Intent intent = new Intent();
		intent.setClass(this, NovelList.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		startActivity(intent);
	}

	class ClickEvent implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			
		}
	}

	class MyAdapter extends BaseAdapter {
		List<HashMap<String, Object>> list;
		LayoutInflater infl = null;
		/**
		 * Both entries are white, so the alternating pick by position gives every row the same
		 * background; for example, position 3 uses index 3 % 2 = 1.
		 */
		private int[] colors ={ Color.WHITE ,Color.WHITE};
		public MyAdapter(Context context, List<HashMap<String, Object>> list) {
			infl = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);	
			this.list = list;
		}

		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public Object getItem(int position) {
			return list.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			
			// Reuses the recycled row view when one is passed and inflates a new one only when it
			// is null.
			if (convertView == null) {
				convertView = infl.inflate(R.layout.local_subjectlist, null);
			}
			int colorPos = position % colors.length;
			convertView.setBackgroundColor(colors[colorPos]);
			TextView tvTitle = convertView.findViewById(R.id.subject_title);
			TextView tvContent = convertView.findViewById(R.id.episodes);
			TextView tvTime = convertView.findViewById(R.id.updatetime);
			HashMap<String, Object> detail = list.get(position);
			String title = (String)detail.get(TITLE);
			String content = (String)detail.get(CONTENT);
			String pingTime = (String)detail.get(PINGTIME);
			// pingtime must be a decimal string of epoch milliseconds; anything else throws
			// NumberFormatException here.
			long pTime = Long.parseLong(pingTime);
			tvTitle.setText(title);
			tvContent.setText(content);
			tvTime.setText("更新时间：" + sdf.format(pTime));
			return convertView;
		}
		/**
		 * Replaces one row and redraws the list.
		 */
		public void changed(int position, HashMap<String,Object> detail){
			list.set(position, detail);
			notifyDataSetChanged();
		}
	}
	
	class MyHandler extends Handler { // 定义Handler类

		public void handleMessage(Message msg) { // 定义一个Handler消息处理方法
			
			// Message type 1 carries the row id in arg1 and the progress in arg2.
			switch (msg.what) {
			case 1:
				int id = msg.arg1;
				int currentPos = msg.arg2;
				break;
			}
			super.handleMessage(msg);
		}
		
		/**
		 * 更新列表中对应项的进度并刷新列表
		 */
		private void updateProgress(int id, int currentPos) {
			// Writes the new progress into the row's current value and has the adapter replace and
			// redraw that row.
			HashMap<String, Object> dataTemp = list.get(id);
			dataTemp.put("current", currentPos);
			myAdapter.changed(id, dataTemp);
		}
	}
	
	/**
	 * 用于测试更新数据
	 */
	class UpdateRunnable implements Runnable{
		MyHandler handler;
		int currentPos = 0;
		int id;
		int delay;
		
		public UpdateRunnable(int id, int delay, MyHandler myHandler) {
			super();
			this.id = id;
			this.handler = myHandler;
			this.delay = delay;
		}

		@Override
		public void run() {
			// Sends what=1 messages carrying the row id and progress 0, 5, ..., 100, 21 in all,
			// sleeping delay milliseconds after each.
			while(currentPos <=  100) {
				Message msg = handler.obtainMessage();
				msg.what = 1;
				msg.arg1 = id;
				msg.arg2 = currentPos;
				currentPos += 5;
				msg.sendToTarget();
				try {
					Thread.sleep(delay);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
		
	}

}
