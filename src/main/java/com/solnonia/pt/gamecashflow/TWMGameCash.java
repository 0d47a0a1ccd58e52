/*
 * Runs pay and logout flows for a game through one shared instance, which setGameCash registers
 * and getGameCash returns. Each instance keeps at most one pending PayRequest, guarded by its
 * lock. pay checks the internet permission, stores the request and starts PayActivity. logout
 * stores the request and asks the active session to log out, with results coming back through
 * loginCallback. Other package code reads the pending request and server host, sends POST requests
 * with doRequest, and reports results with runCallBackComplete or runCallBackError, which run the
 * user's callback through a main-looper handler and free the pending slot.
 */
package com.solnonia.pt.gamecashflow;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.solnonia.login.Request;
import com.solnonia.login.TWMSession;
import com.solnonia.login.constant.Behavior;
import com.solnonia.login.constant.ErrMsg;
import com.solnonia.login.constant.Permission;
import com.solnonia.login.listener.LoginCallback;
import com.solnonia.login.model.TWMLoginData;
import com.solnonia.login.operator.CachingOperator;
import com.solnonia.login.utils.L;
import com.solnonia.login.utils.LoginUtils;
import com.solnonia.login.utils.Settings;
import com.solnonia.pt.gamecashflow.constant.ErrCode;
import com.solnonia.pt.gamecashflow.model.BillItem;
import com.solnonia.pt.gamecashflow.model.CashRequestBehavior;
import com.solnonia.pt.gamecashflow.model.DownloadFile;
import com.solnonia.pt.gamecashflow.model.Result;
import com.solnonia.pt.gamecashflow.operator.DownloadFileCachingOperator;
import com.solnonia.pt.gamecashflow.request.PayRequest;

public class TWMGameCash {

    /**
     * Metadata keys read in the constructor through Settings.getMetaData; a non-null, non-empty
     * value replaces the default production or staging host.
     */
    public static final String PRODUCTION_SERVER_URL_PROPERTY = "com.solnonia.pt.gamecashflow.ProductionServerUrl";
    public static final String STAGING_SERVER_URL_PROPERTY = "com.solnonia.pt.gamecashflow.StagingServerUrl";
    /**
     * Guards only the static gameCash reference; the instance field lock guards pendingARequest.
     */
    private static final Object STATIC_LOCK = new Object();
    String adid = "";
    private String STAGING_URL = "api.funappuat.com.tw";
    private String PRODUCTION_URL = "api.funapp.com.tw";
    /**
     * Stays null until setGameCash is called, and getGameCash throws while it is null.
     */
    private static TWMGameCash gameCash;
    /**
     * A non-null value means a pay or logout is in progress, and new pay or logout calls are
     * dropped with only a log line. It is cleared when its callback runs, except on a
     * NOTIFY_TRANS_NO completion.
     */
    private PayRequest pendingARequest;
    /**
     * Holds a host name with no scheme. The constructor sets it to the production host, and
     * setStaging switches it.
     */
    private String serverUrl;
    private Handler handler;
    private Boolean isStaging = false;
    private final Object lock = new Object();
    private CachingOperator downloadFileCachingOperator;
    private DownloadFile downloadFile;
    private static volatile Context staticContext;

    public static String getVersionName() {
        return "1.1.16";
    }

    /**
     * Keeps only the first non-null context and prefers its application context, falling back to
     * the given context when that is null. Once the field is set, later calls change nothing.
     */
    static void initializeStaticContext(Context currentContext) {
        if (currentContext != null && staticContext == null) {
            Context applicationContext = currentContext.getApplicationContext();
            if (applicationContext == null) {
                applicationContext = currentContext;
            }
            staticContext = applicationContext;
        }
    }

    DownloadFile getDownloadFile() {
        return downloadFile;
    }

    /**
     * The argument must be non-null, because it is turned into a cache bundle and saved at once,
     * so the stored copy tracks the in-memory one.
     */
    void setDownloadFile(DownloadFile downloadFile) {
        this.downloadFile = downloadFile;
        downloadFileCachingOperator.save(downloadFile.toCacheBundle());
    }

    /**
     * Switches the server URL and the session to staging, or back to production.
     */
    public void setStaging(Boolean isStaging) {
        this.isStaging = isStaging;
        if (isStaging) {
            serverUrl = STAGING_URL;
        } else {
            serverUrl = PRODUCTION_URL;
        }
        // The session's staging flag is set to match, so session traffic and gameCash requests use
        // the same environment.
        TWMSession.getActiveSession().setStaging(isStaging);

    }

    /**
     * Replaces any earlier instance. Passing null makes getGameCash throw again.
     */
    public static final void setGameCash(TWMGameCash gameCash) {
        synchronized (STATIC_LOCK) {
            TWMGameCash.gameCash = gameCash;
        }
    }

