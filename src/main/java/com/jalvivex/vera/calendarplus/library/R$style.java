/*
 * Holds the integer resource IDs of the library's styles and themes, one public static field per
 * style name, so code can refer to a style by field instead of by number. The class only carries
 * values: a private constructor blocks instances, and nothing here reads or changes the fields.
 */
package com.jalvivex.vera.calendarplus.library;

public final class R$style {

    /**
     * Private so the class serves only as a holder of static IDs and is never instantiated.
     */
    private R$style() {
    }

    /**
     * The fields are static but not final, so the compiler does not inline them as constants and
     * each use reads the field's current value at run time.
     */
    public static int ActionBarOverflowQP = 2132017152;
    public static int ActionBarOverlay = 2132017153;
    /**
     * The values are not contiguous: AppTheme_DefaultBackground is 2132017170 and
     * AppTheme_NavigationView is 2132017173, so the gaps must not be treated as free numbers or
     * filled by arithmetic on a neighbour.
     */
    public static int AppTheme_AdAttribution = 2132017167;
    public static int AppTheme_AppBarOverlay = 2132017168;
    public static int AppTheme_ButtonBar_BorderlessBackground = 2132017169;
    public static int AppTheme_DefaultBackground = 2132017170;
    public static int AppTheme_NavigationView = 2132017173;
    public static int AppTheme_PopupOverlay = 2132017225;
    /**
     * Field order here does not follow numeric order: BottomSheetDialogTheme (2132017523) sits
     * above BottomSheet_Modal (2132017522), so no code should assume the list is sorted by value.
     */
    public static int BottomSheetDialogTheme = 2132017523;
    public static int BottomSheet_Modal = 2132017522;
    public static int ButtonTextBlack = 2132017525;
    public static int CalendarButton = 2132017526;
    public static int CalendarPlusAppTheme = 2132017527;
    public static int CalendarPlusAppTheme_BottomSheet = 2132017528;
    public static int CalendarPlusAppTheme_NoActionBar = 2132017529;
    public static int CalendarPlusAppTheme_NoActionBar_Wallpaper = 2132017530;
    public static int CalendarPlusAppTheme_NoTitle = 2132017531;
    public static int CalendarTheme = 2132017532;
    public static int CalendarTheme_ActionBarItemTextStyle = 2132017533;
    public static int CalendarTheme_Overlay = 2132017534;
    public static int CollapsingStatusbar = 2132017555;
    public static int CustomActionBarStyle = 2132017558;
    public static int DefaultListSeparator = 2132017560;
    public static int DefaultTextView = 2132017561;
    public static int DialogText = 2132017563;
    public static int DialogText_Title = 2132017564;

