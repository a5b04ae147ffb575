/*
 * Loads and shows ads through two libraries: full-screen video and express banners come from
 * TTAdSdk's TTAdNative, and a UnifiedBannerView stands in for the banner when AdConfig turns
 * TTAdSdk off or when its banner load fails. Three static fields hold the shared state: when a
 * full-screen video last closed, when a banner was last counted, and the one UnifiedBannerView
 * kept across calls. Each banner path calls releaseBanner before building a new UnifiedBannerView.
 * Full-screen video is gated by shouldShowFullVideo, and showBannerAd by canShowBanner, while
 * showExpressBanner has no gate. All times are System.currentTimeMillis values in milliseconds.
 */
package com.lorvidor.calendar.ad;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;

import com.bytedance.sdk.openadsdk.AdSlot;
import com.bytedance.sdk.openadsdk.TTAdConstant;
import com.bytedance.sdk.openadsdk.TTAdDislike;
import com.bytedance.sdk.openadsdk.TTAdLoadType;
import com.bytedance.sdk.openadsdk.TTAdNative;
import com.bytedance.sdk.openadsdk.TTAdSdk;
import com.bytedance.sdk.openadsdk.TTFullScreenVideoAd;
import com.bytedance.sdk.openadsdk.TTNativeExpressAd;
import com.qq.e.ads.banner2.UnifiedBannerADListener;
import com.qq.e.ads.banner2.UnifiedBannerView;
import com.qq.e.comm.util.AdError;

import java.util.List;
import java.util.Locale;

public class AdHelper {

    private static final String TAG = "AdHelper";

    /**
     * Stays 0 until the first close, so the first full-screen ad is held back only by the
     * first-start and install-window checks, because now minus 0 is far larger than a minute-based
     * interval.
     */
    private static long lastFullVideoCloseTime = 0;
    /**
     * Written only by showBannerAd, on exposure of its UnifiedBannerView or when its express load
     * returns. A value of 0 selects the 60-seconds-after-first-start rule in canShowBanner.
     */
    private static long lastBannerTime = 0;
    /**
     * Static so a later call, possibly from another activity, can still reach the view and destroy
     * it through releaseBanner; until then it keeps a reference to the Activity it was built with.
     */
    private static UnifiedBannerView bannerView = null;

    /**
     * Destroys the last banner when no container shows it any more, or when act, its activity, is
     * destroyed, so the static field keeps neither the view nor its activity alive.
     */
    public static void releaseBanner(Activity act) {
        // Called with null, getContext() never equals it, so only the detached test can pass; a
        // banner still attached to some container is left alone.
        if (bannerView != null && (bannerView.getParent() == null || bannerView.getContext() == act)) {
            bannerView.destroy();
            bannerView = null;
        }
    }

    /**
     * With skipCloseTime true, a close does not restart the full-screen interval. The calls shown
     * here pass false.
     */
    private static void bindCloseListener(TTFullScreenVideoAd fullAd, boolean skipCloseTime) {
        // A null ad is ignored, so a load result can be passed straight in.
        if (fullAd == null) {
            return;
        }
        // Each call sets a new listener on the ad; preloadFullVideo binds once when the ad loads
        // and again when it is cached.
        fullAd.setFullScreenVideoAdInteractionListener(new TTFullScreenVideoAd.FullScreenVideoAdInteractionListener() {
            @Override
            public void onAdShow() {
                Log.d(TAG, "Callback --> FullVideoAd show");
            }

            @Override
            public void onAdVideoBarClick() {
                Log.d(TAG, "Callback --> VideoBar Click");
            }

            @Override
            public void onAdClose() {
                Log.d(TAG, "Callback --> ad close");

                // Only the close restarts the interval in shouldShowFullVideo; show, skip or
                // completion do not. With AdConfig.getAdShowInterval() at 30, the next full-screen
                // load can start no sooner than 30 minutes after this close.
                if (!skipCloseTime) {
                    lastFullVideoCloseTime = System.currentTimeMillis();
                }
            }

            @Override
            public void onVideoComplete() {
                Log.d(TAG, "Callback --> video complete");
            }

            @Override
            public void onSkippedVideo() {
                Log.d(TAG, "Callback --> skip video");
            }
        });
    }

