/*
 * Holds a flat table of public int constants and nothing else: no methods, no state that changes,
 * and no initialization logic, so there is no call order to respect. Callers name a field and
 * receive a fixed number, and the class never reads its own values. The fields are grouped by name
 * prefix, and within most groups the numbers climb one at a time, yet declaration order and
 * numeric order do not always agree. Every value lies between 2131820546 and 2131821527, with
 * stretches of unused integers between some groups.
 */
package app.drawable;

/**
 * Each field is static final with a literal initializer, so it is a compile-time constant, and
 * javac copies the number into every class that reads it. A caller compiled against CardView
 * therefore carries 2131820729 itself, and changing a value here has no effect on that caller
 * until it is recompiled. For the same reason, reading a field does not trigger initialization of
 * this class. The fields may also serve as switch case labels, where two labels with equal values
 * are rejected at compile time. The largest value, 2131821527, is 15662120 below
 * Integer.MAX_VALUE, so adding more than that to it overflows to a negative int.
 */
public final class StyleIds {
    /**
     * The four values here run consecutively from 2131820551 to 2131820554 in declaration order. A
     * name's position in this run matches its number only because the literals were written that
     * way; nothing in Java derives one from the other.
     */
    public static final int Animation_DropDownUp = 2131820551;
    public static final int Animation_Material = 2131820552;
    public static final int Animation_Material_Dialog = 2131820553;
    public static final int Animation_VoiceActivity = 2131820554;
    /**
     * These two are numbered 2131820546 and 2131820547, below the four declared just above them,
     * so declaration order is not numeric order. Sorting the names alphabetically would not sort
     * them by value here either. The integers 2131820548 through 2131820550 are not assigned to
     * any field of this class.
     */
    public static final int AlertDialogTitleStyleDark = 2131820546;
    public static final int AlertDialogTitleStyleLight = 2131820547;
    /**
     * This value stands alone at 2131820609, and the next field jumps to 2131820713, a difference
     * of 104. The constants are therefore not a dense block from which a field's position could be
     * worked out by subtraction.
     */
    public static final int Base_TextAppearance_Widget_ActionBar_Title = 2131820609;
    public static final int Base_Widget_Design_AppBarLayout = 2131820713;
    /**
     * The base name and its Dark and Light variants take three consecutive values, 2131820729 to
     * 2131820731, with the unsuffixed name lowest.
     */
    public static final int CardView = 2131820729;
    public static final int CardView_Dark = 2131820730;
    public static final int CardView_Light = 2131820731;
    /**
     * Declaration in this group follows plain character order, where an uppercase letter sorts
     * before an underscore, so the Background names are declared before the _Material names.
     * Numerically it is the reverse. Traced through the six fields: DialogWindowTitle is
     * 2131820735, DialogWindowTitle_Material is 2131820736 and DialogWindowTitle_Material_Light is
     * 2131820737. Only then come DialogWindowTitleBackground at 2131820738 and its two variants at
     * 2131820739 and 2131820740.
     */
    public static final int DialogWindowTitle = 2131820735;
    public static final int DialogWindowTitleBackground = 2131820738;
    public static final int DialogWindowTitleBackground_Material = 2131820739;
    public static final int DialogWindowTitleBackground_Material_Light = 2131820740;
    public static final int DialogWindowTitle_Material = 2131820736;
    public static final int DialogWindowTitle_Material_Light = 2131820737;
    /**
     * This line begins a run of 62 declarations, ending at OPWidget_Toolbar, whose values span
     * 2131820747 to 2131820808, which is also 62 integers. The integers 2131820741 through
     * 2131820746, between the previous group and this one, are not used by this class.
     */
    public static final int OPAnimation_AppCompat_DropDownUp = 2131820747;
    public static final int OPAnimation_AppCompat_Tooltip = 2131820748;
    public static final int OPBase_Animation_AppCompat_Tooltip = 2131820749;
    public static final int OPBase_TextAppearance_AppCompat = 2131820750;
    public static final int OPBase_Widget_AppCompat_DrawerArrowToggle = 2131820751;
    public static final int OPBase_Widget_AppCompat_DrawerArrowToggle_Common = 2131820752;
    /**
     * OPPreference takes 2131820753. Its underscore-suffixed variants, declared further down from
     * OPPreference_Material onward, take 2131820754 to 2131820765, all before OPPreferenceActivity
     * at 2131820766. The numbers therefore keep each name next to its underscore variants, while
     * the declarations put longer names that merely share the prefix first.
     */
    public static final int OPPreference = 2131820753;
    public static final int OPPreferenceActivity = 2131820766;
    public static final int OPPreferenceActivity_Material = 2131820767;
    /**
     * This is a four-name example of the same split: OPPreferenceFragment is 2131820768 and
     * OPPreferenceFragment_Material is 2131820769, though the latter is declared after both list
     * names. OPPreferenceFragmentList is 2131820770 and OPPreferenceFragmentList_Material is
     * 2131820771.
     */
    public static final int OPPreferenceFragment = 2131820768;
    public static final int OPPreferenceFragmentList = 2131820770;
    public static final int OPPreferenceFragmentList_Material = 2131820771;
    public static final int OPPreferenceFragment_Material = 2131820769;
    /**
     * The header list and header panel names, each followed by its _Material variant, take
     * 2131820772 to 2131820775 in declaration order, because no underscore variant is declared out
     * of place among them.
     */
    public static final int OPPreferenceHeaderList = 2131820772;
    public static final int OPPreferenceHeaderList_Material = 2131820773;
    public static final int OPPreferenceHeaderPanel = 2131820774;
    public static final int OPPreferenceHeaderPanel_Material = 2131820775;
    /**
     * The four panel names run from 2131820776 to 2131820779 in declaration order, with the plain
     * name first and each _Dialog variant right after its parent.
     */
    public static final int OPPreferencePanel = 2131820776;
    public static final int OPPreferencePanel_Dialog = 2131820777;
    public static final int OPPreferencePanel_Material = 2131820778;
    public static final int OPPreferencePanel_Material_Dialog = 2131820779;
    /**
     * This block of twelve is declared after the activity, fragment, header and panel names, but
     * it holds the lower numbers 2131820754 to 2131820765. A reader scanning by value will find it
     * immediately after OPPreference.
     */
    public static final int OPPreference_Material = 2131820754;
    public static final int OPPreference_Material_Category = 2131820755;
    public static final int OPPreference_Material_CheckBoxPreference = 2131820756;
    public static final int OPPreference_Material_DialogPreference = 2131820757;
    public static final int OPPreference_Material_DialogPreference_EditTextPreference = 2131820758;
    public static final int OPPreference_Material_DialogPreference_SeekBarPreference = 2131820759;
    public static final int OPPreference_Material_DialogPreference_YesNoPreference = 2131820760;
    public static final int OPPreference_Material_Information = 2131820761;
    public static final int OPPreference_Material_PreferenceScreen = 2131820762;
    public static final int OPPreference_Material_RingtonePreference = 2131820763;
    public static final int OPPreference_Material_SeekBarPreference = 2131820764;
    public static final int OPPreference_Material_SwitchPreference = 2131820765;
    /**
     * These are four consecutive values, 2131820780 to 2131820783, with each PopupMenuItem variant
     * following its base name.
     */
    public static final int OPRtlOverlay_Widget_AppCompat_ActionBar_TitleItem = 2131820780;
    public static final int OPRtlOverlay_Widget_AppCompat_PopupMenuItem = 2131820781;
    public static final int OPRtlOverlay_Widget_AppCompat_PopupMenuItem_InternalGroup = 2131820782;
    public static final int OPRtlOverlay_Widget_AppCompat_PopupMenuItem_Text = 2131820783;
    /**
     * These are seventeen consecutive values, from 2131820784 to 2131820800, in declaration order.
     * If a new field were given a number already used by another, the two would be
     * indistinguishable to any caller comparing with == or switching on the value, and a switch
     * listing both would not compile.
     */
    public static final int OPTextAppearance_AppCompat_Tooltip = 2131820784;
    public static final int OPTextAppearance_Design_CollapsingToolbar_Expanded = 2131820785;
    public static final int OPTextAppearance_Large_Inverse_NumberPickerInputText = 2131820786;
    public static final int OPTextAppearance_Material_DatePicker_DateLabel = 2131820787;
    public static final int OPTextAppearance_Material_DatePicker_List_YearLabel = 2131820788;
    /**
     * The _Activated variant takes 2131820789, directly after its base at 2131820788 and before
     * the non-list YearLabel at 2131820790.
     */
    public static final int OPTextAppearance_Material_DatePicker_List_YearLabel_Activated = 2131820789;
    public static final int OPTextAppearance_Material_DatePicker_YearLabel = 2131820790;
    public static final int OPTextAppearance_Material_NumberPicker = 2131820791;
    public static final int OPTextAppearance_Material_TimePicker_AmPmLabel = 2131820792;
    public static final int OPTextAppearance_Material_TimePicker_InputField = 2131820793;
    public static final int OPTextAppearance_Material_TimePicker_InputFieldPrompt = 2131820794;
    public static final int OPTextAppearance_Material_TimePicker_InputFieldUnActive = 2131820795;
    public static final int OPTextAppearance_Material_TimePicker_InputHeader = 2131820796;
    public static final int OPTextAppearance_Material_TimePicker_PromptLabel = 2131820797;
    public static final int OPTextAppearance_Material_TimePicker_TimeLabel = 2131820798;
    public static final int OPTextAppearance_Material_TimePicker_TimeLabelUnActivated = 2131820799;
    public static final int OPTextAppearance_Material_TimePicker_TimeSeparator = 2131820800;
    /**
     * The OP run closes with eight consecutive values, 2131820801 to 2131820808. The next
     * declaration resumes at 2131820873, and the 64 values in between belong to the run declared
     * after this one.
     */
    public static final int OPTheme_AppCompat_CompactMenu = 2131820801;
    public static final int OPWidget_AppCompat_DrawerArrowToggle = 2131820802;
    public static final int OPWidget_AppCompat_ListView_Menu = 2131820803;
    public static final int OPWidget_Material_NumberPicker = 2131820804;
    public static final int OPWidget_Material_Toolbar = 2131820805;
    public static final int OPWidget_Material_Toolbar_Button_Navigation = 2131820806;
    public static final int OPWidget_NumberPicker = 2131820807;
    public static final int OPWidget_Toolbar = 2131820808;
    /**
     * These six names put a capital letter straight after their prefix, while the run below adds
     * an underscore after the same prefix. The underscore run holds 2131820809 to 2131820872 and
     * this run holds 2131820873 to 2131820878. Here too numeric order puts the underscore names
     * first, while declaration order puts them after.
     */
    public static final int OnePlusAlertDialog = 2131820873;
    public static final int OnePlusAlertDialog_Light = 2131820874;
    public static final int OnePlusAlertProgressDialog = 2131820875;
    public static final int OnePlusBottomNavigationViewStyle = 2131820876;
    public static final int OnePlusToast = 2131820877;
    /**
     * This value ends the block at 2131820878. The integer 2131820879 is not assigned to any field
     * here, and the next value in numeric order is 2131820880.
     */
    public static final int OnePlusToastLight = 2131820878;
    /**
     * These sixty-four declarations, ending at the Light Outline_Mini button, cover 2131820809 to
     * 2131820872, which is also 64 integers. Across this run each line's value is exactly one more
     * than the line before.
     */
    public static final int OnePlus_DeviceDefault_HintSearchView_Material = 2131820809;
    public static final int OnePlus_DeviceDefault_Preference_Material = 2131820810;
    public static final int OnePlus_DeviceDefault_Preference_Material_CheckBoxPreference = 2131820811;
    public static final int OnePlus_DeviceDefault_Preference_Material_DialogPreference = 2131820812;
    public static final int OnePlus_DeviceDefault_Preference_Material_DialogPreference_EditTextPreference = 2131820813;
    public static final int OnePlus_DeviceDefault_Preference_Material_DividerSwitchPreference = 2131820814;
    public static final int OnePlus_DeviceDefault_Preference_Material_PreferenceScreen = 2131820815;
    public static final int OnePlus_DeviceDefault_Preference_Material_RadioButtonPreference = 2131820816;
    public static final int OnePlus_DeviceDefault_Preference_Material_RingtonePreference = 2131820817;
    public static final int OnePlus_DeviceDefault_Preference_Material_SeekBarPreference = 2131820818;
    public static final int OnePlus_DeviceDefault_Preference_Material_SwitchPreference = 2131820819;
    /**
     * Six button variants take 2131820820 to 2131820825 in the order plain, Borderless,
     * Borderless_Mini, Mini, Outline, Outline_Mini. The same order reappears at 2131820859 to
     * 2131820865 without the DeviceDefault segment but with an AlertDialog variant inserted
     * second.
     */
    public static final int OnePlus_DeviceDefault_Widget_Material_Button = 2131820820;
    public static final int OnePlus_DeviceDefault_Widget_Material_Button_Borderless = 2131820821;
    public static final int OnePlus_DeviceDefault_Widget_Material_Button_Borderless_Mini = 2131820822;
    public static final int OnePlus_DeviceDefault_Widget_Material_Button_Mini = 2131820823;
    public static final int OnePlus_DeviceDefault_Widget_Material_Button_Outline = 2131820824;
    public static final int OnePlus_DeviceDefault_Widget_Material_Button_Outline_Mini = 2131820825;
    /**
     * The base preference name is 2131820826, and its CheckBox, Dialog, EditText and DividerSwitch
     * variants follow at 2131820827 to 2131820830.
     */
    public static final int OnePlus_Preference_Material = 2131820826;
    public static final int OnePlus_Preference_Material_CheckBoxPreference = 2131820827;
    public static final int OnePlus_Preference_Material_DialogPreference = 2131820828;
    public static final int OnePlus_Preference_Material_DialogPreference_EditTextPreference = 2131820829;
    public static final int OnePlus_Preference_Material_DividerSwitchPreference = 2131820830;
    /**
     * The Light variants sit in the middle of the non-Light names, at 2131820831 to 2131820840.
     * They fall between DividerSwitchPreference at 2131820830 and PreferenceScreen at 2131820841,
     * matching character order, where Light falls after DividerSwitchPreference and before
     * PreferenceScreen.
     */
    public static final int OnePlus_Preference_Material_Light = 2131820831;
    public static final int OnePlus_Preference_Material_Light_CheckBoxPreference = 2131820832;
    public static final int OnePlus_Preference_Material_Light_DialogPreference = 2131820833;
    public static final int OnePlus_Preference_Material_Light_DialogPreference_EditTextPreference = 2131820834;
    public static final int OnePlus_Preference_Material_Light_DividerSwitchPreference = 2131820835;
    public static final int OnePlus_Preference_Material_Light_PreferenceScreen = 2131820836;
    public static final int OnePlus_Preference_Material_Light_RadioButtonPreference = 2131820837;
    public static final int OnePlus_Preference_Material_Light_RingtonePreference = 2131820838;
    public static final int OnePlus_Preference_Material_Light_SeekBarPreference = 2131820839;
    public static final int OnePlus_Preference_Material_Light_SwitchPreference = 2131820840;
    public static final int OnePlus_Preference_Material_PreferenceScreen = 2131820841;
    public static final int OnePlus_Preference_Material_RadioButtonPreference = 2131820842;
    public static final int OnePlus_Preference_Material_RingtonePreference = 2131820843;
    public static final int OnePlus_Preference_Material_SeekBarPreference = 2131820844;
    public static final int OnePlus_Preference_Material_SwitchPreference = 2131820845;
    /**
     * Four button text appearances take 2131820846 to 2131820849: plain, then Light, then Raised,
     * then Raised Light.
     */
    public static final int OnePlus_TextAppearance_Material_Button = 2131820846;
    public static final int OnePlus_TextAppearance_Material_Light_Button = 2131820847;
    public static final int OnePlus_TextAppearance_Material_Raised_Button = 2131820848;
    public static final int OnePlus_TextAppearance_Material_Raised_Light_Button = 2131820849;
    /**
     * The values 2131820850 to 2131820853 go to the base name, its Dark variant, the Dark
     * PrivacyOnLine variant, and then the base's PrivacyOnLine variant. The two PrivacyOnLine
     * names are therefore not adjacent in value.
     */
    public static final int OnePlus_Theme_AboutPage = 2131820850;
    public static final int OnePlus_Theme_AboutPage_Dark = 2131820851;
    public static final int OnePlus_Theme_AboutPage_Dark_PrivacyOnLine = 2131820852;
    public static final int OnePlus_Theme_AboutPage_PrivacyOnLine = 2131820853;
    /**
     * This dialog picker name holds 2131820854 on its own, and the four floating action button and
     * snackbar names after it take 2131820855 to 2131820858.
     */
    public static final int OnePlus_Theme_DeviceDefault_Dialog_Picker = 2131820854;
    public static final int OnePlus_Widget_Design_FloatingActionButton = 2131820855;
    public static final int OnePlus_Widget_Design_RectangleFloatingActionButton = 2131820856;
    public static final int OnePlus_Widget_Design_Snackbar = 2131820857;
    public static final int OnePlus_Widget_Design_SwitchFloatingActionButton = 2131820858;
    /**
     * The Light button names below mirror these seven with a fixed offset of 7. Button at
     * 2131820859 pairs with Light_Button at 2131820866, down to Outline_Mini at 2131820865 against
     * Light_Button_Outline_Mini at 2131820872. That offset is a property of the literals as
     * written, not something the class enforces. Deriving a Light value by adding 7 would quietly
     * give a wrong constant if either list changed.
     */
    public static final int OnePlus_Widget_Material_Button = 2131820859;
    public static final int OnePlus_Widget_Material_Button_AlertDialog = 2131820860;
    public static final int OnePlus_Widget_Material_Button_Borderless = 2131820861;
    public static final int OnePlus_Widget_Material_Button_Borderless_Mini = 2131820862;
    public static final int OnePlus_Widget_Material_Button_Mini = 2131820863;
    public static final int OnePlus_Widget_Material_Button_Outline = 2131820864;
    public static final int OnePlus_Widget_Material_Button_Outline_Mini = 2131820865;
    public static final int OnePlus_Widget_Material_Light_Button = 2131820866;
    public static final int OnePlus_Widget_Material_Light_Button_AlertDialog = 2131820867;
    public static final int OnePlus_Widget_Material_Light_Button_Borderless = 2131820868;
    public static final int OnePlus_Widget_Material_Light_Button_Borderless_Mini = 2131820869;
    public static final int OnePlus_Widget_Material_Light_Button_Mini = 2131820870;
    public static final int OnePlus_Widget_Material_Light_Button_Outline = 2131820871;
    public static final int OnePlus_Widget_Material_Light_Button_Outline_Mini = 2131820872;
    /**
     * From here to the end of this group, the prefix differs from the previous run only in the
     * case of its fourth letter. Java identifiers are case-sensitive, so the two spellings are
     * separate names, but a case-insensitive search or rename would reach both runs. This run's
     * 375 declarations, ending at the popup animation name, cover 2131820880 to 2131821254, which
     * is also 375 integers.
     */
    public static final int Oneplus_Animation_Material_Dialog = 2131820880;
    public static final int Oneplus_Base_Widget_Design_OPTabLayout = 2131820881;
    /**
     * This prefixed trio takes 2131820882 to 2131820884 and is a separate set of fields from the
     * unprefixed CardView trio at 2131820729 to 2131820731. Picking one trio over the other
     * changes the number a caller receives.
     */
    public static final int Oneplus_CardView = 2131820882;
    public static final int Oneplus_CardView_Dark = 2131820883;
    public static final int Oneplus_CardView_Light = 2131820884;
    public static final int Oneplus_DeviceDefault_OPToast = 2131820885;
    /**
     * The Category name at 2131820886 is declared two lines lower, yet it is numbered between
     * OPToast at 2131820885 and PreferenceFragment_Material at 2131820887. This is the same
     * underscore-first ordering seen in the preference names earlier.
     */
    public static final int Oneplus_DeviceDefault_PreferenceFragment_Material = 2131820887;
    public static final int Oneplus_DeviceDefault_PreferenceFragmentList_Material = 2131820888;
    public static final int Oneplus_DeviceDefault_Preference_Material_Category = 2131820886;
    /**
     * The dialog, alert and picker themes take three consecutive values, 2131820889 to 2131820891.
     */
    public static final int Oneplus_DeviceDefault_Theme_Material_Dialog = 2131820889;
    public static final int Oneplus_DeviceDefault_Theme_Material_Dialog_Alert = 2131820890;
    public static final int Oneplus_DeviceDefault_Theme_Material_Dialog_Picker = 2131820891;
    /**
     * The sixteen DeviceDefault widget names take 2131820892 to 2131820907 in declaration order,
     * including the four CheckBox variants, which run Circle, Circle_Special, Special after the
     * plain one.
     */
    public static final int Oneplus_DeviceDefault_Widget_Material_ActionBar_Solid = 2131820892;
    public static final int Oneplus_DeviceDefault_Widget_Material_CompoundButton_CheckBox = 2131820893;
    public static final int Oneplus_DeviceDefault_Widget_Material_CompoundButton_CheckBox_Circle = 2131820894;
    public static final int Oneplus_DeviceDefault_Widget_Material_CompoundButton_CheckBox_Circle_Special = 2131820895;
    public static final int Oneplus_DeviceDefault_Widget_Material_CompoundButton_CheckBox_Special = 2131820896;
    public static final int Oneplus_DeviceDefault_Widget_Material_CompoundButton_RadioButton = 2131820897;
    public static final int Oneplus_DeviceDefault_Widget_Material_CompoundButton_Switch = 2131820898;
    public static final int Oneplus_DeviceDefault_Widget_Material_DatePicker = 2131820899;
    public static final int Oneplus_DeviceDefault_Widget_Material_EditText = 2131820900;
    public static final int Oneplus_DeviceDefault_Widget_Material_ImageCompoundButton_CheckBox = 2131820901;
    public static final int Oneplus_DeviceDefault_Widget_Material_ProgressBar = 2131820902;
    public static final int Oneplus_DeviceDefault_Widget_Material_ProgressBar_Horizontal = 2131820903;
    public static final int Oneplus_DeviceDefault_Widget_Material_ProgressBar_Large = 2131820904;
    public static final int Oneplus_DeviceDefault_Widget_Material_ProgressBar_Small = 2131820905;
    public static final int Oneplus_DeviceDefault_Widget_Material_SeekBar = 2131820906;
    public static final int Oneplus_DeviceDefault_Widget_Material_TimePicker = 2131820907;
    public static final int Oneplus_Preference_Material_Category = 2131820908;
    public static final int Oneplus_Preference_Material_Light_Category = 2131820909;
    public static final int Oneplus_PreferenceFragment_Material = 2131820910;
    public static final int Oneplus_PreferenceFragment_Material_Light = 2131820911;
    public static final int Oneplus_PreferenceFragmentList_Material = 2131820912;
    public static final int Oneplus_PreferenceFragmentList_Material_Light = 2131820913;
    public static final int Oneplus_TextAppearance_Design_Tab = 2131820914;
    public static final int Oneplus_TextAppearance_Material_Body1 = 2131820915;
    public static final int Oneplus_TextAppearance_Material_Light_NumberPickerDialog_Minute = 2131820916;
    public static final int Oneplus_TextAppearance_Material_Light_Widget_Calendar_Day = 2131820917;
    public static final int Oneplus_TextAppearance_Material_Light_Widget_Calendar_DayOfWeek = 2131820918;
    public static final int Oneplus_TextAppearance_Material_Light_Widget_Calendar_Month = 2131820919;
    public static final int Oneplus_TextAppearance_Material_Light_Widget_TabWidget = 2131820920;
    public static final int Oneplus_TextAppearance_Material_Menu = 2131820921;
    public static final int Oneplus_TextAppearance_Material_Menu_Dark = 2131820922;
    public static final int Oneplus_TextAppearance_Material_Menu_Light = 2131820923;
    public static final int Oneplus_TextAppearance_Material_NumberPickerDialog_Minute = 2131820924;
    public static final int Oneplus_TextAppearance_Material_Widget_ActionBar_Subtitle = 2131820925;
    public static final int Oneplus_TextAppearance_Material_Widget_ActionBar_Title = 2131820926;
    public static final int Oneplus_TextAppearance_Material_Widget_Calendar_Day = 2131820927;
    public static final int Oneplus_TextAppearance_Material_Widget_Calendar_DayOfWeek = 2131820928;
    public static final int Oneplus_TextAppearance_Material_Widget_Calendar_Month = 2131820929;
    public static final int Oneplus_TextAppearance_Material_Widget_PopupMenu_Header = 2131820930;
    public static final int Oneplus_TextAppearance_Material_Widget_TabWidget = 2131820931;
    public static final int Oneplus_TextAppearance_Toast = 2131820932;
    /**
     * In this theme family, the base is 2131820933, and BaseDialog, CompactMenu, DarkActionBar and
     * Dialog follow at 2131820934 to 2131820937. The Dialog_ variants declared below
     * DialogWhenLarge take 2131820938 to 2131820946, so DialogWhenLarge, although declared first,
     * holds 2131820947.
     */
    public static final int Oneplus_Theme_DeviceDefault = 2131820933;
    public static final int Oneplus_Theme_DeviceDefault_BaseDialog = 2131820934;
    public static final int Oneplus_Theme_DeviceDefault_CompactMenu = 2131820935;
    public static final int Oneplus_Theme_DeviceDefault_DarkActionBar = 2131820936;
    public static final int Oneplus_Theme_DeviceDefault_Dialog = 2131820937;
    public static final int Oneplus_Theme_DeviceDefault_DialogWhenLarge = 2131820947;
    public static final int Oneplus_Theme_DeviceDefault_DialogWhenLarge_DarkActionBar = 2131820948;
    public static final int Oneplus_Theme_DeviceDefault_DialogWhenLarge_NoActionBar = 2131820949;
    public static final int Oneplus_Theme_DeviceDefault_Dialog_Alert = 2131820938;
    public static final int Oneplus_Theme_DeviceDefault_Dialog_BaseAlert = 2131820939;
    public static final int Oneplus_Theme_DeviceDefault_Dialog_FixedSize = 2131820940;
    public static final int Oneplus_Theme_DeviceDefault_Dialog_MinWidth = 2131820941;
    public static final int Oneplus_Theme_DeviceDefault_Dialog_NoActionBar = 2131820942;
    public static final int Oneplus_Theme_DeviceDefault_Dialog_NoActionBar_FixedSize = 2131820943;
    public static final int Oneplus_Theme_DeviceDefault_Dialog_NoActionBar_MinWidth = 2131820944;
    public static final int Oneplus_Theme_DeviceDefault_Dialog_NoFrame = 2131820945;
    public static final int Oneplus_Theme_DeviceDefault_Dialog_Presentation = 2131820946;
    /**
     * InputMethod through Panel, SearchBar and the first Settings names continue consecutively
     * from 2131820950, with declaration and numeric order in step until the Settings dialog names.
     */
    public static final int Oneplus_Theme_DeviceDefault_InputMethod = 2131820950;
    public static final int Oneplus_Theme_DeviceDefault_LightStatusBar = 2131820951;
    public static final int Oneplus_Theme_DeviceDefault_NoActionBar = 2131820952;
    public static final int Oneplus_Theme_DeviceDefault_NoActionBar_Fullscreen = 2131820953;
    public static final int Oneplus_Theme_DeviceDefault_NoActionBar_Overscan = 2131820954;
    public static final int Oneplus_Theme_DeviceDefault_NoActionBar_TranslucentDecor = 2131820955;
    public static final int Oneplus_Theme_DeviceDefault_Panel = 2131820956;
    public static final int Oneplus_Theme_DeviceDefault_SearchBar = 2131820957;
    /**
     * Settings repeats the Dialog and DialogWhenLarge split on a smaller scale. Settings_Dialog is
     * 2131820961, its Alert, BaseAlert and Presentation variants are 2131820962 to 2131820964, and
     * Settings_DialogWhenLarge and its NoActionBar variant are 2131820965 and 2131820966, even
     * though the two DialogWhenLarge names are declared first.
     */
    public static final int Oneplus_Theme_DeviceDefault_Settings = 2131820958;
    public static final int Oneplus_Theme_DeviceDefault_Settings_BaseDialog = 2131820959;
    public static final int Oneplus_Theme_DeviceDefault_Settings_CompactMenu = 2131820960;
    public static final int Oneplus_Theme_DeviceDefault_Settings_Dialog = 2131820961;
    public static final int Oneplus_Theme_DeviceDefault_Settings_DialogWhenLarge = 2131820965;
    public static final int Oneplus_Theme_DeviceDefault_Settings_DialogWhenLarge_NoActionBar = 2131820966;
    public static final int Oneplus_Theme_DeviceDefault_Settings_Dialog_Alert = 2131820962;
    public static final int Oneplus_Theme_DeviceDefault_Settings_Dialog_BaseAlert = 2131820963;
    public static final int Oneplus_Theme_DeviceDefault_Settings_Dialog_Presentation = 2131820964;
    public static final int Oneplus_Theme_DeviceDefault_Settings_NoActionBar = 2131820967;
    public static final int Oneplus_Theme_DeviceDefault_Settings_SearchBar = 2131820968;
    /**
     * The closing names of this theme family, Voice, VoiceInteractionSession, Wallpaper and
     * Wallpaper_NoTitleBar, take 2131820969 to 2131820972.
     */
    public static final int Oneplus_Theme_DeviceDefault_Voice = 2131820969;
    public static final int Oneplus_Theme_DeviceDefault_VoiceInteractionSession = 2131820970;
    public static final int Oneplus_Theme_DeviceDefault_Wallpaper = 2131820971;
    public static final int Oneplus_Theme_DeviceDefault_Wallpaper_NoTitleBar = 2131820972;
    /**
     * The base Material theme is 2131820973. Each color declared with it comes as a TypeA and
     * TypeB pair on consecutive values, TypeA first, for example Amber at 2131820974 and
     * 2131820975.
     */
    public static final int Oneplus_Theme_Material = 2131820973;
    public static final int Oneplus_Theme_Material_AmberTypeA = 2131820974;
    public static final int Oneplus_Theme_Material_AmberTypeB = 2131820975;
    /**
     * BaseDialog at 2131820976 sits between the Amber and BlueGrey pairs, and CompactMenu at
     * 2131820983 sits between Brown and Cyan. Non-color names are interleaved with the color pairs
     * in character order rather than grouped apart.
     */
    public static final int Oneplus_Theme_Material_BaseDialog = 2131820976;
    public static final int Oneplus_Theme_Material_BlueGreyTypeA = 2131820977;
    public static final int Oneplus_Theme_Material_BlueGreyTypeB = 2131820978;
    public static final int Oneplus_Theme_Material_BlueTypeA = 2131820979;
    public static final int Oneplus_Theme_Material_BlueTypeB = 2131820980;
    public static final int Oneplus_Theme_Material_BrownTypeA = 2131820981;
    public static final int Oneplus_Theme_Material_BrownTypeB = 2131820982;
    public static final int Oneplus_Theme_Material_CompactMenu = 2131820983;
    public static final int Oneplus_Theme_Material_CyanTypeA = 2131820984;
    public static final int Oneplus_Theme_Material_CyanTypeB = 2131820985;
    public static final int Oneplus_Theme_Material_DarkActionBar = 2131820986;
    public static final int Oneplus_Theme_Material_DeepOrangeTypeA = 2131820987;
    public static final int Oneplus_Theme_Material_DeepOrangeTypeB = 2131820988;
    public static final int Oneplus_Theme_Material_DeepPurpleTypeA = 2131820989;
    public static final int Oneplus_Theme_Material_DeepPurpleTypeB = 2131820990;
    /**
     * Dialog is 2131820991 and its underscore variants are 2131820992 to 2131821001.
     * DialogWhenLarge and its two variants, declared before them, follow at 2131821002 to
     * 2131821004.
     */
    public static final int Oneplus_Theme_Material_Dialog = 2131820991;
    public static final int Oneplus_Theme_Material_DialogWhenLarge = 2131821002;
    public static final int Oneplus_Theme_Material_DialogWhenLarge_DarkActionBar = 2131821003;
    public static final int Oneplus_Theme_Material_DialogWhenLarge_NoActionBar = 2131821004;
    public static final int Oneplus_Theme_Material_Dialog_Alert = 2131820992;
    public static final int Oneplus_Theme_Material_Dialog_BaseAlert = 2131820993;
    public static final int Oneplus_Theme_Material_Dialog_FixedSize = 2131820994;
    public static final int Oneplus_Theme_Material_Dialog_MinWidth = 2131820995;
    public static final int Oneplus_Theme_Material_Dialog_NoActionBar = 2131820996;
    public static final int Oneplus_Theme_Material_Dialog_NoActionBar_FixedSize = 2131820997;
    public static final int Oneplus_Theme_Material_Dialog_NoActionBar_MinWidth = 2131820998;
    public static final int Oneplus_Theme_Material_Dialog_NoFrame = 2131820999;
    public static final int Oneplus_Theme_Material_Dialog_Picker = 2131821000;
    public static final int Oneplus_Theme_Material_Dialog_Presentation = 2131821001;
    public static final int Oneplus_Theme_Material_GreenTypeA = 2131821005;
    public static final int Oneplus_Theme_Material_GreenTypeB = 2131821006;
    public static final int Oneplus_Theme_Material_GreyTypeA = 2131821007;
    public static final int Oneplus_Theme_Material_GreyTypeB = 2131821008;
    public static final int Oneplus_Theme_Material_IndigoTypeA = 2131821009;
    public static final int Oneplus_Theme_Material_IndigoTypeB = 2131821010;
    /**
     * InputMethod is 2131821011 and its FromDark variant is 2131821012, the first of several base
     * and FromDark pairs on adjacent values.
     */
    public static final int Oneplus_Theme_Material_InputMethod = 2131821011;
    public static final int Oneplus_Theme_Material_InputMethod_FromDark = 2131821012;
    /**
     * The Light theme is 2131821013. The 104 Light_ names declared further down, from
     * Light_AmberTypeA to Light_YellowTypeB, fill 2131821014 to 2131821117, the block right after
     * it. The LightBlue, LightGreen and LightStatusBar names declared between them come
     * afterwards, at 2131821118 to 2131821122.
     */
    public static final int Oneplus_Theme_Material_Light = 2131821013;
    /**
     * Material_LightBlueTypeA is 2131821118, while Material_Light_LightBlueTypeA is 2131821089.
     * The two names differ only by an underscore, so a one-character slip in a caller selects a
     * different constant.
     */
    public static final int Oneplus_Theme_Material_LightBlueTypeA = 2131821118;
    public static final int Oneplus_Theme_Material_LightBlueTypeB = 2131821119;
    public static final int Oneplus_Theme_Material_LightGreenTypeA = 2131821120;
    public static final int Oneplus_Theme_Material_LightGreenTypeB = 2131821121;
    public static final int Oneplus_Theme_Material_LightStatusBar = 2131821122;
    public static final int Oneplus_Theme_Material_Light_AmberTypeA = 2131821014;
    public static final int Oneplus_Theme_Material_Light_AmberTypeB = 2131821015;
    public static final int Oneplus_Theme_Material_Light_BaseDialog = 2131821016;
    public static final int Oneplus_Theme_Material_Light_BlueGreyTypeA = 2131821017;
    public static final int Oneplus_Theme_Material_Light_BlueGreyTypeB = 2131821018;
    public static final int Oneplus_Theme_Material_Light_BlueTypeA = 2131821019;
    public static final int Oneplus_Theme_Material_Light_BlueTypeB = 2131821020;
    public static final int Oneplus_Theme_Material_Light_BrownTypeA = 2131821021;
    public static final int Oneplus_Theme_Material_Light_BrownTypeB = 2131821022;
    public static final int Oneplus_Theme_Material_Light_CompactMenu = 2131821023;
    public static final int Oneplus_Theme_Material_Light_CyanTypeA = 2131821024;
    public static final int Oneplus_Theme_Material_Light_CyanTypeB = 2131821025;
    public static final int Oneplus_Theme_Material_Light_DarkActionBar = 2131821026;
    /**
     * Nineteen colors, each as a TypeA and TypeB pair, give 38 consecutive values from 2131821027
     * to 2131821064. They are the same nineteen colors, in the same order, as the plain Light
     * color pairs.
     */
    public static final int Oneplus_Theme_Material_Light_DarkActionBar_AmberTypeA = 2131821027;
    public static final int Oneplus_Theme_Material_Light_DarkActionBar_AmberTypeB = 2131821028;
    public static final int Oneplus_Theme_Material_Light_DarkActionBar_BlueGreyTypeA = 2131821029;
    public static final int Oneplus_Theme_Material_Light_DarkActionBar_BlueGreyTypeB = 2131821030;
    public static final int Oneplus_Theme_Material_Light_DarkActionBar_BlueTypeA = 2131821031;
    public static final int Oneplus_Theme_Material_Light_DarkActionBar_BlueTypeB = 2131821032;
    public static final int Oneplus_Theme_Material_Light_DarkActionBar_BrownTypeA = 2131821033;
    public static final int Oneplus_Theme_Material_Light_DarkActionBar_BrownTypeB = 2131821034;
    public static final int Oneplus_Theme_Material_Light_DarkActionBar_CyanTypeA = 2131821035;
    public static final int Oneplus_Theme_Material_Light_DarkActionBar_CyanTypeB = 2131821036;
    public static final int Oneplus_Theme_Material_Light_DarkActionBar_DeepOrangeTypeA = 2131821037;
    public static final int Oneplus_Theme_Material_Light_DarkActionBar_DeepOrangeTypeB = 2131821038;
    public static final int Oneplus_Theme_Material_Light_DarkActionBar_DeepPurpleTypeA = 2131821039;
    public static final int Oneplus_Theme_Material_Light_DarkActionBar_DeepPurpleTypeB = 2131821040;
    public static final int Oneplus_Theme_Material_Light_DarkActionBar_GreenTypeA = 2131821041;
    public static final int Oneplus_Theme_Material_Light_DarkActionBar_GreenTypeB = 2131821042;
    public static final int Oneplus_Theme_Material_Light_DarkActionBar_GreyTypeA = 2131821043;
    public static final int Oneplus_Theme_Material_Light_DarkActionBar_GreyTypeB = 2131821044;
    public static final int Oneplus_Theme_Material_Light_DarkActionBar_IndigoTypeA = 2131821045;
    public static final int Oneplus_Theme_Material_Light_DarkActionBar_IndigoTypeB = 2131821046;
    public static final int Oneplus_Theme_Material_Light_DarkActionBar_LightBlueTypeA = 2131821047;
    public static final int Oneplus_Theme_Material_Light_DarkActionBar_LightBlueTypeB = 2131821048;
    public static final int Oneplus_Theme_Material_Light_DarkActionBar_LightGreenTypeA = 2131821049;
    public static final int Oneplus_Theme_Material_Light_DarkActionBar_LightGreenTypeB = 2131821050;
    public static final int Oneplus_Theme_Material_Light_DarkActionBar_LimeTypeA = 2131821051;
    public static final int Oneplus_Theme_Material_Light_DarkActionBar_LimeTypeB = 2131821052;
    public static final int Oneplus_Theme_Material_Light_DarkActionBar_OrangeTypeA = 2131821053;
    public static final int Oneplus_Theme_Material_Light_DarkActionBar_OrangeTypeB = 2131821054;
    public static final int Oneplus_Theme_Material_Light_DarkActionBar_PinkTypeA = 2131821055;
    public static final int Oneplus_Theme_Material_Light_DarkActionBar_PinkTypeB = 2131821056;
    public static final int Oneplus_Theme_Material_Light_DarkActionBar_PurpleTypeA = 2131821057;
    public static final int Oneplus_Theme_Material_Light_DarkActionBar_PurpleTypeB = 2131821058;
    public static final int Oneplus_Theme_Material_Light_DarkActionBar_RedTypeA = 2131821059;
    public static final int Oneplus_Theme_Material_Light_DarkActionBar_RedTypeB = 2131821060;
    public static final int Oneplus_Theme_Material_Light_DarkActionBar_TealTypeA = 2131821061;
    public static final int Oneplus_Theme_Material_Light_DarkActionBar_TealTypeB = 2131821062;
    public static final int Oneplus_Theme_Material_Light_DarkActionBar_YellowTypeA = 2131821063;
    public static final int Oneplus_Theme_Material_Light_DarkActionBar_YellowTypeB = 2131821064;
    public static final int Oneplus_Theme_Material_Light_DeepOrangeTypeA = 2131821065;
    public static final int Oneplus_Theme_Material_Light_DeepOrangeTypeB = 2131821066;
    public static final int Oneplus_Theme_Material_Light_DeepPurpleTypeA = 2131821067;
    public static final int Oneplus_Theme_Material_Light_DeepPurpleTypeB = 2131821068;
    /**
     * Light_Dialog is 2131821069 and its ten underscore variants are 2131821070 to 2131821079. The
     * three DialogWhenLarge names, declared above those variants, hold 2131821080 to 2131821082.
     */
    public static final int Oneplus_Theme_Material_Light_Dialog = 2131821069;
    public static final int Oneplus_Theme_Material_Light_DialogWhenLarge = 2131821080;
    public static final int Oneplus_Theme_Material_Light_DialogWhenLarge_DarkActionBar = 2131821081;
    public static final int Oneplus_Theme_Material_Light_DialogWhenLarge_NoActionBar = 2131821082;
    public static final int Oneplus_Theme_Material_Light_Dialog_Alert = 2131821070;
    public static final int Oneplus_Theme_Material_Light_Dialog_BaseAlert = 2131821071;
    public static final int Oneplus_Theme_Material_Light_Dialog_FixedSize = 2131821072;
    public static final int Oneplus_Theme_Material_Light_Dialog_MinWidth = 2131821073;
    public static final int Oneplus_Theme_Material_Light_Dialog_NoActionBar = 2131821074;
    public static final int Oneplus_Theme_Material_Light_Dialog_NoActionBar_FixedSize = 2131821075;
    public static final int Oneplus_Theme_Material_Light_Dialog_NoActionBar_MinWidth = 2131821076;
    public static final int Oneplus_Theme_Material_Light_Dialog_NoFrame = 2131821077;
    public static final int Oneplus_Theme_Material_Light_Dialog_Picker = 2131821078;
    public static final int Oneplus_Theme_Material_Light_Dialog_Presentation = 2131821079;
    public static final int Oneplus_Theme_Material_Light_GreenTypeA = 2131821083;
    public static final int Oneplus_Theme_Material_Light_GreenTypeB = 2131821084;
    public static final int Oneplus_Theme_Material_Light_GreyTypeA = 2131821085;
    public static final int Oneplus_Theme_Material_Light_GreyTypeB = 2131821086;
    public static final int Oneplus_Theme_Material_Light_IndigoTypeA = 2131821087;
    public static final int Oneplus_Theme_Material_Light_IndigoTypeB = 2131821088;
    public static final int Oneplus_Theme_Material_Light_LightBlueTypeA = 2131821089;
    public static final int Oneplus_Theme_Material_Light_LightBlueTypeB = 2131821090;
    public static final int Oneplus_Theme_Material_Light_LightGreenTypeA = 2131821091;
    public static final int Oneplus_Theme_Material_Light_LightGreenTypeB = 2131821092;
    /**
     * Light_LightStatusBar at 2131821093 and Material_LightStatusBar at 2131821122 differ only by
     * the Light_ segment and hold different values, so swapping one for the other changes the
     * constant a caller receives.
     */
    public static final int Oneplus_Theme_Material_Light_LightStatusBar = 2131821093;
    public static final int Oneplus_Theme_Material_Light_LimeTypeA = 2131821094;
    public static final int Oneplus_Theme_Material_Light_LimeTypeB = 2131821095;
    /**
     * The NoActionBar name and its Fullscreen, Overscan and TranslucentDecor variants take four
     * consecutive values, 2131821096 to 2131821099.
     */
    public static final int Oneplus_Theme_Material_Light_NoActionBar = 2131821096;
    public static final int Oneplus_Theme_Material_Light_NoActionBar_Fullscreen = 2131821097;
    public static final int Oneplus_Theme_Material_Light_NoActionBar_Overscan = 2131821098;
    public static final int Oneplus_Theme_Material_Light_NoActionBar_TranslucentDecor = 2131821099;
    public static final int Oneplus_Theme_Material_Light_OrangeTypeA = 2131821100;
    public static final int Oneplus_Theme_Material_Light_OrangeTypeB = 2131821101;
    public static final int Oneplus_Theme_Material_Light_Panel = 2131821102;
    public static final int Oneplus_Theme_Material_Light_PinkTypeA = 2131821103;
    public static final int Oneplus_Theme_Material_Light_PinkTypeB = 2131821104;
    public static final int Oneplus_Theme_Material_Light_PurpleTypeA = 2131821105;
    public static final int Oneplus_Theme_Material_Light_PurpleTypeB = 2131821106;
    public static final int Oneplus_Theme_Material_Light_RedTypeA = 2131821107;
    public static final int Oneplus_Theme_Material_Light_RedTypeB = 2131821108;
    public static final int Oneplus_Theme_Material_Light_SearchBar = 2131821109;
    public static final int Oneplus_Theme_Material_Light_TealTypeA = 2131821110;
    public static final int Oneplus_Theme_Material_Light_TealTypeB = 2131821111;
    public static final int Oneplus_Theme_Material_Light_TypeB = 2131821112;
    public static final int Oneplus_Theme_Material_Light_Voice = 2131821113;
    public static final int Oneplus_Theme_Material_Light_Wallpaper = 2131821114;
    public static final int Oneplus_Theme_Material_Light_Wallpaper_NoTitleBar = 2131821115;
    public static final int Oneplus_Theme_Material_Light_YellowTypeA = 2131821116;
    public static final int Oneplus_Theme_Material_Light_YellowTypeB = 2131821117;
    /**
     * After the Light block, the non-Light names resume at 2131821123 with Lime, and NoActionBar
     * and its three variants follow at 2131821125 to 2131821128, mirroring the Light set.
     */
    public static final int Oneplus_Theme_Material_LimeTypeA = 2131821123;
    public static final int Oneplus_Theme_Material_LimeTypeB = 2131821124;
    public static final int Oneplus_Theme_Material_NoActionBar = 2131821125;
    public static final int Oneplus_Theme_Material_NoActionBar_Fullscreen = 2131821126;
    public static final int Oneplus_Theme_Material_NoActionBar_Overscan = 2131821127;
    public static final int Oneplus_Theme_Material_NoActionBar_TranslucentDecor = 2131821128;
    public static final int Oneplus_Theme_Material_OrangeTypeA = 2131821129;
    public static final int Oneplus_Theme_Material_OrangeTypeB = 2131821130;
    public static final int Oneplus_Theme_Material_Panel = 2131821131;
    public static final int Oneplus_Theme_Material_PinkTypeA = 2131821132;
    public static final int Oneplus_Theme_Material_PinkTypeB = 2131821133;
    public static final int Oneplus_Theme_Material_PurpleTypeA = 2131821134;
    public static final int Oneplus_Theme_Material_PurpleTypeB = 2131821135;
    public static final int Oneplus_Theme_Material_RedTypeA = 2131821136;
    public static final int Oneplus_Theme_Material_RedTypeB = 2131821137;
    public static final int Oneplus_Theme_Material_SearchBar = 2131821138;
    /**
     * In the Settings family each FromDark name is usually numbered right after its base. For
     * example, BaseDialog is 2131821140 with FromDark at 2131821141, and CompactMenu is 2131821142
     * with FromDark at 2131821143.
     */
    public static final int Oneplus_Theme_Material_Settings = 2131821139;
    public static final int Oneplus_Theme_Material_Settings_BaseDialog = 2131821140;
    public static final int Oneplus_Theme_Material_Settings_BaseDialog_FromDark = 2131821141;
    public static final int Oneplus_Theme_Material_Settings_CompactMenu = 2131821142;
    public static final int Oneplus_Theme_Material_Settings_CompactMenu_FromDark = 2131821143;
    /**
     * Settings_Dialog at 2131821144 and Settings_Dialog_FromDark at 2131821149 are five apart,
     * because the Alert, Alert_FromDark, BaseAlert and BaseAlert_FromDark names take the values in
     * between. A FromDark value therefore cannot in general be found by adding one to its base.
     */
    public static final int Oneplus_Theme_Material_Settings_Dialog = 2131821144;
    public static final int Oneplus_Theme_Material_Settings_DialogWhenLarge = 2131821152;
    public static final int Oneplus_Theme_Material_Settings_DialogWhenLarge_FromDark = 2131821153;
    public static final int Oneplus_Theme_Material_Settings_DialogWhenLarge_NoActionBar = 2131821154;
    public static final int Oneplus_Theme_Material_Settings_DialogWhenLarge_NoActionBar_FromDark = 2131821155;
    public static final int Oneplus_Theme_Material_Settings_Dialog_Alert = 2131821145;
    public static final int Oneplus_Theme_Material_Settings_Dialog_Alert_FromDark = 2131821146;
    public static final int Oneplus_Theme_Material_Settings_Dialog_BaseAlert = 2131821147;
    public static final int Oneplus_Theme_Material_Settings_Dialog_BaseAlert_FromDark = 2131821148;
    public static final int Oneplus_Theme_Material_Settings_Dialog_FromDark = 2131821149;
    /**
     * Presentation at 2131821150 and its FromDark variant at 2131821151 are adjacent. The four
     * DialogWhenLarge names declared above hold 2131821152 to 2131821155.
     */
    public static final int Oneplus_Theme_Material_Settings_Dialog_Presentation = 2131821150;
    public static final int Oneplus_Theme_Material_Settings_Dialog_Presentation_FromDark = 2131821151;
    public static final int Oneplus_Theme_Material_Settings_NoActionBar = 2131821156;
    public static final int Oneplus_Theme_Material_Settings_NoActionBar_FromDark = 2131821157;
    public static final int Oneplus_Theme_Material_Settings_SearchBar = 2131821158;
    public static final int Oneplus_Theme_Material_Settings_SearchBar_FromDark = 2131821159;
    public static final int Oneplus_Theme_Material_TealTypeA = 2131821160;
    public static final int Oneplus_Theme_Material_TealTypeB = 2131821161;
    public static final int Oneplus_Theme_Material_TypeB = 2131821162;
    public static final int Oneplus_Theme_Material_Voice = 2131821163;
    /**
     * VoiceInteractionSession and its FromDark variant take 2131821164 and 2131821165, and
     * Wallpaper and Wallpaper_NoTitleBar follow at 2131821166 and 2131821167.
     */
    public static final int Oneplus_Theme_Material_VoiceInteractionSession = 2131821164;
    public static final int Oneplus_Theme_Material_VoiceInteractionSession_FromDark = 2131821165;
    public static final int Oneplus_Theme_Material_Wallpaper = 2131821166;
    public static final int Oneplus_Theme_Material_Wallpaper_NoTitleBar = 2131821167;
    public static final int Oneplus_Theme_Material_YellowTypeA = 2131821168;
    public static final int Oneplus_Theme_Material_YellowTypeB = 2131821169;
    /**
     * The Resolver pair is 2131821170 and 2131821171, with the Light variant second.
     */
    public static final int Oneplus_Theme_Resolver = 2131821170;
    public static final int Oneplus_Theme_Resolver_Light = 2131821171;
    /**
     * Eight consecutive values, 2131821172 to 2131821179: the base overlay, then Material, then
     * Material's ActionBar, Dark, Dark_ActionBar, Dialog and Dialog_Alert variants, and finally
     * Light.
     */
    public static final int Oneplus_ThemeOverlay = 2131821172;
    public static final int Oneplus_ThemeOverlay_Material = 2131821173;
    public static final int Oneplus_ThemeOverlay_Material_ActionBar = 2131821174;
    public static final int Oneplus_ThemeOverlay_Material_Dark = 2131821175;
    public static final int Oneplus_ThemeOverlay_Material_Dark_ActionBar = 2131821176;
    public static final int Oneplus_ThemeOverlay_Material_Dialog = 2131821177;
    public static final int Oneplus_ThemeOverlay_Material_Dialog_Alert = 2131821178;
    public static final int Oneplus_ThemeOverlay_Material_Light = 2131821179;
    /**
     * Five consecutive values, 2131821180 to 2131821184: the plain name, then Dark and
     * Dark_WithShadow, then Light and Light_WithShadow.
     */
    public static final int Oneplus_Widget_Desgin_HintSearchView = 2131821180;
    public static final int Oneplus_Widget_Desgin_HintSearchView_Dark = 2131821181;
    public static final int Oneplus_Widget_Desgin_HintSearchView_Dark_WithShadow = 2131821182;
    public static final int Oneplus_Widget_Desgin_HintSearchView_Light = 2131821183;
    public static final int Oneplus_Widget_Desgin_HintSearchView_Light_WithShadow = 2131821184;
    public static final int Oneplus_Widget_Design_OPTabLayout = 2131821185;
    /**
     * The Widget_Material names, through Toolbar_Button_Navigation, take 2131821186 to 2131821250,
     * one per line and in declaration order, 65 values for 65 names.
     */
    public static final int Oneplus_Widget_Material_ActionBar = 2131821186;
    public static final int Oneplus_Widget_Material_ActionBar_Solid = 2131821187;
    public static final int Oneplus_Widget_Material_ActionBar_TabBar = 2131821188;
    public static final int Oneplus_Widget_Material_ActionBar_TabText = 2131821189;
    public static final int Oneplus_Widget_Material_ActionBar_TabView = 2131821190;
    public static final int Oneplus_Widget_Material_ActionButton = 2131821191;
    public static final int Oneplus_Widget_Material_ActionButton_CloseMode = 2131821192;
    public static final int Oneplus_Widget_Material_ActionButton_Overflow = 2131821193;
    public static final int Oneplus_Widget_Material_ActionMode = 2131821194;
    public static final int Oneplus_Widget_Material_ActionMode_Light = 2131821195;
    public static final int Oneplus_Widget_Material_CalendarView = 2131821196;
    public static final int Oneplus_Widget_Material_CompoundButton_CheckBox = 2131821197;
    public static final int Oneplus_Widget_Material_CompoundButton_CheckBox_Circle = 2131821198;
    public static final int Oneplus_Widget_Material_CompoundButton_CheckBox_Circle_Special = 2131821199;
    public static final int Oneplus_Widget_Material_CompoundButton_CheckBox_Special = 2131821200;
    public static final int Oneplus_Widget_Material_CompoundButton_RadioButton = 2131821201;
    public static final int Oneplus_Widget_Material_CompoundButton_Switch = 2131821202;
    public static final int Oneplus_Widget_Material_DatePicker = 2131821203;
    public static final int Oneplus_Widget_Material_DropDownItem_Spinner = 2131821204;
    public static final int Oneplus_Widget_Material_EditText = 2131821205;
    public static final int Oneplus_Widget_Material_ImageCompoundButton_CheckBox = 2131821206;
    public static final int Oneplus_Widget_Material_Item_Spinner = 2131821207;
    /**
     * The 26 Light names, declared between Item_Spinner at 2131821207 and ListView at 2131821234,
     * take 2131821208 to 2131821233. This keeps declaration and numeric order in step across the
     * whole widget run.
     */
    public static final int Oneplus_Widget_Material_Light_ActionBar = 2131821208;
    public static final int Oneplus_Widget_Material_Light_ActionBar_Solid = 2131821209;
    public static final int Oneplus_Widget_Material_Light_ActionBar_TabBar = 2131821210;
    public static final int Oneplus_Widget_Material_Light_ActionBar_TabText = 2131821211;
    public static final int Oneplus_Widget_Material_Light_ActionBar_TabView = 2131821212;
    public static final int Oneplus_Widget_Material_Light_ActionButton_CloseMode = 2131821213;
    public static final int Oneplus_Widget_Material_Light_CalendarView = 2131821214;
    public static final int Oneplus_Widget_Material_Light_CompoundButton_CheckBox = 2131821215;
    public static final int Oneplus_Widget_Material_Light_CompoundButton_CheckBox_Circle = 2131821216;
    public static final int Oneplus_Widget_Material_Light_CompoundButton_CheckBox_Circle_Special = 2131821217;
    public static final int Oneplus_Widget_Material_Light_CompoundButton_CheckBox_Special = 2131821218;
    public static final int Oneplus_Widget_Material_Light_CompoundButton_RadioButton = 2131821219;
    public static final int Oneplus_Widget_Material_Light_CompoundButton_Switch = 2131821220;
    public static final int Oneplus_Widget_Material_Light_DatePicker = 2131821221;
    public static final int Oneplus_Widget_Material_Light_EditText = 2131821222;
    public static final int Oneplus_Widget_Material_Light_ImageCompoundButton_CheckBox = 2131821223;
    public static final int Oneplus_Widget_Material_Light_ListView = 2131821224;
    public static final int Oneplus_Widget_Material_Light_NumberPicker = 2131821225;
    public static final int Oneplus_Widget_Material_Light_PopupMenu_Overflow = 2131821226;
    public static final int Oneplus_Widget_Material_Light_ProgressBar = 2131821227;
    public static final int Oneplus_Widget_Material_Light_ProgressBar_Horizontal = 2131821228;
    public static final int Oneplus_Widget_Material_Light_ProgressBar_Large = 2131821229;
    public static final int Oneplus_Widget_Material_Light_ProgressBar_Small = 2131821230;
    public static final int Oneplus_Widget_Material_Light_SeekBar = 2131821231;
    public static final int Oneplus_Widget_Material_Light_Spinner = 2131821232;
    public static final int Oneplus_Widget_Material_Light_TimePicker = 2131821233;
    public static final int Oneplus_Widget_Material_ListView = 2131821234;
    public static final int Oneplus_Widget_Material_NewSearchView_ActionBar = 2131821235;
    public static final int Oneplus_Widget_Material_NumberPicker = 2131821236;
    public static final int Oneplus_Widget_Material_PopupMenu = 2131821237;
    public static final int Oneplus_Widget_Material_PopupMenu_Overflow = 2131821238;
    public static final int Oneplus_Widget_Material_ProgressBar = 2131821239;
    public static final int Oneplus_Widget_Material_ProgressBar_Horizontal = 2131821240;
    public static final int Oneplus_Widget_Material_ProgressBar_Large = 2131821241;
    public static final int Oneplus_Widget_Material_ProgressBar_Small = 2131821242;
    /**
     * The two ProgressDialog names, 2131821243 and 2131821244, are distinct from the ProgressBar
     * names at 2131821239 to 2131821242 even though their suffixes match.
     */
    public static final int Oneplus_Widget_Material_ProgressDialog_ProgressBar = 2131821243;
    public static final int Oneplus_Widget_Material_ProgressDialog_ProgressBar_Horizontal = 2131821244;
    public static final int Oneplus_Widget_Material_SearchView_ActionBar = 2131821245;
    public static final int Oneplus_Widget_Material_SeekBar = 2131821246;
    public static final int Oneplus_Widget_Material_Spinner = 2131821247;
    public static final int Oneplus_Widget_Material_TimePicker = 2131821248;
    public static final int Oneplus_Widget_Material_Toolbar = 2131821249;
    public static final int Oneplus_Widget_Material_Toolbar_Button_Navigation = 2131821250;
    /**
     * These two names have no underscore after the prefix and sit at 2131821251 and 2131821252,
     * after every underscore widget name. The two lowercase names after them take 2131821253 and
     * 2131821254, the last values of the run.
     */
    public static final int OneplusThemeBase = 2131821251;
    public static final int OneplusThemeLightBase = 2131821252;
    public static final int Oneplus_bottom_fullscreen = 2131821253;
    public static final int Oneplus_popup_bottom_animation = 2131821254;
    /**
     * After 2131821254 the next value used is 2131821352, so the 97 integers in between belong to
     * no field here. The nineteen names from here take 2131821352 to 2131821370 in declaration
     * order.
     */
    public static final int TextAppearance_Design_Counter = 2131821352;
    public static final int TextAppearance_Design_Counter_Overflow = 2131821353;
    public static final int TextAppearance_Design_Error = 2131821354;
    public static final int TextAppearance_Design_Hint = 2131821355;
    public static final int TextAppearance_Design_SnackBar_Action = 2131821356;
    public static final int TextAppearance_Design_SnackBar_Text = 2131821357;
    public static final int TextAppearance_DialogWindowTitle = 2131821358;
    public static final int TextAppearance_Material = 2131821359;
    public static final int TextAppearance_Material_Body2 = 2131821360;
    public static final int TextAppearance_Material_Button = 2131821361;
    public static final int TextAppearance_Material_Caption = 2131821362;
    public static final int TextAppearance_Material_DialogWindowTitle = 2131821363;
    public static final int TextAppearance_Material_Title = 2131821364;
    public static final int TextAppearance_Material_Widget_Calendar_Day = 2131821365;
    public static final int TextAppearance_Material_Widget_Calendar_DayOfWeek = 2131821366;
    public static final int TextAppearance_Material_Widget_Calendar_Month = 2131821367;
    public static final int TextAppearance_Material_Widget_Switch = 2131821368;
    public static final int TextAppearance_Toast = 2131821369;
    public static final int TextAppearance_Widget_ActionBar_Title = 2131821370;
    /**
     * Sixteen consecutive values, 2131821489 to 2131821504, follow another stretch of 118 unused
     * integers, 2131821371 to 2131821488.
     */
    public static final int Widget_Design_AppBarLayout = 2131821489;
    public static final int Widget_Design_BottomNavigationView = 2131821490;
    public static final int Widget_Design_CollapsingToolbar = 2131821491;
    public static final int Widget_Design_CoordinatorLayout = 2131821492;
    public static final int Widget_Design_OPTextInputLayout = 2131821493;
    public static final int Widget_Material = 2131821494;
    public static final int Widget_Material_Button = 2131821495;
    public static final int Widget_Material_Button_Borderless = 2131821496;
    public static final int Widget_Material_Button_Borderless_Colored = 2131821497;
    public static final int Widget_Material_Button_ButtonBar_AlertDialog = 2131821498;
    public static final int Widget_Material_CompoundButton = 2131821499;
    public static final int Widget_Material_CompoundButton_Switch = 2131821500;
    /**
     * Widget_Material_Light_NumberPicker at 2131821501 comes before Widget_Material_NumberPicker
     * at 2131821502 in both declaration and value, since L sorts before N.
     */
    public static final int Widget_Material_Light_NumberPicker = 2131821501;
    public static final int Widget_Material_NumberPicker = 2131821502;
    /**
     * These are numbered 2131821503 and 2131821504, after every Widget_Material_ name. This
     * matches the underscore-first ordering the numbers follow for the preference names.
     */
    public static final int Widget_MaterialComponents_BottomNavigationView = 2131821503;
    public static final int Widget_MaterialComponents_BottomNavigationView_Colored = 2131821504;
    /**
     * Lowercase names come last in both declaration and value. These three take 2131821509 to
     * 2131821511, after the unused integers 2131821505 to 2131821508.
     */
    public static final int listitem_primary_text_font = 2131821509;
    public static final int listitem_secondary_text_font = 2131821510;
    public static final int listitem_stamp_font = 2131821511;
    /**
     * Sixteen names sharing one lowercase prefix run consecutively from 2131821512 to 2131821527.
     * The last of them holds the largest value in the class.
     */
    public static final int oneplus_contorl_text_style_base = 2131821512;
    public static final int oneplus_contorl_text_style_body1 = 2131821513;
    public static final int oneplus_contorl_text_style_body2 = 2131821514;
    public static final int oneplus_contorl_text_style_button = 2131821515;
    public static final int oneplus_contorl_text_style_descriptions = 2131821516;
    public static final int oneplus_contorl_text_style_display1 = 2131821517;
    public static final int oneplus_contorl_text_style_display2 = 2131821518;
    public static final int oneplus_contorl_text_style_display3 = 2131821519;
    public static final int oneplus_contorl_text_style_display4 = 2131821520;
    public static final int oneplus_contorl_text_style_headline = 2131821521;
    public static final int oneplus_contorl_text_style_highlight = 2131821522;
    public static final int oneplus_contorl_text_style_menu = 2131821523;
    public static final int oneplus_contorl_text_style_subheading = 2131821524;
    public static final int oneplus_contorl_text_style_subtitle = 2131821525;
    public static final int oneplus_contorl_text_style_title = 2131821526;
    public static final int oneplus_contorl_text_style_title_extended = 2131821527;
}
