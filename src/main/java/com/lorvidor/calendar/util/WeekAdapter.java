/*
 * Supplies a pager with one WeekView page per week, covering the weeks that DateUtil.weeksBetween
 * counts from 1 January of MainActivity.minYear to 31 December of MainActivity.maxYear. The
 * constructor fixes weekStart at the Sunday of the current week and derives today's page index and
 * the page count from those week counts. createWeekView starts page p at weekStart shifted by p
 * minus todayPosition weeks. instantiateItem makes sure the requested page and the two before it
 * exist in the weekViews cache, then adds only the requested page to the container. destroyItem
 * detaches views but keeps them cached.
 */
package com.lorvidor.calendar.util;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.PagerAdapter;

import com.lorvidor.calendar.MainActivity;
import com.lorvidor.calendar.ui.WeekCalendarView;
import com.lorvidor.calendar.ui.WeekView;

import java.util.Calendar;

import org.joda.time.DateTime;

/*
该类实现了WeekViewPager的适配器
 */
public class WeekAdapter extends PagerAdapter {

    private Context context;

    private TypedArray styleAttrs;

    private WeekCalendarView calendarView;

    //用于维持WeekViewPager中所有WeekView的实体
    private SparseArray<WeekView> weekViews;

    //表征这一周的起始日
    private DateTime weekStart;

    private int todayPosition;

    private int pageCount;

    //返回今天所对应的position
    public int getTodayPosition() {
        return todayPosition;
    }

    public WeekAdapter(Context context, TypedArray styleAttrs, WeekCalendarView calendarView) {
        super();
        this.context = context;
        this.styleAttrs = styleAttrs;
        this.calendarView = calendarView;
        weekViews = new SparseArray<WeekView>();
        initWeekStart();

        //初始化todayPosition和pageCount
        Calendar cal = Calendar.getInstance();
        int weeksToFirst = DateUtil.weeksBetween(MainActivity.minYear, 1, 1,
                cal.get(Calendar.YEAR), cal.get(Calendar.MONTH) + 1, cal.get(Calendar.DAY_OF_MONTH));
        int weeksToLast = DateUtil.weeksBetween(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH) + 1, cal.get(Calendar.DAY_OF_MONTH),
                MainActivity.maxYear, 12, 31);
        todayPosition = weeksToFirst;
        // The 1 is the current week: 10 weeks before it and 4 after give 15 pages, with today at
        // index 10.
        pageCount = todayPosition + weeksToLast + 1;
    }

    //在构造函数中初始化weekStart
    private void initWeekStart() {
        weekStart = new DateTime();
        // Joda numbers Monday 1 through Sunday 7, so modulo 7 maps Sunday to 0. A Wednesday (3)
        // steps back 3 days to Sunday, and a Sunday stays put. The time of day from new DateTime()
        // is kept.
        int day = weekStart.getDayOfWeek() % 7;
        weekStart = weekStart.plusDays(-day);
    }

    public SparseArray<WeekView> getWeekViews() {
        return weekViews;
    }

    public WeekView createWeekView(int position) {
        // With todayPosition 10, page 8 starts two weeks before the current week's Sunday.
        WeekView newWeek = new WeekView(context, styleAttrs, weekStart.plusWeeks(position - todayPosition));
        newWeek.setId(position);
        newWeek.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        newWeek.setOnWeekClickListener(calendarView);
        newWeek.invalidate();
        // Each new view is cached under its page index. Calling this again for the same index
        // replaces the cached view.
        weekViews.put(position, newWeek);
        return newWeek;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // The view stays in weekViews, so it is reused when the page is instantiated again.
        container.removeView((View) object);
    }

    @Override
    public int getCount() {
        return pageCount;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        //创建当前页及其之前两页：缓存中没有就新建，然后把当前页加入container
        for(int i = 0; i < 3; i++) {
            // page takes position - 2, position - 1 and position. Values below 0 near the first
            // page, or past the last page, are skipped.
            int page = position - 2 + i;
            //越界了，不用多想
            if(page < 0 || page >= pageCount)
                continue;
            // createWeekView stores the view in weekViews, which is what the lines after the loop
            // read.
            if(weekViews.get(page) == null) {
                createWeekView(page);
            }
        }
        // Only the requested page is added. The two earlier pages are just built and cached for
        // when the pager asks for them.
        container.addView(weekViews.get(position));
        return weekViews.get(position);
    }

    @Override
    public boolean isViewFromObject(View view, Object o) {
        //instantiateItem返回的就是加入container的View
        return view == o;
    }
}
