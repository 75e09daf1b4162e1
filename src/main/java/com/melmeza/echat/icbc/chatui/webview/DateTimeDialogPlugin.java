/*
 * Shows a date and time picker dialog configured by a Bean. The chosen value, formatted for the
 * requested mode, goes to a Cordova callback, or is sent as a broadcast when there is no callback.
 * showTimeDialog first normalises dateMode and writes an output pattern into the shared
 * back_date_str field. It then hides the picker parts the mode does not need and applies initDate,
 * maxDate and minDate. The confirm button builds a full "yyyy-MM-dd HH:mm:ss" string from both
 * pickers, and stringDateFormat reformats it to that pattern.
 */
package com.melmeza.echat.icbc.chatui.webview;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.DatePicker;
import android.widget.TextView;
import android.widget.TimePicker;

import com.melmeza.echat.icbc.R;
import com.melmeza.echat.icbc.services.base.Bean;
import com.melmeza.echat.icbc.utils.DateUtils;
import com.melmeza.echat.icbc.utils.EMLog;
import com.melmeza.echat.icbc.utils.StringUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.apache.cordova.CallbackContext;

public class DateTimeDialogPlugin extends BasePluginImpl {
    public static DateTimeDialogPlugin instance;
    /**
     * Action set on the broadcast sent when the dialog is confirmed without a callback.
     */
    public static String action="DateTimeDialogPlugin";
    private static Object lock = new Object();

    /**
     * Creates the single instance lazily under the lock on first use, and returns the same one
     * afterwards.
     */
    public static DateTimeDialogPlugin instance() {
        if (instance != null) {
            return instance;
        } else {
            synchronized (lock) {
                if (instance != null) {
                    return instance;
                }
                instance = new DateTimeDialogPlugin();
            }
            return instance;
        }
    }