    /**
     * Edit (2132017569) and its underscore variants such as Edit_Divider (2132017570) are separate
     * fields with their own IDs; one is not derived from the other at run time.
     */
    public static int Edit = 2132017569;
    public static int EditEventCustomActionButton = 2132017578;
    public static int EditEventCustomActionButtonImage = 2132017579;
    public static int EditEventCustomActionButtonText = 2132017580;
    public static int EditEventSeparator = 2132017581;
    public static int EditEventView = 2132017582;
    public static int EditEventView_Button = 2132017583;
    public static int EditEventView_Button_Dimensions = 2132017584;
    public static int EditEventView_Picker = 2132017585;
    public static int EditEventView_TextAppearance = 2132017586;
    public static int EditEvent_Layout = 2132017587;
    public static int EditEvent_Layout_Dark = 2132017588;
    public static int EditSegmentLayout = 2132017589;
    public static int EditSegmentLayout_SpinnerItem = 2132017590;
    public static int Edit_Divider = 2132017570;
    public static int Edit_HeaderButton = 2132017571;
    public static int Edit_Text = 2132017572;
    public static int Edit_Text_CustomNotification = 2132017573;
    public static int Edit_Text_CustomNotification_Blue = 2132017574;
    public static int Edit_Text_CustomNotification_Title = 2132017575;
    public static int Edit_Text_DoneButton = 2132017576;
    public static int Edit_Text_Edit = 2132017577;
    public static int Material_Popup_Theme = 2132017612;
    public static int MinusButton = 2132017613;
    public static int MonthView_DayLabel = 2132017614;
    public static int MonthView_MiniMonthLabel = 2132017615;
    public static int MultiStateButton = 2132017616;
    public static int NoTitleText = 2132017618;
    public static int NotificationPrimaryText = 2132017619;
    public static int NotificationSecondaryText = 2132017620;
    public static int PageTitle = 2132017621;
    public static int Popup_Theme = 2132017668;
    public static int RecurrenceDayOfWeekStyle = 2132017702;
    public static int ResponseButton = 2132017703;
    public static int ResponseButton_Delete = 2132017704;
    public static int ResponsePrompt = 2132017705;
    public static int Snooze_Popup_Theme = 2132017787;
    public static int SpinnerButton = 2132017788;
    /**
     * Each TextAppearance name below is its own field with its own ID, so code must look up the
     * exact field it needs and cannot reach one name's ID from another's.
     */
    public static int TextAppearance = 2132017789;
    public static int TextAppearance_AgendaView_ValueLabel = 2132017790;

    public static int TextAppearance_Date_Range_Title = 2132017849;
    public static int TextAppearance_EditEvent = 2132017861;
    public static int TextAppearance_EditEventCalSpinner = 2132017862;
    public static int TextAppearance_EditEvent_Button = 2132017863;
    public static int TextAppearance_EditEvent_CalSpinnerValue = 2132017864;
    public static int TextAppearance_EditEvent_Label = 2132017865;
    public static int TextAppearance_EditEvent_LabelSmall = 2132017866;
    public static int TextAppearance_EditEvent_Small = 2132017867;
    public static int TextAppearance_EditEvent_Spinner = 2132017868;
    public static int TextAppearance_EditEvent_SpinnerButton = 2132017869;
    public static int TextAppearance_EditEvent_Value = 2132017870;
    public static int TextAppearance_EditEvent_homeTime = 2132017871;
    public static int TextAppearance_EventInfo_Label = 2132017872;
    public static int TextAppearance_MonthView_DayLabel = 2132017926;
    public static int TextAppearance_MonthView_MiniDayLabel = 2132017927;
    public static int TextAppearance_RecurrencePickerStyle = 2132017928;
    public static int TextAppearance_SelectCalendar_Name = 2132017929;
    /**
     * Theme_AppCompat_Translucent and Theme_MyApplication are plain fields like the rest, with no
     * link in this class to any library theme of a similar name.
     */
    public static int Theme_AppCompat_Translucent = 2132017957;
    public static int Theme_MyApplication = 2132018040;

    /**
     * The ToolBar values run in a block from 2132018156 to 2132018161, with one field per ID.
     */
    public static int ToolBarPopupTheme = 2132018156;
    public static int ToolBarPopupTheme_Light = 2132018157;
    public static int ToolBarTheme = 2132018158;
    public static int ToolBarThemeDark = 2132018159;
    public static int ToolBarTheme_Light = 2132018160;
    public static int TranslucentTheme = 2132018161;

    /**
     * The Widget names are not numbered in text order: WidgetDateStyle is 2132018541 while
     * Widget_Styled_ActionBar is 2132018539.
     */
    public static int WidgetDateStyle = 2132018541;
    public static int WidgetDayOfWeekStyle = 2132018542;
    public static int WidgetPreviewTheme = 2132018543;

    public static int Widget_Styled_ActionBar = 2132018539;
    /**
     * Names in lower camel case are fields like the others and get their IDs the same way, with no
     * special handling.
     */
    public static int actionOverflowButtonDarkStyle = 2132018544;
    public static int actionOverflowButtonStyle = 2132018545;
    public static int myCustomMenuTextApearance = 2132018561;

}
