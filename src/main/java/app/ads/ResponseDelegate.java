/*
 * Adapts an al0 listener to the fq3 callback: each kq3 passed to a() is forwarded unchanged to the
 * listener's f method.
 */
package app.ads;

import com.google.android.gms.internal.ads.al0;
import com.google.android.gms.internal.ads.fq3;
import com.google.android.gms.internal.ads.kq3;

final class ResponseDelegate implements fq3 {
	final al0 delegate;

	ResponseDelegate(al0 delegate) {
		this.delegate = delegate;
	}

	@Override
	public final void a(kq3 response) {
		this.delegate.f(response);
	}

}