    public void showTimeDialog(final Context context, Bean param, final CallbackContext callback) {
        List<String> list = new ArrayList<String>();
        String DATETIME = "DATETIME";
        String DATETIMEH = "DATETIMEH";
        String DATETIMEHM = "DATETIMEHM";
        String YEAR = "YEAR";
        String MONTH = "MONTH";
        String TIME = "TIME";
        String DATE = "DATE";

        // These are the accepted dateMode values. DATE is not listed, but any unlisted mode is
        // rewritten to DATE, so DATE still ends up selected.
        list.add(DATETIME);
        list.add(DATETIMEH);
        list.add(DATETIMEHM);
        list.add(YEAR);
        list.add(MONTH);
        list.add(TIME);

        // An empty or unrecognised dateMode is written back into param as DATE. For example,
        // "week" becomes DATE, with the pattern yyyy-MM-dd.
        if (StringUtils.isEmpty(param.getStr("dateMode"))) {
            param.put("dateMode", DATE);
        }
        if (!list.contains(param.getStr("dateMode"))) {
            param.put("dateMode", DATE);
        }
        final String dateMode = param.getStr("dateMode");
        View view = View.inflate(context, R.layout.activ_addactiv_time_dialog, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        final DatePicker datePicker = (DatePicker) view.findViewById(R.id.date_picker);
        final TimePicker timePicker = (TimePicker) view.findViewById(R.id.time_picker);

        timePicker.setIs24HourView(true);

        builder.setView(view);

        // Each mode sets the output pattern and hides what it does not use. DATE, YEAR and MONTH
        // hide the time picker, and TIME hides the date picker.
        if (dateMode.equals(DATE)) {
            back_date_str = "yyyy-MM-dd";
            timePicker.setVisibility(View.GONE);
        } else if (dateMode.equals(DATETIME)) {
            back_date_str = "yyyy-MM-dd HH:mm:ss";
        } else if (dateMode.equals(DATETIMEH)) {
            back_date_str = "yyyy-MM-dd HH";
            // Hides children of the time picker's internal view tree by position. That tree
            // differs from API 19 on, so the two branches use different indices.
            if (Build.VERSION.SDK_INT >= 19) {
                ((ViewGroup) ((ViewGroup) timePicker.getChildAt(0)).getChildAt(1)).getChildAt(1).setVisibility(View.GONE);
                ((ViewGroup) ((ViewGroup) timePicker.getChildAt(0)).getChildAt(1)).getChildAt(2).setVisibility(View.GONE);
            } else {
                ((TextView) ((ViewGroup) timePicker.getChildAt(0)).getChildAt(1)).setVisibility(View.GONE);
                ((ViewGroup) ((ViewGroup) timePicker.getChildAt(0)).getChildAt(2)).setVisibility(View.GONE);
                ((ViewGroup) ((ViewGroup) timePicker.getChildAt(0)).getChildAt(3)).setVisibility(View.GONE);
            }
        } else if (dateMode.equals(DATETIMEHM)) {
            back_date_str = "yyyy-MM-dd HH:mm";
        } else if (dateMode.equals(YEAR)) {
            back_date_str = "yyyy";
            // YEAR and MONTH also hide date picker children by position inside its first inner
            // group, so they depend on the platform's layout of the picker.
            timePicker.setVisibility(View.GONE);
            ((ViewGroup) ((ViewGroup) datePicker.getChildAt(0)).getChildAt(0)).getChildAt(1).setVisibility(View.GONE);
            ((ViewGroup) ((ViewGroup) datePicker.getChildAt(0)).getChildAt(0)).getChildAt(2).setVisibility(View.GONE);

        } else if (dateMode.equals(MONTH)) {
            back_date_str = "yyyy-MM";
            ((ViewGroup) ((ViewGroup) datePicker.getChildAt(0)).getChildAt(0)).getChildAt(2).setVisibility(View.GONE);
            timePicker.setVisibility(View.GONE);
        } else if (dateMode.equals(TIME)) {
            back_date_str = "H:mm";
            datePicker.setVisibility(View.GONE);
        }

        // 获取Calendar对象，用于获取当前时间
        Calendar cal = Calendar.getInstance();
        // The format for initDate is chosen by string length: 10, 19 or 16 characters select
        // yyyy-MM-dd, yyyy-MM-dd HH:mm:ss or yyyy-MM-dd HH:mm. The parsed date moves cal, which
        // later seeds the date picker, and it sets the time picker's hour and minute.
        if (param.isNotEmpty("initDate")) {
            String initdate = param.getStr("initDate");
            String dateFormat = "";
            if(initdate.length() == "yyyy-MM-dd".length()){
                dateFormat = "yyyy-MM-dd";
            }else if(initdate.length() == "yyyy-MM-dd HH:mm:ss".length()){
                dateFormat = "yyyy-MM-dd HH:mm:ss";
            }else if(initdate.length() == "yyyy-MM-dd HH:mm".length()){
                dateFormat = "yyyy-MM-dd HH:mm";
            }
            Date date = DateUtils.StringToDate(param.getStr("initDate"), dateFormat);
            cal.setTime(date);
            timePicker.setCurrentHour(cal.get(Calendar.HOUR_OF_DAY));
            timePicker.setCurrentMinute(cal.get(Calendar.MINUTE));
        }
        // maxDate and minDate choose their format by the same length rule, then become picker
        // limits in milliseconds.
        if (param.isNotEmpty("maxDate")) {
            String maxDate = param.getStr("maxDate");
            String dateFormat = "";
            if(maxDate.length() == "yyyy-MM-dd".length()){
                dateFormat = "yyyy-MM-dd";
            }else if(maxDate.length() == "yyyy-MM-dd HH:mm:ss".length()){
                dateFormat = "yyyy-MM-dd HH:mm:ss";
            }else if(maxDate.length() == "yyyy-MM-dd HH:mm".length()){
                dateFormat = "yyyy-MM-dd HH:mm";
            }
            datePicker.setMaxDate(DateUtils
                    .StringToDate(param.getStr("maxDate"), dateFormat)
                    .getTime());
        }
        if (param.isNotEmpty("minDate")) {
            String minDate = param.getStr("minDate");
            String dateFormat = "";
            if(minDate.length() == "yyyy-MM-dd".length()){
                dateFormat = "yyyy-MM-dd";
            }else if(minDate.length() == "yyyy-MM-dd HH:mm:ss".length()){
                dateFormat = "yyyy-MM-dd HH:mm:ss";
            }else if(minDate.length() == "yyyy-MM-dd HH:mm".length()){
                dateFormat = "yyyy-MM-dd HH:mm";
            }
            Date date = DateUtils.StringToDate(param.getStr("minDate"),
                    dateFormat);
            // When initDate lies before minDate, the lower limit is moved back to initDate so the
            // starting date stays inside the range. Here initDate is parsed with stringToDate
            // rather than with the length-chosen format.
            if (param.isNotEmpty("initDate")) {
                Date initdate = DateUtils.stringToDate(param
                        .getStr("initDate"));
                if (initdate.before(date)) {
                    datePicker.setMinDate(initdate.getTime());
                } else {
                    // An exception from setMinDate is logged rather than thrown, so the dialog
                    // still opens.
                    try {
                        datePicker.setMinDate(date.getTime());
                    } catch (Exception e) {
                        EMLog.d("error", e.toString(), e);
                    }
                }
            } else {
                datePicker.setMinDate(date.getTime());
            }
        }

        // Seeds the date picker from cal, which holds initDate when given and the current time
        // otherwise.
        datePicker.init(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH),
                cal.get(Calendar.DAY_OF_MONTH), null);
        // On API 11 and up, the calendar view beside the date fields is hidden.
        if (android.os.Build.VERSION.SDK_INT >= 11) {
            datePicker.setCalendarViewShown(false);
        }

        builder.setTitle("设置时间");

        // Cancel only closes the dialog, so neither the callback nor a broadcast is sent.
        builder.setNeutralButton("取  消", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });

