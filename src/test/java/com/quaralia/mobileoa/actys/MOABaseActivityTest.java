package com.quaralia.mobileoa.actys;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.EditText;

import butterknife.InjectView;

import com.quaralia.frame.R;
import com.quaralia.frame.actys.common.EpointCommonSearchActivity;
import com.quaralia.frame.core.app.AppUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MOABaseActivityTest {

	public static class InputScreen extends MOABaseActivity {
		@InjectView(R.id.frame_input_text)
		EditText text;

		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			getNbBar().setNBTitle("测试");
			setLayout(R.layout.frame_input);
		}
	}

	@Before
	public void setUp() {
		AppUtil.setApplicationContext(RuntimeEnvironment.getApplication());
	}

	@Test
	public void screenHasNavBarInjectedLayoutAndBackFinishes() {
		InputScreen screen = Robolectric.buildActivity(InputScreen.class).setup().get();
		assertEquals("测试", screen.getNbBar().nbTitle.getText().toString());
		assertNotNull(screen.text);
		screen.getNbBar().nbBack.performClick();
		assertTrue(screen.isFinishing());
	}

	private final List<String> calls = new ArrayList<String>();

	private EpointCommonSearchActivity openSearch() {
		Activity host = Robolectric.buildActivity(Activity.class).setup().get();
		EpointCommonSearchActivity.commonSearch(host, "姓名/拼音首字母",
				new EpointCommonSearchActivity.EpointCommonSearchListener() {
					@Override
					public void searchResult(String key) {
						calls.add("result:" + key);
					}

					@Override
					public void searchCancel() {
						calls.add("cancel");
					}
				});
		Intent started = shadowOf(host).getNextStartedActivity();
		return Robolectric.buildActivity(EpointCommonSearchActivity.class, started).setup().get();
	}

	@Test
	public void commonSearchSubmitGivesKeywordAndBackCancels() {
		EpointCommonSearchActivity search = openSearch();
		EditText key = (EditText) search.findViewById(R.id.frame_common_search_edit);
		assertEquals("姓名/拼音首字母", key.getHint().toString());
		key.setText("zs");
		search.findViewById(R.id.frame_common_search_btn).performClick();
		assertTrue(search.isFinishing());

		search = openSearch();
		search.getNbBar().nbBack.performClick();
		assertTrue(search.isFinishing());
		assertEquals("[result:zs, cancel]", calls.toString());
	}
}
