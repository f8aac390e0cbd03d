/*
 * Maps each resource name to a registered id and a use count; register resets the count to 0.
 */
package app.imagecache;

import java.util.HashMap;

public class RefCounter {
	HashMap<String,Integer> ids = new HashMap<String,Integer>();
	HashMap<String,Integer> counts = new HashMap<String,Integer>();

	public RefCounter() { }

	// 参照カウントアップ。無い場合または0の場合は1で登録
	public int increment(String resource) {
		int n;


		// A missing or zero count becomes 1, otherwise one is added: 0 gives 1, 3 gives 4.
		n=(counts.get(resource)==null || counts.get(resource)==0)?1:1+counts.get(resource);
		counts.put(resource,n);

		return n;
	}

	public int getId(String resource) {
		return ids.get(resource);
	}

	// 管理用変数に登録
	public void register(int id, String resource) {
		counts.put(resource,0); //中身も無いので鍵を作成する
		ids.put(resource, id); // 画像と登録番号を紐づけ
	}

}
