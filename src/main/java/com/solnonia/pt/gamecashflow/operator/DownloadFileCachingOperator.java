package com.solnonia.pt.gamecashflow.operator;

import android.content.Context;
import android.os.Bundle;

import com.solnonia.login.operator.CachingOperator;
import com.solnonia.login.utils.LoginUtils;

/**
 * 底層階層式提供讀寫某個下載程式是否已下載/略過安裝的資訊的服務。
 */
public class DownloadFileCachingOperator extends CachingOperator {
    /**
     * 已安裝。
     */
    public static final String HAS_INSTALLED_KEY = "com.solnonia.pt.gamecashflow.HasInstalled";

    /**
     * 下載id。
     */
    public static final String FILEID_KEY = "com.solnonia.pt.gamecashflow.FileId";

    /**
     * 已下載。
     */
    private static final String DOWNLOADED_KEY = "com.solnonia.pt.gamecashflow.Downloaded";

    /**
     * 略過安裝。
     */
    private static final String IGNORED_KEY = "com.solnonia.pt.gamecashflow.Ignored";

    /**
     * 快取區。
     */
    private static final String CACHE_KEY = "com.solnonia.pt.gamecashflow.SharedPreferencesDownloadFile.Cache";

    /**
     * 初始化。
     *
     * @param context 內容物件。
     */
    public DownloadFileCachingOperator(final Context context) {
        // The base class exposes a cache field that this constructor fills; every read and write
        // made through the inherited operator goes to that preferences file.
        super();
        LoginUtils.notNull(context, "context");  // THROWS
        // The application context is used so the preferences handle does not keep an activity
        // alive; if none is available, the context passed in is used.
        Context c = context.getApplicationContext();
        if(c == null) {
            c = context;
        }
        // MODE_PRIVATE keeps the preferences file readable only by this app.
        super.cache = c.getSharedPreferences(DownloadFileCachingOperator.CACHE_KEY, Context.MODE_PRIVATE);
    }

    /**
     * 檢測該服務提供器包裝的已下載過的下載程式是否有資訊。
     *
     * @param bundle 已下載過的下載程式。
     * @return 是否具備資訊。
     */
    public static boolean hasInformation(final Bundle bundle) {
        boolean result = false;
        if(bundle != null) {
            // A bundle without a file id reads as -1, the id of no download.
            final Long id = bundle.getLong(FILEID_KEY, -1);
            // getBoolean returns false for a missing key, so an absent entry reads the same as
            // "not ignored".
            final Boolean ignored = bundle.getBoolean(IGNORED_KEY);
            // Information counts as present when the id is not -1 or the ignored flag is set. For
            // example, id -1 with ignored false gives false, and id 42 gives true.
            if((id != null && id != -1) || (ignored != null && ignored != Boolean.FALSE)) {
                result = true;
            }
        }
        return result;
    }

    /**
     * 取得下載id。
     *
     * @param bundle 已下載過的下載程式。
     * @return 下載id。無法驗證是否有下載過下載程式。
     * @throws NullPointerException 未傳入已下載過的下載程式。
     */
    public static Long getFileId(final Bundle bundle) {
        LoginUtils.notNull(bundle, "bundle");  // THROWS
        // A missing key comes back as -1, the id of no download.
        return bundle.getLong(FILEID_KEY, -1);
    }

    /**
     * 設定下載id。
     *
     * @param bundle 已下載過的下載程式。
     * @param fileId 下載id。
     * @throws NullPointerException 未傳入已下載過的下載程式。
     */
    public static void putFileId(final Bundle bundle, final Long fileId) {
        LoginUtils.notNull(bundle, "bundle");  // THROWS
        // The boxed Long is unboxed when stored, so passing null throws a NullPointerException
        // here.
        bundle.putLong(FILEID_KEY, fileId);
    }

    /**
     * 取得是否已安裝過。
     *
     * @param bundle 已下載過的下載程式。
     * @return 是否已安裝過。無法驗證是否有下載過下載程式。
     * @throws NullPointerException 未傳入已下載過的下載程式。
     */
    public static Boolean getHasInstalled(final Bundle bundle) {
        LoginUtils.notNull(bundle, "bundle");  // THROWS
        // A missing flag reads as false, so "never stored" and "not installed" look the same.
        return bundle.getBoolean(HAS_INSTALLED_KEY);
    }

    /**
     * 設定是否已安裝過。
     *
     * @param bundle       已下載過的下載程式。
     * @param hasInstalled 是否已安裝過。
     * @throws NullPointerException <ol>
     *                              <li>未傳入已下載過的下載程式。</li>
     *                              <li>未傳入是否已安裝過。</li>
     *                              </ol>
     */
    public static void putHasInstalled(final Bundle bundle, final Boolean hasInstalled) {
        LoginUtils.notNull(bundle, "bundle");  // THROWS
        LoginUtils.notNull(hasInstalled, "value");  // THROWS
        bundle.putBoolean(HAS_INSTALLED_KEY, hasInstalled);
    }

    /**
     * 取得是否已下載過。
     *
     * @param bundle 已下載過的下載程式。
     * @return 是否已下載過。
     * @throws NullPointerException 未傳入已下載過的下載程式。
     */
    public static Boolean getDownloaded(final Bundle bundle) {
        LoginUtils.notNull(bundle, "bundle");  // THROWS
        return bundle.getBoolean(DOWNLOADED_KEY);
    }

    /**
     * 設定是否已下載過。
     *
     * @param bundle     已下載過的下載程式。
     * @param downloaded 是否已下載過。
     * @throws NullPointerException <ol>
     *                              <li>未傳入已下載過的下載程式。</li>
     *                              <li>未傳入是否已下載過。</li>
     *                              </ol>
     */
    public static void putDownloaded(final Bundle bundle, final Boolean downloaded) {
        LoginUtils.notNull(bundle, "bundle");  // THROWS
        LoginUtils.notNull(downloaded, "value");  // THROWS
        bundle.putBoolean(DOWNLOADED_KEY, downloaded);
    }

    /**
     * 取得是否已略過安裝過。
     *
     * @param bundle 已下載過的下載程式。
     * @return 是否已略過安裝過。
     * @throws NullPointerException 未傳入已下載過的下載程式。
     */
    public static Boolean getIgnored(final Bundle bundle) {
        LoginUtils.notNull(bundle, "bundle");  // THROWS
        return bundle.getBoolean(IGNORED_KEY);
    }

    /**
     * 設定是否已略過安裝過。
     *
     * @param bundle  已下載過的下載程式。
     * @param ignored 是否已略過安裝過。
     * @throws NullPointerException <ol>
     *                              <li>未傳入已下載過的下載程式。</li>
     *                              <li>未傳入是否已略過安裝過。</li>
     *                              </ol>
     */
    public static void putIgnored(final Bundle bundle, final Boolean ignored) {
        LoginUtils.notNull(bundle, "bundle");  // THROWS
        LoginUtils.notNull(ignored, "value");  // THROWS
        bundle.putBoolean(IGNORED_KEY, ignored);
    }
}
