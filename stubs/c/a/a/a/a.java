// Stand-in for the year-month-day picker dialog of an outside date-picker library whose classes ship
// obfuscated as c.a.a.a.a (the role of AndroidPicker's DatePicker), which can't be had here.
// A bottom dialog: a top bar (cancel, title, confirm) over three scrolling lists, year / month /
// day, limited to a start..end range; tapping a row picks it and tells the wheel listener, confirm
// reports the date (month 1-based) and closes, cancel closes (its listener can be replaced via m()).
package c.a.a.a;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Calendar;
import java.util.Locale;

public class a {

    /** Told the picked date when the confirm button is pressed. */
    public interface h {
        void b(String year, String month, String day);
    }

    /** Told of each pick on a wheel: its row index and the new value. */
    public interface g_2 {
        void a(int index, String month);

        void b(int index, String year);

        void c(int index, String day);
    }

    private final Activity activity;
    private final Dialog dialog;
    private final LinearLayout topBar;
    private final TextView cancelView, titleView, submitView;
    private final View topLine;
    private final TextView[] labels = new TextView[3];
    private final ListView[] lists = new ListView[3];
    private final Wheel[] wheels = new Wheel[3];

    private int startYear = 1900, startMonth = 1, startDay = 1, endYear = 2100, endMonth = 12, endDay = 31;
    private int year, month, day;
    private boolean resetWhileWheel = true;
    private int itemColor = 0xff999999, selectedColor = 0xff0099cc;
    private h pickListener;
    private g_2 wheelListener;

