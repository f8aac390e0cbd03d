/*
 * Plays a video full screen from a URL passed in the launching Intent and closes itself when
 * playback ends, fails or the URI cannot be set. onCreate reads the VIDEOURL and ORIENT extras,
 * fixes the screen orientation, builds a black, centered LinearLayout holding a VideoView with
 * media controls, and wires listeners so preparation starts playback while completion or error
 * finishes the Activity.
 */
package com.elverio.asobo.browser4;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnErrorListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.Toast;
import android.widget.VideoView;

public class VideoViewActivity extends Activity
{

    private String videoUrl = null;
    private int orientation = 0;

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Replaces the view's layout params with WRAP_CONTENT in both directions, so the VideoView
     * sizes to the video and the parent's center gravity positions it.
     */
    private static void wrapContent(final View view)
    {
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        view.setLayoutParams(lp);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // orientationはIntentで渡された値で切り替える
        Intent intent = this.getIntent(); //Intentの取り出し
        videoUrl = intent.getStringExtra("VIDEOURL");
        // A missing ORIENT extra yields 0, which is neither Configuration value and so falls to
        // the landscape default below.
        orientation = intent.getIntExtra("ORIENT", 0);

        // Maps Configuration constants to ActivityInfo screen-orientation values: landscape (2)
        // becomes 0, SCREEN_ORIENTATION_LANDSCAPE, and portrait (1) becomes 1,
        // SCREEN_ORIENTATION_PORTRAIT; any other value falls back to landscape.
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            this.orientation = 0;
        } else if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            this.orientation = 1;
        } else {
            this.orientation = 0;
        }

        this.setRequestedOrientation(this.orientation);
        super.onCreate(savedInstanceState);
        Toast.makeText(getApplicationContext(), "－　準　備　中　－", Toast.LENGTH_SHORT).show();

        // 全画面処理
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // Must come before setContentView below, because window features cannot be requested once
        // content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        // レイアウトLinearLayoutを作成
        LinearLayout layout = new LinearLayout(this);
        // LinearLayoutの背景を黒に設定
        layout.setBackgroundColor(Color.rgb(0, 0, 0));
        // LinearLayoutを縦並びに設定
        layout.setOrientation(LinearLayout.VERTICAL);
        // 重力をセット
        layout.setGravity(Gravity.CENTER);
        this.setContentView(layout);

        final VideoView videoView = new VideoView(VideoViewActivity.this);
        // フォーカスをビデオ再生に設定
        videoView.requestFocus();

        // ビデオ再生に再生・停止、位置のバーを設置
        videoView.setMediaController(new MediaController(VideoViewActivity.this));

        // 大きさはWRAP_CONTENTに
        wrapContent(videoView);
        layout.addView(videoView);

        // 再生の準備ができたら再生する
        videoView.setOnPreparedListener(new OnPreparedListener()
        {
            @Override
            public void onPrepared(MediaPlayer mp)
            {
                // ビデオを再生
                mp.start();
            }
        });

        // 再生完了で終了
        videoView.setOnCompletionListener(new OnCompletionListener()
        {
            @Override
            public void onCompletion(MediaPlayer mp)
            {
                mp.stop();
                VideoViewActivity.this.finish();
            }
        });

        videoView.setOnErrorListener(new OnErrorListener()
        {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra)
            {
                VideoViewActivity.this.finish();

                // Returning true marks the error as handled, so no error dialog is shown and the
                // completion listener is not called after finish().
                return true;
            }
        });

        try {
            // A null videoUrl makes Uri.parse throw, and this catch turns that, like any other
            // failure here, into finishing the Activity.
            videoView.setVideoURI(Uri.parse(videoUrl));
        } catch (Exception e) {
            VideoViewActivity.this.finish();
        }

    }

}
