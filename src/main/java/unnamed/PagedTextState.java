/*
 * Keeps a paged text view in SlotArray slots: slot 1 holds the pages of lines, 2 one int per page,
 * 3 per-page targets, 4 and 5 the soft key labels, 6 the titles and 7 an attachment. initBuffers
 * must run before any page call. The kind picks how navigation works. Kind 2 scrolls one line at a
 * time through all pages. Any other kind flips whole pages with wrap-around and puts the line
 * position on the new page's first line.
 */
package unnamed;

/**
 * Slot 0 is the int state: 0 menu id, 1 kind, 2 current page, 3 and 4 soft key actions, 5 timeout, 6
 * tick period, 7 line position.
 */
public class PagedTextState extends SlotArray {
	
	public PagedTextState() {
		super(8);
		
		this.setSlot(0, new int[10]);
	}

	public final void initBuffers(int pageCount) {
		// Each page starts as an empty line array, so line counts work before setPage fills it;
		// targets start at -1.
		this.setSlot(1, new char[pageCount][0][0]);
		
		this.setSlot(2, new int[pageCount]);

		int[] indexBuffer = new int[pageCount];
		for (int i = 0; i < pageCount; i++) {
			indexBuffer[i] = -1;
		}

		this.setSlot(3, indexBuffer);
	}

	public final int[] getStateInts() {
		return (int[])this.getSlot(0);
	}

	public final void setTarget(int idx, int val) {
		int[] idxs = (int[])this.getSlot(3);
		idxs[idx] = val;
	}

	public final int[] getTargets() {
		return (int[])this.getSlot(3);
	}

	public final void setPage(int pageNum, char[][] pageBuffer, int pageIndex) {
		char[][][] allPages = (char[][][])this.getSlot(1);
		allPages[pageNum] = pageBuffer;
		int[] pageIdxs = (int[])this.getSlot(2);
		pageIdxs[pageNum] = pageIndex;
	}

	public final void setTitles(char[][] v) {
		this.setSlot(6, v);
	}

	public final char[][] getTitles() {
		return (char[][])this.getSlot(6);
	}

	public final void setLeftSoftKey(char[] a, int idx) {
		int[] st = this.getStateInts();
		st[3] = idx;
		this.setSlot(4, a);
	}

	public final char[] getLeftSoftLabel() {
		return (char[])this.getSlot(4);
	}

	public final void setRightSoftKey(char[] b, int idx) {
		int[] st = this.getStateInts();
		st[4] = idx;
		this.setSlot(5, b);
	}

	public final char[] getRightSoftLabel() {
		return (char[])this.getSlot(5);
	}

	/**
	 * Matches by reference, not by content, so the caller must pass the very array a setter
	 * stored; -3 means neither label matched.
	 */
	public final int getSoftKeyAction(char[] ref) {
		int[] st = this.getStateInts();
		Object a = this.getSlot(4);
		Object b = this.getSlot(5);
		int result = -3;
		if (a == ref) {
			result = st[3];
		} else if (b == ref) {
			result = st[4];
		}

		return result;
	}

	public final void setTimeout(int e) {
		int[] st = this.getStateInts();
		st[5] = e;
	}

	public final int getTimeout() {
		return this.getStateInts()[5];
	}

	public final void setTickPeriod(int o) {
		int[] st = this.getStateInts();
		st[6] = o;
	}

	public final int getTickPeriod() {
		return this.getStateInts()[6];
	}

	public final void setKind(int k) {
		int[] st = this.getStateInts();
		st[1] = k;
	}

	public final int getKindMasked() {
		return this.getStateInts()[1] & 132095;
	}

	public final int getKind() {
		return this.getStateInts()[1];
	}

	public final int getMenuId() {
		return this.getStateInts()[0];
	}

	public final int getCurrentIndex() {
		return this.getStateInts()[2];
	}

	/**
	 * In page mode the line position follows the page: with pages of 3, 2 and 4 lines, index 2
	 * gives position 5.
	 */
	public final void setCurrentIndex(int idx) {
		int[] st = this.getStateInts();
		st[2] = idx;

		if (st[1] != 2) {
			st[7] = this.countBefore(st[2]);
		}
	}

	public final int getCurrentValue() {
		int[] arr = (int[])this.getSlot(2);
		return arr[this.getCurrentIndex()];
	}

	public final char[][][] getPages() {
		return (char[][][])this.getSlot(1);
	}

	public final void setAttachment(Object o) {
		this.setSlot(7, o);
	}

	public final int getPos() {
		return this.getStateInts()[7];
	}

	public final int getLineCount() {
		return this.countBefore(this.getPages().length);
	}

	private int countBefore(int pageEnd) {
		char[][][] allPages = this.getPages();
		int sum = 0;

		for (int i = 0; i < pageEnd; i++) {
			sum += allPages[i].length;
		}

		return sum;
	}

	public final void nextPage() {
		char[][][] allPages = this.getPages();
		int[] st = this.getStateInts();
		int idx = st[2];

		if (st[1] != 2) {
			// Page mode wraps from the last page back to page 0. Line mode stays within 0 to
			// lineCount - 1 and leaves the page index unchanged.
			st[2] = idx + 1 >= allPages.length ? 0 : idx + 1;
			st[7] = this.countBefore(st[2]);
		} else {
			st[7] = Math.min(this.getLineCount() - 1, st[7] + 1);
		}
	}

	public final void prevPage() {
		char[][][] allPages = this.getPages();
		int[] st = this.getStateInts();
		int idx = st[2];

		if (st[1] != 2) {
			st[2] = idx - 1 < 0 ? allPages.length - 1 : idx - 1;
			st[7] = this.countBefore(st[2]);
		} else {
			st[7] = Math.max(0, st[7] - 1);
		}
	}

	/**
	 * Goes back to the first page and line and keeps the buffers.
	 */
	public void reset() {
		int[] st = this.getStateInts();
		st[2] = 0;
		st[7] = 0;
	}
}