    public static final TWMGameCash getGameCash() {
        synchronized (STATIC_LOCK) {
            if (gameCash == null) {
                throw new UnsupportedOperationException("TWMGameCash: GameCash is null - Must setTWMGameCash using 'TWMGameCash.setTWMGameCash(new TWMGameCash(context))' first.");
            }
            return gameCash;
        }
    }

    /**
     * The static context is set first because the caching operator and the metadata lookups below
     * use staticContext, not the parameter. If getActiveSession throws
     * UnsupportedOperationException, a new session is built from this context and made active.
     */
    public TWMGameCash(Context context) {

        initializeStaticContext(context);

        try {
            TWMSession.getActiveSession();
        } catch (UnsupportedOperationException ex) {
            TWMSession session = new TWMSession(context);
            TWMSession.setActiveSession(session);
        }

        handler = new Handler(Looper.getMainLooper());
        TWMSession.getActiveSession().setChannel("cash");
        downloadFileCachingOperator = new DownloadFileCachingOperator(staticContext);
        // Restores the download file from the cache when it has saved information, and otherwise
        // starts from an empty one.
        Bundle downloadFileState = downloadFileCachingOperator.load();
        if (DownloadFileCachingOperator.hasInformation(downloadFileState)) {
            downloadFile = DownloadFile.createFromCache(downloadFileState);
        } else {
            this.downloadFile = DownloadFile.createEmptyDownloadFile();
        }
        L.d(downloadFile.toString());

        String url = Settings.getMetaData(staticContext, PRODUCTION_SERVER_URL_PROPERTY, String.class);
        if (url != null && !url.isEmpty()) {
            PRODUCTION_URL = url;
        }

        url = Settings.getMetaData(staticContext, STAGING_SERVER_URL_PROPERTY, String.class);
        if (url != null && !url.isEmpty()) {
            STAGING_URL = url;
        }

        // Assigned after the metadata overrides so it picks up an overridden production host.
        // isStaging stays false until setStaging is called.
        serverUrl = PRODUCTION_URL;

    }

    /**
     * 計費
     *
     * @param activity         從哪一個activity 進入扣款
     * @param contentId        內容識別碼
     * @param extraInfo        額外資訊
     * @param gameCashCallback 結果回傳 可不設定傳回null
     */
    public void pay(Activity activity, String contentId, String extraInfo,
                    GameCashCallback gameCashCallback) {
        // The bill item takes the active session's user id at the moment pay is called.
        pay(new PayRequest(activity, CashRequestBehavior.PAY,
                new BillItem(TWMSession.getActiveSession().getUserId(),
                        contentId, extraInfo)
        ).setCallback(gameCashCallback));
    }

    /**
     * 登出
     *
     * @param activity        觸發登出的activity
     * @param gameCashCallback 結果回傳 可不設定傳回null
     */
    public void logout(Activity activity, GameCashCallback gameCashCallback) {
        // Builds a PayRequest with no bill item, so logout uses the same single pending slot as
        // pay.
        logout(new PayRequest(activity, CashRequestBehavior.PAY)
                .setCallback(gameCashCallback));
    }


    /**
     * 登出
     */
    private void logout(PayRequest request) {
        // A second request made while one is pending is dropped, and its callback is never called.
        synchronized (lock) {
            if (pendingARequest != null) {
                L.d("pay is in progress");
            } else {
                pendingARequest = request;
                // The outcome arrives in loginCallback's onLogout or onError, which report through
                // the pending request's callback.
                TWMSession.getActiveSession().logOut(request.getActivityContext(), loginCallback);
            }
        }
    }

    private void pay(PayRequest request) {
        synchronized (lock) {

            // Without the INTERNET permission, an alert is shown and nothing becomes pending, so
            // no callback fires.
            if (!LoginUtils.hasPermission(Permission.INTERNET, request.getActivityContext())) {
                L.d(" has NO INTERNET permission in pay ");
                LoginUtils.showAlert(request.getActivityContext(), "無使用網路權限", "請開啟應用程式網路權限!");
            } else {
                if (pendingARequest != null) {
                    L.d("pay is in progress");
                } else {
                    // Stored before the activity starts, so getPendingARequest already returns it
                    // when PayActivity runs.
                    pendingARequest = request;
                    Intent intent = new Intent();
                    intent.setClass(pendingARequest.getActivityContext(), PayActivity.class);
                    pendingARequest.getActivityContext().startActivity(intent);
                }
            }
        }
    }

    /**
     * If LoginUtils.runWithHandler returns false, the pending request is cleared so later pay or
     * logout calls are not blocked.
     */
    private void runWithHandler(Runnable closure) {
        if (!LoginUtils.runWithHandler(handler, closure)) {
            pendingARequest = null;
        }
    }

    PayRequest getPendingARequest() {
        return pendingARequest;
    }

    String getServerUrl() {
        return serverUrl;
    }

