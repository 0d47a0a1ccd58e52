/*
 * Runs the pay step of the cash flow. It takes the pending pay request from the TWMGameCash
 * singleton and verifies the login session. On a successful login it opens a web pay dialog, whose
 * listener callbacks update the request's BillItem and report the outcome through gameCash before
 * the activity finishes. After the pay dialog is shown, it may ask the server whether to show an
 * ad. The ad dialog can enqueue an APK download, and a broadcast receiver marks the shared
 * DownloadFile as downloaded when that download ends. The activity, its listeners and the receiver
 * share pendingARequest, gameCash, handler and receiverRegistered.
 */
package com.solnonia.pt.gamecashflow;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.view.Window;

import com.solnonia.login.Request;
import com.solnonia.login.Response;
import com.solnonia.login.TWMSession;
import com.solnonia.login.constant.Behavior;
import com.solnonia.login.constant.ErrMsg;
import com.solnonia.login.constant.Permission;
import com.solnonia.login.constant.ReturnCode;
import com.solnonia.login.listener.LoginCallback;
import com.solnonia.login.model.TWMLoginData;
import com.solnonia.login.utils.EnumUtils;
import com.solnonia.login.utils.L;
import com.solnonia.login.utils.LoginUtils;
import com.solnonia.pt.gamecashflow.constant.ErrCode;
import com.solnonia.pt.gamecashflow.exception.GameCashException;
import com.solnonia.pt.gamecashflow.model.BillItem;
import com.solnonia.pt.gamecashflow.model.BillItem.STATUS;
import com.solnonia.pt.gamecashflow.model.CashRequestBehavior;
import com.solnonia.pt.gamecashflow.model.DownloadFile;
import com.solnonia.pt.gamecashflow.model.Result;
import com.solnonia.pt.gamecashflow.request.PayRequest;
import com.solnonia.pt.gamecashflow.util.FileDownloadUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * 
 * login and pay. 
 *
 */

public class PayActivity extends Activity  { 
	
	// the pending request for this activity
	private  PayRequest pendingARequest;
	/**
	 * Set in init; every listener reports completion, cancel and errors through it.
	 */
	private TWMGameCash gameCash;
	/**
	 * Main-looper handler set in init; dialogs are created and shown through it so they run on the
	 * UI thread.
	 */
	private Handler handler;
	private GameCashWebDialog payDialog;
	/**
	 * Set when onDownload registers onComplete and cleared when onComplete unregisters itself, so
	 * onDestroy only unregisters a receiver that is still registered.
	 */
	private boolean receiverRegistered = false;
	/**
	 * Maps the key sent to the server to the package it checks; requestAdUnit puts each key in the
	 * APP_CHECK bundle with whether that package is installed.
	 */
	private Map<String, String> apps = new HashMap<String, String>(){{
		 put("googleplay", "com.solnonia.pt.gameportal.googleplay");
		 put("offline", "com.solnonia.pt.gameportal.offline");
	 } };

