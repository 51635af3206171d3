/*
 * Static helpers for the schedule screens. Dates are compared by stripping separators and
 * comparing the remaining digits as numbers, both for ordering two date times and for checking
 * whether a day falls in a schedule's span. The month picker and month stepping write a
 * machine-readable yyyy-MM-dd string to a view's tag and a yyyy年MM月 label to its text. Other
 * helpers parse ScheduleList replies into models, look up a user's phone in the local MOA_User
 * table and turn any run of non-digit characters into single semicolons.
 */
package com.quaralia.mobileoa.action;

import android.app.DatePickerDialog;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.DatePicker;
import android.widget.TextView;

import com.quaralia.frame.core.data.DbHelper;
import com.quaralia.frame.core.utils.JsonUtil;
import com.quaralia.mobileoa.model.MOAScheduleModel;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.regex.Pattern;

public class ScheduleUtil {
    /**
     * 比较时间先后,前面的时间如果比后面的晚，则返回>0
     */
    public static int compareDateTime(String datetime1, String datetime2) {
        int back = 0;
        try {
            // "yyyy-MM-dd HH:mm" collapses to the number yyyyMMddHHmm, so both arguments must
            // share one layout for the numbers to order correctly.
            long redate1 = Long.parseLong(datetime1.replaceAll("-", "").replace(":", "").replace(" ", ""));
            long redate2 = Long.parseLong(datetime2.replaceAll("-", "").replace(":", "").replace(" ", ""));
            long result = redate1 - redate2;
            // Returns 1 only when the first value is strictly larger; equal values also give -1,
            // and unparsable input leaves 0.
            back = result > 0 ? 1 : -1;
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
        return back;
    }

    /**
     * 将非数字字符替换为分号，并合并连续的分号
     */
    public static String normalizeDelimiters(String s) {
        s = s.trim();
        char[] cs = s.toCharArray();
        // The pattern is applied to one character at a time, so it only tests whether that
        // character is a digit.
        Pattern pattern = Pattern.compile("[0-9]*");
        for (int i = 0; i < cs.length; i++) {
            if (!pattern.matcher(String.valueOf(cs[i])).matches()) {
                // replace swaps every occurrence of that character at once: "Tel:123-456" becomes
                // ";;;;123;456".
                s = s.replace(String.valueOf(cs[i]), ";");
            }
        }
        // Runs of semicolons are folded until none remain, so ";;;;123;456" ends as ";123;456"; a
        // leading or trailing semicolon is kept.
        while (s.contains(";;")) {
            s = s.replaceAll(";;", ";");
        }
        // Input with no digits at all folds to a single ";", which is returned as an empty string.
        if (";".equals(s)) {
            s = "";
        }
        return s;
    }

    /**
     * 获取用户的联系电话
     *
     * @param userGuid 用户的guid
     * @return 联系电话
     */
    public static String getContactPhone(String userGuid) {
        String result = "";
        String sql = "select Mobile,TelephoneHome,TelephoneOffice from MOA_User where UserGuid= ?";
        SQLiteDatabase database = DbHelper.getInstance().getWritableDatabase();
        Cursor cursor = database.rawQuery(sql, new String[]{userGuid});
        // Only the first matching row is read; if no row matches, the result stays empty.
        if (cursor.moveToNext()) {
            // Mobile is preferred, then home, then office; the first non-empty one wins.
            if (!TextUtils.isEmpty(cursor.getString(0))) {//手机
                result = cursor.getString(0);
            } else if (!TextUtils.isEmpty(cursor.getString(1))) {//家庭
                result = cursor.getString(1);
            } else if (!TextUtils.isEmpty(cursor.getString(2))) {//工作
                result = cursor.getString(2);
            }
        }
        cursor.close();
        return result;
    }

    public static String toDashDate(String date) {
        // A Y年M月D日 string becomes Y-M-D; the parts are not zero-padded.
        return date.replace("年", "-").replace("月", "-").replace("日", "");
    }

    public static List<MOAScheduleModel> parseScheduleList(Object obj) {
        List<MOAScheduleModel> lst = new ArrayList<MOAScheduleModel>();
        try {
            JsonObject userArea = ((JsonObject) obj).getAsJsonObject("UserArea");
            // A missing ScheduleList throws inside the try and yields an empty list; one that is
            // not an array also leaves the list empty.
            Class c = userArea.get("ScheduleList").getClass();
            if (JsonArray.class == c) {
                lst = JsonUtil.parseList(userArea.getAsJsonArray("ScheduleList"), MOAScheduleModel.class, "ScheduleInfo");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return lst;
    }

    /**
     * 根据指定的时间过滤日程
     */
    public static List<MOAScheduleModel> filterSchedulesByDate(List<MOAScheduleModel> data, String date) {
        List<MOAScheduleModel> days = new ArrayList<MOAScheduleModel>();
        // Keeps the input order; a schedule is kept when the target day lies within its From to To
        // span, ends included.
        for (MOAScheduleModel model : data) {
            if (isDateInRange(model.FromDateTime, model.ToDateTime, date)) {
                days.add(model);
            }
        }
        return days;
    }

    public static void showDatePicker(Context context, final View view, Date date) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        // Calendar months start at 0, which is what the dialog expects, so the month is passed
        // unchanged.
        int day = cal.get(Calendar.DAY_OF_MONTH);
        int month = cal.get(Calendar.MONTH);
        int year = cal.get(Calendar.YEAR);
        DatePickerDialog dateDialog = new DatePickerDialog(context, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker dp, int year, int month, int dayOfMonth) {
                // The dialog also reports zero-based months, so one is added before display and
                // the tag.
                month += 1;
                // The tag keeps the full zero-padded yyyy-MM-dd while the text shows only year and
                // month; the view must be a TextView or the cast below throws.
                view.setTag(year + "-" + (month < 10 ? ("0" + month) : month) + "-" + (dayOfMonth < 10 ? ("0" + dayOfMonth) : dayOfMonth));
                ((TextView) view).setText(year + "年" + (month < 10 ? ("0" + month) : month) + "月");
            }
        }, year, month, day);
        dateDialog.setTitle("选择日期");
        dateDialog.show();
    }

