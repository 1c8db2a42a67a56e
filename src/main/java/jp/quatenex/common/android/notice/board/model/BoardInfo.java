package jp.quatenex.common.android.notice.board.model;

/**
 * How one board category is shown.
 */
public class BoardInfo {

	/** Text of the header bar. */
	public String headerTitle;
	/** Drawable resource of the header bar; 0 uses the bundled top bar image. */
	public int headerResId = 0;
	/** Help pages in their PC layout. */
	public boolean pcView = false;
	/** Documents per list page. */
	public int listSize = 20;
	/** Days a document keeps its "new" mark. */
	public int newMarkTerm = 7;
}
