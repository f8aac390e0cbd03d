/*
 * Turns a finished HttpTask response into an HttpResult for API calls. A plain "1" body counts as
 * success; otherwise the first entry of the JSON "errors" array sets the error code and message,
 * or the first "warning" entry sets the status. Past the "1" check, the JSON is cleared whenever
 * the error code is non-zero. Every request gets the base info's header params and the configured
 * timeout. The loading UI picked from loadingDisplayFlags is shown when the progress bar is looked
 * up and hidden again in onTaskDone.
 */
package com.elverio.asobo.acosys.http;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.ProgressBar;

import com.elverio.asobo.acosys.AppGlobal;
import com.elverio.asobo.acosys.data.AppBaseInfo;
import com.elverio.asobo.acosys.util.CmUtility;
import com.elverio.asobo.browser4.Def;
import com.elverio.asobo.browser4.R;
import com.elverio.util.LogWrapper;

import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Maps the API's JSON errors and warnings into HttpResult and picks the loading UI from
 * loadingDisplayFlags.
 */
public class ApiCall extends HttpRequest
{

	/**
	 * Kept as AppGlobal so the overrides can reach showLoading, showProgress, hideLoading and
	 * getBaseInfo.
	 */
	protected AppGlobal app = null;

	public ApiCall(AppGlobal iApp, int pFlags)
	{
		super(iApp);
		app = iApp;
		configure(pFlags, null);
	}

	/**
	 * Returns at once when the result still holds JSON. In mode 100 the text ends with the URL in
	 * brackets on a new line, and a null message falls back to a resource format string filled
	 * with the code and URL. Otherwise a null message falls back to a fixed network message, and
	 * the text is the message followed by the code, so message "Timeout" with code 4 gives
	 * "Timeout(4)".
	 */
	public static void showError(Activity act, HttpResult result)
	{
		if (result.getJson() != null){
			return;
		}

		int iCode = result.getErrorCode();
        String pMsg = result.getErrorMessage();

		String pText;
		Def settings = new Def();
		if (settings.getModeStatus() == 100) {
			String pUrl = String.format(Locale.getDefault(), "\n[%s]",
					result.getResponse().getUrl());

			if (pMsg == null) {
				pMsg = act.getString(R.string.error_unknown);
				pText = String.format(Locale.getDefault(), pMsg, iCode, pUrl);
			} else {
				pText = String.format(Locale.getDefault(), "%s(%d)%s", pMsg, iCode, pUrl);
				LogWrapper.logDebug("pMsg"+pMsg+"iCode"+iCode+"pUrl"+pUrl+"pText"+pText);
			}
		} else {
			if (pMsg == null) {
				pMsg = "ネットワークに接続できませんでした。\n電波状況を確認し、もう一度接続して下さい。";
			}
			pText = String.format(Locale.getDefault(), "%s(%d)", pMsg, iCode);
		}

		AlertDialog.Builder b = new AlertDialog.Builder(act);
		b.setTitle(act.getString(R.string.dlg_title_error));
		b.setMessage(pText);
		b.setCancelable(false);
		// The OK button only closes the dialog, and with setCancelable(false) it is the only way
		// to dismiss it.
		b.setPositiveButton(act.getString(R.string.dlg_btn_ok), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface iDialog, int iId) {
			}
		});
		b.show();
	}

	/**
	 * True only when the JSON has a "part" key whose text is exactly "iap"; buildResult then
	 * leaves the error message unset.
	 */
	private boolean isIapPart(JSONObject pJson) {
		if (pJson.has("part") == false) {
			return false;
		}
		String pPart = CmUtility.GetTextInObject(pJson, "part");
		return (pPart != null && pPart.equals("iap"));
	}

	/**
	 * Any non-zero flag hides the loading UI for that URL, matching what findProgressBar showed.
	 */
	@Override
	protected void onTaskDone(String pUrl)
	{
		if (loadingDisplayFlags != 0) {
			app.hideLoading(pUrl);
		}
	}

	@Override
	protected HttpResult buildResult(HttpTask.Response pResult) {
		HttpResult iResult = super.buildResult(pResult);

		// 戻り値が"1"だったら正常終了
		String str = pResult.getText();
		if (str != null && str.equals("1")) {
			iResult.setErrorCode(1);
			return iResult;
		}


		// エラーコードの取得
		String pErrMsg = "正しい形式のデータではありませんでした。";
		JSONObject json = iResult.getJson();
		if (json == null || isIapPart(json)) {
			pErrMsg = null;
		} else {
			JSONArray pErrors = CmUtility.GetArrayInObject(json, "errors");
			if (pErrors != null && pErrors.length() > 0) {
				JSONObject pItem = null;
				try {
					pItem = (JSONObject) pErrors.get(0);
				} catch (Exception e) {
					LogWrapper.logError(  e.getMessage());
				}

				if (pItem == null) {
					iResult.setErrorCode(9998);
				} else {
					// For example, {"errors":[{"code":"401","message":"..."}]} gives error code
					// 401 and that message, and the JSON is then cleared below.
					iResult.setErrorCode(Integer.parseInt(CmUtility.GetTextInObject(pItem, "code")));
					pErrMsg = CmUtility.GetTextInObject(pItem, "message");
				}
			} else {
				JSONArray pWarning = CmUtility.GetArrayInObject(json, "warning");
				if (pWarning != null && pWarning.length() > 0) {
					JSONObject pItem = null;
					try {
						pItem = (JSONObject) pWarning.get(0);
					} catch (Exception e) {
						LogWrapper.logError(  e.getMessage());
					}

					if (pItem != null) {
						// A warning sets the status, not the error code, so the JSON can survive
						// the check below.
						iResult.setStatus(Integer.parseInt(CmUtility.GetTextInObject(pItem, "code")));
						pErrMsg = CmUtility.GetTextInObject(pItem, "message");
					}
				} else {
					pErrMsg = null;
				}
			}
		}

		if (pErrMsg != null) {
			iResult.setErrorMessage(pErrMsg);
		}

		if (iResult.getErrorCode() != 0) {
			iResult.setJson(null);
		} else {
			iResult.setJson(json);
		}

		return iResult;
	}

	@Override
	protected void configureTask(HttpTask pRequest) {
		AppBaseInfo baseInfo = app.getBaseInfo();
		// The one timeout value is used for both connect and read.
		pRequest.setTimeout(timeout, timeout);
		Map<String, String> headerParams = baseInfo.GetHeaderParams();
		for (String key : headerParams.keySet()) {
			// These go to requestHeaders through addRequestHeader, not to the result's headers.
			pRequest.addRequestHeader(key, headerParams.get(key));
		}
	}

	/**
	 * Flag 256 shows the app's loading indicator and 768 its message, both returning null; 512
	 * returns the app's progress bar; any other value shows nothing and returns null.
	 */
	@Override
	protected ProgressBar findProgressBar(String pUrl)
	{
		ProgressBar bar = null;
		// 通信表示の設定
		if (loadingDisplayFlags == 256) {
			app.showLoading(pUrl);
		} else if (loadingDisplayFlags == 512) {
			return app.showProgress(pUrl);
		} else if (loadingDisplayFlags == 768) {
			app.showMessage(pUrl);
		}
		return bar;
	}

}
