package U4

import afzkl.development.colorpickerview.view.ColorPanelView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatSeekBar
import androidx.appcompat.widget.AppCompatSpinner
import com.google.android.material.button.MaterialButton
import com.google.android.material.divider.MaterialDivider
import com.google.android.material.materialswitch.MaterialSwitch
import f1.ToolbarBindingWrapper
import h2.TodayWidgetSettingsBinding

/** The views of the list widget's configure screen. */
class CalendarListWidgetSettingsBinding(
    val root: LinearLayout,
    val alphaSeekBar: AppCompatSeekBar,
    val alphaValue: TextView,
    val appBar: ToolbarBindingWrapper,
    val blurContainer: LinearLayout,
    val blurSeekBar: AppCompatSeekBar,
    val blurValue: TextView,
    val bottomContainer: LinearLayout,
    val calendarsToDisplayButton: MaterialButton,
    val customBackgroundImagePickerButton: MaterialButton,
    val dateColorPanel: ColorPanelView,
    val dateSizeSeekBar: AppCompatSeekBar,
    val dateSizeValue: TextView,
    val dayOfWeekColorPanel: ColorPanelView,
    val eventColorHighlightSpinner: AppCompatSpinner,
    val eventLocationColorPanel: ColorPanelView,
    val eventTimeColorPanel: ColorPanelView,
    val eventTitleColorPanel: ColorPanelView,
    val headerColorPanel: ColorPanelView,
    val headerColorPanelGroup: LinearLayout,
    val headerSpinner: AppCompatSpinner,
    val headerSpinnerGroup: LinearLayout,
    val leftRightPaddingContainer: LinearLayout,
    val leftRightPaddingSeekBar: AppCompatSeekBar,
    val leftRightPaddingValue: TextView,
    val locationSizeSeekBar: AppCompatSeekBar,
    val locationSizeValue: TextView,
    val preview: TodayWidgetSettingsBinding,
    val showEmptyDaysCheckbox: MaterialSwitch,
    val themeSpinner: AppCompatSpinner,
    val timeSizeSeekBar: AppCompatSeekBar,
    val timeSizeValue: TextView,
    val titleSizeSeekBar: AppCompatSeekBar,
    val titleSizeValue: TextView,
    val todayDateSeekBar: AppCompatSeekBar,
    val todayDateSizeValue: TextView,
    val todayDayOfWeekSeekBar: AppCompatSeekBar,
    val todayDayOfWeekSizeValue: TextView,
    val topBottomPaddingContainer: LinearLayout,
    val topBottomPaddingSeekBar: AppCompatSeekBar,
    val topBottomPaddingValue: TextView,
    val typeSpinner: AppCompatSpinner,
    val upgradeButton: AppCompatButton,
    val upgradeDivider: MaterialDivider,
    val useCustomBackgroundCheckbox: MaterialSwitch,
    val useCustomBackgroundContainer: LinearLayout,
    val useNewDesignCheckbox: MaterialSwitch,
)