	/**
	 * Bundle keys read from the pay dialog's callback values; TRANS_NO is also the key of the
	 * cancel request bundle.
	 */
	final static String TRANS_NO = "trans_no";
	final static String PRICE = "price";
	 
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The orientation is set before init, which records or compares the current configuration
        // orientation.
        this.setRequestedOrientation(LoginUtils.getScreenOrientation(PayActivity.this));
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        L.d("Open PayActivity");
        init();
    }

	private void init() {
		// now get InApp Bill pendingARequest 
		pendingARequest = TWMGameCash.getGameCash().getPendingARequest();
        // With no pending request there is nothing to pay, so the activity closes without
        // reporting any callback.
        if( pendingARequest == null){
        	L.i("pendingArequest is null, close PayActivity!");
        	finish();
        	return;
        }
        // An orientation of 0 means the first open, so the current orientation is recorded. A
        // later open with a different orientation (a recreated activity) just finishes.
        if( pendingARequest.orientation == 0)
        	pendingARequest.orientation = this.getResources().getConfiguration().orientation;
        // orientation changed
        else if(  pendingARequest.orientation != getResources().getConfiguration().orientation ){
        	finish();
        	return;
        }
        // handler and gameCash must be set before verifyCode, because loginCallback uses both when
        // it opens the pay dialog or reports errors.
        handler =  new Handler(Looper.getMainLooper());
        gameCash = TWMGameCash.getGameCash();
        TWMSession.getActiveSession().verifyCode(this, loginCallback);
    }
	
    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
    	L.d("destroy payActivity");
         TWMSession.getActiveSession().closeProgressDialog();
    	 // unregisterReceiver throws IllegalArgumentException for a receiver that is not
    	 // registered, hence the flag check.
    	 if(receiverRegistered)
    		 unregisterReceiver(onComplete);
        super.onDestroy();
    }
    
   
	/**
	 * Receives events from GameCashWebDialog. The usual order is onPayTypeGet and onTransNoGet
	 * while paying, then one of onComplete, onUnknown or onError, each of which finishes the
	 * activity.
	 */
	GameCashWebDialog.OnCompleteListener webDialogListener = new GameCashWebDialog.OnCompleteListener(){
    	@Override
		public void onComplete(Bundle values) {
    		String trans_no = values.getString(TRANS_NO);
    		BillItem billItem = pendingARequest.getBillItem();
    		// Success is accepted only if the dialog's trans_no matches the one stored by
    		// onTransNoGet; otherwise FAIL_PAY is reported.
    		if( billItem.getTrans_no().equals(trans_no)) {
        		pendingARequest.getBillItem().setStatus(STATUS.PAID);
        		String paidPrice = values.getString(PRICE);
        		// A returned PRICE of "150" gives a paid price of 150. A missing or empty PRICE
        		// falls back to the content price stored by onTransNoGet.
        		if(paidPrice !=null && !paidPrice.isEmpty() )
        			billItem.setPaidPrice(Integer.parseInt(paidPrice));
        		else
        			billItem.setPaidPrice(billItem.getContentPrice());
        		L.d("webDialogListener onComplete- runCallBackComplete paySuccess");
        		gameCash.runCallBackComplete(pendingARequest.getBillItem(), Result.PAY_SUCCESS);
    		}else{
    			L.d("webDialogListener onComplete- runCallBackError FAIL_PAY");
        		gameCash.runCallBackError(ErrCode.FAIL_PAY);
        	}
    		finish();
        }

		@Override
			public void onTransNoGet(Bundle values) {
    		L.d(values.toString());
    		BillItem billItem = pendingARequest.getBillItem();
    		// Stores the transaction number and content price and tells the game about them
    		// without finishing, since the dialog is still paying.
    		billItem.setTrans_no(values.getString(TRANS_NO));
    		billItem.setContentPrice(Integer.parseInt(values.getString(PRICE)));
    		L.d("webDialogListener onTransNoGet - runCallBackComplete NOTIFY_TRANS_NO");
    		gameCash.runCallBackComplete(pendingARequest.getBillItem(), Result.NOTIFY_TRANS_NO);
		}
		@Override
		public void onUnknown() {
			// Marks the bill UNKNOWN and reports it as a completed result rather than an error.
			pendingARequest.getBillItem().setStatus(STATUS.UNKNOWN);
			L.d("webDialogListener onUnknown - runCallBackComplete UNKNOWN");
			gameCash.runCallBackComplete(pendingARequest.getBillItem(), Result.UNKNOWN);
        	finish();
		}
    	
        @Override
		public void onError(GameCashException ex) {
        	// A CANCEL_PAY becomes FAIL_PAY if onFail flagged the request. If a trans_no already
        	// exists and the bill is NOT_PAID, the bill is canceled on the server and CANCEL is
        	// reported; any other status reports nothing. Without a trans_no, the cancel error is
        	// passed through.
        	if(ex.getErrCode()==ErrCode.CANCEL_PAY) {
        		BillItem billItem = pendingARequest.getBillItem();
        		if (pendingARequest.isPayFail())
            		gameCash.runCallBackError(ErrCode.FAIL_PAY);
        		else if(billItem!=null && billItem.getTrans_no()!=null &&!billItem.getTrans_no().isEmpty()){
        			L.d("BillItem PayType: " + billItem.getPayType());
        			L.d("BillItem Status: " + billItem.getStatus().name());
        			if( billItem.getStatus() == STATUS.NOT_PAID){
        				billItem.setStatus(STATUS.CANCELED);
        				Bundle bundle = new Bundle();
        				bundle.putString(TRANS_NO, billItem.getTrans_no());
        				// Sends the server a CANCEL request carrying the trans_no, with no
        				// callback.
        				gameCash.doRequest( CashRequestBehavior.CANCEL, null, bundle);
        				L.d("webDialogListener onError - runCallBackComplete Result.CANCEL");
        				gameCash.runCallBackComplete( billItem, Result.CANCEL);
        			}
        		}else{
        			L.d("webDialogListener onError - runCallBackError " + ex.getErrCode().getErrDesc());
        			gameCash.runCallBackError(ex.getErrCode());
        		}
        	} else {
        		L.d("webDialogListener onError - runCallBackError " + ex.getErrCode().getErrDesc());
    			gameCash.runCallBackError(ex.getErrCode());
        	}
        	finish();
         }
		@Override
		public void onLogin() {
			 // re-login
			 TWMSession.getActiveSession().verifyCode(PayActivity.this, loginCallback);
		}
		
		@Override
		public void onFail() {
			// Only sets a flag; a later CANCEL_PAY from onError is then reported as FAIL_PAY.
			pendingARequest.setPayFail(true);
		}

		@Override
		public void onPayTypeGet(String payType) {
			L.d("payType is " + payType);
			BillItem billItem = pendingARequest.getBillItem();
			billItem.setPayType(payType);
		}
		
    };
    
	/**
	 * Receives the ad dialog's choices; these change the shared DownloadFile that requestAdUnit
	 * checks.
	 */
	CashAdWebDialog.OnAdCompleteListener   adWebDialogListener= new CashAdWebDialog.OnAdCompleteListener(){
		@Override
		public void onDisagree() {
			// Marks the stored DownloadFile ignored, so requestAdUnit skips the APP_CHECK request
			// on later payments.
			DownloadFile downloadFile = TWMGameCash.getGameCash().getDownloadFile();
			downloadFile.setIgnored(true);
			TWMGameCash.getGameCash().setDownloadFile(downloadFile);
			L.d("disagree =  " + downloadFile.toString());
		}

		@Override
		public void onDownload(String url) {
			// Saves the APK as "download" in the public Downloads directory, over Wi-Fi or mobile
			// but not while roaming.
			Uri uri = Uri.parse(url);
			//get file
			DownloadManager.Request request = new DownloadManager.Request(uri);
			request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, "download");
			request.setTitle("天天賺天天玩_安裝檔");
			request.setDescription(url);
			request.setMimeType("application/vnd.android.package-archive");
			request.setAllowedNetworkTypes(
			        DownloadManager.Request.NETWORK_WIFI | DownloadManager.Request.NETWORK_MOBILE);
			request.setAllowedOverRoaming(false);
				 if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				        request.allowScanningByMediaScanner();
				        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
				 }
				 
			//Start download
			DownloadManager dm = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
			DownloadFile downloadFile= new DownloadFile(); 
			// Replaces the stored DownloadFile with one holding the new enqueue id, which
			// onComplete uses to match its broadcast.
			downloadFile.setFileId(dm.enqueue(request));
			TWMGameCash.getGameCash().setDownloadFile(downloadFile);
			L.d("on Download " +  downloadFile.toString());
			// Registered on this activity, so an unfinished download still registered at destroy
			// is unregistered in onDestroy.
			registerReceiver(onComplete,
			        new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
			receiverRegistered= true;
		}

		@Override
		public void onCancel() {
			L.d("onCancel");
			}
		
		};
		
		BroadcastReceiver onComplete=new BroadcastReceiver() {
			
			 public void onReceive(Context ctxt, Intent intent) {
				 // Get extra data included in the Intent
				 long referenceId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0);
				 DownloadFile downloadFile = TWMGameCash.getGameCash().getDownloadFile();
				 // Broadcasts for other downloads are ignored, and the receiver stays registered
				 // until its own download ends.
				 if(downloadFile!=null && downloadFile.getFileId()==referenceId){
					 if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(intent.getAction())) {
						 downloadFile.setDownloaded(true);
						 TWMGameCash.getGameCash().setDownloadFile(downloadFile);
						
					 }
					 unregisterReceiver(this);
					 receiverRegistered = false;
				 }
				 
				 
				 L.d("onComplete =  " +  downloadFile.toString());
			 }
			};
			
    /**
     * Result of verifyCode, from init or from a re-login in the pay dialog; every path other than
     * a successful PAY reports an error and finishes.
     */
    LoginCallback loginCallback = new LoginCallback() {
    	
		@Override
		public void onComplete(TWMLoginData loginData) {
			String resultStr = "";
			
			// "0" is success, "11" a user cancel (CANCEL_LOGIN), and "3" or any other code
			// FAIL_LOGIN.
			switch ( loginData.getRetCode()) {
				case "0":
					resultStr= loginData.getLoginType()+" 登入成功!\nWelcome "+loginData.getUserName()+"("+loginData.getUserId()+")"; 
					// Only a PAY request goes on to the dialog; a successful login for any other
					// behavior is still reported as FAIL_LOGIN.
					if( pendingARequest.getBehavior() == CashRequestBehavior.PAY ) {
						// logged in, go on to pay
						pendingARequest.getBillItem().setUserId(loginData.getUserId());
						openWebDialog(loginData);
					}else{
						// just login, no pay!
						L.d("loginCallback onComplete- "+ErrCode.FAIL_LOGIN.getErrDesc());
		        		gameCash.runCallBackError(ErrCode.FAIL_LOGIN);
						finish();
					}
					break;
					
				case "11":
					resultStr= "用戶取消登入";
					L.d("loginCallback onComplete- runCallBackError "+resultStr );
	        		gameCash.runCallBackError(ErrCode.CANCEL_LOGIN);
					finish();
					break;
					
				case "3":
					resultStr= "輸入參數有誤";
					L.d("loginCallback onComplete- runCallBackError "+resultStr );
	        		gameCash.runCallBackError(ErrCode.FAIL_LOGIN);
					finish();
					break;
					
				default:
					L.d("loginCallback onComplete- runCallBackError "+resultStr );
	        		gameCash.runCallBackError(ErrCode.FAIL_LOGIN);
					finish();
				}
			L.d("登入結果 - " + resultStr );
		}

		@Override
		public void onLogout(int error_type) {
			// no use
		}

		@Override
		public void onError(int error_type,String error_description, Throwable t) {
			String resultStr="";
			// For error type 1 the throwable's message is logged; otherwise the description is
			// logged. Only ErrMsg.SOCKET_TIME_OUT maps to CONNECTION_FAIL.
			if(error_type == 1)
				resultStr = t.getMessage();
			else
				resultStr = error_description;
			L.d("登入失敗 － "+ resultStr);
			if (ErrMsg.SOCKET_TIME_OUT.equals(error_description)){
        		L.d("loginCallback onError- runCallBackError "+resultStr+ErrCode.CONNECTION_FAIL.getErrDesc());
        		gameCash.runCallBackError(ErrCode.CONNECTION_FAIL);
			}else {
        		L.d("loginCallback onError- runCallBackError "+resultStr+ErrCode.FAIL_LOGIN.getErrDesc());
        		gameCash.runCallBackError(ErrCode.FAIL_LOGIN);
			}
        	finish();
		}
		};
    Request.Callback adCallBack = new Request.Callback() {
 	   
    	// Handles the APP_CHECK reply. Only a JSON object with returnCode OK and showAd true opens
    	// the ad dialog; every exception is only logged, so the pay flow goes on without the ad.
    	public void onCompleted(Response response, Behavior behavior) {
		 		try {
		 			if (response.getError() == null ) {
			 			CashRequestBehavior cashRequestBehavior = (CashRequestBehavior)behavior;
			 			JSONTokener tokener = new JSONTokener(response.getRawResponse());
					    Object object = tokener.nextValue();
					    if (object instanceof JSONObject){
					    	JSONObject jsonObject = new JSONObject(object.toString());


							//ReturnCode : OK
							ReturnCode retCode = (ReturnCode) EnumUtils.getEnumByValue(ReturnCode.class, jsonObject.getString("returnCode"));
							if( retCode==ReturnCode.OK ) {
								switch (cashRequestBehavior) {
								case APP_CHECK:
									{
										
										// A missing or null showAd counts as false.
										Boolean isShowAd = false; 
										if (! jsonObject.isNull("showAd")) {
											isShowAd = jsonObject.getBoolean("showAd");
										}
										
										if( isShowAd ) {
											Runnable closure = new Runnable() {
												public void run() {
													 try{
															 // open ad dialog	
													        CashAdWebDialog adDialog = new CashAdWebDialog(
														                PayActivity.this,
														                TWMGameCash.getGameCash().getServerUrl(),   
														                CashRequestBehavior.REQUESTAD.toString(),// api 
														    			null,
														                android.R.style.Theme_Translucent_NoTitleBar,
														                PayActivity.this.adWebDialogListener);
													        
													        adDialog.show();
														} catch (NullPointerException e) {
															L.e(e.getMessage(), e);
														} catch (RuntimeException e) {
															L.e(e.getMessage(), e);
														} catch (Exception e) {
															L.e(e.getMessage(), e);
														}
												}};
											// Unlike the activity's runWithHandler, a failed post
											// is ignored here because the ad is optional.
											LoginUtils.runWithHandler(handler, closure);
											
										}
									}
									break;
								
								default:
									break;
							}
			      
						}
			       }
		 			}
		 		} catch (JSONException e) {
					L.e(e.getMessage(), e);
		 		} catch (NullPointerException e) {
					L.e(e.getMessage(), e);
				} catch (RuntimeException e) {
					L.e(e.getMessage(), e);
				} catch (Exception e) {
					L.e(e.getMessage(), e);
				}
			}
	   };
   
	/**
	 * Posts dialog creation to the main thread. Any exception while building or showing the dialog
	 * clears the request, reports FAIL_PAY and finishes.
	 */
	private void openWebDialog(final TWMLoginData loginData ) {
		Runnable closure = new Runnable() {
			@Override
			public void run() {
				boolean catchException  = false;
				try{
						String IMEI =""  ;
						
						try {
							// On a SecurityException the IMEI parameter stays empty and the
							// payment goes on.
							IMEI = LoginUtils.getManufacturerSerialNumber(pendingARequest.getActivityContext());
						}catch(SecurityException se) {
							L.e(se.getMessage(), se);
						}
						//取得手機的Android版本
						String os_version = Build.VERSION.RELEASE;
						Bundle parameters = new Bundle();
						parameters.putString("IMEI", IMEI);
						parameters.putString("os_version", os_version);
						parameters.putString("userId", loginData.getUserId());
						parameters.putString("authCode", loginData.getAuthCode());
						parameters.putString("contentID", pendingARequest.getBillItem().getContentId());
						parameters.putString("token", loginData.getToken());
						parameters.putString("adid", TWMGameCash.getGameCash().adid);
						parameters.putString("cash_version", TWMGameCash.getVersionName());
						parameters.putString("login_version", TWMSession.getVersionName());
						try{
							// UTF-8 is a charset every Java platform must support, so the
							// unencoded fallback should not be reached.
							parameters.putString("extraInfo", URLEncoder.encode(pendingARequest.getBillItem().getExtraInfo(), "UTF-8"));
						}catch(UnsupportedEncodingException use){
							parameters.putString("extraInfo", pendingARequest.getBillItem().getExtraInfo());
						}
						
						// The behavior name is the API path; a caller only gets here with PAY.
						String api = pendingARequest.getBehavior().toString();
						
						 // open pay dialog	
				        payDialog = new GameCashWebDialog(
				                PayActivity.this,
				                gameCash.getServerUrl(),   
				                api,
				                parameters,
				                gameCash.isStaging(),
				                android.R.style.Theme_Translucent_NoTitleBar,
				                webDialogListener);
				        payDialog.show();
				        // The ad check runs only after the pay dialog is shown, so it cannot delay
				        // payment.
				        requestAdUnit();
					} catch (NullPointerException e) {
						L.e(e.getMessage(), e);
						catchException = true;
					} catch (RuntimeException e) {
						L.e(e.getMessage(), e);
						catchException = true;
					} catch (Exception e) {
						L.e(e.getMessage(), e);
						catchException = true;
					}
				if(catchException){
					pendingARequest = null;
					gameCash.runCallBackError(ErrCode.FAIL_PAY);
					finish();
			
				}
			}};
		
		runWithHandler(closure);
		
	}
	
	/**
	 * Asks the server whether to show an ad only if storage permission is granted, the ad was not
	 * declined, no download is recorded for the stored id and at least one package in apps is
	 * missing. For example, googleplay installed and offline missing sends {googleplay:true,
	 * offline:false}.
	 */
	private void requestAdUnit() {
		if( ! LoginUtils.hasPermission(Permission.WRITE_EXTERNAL_STORAGE, this) ) {
			L.d(" has NO WRITE_EXTERNAL_STORAGE permission in requestAdUnit ");
			return;
		}
		boolean doRequest = false;
		DownloadFile downloadFile = TWMGameCash.getGameCash().getDownloadFile();
		L.d("requestAdUnit " + downloadFile.toString());
		 if(!downloadFile.getIgnored()
		 && (FileDownloadUtils.getDownloadFile(this, downloadFile.getFileId()) == null) ) {
			 Bundle bundle  = new Bundle();
			 Iterator<Map.Entry<String, String>> it = apps.entrySet().iterator();
			 while (it.hasNext()) {
			        Map.Entry<String, String> pair = it.next();
			        if( LoginUtils.checkAppInstalled(pair.getValue(),this)){
			        	bundle.putBoolean(pair.getKey(), true);
			        }else{
			        	 doRequest = true;
			        	 bundle.putBoolean(pair.getKey(),false);
			        }
			 }
			 
			 		 
			 if( doRequest )
			 // if AD is needed
			 	gameCash.doRequest( CashRequestBehavior.APP_CHECK, adCallBack, bundle);
		}	 
	}
	
	/**
	 * If the handler cannot take the closure, no dialog will open, so the attempt is treated as a
	 * failed payment.
	 */
	private void runWithHandler(Runnable closure) {
		if (!LoginUtils.runWithHandler(handler, closure)) {
		
			pendingARequest = null;
			gameCash.runCallBackError(ErrCode.FAIL_PAY);
			finish();
		}
	}
		
	
}
