/*
 * Gives push-notification feedback as a short vibration and a sound. makeSounds plays the raw
 * resource named by PushData's sound when one is given, and otherwise the device's default
 * notification, alarm or ringtone. Both paths go through startAndRelease, which releases each
 * MediaPlayer when playback completes.
 */
package com.elverio.util;

import android.content.Context;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Vibrator;

import com.elverio.asobo.push.PushData;

public class DeviceFunction {
	static final int VIB_TIME = 200; //バイブレーションの時間

	Context mContext = null;

	public DeviceFunction(Context context){
		mContext = context;
	}

	/**
	 * アラームのURIを取得します
	 * @return　Uri URI
	 */
	private Uri getAlarmUri()
	{
		// Falls back from notification to alarm to ringtone; the result can still be null, and
		// makeSounds then plays nothing.
		Uri alarmUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
		if(alarmUri == null){
			alarmUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
			if(alarmUri == null){
				alarmUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
			}
		}
		return alarmUri;
	}

	/**
	 * バイブレーションを再生します
	 */
	public void driveVibration(){
		Vibrator vibrator = (Vibrator) mContext.getSystemService(Context.VIBRATOR_SERVICE);
		// Android reads the pattern as alternating off and on spans in milliseconds: wait 200,
		// buzz 200, wait 200, buzz 200, 800 ms in all. The -1 plays the pattern once without
		// repeating.
		long[] pattern = { VIB_TIME,VIB_TIME,VIB_TIME,VIB_TIME };
		vibrator.vibrate(pattern, -1);
	}

	/**
	 * サウンドを再生します
	 * @param data プッシュデータ
	 */
	public void makeSounds(PushData data){

		String sound = data.getSound();
		// サウンドはnullの場合デフォに切り替え
		LogWrapper.logDebug("SOUND ---> "+sound);
		if(sound != null){
			playCustomSound(sound);
		}else{
			try {
				// DEFAULT
				Uri uri = getAlarmUri();
				if(uri == null){
					return;
				}
				// If MediaPlayer.create returns null, startAndRelease throws NullPointerException,
				// which the catch below logs.
				MediaPlayer mediaPlayer = MediaPlayer.create(mContext, uri);
				startAndRelease(mediaPlayer);
			}catch (NullPointerException e){
				LogWrapper.logError("サウンド再生エラー: ", e);
			}
		}
	}

	public void playCustomSound(String sound){

		// Only the text before the first dot names the resource, so "chime.wav" looks up
		// raw/chime. getIdentifier returns 0 when no such resource exists, and then nothing plays.
		String[] name = sound.split("\\.");
		int id = mContext.getResources().getIdentifier(mContext.getPackageName()+":raw/"+name[0],null,null);
		MediaPlayer mediaPlayer = id == 0 ? null : MediaPlayer.create(mContext,id);
		if(mediaPlayer == null){
			return;
		}
		startAndRelease(mediaPlayer);
	}

	private void startAndRelease(MediaPlayer mediaPlayer){
		mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				mp.release();
			}
		});
		mediaPlayer.start();
	}
}
