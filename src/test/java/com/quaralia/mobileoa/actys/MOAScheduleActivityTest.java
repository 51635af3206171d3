/*
 * Drives the schedule calendar and edit screens under Robolectric against a local server, logging
 * in as zhangsan before each test. openOn picks a day through the month title's DatePickerDialog,
 * click runs the main looper after each tap, and saveAndReturn saves the edit screen and hands its
 * result back to the calendar by hand. Tests check month paging, the calendar grid's cells,
 * entries created or edited in the server's Store, and validation toasts that leave the Store
 * unchanged.
 */
package com.quaralia.mobileoa.actys;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.quaralia.frame.R;
import com.quaralia.mobileoa.adapter.ScheduleCalendarAdapter;
import com.quaralia.mobileoa.model.MOAScheduleModel;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.Session;
import standin.StandInServer;
import standin.Store;

/** Schedule jobs from the calendar screen against the stand-in: browse, create, edit, field checks. */
@RunWith(RobolectricTestRunner.class)
public class MOAScheduleActivityTest {
    private static StandInServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = Session.start();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Before
    public void logIn() {
        Session.login(server, "zhangsan", "111111");
    }

    /** Opens the calendar, waits for the schedules and picks the day through the month title's date picker. */
    private MOAScheduleActivity openOn(int year, int month, int day) throws Exception {
        final MOAScheduleActivity screen = Robolectric.buildActivity(MOAScheduleActivity.class).setup().get();
        // Waits until the progress frame is no longer VISIBLE, so both GONE and INVISIBLE count as
        // loaded.
        Session.waitFor(() -> screen.findViewById(R.id.frame_progress).getVisibility() != android.view.View.VISIBLE);
        click(screen, R.id.tvMonth);
        DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months are zero-based, so openOn(2024, 5, 2) sets month 4, which is May.
        dialog.updateDate(year, month - 1, day);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Drains the main looper so anything the date listener queued has run before the screen is
        // returned.
        shadowOf(Looper.getMainLooper()).idle();
        return screen;
    }

