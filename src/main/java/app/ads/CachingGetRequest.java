/*
 * A GET request (method code 0) that passes each delivered response to an ik0 recorder and then to
 * the listener.
 */
package app.ads;

import com.google.android.gms.internal.ads.al0;
import com.google.android.gms.internal.ads.bq3;
import com.google.android.gms.internal.ads.hq3;
import com.google.android.gms.internal.ads.ik0;
import com.google.android.gms.internal.ads.xp3;
import com.google.android.gms.internal.ads.zq3;

import java.util.Map;

public final class CachingGetRequest extends bq3<xp3> {
	private final al0<xp3> listener;
	private final ik0 recorder;

	public CachingGetRequest(String url, Map<String, String> headers, al0<xp3> listener) {
		super(0, url, new ResponseDelegate(listener));
		this.listener = listener;
		this.recorder = new ik0(null);
		// The recorder gets the URL and method at construction, before any response exists.
		this.recorder.b(url, "GET", null, null);
	}

	@Override
	protected final hq3<xp3> s(xp3 response) {
		return hq3.a(response, zq3.a(response));
	}

	@Override
	protected final void t(xp3 response) {
		this.recorder.d(response.c, response.a);
		byte[] body = response.b;
		// The body goes to the recorder only when ik0.j() is true and a body exists; the listener
		// is called either way.
		if (ik0.j() && body != null) {
			this.recorder.f(body);
		}
		this.listener.e(response);
	}

}
