/*
 * Groups single-method callback interfaces that pass an int id or event code and, in some of them,
 * a View, Fragment or Object payload. The class has no members of its own; what each id and
 * payload means is set by the code that implements and calls them.
 */
package com.elverio.asobo.acosys.util;

import android.app.Fragment;
import android.view.View;

public class CommonEvents {

    // 友達ボタンイベントリスナー
    public interface FriendBtnEventListener {
        public abstract void onEvent(int id);
    }

    // アプリ内の各ボタンタップのイベントリスナ
    public interface TapEventListener {
        public abstract void onTapEvent(View v, int id);
    }

    // アプリ内の共通イベントリスナー
    public interface CommonEventListener {
        public abstract void onEvent(int event_id, Object param);
    }

    // フラグメント内のイベントリスナー
    public interface FragmentEventListener {
        public abstract void onEvent(Fragment fragment, int event_id, Object param);
    }

    // 編集テキストのタップイベント
    public interface EditEventListener {
        public abstract void onEdit(View v, Object param);
    }

    // キーボード表示非表示用オブザーバーインターフェース
    public interface KbDetectObserver {
        public abstract void notify(int fg);
    }
}
