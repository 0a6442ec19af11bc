/*
 * Feeds a RecyclerView pager with one YearView page per entry of a list of boxed year integers.
 * The adapter keeps the display settings shared by every page: time zone, first day of week,
 * colors and the month gesture listener. Each setter stores a new value and, if it changed, asks
 * for a full rebind. bindYearView then copies all of them onto the page's YearView, along with its
 * year and the twelve buttons found next to it. indexOfYear and getYear translate between years
 * and page positions.
 */
package mitavio.yearview;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

public class YearAdapter
        extends RecyclerView.Adapter<YearAdapter.YearViewHolder> {

    /**
     * Raw list expected to hold Integer values; getYear and bindYearView unbox each element with a
     * cast, so any other element type fails with ClassCastException.
     */
    private List years;
    private LayoutInflater inflater = null;
    private Context context;
    private String timezone;

    /**
     * Starts at 1; the color fields start at 0 until a setter changes them.
     */
    private int firstDayOfWeek = 1;
    private int dayLabelColor;
    private int todayBackgroundColor;
    private int todayTextColor;
    private int sundayColor;
    private int saturdayColor;
    private int simpleDayTextColor;

    private YearView.MonthGestureListener monthGestureListener;

    public YearAdapter(Context context, List years) {
          this.context = context;
          this.years = years;
          inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * The order zero through eleven makes each list index equal to the button's number. An ID
     * missing from the parent adds a null entry rather than shortening the list.
     */
    private ArrayList collectButtons(ViewGroup parent) {
        ArrayList buttons = new ArrayList();
        buttons.add(parent.findViewById(R$id.zero));
        buttons.add(parent.findViewById(R$id.one));
        buttons.add(parent.findViewById(R$id.two));
        buttons.add(parent.findViewById(R$id.three));
        buttons.add(parent.findViewById(R$id.four));
        buttons.add(parent.findViewById(R$id.five));
        buttons.add(parent.findViewById(R$id.six));
        buttons.add(parent.findViewById(R$id.seven));
        buttons.add(parent.findViewById(R$id.eight));
        buttons.add(parent.findViewById(R$id.nine));
        buttons.add(parent.findViewById(R$id.ten));
        buttons.add(parent.findViewById(R$id.eleven));
        return buttons;
    }

    @Override
    public int getItemCount() {
        return years.size();
    }

    public int indexOfYear(int year) {
        // The int is boxed to Integer, so list equality matches by value. A year outside the list,
        // such as 1969 for a 1970 to 2100 list, returns -1.
        return years.indexOf(year);
    }

    public int getYear(int index) {
        return (int) years.get(index);
    }

    @Override
    public void onBindViewHolder(YearViewHolder holder, int position) {
        bindYearView(holder, position);
    }

    /**
     * Every setting is reapplied on each bind, because holders are recycled and would otherwise
     * keep the previous page's year or colors.
     */
    public void bindYearView(YearViewHolder holder, int position) {
        holder.yearView.setTimezone(timezone);
        holder.yearView.setYear((int) years.get(position));
        holder.yearView.setMonthGestureListener(monthGestureListener);
        holder.yearView.setFirstDayOfWeek(firstDayOfWeek);
        holder.yearView.setDayLabelColor(dayLabelColor);
        holder.yearView.setSimpleDayTextColor(simpleDayTextColor);
        holder.yearView.setSaturdayColor(saturdayColor);
        holder.yearView.setSundayColor(sundayColor);
        holder.yearView.setTodayTextColor(todayTextColor);
        holder.yearView.setTodayBackgroundColor(todayBackgroundColor);
        // The buttons are looked up in the YearView's parent, so the cast requires that parent to
        // be a ViewGroup.
        ViewGroup parent = (ViewGroup) holder.yearView.getParent();
        holder.yearView.setButtonsList(collectButtons(parent));
    }

    //
    // View Holder
    //
    public class YearViewHolder extends RecyclerView.ViewHolder {
        YearView yearView;

        public YearViewHolder(@NonNull View itemView) {
            super(itemView);
            yearView = itemView.findViewById(R$id.yearView);
        }
    }

    ;

    @Override
    public YearViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // attachToRoot is false because the RecyclerView attaches the returned view itself.
        View view = inflater.inflate(R$layout.year_view, parent, false);
        YearViewHolder holder = new YearViewHolder(view);

        return holder;
    }

    public void setDayLabelColor(int dayLabelColor) {
        // An unchanged value skips notifyDataSetChanged, which would otherwise rebind every
        // visible page.
        if (this.dayLabelColor != dayLabelColor) {
            this.dayLabelColor = dayLabelColor;
            notifyDataSetChanged();
        }
    }

    public void setFirstDayOfWeek(int firstDayOfWeek) {
        if (this.firstDayOfWeek != firstDayOfWeek) {
            this.firstDayOfWeek = firstDayOfWeek;
            notifyDataSetChanged();
        }
    }

    public void setTodayBackgroundColor(int todayBackgroundColor) {
        if (this.todayBackgroundColor != todayBackgroundColor) {
            this.todayBackgroundColor = todayBackgroundColor;
            notifyDataSetChanged();
        }
    }

    public void setMonthGestureListener(YearView.MonthGestureListener monthGestureListener) {
        // Unlike the other setters, this does not notify, so pages already bound keep the previous
        // listener until they are bound again.
        this.monthGestureListener = monthGestureListener;
    }

    public void setSaturdayColor(int saturdayColor) {
        if (this.saturdayColor != saturdayColor) {
            this.saturdayColor = saturdayColor;
            notifyDataSetChanged();
        }
    }

    public void setSundayColor(int sundayColor) {
        if (this.sundayColor != sundayColor) {
            this.sundayColor = sundayColor;
            notifyDataSetChanged();
        }
    }

    public void setTimezone(String timezone) {
        // TextUtils.equals treats two nulls as equal, so setting null when the zone is already
        // null does not trigger a rebind.
        if (!TextUtils.equals(this.timezone, timezone)) {
            this.timezone = timezone;
            notifyDataSetChanged();
        }
    }

    public void setTodayTextColor(int todayTextColor) {
        if (this.todayTextColor != todayTextColor) {
            this.todayTextColor = todayTextColor;
            notifyDataSetChanged();
        }
    }

    public void setSimpleDayTextColor(int simpleDayTextColor) {
        if (this.simpleDayTextColor != simpleDayTextColor) {
            this.simpleDayTextColor = simpleDayTextColor;
            notifyDataSetChanged();
        }
    }
}
