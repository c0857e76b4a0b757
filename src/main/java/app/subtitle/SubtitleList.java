/*
 * Keeps subtitle lines in a list locked on itself and finds all lines whose time span covers a
 * position. findLinesAt binary-searches for one covering line, relying on lines being sorted by
 * start time. It then scans outward for overlapping neighbours, writing each found line's list
 * index into it.
 */
package app.subtitle;

import java.util.ArrayList;

public class SubtitleList {
	private ArrayList<Line> master = new ArrayList<Line>();
	public int position = 0;
	public Object style = null;

	public class Line {
		public int type;
		public long startTime;
		public long endTime;
		public String text;
		public int index;
	}

	// binary search over lines sorted by start time
	private Line findLine(int numItems, int start, long pos) {
		if (numItems == 0) {
			return null;
		}
		synchronized(master) {
			// The window is numItems lines from start: 5 from 0 checks index 2, then recurses on 2
			// from 0 or 2 from 3.
			int mid = numItems / 2;
			Line check = master.get(mid + start);
			if (pos >= check.startTime && pos <= check.endTime) {
				check.index = mid + start;
				return check;
			} else {
				if (numItems == 1) {
					return null;
				}
				if (pos < check.startTime) {
					//left side
					return findLine(mid, start, pos);
				} else {
					//right side
					return findLine(numItems - mid - 1, start + mid + 1, pos);
				}
			}
		}
	}

	public void clear() {
		synchronized(master) {
			master.clear();
		}
	}

	public Line[] findLinesAt(long pos) {
		synchronized(master) {
			ArrayList<Line> out = new ArrayList<Line>();
			int size = master.size();
			if (size < 1) {
				return null;
			}
			Line found = findLine(size, 0, pos);
			if (found != null) {
				out.add(found);
				int min = found.index;
				int max = found.index;
				// Output order is the found line, then earlier matches descending, then later ones
				// ascending; each scan stops at the first line that does not cover pos.
				while (min-1 >= 0) {
					Line check = master.get(min-1);
					if (pos >= check.startTime && pos <= check.endTime) {
						min--;
						check.index = min;
						out.add(check);
					} else {
						break;
					}
				}
				while (max+1 < master.size()) {
					Line check = master.get(max+1);
					if (pos >= check.startTime && pos <= check.endTime) {
						max++;
						check.index = max;
						out.add(check);
					} else {
						break;
					}
				}
				return out.toArray(new Line[out.size()]);
			}
		}
		// Returns null, not an empty array, when the list is empty or nothing covers pos.
		return null;
	}

	public void add(Line l) {
		synchronized(master) {
			master.add(l);
		}
	}

	public int size() {
		return master.size();
	}
}