    public a(Activity activity) {
        this.activity = activity;
        Calendar today = Calendar.getInstance();
        year = today.get(Calendar.YEAR);
        month = today.get(Calendar.MONTH) + 1;
        day = today.get(Calendar.DAY_OF_MONTH);

        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(0xffffffff);
        topBar = new LinearLayout(activity);
        topBar.setGravity(Gravity.CENTER_VERTICAL);
        cancelView = barText("取消");
        titleView = barText("");
        titleView.setGravity(Gravity.CENTER);
        submitView = barText("确定");
        topBar.addView(cancelView);
        topBar.addView(titleView, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        topBar.addView(submitView);
        root.addView(topBar);
        topLine = new View(activity);
        topLine.setBackgroundColor(0xffdddddd);
        root.addView(topLine, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1));

        LinearLayout row = new LinearLayout(activity);
        String[] names = {"年", "月", "日"};
        for (int i = 0; i < 3; i++) {
            LinearLayout column = new LinearLayout(activity);
            column.setOrientation(LinearLayout.VERTICAL);
            labels[i] = barText(names[i]);
            labels[i].setGravity(Gravity.CENTER);
            column.addView(labels[i], new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
            final int which = i;
            wheels[i] = new Wheel();
            lists[i] = new ListView(activity);
            lists[i].setAdapter(wheels[i]);
            lists[i].setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    onWheel(which, wheels[which].first + position);
                }
            });
            column.addView(lists[i], new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    c.a.a.c.a.c(activity, 200)));
            row.addView(column, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        }
        root.addView(row);

        dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(root);
        cancelView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                a();
            }
        });
        submitView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                a();
                if (pickListener != null) {
                    pickListener.b(j0(), i0(), f0());
                }
            }
        });
        refresh();
    }

    private TextView barText(String text) {
        TextView view = new TextView(activity);
        int padding = c.a.a.c.a.c(activity, 12);
        view.setPadding(padding, padding, padding, padding);
        view.setTextSize(16);
        view.setText(text);
        return view;
    }

    /** The title text. */
    public void v(String title) {
        titleView.setText(title);
    }

    /** Whether a touch outside the dialog closes it. */
    public void f(boolean cancel) {
        dialog.setCanceledOnTouchOutside(cancel);
    }

    /** true: the three wheels share the width equally; false: each as wide as its content. */
    public void F(boolean useWeight) {
        for (ListView list : lists) {
            View column = (View) list.getParent();
            column.setLayoutParams(new LinearLayout.LayoutParams(useWeight ? 0 : ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT, useWeight ? 1 : 0));
        }
    }

    /** Top and bottom padding of the top bar, in pixels. */
    public void y(int padding) {
        topBar.setPadding(0, padding, 0, padding);
    }

    /** Colour of the line under the top bar. */
    public void t(int color) {
        topLine.setBackgroundColor(color);
    }

    /** Whether the line under the top bar shows. */
    public void B(boolean visible) {
        topLine.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /** The cancel button's text. */
    public void s(String text) {
        cancelView.setText(text);
    }

    /** Cancel button text colour. */
    public void u(int color) {
        cancelView.setTextColor(color);
    }

    /** Confirm button text colour. */
    public void w(int color) {
        submitView.setTextColor(color);
    }

    /** Title text colour. */
    public void x(int color) {
        titleView.setTextColor(color);
    }

    /** Colour of the 年 / 月 / 日 labels over the wheels. */
    public void D(int color) {
        for (TextView label : labels) {
            label.setTextColor(color);
        }
    }

    /** Colour of the picked row of each wheel. */
    public void E(int color) {
        selectedColor = color;
        for (Wheel wheel : wheels) {
            wheel.notifyDataSetChanged();
        }
    }

    /** Colour of the lines between the rows of the wheels. */
    public void C(int color) {
        for (ListView list : lists) {
            list.setDivider(new ColorDrawable(color));
            list.setDividerHeight(1);
        }
    }

    /** true: picking a year (month) moves month and day (day) to the first allowed; false: keeps them within range. */
    public void q0(boolean reset) {
        resetWhileWheel = reset;
    }

    /** Last date that can be picked (month 1-based). */
    public void u0(int year, int month, int day) {
        endYear = year;
        endMonth = month;
        endDay = day;
        refresh();
    }

    /** First date that can be picked (month 1-based). */
    public void v0(int year, int month, int day) {
        startYear = year;
        startMonth = month;
        startDay = day;
        refresh();
    }

    /** The date the wheels show (month 1-based), kept within the range. */
    public void w0(int year, int month, int day) {
        this.year = year;
        this.month = month;
        this.day = day;
        refresh();
    }

    public void s0(h listener) {
        pickListener = listener;
    }

    public void t0(g_2 listener) {
        wheelListener = listener;
    }

    /** Shows the dialog at the bottom of the screen. */
    public void k() {
        dialog.show();
        Window window = dialog.getWindow();
        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        window.setGravity(Gravity.BOTTOM);
    }

    /** Closes the dialog. */
    public void a() {
        dialog.dismiss();
    }

    /** The cancel button. */
    public View m() {
        return cancelView;
    }

    /** The picked year, e.g. "2024". */
    public String j0() {
        return String.valueOf(year);
    }

    /** The picked month, two digits, 1-based. */
    public String i0() {
        return String.format(Locale.US, "%02d", month);
    }

    /** The picked day, two digits. */
    public String f0() {
        return String.format(Locale.US, "%02d", day);
    }

    private void onWheel(int which, int value) {
        if (which == 0) {
            year = value;
            if (resetWhileWheel) {
                month = 0;
                day = 0;
            }
        } else if (which == 1) {
            month = value;
            if (resetWhileWheel) {
                day = 0;
            }
        } else {
            day = value;
        }
        refresh();
        if (wheelListener != null) {
            if (which == 0) {
                wheelListener.b(year - wheels[0].first, j0());
            } else if (which == 1) {
                wheelListener.a(month - wheels[1].first, i0());
            } else {
                wheelListener.c(day - wheels[2].first, f0());
            }
        }
    }

    /** Keeps year, month and day inside the range and the month's length, and updates the wheels. */
    private void refresh() {
        year = Math.max(startYear, Math.min(endYear, year));
        int firstMonth = year == startYear ? startMonth : 1;
        int lastMonth = year == endYear ? endMonth : 12;
        month = Math.max(firstMonth, Math.min(lastMonth, month));
        Calendar calendar = Calendar.getInstance();
        calendar.clear();
        calendar.set(year, month - 1, 1);
        int lastDay = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
        int firstDay = year == startYear && month == startMonth ? startDay : 1;
        if (year == endYear && month == endMonth) {
            lastDay = Math.min(lastDay, endDay);
        }
        day = Math.max(firstDay, Math.min(lastDay, day));
        wheels[0].show(lists[0], startYear, endYear, year);
        wheels[1].show(lists[1], firstMonth, lastMonth, month);
        wheels[2].show(lists[2], firstDay, lastDay, day);
    }

    /** The rows first..last of one wheel, the picked one in the picked colour. */
    private class Wheel extends BaseAdapter {
        int first, last, selected;

        void show(ListView list, int first, int last, int selected) {
            this.first = first;
            this.last = last;
            this.selected = selected;
            notifyDataSetChanged();
            list.setSelection(Math.max(0, selected - first - 2));
        }

        @Override
        public int getCount() {
            return last - first + 1;
        }

        @Override
        public Object getItem(int position) {
            return first + position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            TextView view = convertView != null ? (TextView) convertView : barText("");
            view.setGravity(Gravity.CENTER);
            int value = first + position;
            view.setText(String.valueOf(value));
            view.setTextColor(value == selected ? selectedColor : itemColor);
            view.setTypeface(null, value == selected ? Typeface.BOLD : Typeface.NORMAL);
            return view;
        }
    }
}
