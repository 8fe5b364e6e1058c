/*
 * Shows one banner ad in the main layout, chosen by the default locale: for Locale.JAPAN it sets
 * up and starts the libAdMaker view, and for any other locale it hides that view and adds a Google
 * Ads banner. start, stop and destroy repeat the same locale test, so each lifecycle call reaches
 * the view that creteAdvertise set up. The banner lives in a static field, so creteAdvertise must
 * run before the other calls on non-Japan locales.
 */
package net.priletec.sidesheepviewer;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.LinearLayout;

import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;

import java.util.Locale;

import jp.co.nobot.libAdMaker.libAdMaker;

public class Advertise {
	/**
	 * Set only in the non-JAPAN branch of creteAdvertise; start, stop and destroy use it in that
	 * branch.
	 */
	private static AdView adView = null;
	
	static void creteAdvertise(Activity act) {
	    LinearLayout mainLayout = (LinearLayout) act.findViewById(R.id.mainview);
		Locale locale = Locale.getDefault();
		// Locale.equals compares language and country, so only ja_JP takes the else branch; plain
		// "ja" or en_US get the banner.
		if (!Locale.JAPAN.equals(locale)) {
			adView = new AdView(act, AdSize.BANNER, "YOUR_ADMOB_PUBLISHER_ID");
			libAdMaker AdMaker=(libAdMaker)act.findViewById(R.id.admakerview);
			// GONE rather than INVISIBLE, so the unused view takes no space in the layout.
			AdMaker.setVisibility(View.GONE);
			mainLayout.addView(adView, LayoutParams.FILL_PARENT,
				LayoutParams.WRAP_CONTENT);
			AdRequest req = new AdRequest();
			adView.loadAd(req);
		}
		else {
			libAdMaker AdMaker=(libAdMaker)act.findViewById(R.id.admakerview);
			// 広告枠ＩＤと広告枠のＴＩＤを設定
			AdMaker.siteId = "YOUR_SITE_ID";
			AdMaker.zoneId = "YOUR_ZONE_ID";
			// 表示するバナーの画像ＵＲＬを設定
			AdMaker.setUrl("http://images.ad-maker.info/apps/YOUR_APP_ID.html");
						
			// 広告表示開始
			AdMaker.start();
		}
	}
	
	static void start(Activity act) {
		Locale locale = Locale.getDefault();
		if (Locale.JAPAN.equals(locale)) {
			libAdMaker AdMaker=(libAdMaker)act.findViewById(R.id.admakerview);
			AdMaker.setVisibility(View.VISIBLE);
			AdMaker.start();
		}
		else {
			// Undoes the GONE set by stop and asks for a fresh ad.
			adView.setVisibility(View.VISIBLE);
			AdRequest req = new AdRequest();
			adView.loadAd(req);
		}
	}
	static void stop(Activity act) {
		Locale locale = Locale.getDefault();
		if (Locale.JAPAN.equals(locale)) {
			libAdMaker AdMaker=(libAdMaker)act.findViewById(R.id.admakerview);
			// INVISIBLE keeps the view's layout space, unlike the GONE used for the banner.
			AdMaker.setVisibility(View.INVISIBLE);
			AdMaker.stop();
		}
		else {
			adView.setVisibility(View.GONE);
			adView.stopLoading();
		}		
	}
	
	static void destroy(Activity act) {
		Locale locale = Locale.getDefault();
		if (Locale.JAPAN.equals(locale)) {
			libAdMaker AdMaker=(libAdMaker)act.findViewById(R.id.admakerview);
			AdMaker.destroy();
		}
		else {
			adView.destroy();
		}		
	}

}