    public static void changeMonth(TextView tv, String selecttime, boolean plus) {
        // selecttime must begin with year and month separated by "-", such as a tag written by
        // this class, or parsing throws.
        String[] times = selecttime.split("-");
        int year = Integer.parseInt(times[0]);
        int month = Integer.parseInt(times[1]);
        if (plus) {
            // Stepping past December gives January of the next year, and stepping back from
            // January gives December of the previous year.
            if (month == 12) {
                month = 1;
                year += 1;
            } else {
                month += 1;
            }
        } else {
            if (month == 1) {
                month = 12;
                year -= 1;
            } else {
                month -= 1;
            }
        }
        tv.setTag(year + "-" + (month < 10 ? ("0" + month) : month) + "-01");//这里重设了day为01
        tv.setText(year + "年" + (month < 10 ? ("0" + month) : month) + "月");
    }

    /**
     * 根据给定的时间段，判断一个时间点是否在期间
     */
    public static boolean isDateInRange(String begintime, String endtime, String target) {
        boolean result = false;
        try {
            // Only the part before the first space, the date, is compared, so times of day are
            // ignored.
            String[] btimes = begintime.split(" ");
            String[] etimes = endtime.split(" ");
            String[] ctimes = target.split(" ");
            long fdate = Long.parseLong(btimes[0].replaceAll("-", ""));
            long edate = Long.parseLong(etimes[0].replaceAll("-", ""));
            long now = Long.parseLong(ctimes[0].replaceAll("-", ""));
            // Both ends are inclusive: a schedule from day yyyyMM10 to yyyyMM12 contains days 10,
            // 11 and 12.
            if (now <= edate && now >= fdate) {
                result = true;
            }
        } catch (NumberFormatException e) {
            Log.e("Schedule", "date format error");
            e.printStackTrace();
        }
        return result;
    }


}
