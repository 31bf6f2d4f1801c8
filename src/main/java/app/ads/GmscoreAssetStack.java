/*
 * Builds a started request queue around a stack that sends matching GET requests through w50
 * first. Requests that don't qualify, or that w50 answers with null, go to the base stack.
 */
package app.ads;

import android.content.Context;

import com.google.android.gms.internal.ads.au;
import com.google.android.gms.internal.ads.bk0;
import com.google.android.gms.internal.ads.bq3;
import com.google.android.gms.internal.ads.dr3;
import com.google.android.gms.internal.ads.dy;
import com.google.android.gms.internal.ads.eq3;
import com.google.android.gms.internal.ads.my;
import com.google.android.gms.internal.ads.qq3;
import com.google.android.gms.internal.ads.rq3;
import com.google.android.gms.internal.ads.w50;
import com.google.android.gms.internal.ads.xp3;
import com.google.android.gms.internal.ads.yq3;
import com.google.android.gms.internal.ads.yt;

import java.io.File;
import java.util.regex.Pattern;

/**
 * Serves GET requests whose URL matches the configured pattern from gmscore when it is
 * available, and falls back to the network otherwise.
 */
public final class GmscoreAssetStack extends rq3 {
	private final Context context;

	private GmscoreAssetStack(Context context, qq3 network) {
		super(network);
		this.context = context;
	}

	/**
	 * The disk cache sits in a subdirectory of the app cache dir, sized 20971520 (20 × 1024 ×
	 * 1024); the queue is started with a() before it is returned.
	 */
	public static eq3 newRequestQueue(Context context) {
		GmscoreAssetStack stack = new GmscoreAssetStack(context, new dr3(null, null));
		File cacheDir = new File(context.getCacheDir(), "admob_volley");
		eq3 queue = new eq3(new yq3(cacheDir, 20971520), stack, 4);
		queue.a();
		return queue;
	}

	@Override
	public final xp3 a(bq3<?> request) {

		// Only method code 0 qualifies, and Pattern.matches needs the whole URL, not a substring,
		// to match the pattern in my.u2.
		if (request.zza() == 0) {
			String requestUrl = request.i();
			dy<String> pattern = my.u2;
			if (Pattern.matches(au.c().b(pattern), requestUrl)) {
				yt.a();
				// If bk0.l rejects the context with 13400000, nothing is logged and the base stack
				// handles the request.
				if (bk0.l(context, 13400000)) {
					xp3 response = new w50(context).a(request);
					if (response != null) {
						// String.valueOf turns a null URL into "null", so the bare prefix is
						// logged only for an empty URL.
						String url = String.valueOf(request.i());
						AdLogger.log(url.length() != 0 ? "Got gmscore asset response: ".concat(url)
								: new String("Got gmscore asset response: "));
						return response;
					}
					String url = String.valueOf(request.i());
					AdLogger.log(url.length() != 0 ? "Failed to get gmscore asset response: ".concat(url)
							: new String("Failed to get gmscore asset response: "));
				}
			}
		}

		return super.a(request);
	}
}