    /**
     * Builds a POST request with the active session, the current server host and the given
     * behavior. Parameters are added only when the bundle is non-null.
     */
    void doRequest(Behavior behavior,
                   Request.Callback requestCallBack, Bundle bundle) {
        Request request = Request.newPostRequest(TWMSession.getActiveSession(),
                getServerUrl(), behavior, requestCallBack);
        if (bundle != null) {
            request.setParameters(bundle);
        }
        request.startRequest();
    }

    public Boolean isStaging() {
        return isStaging;
    }

    void runCallBackComplete(BillItem billInfo, Result result) {
        runGameCashCallBack(GameCashCallback.callBackType.ONCOMPLETE,
                billInfo, null, result);
    }

    void runCallBackError(ErrCode errCode) {
        runGameCashCallBack(GameCashCallback.callBackType.ONERROR, null, errCode, null);
    }

    /**
     * 呼叫CALL BACK
     */
    private void runGameCashCallBack(
            GameCashCallback.callBackType callBackType, BillItem billInfo,
            ErrCode errCode, Result result) {
        // With no callback there is nothing to run, so the slot is freed at once and the next
        // request can start.
        if (hasGameCashCallBack()) {
            synchronized (lock) {
                Runnable closure = new Runnable() {
                    public void run() {
                        try {
                            // The closure reads pendingARequest when it runs on the handler, not
                            // when it is posted.
                            GameCashCallback callback = pendingARequest
                                    .getCallback();
                            if (callBackType == GameCashCallback.callBackType.ONCOMPLETE) {
                                // A NOTIFY_TRANS_NO completion leaves the request pending, so a
                                // later completion or error still reaches the same callback.
                                if (result != Result.NOTIFY_TRANS_NO) {
                                    pendingARequest = null;
                                }
                                callback.onComplete(billInfo, result);
                            } else if (callBackType == GameCashCallback.callBackType.ONERROR) {
                                pendingARequest = null;
                                // The ErrCode must be non-null. Its code and description strings
                                // are passed, for example "006" with its description for
                                // CONNECTION_FAIL.
                                callback.onError(errCode.getErrCode(),
                                        errCode.getErrDesc());
                            }
                        } catch (NullPointerException e) {
                            L.e(e.getMessage(), e);
                            pendingARequest = null;
                        } catch (RuntimeException e) {
                            L.e(e.getMessage(), e);
                            pendingARequest = null;
                        } catch (Exception e) {
                            L.e(e.getMessage(), e);
                            pendingARequest = null;
                        }
                    }
                };
                runWithHandler(closure);
            }
        } else {
            pendingARequest = null;
        }

    }

    boolean hasGameCashCallBack() {
        return pendingARequest != null && pendingARequest.getCallback() != null;
    }


    /**
     * onComplete gets the bill item (null for logout) and a Result. onError gets an ErrCode's code
     * and description strings.
     */
    public interface GameCashCallback {

        void onComplete(BillItem billInfo, Result result);

        void onError(String errCode, String errDesc);

        /**
         * Chooses which GameCashCallback method runGameCashCallBack calls.
         */
        static enum callBackType {
            ONERROR, ONCOMPLETE
        }
    }


    /**
     * Passed to the session's logOut. Only onError and onLogout forward results to the game.
     */
    LoginCallback loginCallback = new LoginCallback() {

        @Override
        public void onComplete(TWMLoginData twmLoginData) {
            // DO NOT use in this case
        }

        @Override
        public void onError(int code, String message, Throwable exception) {
            /**
             * 登入失敗
             */
            String errorMsg = message;
            // For code 1, the message comes from the exception instead, so an exception must be
            // supplied with that code.
            if (code == 1) {
                errorMsg = exception.getMessage();
            }
            L.d("登入失敗 － " + errorMsg);
            // A socket-timeout message is reported as CONNECTION_FAIL ("006"). Every other error
            // is reported as FAIL_LOGIN ("003").
            if (ErrMsg.SOCKET_TIME_OUT.equals(message)) {
                L.d("loginCallback onError- runCallBackError " + errorMsg + ErrCode.CONNECTION_FAIL.getErrDesc());

                runCallBackError(ErrCode.CONNECTION_FAIL);

            } else {
                L.d("loginCallback onError- runCallBackError " + errorMsg + ErrCode.FAIL_LOGIN.getErrDesc());
                runCallBackError(ErrCode.FAIL_LOGIN);
            }
        }

        @Override
        public void onLogout(int resultCode) {
            String resultStr = "登出失敗";
            // Result code 0 reports LOGOUT_SUCCESS with a null bill item. Any other code reports
            // FAIL_LOGOUT ("007").
            switch (resultCode) {
                case 0:
                    // success
                    resultStr = "登出成功！";
                    L.d("loginCallback onLogout- runCallBackComplete " + resultStr);
                    runCallBackComplete(null, Result.LOGOUT_SUCCESS);
                    break;
                default:
                    resultStr = "登出失敗";
                    runCallBackError(ErrCode.FAIL_LOGOUT);
                    break;
            }
            L.d("登出程序 － " + resultStr);
        }
    };
}