    /** Butterknife drops a second click until the main looper has run, so each click is followed by idle(). */
    private static void click(Activity screen, int id) {
        screen.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static ListView dayList(Activity screen) {
        return (ListView) screen.findViewById(R.id.lvSchedule);
    }

    private static String monthTitle(Activity screen) {
        return ((TextView) screen.findViewById(R.id.tvMonth)).getText().toString();
    }

    /** Runs the edit screen the calendar started, saves it and hands its result back to the calendar. */
    private static void saveAndReturn(MOAScheduleActivity screen, MOAScheduleEditActivity edit, Intent started)
            throws Exception {
        // The right text button saves, and the screen ends by finishing, which is polled before
        // its result code is checked.
        edit.getNbBar().nbRightText.performClick();
        Session.waitFor(edit::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(edit).getResultCode());
        // Robolectric does not deliver the edit screen's result to the calendar by itself, so it
        // is handed back here and the calendar refreshes.
        shadowOf(screen).receiveResult(started, Activity.RESULT_OK, null);
    }

    @Test
    public void browseMonthsAndSeeTheEntriesOfADay() throws Exception {
        MOAScheduleActivity screen = openOn(2024, 5, 2);
        assertEquals("2024年05月", monthTitle(screen));
        // From May, next gives June, three prevs give May, April and March, and two nexts return
        // to May for the grid checks below.
        click(screen, R.id.tvNext);
        assertEquals("2024年06月", monthTitle(screen));
        click(screen, R.id.tvPrev);
        click(screen, R.id.tvPrev);
        click(screen, R.id.tvPrev);
        assertEquals("2024年03月", monthTitle(screen));
        click(screen, R.id.tvNext);
        click(screen, R.id.tvNext);

        // May 2024 starts on a Wednesday: the grid opens on Sunday 28 April, so the 15th is cell 17.
        GridView grid = (GridView) screen.findViewById(R.id.gvCalendar);
        ScheduleCalendarAdapter cal = (ScheduleCalendarAdapter) grid.getAdapter();
        // Cell 0 holds the 28th with isShowMonth "0", which marks a day outside the shown month;
        // cells 0 to 2 are 28 to 30 April and May 1 is cell 3.
        assertEquals("28", cal.calendarList.get(0).dayofmonth);
        assertEquals("0", cal.calendarList.get(0).isShowMonth);
        // hasSchedule is the string "1" on a day with an entry and "0" otherwise, here for the
        // 15th and the 16th.
        assertEquals("1", cal.calendarList.get(17).hasSchedule);
        assertEquals("0", cal.calendarList.get(18).hasSchedule);
        // A null view is enough for the grid's click listener; idling lets the selection and the
        // day list update before the checks.
        grid.performItemClick(null, 17, 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("1", cal.calendarList.get(17).isSelected);
        assertEquals(1, dayList(screen).getCount());
        assertEquals("s-2", ((MOAScheduleModel) dayList(screen).getItemAtPosition(0)).ScheduleGuid);
    }

    @Test
    public void createAnEntryWithReminderShowsOnItsDay() throws Exception {
        MOAScheduleActivity screen = openOn(2024, 5, 20);
        assertEquals(0, dayList(screen).getCount());
        // The right text button starts the edit screen with a "date" extra that begins with the
        // selected day.
        screen.getNbBar().nbRightText.performClick();
        Intent started = shadowOf(screen).getNextStartedActivity();
        assertTrue(started.getStringExtra("date").startsWith("2024-05-20 "));
        MOAScheduleEditActivity edit = Robolectric.buildActivity(MOAScheduleEditActivity.class, started).setup().get();
        ((TextView) edit.findViewById(R.id.tvStartTime)).setText("2024年05月20日 14:00");
        ((TextView) edit.findViewById(R.id.tvEndTime)).setText("2024年05月20日 15:30");
        ((EditText) edit.findViewById(R.id.etSubject)).setText("季度总结");
        ((EditText) edit.findViewById(R.id.etLocation)).setText("二楼会议室");
        // Turns the reminder on, so the notice time and number set below are checked and saved.
        edit.findViewById(R.id.tbNotice).performClick();
        ((TextView) edit.findViewById(R.id.tvNoticeTime)).setText("2024年05月20日 13:30");
        ((EditText) edit.findViewById(R.id.etNoticeMobile)).setText("139 0000 0000");
        saveAndReturn(screen, edit, started);

        // A new entry is appended, so it is the last one in the Store's list.
        Store.Schedule saved = server.getStore().schedules.get(server.getStore().schedules.size() - 1);
        assertEquals("季度总结", saved.Subject);
        // Times entered in the screen's 年月日 form are saved as "yyyy-MM-dd HH:mm", for example
        // "2024年05月20日 14:00" becomes "2024-05-20 14:00".
        assertEquals("2024-05-20 14:00", saved.FromDateTime);
        assertEquals("2024-05-20 15:30", saved.ToDateTime);
        assertEquals("1", saved.IFNotice);
        assertEquals("2024-05-20 13:30", saved.SendTime);
        // Spaces in the reminder number become semicolons: "139 0000 0000" is saved as
        // "139;0000;0000".
        assertEquals("139;0000;0000", saved.TXMobile);
        Session.waitFor(() -> dayList(screen).getCount() == 1);
        assertEquals("季度总结", ((MOAScheduleModel) dayList(screen).getItemAtPosition(0)).Subject);
    }

    @Test
    public void editAnEntry() throws Exception {
        MOAScheduleActivity screen = openOn(2024, 5, 13);
        // 13 May has one entry; tapping it starts the edit screen already filled from that entry.
        dayList(screen).performItemClick(null, 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(screen).getNextStartedActivity();
        MOAScheduleEditActivity edit = Robolectric.buildActivity(MOAScheduleEditActivity.class, started).setup().get();
        assertEquals("三楼会议室", ((EditText) edit.findViewById(R.id.etLocation)).getText().toString());
        ((EditText) edit.findViewById(R.id.etSubject)).setText("部门例会（改期讨论）");
        saveAndReturn(screen, edit, started);

        // Editing changes the entry in place at index 0 instead of adding one.
        assertEquals("部门例会（改期讨论）", server.getStore().schedules.get(0).Subject);
        // The day list refreshes after the result is handed back, so the new subject is polled
        // for.
        Session.waitFor(() -> "部门例会（改期讨论）".equals(((MOAScheduleModel) dayList(screen).getItemAtPosition(0)).Subject));
    }

    @Test
    public void emptySubjectPlaceOrReminderNumberIsRefused() throws Exception {
        int before = server.getStore().schedules.size();
        // Built without an intent, so it edits a new entry.
        MOAScheduleEditActivity edit = Robolectric.buildActivity(MOAScheduleEditActivity.class).setup().get();
        EditText subject = (EditText) edit.findViewById(R.id.etSubject);
        EditText place = (EditText) edit.findViewById(R.id.etLocation);
        EditText mobile = (EditText) edit.findViewById(R.id.etNoticeMobile);
        // The reminder is on and its number emptied, so the number check applies once subject and
        // place pass.
        edit.findViewById(R.id.tbNotice).performClick();
        mobile.setText("");
        // Each row holds subject, place and the expected toast. The first failing field in the
        // order subject, place, number decides the message, and a place of one space counts as
        // empty.
        String[][] cases = { { "", "会议室", "请输入主题!" }, { "例会", " ", "请输入地点!" }, { "例会", "会议室", "请输入号码!" } };
        for (String[] c : cases) {
            subject.setText(c[0]);
            place.setText(c[1]);
            edit.getNbBar().nbRightText.performClick();
            assertEquals(c[2], ShadowToast.getTextOfLatestToast());
        }
        // A non-numeric number gets its own format message.
        mobile.setText("abc");
        edit.getNbBar().nbRightText.performClick();
        assertEquals("号码格式不正确!", ShadowToast.getTextOfLatestToast());
        // None of the refused saves added anything to the Store.
        assertEquals(before, server.getStore().schedules.size());
    }
}
