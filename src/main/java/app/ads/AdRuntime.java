/*
 * Declares what an ad runtime exposes: setters for request settings such as size, ad unit, locale,
 * user agent and content URL, getters for timing, retry and error state, signal and request-info
 * accessors, visibility and readiness checks, task posting and a Context-based init.
 */
package app.ads;

import android.content.Context;

import com.google.android.gms.internal.ads.om;
import com.google.android.gms.internal.ads.pj0;

import org.json.JSONObject;

public interface AdRuntime {
	long getLoadTime();

	void recordEvent(String name, String value, boolean isInternal);

	void setMuted(boolean isMuted);

	void setOrientation(int orientation);

	void setMediationId(String mediationId);

	void setTimeout(long timeout);

	String getUserAgent();

	JSONObject getConfigJson();

	void setWidth(int width);

	int getRetryCount();

	int getErrorCode();

	long getElapsedTime();

	void setAdUnitId(String adUnitId);

	void setTestMode(boolean isTest);

	void setLastRequestTime(long time);

	void setLastShowTime(long time);

	void setContentUrl(String contentUrl);

	String getContentUrl();

	void setUserAgent(String userAgent);

	void setDebugEnabled(boolean enabled);

	void flush();

	void setHeight(int height);

	String getAdUnitName();

	void setVisible(boolean visible);

	String getSessionId();

	void setSessionIdValue(String value);

	long getStartTime();

	String getLocale();

	void setLocale(String locale);

	om getAdRequestInfo();

	pj0 getRawSignals();

	pj0 getSignals();

	void postTask(Runnable task);

	boolean isVisible();

	boolean isLoading();

	boolean isReady();

	boolean isTestMode();

	/**
	 * The interface sets no order between init and the other calls; any such rule belongs to the
	 * implementing class.
	 */
	void init(Context context);
}