    /**
     * A first-start time of 0 blocks the ad before the window check runs; otherwise now minus 0
     * would pass the install window at once.
     */
    private static boolean shouldShowFullVideo() {
        if (AdConfig.getFirstStartTime() == 0) {
            return false;
        }

        if (!isPastInstallWindow()) {
            return false;
        }

        // The interval is in minutes: 5 gives 5 * 1000 * 60 = 300000 ms. The 1000L literal makes
        // the product long, so it cannot overflow int. The comparison is strict, so a wait of
        // exactly the interval still blocks.
        return System.currentTimeMillis() - lastFullVideoCloseTime > AdConfig.getAdShowInterval() * 1000L * 60L;
    }

    private static boolean isPastInstallWindow() {
        // The install window is in days: with getAdInitInterval() at 2, ads wait past 2 * 24 *
        // 3600 * 1000 = 172800000 ms after the first start.
        return System.currentTimeMillis() - AdConfig.getFirstStartTime() > (AdConfig.getAdInitInterval() * 24L * 3600L * 1000L);
    }

    private static boolean canShowBanner() {
        // Before any banner has been counted, the first one needs 60 seconds since the first
        // start; a first-start time of 0 passes this branch at once.
        if (AdHelper.lastBannerTime == 0) {
            return System.currentTimeMillis() - AdConfig.getFirstStartTime() > 60L * 1000L;
        }

        // After that, banners are spaced more than 600000 ms, that is 10 minutes, apart.
        return System.currentTimeMillis() - AdHelper.lastBannerTime > 600L * 1000L;
    }

    /**
     * Loads one full-screen video and shows it on act as soon as it is cached; the ad is not
     * stored, so there is nothing to show later.
     */
    public static void preloadFullVideo(Activity act) {
        // The gate runs before any request, so a blocked call creates no TTAdNative and loads
        // nothing.
        if (!shouldShowFullVideo()) {
            return;
        }

        // A new TTAdNative is created from act on each call.
        TTAdNative adNative = TTAdSdk.getAdManager().createAdNative(act);

        String codeId = AdConfig.getTtHalfScreenId();
        AdSlot adSlot = new AdSlot.Builder()
                .setCodeId(codeId)
                .setSupportDeepLink(true)
                .setAdCount(1)
                .setAdLoadType(TTAdLoadType.PRELOAD)
                .build();
        TTAdNative.FullScreenVideoAdListener listener = new TTAdNative.FullScreenVideoAdListener() {

            @Override
            public void onError(int code, String message) {
                Log.e(TAG, "onError: " + message);
            }

            @Override
            public void
            onFullScreenVideoAdLoad(TTFullScreenVideoAd ad) {
                Log.v(TAG, "load success");
                AdHelper.bindCloseListener(ad, false);
            }

            // The variant without the ad has nothing to show, so display happens only in the
            // overload below that receives the ad.
            @Override
            public void onFullScreenVideoCached() {
            }

            @Override
            public void onFullScreenVideoCached(TTFullScreenVideoAd ad) {
                AdHelper.bindCloseListener(ad, false);
                // The close listener bound just above is what later stamps lastFullVideoCloseTime
                // when this ad is closed.
                ad.showFullScreenVideoAd(act, TTAdConstant.RitScenes.CUSTOMIZE_SCENES, "scenes");
            }
        };
        adNative.loadFullScreenVideoAd(adSlot, listener);
    }

