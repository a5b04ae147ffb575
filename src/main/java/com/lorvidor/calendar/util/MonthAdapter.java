/*
 * Supplies a pager with one MonthView page per month, with the page count taken from
 * DateUtil.monthsBetween counts from January of MainActivity.minYear to the current month and on
 * to December of MainActivity.maxYear. The constructor fixes the page count and the index of the
 * current month. getYearMonth turns any page index back into a year and month by offsetting from
 * the current month. instantiateItem creates each MonthView once, caches it in monthViews under
 * its index and reuses it whenever that page returns, while destroyItem only detaches the view.
 */
package com.lorvidor.calendar.util;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.PagerAdapter;

import com.lorvidor.calendar.MainActivity;
import com.lorvidor.calendar.ui.MonthCalendarView;
import com.lorvidor.calendar.ui.MonthView;

import java.util.Calendar;

import org.joda.time.DateTime;

/*
该类实现了MonthViewPager的适配器
 */
public class MonthAdapter extends PagerAdapter {

    private Context context;

    private TypedArray styleAttrs;

    private MonthCalendarView calendarView;

    //用于维持MonthViewPager中所有MonthView的实体
    private SparseArray<MonthView> monthViews;

    //将position映射到具体的年份和月份
    private int[] getYearMonth(int position) {
        int[] result = new int[2];
        // The offset counts from today's page: with todayPosition 100, page 98 is two months
        // before the current month and page 101 is the month after.
        DateTime date = (new DateTime()).plusMonths(position - todayPosition);
        result[0] = date.getYear();
        // Joda numbers months 1 to 12, so subtracting 1 gives a 0-based month: March becomes 2.
        result[1] = date.getMonthOfYear() - 1;
        return result;
    }
    //分别为今天对应的位置，总页数
    private int todayPosition;
    private int pageCount;

    //返回今天所对应的position
    public int getTodayPosition() {
        return todayPosition;
    }

    public MonthAdapter(Context context, TypedArray styleAttrs, MonthCalendarView calendarView) {
        super();
        this.context = context;
        this.styleAttrs = styleAttrs;
        this.calendarView = calendarView;
        monthViews = new SparseArray<MonthView>();

        //初始化todayPosition和pageCount
        Calendar cal = Calendar.getInstance();
        int monthsToFirst = DateUtil.monthsBetween(MainActivity.minYear, 1, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH) + 1);
        int monthsToLast = DateUtil.monthsBetween(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH) + 1, MainActivity.maxYear, 12);
        todayPosition = monthsToFirst;
        // The 1 is the current month itself: with 5 months before it and 7 after, pageCount is 13
        // and today sits at index 5.
        pageCount = 1 + todayPosition + monthsToLast;
    }

    public SparseArray<MonthView> getMonthViews() {
        return monthViews;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // Only detaches the view. Its entry stays in monthViews, so the same MonthView is added
        // again when the page is shown later.
        container.removeView((View) object);
    }

    @Override
    public int getCount() {
        return pageCount;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        if (monthViews.get(position) == null) {
            int[] result = getYearMonth(position);
            MonthView newMonth = new MonthView(context, styleAttrs, result[0], result[1]);
            newMonth.setId(position);
            newMonth.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            newMonth.invalidate();
            // Date clicks in this month go to the calendar view passed to the constructor.
            newMonth.setOnDateClickListener(calendarView);
            monthViews.put(position, newMonth);
        }
        container.addView(monthViews.get(position));
        return monthViews.get(position);
    }

    @Override
    public boolean isViewFromObject(View view, Object o) {
        // This test works because instantiateItem returns the very view it adds to the container.
        return view == o;
    }
}
