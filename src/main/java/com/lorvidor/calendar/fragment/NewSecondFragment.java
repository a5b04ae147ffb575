/*
 * Shows one selected day of an almanac page. The title holds the Gregorian date and its distance
 * from today. The body is bound from a LunarDate: the lunar date text, 宜 and 忌, god directions,
 * several almanac fields and a twelve-cell hour-luck grid. The shared calendar field holds the
 * selected day. The previous and next arrows, the date picker and the today controls all end in
 * onDateSelected, which updates the title through applyDate and setDate and the body through
 * bindDate. initViews must run first, since it finds every view these methods write to. Below the
 * almanac, a tab strip and pager show one CategoryFragment per category list, with a retry panel
 * when offline.
 */
package com.lorvidor.calendar.fragment;

import android.graphics.Color;
import android.graphics.Typeface;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import c.a.a.a.a;

import com.google.android.material.tabs.TabLayout;
import com.gyf.immersionbar.ImmersionBar;
import com.lorvidor.calendar.MainActivity;
import com.lorvidor.calendar.ad.AdConfig;
import com.lorvidor.calendar.ad.AdHelper;
import com.lorvidor.calendar.ad.CategoryFragment;
import com.lorvidor.calendar.ad.CategoryProvider;
import com.lorvidor.calendar.ui.AdView;
import com.lorvidor.calendar.util.CommonUtils;
import com.lorvidor.calendar.util.LunarDate;
import com.pomelo.weather.R;
import com.umeng.analytics.MobclickAgent;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.joda.time.Days;
import org.joda.time.LocalDate;

public class NewSecondFragment extends BaseFragment {
    /**
     * Title format chosen by setDate: 0 for dotted numbers, 1 for the 年月日 form.
     */
    private int displayMode = 0;
    /**
     * Lunar date of the last date setDate accepted; bindDate works from its own local LunarDate
     * instead.
     */
    private LunarDate lunarDate;
    private LinearLayout titleDateLayout, titleTodayLayout;
    private Button todayButton;
    private TextView titleDateText, titleLunarText;
    /**
     * Shows how many calendar days the selected date lies from today, and is hidden when that date
     * is today.
     */
    private TextView dayDiffText;

    /**
     * 日期
     */
    private Calendar calendar = Calendar.getInstance();
    private ImageView prevDateButton, nextDateButton;

    private TextView dateText, yearText, yearDateText;
    private FrameLayout adFrame;
    private AdView adViewLayout;
    private TextView yiText, jiText;
    private TextView caiDirectionText, xiDirectionText, fuDirectionText, shengDirectionText;

    private TextView wuxingText, chongshaText, zhishenText, shieshenText, pengzuText, jishenText, taishenText, xiongshenText, xingxiuText;

    private View gridCell0, gridCell1, gridCell2, gridCell3, gridCell4, gridCell5, gridCell6;
    private View gridCell7, gridCell8, gridCell9, gridCell10, gridCell11;

    private TabLayout tabLayout;
    private ViewPager viewPager;
    private ViewPagerIndicatorAdapter pagerAdapter;

    private LinearLayout loadAgainLayout, contentLayout;
    private TextView loadAgainButton;

