package viewmodel;

import androidx.lifecycle.ViewModel;

/**
 * The time the main screen's views were last left at, shared by the activity's fragments.
 */
public class CalendarViewModel extends ViewModel {

    private long timeMillis;

    public long getTimeMillis() {
        return timeMillis;
    }

    public void setTimeMillis(long timeMillis) {
        this.timeMillis = timeMillis;
    }
}
