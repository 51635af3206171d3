package com.quaralia.frame.core.controls;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.quaralia.actionsheet.ActionSheet;
import com.quaralia.frame.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FrameControlsTest {

	private Activity activity;
	private final List<String> calls = new ArrayList<String>();

	@Before
	public void setUp() {
		activity = Robolectric.buildActivity(Activity.class).setup().get();
	}

	@Test
	public void segBuildSelectsInitialTabAndTapSwitches() {
		ActionBarSeg seg = new ActionBarSeg(activity, new SegActionListener() {
			@Override
			public void segAction(int index) {
				calls.add("seg" + index);
			}
		}, new String[] { "待办", "已办" }, android.R.color.transparent, 0).build();
		seg.getChildAt(1).performClick();
		assertEquals("[seg0, seg1]", calls.toString());
		assertFalse(seg.getChildAt(0).isSelected());
		assertTrue(seg.getChildAt(1).isSelected());
	}

	@Test
	public void actionSheetItemGivesIndexAndCancelGivesNothing() {
		ActionSheet sheet = new ActionSheet(activity);
		sheet.setCancelButtonTitle("取消");
		sheet.addItems("一般", "重要", "紧急");
		sheet.setItemClickListener(new ActionSheet.OnItemClickListener() {
			@Override
			public void onItemClick(int index) {
				calls.add("item" + index);
			}
		});
		sheet.show();
		ViewGroup buttons = (ViewGroup) sheet.findViewById(android.R.id.content);
		buttons = (ViewGroup) buttons.getChildAt(0);
		buttons.getChildAt(2).performClick();
		assertFalse(sheet.isShowing());
		sheet.show();
		buttons = (ViewGroup) ((ViewGroup) sheet.findViewById(android.R.id.content)).getChildAt(0);
		buttons.getChildAt(3).performClick();
		assertEquals("[item2]", calls.toString());
	}

	@Test
	public void searchBarPassesKeywordAndResetClearsIt() {
		View root = activity.getLayoutInflater().inflate(R.layout.frame_base, null);
		ViewStateHelper helper = new ViewStateHelper(root, new ViewStateHelper.SearchListener() {
			@Override
			public void search(String keyword) {
				calls.add(keyword);
			}
		});
		assertEquals(View.VISIBLE, root.findViewById(R.id.frame_search_bar).getVisibility());
		EditText edit = (EditText) root.findViewById(R.id.frame_search_edit);
		edit.setText("会议");
		root.findViewById(R.id.frame_search_btn).performClick();
		helper.reset();
		assertEquals("", edit.getText().toString());
		assertEquals("[会议]", calls.toString());
	}
}