    /**
     * Builds the category tabs and picks between the content panel and the retry panel by checking
     * the network once, at setup time.
     */
    private void setupTabs() {
        List<List<String>> titles = new CategoryProvider().getCategories();
        pagerAdapter = new ViewPagerIndicatorAdapter(getChildFragmentManager(), titles);
        viewPager.setAdapter(pagerAdapter);
        tabLayout.setupWithViewPager(viewPager);
        tabLayout.setTabsFromPagerAdapter(pagerAdapter);
        if (CommonUtils.isNetworkConnected(activity)) {
            loadAgainLayout.setVisibility(View.GONE);
            contentLayout.setVisibility(View.VISIBLE);
        } else {
            loadAgainLayout.setVisibility(View.VISIBLE);
            contentLayout.setVisibility(View.GONE);
            // The retry listener is attached only on the offline path. On tap it checks the
            // network again and, once connected, reloads the page the pager reports as primary, or
            // the first page if none has been reported yet.
            loadAgainButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (CommonUtils.isNetworkConnected(activity)) {
                        loadAgainLayout.setVisibility(View.GONE);
                        contentLayout.setVisibility(View.VISIBLE);
                        getCurrentFragment().reload();
                    } else {
                        loadAgainLayout.setVisibility(View.VISIBLE);
                        contentLayout.setVisibility(View.GONE);
                    }
                }
            });
        }
    }

    /**
     * Inclusive year bounds shared by the picker limits, setDate's range check and the wrap-around
     * in previousDay and nextDay.
     */
    public static int minYear = 1901;
    public static int maxYear = 2100;

    /**
     * Updates the title and the shared calendar only when hosted by MainActivity. It always passes
     * false, so dates arriving here are titled in the 年月日 form.
     */
    private void applyDate(int year, int month, int day) {
        if (activity instanceof MainActivity) {
            setDate(year, month, day, false);
        }
    }

    /**
     * Opens the date picker at the given date. A pick feeds onDateSelected, and the picker's today
     * control resets the page to the current day.
     */
    private void showDatePicker(Date date) {
        int themeColor = getResources().getColor(R.color.colorPrimary);
        final a picker = new a(getActivity());
        picker.v(new SimpleDateFormat("yyyy-MM-dd").format(date));
        Calendar ca = Calendar.getInstance();
        ca.setTime(date);
        int year = ca.get(Calendar.YEAR);
        // Calendar months are zero-based, so one is added here, and the selection listener below
        // subtracts one from the second parsed value before calling onDateSelected.
        int month = ca.get(Calendar.MONTH) + 1;
        int day = ca.get(Calendar.DATE);

        picker.f(true);
        picker.F(true);
        picker.y(c.a.a.c.a.c(getActivity(), 10));
        picker.t(0xffbbbbbb);
        picker.s("回到今天");
        picker.u(themeColor);
        picker.w(themeColor);
        picker.x(themeColor);
        picker.D(themeColor);
        picker.E(themeColor);
        picker.C(themeColor);
        picker.u0(maxYear, 12, 31);
        picker.v0(minYear, 1, 1);
        // A date outside the bounds starts the picker at the nearest end: a year of 2150 opens at
        // December 31 of maxYear, and a year of 1850 opens at January 1 of minYear.
        if (year > maxYear) {
            picker.w0(maxYear, 12, 31);
        } else if (year < minYear) {
            picker.w0(minYear, 1, 1);
        } else {
            picker.w0(year, month, day);
        }
        picker.B(false);
        picker.q0(false);
        picker.s0(new a.h() {
            @Override
            public void b(String year, String month, String day) {
                NewSecondFragment.this.onDateSelected(Integer.parseInt(year), Integer.parseInt(month) - 1, Integer.parseInt(day));
            }
        });
        // Each callback joins the changed value with two values read back from the picker into a
        // dash-separated string. The changed value takes its own position, in the same
        // year-month-day order as the string set at the start.
        picker.t0(new a.g_2() {
            @Override
            public void a(final int index, final String month) {
                picker.v(picker.j0() + "-" + month + "-" + picker.f0());
            }

            @Override
            public void b(final int index, final String year) {
                picker.v(year + "-" + picker.i0() + "-" + picker.f0());
            }

            @Override
            public void c(final int index, final String day) {
                picker.v(picker.j0() + "-" + picker.i0() + "-" + day);
            }
        });
        picker.k();
        picker.m().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                goToToday();
                picker.a();
            }
        });
    }

    /**
     * Fills the almanac body for the given day from a fresh LunarDate, using one CommonUtils
     * lookup per section. Sections whose lookup returns a null map keep the text and listeners
     * they showed before.
     */
    private void bindDate(Calendar calendar) {
        LunarDate lunarDate = new LunarDate(calendar);
        String chineseDate = lunarDate.getChineseDate();
        // Keeps only the tail of the Chinese date text: four characters, or five when the text
        // contains 闰.
        int from = chineseDate.contains("闰") ? 5 : 4;
        chineseDate = chineseDate.substring(chineseDate.length() - from);
        Typeface typeFace = Typeface.createFromAsset(getActivity().getAssets(), "fonts/kt.ttf");
        dateText.setTypeface(typeFace);
        dateText.setText(chineseDate);
        // DAY_OF_WEEK runs from 1 for Sunday to 7 and indexes WEEK_NAMES directly, so index 0 is
        // never read. The red span starts at offset 3, so the first three characters keep their
        // default color and the rest, through the week number, turns red.
        SpannableString yearDateString = new SpannableString(LunarDate.WEEK_NAMES[calendar.get(Calendar.DAY_OF_WEEK)] + " " + "第" + calendar.get(Calendar.WEEK_OF_YEAR) + "周");
        ForegroundColorSpan colorSpan = new ForegroundColorSpan(Color.parseColor("#FF0000"));
        yearDateString.setSpan(colorSpan, 3, yearDateString.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        yearDateText.setText(yearDateString);
        yearText.setText(lunarDate.getYearText());
        Map<String, String> map = CommonUtils.getYiJi(lunarDate);
        if (map != null) {
            String yi = map.get("yi");
            String ji = map.get("ji");
            // A missing or empty 宜 or 忌 list shows 无.
            if (yi != null && yi.length() > 0) {
                yiText.setText(yi);
            } else {
                yiText.setText("无");
            }
            if (ji != null && ji.length() > 0) {
                jiText.setText(ji);
            } else {
                jiText.setText("无");
            }
        }

        String godDirections = CommonUtils.getGodDirections(lunarDate);

        // Directions arrive as '&'-separated parts, each holding a label and a direction split by
        // an em dash. A part without an em dash makes the [1] index throw. Parts matching none of
        // the four labels are ignored, and if a label repeats, the last matching part wins.
        String[] godDirectionArr = godDirections.split("&");
        for (int i = 0; i < godDirectionArr.length; i++) {
            String s = godDirectionArr[i];
            String direction = s.split("\u2014")[1];
            if (s.contains("财神")) {
                caiDirectionText.setText(direction);
            } else if (s.contains("喜神")) {
                xiDirectionText.setText(direction);
            } else if (s.contains("福神")) {
                fuDirectionText.setText(direction);
            } else if (s.contains("生门")) {
                shengDirectionText.setText(direction);
            }
        }


        wuxingText.setText(CommonUtils.getWuxing(lunarDate));
        chongshaText.setText(CommonUtils.getChongsha(lunarDate));
        zhishenText.setText(CommonUtils.getZhishen(lunarDate));
        shieshenText.setText(CommonUtils.getShieshen(lunarDate));
        // Newlines are stripped, so the text is joined onto one line.
        pengzuText.setText(CommonUtils.getPengzu(lunarDate).replaceAll("\n", ""));

        Map<String, String> jxMap = CommonUtils.getJiXiongShen(lunarDate);
        if (jxMap != null) {
            final String js = jxMap.get("js");
            final String xs = jxMap.get("xs");
            // The full list also appears in a long toast when the text is tapped. The listener is
            // attached only when there is text to show, and removed when there is none.
            if (js != null && js.length() > 0) {
                jishenText.setText(js);
                jishenText.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Toast.makeText(activity, js, Toast.LENGTH_LONG).show();
                    }
                });

            } else {
                jishenText.setText("无");
                jishenText.setOnClickListener(null);
            }
            if (xs != null && xs.length() > 0) {
                xiongshenText.setText(xs);
                xiongshenText.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Toast.makeText(activity, xs, Toast.LENGTH_LONG).show();
                    }
                });

            } else {
                xiongshenText.setText("无");
                xiongshenText.setOnClickListener(null);
            }
        }

        taishenText.setText(CommonUtils.getTaishen(lunarDate));
        xingxiuText.setText(CommonUtils.getXingxiu(lunarDate));
        // Positions 0 to 11 select one hour cell each; bindCell reads both the hour name and the
        // luck value by this position.
        bindCell(0, gridCell0, lunarDate);
        bindCell(1, gridCell1, lunarDate);
        bindCell(2, gridCell2, lunarDate);
        bindCell(3, gridCell3, lunarDate);
        bindCell(4, gridCell4, lunarDate);
        bindCell(5, gridCell5, lunarDate);
        bindCell(6, gridCell6, lunarDate);
        bindCell(7, gridCell7, lunarDate);
        bindCell(8, gridCell8, lunarDate);
        bindCell(9, gridCell9, lunarDate);
        bindCell(10, gridCell10, lunarDate);
        bindCell(11, gridCell11, lunarDate);
    }

    /**
     * Moves the shared calendar to today's year, month and day while keeping its time of day. It
     * then rebinds the title and body through onDateSelected.
     */
    private void goToToday() {
        Calendar today = Calendar.getInstance();
        int year = today.get(Calendar.YEAR);
        int month = today.get(Calendar.MONTH);
        int day = today.get(Calendar.DAY_OF_MONTH);
        calendar.set(year, month, day);
        onDateSelected(year, month, day);
    }

    private CategoryFragment getCurrentFragment() {
        // The cast holds because the adapter builds only CategoryFragment pages.
        return (CategoryFragment) pagerAdapter.getPrimaryFragment();
    }

    /**
     * Calendar days between today and the target, whatever the time of day of either: one day back
     * shows "1天前", one day ahead "1天后".
     */
    private String formatDayDiff(long timeInMillis) {
        // daysBetween(target, today) is positive when the target is in the past. A target three
        // days ahead gives -3, absolute 3, so "3天后"; two days back gives 2, so "2天前". A difference
        // of 0 falls into the 后 branch, but setDate calls this only when the date is not today.
        int dayDiff = Days.daysBetween(new LocalDate(timeInMillis), LocalDate.now()).getDays();
        int dayAbsValue = Math.abs(dayDiff);
        StringBuilder sb = new StringBuilder();
        sb.append(dayAbsValue);
        sb.append("天");
        sb.append(dayDiff > 0 ? "前" : "后");
        return sb.toString();
    }

    public void previousDay() {
        calendar.add(Calendar.DAY_OF_MONTH, -1);
        // Stepping past either end of the 1901 to 2100 range wraps around to the other end.
        if (calendar.get(Calendar.YEAR) > maxYear) {
            calendar.set(minYear, Calendar.JANUARY, 1);
        } else if (calendar.get(Calendar.YEAR) < minYear) {
            calendar.set(maxYear, Calendar.DECEMBER, 31);
        }
        System.err.println(calendar.toString());
        refreshCalendar();
    }

    /**
     * Rebinds the title and body from the shared calendar and returns that same instance, not a
     * copy.
     */
    public Calendar refreshCalendar() {
        onDateSelected(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
        return calendar;
    }

    /**
     * @param year  年
     * @param month 月
     * @param day   日
     */
    public void setDate(int year, int month, int day, boolean isNumber) {
        // The mode is stored even when the year check below rejects the date. A rejected date
        // leaves the calendar, the title and the today controls unchanged.
        displayMode = isNumber ? 0 : 1;
        if (year > maxYear || year < minYear) {
            return;
        }
        calendar.set(year, month, day);

        // For today, the today button and the day difference are hidden. For any other day, both
        // are shown.
        if (CommonUtils.isToday(calendar.getTime())) {
            todayButton.setVisibility(View.GONE);
            dayDiffText.setVisibility(View.GONE);
        } else {
            dayDiffText.setText(formatDayDiff(calendar.getTime().getTime()));
            dayDiffText.setVisibility(View.VISIBLE);
            todayButton.setVisibility(View.VISIBLE);
        }

        // month is zero-based, so a month argument of 2 and a day of 5 show as "….3.5" or "…3月5日".
        // LunarDate is also given the one-based month.
        String date = year + "." + (month + 1) + "." + (day);
        lunarDate = new LunarDate(year, month + 1, day);
        if (displayMode == 1) {
            date = year + "年" + (month + 1) + "月" + (day) + "日";
        }
        titleDateText.setText(date);
        titleLunarText.setText(lunarDate.getLunarDateText());
    }

    /**
     * @param position  时辰序号
     * @param layout    布局
     * @param lunarDate 农历日期
     */
    public void bindCell(int position, View layout, LunarDate lunarDate) {
        // HOUR_NAMES is read one slot past position, so position 0 uses index 1. The cell shows 吉
        // only when the luck value at position is exactly 1, and 凶 otherwise.
        TextView tvTop = layout.findViewById(R.id.tv_top);
        TextView tvBottom = layout.findViewById(R.id.tv_bottom);
        tvTop.setText(LunarDate.HOUR_NAMES[position + 1]);
        tvBottom.setText(CommonUtils.getHourLuck(lunarDate)[position] != 1 ? "凶" : "吉");
        // 今天的当前时辰高亮
        if (CommonUtils.getCurrentHourIndex() == position && CommonUtils.isToday(lunarDate.getTime())) {
            tvBottom.setTextColor(Color.RED);
            tvTop.setTextColor(Color.RED);
            layout.findViewById(R.id.line).setBackgroundColor(Color.RED);
        } else {
            // Colors are reset on every bind because the same cell views are reused when the date
            // changes, so an earlier red highlight would otherwise stay.
            tvBottom.setTextColor(Color.DKGRAY);
            tvTop.setTextColor(Color.DKGRAY);
            layout.findViewById(R.id.line).setBackgroundColor(Color.DKGRAY);
        }
    }

    @Override
    public void initImmersionBar() {
        ImmersionBar.with(this).init();
    }

    @Override
    protected void initViews() {
        prevDateButton = findView(R.id.img_pre_date);
        nextDateButton = findView(R.id.img_next_date);
        // The arrows act only when hosted by MainActivity. Each moves the shared calendar by one
        // day and wraps at the year bounds.
        prevDateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (activity instanceof MainActivity) {
                    previousDay();
                }
            }
        });
        nextDateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (activity instanceof MainActivity) {
                    nextDay();
                }
            }
        });

        titleDateText = findView(R.id.tvTitleDate);
        titleLunarText = findView(R.id.tvTitleDateN);
        titleDateLayout = findView(R.id.llTitleDate);
        todayButton = findView(R.id.btTitleToday);
        // The today button and the today layout below both jump back to the current day.
        todayButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                goToToday();
            }
        });
        titleTodayLayout = findView(R.id.llTitleToday);
        titleTodayLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                goToToday();
            }
        });
        dateText = findView(R.id.tv_date);
        yearText = findView(R.id.tv_year);
        yearDateText = findView(R.id.tv_year_date);

        yiText = findView(R.id.tx_yi);
        jiText = findView(R.id.tx_ji);


        caiDirectionText = findView(R.id.tv_dirct_cai);
        xiDirectionText = findView(R.id.tv_dirct_xi);
        fuDirectionText = findView(R.id.tv_dirct_fu);
        shengDirectionText = findView(R.id.tv_dirct_sheng);

        wuxingText = findView(R.id.tx_wuxing);
        chongshaText = findView(R.id.tx_chongsha);
        zhishenText = findView(R.id.tx_zhishen);
        shieshenText = findView(R.id.tx_shieshen);
        pengzuText = findView(R.id.tx_pengzu);
        jishenText = findView(R.id.tx_jishen);
        taishenText = findView(R.id.tx_taishen);
        xiongshenText = findView(R.id.tx_xiongshen);
        xingxiuText = findView(R.id.tx_xingxiu);

        gridCell0 = findView(R.id.layout0);
        gridCell1 = findView(R.id.layout1);
        gridCell2 = findView(R.id.layout2);
        gridCell3 = findView(R.id.layout3);
        gridCell4 = findView(R.id.layout4);
        gridCell5 = findView(R.id.layout5);
        gridCell6 = findView(R.id.layout6);
        gridCell7 = findView(R.id.layout7);
        gridCell8 = findView(R.id.layout8);
        gridCell9 = findView(R.id.layout9);
        gridCell10 = findView(R.id.layout10);
        gridCell11 = findView(R.id.layout11);

        tabLayout = findView(R.id.tabs);
        viewPager = findView(R.id.viewpager);
        loadAgainLayout = findView(R.id.ll_load_again);
        contentLayout = findView(R.id.ll_content);
        loadAgainButton = findView(R.id.btn_load_again);

        // The lunar title line starts hidden and the today layout shown. Tapping the date title
        // opens the picker at the currently selected day.
        titleLunarText.setVisibility(View.GONE);
        titleTodayLayout.setVisibility(View.VISIBLE);
        titleDateLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDatePicker(calendar.getTime());
            }
        });

        adViewLayout = findView(R.id.adViewLayout);
        adFrame = findView(R.id.adView);
        dayDiffText = findView(R.id.dayDiff);

        // Runs last because it uses the pager, the tabs and the retry views found above.
        setupTabs();
    }

    @Override
    protected View createView(LayoutInflater inflater, ViewGroup container) {
        // attachToRoot is false, so the container only supplies layout parameters and the inflated
        // view is returned unattached.
        return inflater.inflate(R.layout.new_fragment_second, container, false);
    }

    @Override
    public void onFragmentVisible() {
        super.onFragmentVisible();
        if (activity instanceof MainActivity) {
            // refreshCalendar already binds the body through onDateSelected using a fresh
            // Calendar. The returned shared calendar is then passed to bindDate as well.
            bindDate(refreshCalendar());
        }
    }

    @Override
    public void loadAd() {
        super.loadAd();
        AdHelper.showExpressBanner(getActivity(), AdConfig.getTtBanner300x75Id(), adFrame, adViewLayout, 15, 0.21428572F);
    }

    @Override
    public void onPause() {
        super.onPause();
        // onResume's onPageStart and this onPageEnd use the same page name, so the analytics
        // library can pair them into one page view.
        MobclickAgent.onPageEnd("SecondFragment"); // 手动统计页面
    }

    @Override
    public void onResume() {
        super.onResume();
        MobclickAgent.onPageStart("SecondFragment"); // 手动统计页面
    }

    @Override
    public void onDateSelected(int year, int month, int day) {
        // applyDate may change nothing, when the host is not MainActivity or the year is out of
        // bounds, but the body is still bound for the requested date. The fresh Calendar keeps the
        // current time of day.
        applyDate(year, month, day);
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.YEAR, year);
        calendar.set(Calendar.MONTH, month);
        calendar.set(Calendar.DAY_OF_MONTH, day);
        bindDate(calendar);
    }

    public void nextDay() {
        // Same wrap as previousDay: stepping past the last day of maxYear lands on January 1 of
        // minYear.
        calendar.add(Calendar.DAY_OF_MONTH, 1);
        if (calendar.get(Calendar.YEAR) > maxYear) {
            calendar.set(minYear, Calendar.JANUARY, 1);
        } else if (calendar.get(Calendar.YEAR) < minYear) {
            calendar.set(maxYear, Calendar.DECEMBER, 31);
        }
        System.err.println(calendar.toString());
        refreshCalendar();
    }

    /**
     * Creates one CategoryFragment per category list up front and holds them in a list. It also
     * records which page the pager reports as primary.
     */
    public class ViewPagerIndicatorAdapter extends FragmentPagerAdapter {

        private List<Fragment> fragments = new ArrayList<>();
        private List<List<String>> titles;
        private Fragment primaryFragment;

        public ViewPagerIndicatorAdapter(FragmentManager fm, List<List<String>> titles) {
            super(fm);
            this.titles = titles;
            for (List<String> list : titles) {
                CategoryFragment categoryFragment = new CategoryFragment();
                categoryFragment.setCategory(list);
                fragments.add(categoryFragment);
            }
        }

        Fragment getPrimaryFragment() {
            // Returns the fragment last passed to setPrimaryItem. Before the pager has set one, it
            // falls back to the first page, so an empty category list makes getItem(0) throw.
            if (primaryFragment == null) {
                primaryFragment = getItem(0);
            }
            return primaryFragment;
        }

        @Override
        public int getCount() {
            return (fragments != null ? fragments.size() : 0);
        }

        @Override
        public Fragment getItem(int position) {
            return fragments.get(position);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // The tab title is element 1 of each category list, so every list needs at least two
            // entries.
            return titles.get(position).get(1);
        }

        @Override
        public void setPrimaryItem(ViewGroup container, int position,
                                   Object object) {
            super.setPrimaryItem(container, position, object);
            // Records the page the pager currently shows, so the retry button reloads that page.
            primaryFragment = (Fragment) object;
        }
    }
}