        builder.setPositiveButton("确  认", new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
                // Builds a full timestamp from both pickers, including any hidden one. getMonth is
                // zero-based, hence the +1. Hour and minute are appended unpadded, so 9 and 5 give
                // "9:5:00".
                StringBuffer sb = new StringBuffer();
                sb.append(String.format("%d-%02d-%02d",
                        datePicker.getYear(),
                        datePicker.getMonth() + 1,
                        datePicker.getDayOfMonth()));
                sb.append("  ");
                sb.append(timePicker.getCurrentHour()).append(":")
                        .append(timePicker.getCurrentMinute()).append(":00");
                // With a callback, the reformatted value goes to JavaScript. Otherwise it is
                // broadcast under the plugin's action, together with the caller's whattime value.
                if (callback != null) {
                    // back_date_str is read at click time, so it holds the pattern set by the most
                    // recently opened dialog.
                    callback.success(stringDateFormat(sb.toString(), "yyyy-MM-dd HH:mm:ss", back_date_str));
                } else {
                    Intent intent = new Intent();
                    intent.putExtra("time",stringDateFormat(sb.toString(), "yyyy-MM-dd HH:mm:ss", back_date_str));
                    intent.putExtra("whattime",param.getStr("whattime"));
                    intent.setAction(action);
                    context.sendBroadcast(intent);
                }
                dialog.cancel();
            }
        });
        final Dialog dialog = builder.create();
        Window window = dialog.getWindow();
        window.setWindowAnimations(R.style.datetimeDialog);
        dialog.show();
    }

    /**
     * Parses date with date_from and reformats it with date_to, returning an empty string if
     * either step fails. For example, converting yyyy-MM-dd HH:mm:ss to yyyy-MM keeps only the
     * year and month.
     */
    public String stringDateFormat(String date, String date_from, String date_to) {
        SimpleDateFormat fromFormat = new SimpleDateFormat(date_from);
        SimpleDateFormat toFormat = new SimpleDateFormat(date_to);
        Date parsed;
        String s = "";
        try {
            parsed = fromFormat.parse(date);
            s = toFormat.format(parsed);
        } catch (Exception e) {
        }
        return s;
    }
    /**
     * Output pattern used by the confirm button. showTimeDialog sets it for each mode, and every
     * dialog of the single instance shares it.
     */
    private String back_date_str = "";
}
