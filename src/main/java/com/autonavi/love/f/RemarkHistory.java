/*
 * Keeps a short, newest-first list of remark keywords in a RecordFile, one record per entry, each
 * holding a HistoryItem stored as JSON under the "history" key. saveHistory loads the file, skips
 * blank or already stored keywords, trims the oldest entry when full and writes back; loadHistory
 * returns the stored JSON strings in file order.
 */
package com.autonavi.love.f;

import android.content.Context;

import com.autonavi.love.util.Record;
import com.autonavi.love.util.RecordFile;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

public class RemarkHistory {

	/**
	 * Checked before each insert; a full file loses one entry per save, so a file already above
	 * the limit stays at its size.
	 */
	public static int maxHistorySize = 20;
	public static String historyFileName = "remark_history";
	private Context context;
	public RemarkHistory(Context c){
		context = c;
	}
	public String[] loadHistory(String name) {
		if (name == null){
			name = historyFileName;
		}
		RecordFile rf = new RecordFile(context, null, name);
		rf.load();
		String[] result = new String[rf.size()];
		for (int i = 0; i < rf.size(); i++) {
			result[i] = rf.get(i).getString("history", "");
		}
		return result;
	}

	public void saveHistory(HistoryItem his, String fileName){
		
		if (fileName == null){
			fileName = historyFileName;
		}
		if (his == null || his.keyword == null || "".equals(his.keyword)){
			return ;
		}
		RecordFile rf = new RecordFile(context, null, fileName);
		rf.load();
		int psize = rf.size();
		for (int i = 0; i < psize; i++) {
			String strJson = rf.get(i).getString("history", "");
			HistoryItem cache = new Gson().fromJson(strJson, new TypeToken<HistoryItem>() {}.getType());
			// Duplicates are matched by exact keyword text, so a repeated keyword keeps its old
			// position instead of moving to the front.
			if (his.keyword.contentEquals(cache.keyword)){
				return ;
			}
		}
		// drop the oldest entry when the history is full
		if (psize >= maxHistorySize){
			try {
				rf.removeAt(psize-1);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		Record rcd = new Record();
		Gson jo = new Gson();
		rcd.putString("history", jo.toJson(his));
		rf.insert(rcd, 0);
		try {
			rf.save();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	public static class HistoryItem {
		public String keyword;

		public Boolean pinned = false;

		public HistoryItem(String s) {
			keyword = s;
		}
	}
}
