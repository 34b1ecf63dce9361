/*
 * Sorts a list of maps by the String under "title", read as an int for sortParam 11 (ascending)
 * and 12 (descending), or as a yyyy-MM-dd date for 21 and 22. initList splits the source into
 * entries whose title parses (list) and the rest (listTemp). HeapSortList then heap-sorts list
 * into ascending order through CreateHeap and compareString. mergeList reverses the sorted entries
 * for the descending codes and attaches listTemp. Any other sortParam leaves both lists empty, so
 * an empty list is returned.
 */
package com.velrania.novellist;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class HeapSort {
	private static final int SORT_INT_ASC = 11;
	private static final int SORT_INT_DESC = 12;

	private static final int SORT_DATE_ASC = 21;
	private static final int SORT_DATE_DESC = 22;

	private int sortType = -1;

	/**
	 * Entries whose title parsed; they are sorted in place and returned.
	 */
	private List<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>();
	/**
	 * Entries with a null, empty or unparseable title; they are never sorted and only joined back
	 * in by mergeList.
	 */
	private List<HashMap<String, Object>> listTemp = new ArrayList<HashMap<String, Object>>();

	private SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");

	public List<HashMap<String, Object>> listSort(
			List<HashMap<String, Object>> sourceList, int sortParam) {

		initList(sourceList, sortParam);
		sortType = sortParam;

		// Zero or one entry needs no sorting; Index is the last valid position, not the size.
		if (list.size() > 1) {
			int Index = list.size();
			this.HeapSortList(Index - 1);
		}

		mergeList();

		return this.list;
	}

	private void mergeList() {
		switch (sortType) {
		// Unparsed entries are appended after the sorted ones, in source order.
		case SORT_INT_ASC:
			for (int i = 0; i < this.listTemp.size(); i++) {
				this.list.add(this.listTemp.get(i));
			}
			break;
		case SORT_INT_DESC:
			// After the reversal, each unparsed entry is inserted at the front, so they end up
			// first in reverse source order: listTemp [a, b] gives [b, a, largest, …].
			reverseList();
			for (int i = 0; i < this.listTemp.size(); i++) {
				this.list.add(0, this.listTemp.get(i));
			}
			break;
		case SORT_DATE_ASC:
			for (int i = 0; i < this.listTemp.size(); i++) {
				this.list.add(this.listTemp.get(i));
			}
			break;
		case SORT_DATE_DESC:
			reverseList();
			for (int i = 0; i < this.listTemp.size(); i++) {
				this.list.add(0, this.listTemp.get(i));
			}
			break;
		}

	}

	private String getListValue(int i) {
		String title = (String) this.list.get(i).get("title");
		return title;
	}

	private void initList(List<HashMap<String, Object>> sourceList,
			int sortParam) {
		sortType = sortParam;
		list = new ArrayList<HashMap<String, Object>>();
		listTemp = new ArrayList<HashMap<String, Object>>();

		switch (sortType) {
		case SORT_INT_ASC:
			pickupInt(sourceList);
			break;
		case SORT_INT_DESC:
			pickupInt(sourceList);
			break;
		case SORT_DATE_ASC:
			pickupDate(sourceList);
			break;
		case SORT_DATE_DESC:
			pickupDate(sourceList);
			break;
		}

	}

	private void reverseList() {
		int left = 0;
		int right = this.list.size() - 1;

		while (left < right) {
			HashMap<String, Object> map = this.list.get(left);
			this.list.set(left, this.list.get(right));
			this.list.set(right, map);
			left++;
			right--;
		}
	}

	private void pickupInt(List<HashMap<String, Object>> sourceList) {

		for (int i = 0; i < sourceList.size(); i++) {
			HashMap<String, Object> map = sourceList.get(i);
			String title = (String) map.get("title");
			
			// Filtering out titles that fail parseInt here ensures compareString's parseInt calls
			// cannot throw.
			if (title == null || title.equals("")) {
				this.listTemp.add(map);
				continue;
			}
			
			try {
				Integer.parseInt(title);
				this.list.add(map);
			} catch (Exception e) {
				this.listTemp.add(map);
			}
		}
	}

	private void pickupDate(List<HashMap<String, Object>> sourceList) {
		for (int i = 0; i < sourceList.size(); i++) {
			HashMap<String, Object> map = sourceList.get(i);
			String title = (String) map.get("title");
			if (title == null || title.equals("")) {
				this.listTemp.add(map);
				continue;
			}
			
			try {
				// SimpleDateFormat.parse(String) need not consume the whole text, so a title that
				// merely starts with a valid date is accepted.
				sdf.parse(title);
				this.list.add(map);
			} catch (Exception e) {
				this.listTemp.add(map);
			}
		}
	}

	/**
	 * Sifts list[Root] down a max-heap where node k ≥ 1 has children 2k and 2k+1. For root 0, j
	 * starts at 0, so its only distinct child is 1. If list[0] ≥ list[1], then j stays 0, Temp is
	 * compared with itself, and the loop stops at once.
	 */
	private void CreateHeap(int Root, int Index) {
		int j = Root * 2;
		HashMap<String, Object> Temp = this.list.get(Root);
		int Finish = 0;
		while (j <= Index && Finish == 0) {
			if (j < Index) {
				if (!compareString(getListValue(j), getListValue(j + 1))) {
					j++;
				}
			}
			if (compareString((String) Temp.get("title"),
					getListValue(j))) {
				Finish = 1;
			} else {
				this.list.set(j / 2, this.list.get(j));
				j *= 2;
			}
		}
		this.list.set(j / 2, Temp);
	}

	private boolean compareString(String listValue1, String listValue2) {
		boolean flag = false;

		switch (sortType) {
		case SORT_INT_ASC:
			int t1 = Integer.parseInt(listValue1);
			int t2 = Integer.parseInt(listValue2);
			// Both int codes use the same ≥ test, so the heap sort is always ascending; only
			// mergeList turns it around for descending.
			flag = t1 >= t2;
			break;
		case SORT_INT_DESC:
			int t3 = Integer.parseInt(listValue1);
			int t4 = Integer.parseInt(listValue2);
			flag = t3 >= t4;
			break;
		case SORT_DATE_ASC:
			try {
				flag = !sdf.parse(listValue1).before(sdf.parse(listValue2));
			} catch (ParseException e) {
				e.printStackTrace();
			}
			break;
		case SORT_DATE_DESC:
			try {
				flag = !sdf.parse(listValue1).before(sdf.parse(listValue2));
			} catch (ParseException e) {
				e.printStackTrace();
			}
			break;
		}

		return flag;
	}

	private void HeapSortList(int Index) {
		int i;
		// Builds the heap bottom-up; Index / 2 is the last position that can have a child.
		for (i = Index / 2; i >= 0; i--) {
			CreateHeap(i, Index);
		}
		// Each pass swaps the current maximum at 0 into slot i + 1 and re-sifts positions 0 to i,
		// filling the list in ascending order from the end.
		for (i = Index - 1; i >= 0; i--) {
			HashMap<String, Object> Temp = this.list.get(i + 1);
			this.list.set(i + 1, this.list.get(0));
			this.list.set(0, Temp);
			CreateHeap(0, i);
		}
	}

}