    /**
     * Puts one banner into container: a TTAdSdk express banner, or the UnifiedBannerView fallback.
     * containerIcon is hidden at the start and shown again only after an express banner renders.
     * There is no rate limit, no animation and no timed removal here, and lastBannerTime is never
     * touched.
     */
    public static void showExpressBanner(Activity act, String codeId, FrameLayout container, View containerIcon, int margin, float aspectRatio) {
        containerIcon.setVisibility(View.GONE);
        TTAdNative adNative = TTAdSdk.getAdManager().createAdNative(act);

        float density = act.getResources().getDisplayMetrics().density;
        int width = act.getResources().getDisplayMetrics().widthPixels;

        // margin is in pixels and taken off both sides, then the width is turned into dp: on a
        // 1080 px screen at density 3 with margin 30, (1080 - 60) / 3 = 340 dp.
        int expressWidth = (int) ((width - 2 * margin) / density);

        // aspectRatio is height over width: 340 dp at 0.15625 gives (int) 53.125 = 53 dp.
        int expressHeight = (int) (expressWidth * aspectRatio);

        AdSlot adSlot = new AdSlot.Builder()
                .setCodeId(codeId)
                .setSupportDeepLink(true)
                .setAdCount(1)
                .setExpressViewAcceptedSize(expressWidth, expressHeight)
                .setImageAcceptedSize(640, 320)
                .build();

        // isUseTtAd picks the library up front, but the TTAdSdk branch still falls back to
        // UnifiedBannerView from onError.
        if (AdConfig.isUseTtAd()) {
            adNative.loadBannerExpressAd(adSlot, new TTAdNative.NativeExpressAdListener() {
                @Override
                public void onError(int code, String message) {
                    System.out.println("load error : " + code + ", " + message);
                    // Earlier banner views are cleared first so the fallback does not stack on top
                    // of them.
                    container.removeAllViews();
                    // The fallback replaces the static bannerView, so only the most recent
                    // UnifiedBannerView stays referenced here; the old one is destroyed unless
                    // another container still shows it.
                    releaseBanner(null);
                    // The fallback uses AdConfig.getBannerPosId(); codeId is used only for the
                    // express request.
                    AdHelper.bannerView = new UnifiedBannerView(act, AdConfig.getBannerPosId(), new UnifiedBannerADListener() {
                        @Override
                        public void onNoAD(AdError error) {
                            System.out.println(
                                    String.format(
                                            Locale.getDefault(),
                                            "onNoAD, error code: %d, error msg: %s",
                                            error.getErrorCode(),
                                            error.getErrorMsg()));
                        }

                        @Override
                        public void onADReceive() {
                            System.out.println("onADReceive");
                        }

                        @Override
                        public void onADExposure() {
                            System.out.println("onADExposure");
                        }

                        @Override
                        public void onADClosed() {
                            System.out.println("onADClosed");
                        }

                        @Override
                        public void onADClicked() {
                            System.out.println("onADClicked");
                        }

                        @Override
                        public void onADLeftApplication() {
                            System.out.println("onADLeftApplication");
                        }
                    });
                    // With isHasAd false the view is still built and loaded but never attached, so
                    // nothing appears.
                    if (AdConfig.isHasAd()) {
                        container.addView(AdHelper.bannerView);
                    }
                    /* 发起广告请求，收到广告数据后会展示数据 */
                    AdHelper.bannerView.loadAD();
                }

                @Override
                public void onNativeExpressAdLoad(List<TTNativeExpressAd> ads) {
                    // A null or empty list leaves container as it was, and no fallback is tried.
                    if (ads == null || ads.size() == 0) {
                        return;
                    }

                    // Only the first ad is used, matching setAdCount(1).
                    TTNativeExpressAd expressAd = ads.get(0);

                    expressAd.setDislikeCallback(act, new TTAdDislike.DislikeInteractionCallback() {
                        @Override
                        public void onShow() {


                        }

                        @Override
                        public void onSelected(int position, String value, boolean enforce) {
                            // Choosing a dislike reason removes the banner but leaves
                            // containerIcon visible.
                            container.removeAllViews();

                        }

                        @Override
                        public void onCancel() {

                        }
                    });
                    expressAd.setExpressInteractionListener(new TTNativeExpressAd.ExpressAdInteractionListener() {
                        @Override
                        public void onAdClicked(View view, int type) {
                            System.out.println("广告被点击");
                        }

                        @Override
                        public void onAdShow(View view, int type) {
                            System.out.println("广告展示");

                        }

                        @Override
                        public void onRenderFail(View view, String msg, int code) {
                            System.out.println(msg + " code:" + code);
                        }

                        @Override
                        public void onRenderSuccess(View view, float width, float height) {
                            // A failed render only logs, so the icon stays hidden and whatever
                            // container held before stays in place.
                            containerIcon.setVisibility(View.VISIBLE);
                            System.out.println("渲染成功");
                            // Clearing right before the add leaves at most one view in container,
                            // even if render succeeds more than once.
                            container.removeAllViews();
                            if (AdConfig.isHasAd()) {
                                container.addView(view);
                            }
                        }
                    });

                    // Views are added only from onRenderSuccess, which comes after this render
                    // call.
                    expressAd.render();


                }
            });

        } else {// 广点通横幅
            // The same fallback as onError above, run directly when TTAdSdk is off.
            container.removeAllViews();
            releaseBanner(null);
            AdHelper.bannerView = new UnifiedBannerView(act, AdConfig.getBannerPosId(), new UnifiedBannerADListener() {
                @Override
                public void onNoAD(AdError error) {
                    System.out.println(
                            String.format(
                                    Locale.getDefault(),
                                    "onNoAD, error code: %d, error msg: %s",
                                    error.getErrorCode(),
                                    error.getErrorMsg()));
                }

                @Override
                public void onADReceive() {
                    System.out.println("onADReceive");
                }

                @Override
                public void onADExposure() {
                    System.out.println("onADExposure");
                }

                @Override
                public void onADClosed() {
                    System.out.println("onADClosed");
                }

                @Override
                public void onADClicked() {
                    System.out.println("onADClicked");
                }

                @Override
                public void onADLeftApplication() {
                    System.out.println("onADLeftApplication");
                }
            });
            if (AdConfig.isHasAd()) {
                container.addView(AdHelper.bannerView);
            }
            /* 发起广告请求，收到广告数据后会展示数据 */
            AdHelper.bannerView.loadAD();
        }

    }

