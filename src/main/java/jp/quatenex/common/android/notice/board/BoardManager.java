package jp.quatenex.common.android.notice.board;

import java.util.HashMap;
import java.util.Map;

import jp.quatenex.common.android.notice.board.model.BoardInfo;

/**
 * One BoardInfo per category, made with the defaults on first use; the app may change its fields
 * before the board opens.
 */
public class BoardManager {

	private static final Map<String, BoardInfo> boards = new HashMap<String, BoardInfo>();

	public static synchronized BoardInfo getBoardInfo(String category) {
		BoardInfo info = boards.get(category);
		if(info == null) {
			info = new BoardInfo();
			info.headerTitle = category;
			boards.put(category, info);
		}
		return info;
	}
}