    // 横幅广告：展示后下移，5 秒后移除
    public static void showBannerAd(Activity act, String codeId, FrameLayout container) {
        // The TTAdSdk branch stamps lastBannerTime as soon as the load returns, while the
        // UnifiedBannerView paths stamp it only on exposure, so a fallback banner that is never
        // shown does not start the 10-minute wait.
        if (!canShowBanner()) {
            return;
        }

        TTAdNative adNative = TTAdSdk.getAdManager().createAdNative(act);

        float density = act.getResources().getDisplayMetrics().density;
        int width = act.getResources().getDisplayMetrics().widthPixels;

        // A fixed 100 px total margin and a 320:50 shape: on a 1080 px screen at density 3, (1080
        // - 100) / 3 = 326 dp wide, and 326 * 50 / 320 = 50 dp high after integer division.
        int expressWidth = (int) ((width - 100) / density);
        int expressHeight = expressWidth * 50 / 320;

        AdSlot adSlot = new AdSlot.Builder()
                .setCodeId(codeId)
                .setSupportDeepLink(true)
                .setAdCount(1)
                .setExpressViewAcceptedSize(expressWidth, expressHeight)
                .setImageAcceptedSize(640, 320)
                .build();

        if (AdConfig.isUseTtAd()) {
            adNative.loadBannerExpressAd(adSlot, new TTAdNative.NativeExpressAdListener() {
                @Override
                public void onError(int code, String message) {
                    System.out.println("load error : " + code + ", " + message);

                    // Unlike the fallback in showExpressBanner, this one slides and clears
                    // container once it is exposed.
                    container.removeAllViews();
                    releaseBanner(null);
                    AdHelper.bannerView = new UnifiedBannerView(act, AdConfig.getBannerPosId(), new UnifiedBannerADListener() {
                        @Override
                        public void onNoAD(AdError error) {
                            System.out.println(
                                    String.format(
                                            Locale.getDefault(),
                                            "onNoAD, error code: %d, error msg: %s",
                                            error.getErrorCode(),
                                            error.getErrorMsg()));
                        }

                        @Override
                        public void onADReceive() {
                            System.out.println("onADReceive");
                        }

                        @Override
                        public void onADExposure() {
                            System.out.println("onADExposure");
                            // Exposure, not load, starts the wait for this banner.
                            lastBannerTime = System.currentTimeMillis();
                            // The keyframes 0, 60, 120, 180 move container 180 px down over 1000
                            // ms in equal steps; nothing here resets translationY, so container
                            // stays shifted after its views go.
                            ObjectAnimator translationY = ObjectAnimator.ofFloat(container, "translationY", 0, 60, 120, 180);
                            translationY.setDuration(1000);
                            translationY.start();

                            container.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    // Removes every view 5000 ms after exposure. bannerView stays
                                    // referenced until the next releaseBanner, which then finds it
                                    // detached and destroys it.
                                    container.removeAllViews();
                                }
                            }, 5000);
                        }

                        @Override
                        public void onADClosed() {
                            System.out.println("onADClosed");
                        }

                        @Override
                        public void onADClicked() {
                            System.out.println("onADClicked");
                        }

                        @Override
                        public void onADLeftApplication() {
                            System.out.println("onADLeftApplication");
                        }
                    });
                    if (AdConfig.isHasAd()) {
                        container.addView(AdHelper.bannerView);
                    }
                    /* 发起广告请求，收到广告数据后会展示数据 */
                    AdHelper.bannerView.loadAD();

                }

                @Override
                public void onNativeExpressAdLoad(List<TTNativeExpressAd> ads) {
                    // Stamped before the empty check, so even an empty response starts the
                    // 600-second wait.
                    lastBannerTime = System.currentTimeMillis();
                    if (ads == null || ads.size() == 0) {
                        return;
                    }

                    TTNativeExpressAd expressAd = ads.get(0);
                    expressAd.setDislikeCallback(act, new TTAdDislike.DislikeInteractionCallback() {
                        @Override
                        public void onShow() {
                        }

                        @Override
                        public void onSelected(int position, String value, boolean enforce) {
                            container.removeAllViews();
                        }

                        @Override
                        public void onCancel() {

                        }
                    });
                    expressAd.setExpressInteractionListener(new TTNativeExpressAd.ExpressAdInteractionListener() {
                        @Override
                        public void onAdClicked(View view, int type) {
                            System.out.println("广告被点击");
                        }

                        @Override
                        public void onAdShow(View view, int type) {
                            System.out.println("广告展示");

                        }

                        @Override
                        public void onRenderFail(View view, String msg, int code) {
                            System.out.println(msg + " code:" + code);
                        }

                        @Override
                        public void onRenderSuccess(View view, float width, float height) {
                            System.out.println("渲染成功");
                            container.removeAllViews();

                            if (AdConfig.isHasAd()) {
                                container.addView(view);
                            }

                            // The same slide and 5-second removal as the fallback, started once
                            // the express view has rendered.
                            ObjectAnimator translationY = ObjectAnimator.ofFloat(container, "translationY", 0, 60, 120, 180);
                            translationY.setDuration(1000);
                            translationY.start();

                            container.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    container.removeAllViews();
                                }
                            }, 5000);
                        }
                    });

                    expressAd.render();


                }
            });

        } else {// 广点通横幅
            // Runs directly when TTAdSdk is off, with the same slide-and-remove on exposure.
            container.removeAllViews();
            releaseBanner(null);
            AdHelper.bannerView = new UnifiedBannerView(act, AdConfig.getBannerPosId(), new UnifiedBannerADListener() {
                @Override
                public void onNoAD(AdError error) {
                    System.out.println(
                            String.format(
                                    Locale.getDefault(),
                                    "onNoAD, error code: %d, error msg: %s",
                                    error.getErrorCode(),
                                    error.getErrorMsg()));
                }

                @Override
                public void onADReceive() {
                    System.out.println("onADReceive");
                }

                @Override
                public void onADExposure() {
                    System.out.println("onADExposure");
                    // As in onError above, only exposure stamps lastBannerTime on this path.
                    lastBannerTime = System.currentTimeMillis();

                    ObjectAnimator translationY = ObjectAnimator.ofFloat(container, "translationY", 0, 60, 120, 180);
                    translationY.setDuration(1000);
                    translationY.start();

                    container.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            container.removeAllViews();
                        }
                    }, 5000);
                }

                @Override
                public void onADClosed() {
                    System.out.println("onADClosed");
                }

                @Override
                public void onADClicked() {
                    System.out.println("onADClicked");
                }

                @Override
                public void onADLeftApplication() {
                    System.out.println("onADLeftApplication");
                }
            });
            if (AdConfig.isHasAd()) {
                container.addView(AdHelper.bannerView);
            }
            /* 发起广告请求，收到广告数据后会展示数据 */
            AdHelper.bannerView.loadAD();
        }
    }

}
